// Stands in for the face-verification SDK's front-side ID-card guide screen (outside code that no
// registry serves).
package com.dtf.face.ocr.ui;

public class OcrGuideFrontActivity extends OcrGuideBaseActivity {
}
