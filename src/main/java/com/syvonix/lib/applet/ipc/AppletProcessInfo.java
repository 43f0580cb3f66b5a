/*
 * Carries one applet process's identity and launch details across processes as an immutable
 * Parcelable. The public constructor fills every field. The Parcel constructor reads the fields
 * back in the same order that writeToParcel writes them, with booleans sent as the ints 1 or 0 and
 * the open time sent as a long. Android uses CREATOR to rebuild an instance on the receiving side.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an applet process tells the service about itself when its applet is created: its pid and
 * task, the host, the applet's identity and version, and how it was launched.
 */
public class AppletProcessInfo implements Parcelable {
    /**
     * The applet process's pid; the service's killProcess kills it unless it equals the service's
     * own pid.
     */
    public final int pid;
    public final int taskId;
    public final String hostId;
    public final String codeId;
    public final String appId;
    public final String appType;
    public final String appVersion;
    public final String md5;
    public final String storeName;
    public final String frameworkVersion;
    public final boolean homeLaunch;
    public final boolean restartProcess;
    public final String fromAppId;
    public final boolean asyncInit;
    public final long appOpenTime;

    public AppletProcessInfo(int pid, int taskId, String hostId, String codeId, String appId,
                             String appType, String appVersion, String md5, String storeName,
                             String frameworkVersion, boolean homeLaunch, boolean restartProcess,
                             String fromAppId, boolean asyncInit, long appOpenTime) {
        this.pid = pid;
        this.taskId = taskId;
        this.hostId = hostId;
        this.codeId = codeId;
        this.appId = appId;
        this.appType = appType;
        this.appVersion = appVersion;
        this.md5 = md5;
        this.storeName = storeName;
        this.frameworkVersion = frameworkVersion;
        this.homeLaunch = homeLaunch;
        this.restartProcess = restartProcess;
        this.fromAppId = fromAppId;
        this.asyncInit = asyncInit;
        this.appOpenTime = appOpenTime;
    }

    /**
     * Returns storeName under a different name; the field itself is also public.
     */
    public String getFinStoreName() { return storeName; }

    public String getFrameworkVersion() { return frameworkVersion; }

    protected AppletProcessInfo(Parcel in) {
        // Reads in write order: pid, taskId, eight strings from hostId to frameworkVersion, two
        // booleans, fromAppId, asyncInit, then appOpenTime. A change to one side must be mirrored
        // in the other, or every later field is read out of place.
        this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt() != 0, in.readInt() != 0,
                in.readString(), in.readInt() != 0, in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeInt(taskId);
        dest.writeString(hostId);
        dest.writeString(codeId);
        dest.writeString(appId);
        dest.writeString(appType);
        dest.writeString(appVersion);
        dest.writeString(md5);
        dest.writeString(storeName);
        dest.writeString(frameworkVersion);
        // A boolean is written as 1 or 0, and the reader treats any non-zero int as true.
        dest.writeInt(homeLaunch ? 1 : 0);
        dest.writeInt(restartProcess ? 1 : 0);
        dest.writeString(fromAppId);
        dest.writeInt(asyncInit ? 1 : 0);
        dest.writeLong(appOpenTime);
    }

    @Override
    public int describeContents() {
        // 0 means none of the fields is a file descriptor.
        return 0;
    }

    public static final Creator<AppletProcessInfo> CREATOR = new Creator<AppletProcessInfo>() {
        @Override
        public AppletProcessInfo createFromParcel(Parcel in) {
            return new AppletProcessInfo(in);
        }

        @Override
        public AppletProcessInfo[] newArray(int size) {
            return new AppletProcessInfo[size];
        }
    };
}
