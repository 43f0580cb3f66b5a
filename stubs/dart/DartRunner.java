// Stands in for the Flutter engine's isolate-id handler owner (outside code that no registry serves):
// the isolate's service id that the Dart app reports is decoded and not kept.
package dart;

public class DartRunner {
}
