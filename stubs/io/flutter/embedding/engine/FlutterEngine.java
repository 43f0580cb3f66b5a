// Stands in for the Flutter engine (a host program that is not here, with the Dart app it runs): its
// messenger, through which the Dart app's channel messages reach the handlers the host registers, and
// its native interface.
package io.flutter.embedding.engine;

import dart.DartExecutor;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();
    public final FlutterJNI flutterJNI = new FlutterJNI();
}
