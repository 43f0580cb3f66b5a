/*
 * Routes Handler messages to one of three screens, picked by the mode given at construction. Mode
 * 0 drives an OCR guide activity through codes 1001 to 1006, mode 1 finishes the photo activity
 * when its own code arrives, and any other mode forwards face-scan codes in the 900s to a
 * FaceScanFragment. The OCR branches share state through the static DTFOcrFacade.ocrListener,
 * which they read afresh at each use and skip when null. The guide and photo branches return false
 * and the face branch returns true, which decides whether the Handler's own handleMessage also
 * runs.
 */
package app.ocr.callback;

import facescan.FaceScanFragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.bridge.platform.FaceSessionState;
import app.faceverify.CountdownTimer;
import app.faceverify.LocalizedStrings;

import com.dtf.face.api.IDTFragmentCallBack;
import com.dtf.face.api.IDTUIListener;
import com.dtf.face.network.model.OCRInfo;
import com.dtf.face.ocr.ui.OcrGuideBaseActivity;
import com.dtf.face.ocr.ui.OcrGuideFrontActivity;
import com.dtf.face.ocr.ui.OcrTakePhotoActivity;
import com.dtf.face.ocr.ui.overlay.OcrIdentityErrorOverlay;
import com.dtf.face.ocr.verify.DTFOcrFacade;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.dtf.face.verify.IOcrResultCallback;
import com.dtf.toyger.base.face.ToygerFaceService;
import com.yhkj.ixy.R;

import ocrverify.ExitAlertListener;
import ocrverify.IdentityErrorListener;
import ocrverify.ResultSendListener;

public final class UiMessageHandler implements Handler.Callback {
    /**
     * Chooses the branch in handleMessage and must match the runtime type of target, or the cast
     * there throws ClassCastException.
     */
    public final int mode;
    public final Object target;

