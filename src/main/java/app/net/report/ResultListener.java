package app.net.report;

public interface ResultListener {

    /**
     * 结果回调
     * @param msg 结果字符串
     */
    void onResult(String msg);
}
