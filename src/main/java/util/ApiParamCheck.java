package util;

public final class ApiParamCheck {

    /** Joins the parts' string forms into one string, in order. */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** prefix then value: zeroPad("0", 7) gives "07". */
    public static String zeroPad(String prefix, int value) {
        return prefix + value;
    }

    /** a then b's string form. */
    public static String join(String a, Object b) {
        return a + b;
    }
}
