package oss;

import com.dtf.face.config.OSSConfig;

/** One file to upload: where it goes, its kind (directory), name and content. */
public final class UploadItem {
    public final OSSConfig ossConfig;
    public final String type;
    public final String fileName;
    public final byte[] content;

    public UploadItem(OSSConfig ossConfig, String type, String fileName, byte[] content) {
        this.ossConfig = ossConfig;
        this.type = type;
        this.fileName = fileName;
        this.content = content;
    }
}
