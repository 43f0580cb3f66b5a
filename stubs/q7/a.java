// Stands in for the path_provider plug-in's channel handlers (outside code that no registry serves):
// index 0..6 answers getTemporaryPath, getApplicationSupportPath, getApplicationDocumentsPath,
// getApplicationCachePath, getExternalStoragePath, getExternalCachePaths, getExternalStoragePaths with
// [result], or a failure with [code, message, details].
package q7;

import java.util.ArrayList;
import java.util.List;

import channel.MessageHandler;
import channel.Reply;
import o7.x_2;

public final class a implements MessageHandler {
    private final d_2 api;
    private final int index;

    public a(d_2 api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        List<Object> wrapped = new ArrayList<>();
        try {
            switch (index) {
                case 0: wrapped.add(api.getTemporaryPath()); break;
                case 1: wrapped.add(api.getApplicationSupportPath()); break;
                case 2: wrapped.add(api.getApplicationDocumentsPath()); break;
                case 3: wrapped.add(api.getApplicationCachePath()); break;
                case 4: wrapped.add(api.getExternalStoragePath()); break;
                case 5: wrapped.add(api.getExternalCachePaths()); break;
                default: wrapped.add(api.getExternalStoragePaths(((Number) ((List<?>) message).get(0)).intValue())); break;
            }
        } catch (Throwable t) {
            wrapped = x_2.wrap(t);
        }
        reply.reply(wrapped);
    }
}
