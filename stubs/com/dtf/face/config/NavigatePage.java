// Stands in for the face-verification SDK's guide-page setting (outside code that no registry serves).
package com.dtf.face.config;

public class NavigatePage {
    public boolean enable;
    public boolean needRareCharUi;
    public String url;

    public boolean isEnable() {
        return enable;
    }

    public boolean isNeedRareCharUi() {
        return needRareCharUi;
    }

    public String getUrl() {
        return url;
    }
}
