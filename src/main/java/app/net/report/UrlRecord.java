/*
 * Holds one URL with its start and end times as longs, and renders them as the text that
 * StepChain's toString embeds.
 */
package app.net.report;

/**
 * URL记录
 */
public final class UrlRecord {
    /**
     * url地址
     */
    public String url;

    /**
     * 开始时间
     */
    public long startTime;

    /**
     * 结束时间
     */
    public long endTime;

    /**
     * url 记录转字符串
     * @return 字符串
     */
    @Override
    public final String toString() {
        // A url that was never set prints as null.
        return "{" +
                "url':" + url +
                "', startTime:" + startTime +
                ", endTime:" + endTime +
                "}";
    }
}
