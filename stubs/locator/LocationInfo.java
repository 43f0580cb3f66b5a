// Stands in for the AMap location SDK's location result (outside code that no registry serves): a
// position read from Android's location service, or an error code with its text.
package locator;

import android.location.Location;

public class LocationInfo {
    public int errorCode;
    public String errorInfo = "";
    public int locationType;
    public double latitude;
    public double longitude;
    public double altitude;
    public float bearing;
    public float speed;
    public String country = "";
    public String province = "";
    public String city = "";
    public String district = "";
    public String street = "";
    public String streetNumber = "";
    public String cityCode = "";
    public String adCode = "";
    public String address = "";
    public String description = "";
    private long time;
    private float accuracy;

    /** A position fix; locationType 1 is a GPS fix, 2 any other provider's. */
    public LocationInfo(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        bearing = location.getBearing();
        speed = location.getSpeed();
        accuracy = location.getAccuracy();
        time = location.getTime();
        locationType = "gps".equals(location.getProvider()) ? 1 : 2;
    }

    public LocationInfo(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getErrorType() {
        switch (errorCode) {
            case 12:
                return "permission denied";
            case 13:
                return "no location";
            default:
                return "error " + errorCode;
        }
    }
}
