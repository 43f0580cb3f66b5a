package facenet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.OCRInfo;

/** The cloud's answer to an OCR request: the card's name and number read, handed to the caller. */
public final class OcrDeviceCallback implements APICallback<String> {
    private final long startTime;
    private final APICallback callback;
    private final String zimId;
    private final String action;

    public OcrDeviceCallback(long startTime, APICallback callback, String zimId, String action) {
        this.startTime = startTime;
        this.callback = callback;
        this.zimId = zimId;
        this.action = action;
    }

    @Override
    public void onSuccess(String response) {
        RecordService.getInstance().recordEvent(2, action, "zimId", zimId, "cost", String.valueOf(System.currentTimeMillis() - startTime));
        JSONObject ocr = JSON.parseObject(response).getJSONObject("ocrInfo");
        if (ocr == null) {
            callback.onError("Z1027", "no OCR result", response);
            return;
        }
        OCRInfo info = new OCRInfo();
        info.name = ocr.getString("name");
        info.num = ocr.getString("num");
        callback.onSuccess(info);
    }

    @Override
    public void onError(String code, String message, String detail) {
        RecordService.getInstance().recordEvent(4, action, "zimId", zimId, "code", code);
        callback.onError(code, message, detail);
    }
}
