package uploader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import verifytask.UploadContent;

/**
 * A verification's upload of its files: whom it reports to, its environment, the parameters it adds to
 * the verify request, and the error code each file index maps to. Running tasks are listed until they
 * finish.
 */
public final class UploadTask {
    /** Receives the upload's outcome. */
    public interface Listener {
        void onContentUploadSuccess();

        /** Returns true when the failure is handled by reporting an error. */
        boolean onContentUploadFailed(UploadTask task, List failures);

        void onError(String code, String message);
    }

    /** The environment a task runs in. */
    public static final class Environment {
        public final Object settings;

        public Environment(Object settings) {
            this.settings = settings;
        }
    }

    public static final CopyOnWriteArrayList<UploadTask> runningTasks = new CopyOnWriteArrayList<>();

    public final Listener listener;
    public final Environment environment;
    public final Map extraParams;
    public final Map<Integer, String> errorCodes = new HashMap<>();
    /** The files the task uploads (RunnableTask kind 21 queues them). */
    public UploadContent content;

    public UploadTask(Listener listener, Environment environment, Map extraParams) {
        this.listener = listener;
        this.environment = environment;
        this.extraParams = extraParams;
        runningTasks.add(this);
    }

    /** The error code of a failed file (by its index); "Z6004" for an index with none. */
    public static String errorCodeOf(UploadTask task, int index) {
        String code = task.errorCodes.get(index);
        return code != null ? code : "Z6004";
    }

    public void finish() {
        runningTasks.remove(this);
    }
}
