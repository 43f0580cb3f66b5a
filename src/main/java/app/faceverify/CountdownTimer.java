package app.faceverify;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * With start 3 the listener sees 3, 2, 1, 0 one second apart, then completion. The first tick runs
 * on the constructing thread and later ones on the "CountdownUpdater" thread.
 */
public final class CountdownTimer implements Handler.Callback {
    /**
     * Volatile because cancel() may be called from a thread other than the timer thread.
     */
    public volatile boolean cancelled = false;
    public CountdownListener listener;
    public int remaining;
    public final Handler handler;
    public final HandlerThread thread = new HandlerThread("CountdownUpdater");

    /**
     * 构造函数
     * 初始化计时器内部组件，并立即启动第一次倒计时更新
     *
     * @param start    总倒计时时长（秒）
     * @param listener 倒计时监听器
     */
    public CountdownTimer(int start, CountdownListener listener) {
        remaining = start;
        this.listener = listener;

        // The thread must be started before getLooper(). The handler must exist before the first
        // handleMessage call schedules the next tick.
        thread.start();
        handler = new Handler(thread.getLooper(), this);

        // 立即执行一次以初始化倒计时显示状态
        handleMessage(handler.obtainMessage());
    }

    /**
     * 处理来自Handler的消息
     * 每隔1000ms再次发送消息，实现每秒更新一次倒计时
     *
     * @param msg 消息对象
     * @return 始终返回false
     */
    @Override
    public final boolean handleMessage(Message msg) {
        // 如果已经被取消，则不再处理后续操作
        if (cancelled) return false;

        // 通知监听器当前剩余时间更新
        CountdownListener current = listener;
        if (current != null) {
            current.onCountDownUpdate(remaining);
        }

        // 剩余时间减一，并根据是否大于等于0决定是否继续调度下次更新
        if (--remaining >= 0) {
            // 每1000毫秒发送一个无参数的空消息，实现每秒更新一次
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // 倒计时结束，标记为已取消状态，并通知监听器倒计时完成
            cancelled = true;
            // Shares the lock with release(), so the listener cannot be cleared between the null
            // check and the call.
            synchronized (this) {
                if (listener != null) {
                    listener.onCountdownCompleted();
                }
            }
            // 清理资源
            release();
        }
        return false;
    }

    /**
     * 取消倒计时
     * 停止所有待处理的消息和回调，并释放线程资源
     */
    public final void cancel() {
        // 标记为已取消状态
        cancelled = true;
        // 移除所有待发送和即将执行的消息
        handler.removeMessages(0);
        handler.removeCallbacks(null);
        // 释放线程资源
        release();
    }

    /**
     * 释放资源
     * 关闭计时器线程并解除对监听器的引用，避免内存泄漏
     */
    public final void release() {
        // 退出Handler线程
        if (thread != null) {
            // quit() drops pending ticks, so no update arrives after cancel or completion.
            thread.quit();
        }
        // 清空监听器引用，防止内存泄漏
        synchronized (this) {
            listener = null;
        }
    }
}
