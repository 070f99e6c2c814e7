/*
 * Reads DER from a byte array with one cursor that every read advances. getDerValue consumes one
 * tag, length and content and leaves the cursor just past it, so repeated calls yield sibling
 * values in order; getOID builds on it, and available lets DerValue spot trailing bytes.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream
{
    private final byte[] buffer;
    /**
     * Index of the next unread byte; it only ever grows.
     */
    private int position;

    public DerInputStream(final byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Reads tag, length (short or long form) and content. A length past the end throws.
     */
    public DerValue getDerValue() throws IOException {
        final byte tag = (byte)this.read();
        int length = this.read();
        // A first length byte of 128 or more is long form, its low seven bits giving the number of
        // length bytes: 0x82 0x01 0x35 means two bytes and a length of 309.
        if (length >= 128) {
            final int count = length - 128;
            // Count 0 is the indefinite form; at most three bytes keeps the length under 2^24,
            // well within an int.
            if (count == 0 || count > 3) {
                throw new IOException("DER length form not supported: " + count + " length bytes");
            }
            length = 0;
            for (int i = 0; i < count; ++i) {
                length = length << 8 | this.read();
            }
        }
        if (length > this.available()) {
            throw new IOException("DER value truncated");
        }
        final byte[] content = Arrays.copyOfRange(this.buffer, this.position, this.position + length);
        this.position += length;
        return new DerValue(tag, content);
    }

    /**
     * Reads an OBJECT IDENTIFIER (tag 6): the base-128 subidentifiers, the first split into
     * two arcs.
     */
    public ObjectIdentifier getOID() throws IOException {
        final DerValue derValue = this.getDerValue();
        final byte[] content = derValue.getDataBytes();
        // A negative last byte has its high bit set, so the final subidentifier would be
        // unfinished.
        if (derValue.getTag() != 6 || content.length == 0 || content[content.length - 1] < 0) {
            throw new IOException("DER value is not an object identifier");
        }
        final StringBuilder dotted = new StringBuilder();
        int arc = 0;
        for (final byte b : content) {
            arc = arc << 7 | b & 0x7F;
            if (b >= 0) {
                if (dotted.length() == 0) {
                    // The first subidentifier holds two arcs: under 40 gives 0.x, under 80 gives
                    // 1.x, the rest 2.x; 0x55 = 85 gives 2.5 and 1079 gives 2.999.
                    final int first = Math.min(arc / 40, 2);
                    dotted.append(first).append('.').append(arc - 40 * first);
                }
                else {
                    dotted.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return new ObjectIdentifier(dotted.toString());
    }

    public int available() {
        return this.buffer.length - this.position;
    }

    private int read() throws IOException {
        if (this.position >= this.buffer.length) {
            throw new IOException("DER value truncated");
        }
        // Masked to 0..255 so a byte such as 0x82 is not read as negative.
        return this.buffer[this.position++] & 0xFF;
    }
}
