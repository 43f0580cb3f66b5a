package app.camera;

/** The step a ByteTransform hands its output on to; the payload code names it as a type only. */
public interface PayloadEncoder {
}
