// Stands in for the face-verification SDK's flow check (outside code that no registry serves): the
// current step of a multi-step verification and the move to the next one.
package com.dtf.face.verify;

import android.content.Context;

import java.util.Map;

public interface IFlowCheck {
    String getCurrentFlow();

    boolean gotoNextFlow(Context context, String code, String message, Map map);
}
