package engine;

/**
 * The engine set-up that names the Flutter worker threads (FontThreadFactory's mode 1 takes it; the
 * threads are named flutter-worker-N).
 */
public final class Naming {
}
