// Stands in for the face-verification SDK's client configuration (outside code that no registry serves).
package com.dtf.face.config;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class AndroidClientConfig {
    /** Whether the quality model is used as well as the face model. */
    public boolean qualityEnabled;
    public JSONObject clientExtParams;
    public String clientExtParamStr;
    public HashMap<String, String> suitable;
    public NavigatePage navi;
    public VoiceConfig voiceConfig;

    public VoiceConfig getAndroidVoiceConfig() {
        return voiceConfig;
    }

    public boolean enableQualityConfig() {
        return qualityEnabled;
    }

    public NavigatePage getNavi() {
        return navi;
    }
}
