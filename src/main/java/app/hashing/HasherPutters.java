/*
 * Lets callers feed primitives, byte arrays and text into a Guava Hasher through static calls.
 * Each method returns whatever the Hasher's own put method returns, so calls can be chained.
 */
package app.hashing;

import java.nio.charset.Charset;

import com.google.common.hash.Hasher;
import com.google.common.hash.PrimitiveSink;

/**
 * Static forwarders to the put methods of a {@link Hasher}.
 */
public final class HasherPutters {
    /**
     * Guava feeds a boolean as a single byte, 1 for true and 0 for false.
     */
    public static PrimitiveSink putBoolean(Hasher hasher, boolean input) {
        return hasher.putBoolean(input);
    }

    public static PrimitiveSink putByte(Hasher hasher, byte input) {
        return hasher.putByte(input);
    }

    public static PrimitiveSink putBytes(Hasher hasher, byte[] input) {
        return hasher.putBytes(input);
    }

    /**
     * Hashes only the len bytes that start at off, and both must lie within input.
     */
    public static PrimitiveSink putBytesRange(Hasher hasher, byte[] input, int off, int len) {
        return hasher.putBytes(input, off, len);
    }

    public static PrimitiveSink putChar(Hasher hasher, char input) {
        return hasher.putChar(input);
    }

    public static PrimitiveSink putDouble(Hasher hasher, double input) {
        return hasher.putDouble(input);
    }

    public static PrimitiveSink putFloat(Hasher hasher, float input) {
        return hasher.putFloat(input);
    }

    public static PrimitiveSink putInt(Hasher hasher, int input) {
        return hasher.putInt(input);
    }

    public static PrimitiveSink putLong(Hasher hasher, long input) {
        return hasher.putLong(input);
    }

    public static PrimitiveSink putShort(Hasher hasher, short input) {
        return hasher.putShort(input);
    }

    /**
     * Feeds the raw UTF-16 chars with no encoding, two bytes per char, so "A" contributes two
     * bytes.
     */
    public static PrimitiveSink putString(Hasher hasher, CharSequence input) {
        return hasher.putUnencodedChars(input);
    }

    /**
     * Encodes the text with the given charset first, so "A" in UTF-8 contributes one byte. The
     * result therefore differs from putString for the same text.
     */
    public static PrimitiveSink putStringCharset(Hasher hasher, CharSequence input, Charset charset) {
        return hasher.putString(input, charset);
    }
}
