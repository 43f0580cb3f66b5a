package upload;

import com.dtf.face.config.OSSConfig;

/** One file of an upload batch: its index, type, name, content and where it goes. */
public final class UploadFile {
    public final int index;
    public final String mimeType;
    public final String fileName;
    public final byte[] fileContent;
    public final OSSConfig ossConfig;

    public UploadFile(int index, String mimeType, String fileName, byte[] fileContent, OSSConfig ossConfig) {
        this.index = index;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.fileContent = fileContent;
        this.ossConfig = ossConfig;
    }
}
