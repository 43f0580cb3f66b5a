package app.tasks;

import app.camera.PayloadEncoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** One step that turns a payload's bytes into the bytes sent; encoder is the step that follows it. */
public abstract class ByteTransform {
    public final PayloadEncoder encoder;

    protected ByteTransform(PayloadEncoder encoder) {
        this.encoder = encoder;
    }

    public abstract byte[] encode(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
