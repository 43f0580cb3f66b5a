package facenet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.OCRInfo;

/** The cloud's answer to an OCR request: the card's name and number read, handed to the caller. */
public final class OcrDeviceCallback extends InitDeviceCallback {

    public OcrDeviceCallback(long startTime, APICallback callback, String zimId, String action) {
        super(startTime, callback, zimId, action);
    }

    @Override
    protected void answer(String response) {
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
}
