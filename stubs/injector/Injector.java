// Stands in for the Flutter embedding's injector (outside code that no registry serves): the one
// instance that the embedding's parts are taken from.
package injector;

public final class Injector {
    private static final Injector INSTANCE = new Injector();

    public static Injector instance() {
        return INSTANCE;
    }
}
