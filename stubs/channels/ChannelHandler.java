// Stands in for the camera_android_camerax plug-in's focus-metering channel handlers (outside code that
// no registry serves): index 0 pigeon_defaultConstructor, 1 withMode, 2 addPoint, 3 addPointWithMode,
// 4 disableAutoCancel, 5 build; each answers [result], or a failure with [code, message, details].
package channels;

import java.util.ArrayList;
import java.util.List;

import channel.MessageHandler;
import channel.Reply;
import o7.x_2;

public final class ChannelHandler implements MessageHandler {
    private final DegradeStrategy api;
    private final int index;

    public ChannelHandler(DegradeStrategy api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        List<?> args = (List<?>) message;
        List<Object> wrapped = new ArrayList<>();
        try {
            long first = ((Number) args.get(0)).longValue();
            switch (index) {
                case 0: api.defaultConstructor(first, ((Number) args.get(1)).longValue()); wrapped.add(null); break;
                case 1: api.withMode(first, ((Number) args.get(1)).longValue(), ((Number) args.get(2)).longValue()); wrapped.add(null); break;
                case 2: api.addPoint(first, ((Number) args.get(1)).longValue()); wrapped.add(null); break;
                case 3: api.addPointWithMode(first, ((Number) args.get(1)).longValue(), ((Number) args.get(2)).longValue()); wrapped.add(null); break;
                case 4: api.disableAutoCancel(first); wrapped.add(null); break;
                default: wrapped.add(api.build(first)); break;
            }
        } catch (Throwable t) {
            wrapped = x_2.wrap(t);
        }
        reply.reply(wrapped);
    }
}
