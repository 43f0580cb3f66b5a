// Stands in for the face-verification SDK's document (ID card OCR) step configuration (outside code
// that no registry serves).
package com.dtf.face.config;

public class AndroidDocConfig {
}
