/*
 * Records up to four UrlRecord steps of a chain in the order they arrive, plus a portal flag. It
 * renders them as one brace-delimited string.
 */
package app.net.report;

public final class StepChain {
    public UrlRecord firstStep;    // 链条步骤1
    public UrlRecord secondStep;   // 链条步骤2
    public UrlRecord thirdStep;    // 链条步骤3
    public UrlRecord fourthStep;   // 链条步骤4
    public int portalFlag;         // 门户标记
    public int stepCount;          // 步骤计数

    /**
     * 添加链条步骤，超过4步时忽略
     * @param record URL记录对象
     */
    public final void addStep(UrlRecord record) {
        // stepCount keeps rising past 4. A fifth or later call is counted but not stored, so the
        // first four slots are never overwritten.
        stepCount++;
        if (stepCount == 1) {
            firstStep = record;
        } else if (stepCount == 2) {
            secondStep = record;
        } else if (stepCount == 3) {
            thirdStep = record;
        } else if (stepCount == 4) {
            fourthStep = record;
        }
    }

    /**
     * 生成链条的字符串表示
     * @return 字符串
     */
    @Override
    public final String toString() {
        // Steps never added print as null. For example, after one addStep call, step2 to step4
        // show null.
        return "{" +
                "ifProtal:" + portalFlag + ", " +
                "step1:" + firstStep + ", " +
                "step2:" + secondStep + ", " +
                "step3:" + thirdStep + ", " +
                "step4:" + fourthStep +
                "}";
    }
}
