package locator;

/** Held by the location plug-in beside its client; it carries no state of its own. */
public final class CodeHelper {
}
