package app.faceverify;

/**
 * Receives the remaining seconds on each tick, then one completion call.
 */
public interface CountdownListener {
    void onCountDownUpdate(int remainSeconds);

    void onCountdownCompleted();
}
