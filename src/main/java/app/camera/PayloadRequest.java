/*
 * Wraps encoded bytes into a JSON request body. The input bytes become text that is placed raw in
 * the "els" array. A decoded format string is filled with args to make pinfo, which is encrypted
 * and converted back to text. Empty input gives null rather than a body.
 */
package app.camera;

import android.text.TextUtils;

import app.tasks.ByteTransform;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 发生请求 的payload
 */
public final class PayloadRequest extends ByteTransform {
    /**
     * Stored in encoded form; encode decodes it before String.format uses it.
     */
    public final String format;
    public final Object[] args;
    public final ByteCipher cipher;

    /**
     * @param encoder 传给父类的编码器
     * @param cipher  加密类
     * @param format  格式
     * @param args    参数
     */
    public PayloadRequest(PayloadEncoder encoder, PayloadCipher cipher, String format, Object... args) {
        super(encoder);

        this.format = format;
        this.cipher = cipher;
        this.args = args;

    }

    @Override
    public final byte[] encode(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String els = CodecUtil.toText(bytes);

        // With null or empty text there is nothing to send, so no body is built.
        if (TextUtils.isEmpty(els))
            return null;

        String pinfo;
        try {
            pinfo = String.format(CodecUtil.decodeText(format), args);
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorLog.record("ofm", "gpj", e);
            // On a formatting failure, the empty string is still encrypted and sent as pinfo.
            pinfo = "";
        }
        // els is inserted as is between brackets, so it must already be comma-separated JSON
        // values. For example, "1,2" gives "els":[1,2].
        return CodecUtil.toBytes("{\"pinfo\":\"" +
                CodecUtil.toText(cipher.encrypt(CodecUtil.toBytes(pinfo))) +
                "\",\"els\":[" + els + "]}");// 合并
    }
}
