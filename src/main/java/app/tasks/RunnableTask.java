/*
 * Packs many small deferred jobs into one Runnable type: the kind chosen at construction picks a
 * branch of run, and target is cast to the type that branch expects, so a mismatched kind and
 * target fails with a ClassCastException. Most branches do their work once. The list auto-scroll
 * and voice-view branches repost this same instance to keep animating. The stats and log flush
 * branches reschedule their owner's flush task every minute while the owner keeps running. Other
 * branches drain a serial executor's queue, rebuild a toolbar menu, start uploads or time out an
 * encoder session, with shared state guarded by the owner's own lock.
 */
package app.tasks;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.customview.widget.ViewDragHelper;
import androidx.customview.widget.ViewDragHelperAccess;
import androidx.lifecycle.b0_2;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPagerAccess;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.dtf.face.log.RecordService;
import com.dtf.face.nfc.ui.NfcReadActivity;
import com.dtf.face.nfc.ui.dialog.NfcReadStatusDialog;
import com.dtf.face.ocr.ui.OcrGuideFaceActivity;
import com.dtf.face.ocr.verify.DTFOcrFacade;
import com.dtf.wish.widget.VoiceView;
import com.yhkj.ixy.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import app.camera.Crypto;
import app.camera.Encoding;
import app.camera.EntryComparator;
import app.camera.ErrorLog;
import app.camera.EventBuffer;
import app.camera.LogBuffer;
import app.camera.LogRecord;
import app.camera.ReportClient;
import app.camera.ReportUtil;
import common.SdkLog;
import app.camera.StatEntry;
import app.camera.StatsCache;
import app.camera.TimedStatsCache;

import app.faceverify.CountdownListener;
import device.DeviceIdProvider;
import drawable.AnimatedDrawableContainer;
import encoder.EncoderSession;
import executor.ScheduledCallback;
import app.compat.SerialExecutor;
import face.ControllerHandle;
import face.FaceVerifyController;
import face.SessionInfo;
import app.bridge.platform.PlatformBridge;
import faceverify.UploadCallback;
import faceverify.VideoUploader;
import log.LogUtil;
import logging.FileStore;
import nfc.NfcSettings;
import nfcread.ReadCallback;
import brirobex.NfcReadClickListener;
import ossupload.UploadItem;
import ossupload.UploadManager;
import scroll.ListAutoScroller;
import scroll.ScrollAnimator;
import state.CallbackHolder;
import app.controller.MultiController;
import uploader.UploadTask;
import verifytask.UploadContent;
import widget.DropDownList;

public final class RunnableTask implements Runnable {
    /**
     * Selects the branch of run; any value without its own case falls through to the default
     * log-buffer flush.
     */
    public final int kind;
    /**
     * Owner object the chosen branch casts and acts on; its required type depends entirely on
     * kind.
     */
    public final Object target;

    public RunnableTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Under the lock object a, it takes the value held in f and resets f to the static k. It then
     * passes the taken value to i outside the lock, so that call never runs while holding a.
     */
    private void deliverPendingValue() {
        Object pendingValue;
        synchronized (((b0_2) this.target).a) {
            pendingValue = ((b0_2) this.target).f;
            ((b0_2) this.target).f = b0_2.k;
        }
        ((b0_2) this.target).i(pendingValue);
    }

    /**
     * Moves the session to state 6 unless it has already reached state 7, in which case the
     * timeout is ignored. The compare-and-set on errorReported lets only the first run record the
     * timeout event and call the listener with two nulls, so repeated runs report at most once.
     */
    private void handleTimeout() {
        Object obj;
        synchronized (((EncoderSession) this.target).lock) {
            obj = this.target;
            if (((EncoderSession) obj).state == 7) {
                return;
            }
            ((EncoderSession) obj).state = 6;
        }
        EncoderSession session = (EncoderSession) obj;
        if (session.listener != null && session.errorReported.compareAndSet(false, true)) {
            RecordService.getInstance().recordEvent(4, "photinusEncoderError", "reason", "Timeout");
            ((EncoderSession) this.target).listener.onResult(null, null);
        }
    }

