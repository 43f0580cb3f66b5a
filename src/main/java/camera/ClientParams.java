package camera;

/**
 * The location service's client authentication: its public key and the values of the signed
 * request, made once (signed). The app holds none of them: every value is empty, so no signed
 * request can be made with them.
 */
public final class ClientParams {
    public static boolean signed;
    public static String firstValue = "";
    public static String secondValue = "";
    public static String signSalt = "";
    public static String encryptKey = "";
    public static String keyValue = "";

    public String publicKey() {
        return "";
    }
}
