// Stands in for the path_provider plug-in's API (outside code that no registry serves): the app's
// directories that the Dart app asks for.
package q7;

import java.util.List;

public interface d_2 {
    String getTemporaryPath();

    String getApplicationSupportPath();

    String getApplicationDocumentsPath();

    String getApplicationCachePath();

    String getExternalStoragePath();

    List<String> getExternalCachePaths();

    /** The external directories of a kind (the index of music, podcasts, ringtones, ...). */
    List<String> getExternalStoragePaths(int directory);
}
