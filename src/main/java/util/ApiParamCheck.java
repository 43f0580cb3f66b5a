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
}
