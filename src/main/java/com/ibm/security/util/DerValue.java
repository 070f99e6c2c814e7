/*
 * Holds one DER value as a tag plus raw content and converts between that content and Java strings
 * by tag. A value comes from a string encoded with its tag's charset, from one complete encoding
 * parsed by DerInputStream, or within the package from tag and bytes; in every case the fields are
 * set by the package constructor, which also wraps the content in the data stream. encode hands
 * tag and content to DerOutputStream.putValue, which picks the length form.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * One DER value: a tag and its content bytes.
 */
public class DerValue
{
    private final byte tag;
    private final byte[] content;
    /**
     * The content as a stream, one object for the value's whole life.
     */
    private final DerInputStream data;

    /**
     * A PrintableString (tag 19).
     */
    public DerValue(final String s) {
        this((byte)19, s);
    }

    /**
     * A string value: UTF8String (12) as UTF-8, BMPString (30) as UTF-16BE, and
     * PrintableString (19), T61String (20), IA5String (22) and GeneralString (27) one byte a char.
     */
    public DerValue(final byte tag, final String s) {
        // A tag with no charset, 28 or any non-string tag, makes requireNonNull throw
        // NullPointerException with this message. With the one-byte tags, characters beyond
        // ISO-8859-1 become '?'.
        this(tag, s.getBytes(Objects.requireNonNull(charsetOf(tag), "Not a DER string tag")));
    }

    /**
     * Parses one whole DER encoding. A truncated encoding, or bytes after it, throws.
     */
    public DerValue(final byte[] encoding) throws IOException {
        final DerInputStream in = new DerInputStream(encoding);
        final DerValue parsed = in.getDerValue();
        // Bytes after the first value mean the input was not one encoding; 13 01 44 ff leaves one
        // byte over.
        if (in.available() != 0) {
            throw new IOException("DER value has " + in.available() + " extra bytes");
        }
        // Copied from the parsed value, so this object shares its content array and its data
        // stream.
        this.tag = parsed.tag;
        this.content = parsed.content;
        this.data = parsed.data;
    }

    DerValue(final byte tag, final byte[] content) {
        this.tag = tag;
        this.content = content;
        // The array is kept as given, not copied; the stream starts reading it at position 0.
        this.data = new DerInputStream(content);
    }

    /**
     * The charset of a string tag other than UniversalString; null for any other tag.
     */
    private static Charset charsetOf(final byte tag) {
        switch (tag) {
            case 12: {
                return StandardCharsets.UTF_8;
            }
            case 30: {
                return StandardCharsets.UTF_16BE;
            }
            // These tags map each byte to the char of the same value, both ways.
            case 19:
            case 20:
            case 22:
            case 27: {
                return StandardCharsets.ISO_8859_1;
            }
            default: {
                return null;
            }
        }
    }

    public byte getTag() {
        return this.tag;
    }

    public DerInputStream getData() {
        return this.data;
    }

    public byte[] getDataBytes() {
        // A copy, so callers cannot change the stored content.
        return this.content.clone();
    }

    /**
     * Decodes a string value by its tag, UniversalString (28) included; null for any other tag.
     */
    public String getAsString() throws IOException {
        // Tag 28 is decoded here but is missing from charsetOf, so text can be read from a
        // UniversalString while the String constructors refuse tag 28.
        if (this.tag == 28) {
            return getUniversalString(this.content);
        }
        final Charset charset = charsetOf(this.tag);
        // A non-string tag such as 5 gives null rather than an exception.
        return (charset == null) ? null : new String(this.content, charset);
    }

    public String getBMPStringAsString() {
        // Decodes as UTF-16BE whatever the tag is.
        return new String(this.content, StandardCharsets.UTF_16BE);
    }

    public static String getUTF8String(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * UniversalString content: four bytes a character, big endian.
     */
    public static String getUniversalString(final byte[] bytes) throws IOException {
        // 16 bytes give four characters; 15 bytes throw.
        if (bytes.length % 4 != 0) {
            throw new IOException("UniversalString length is not a multiple of 4");
        }
        return new String(bytes, Charset.forName("UTF-32BE"));
    }

    /**
     * A-Z, a-z, 0-9, space and '()+,-./:=?
     */
    public static boolean isPrintableStringChar(final char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || " '()+,-./:=?".indexOf(c) >= 0;
    }

    public void encode(final DerOutputStream out) {
        out.putValue(this.tag, this.content);
    }

    /**
     * Tag, length and content.
     */
    public byte[] toByteArray() throws IOException {
        final DerOutputStream out = new DerOutputStream();
        this.encode(out);
        return out.toByteArray();
    }
}
