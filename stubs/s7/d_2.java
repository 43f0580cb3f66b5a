// Stands in for the url_launcher plug-in's channel handlers (outside code that no registry serves):
// index 0..4 answers canLaunchUrl, launchUrl, openUrlInApp, supportsCustomTabs, closeWebView with
// [result], or a failure with [code, message, details].
package s7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import channel.MessageHandler;
import channel.Reply;
import o7.x_2;

public final class d_2 implements MessageHandler {
    private final g_2 api;
    private final int index;

    public d_2(g_2 api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, Reply reply) {
        List<Object> args = (List<Object>) message;
        List<Object> wrapped = new ArrayList<>();
        try {
            switch (index) {
                case 0: wrapped.add(api.canLaunchUrl((String) args.get(0))); break;
                case 1: wrapped.add(api.launchUrl((String) args.get(0), (Map<String, String>) args.get(1))); break;
                case 2: wrapped.add(api.openUrlInApp((String) args.get(0), (Boolean) args.get(1), (List<Object>) args.get(2), (List<Object>) args.get(3))); break;
                case 3: wrapped.add(api.supportsCustomTabs()); break;
                default: api.closeWebView(); wrapped.add(null); break;
            }
        } catch (Throwable t) {
            wrapped = x_2.wrap(t);
        }
        reply.reply(wrapped);
    }
}
