package nfc;

/** The NFC read's settings: how many timeouts a read may retry after. */
public final class NfcSettings {
    public static int retryLimit = 3;
}
