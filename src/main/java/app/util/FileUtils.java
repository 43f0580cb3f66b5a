package app.util;

/** The China Unicom login's request status: 0 while a request is sent. */
public final class FileUtils {
    private static final FileUtils INSTANCE = new FileUtils();

    public int status = -1;

    public static FileUtils getInstance() {
        return INSTANCE;
    }
}
