/*
 * A HandlerThread that runs in one of two modes, chosen by which constructor was used: mode 0
 * serves a LocationManager and mode 1 serves an ApsManager, which is kept in owner. When the
 * looper is ready, the thread runs that mode's setup on itself before calling
 * super.onLooperPrepared. For the ApsManager it writes actionHandler and actionTask back into that
 * manager. The run method wraps the looper so that throwables are logged under a tag for the mode.
 */
package app.camera;

import android.os.HandlerThread;

import app.logging.LogWriter;

public final class LocationWorkerThread extends HandlerThread {

    /**
     * Mode 0 selects the LocationManager branches; any other value takes the default branches,
     * which handle ApsManager. Only the constructors set it, and it decides how owner is cast.
     */
    public final int mode;
    /**
     * Holds the manager passed to the constructor; onLooperPrepared casts it to the type that
     * matches mode.
     */
    public Object owner = null;

    public LocationWorkerThread(LocationManager locationManager) {
        super("amapLocManagerThread");
        mode = 0;
        owner = locationManager;
    }

    public LocationWorkerThread(ApsManager apsManager) {
        super("amapLocCoreThread");
        mode = 1;
        owner = apsManager;
    }

    @Override
    public final void onLooperPrepared() {
        switch (mode) {
            case 0:
                // Steps run in order and any throwable is logged, so a failure skips
                // the rest, including super.onLooperPrepared.
                try {
                    ((LocationManager) owner).worker.start();
                    LocationUtil.init(((LocationManager) owner).context);
                    ((LocationManager) owner).prepare();
                    if ((LocationManager) owner != null && ((LocationManager) owner).context != null) {
                        // In both modes, refresh is called before init for the same context.
                        ServiceUtil.refresh(((LocationManager) owner).context);
                        ServiceUtil.init(((LocationManager) owner).context);
                    }
                    super.onLooperPrepared();
                } catch (Throwable e) {
                    LogWriter.error("LocationWorkerThread", "onLooperPrepared", e);
                }
                break;
            default:
                // The handler step and the ServiceUtil step each have their own catch, so a
                // failure in either is logged and setup still goes on to create actionTask and
                // call super.onLooperPrepared. Only a throw from the ActionTask constructor, or
                // from super itself, reaches the outer catch.
                try {
                    try {
                        ((ApsManager) owner).actionHandler = new ActionHandler(((ApsManager) owner).context);
                    } catch (Throwable e) {
                        LogWriter.error("APSManager$ActionThread", "init 2", e);
                    }
                    try {
                        ServiceUtil.refresh(((ApsManager) owner).context);
                        ServiceUtil.init(((ApsManager) owner).context);
                    } catch (Throwable e) {
                        LogWriter.error("APSManager$ActionThread", "init 3", e);
                    }
                    ((ApsManager) owner).actionTask = new ActionTask(false);
                    super.onLooperPrepared();
                } catch (Throwable e) {
                    LogWriter.error("APSManager$ActionThread", "onLooperPrepared", e);
                }
                break;
        }
    }

    @Override
    public final void run() {
        // Throwables escaping the loop end the thread here instead of propagating; all modes
        // log them.
        switch (mode) {
            case 0:
                try {
                    super.run();
                } catch (Throwable e) {
                    LogWriter.error("LocationWorkerThread", "run", e);
                }
                break;
            default:
                try {
                    super.run();
                } catch (Throwable e) {
                    LogWriter.error("APSManager$ActionThread", "run", e);
                }
                break;
        }
    }
}
