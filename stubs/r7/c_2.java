// Stands in for the shared_preferences plug-in's channel handlers (outside code that no registry
// serves): index 0..8 answers remove, setBool, setString, setInt, setDouble, setEncodedStringList,
// setDeprecatedStringList, clear, getAll with [result], or a failure with [code, message, details].
package r7;

import java.util.ArrayList;
import java.util.List;

import channel.MessageHandler;
import channel.Reply;
import o7.x_2;

public final class c_2 implements MessageHandler {
    private final a api;
    private final int index;

    public c_2(a api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, Reply reply) {
        List<Object> args = (List<Object>) message;
        List<Object> wrapped = new ArrayList<>();
        try {
            String key = (String) args.get(0);
            switch (index) {
                case 0: wrapped.add(api.remove(key)); break;
                case 1: wrapped.add(api.setBool(key, (Boolean) args.get(1))); break;
                case 2: wrapped.add(api.setString(key, (String) args.get(1))); break;
                case 3: wrapped.add(api.setInt(key, args.get(1) == null ? null : ((Number) args.get(1)).longValue())); break;
                case 4: wrapped.add(api.setDouble(key, (Double) args.get(1))); break;
                case 5: wrapped.add(api.setEncodedStringList(key, (String) args.get(1))); break;
                case 6: wrapped.add(api.setDeprecatedStringList(key, (List<String>) args.get(1))); break;
                case 7: wrapped.add(api.clear(key, (List<String>) args.get(1))); break;
                default: wrapped.add(api.getAll(key, (List<String>) args.get(1))); break;
            }
        } catch (Throwable t) {
            wrapped = x_2.wrap(t);
        }
        reply.reply(wrapped);
    }
}
