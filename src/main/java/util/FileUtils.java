package util;

import android.content.Context;
import android.content.res.Resources;

/** Looks resources up by name. */
public final class FileUtils {
    private FileUtils() {
    }

    /** The id of the drawable called name in the context's package; throws NotFoundException when there is none. */
    public static int getResourceId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        }
        return id;
    }
}
