// Stands in for the camera_android_camerax plug-in's focus-metering API (outside code that no registry
// serves; CameraX is not here): the Dart app builds a focus and metering action from metering points
// (by instance id), each for auto-focus (1), auto-exposure (2) and/or auto-white-balance (4), by
// default all three; build() makes the action and answers its instance id.
package channels;

import java.util.ArrayList;
import java.util.List;

import o7.x_2;

public final class DegradeStrategy {
    /** A focus and metering action being built, or built. */
    public static final class Action {
        public final List<long[]> points = new ArrayList<>();
        public boolean autoCancel = true;
    }

    public static final int DEFAULT_MODE = 1 | 2 | 4;

    public final CodecProvider codecProvider;

    public DegradeStrategy(CodecProvider codecProvider) {
        this.codecProvider = codecProvider;
    }

    private Action builder(long id) {
        Object builder = codecProvider.instances.get(id);
        if (!(builder instanceof Action)) {
            throw new x_2("NOT_FOUND", "No focus metering action builder with id " + id, null);
        }
        return (Action) builder;
    }

    public void defaultConstructor(long identifier, long point) {
        withMode(identifier, point, DEFAULT_MODE);
    }

    public void withMode(long identifier, long point, long mode) {
        Action action = new Action();
        action.points.add(new long[] {point, mode});
        codecProvider.instances.put(identifier, action);
    }

    public void addPoint(long builder, long point) {
        addPointWithMode(builder, point, DEFAULT_MODE);
    }

    public void addPointWithMode(long builder, long point, long mode) {
        if (mode < 1 || mode > DEFAULT_MODE) {
            throw new x_2("INVALID_MODE", "Mode is out of range: " + mode, null);
        }
        builder(builder).points.add(new long[] {point, mode});
    }

    public void disableAutoCancel(long builder) {
        builder(builder).autoCancel = false;
    }

    public long build(long builder) {
        Action from = builder(builder);
        Action action = new Action();
        action.points.addAll(from.points);
        action.autoCancel = from.autoCancel;
        return codecProvider.add(action);
    }
}
