// Stands in for the face-verification SDK's face algorithm service (outside code that no registry
// serves): it keeps the UI action it is told.
package com.dtf.toyger.base.face;

public class ToygerFaceService {
    public int uiShowAction;

    public void setUiShowAction(int action) {
        uiShowAction = action;
    }
}
