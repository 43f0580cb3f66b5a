package app.tasks;

/** The text input's target: the client (or platform view) id and its kind. */
public final class AlertBuilder {
    public final int id;
    public final Object type;

    public AlertBuilder(int id, Object type) {
        this.id = id;
        this.type = type;
    }
}
