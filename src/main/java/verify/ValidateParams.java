package verify;

import com.dtf.face.network.model.OCRInfo;

/** What a verification request sends: the verify id, the device, the scan's data and the card read. */
public final class ValidateParams {
    public String certifyId;
    public String deviceToken;
    public String certifyData;
    public String metaInfo;
    public OCRInfo ocrInfo;
    public String videoFileName;
    public String videoFileMd5;
}