    public UiMessageHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // mode 0: OCR guide page, mode 1: OCR photo page, any other mode: face scan fragment
        switch (mode) {
            case 0:
                return ocrMessage(message, (OcrGuideBaseActivity) target);
            case 1:
                return photoMessage(message, (OcrTakePhotoActivity) target);
            default:
                return faceMessage(message, (FaceScanFragment) target);
        }
    }

    /**
     * Compares what against each code in turn; unknown codes do nothing, and every path returns
     * false.
     */
    private boolean ocrMessage(Message msg, OcrGuideBaseActivity activity) {
        // 1001 and 1002 differ only in the flag passed to q.
        if (1001 == msg.what) {
            activity.q(false);
        } else if (1002 == msg.what) {
            activity.q(true);
        } else if (1003 == msg.what) {
            // Adopts the pending photo bytes in b0 as the current photo a0; b0 is cleared further
            // down only once the image has actually been shown.
            activity.a0 = activity.b0;
            activity.s(false);
            // Only the front page shows the recognised name and number; for the back page this
            // block is skipped, but the bitmap and preview steps below still run.
            if (activity instanceof OcrGuideFrontActivity) {
                Button button = (Button) activity.findViewById(R.id.ocr_comm_next_button);
                if (button != null) {
                    button.setText(R.string.dtf_action_id_info_sure);
                }
                OCRInfo ocrInfo = activity.Z;
                View infosPage = activity.findViewById(R.id.ocr_idcard_infos_page);
                // a visible info page without OCR info is hidden and left unfilled
                boolean fillInfos = true;
                if (infosPage != null) {
                    if (ocrInfo == null) {
                        infosPage.setVisibility(View.INVISIBLE);
                        fillInfos = false;
                    } else {
                        infosPage.setVisibility(View.VISIBLE);
                    }
                }
                if (fillInfos) {
                    EditText nameText = (EditText) activity.findViewById(R.id.ocr_identity_info_name);
                    if (nameText != null) {
                        String name = ocrInfo.name;
                        nameText.setText(name);
                        // Moves the cursor to the end of non-empty text, so a 5-character name
                        // gives setSelection(5); an empty or null value leaves the selection
                        // alone.
                        if (!TextUtils.isEmpty(name)) {
                            nameText.setSelection(name.length());
                        }
                    }
                    EditText idCardText = (EditText) activity.findViewById(R.id.ocr_identity_info_idcard);
                    if (idCardText != null) {
                        String num = ocrInfo.num;
                        idCardText.setText(num);
                        if (!TextUtils.isEmpty(num)) {
                            idCardText.setSelection(num.length());
                        }
                    }
                }
                // The listener gets the name and number only when OCR info exists, whether or not
                // the info page was found.
                IOcrResultCallback ocrListener = DTFOcrFacade.ocrListener;
                if (ocrListener != null) {
                    OCRInfo currentInfo = activity.Z;
                    if (currentInfo != null) {
                        ocrListener.updateOcrInfo(currentInfo.name, currentInfo.num);
                    }
                }
            }
            IOcrResultCallback ossListener = DTFOcrFacade.ocrListener;
            // Photo bytes go to the listener only when it does not use OSS; a0 is sent to
            // updateFrontBitmap or updateBackBitmap by page type and may itself be null.
            if (ossListener == null || !ossListener.needUseOss()) {
                IOcrResultCallback bitmapListener = DTFOcrFacade.ocrListener;
                if (bitmapListener != null) {
                    if (activity instanceof OcrGuideFrontActivity) {
                        bitmapListener.updateFrontBitmap(activity.a0);
                    } else {
                        bitmapListener.updateBackBitmap(activity.a0);
                    }
                }
            }
            byte[] photoData = activity.a0;
            if (photoData != null) {
                // decodeByteArray returns null for bytes it cannot decode, in which case the
                // preview is unchanged and b0 is kept.
                Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                if (bitmap != null) {
                    ImageView imageView = (ImageView) activity.findViewById(R.id.ocr_take_photo_img_content);
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                        activity.b0 = null;
                    }
                }
            }
            // Runs on each 1003, whether or not a preview was set.
            activity.n(true);
        } else if (1004 == msg.what) {
            // Handles a failed recognition, with c0 counting the retries still allowed: with c0 =
            // 1 it drops to 0 and the identity error overlay appears, and the next 1004 finds 0
            // and shows the exit alert instead.
            activity.s(false);
            int retriesLeft = activity.c0;
            if (retriesLeft <= 0) {
                ExitAlertListener exitAlertListener = new ExitAlertListener(activity);
                // Any exception while building the alert is swallowed, leaving the screen without
                // it.
                try {
                    CommAlertOverlay commAlertOverlay = (CommAlertOverlay) activity.findViewById(R.id.ocr_exit_alert_overlay);
                    if (commAlertOverlay != null) {
                        commAlertOverlay.setCommAlertOverlayListener(exitAlertListener);
                        IOcrResultCallback ocrListener = DTFOcrFacade.ocrListener;
                        // Title, message and confirm text each start from the localized default
                        // and are offered to the UI custom listener; a non-empty reply replaces
                        // the default, and the paired flag tells the overlay the text is custom.
                        IDTUIListener uiCustomListener = ocrListener != null ? ocrListener.getUiCustomListener() : null;
                        String title = LocalizedStrings.getString(activity, "ocrFailedFreqDlgTitle", R.string.dtf_ocr_identity_too_many_try);
                        boolean customTitle = false;
                        String customTitleText;
                        if (uiCustomListener != null && !TextUtils.isEmpty(customTitleText = uiCustomListener.onAlertTitle(title))) {
                            title = customTitleText;
                            customTitle = true;
                        }
                        commAlertOverlay.setTitleText(title, customTitle);
                        String message = LocalizedStrings.getString(activity, "ocrFailedFreqDlgMsg", R.string.dtf_ocr_exit_and_retry);
                        boolean customMessage = false;
                        String customMessageText;
                        if (uiCustomListener != null && !TextUtils.isEmpty(customMessageText = uiCustomListener.onAlertMessage(message))) {
                            message = customMessageText;
                            customMessage = true;
                        }
                        commAlertOverlay.setMessageText(message, customMessage);
                        commAlertOverlay.setButtonType(false);
                        String confirmText = LocalizedStrings.getString(activity, "ocrFailedFreqDlgSure", R.string.dtf_message_box_btn_retry_exit);
                        boolean customConfirm = false;
                        String customConfirmText;
                        if (uiCustomListener != null && !TextUtils.isEmpty(customConfirmText = uiCustomListener.onAlertOKButton(confirmText))) {
                            confirmText = customConfirmText;
                            customConfirm = true;
                        }
                        commAlertOverlay.setConfirmText(confirmText, customConfirm);
                        commAlertOverlay.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {
                }
            } else {
                activity.c0 = retriesLeft - 1;
                IdentityErrorListener identityErrorListener = new IdentityErrorListener(activity);
                OcrIdentityErrorOverlay ocrIdentityErrorOverlay = (OcrIdentityErrorOverlay) activity.findViewById(R.id.ocr_identity_error_overlay);
                if (ocrIdentityErrorOverlay != null) {
                    ocrIdentityErrorOverlay.setVisibility(View.VISIBLE);
                    ocrIdentityErrorOverlay.setOcrIdentityErrorOverlayListener(identityErrorListener);
                }
            }
        } else if (1005 == msg.what) {
            // msg.obj must be a String or this cast throws; the result travels in a
            // ResultSendListener passed to o along with true.
            String result = (String) msg.obj;
            activity.s(false);
            activity.o(true, new ResultSendListener(activity, result));
        } else if (1006 == msg.what) {
            String result = (String) msg.obj;
            // Clears the OCR info and photo bytes before finishing, then sends the result through
            // the listener if one is set, and releases the facade last, after the listener has
            // been used.
            activity.Z = null;
            activity.a0 = null;
            activity.finish();
            IOcrResultCallback ocrListener = DTFOcrFacade.ocrListener;
            if (ocrListener != null) {
                ocrListener.sendResAndExit(result);
            }
            DTFOcrFacade.release();
        }
        return false;
    }

    /**
     * Finishes the activity only for a non-null message whose what equals the activity's h0, the
     * code both exit listeners post; all paths return false.
     */
    private boolean photoMessage(Message message, OcrTakePhotoActivity activity) {
        if (message != null && activity.h0 == message.what) {
            activity.finish();
            return false;
        }
        return false;
    }

    /**
     * Every case, including unknown codes, returns true, so the Handler does not go on to its own
     * handleMessage.
     */
    private boolean faceMessage(Message message, FaceScanFragment faceScanFragment) {
        switch (message.what) {
            case 901:
                // arg1 and arg2 carry the two values passed on as the new camera size.
                faceScanFragment.onCameraSizeChanged(message.arg1, message.arg2);
                return true;
            case 902:
                FaceScanFragment.onCameraStarted(faceScanFragment);
                return true;
            case 903:
                FaceScanFragment.showExceptionDialog(faceScanFragment, (String) message.obj);
                return true;
            case 904:
                // peekData returns the message's Bundle without creating one, so it is null when
                // the sender attached none.
                faceScanFragment.showFaceTips(message.arg1, message.arg2, message.peekData());
                return true;
            case 910:
                faceScanFragment.retryFaceScan();
                return true;
            case 911:
                faceScanFragment.startPhotinus();
                return true;
            case 912:
                faceScanFragment.onChangePhotinusColor(message.arg1);
                return true;
            case 913: {
                faceScanFragment.generateFaceDetectInfos();
                // Clears pending what-0 messages from the countdown's handler before the scan is
                // marked finished, so none queued earlier arrives afterwards.
                CountdownTimer countdownTimer = faceScanFragment.mCountDown;
                if (countdownTimer != null) {
                    Handler handler = countdownTimer.handler;
                    handler.removeMessages(0);
                    handler.removeCallbacks(null);
                }
                faceScanFragment.onScanFinished(true, true);
                // onPhotinusEnd is sent only when photinus is enabled for the session, and always
                // before onVerifyBegin.
                if (FaceSessionState.instance.photinusEnabled) {
                    faceScanFragment.mBizFragment.onPhotinusEnd();
                }
                faceScanFragment.mBizFragment.onVerifyBegin();
                return true;
            }
            case 914: {
                FaceSessionState faceSessionState = FaceSessionState.instance;
                int showAction = message.arg1;
                ToygerFaceService toygerFaceService = faceSessionState.toygerFaceService;
                if (toygerFaceService != null) {
                    // A failure in the service is ignored; currentShowAction takes arg1 either
                    // way, even when no service exists.
                    try {
                        toygerFaceService.setUiShowAction(showAction);
                    } catch (Exception ignored) {
                    }
                }
                faceScanFragment.currentShowAction = message.arg1;
                return true;
            }
            case 917: {
                faceScanFragment.mBizFragment.onPhotinusInterrupt();
                View photinusView = faceScanFragment.mPhotinusView;
                if (photinusView != null) {
                    // Colour value 0 is fully transparent, which resets the view's background
                    // after the interruption.
                    photinusView.setBackgroundColor(0);
                }
                return true;
            }
            case 923: {
                IDTFragmentCallBack bizFragment = faceScanFragment.mBizFragment;
                // Unlike 913 and 917, this code checks mBizFragment for null before calling it.
                if (bizFragment != null) {
                    bizFragment.onCameraPreviewBegin(1);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
