// Stands in for the face-verification SDK's UI customisation listener (outside code that no registry serves).
package com.dtf.face.api;

public interface IDTUIListener {
    String onAlertTitle(String title);

    String onAlertMessage(String message);

    String onAlertOKButton(String text);
}