    // Drains the executor's queue on the current thread, keeping the interrupt flag.
    public final void runQueue() {
        boolean started = false;
        boolean interrupted = false;
        try {
            while (true) {
                Runnable runnable;
                synchronized (((SerialExecutor) this.target).queue) {
                    // The state check and the generation bump happen once per drain, on the first
                    // pass. If state is already 4 when the drain starts, this call returns without
                    // running anything.
                    if (!started) {
                        SerialExecutor serialExecutor = (SerialExecutor) this.target;
                        if (serialExecutor.state == 4) {
                            return;
                        }
                        serialExecutor.generation += 1L;
                        serialExecutor.state = 4;
                        started = true;
                    }
                    runnable = (Runnable) ((SerialExecutor) this.target).queue.poll();
                    // An empty poll and the reset to state 1 happen under one lock, so no other
                    // holder of the queue can see state 4 with nothing left queued.
                    if (runnable == null) {
                        ((SerialExecutor) this.target).state = 1;
                        return;
                    }
                }
                // Thread.interrupted clears the flag before each task, so one task's interrupt
                // does not reach the next; the accumulated flag is restored in the finally block.
                interrupted |= Thread.interrupted();
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // A RuntimeException from a task is logged and the drain moves on to the next
                    // queued runnable; an Error escapes to run's kind 5 branch.
                    LogUtil.error("SequentialExecutor", "Exception while executing runnable " + runnable, e);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        // Only the auto-scroll branch clears this, once the ramp-down after stop has elapsed.
        int running = 1;
        switch(this.kind){
        case 0:
            // Rebuilds the toolbar menu from the window callback. Item-change dispatch is paused
            // so that clearing and repopulating fire no per-item updates, and the finally block
            // restarts it even if a callback throws. If creation or preparation returns false, the
            // menu is left empty.
            ToolbarMenuHost host = (ToolbarMenuHost) this.target;
            Window.Callback callback = host.windowCallback;
            Menu menu = host.getMenu();
            // When the menu is not a MenuBuilder this is null; clearing and populating still run,
            // and only the pause and resume are skipped.
            MenuBuilder menuModel = menu instanceof MenuBuilder ? (MenuBuilder) menu : null;
            if (menuModel != null) {
                menuModel.stopDispatchingItemsChanged();
            }
            try {
                menu.clear();
                if (!(callback.onCreatePanelMenu(0, menu) && callback.onPreparePanel(0, null, menu))) {
                    menu.clear();
                }
                return;
            } finally {
                if (menuModel != null) {
                    menuModel.startDispatchingItemsChanged();
                }
            }
        case 1:
            // Calls animate(true) and then invalidates the drawable so that it is redrawn.
            AnimatedDrawableContainer drawableContainer = (AnimatedDrawableContainer) this.target;
            drawableContainer.animate(true);
            drawableContainer.invalidateSelf();
            return;
        case 2:
            DropDownList dropDownList = (DropDownList) this.target;
            // Clears the stored reference to this posted task before the drawable state is
            // recomputed.
            dropDownList.resolveHoverTask = null;
            dropDownList.drawableStateChanged();
            return;
        case 3:
            // The toolbar asks its ActionMenuView's presenter.
            ((Toolbar) this.target).showOverflowMenu();
            return;
        case 4:
            // getAndSet(null) both detaches the delegate and tells whether the callback was still
            // pending, so the handler removal happens at most once.
            PendingCallbackHolder pendingHolder = (PendingCallbackHolder) this.target;
            if (((ScheduledCallback) pendingHolder.callback).delegateRef.getAndSet(null) != null) {
                ((Handler) pendingHolder.handler).removeCallbacks((ScheduledCallback) pendingHolder.callback);
                return;
            }
            return;
        case 5:
            try {
                runQueue();
                return;
            } catch (Error e) {
                // An Error from a task escapes runQueue with state still 4. Resetting it to 1
                // under the queue lock before rethrowing keeps later drains from returning
                // immediately on the state-4 check.
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                synchronized (serialExecutor.queue) {
                    serialExecutor.state = 1;
                }
                throw e;
            }
        // Passing true allows the thread running the future to be interrupted.
        case 6:
            ((Future) this.target).cancel(true);
            return;
        case 7:
            // Drops both references so the holder no longer keeps the callback or its owner
            // reachable.
            CallbackHolder callbackHolder = (CallbackHolder) this.target;
            callbackHolder.callback = null;
            callbackHolder.owner = null;
            return;
        case 8:
            // On each frame it applies a pending reset and checks whether the ramp-down has
            // finished. While still running, it sends one cancel touch if asked, scrolls the list
            // by the time-scaled speed and reposts itself on the next animation frame.
            ListAutoScroller scroller = (ListAutoScroller) this.target;
            if (scroller.animating) {
                if (scroller.needsReset) {
                    // A reset restarts timing from now, clears the stop time and sets deltaTime to
                    // the start time, so the first scroll delta is measured from the reset.
                    scroller.needsReset = false;
                    ScrollAnimator resetAnimator = scroller.animator;
                    resetAnimator.startTime = AnimationUtils.currentAnimationTimeMillis();
                    resetAnimator.stopTime = -1;
                    resetAnimator.deltaTime = resetAnimator.startTime;
                    resetAnimator.stopValue = 0.5f;
                }
                ScrollAnimator animator = scroller.animator;
                // running turns 0 once the ramp-down after stop has elapsed
                if ((animator.stopTime > 0) && (AnimationUtils.currentAnimationTimeMillis() > animator.stopTime + animator.rampDown)) {
                    running = 0;
                }
                if (running != 0 && scroller.shouldAnimate()) {
                    if (scroller.needsCancel) {
                        scroller.needsCancel = false;
                        // A synthetic ACTION_CANCEL is sent only once per request, so the target
                        // view drops the touch gesture it was tracking before scrolling begins.
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                        scroller.targetView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    // A deltaTime of 0 means timing was never started, so no elapsed time can be
                    // measured.
                    if (animator.deltaTime == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    float value = animator.getValueAt(currentAnimationTimeMillis);
                    long elapsed = currentAnimationTimeMillis - animator.deltaTime;
                    animator.deltaTime = currentAnimationTimeMillis;
                    // The multiplier is 4v − 4v². For v = 0.5 it is 2 − 1 = 1, so 16 ms at
                    // velocityY 2 scrolls 32 pixels; v of 0 or 1 gives no movement.
                    scroller.listView.scrollListBy((int) (elapsed * ((value * 4.0f) + ((-4.0f * value) * value)) * animator.velocityY));
                    scroller.targetView.postOnAnimation(this);
                    return;
                }
                // Not reposting ends the frame loop here, and animating is cleared so a later
                // start can run it again.
                scroller.animating = false;
                return;
            }
            return;
        case 9:
            // Sets the drag helper's state to 0 through the accessor.
            ViewDragHelperAccess.setDragState((ViewDragHelper) this.target, 0);
            return;
        case 10:
            deliverPendingValue();
            return;
        case 12:
            ViewPager viewPager = (ViewPager) this.target;
            // Sets the scroll state to 0 first and then repopulates the pager's pages.
            ViewPagerAccess.setScrollState(viewPager, 0);
            ViewPagerAccess.populate(viewPager);
            return;
        case 13:
            GenLoginAuthActivity genLoginAuthActivity = (GenLoginAuthActivity) this.target;
            // Makes the activity visible, reads each view's on-screen top into the shared location
            // array, then focuses the highest view. A tie with l0 goes to l0, but a tie between X
            // and k0 goes to k0; for example, tops 300, 200, 200 focus k0.
            genLoginAuthActivity.setVisible(true);
            int[] location = new int[2];
            genLoginAuthActivity.l0.getLocationOnScreen(location);
            int firstTop = location[1];
            int authFlag = GenLoginAuthActivity.x0;
            SdkLog.debug("GenLoginAuthActivity", "mPhoneLayout" + location[1]);
            genLoginAuthActivity.X.getLocationOnScreen(location);
            int secondTop = location[1];
            SdkLog.debug("GenLoginAuthActivity", "mPhoneLayout" + location[1]);
            genLoginAuthActivity.k0.getLocationOnScreen(location);
            int thirdTop = location[1];
            SdkLog.debug("GenLoginAuthActivity", "mPhoneLayout" + location[1]);
            // Focus the view that sits highest on screen
            if (firstTop <= secondTop && firstTop <= thirdTop) {
                genLoginAuthActivity.l0.setFocusableInTouchMode(true);
                genLoginAuthActivity.l0.requestFocus();
                return;
            } else if (secondTop < thirdTop) {
                genLoginAuthActivity.X.setFocusableInTouchMode(true);
                genLoginAuthActivity.X.requestFocus();
                return;
            } else {
                genLoginAuthActivity.k0.setFocusableInTouchMode(true);
                genLoginAuthActivity.k0.requestFocus();
                return;
            }
        case 14:
            // Only a non-empty id overwrites the session's deviceId, so an empty fetch keeps the
            // earlier value.
            String deviceId = DeviceIdProvider.fetchId();
            if (!deviceId.isEmpty()) {
                ((SessionInfo) this.target).deviceId = deviceId;
            }
            return;
        case 15:
            // With no listener, nothing happens. Otherwise the video upload starts only when the
            // config asks for it and no recorder exists. In every other case, and when the
            // uploader fails to start, it calls onError(902).
            FaceVerifyController controller = ((ControllerHandle) this.target).controller;
            if (controller.listener != null) {
                if (FaceVerifyController.config.uploadVideo && controller.recorder == null) {
                    try {
                        new VideoUploader(controller.appContext, "toyger_verify_video", new UploadCallback(controller)).start();
                        return;
                    } catch (Throwable th) {
                        controller.onError(902);
                        return;
                    }
                } else {
                    controller.onError(902);
                    return;
                }
            } else {
                return;
            }
        case 16:
            // Logs the time elapsed since g0, then shows a timeout message on the status dialog if
            // one exists. The exit wording is used while m0 is below NfcSettings.retryLimit.
            RecordService.getInstance().recordEvent(2, "WaitTimeOut", "cost", String.valueOf(System.currentTimeMillis() - ((NfcReadClickListener) ((PlatformBridge) this.target).target).activity.g0));
            NfcReadActivity nfcReadActivity = ((NfcReadClickListener) ((PlatformBridge) this.target).target).activity;
            String message = nfcReadActivity.getResources().getString(NfcSettings.retryLimit > nfcReadActivity.m0 ? R.string.dtf_nfc_read_time_out_exit : R.string.dtf_nfc_read_time_out);
            NfcReadStatusDialog dialog = nfcReadActivity.p();
            if (dialog != null) {
                dialog.b(4, message);
                return;
            }
            return;
        case 17:
            NfcReadActivity nfcActivity = (NfcReadActivity) this.target;
            // Shows the view returned by q only when the device has no NFC adapter or the adapter
            // is disabled.
            NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(nfcActivity);
            if (!(defaultAdapter != null && defaultAdapter.isEnabled())) {
                nfcActivity.q().setVisibility(View.VISIBLE);
                return;
            }
            return;
        case 18:
            NfcReadActivity readActivity = ((ReadCallback) this.target).activity;
            readActivity.o();
            return;
        case 19:
            try {
                // Opens the face-verify activity class supplied by the OCR listener, finishes this
                // activity and releases the facade. Any exception, including a null listener,
                // silently abandons the rest of these steps.
                OcrGuideFaceActivity ocrGuideFaceActivity = (OcrGuideFaceActivity) this.target;
                ocrGuideFaceActivity.startActivity(new Intent(ocrGuideFaceActivity, DTFOcrFacade.ocrListener.getFaceVerifyClazz()));
                ocrGuideFaceActivity.finish();
                DTFOcrFacade.release();
                return;
            } catch (Exception e) {
                return;
            }
        case 20:
            handleTimeout();
            return;
        case 21:
            UploadTask verifyTask = (UploadTask) this.target;
            // A task without content is recorded as an event, and no upload starts.
            if (verifyTask.content == null) {
                RecordService.getInstance().recordEvent(2, "VerifyTask", "errMsg", "uploadOSSContentNull");
                return;
            }
            // The shared manager is reset first. The main files are queued next, then the extra
            // files when includeExtra is set, before start receives a MultiController for this
            // task.
            UploadManager.instance.reset();
            CopyOnWriteArrayList files = verifyTask.content.files;
            if (files != null && files.size() > 0) {
                for (UploadItem item : (CopyOnWriteArrayList<UploadItem>) verifyTask.content.files) {
                    UploadManager.instance.add(item);
                }
            }
            UploadContent content = verifyTask.content;
            if (content.includeExtra) {
                CopyOnWriteArrayList extraFiles = content.extraFiles;
                if (extraFiles != null && extraFiles.size() > 0) {
                    for (UploadItem extraItem : (CopyOnWriteArrayList<UploadItem>) verifyTask.content.extraFiles) {
                        UploadManager.instance.add(extraItem);
                    }
                }
            }
            UploadManager.instance.start(new MultiController(verifyTask));
            return;
        case 22:
            ((CountdownListener) this.target).onCountdownCompleted();
            return;
        case 23:
            VoiceView voiceView = (VoiceView) this.target;
            // Moves the deque's last element to the front, redraws, and reposts this task after e0
            // milliseconds, so the rotation keeps repeating.
            Integer num = (Integer) voiceView.V.pollLast();
            voiceView.V.addFirst(num);
            voiceView.invalidate();
            voiceView.l0.postDelayed(this, voiceView.e0);
            return;
        case 24:
            try {
                ReportClient reportClient = (ReportClient) this.target;
                // Nothing is uploaded unless both context and buffer exist. The events list is
                // read before flush(true), and that same list is uploaded; any Throwable is logged
                // instead of escaping the runnable.
                if (reportClient.context != null && reportClient.buffer != null) {
                    EventBuffer eventBuffer = reportClient.buffer;
                    boolean pending = eventBuffer.pending;
                    ArrayList events = eventBuffer.events;
                    if (pending) {
                        eventBuffer.flush(true);
                    }
                    ReportUtil.upload(events);
                    return;
                }
                return;
            } catch (Throwable th) {
                ErrorLog.record("cl", "upwr", th);
                return;
            }
        case 25:
            // While the cache runs and is dirty, it expires old entries, trims to maxEntries,
            // writes each entry as one encrypted, encoded line and clears dirty. It then reposts
            // flushTask after 60000 ms whether or not anything was written.
            StatsCache cache = (StatsCache) this.target;
            if (cache.running) {
                if (cache.dirty) {
                    long limit = cache.maxEntries();
                    ConcurrentHashMap entries = cache.entries;
                    if (limit > 0) {
                        entries.size();
                        TimedStatsCache timedCache = (TimedStatsCache) cache;
                        int expiry;
                        switch (timedCache.mode) {
                            case 0:
                                // Mode 0 keeps entries for 120000 ms, and any other mode keeps
                                // them for 60000 ms.
                                expiry = 120000;
                                break;
                            default:
                                expiry = 60000;
                                break;
                        }
                        // Drop entries older than the expiry window
                        if (expiry > 0L) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            Iterator it = entries.entrySet().iterator();
                            while (it.hasNext()) {
                                // For example, mode 0 with now 200000 and a timestamp of 50000
                                // gives an age of 150000, which is above 120000, so the entry is
                                // removed.
                                long age = elapsedRealtime - ((StatEntry) entries.get(((Map.Entry) it.next()).getKey())).timestamp;
                                if (age > ((long) (timedCache.mode != 0 ? 60000 : 120000))) {
                                    it.remove();
                                }
                            }
                        }
                        // Trim to the size limit
                        if (entries.size() > cache.maxEntries()) {
                            ArrayList keys = new ArrayList(entries.keySet());
                            // Keys are sorted with EntryComparator, and every key from index
                            // maxEntries onward is removed; a limit of 3 with 5 keys removes
                            // indexes 3 and 4.
                            Collections.sort(keys, new EntryComparator(1, cache));
                            for (int index = (int) cache.maxEntries(); index < keys.size(); index++) {
                                entries.remove(keys.get(index));
                            }
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                        // Each line holds the key, count, total and timestamp separated by commas,
                        // encrypted with the cache key before encoding.
                        String line = ((String) entry.getKey()) + "," + ((StatEntry) entry.getValue()).count + "," + ((StatEntry) entry.getValue()).total + "," + ((StatEntry) entry.getValue()).timestamp;
                        try {
                            sb.append(Encoding.encode(Crypto.encrypt(line.getBytes("UTF-8"), cache.key)) + "\n");
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure skips only this entry, and the loop continues.
                            e.printStackTrace();
                        }
                    }
                    String output = sb.toString();
                    // An empty result leaves the file untouched, yet dirty is still cleared below.
                    if (!TextUtils.isEmpty(output)) {
                        FileStore.write(cache.file, output);
                    }
                    cache.dirty = false;
                }
                Handler handler = cache.handler;
                if (handler != null) {
                    // Rescheduling happens even when nothing was dirty, keeping the one-minute
                    // cycle until running turns false.
                    handler.postDelayed(cache.flushTask, 60000);
                    return;
                }
                return;
            }
            return;
        default:
            // Same cycle as the stats cache, for log records: while the buffer is not stopped and
            // is dirty, it writes each serialized record as an encrypted, encoded line when the
            // result is non-empty. It then reposts flushTask after 60000 ms.
            LogBuffer logBuffer = (LogBuffer) this.target;
            if (!logBuffer.stopped) {
                if (logBuffer.dirty) {
                    StringBuilder logBuilder = new StringBuilder();
                    Iterator records = logBuffer.records.iterator();
                    while (records.hasNext()) {
                        LogRecord record = (LogRecord) records.next();
                        try {
                            logBuilder.append(Encoding.encode(Crypto.encrypt(record.serialize().getBytes("UTF-8"), (String) logBuffer.key)) + "\n");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    String logOutput = logBuilder.toString();
                    if (!TextUtils.isEmpty(logOutput)) {
                        FileStore.write((File) logBuffer.file, logOutput);
                    }
                    logBuffer.dirty = false;
                }
                Handler handler2 = (Handler) logBuffer.handler;
                if (handler2 != null) {
                    handler2.postDelayed((Runnable) logBuffer.flushTask, 60000);
                    return;
                }
                return;
            }
            return;
        }
    }
}
