// Stands in for the flutter_scankit plug-in's channel handlers (outside code that no registry serves):
// index 0 createDefaultMode, 1 decode, 2 decodeBitmap, 3 encode, 4 disposeDefaultMode,
// 5 disposeCustomizedMode, 6 startScan, 7 pauseContinuouslyScan, 8 resumeContinuouslyScan,
// 9 switchLight, 10 pickPhoto, 11 getLightStatus, 12 decodeYUV; each answers [result], or a failure
// with [code, message, details].
package o9;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    private static Long id(List<Object> args, int i) {
        Object value = args.get(i);
        return value == null ? null : ((Number) value).longValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, Reply reply) {
        List<Object> args = message == null ? new ArrayList<>() : (List<Object>) message;
        List<Object> wrapped = new ArrayList<>();
        try {
            switch (index) {
                case 0: wrapped.add(api.createDefaultMode()); break;
                case 1: wrapped.add(api.decode((byte[]) args.get(0), id(args, 1), id(args, 2), (Map<String, Object>) args.get(3))); break;
                case 2: wrapped.add(api.decodeBitmap((byte[]) args.get(0), (Map<String, Object>) args.get(1))); break;
                case 3: wrapped.add(api.encode((String) args.get(0), id(args, 1), id(args, 2), (Map<String, Object>) args.get(3))); break;
                case 4: api.disposeDefaultMode(id(args, 0)); wrapped.add(null); break;
                case 5: api.disposeCustomizedMode(id(args, 0)); wrapped.add(null); break;
                case 6: api.startScan(id(args, 0), id(args, 1), (Map<String, Object>) args.get(2)); wrapped.add(null); break;
                case 7: api.pauseContinuouslyScan(id(args, 0)); wrapped.add(null); break;
                case 8: api.resumeContinuouslyScan(id(args, 0)); wrapped.add(null); break;
                case 9: api.switchLight(id(args, 0)); wrapped.add(null); break;
                case 10: api.pickPhoto(id(args, 0)); wrapped.add(null); break;
                case 11: wrapped.add(api.getLightStatus(id(args, 0))); break;
                default: wrapped.add(api.decodeYUV((byte[]) args.get(0), id(args, 1), id(args, 2), (Map<String, Object>) args.get(3))); break;
            }
        } catch (Throwable t) {
            wrapped = x_2.wrap(t);
        }
        reply.reply(wrapped);
    }
}
