package ossupload;

import com.dtf.face.config.OSSConfig;

/** A file of the verification to upload: where it goes, its kind (0, 3 and 4 are photos), name and bytes. */
public final class UploadItem {
    public final OSSConfig ossConfig;
    public final int type;
    public final String fileName;
    public final byte[] content;

    public UploadItem(OSSConfig ossConfig, int type, String fileName, byte[] content) {
        this.ossConfig = ossConfig;
        this.type = type;
        this.fileName = fileName;
        this.content = content;
    }
}
