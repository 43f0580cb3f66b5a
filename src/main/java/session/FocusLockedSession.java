/*
 * Filters camera frames into a queue of at most three. A frame goes through the base class's
 * evicting add only when its capture result shows autofocus locked or passively focused, with
 * exposure and white balance converged. Any other frame is closed.
 */
package session;

import camera.CapturedImage;
import camera.ImageMetadata;

import core.AeState;
import core.AfState;
import core.AwbState;
import core.CaptureResultData;

import imaging.HttpRequest;

import metadata.CaptureMetadata;

/**
 * Keeps only frames whose focus, exposure and white balance have settled; other frames are closed.
 */
public final class FocusLockedSession extends SessionTask {
    /**
     * A capacity of 3 means the base class removes and closes the oldest frame when a fourth
     * focused frame arrives.
     */
    public FocusLockedSession(HttpRequest httpRequest) {
        super(3, httpRequest);
    }

    public final void offerIfFocused(CapturedImage image) {
        CaptureResultData result;
        ImageMetadata metadata = image.getMetadata();
        if (metadata instanceof CaptureMetadata) {
            result = ((CaptureMetadata) metadata).captureResult;
        } else {
            result = null;
        }
        if (result == null) {
            throw null;
        }
        if ((result.getAfState() == AfState.LOCKED_FOCUSED || result.getAfState() == AfState.PASSIVE_FOCUSED) && result.getAeState() == AeState.CONVERGED && result.getAwbState() == AwbState.CONVERGED) {
            super.addEvicting(image);
            return;
        }
        ((HttpRequest) this.third).getClass();
        image.close();
    }

    @Override
    public final void addEvicting(Object image) {
        throw null;
    }
}
