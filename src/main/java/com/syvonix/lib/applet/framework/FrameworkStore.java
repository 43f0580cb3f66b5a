/*
 * Installs a framework zip into a directory keyed by store name and version, then records the
 * install with a marker file in that directory and a per-store JSON copy of the FrameworkInfo.
 * installFramework does this synchronously and returns the unzip result. installFrameworkAsync
 * passes the same inputs to ZipUtils with an InstallListener that finishes the same steps and
 * reports to an optional InstallCallback. loadFrameworkInfo reads the JSON back, and
 * getFrameworkVersion uses it as a fallback when an applet names no version.
 */
package com.syvonix.lib.applet.framework;

import android.content.Context;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.StringUtilsKt;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.utils.MD5Utils;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.lib.applet.utils.UnzipCallback;
import com.syvonix.lib.applet.utils.ZipUtils;

import java.io.File;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

public final class FrameworkStore {
    /**
     * Singleton; every method is static, and InstallListener reaches them through this field.
     */
    public static final FrameworkStore INSTANCE;

    static {
        FrameworkStore frameworkStore = new FrameworkStore();
        INSTANCE = frameworkStore;
    }

    private FrameworkStore() {
    }

    public static boolean installFramework(@NotNull Context context, @NotNull FinStoreConfig finStoreConfig, @NotNull File file, @NotNull FrameworkInfo frameworkInfo) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finStoreConfig, "finStoreConfig");
        Intrinsics.checkNotNullParameter(file, "archiveFile");
        Intrinsics.checkNotNullParameter(frameworkInfo, "frameworkInfo");
        String storeName = finStoreConfig.getStoreName();
        String version = frameworkInfo.getVersion();
        Intrinsics.checkNotNullExpressionValue(storeName, "storeName");
        // Removes any file at StorageUtil's archive path for this store and version before
        // extraction starts.
        removeFrameworkArchive(context, storeName, version);
        File storeWebDir = StorageUtil.getFrameworkDir(context, storeName, version);
        Intrinsics.checkNotNullExpressionValue(storeWebDir, "StorageUtil.getFramework\u2026reName, frameworkVersion)");
        String absolutePath = storeWebDir.getAbsolutePath();
        String password = frameworkInfo.getPassword();
        // Uses the password carried in frameworkInfo, with the MD5 of "miniprogram" plus the
        // version as the fallback given to orDefault; for version "2.1.0" that is the MD5 of
        // "miniprogram2.1.0".
        String md5 = MD5Utils.getMD5String("miniprogram" + version);
        Intrinsics.checkNotNullExpressionValue(md5, "MD5Utils.getMD5String(\"m\u2026rogram$frameworkVersion\")");
        String zipPassword = StringUtilsKt.orDefault(password, md5);
        boolean isUnzip = ZipUtils.unzip(file.getAbsolutePath(), absolutePath, zipPassword, null, null);
        // Marker file and info JSON are written only after a successful unzip, marker first; a
        // failed unzip deletes the given archive instead and returns false.
        if (isUnzip) {
            createMarkerFile(context, storeName, version, absolutePath);
            saveFrameworkInfo(context, storeName, frameworkInfo);
        } else {
            file.delete();
        }
        return isUnzip;
    }

    /**
     * Same preparation as installFramework, but success and failure are handled by InstallListener
     * instead of a return value.
     */
    public static void installFrameworkAsync(@NotNull Context context, @NotNull FinStoreConfig finStoreConfig, @NotNull File file, @NotNull FrameworkInfo frameworkInfo, @Nullable FrameworkStore.InstallCallback installCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finStoreConfig, "finStoreConfig");
        Intrinsics.checkNotNullParameter(file, "archiveFile");
        Intrinsics.checkNotNullParameter(frameworkInfo, "frameworkInfo");
        String storeName = finStoreConfig.getStoreName();
        String version = frameworkInfo.getVersion();
        Intrinsics.checkNotNullExpressionValue(storeName, "storeName");
        removeFrameworkArchive(context, storeName, version);
        File storeWebDir = StorageUtil.getFrameworkDir(context, storeName, version);
        Intrinsics.checkNotNullExpressionValue(storeWebDir, "StorageUtil.getFramework\u2026reName, frameworkVersion)");
        String absolutePath = storeWebDir.getAbsolutePath();
        String password = frameworkInfo.getPassword();
        String md5 = MD5Utils.getMD5String("miniprogram" + version);
        Intrinsics.checkNotNullExpressionValue(md5, "MD5Utils.getMD5String(\"m\u2026rogram$frameworkVersion\")");
        String zipPassword = StringUtilsKt.orDefault(password, md5);
        ZipUtils.unzip(file.getAbsolutePath(), absolutePath, zipPassword, null, null, new FrameworkStore.InstallListener(context, storeName, version, absolutePath, frameworkInfo, installCallback, file));
    }

    /**
     * A null path falls back to the framework directory for the store and version; callers that
     * already hold that directory path may pass it instead.
     */
    public static void createMarkerFile(@NotNull Context context, @NotNull String storeName, @NotNull String frameworkVersion, @Nullable String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storeName, "storeName");
        Intrinsics.checkNotNullParameter(frameworkVersion, "frameworkVersion");
        String dir = path;
        if (path == null) {
            File storeWebDir = StorageUtil.getFrameworkDir(context, storeName, frameworkVersion);
            Intrinsics.checkNotNullExpressionValue(storeWebDir, "StorageUtil.getFramework\u2026reName, frameworkVersion)");
            dir = storeWebDir.getAbsolutePath();
        }

        File markerFile = new File(dir, StorageUtil.getMarkerFileName());
        try {
            // createNewFile returns false without error when the marker already exists, so
            // reinstalling the same version does not fail; an IOException is rethrown unchecked.
            markerFile.createNewFile();
        } catch (Throwable throwable) {
            // sneakyThrow itself throws; the throw keyword only tells the compiler this path ends.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * There is one info file per store, overwritten by each call, so it reflects the most recently
     * saved framework, whatever its version.
     */
    public static void saveFrameworkInfo(@NotNull Context context, @NotNull String storeName, @NotNull FrameworkInfo frameworkInfo) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storeName, "storeName");
        Intrinsics.checkNotNullParameter(frameworkInfo, "frameworkInfo");
        String storeWebDir = StorageUtil.getFrameworkInfoPath(context, storeName);
        File file = new File(storeWebDir);
        String json = CommonKt.getGSon().toJson(frameworkInfo);
        Intrinsics.checkNotNullExpressionValue(json, "gSon.toJson(frameworkInfo)");
        FilesKt.writeText(file, json, kotlin.text.Charsets.UTF_8);
    }

    @Nullable
    public static FrameworkInfo loadFrameworkInfo(@NotNull Context context, @NotNull String storeName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storeName, "storeName");
        File file = StorageUtil.getFrameworkInfoFile(context, storeName);
        if (!file.exists()) {
            return null;
        }
        FrameworkInfo frameworkInfo = null;
        try {
            String info = FilesKt.readText(file, kotlin.text.Charsets.UTF_8);
            frameworkInfo = (FrameworkInfo) CommonKt.getGSon().fromJson(info, FrameworkInfo.class);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return frameworkInfo;
    }

    /**
     * 获取小程序所需基础库的版本号
     *
     * @param finApplet           用来获取基础库版本和判断是否为离线Web小程序
     * @param context             用来获取storeName对应的基础库信息
     * @param storeName           用来获取storeName对应的基础库信息
     */
    @NotNull
    public static String getFrameworkVersion(@NotNull FinApplet finApplet, @NotNull Context context,
                                            @NotNull String storeName) {
        Intrinsics.checkNotNullParameter(finApplet, "finApplet");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storeName, "storeName");
        // Offline web applets always resolve to "0.0.0" without reading the stored info.
        if (finApplet.isOfflineWeb()) {
            return "0.0.0";
        }
        String frameworkVersion = finApplet.getFrameworkVersion();
        // Falls back to the stored info only when the applet's version is null; a non-null empty
        // version skips that and becomes "0.0.0" below, as does a missing or unreadable info file.
        if (frameworkVersion == null) {
            FrameworkInfo frameworkInfo = loadFrameworkInfo(context, storeName);
            frameworkVersion = frameworkInfo != null ? frameworkInfo.getVersion() : null;
        }
        if (frameworkVersion == null || frameworkVersion.length() == 0) {
            frameworkVersion = "0.0.0";
        }

        return frameworkVersion;
    }

    public static void removeFrameworkArchive(@NotNull Context context, @NotNull String finAppletStoreName, @NotNull String frameworkVersion) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finAppletStoreName, "finAppletStoreName");
        Intrinsics.checkNotNullParameter(frameworkVersion, "frameworkVersion");
        File archiveFile = StorageUtil.getFrameworkArchiveFile(context, finAppletStoreName, frameworkVersion);
        if (archiveFile.exists()) {
            archiveFile.delete();
        }
    }

    /**
     * Checks for a case-sensitive ".zip" ending, then accepts either an exact name or a name with
     * one trailing "-suffix" removed. For version "1.2.3", "framework-1.2.3.zip" matches,
     * "framework-1.2.3-x.zip" becomes "framework-1.2.3.zip" and matches, and "framework-1.2.4.zip"
     * becomes "framework.zip" and does not.
     */
    public static boolean isFrameworkArchive(@NotNull String fileName, @NotNull String frameworkVersion) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(frameworkVersion, "frameworkVersion");
        if (!StringsKt.endsWith(fileName, ".zip", false)) {
            return false;
        }
        String archiveUniqueName = "framework-" + frameworkVersion + ".zip";
        boolean result;
        if (Intrinsics.areEqual(fileName, archiveUniqueName)) {
            result = true;
        } else if (Intrinsics.areEqual(StringsKt.substringBeforeLast(fileName, "-", fileName) + ".zip", archiveUniqueName)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, propagates
        // unchanged.
        throw (T) thrown;
    }

    /**
     * Carries the install inputs to the unzip completion; onSuccess mirrors installFramework's
     * success branch before notifying the callback, and onFailure deletes the archive before
     * notifying it.
     */
    public static final class InstallListener implements UnzipCallback {

        /**
         * May be null; each notification is skipped when it is.
         */
        final InstallCallback callback;
        final FrameworkInfo frameworkInfo;
        final String storeName;
        final Context context;
        final File archiveFile;
        final String frameworkVersion;
        final String absolutePath;

        public InstallListener(Context context, String storeName, String frameworkVersion, String absolutePath, FrameworkInfo frameworkInfo, InstallCallback callback, File archiveFile) {
            this.context = context;
            this.storeName = storeName;
            this.frameworkVersion = frameworkVersion;
            this.absolutePath = absolutePath;
            this.frameworkInfo = frameworkInfo;
            this.callback = callback;
            this.archiveFile = archiveFile;
        }

        @Override
        public void onSuccess() {
            FrameworkStore store = INSTANCE;
            Context markerContext = this.context;
            String markerStoreName = this.storeName;
            Intrinsics.checkNotNullExpressionValue(markerStoreName, "storeName");
            store.createMarkerFile(markerContext, markerStoreName, this.frameworkVersion, this.absolutePath);
            Context infoContext = this.context;
            String infoStoreName = this.storeName;
            Intrinsics.checkNotNullExpressionValue(infoStoreName, "storeName");
            store.saveFrameworkInfo(infoContext, infoStoreName, this.frameworkInfo);
            FrameworkStore.InstallCallback installCallback = this.callback;
            if (installCallback != null) {
                installCallback.onSuccess();
            }
        }

        @Override
        public void onFailure(@Nullable String error) {
            // The error text is dropped, since InstallCallback.onFailure takes no arguments; the
            // archive is deleted first, matching the synchronous failure path.
            this.archiveFile.delete();
            FrameworkStore.InstallCallback installCallback = this.callback;
            if (installCallback != null) {
                installCallback.onFailure();
            }
        }


    }

    /**
     * Completion hook for installFrameworkAsync; neither method carries details of the outcome.
     */
    public interface InstallCallback {
        void onSuccess();
        void onFailure();
    }
}
