package app.compat;

/** What CompatHelper's delegate field may hold; nothing in the program sets it. */
public interface HelperDelegate {
}
