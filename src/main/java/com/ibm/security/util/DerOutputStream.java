/*
 * Accumulates DER in the inherited byte buffer. putValue writes one tag, length and content, and
 * the other writers prepare content and then call it; a nested value is built by encoding its
 * parts into a separate DerOutputStream and passing that to write with the outer tag, because the
 * length must be known before the content goes out.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER encodings; toByteArray returns all that was written.
 */
public class DerOutputStream extends ByteArrayOutputStream
{
    /**
     * Writes an OBJECT IDENTIFIER (tag 6). The first two arcs share one subidentifier,
     * 40 * arc1 + arc2; each subidentifier is written base 128, the high bit set on all but its
     * last byte.
     */
    public void putOID(final ObjectIdentifier oid) {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Starts at 1 because arcs 0 and 1 go out together, as 40 * arc0 + arc1, when i is 1.
        for (int i = 1; i < oid.arcs.length; ++i) {
            final int arc = (i == 1) ? 40 * oid.arcs[0] + oid.arcs[1] : oid.arcs[i];
            // The first shift is the largest multiple of 7 not above the top set bit, and arc | 1
            // lets 0 take one byte. For 113549 the top bit is 16, so shifts 14 and 7 write 0x86
            // and 0xF7, then 0x0D follows.
            for (int shift = (31 - Integer.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                content.write(0x80 | (arc >>> shift) & 0x7F);
            }
            content.write(arc & 0x7F);
        }
        this.putValue((byte)6, content.toByteArray());
    }

    /**
     * Writes tag, length and what content holds.
     */
    public void write(final byte tag, final DerOutputStream content) {
        this.putValue(tag, content.toByteArray());
    }

    /**
     * Writes tag, length and content. A length below 128 takes one byte; a longer one takes
     * 0x80 plus its byte count, then its bytes, most significant first.
     */
    void putValue(final byte tag, final byte[] content) {
        this.write(tag);
        final int length = content.length;
        if (length >= 128) {
            // Bytes needed for the length: 200 needs one (0x81 0xC8), 300 needs two (0x82 0x01
            // 0x2C).
            final int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            this.write(0x80 | count);
            for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
                // write(int) keeps only the low eight bits, so no mask is needed.
                this.write(length >>> shift);
            }
        }
        else {
            this.write(length);
        }
        this.write(content, 0, length);
    }
}
