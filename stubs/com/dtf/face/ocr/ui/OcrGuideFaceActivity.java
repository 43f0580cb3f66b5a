// Stands in for the face-verification SDK's OCR-to-face hand-over screen (outside code that no
// registry serves).
package com.dtf.face.ocr.ui;

import android.app.Activity;

public class OcrGuideFaceActivity extends Activity {
}
