package flow;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.channels.Channel;

import app.controller.MultiController;

/**
 * Run when the scope of an actor (a kind-6 controller) completes: its message queue is closed with the
 * cause, and every message still queued is handed to the undelivered-element callback.
 */
public final class CompletionAction implements Function1<Throwable, Unit> {
    private final Function2 onUndelivered;
    private final MultiController actor;
    private final CoroutineStart start;
    private final int kind;

    public CompletionAction(Function2 onUndelivered, MultiController actor, CoroutineStart start, int kind) {
        this.onUndelivered = onUndelivered;
        this.actor = actor;
        this.start = start;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Throwable cause) {
        Channel queue = (Channel) actor.third;
        queue.close(cause);
        for (Object message; !queue.isClosedForReceive() && (message = queue.poll()) != null; ) {
            onUndelivered.invoke(message, cause);
        }
        return Unit.INSTANCE;
    }
}
