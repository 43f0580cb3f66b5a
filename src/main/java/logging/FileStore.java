/*
 * Writes a string to a file as UTF-8, replacing its contents, after creating missing parent
 * folders; an IOException goes to ErrorLog instead of the caller.
 */
package logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.camera.ErrorLog;

/** Writes a text file whole; a failure is logged, not thrown. */
public final class FileStore {
    public static void write(File file, String text) {
        File dir = file.getParentFile();
        // A bare file name has no parent, so the folder step is skipped.
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ErrorLog.record("FileStore", "write", e);
        }
    }
}
