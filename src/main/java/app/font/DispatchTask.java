/*
 * Runs one of several deferred jobs, chosen by kind, with target, payload and extra cast
 * differently in each case. Kind 0 hands a Typeface to the FontRequestCallback stored in an
 * HttpRequest's payload. Kind 1 passes extra to a Consumer, and kind 2 runs a Callable on the
 * current thread, then posts a kind-1 task that carries the result through a Handler. Kind 3
 * forwards two strings to the face SDK's result callback, and kind 4 uploads a list of files one
 * after another while reporting to an UploadListener. Any other kind saves a font store entry and
 * completes a MethodChannel result.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Handler;

import com.dtf.face.config.OSSConfig;
import com.dtf.face.network.APICallback;
import com.dtf.face.verify.IVerifyResultCallBack;

import api.Uploader;
import app.bridge.platform.FaceSdkManager;
import app.tasks.HttpRequest;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;
import channel.MethodChannel;
import store.FontStore;
import store.FontStoreEntry;
import upload.UploadCallback;
import upload.UploadFile;
import upload.UploadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public final class DispatchTask implements Runnable {
    /**
     * What these three objects are depends on kind, and run casts them separately in each case, so
     * a kind that does not match the argument types throws ClassCastException only when the task
     * runs.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final int kind;

    public DispatchTask(Object handler, Object consumer, Object callbackHolder, int type) {
        this.kind = type;
        this.target = handler;
        this.payload = consumer;
        this.extra = callbackHolder;
    }

    /**
     * Saves payload into the target store while holding FontStore.lock, then sends a null success
     * to the MethodChannel.Result in extra after the lock is released.
     */
    private void finishLoad() {
        synchronized (FontStore.lock) {
            FontStore.save((FontStore) this.target, (FontStoreEntry) this.payload);
        }
        ((MethodChannel.Result) this.extra).success(null);
    }

    @Override
    public final void run() {
        int type = this.kind;
        Object extraArg = this.extra;
        Object payloadArg = this.payload;
        Object targetArg = this.target;
        switch (type) {
            case 0:
                HttpRequest httpRequest = (HttpRequest) payloadArg;
                Typeface typeface = (Typeface) extraArg;
                FontRequestCallback logger2 = (FontRequestCallback) httpRequest.payload;
                // With no callback registered, the typeface is dropped without notice.
                if (logger2 != null) {
                    logger2.onTypefaceRetrieved(typeface);
                    return;
                }
                return;
            case 1:
                ((Consumer) payloadArg).accept(extraArg);
                return;
            case 2:
                // Stays null if the Callable throws, so the consumer then receives null instead of
                // an exception.
                Object callResult = null;
                try {
                    callResult = ((Callable) payloadArg).call();
                } catch (Exception e) {
                }
                // The posted task gets this task as its target, which case 1 never reads.
                Consumer consumer = (Consumer) extraArg;
                // Deliver the result on the handler's thread (handled by case 1)
                ((Handler) targetArg).post(new DispatchTask(this, consumer, callResult, 1));
                return;
            default:
                switch (type) {
                    case 3:
                        IVerifyResultCallBack iVerifyResultCallBack = ((FaceSdkManager) targetArg).callback;
                        // Nothing happens when the face SDK manager has no callback set.
                        if (iVerifyResultCallBack != null) {
                            iVerifyResultCallBack.sendResAndExit((String) payloadArg, (String) extraArg);
                            return;
                        }
                        return;
                    case 4:
                        final ArrayList<UploadFile> arrayList = (ArrayList) payloadArg;
                        // The OSS settings of the first file are used for every file in the list,
                        // so an empty list throws IndexOutOfBoundsException here.
                        OSSConfig ossConfig = arrayList.get(0).ossConfig;
                        // The lock and resultMap are passed to each UploadCallback, and the same
                        // map is reused for every file: it is cleared and result is preset to
                        // false before each upload.
                        Object lock = new Object();
                        int successCount = 0;
                        boolean batchEnded = false;
                        HashMap resultMap = new HashMap();
                        // Files go strictly one at a time: an upload is started, then the thread
                        // may block on lock for at most 20000 ms before it reads the outcome from
                        // resultMap.
                        for (UploadFile uploadFile : (ArrayList<UploadFile>) payloadArg) {
                            resultMap.clear();
                            resultMap.put("result", false);
                            HashMap request = new HashMap();
                            request.put("fileName", uploadFile.fileName);
                            request.put("fileContent", uploadFile.fileContent);
                            request.put("ossConfig", ossConfig);
                            request.put("callback", new UploadCallback(resultMap, lock));
                            Uploader.getInstance().upload(request, (APICallback) request.get("callback"));
                            synchronized (lock) {
                                if (resultMap.size() == 0) {
                                    try {
                                        lock.wait(20000);
                                    } catch (Throwable th) {
                                    }
                                }
                            }
                            Object result = resultMap.get("result");
                            // Anything other than a Boolean true counts as a failure, and the
                            // message passed on is whatever msg the callback left in the map, or
                            // null.
                            if (result == null || !(result instanceof Boolean) || !((Boolean) result).booleanValue()) {
                                if (extraArg != null) {
                                    // batchEnded keeps only the answer from the most recent listener call.
                                    batchEnded = ((UploadListener) extraArg).onUploadError(uploadFile.index, uploadFile.mimeType, uploadFile.fileName, (String) resultMap.get("msg"));
                                }
                            } else {
                                // successCount counts only uploads whose result was true and is
                                // reported to onFinish.
                                successCount++;
                                if (extraArg != null) {
                                    batchEnded = ((UploadListener) extraArg).onUploadSuccess(uploadFile.index, uploadFile.mimeType, uploadFile.fileName);
                                }
                            }
                        }
                        // onFinish is skipped when the last listener call returned true. For
                        // example, with three files where only the third callback returns true, no
                        // finish is reported, while an earlier true is overwritten by later calls.
                        if (extraArg != null && !batchEnded) {
                            ((UploadListener) extraArg).onFinish(arrayList.size(), successCount, ossConfig.BucketName, null);
                            return;
                        }
                        return;
                    default:
                        // Any kind outside 0 to 4 finishes a font store load.
                        finishLoad();
                        return;
                }
        }
    }
}
