/*
 * Holds the parts a camera2 capture session is built from and returns them through getters,
 * computing and checking nothing. Every field is final and set only by the constructor. The output
 * list is stored as the caller passed it, so later changes to that list show through
 * getOutputConfigurations.
 */
package app.sessions;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.InputConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

/** What a capture session is made of: its type (0 regular, 1 high speed), outputs, reprocessing input, and the callback with its executor. */
public final class SessionConfigImpl {
    private final int sessionType;
    private final List<OutputConfig> outputConfigurations;
    /**
     * The reprocessing input, when the session has one.
     */
    private final InputConfiguration inputConfiguration;
    /**
     * The executor on which stateCallback's events are delivered.
     */
    private final Executor executor;
    private final CameraCaptureSession.StateCallback stateCallback;

    public SessionConfigImpl(int sessionType, List<OutputConfig> outputConfigurations, InputConfiguration inputConfiguration, Executor executor, CameraCaptureSession.StateCallback stateCallback) {
        this.sessionType = sessionType;
        this.outputConfigurations = outputConfigurations;
        this.inputConfiguration = inputConfiguration;
        this.executor = executor;
        this.stateCallback = stateCallback;
    }

    public int getSessionType() {
        return sessionType;
    }

    public List<OutputConfig> getOutputConfigurations() {
        return outputConfigurations;
    }

    public InputConfiguration getInputConfiguration() {
        return inputConfiguration;
    }

    public Executor getExecutor() {
        return executor;
    }

    public CameraCaptureSession.StateCallback getStateCallback() {
        return stateCallback;
    }
}
