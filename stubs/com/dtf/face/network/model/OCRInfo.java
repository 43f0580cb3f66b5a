// Stands in for the face-verification SDK's OCR result (outside code that no registry serves).
package com.dtf.face.network.model;

public class OCRInfo {
    public String name;
    public String num;
}
