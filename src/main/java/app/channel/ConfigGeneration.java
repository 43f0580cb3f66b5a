package app.channel;

/** One settings message sent to the Dart app, numbered in sending order. */
public final class ConfigGeneration {
    public final int generation;

    public ConfigGeneration(int generation) {
        this.generation = generation;
    }
}
