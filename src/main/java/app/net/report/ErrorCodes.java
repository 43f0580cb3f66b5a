/*
 * Defines the zero success code; loading it also initializes Sm2Crypto.
 */
package app.net.report;

public abstract class ErrorCodes {
    public static final int SUCCESS_CODE;

    static {
        SUCCESS_CODE = 0;
        int noneCode = Sm2Crypto.NONE_CODE;
    }
}
