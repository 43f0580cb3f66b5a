// Stands in for the face-verification SDK's OCR guide to the face scan (outside code that no registry
// serves): a plain activity that RunnableTask kind 19 moves on to the face scan from.
package com.dtf.face.ocr.ui;

import android.app.Activity;

public class OcrGuideFaceActivity extends Activity {
}
