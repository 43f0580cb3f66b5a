package storage;

import java.io.File;
import java.util.ArrayList;

/** File helpers of the face flow, and the count of NFC read attempts in this process. */
public final class FileUtils {
    public static int readCount;

    private FileUtils() {
    }

    /** Deletes a file; true when it is gone afterwards. */
    public static boolean deleteFile(File file) {
        return file == null || !file.exists() || file.delete();
    }

    /** Deletes everything under the folder (the folder stays); returns the paths that could not be deleted. */
    public static ArrayList<String> deleteAll(String dirPath) {
        ArrayList<String> failed = new ArrayList<>();
        File[] children = new File(dirPath).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    failed.addAll(deleteAll(child.getAbsolutePath()));
                }
                if (!deleteFile(child)) {
                    failed.add(child.getAbsolutePath());
                }
            }
        }
        return failed;
    }
}
