// Stands in for the path_provider plug-in (outside code that no registry serves): the app's own
// directories, from its context.
package q7;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathProviderPlugin implements d_2 {
    private static final String[] DIRECTORIES = {null, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS};

    private final Context context;

    public PathProviderPlugin(Context context) {
        this.context = context.getApplicationContext();
    }

    private static String path(File dir) {
        return dir == null ? null : dir.getAbsolutePath();
    }

    @Override
    public String getTemporaryPath() {
        return path(context.getCacheDir());
    }

    @Override
    public String getApplicationSupportPath() {
        return path(context.getFilesDir());
    }

    @Override
    public String getApplicationDocumentsPath() {
        return path(context.getDir("flutter", Context.MODE_PRIVATE));
    }

    @Override
    public String getApplicationCachePath() {
        return path(context.getCacheDir());
    }

    @Override
    public String getExternalStoragePath() {
        return path(context.getExternalFilesDir(null));
    }

    @Override
    public List<String> getExternalCachePaths() {
        List<String> paths = new ArrayList<>();
        for (File dir : context.getExternalCacheDirs()) {
            if (dir != null) paths.add(dir.getAbsolutePath());
        }
        return paths;
    }

    @Override
    public List<String> getExternalStoragePaths(int directory) {
        List<String> paths = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(DIRECTORIES[directory])) {
            if (dir != null) paths.add(dir.getAbsolutePath());
        }
        return paths;
    }
}
