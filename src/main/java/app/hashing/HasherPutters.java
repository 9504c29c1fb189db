package app.hashing;

import java.nio.charset.Charset;

import org.fenberex.callmyapp.hash.Hasher;
import org.fenberex.callmyapp.hash.PrimitiveSink;

/**
 * Static forwarders to the put methods of a {@link Hasher}.
 */
public final class HasherPutters {
    /**
     * Each forwarder returns whatever the hasher's put returns, so calls can be chained on the
     * result.
     */
    public static PrimitiveSink putBoolean(Hasher hasher, boolean input) {
        return hasher.putBoolean_2(input);
    }

    public static PrimitiveSink putByte(Hasher hasher, byte input) {
        return hasher.putByte_2(input);
    }

    public static PrimitiveSink putBytes(Hasher hasher, byte[] input) {
        return hasher.putBytes_3(input);
    }

    /**
     * off and len are passed through unchecked; range validation is left to the hasher.
     */
    public static PrimitiveSink putBytesRange(Hasher hasher, byte[] input, int off, int len) {
        return hasher.putBytes_2(input, off, len);
    }

    public static PrimitiveSink putChar(Hasher hasher, char input) {
        return hasher.putChar_2(input);
    }

    public static PrimitiveSink putDouble(Hasher hasher, double input) {
        return hasher.putDouble_2(input);
    }

    public static PrimitiveSink putFloat(Hasher hasher, float input) {
        return hasher.putFloat_2(input);
    }

    public static PrimitiveSink putInt(Hasher hasher, int input) {
        return hasher.putInt_2(input);
    }

    public static PrimitiveSink putLong(Hasher hasher, long input) {
        return hasher.putLong_2(input);
    }

    public static PrimitiveSink putShort(Hasher hasher, short input) {
        return hasher.putShort_2(input);
    }

    /**
     * The hasher decides how the characters become bytes; use putStringCharset to fix the
     * encoding.
     */
    public static PrimitiveSink putString(Hasher hasher, CharSequence input) {
        return hasher.putString_3(input);
    }

    public static PrimitiveSink putStringCharset(Hasher hasher, CharSequence input, Charset charset) {
        return hasher.putString_2(input, charset);
    }
}
