package plugins;

/** Makes the request of a kind-17 controller (its name, arguments and path). */
public interface Requester {
}
