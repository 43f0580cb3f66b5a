// Stands in for the face-verification SDK's face algorithm service (outside code that no registry
// serves): it keeps the UI action it is told, and a scan asks the verification cloud stand-in for
// the verify id's result.
package com.dtf.toyger.base.face;

import com.dtf.face.network.ZimServer;

public class ToygerFaceService {
    public int uiShowAction;

    public void setUiShowAction(int action) {
        uiShowAction = action;
    }

    public String scan(String zimId) {
        return ZimServer.verify(zimId);
    }
}
