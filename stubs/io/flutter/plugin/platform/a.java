// Stands in for the Flutter embedding's accessibility events delegate (outside code that no registry
// serves): the embedded views' accessibility events would go on to the engine's bridge; here none do.
package io.flutter.plugin.platform;

public class a {
}
