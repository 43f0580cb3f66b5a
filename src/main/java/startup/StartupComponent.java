package startup;

import android.content.Context;

import java.util.List;

/**
 * A component that StartupInitializer creates once at start, after the components it depends on.
 */
public interface StartupComponent {
    Object create(Context context);

    /** The StartupComponent classes to create before this one. */
    List dependencies();
}
