/*
 * Exercises AVA through its four ways in, default-syntax strings, readers with an explicit syntax,
 * byte streams read as ISO-8859-1 and DER input, and checks text output, DER output and equality.
 * The helpers wrap each entry point so a test line states only input and expected result; round
 * trips feed the encoder's bytes straight to the DER constructor. The expected hex strings pin
 * down tags, length forms and OID packing as DerOutputStream writes them.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AVATest
{
    private static byte[] encode(final AVA ava) throws IOException {
        final DerOutputStream out = new DerOutputStream();
        ava.encode(out);
        return out.toByteArray();
    }

    private static AVA encodeAndDecode(final AVA ava) throws IOException {
        return new AVA(new DerInputStream(encode(ava)));
    }

    private static AVA decode(final String hex) throws IOException {
        return new AVA(new DerInputStream(HexFormat.of().parseHex(hex)));
    }

    private static AVA parse(final String s, final int syntax) throws IOException {
        return new AVA(new StringReader(s), syntax);
    }

    /**
     * ISO-8859-1 makes each char one byte, so the byte parser sees the text unchanged.
     */
    private static AVA parseBytes(final String s) throws IOException {
        return new AVA(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void parsesDefaultSyntax() throws IOException {
        final AVA plain = new AVA("CN=Duke");
        assertEquals("CN", plain.getName());
        assertEquals("Duke", plain.getValue());
        assertEquals(X500Name.commonName_oid, plain.getOID());
        assertEquals(19, plain.getDerValue().getTag());
        assertEquals("Acme, Inc.", new AVA("O=\"Acme, Inc.\"").getValueString());
        // The hex form is tag 0x13 (19), length 4, then four value bytes, and must equal the plain
        // form.
        assertEquals(plain, new AVA("CN=#130444756b65"));
        assertEquals("a,b", new AVA("CN=a\\,b").getValueString());
        // Each escape is one UTF-8 byte, two pairs forming one character; the non-printable result
        // is expected as UTF8String (12).
        final AVA utf8 = new AVA("CN=\\C3\\A9t\\C3\\A9");
        assertEquals("\u00e9t\u00e9", utf8.getValueString());
        assertEquals(12, utf8.getDerValue().getTag());
        assertEquals(plain, new AVA("OID.2.5.4.3=Duke"));
        // '@' is outside the set of DerValue.isPrintableStringChar, and IA5String (22) is
        // expected.
        assertEquals(22, new AVA("EMAIL=duke@example.com").getDerValue().getTag());
        assertEquals("Incorrect AVA format", assertThrows(IOException.class, () -> new AVA("CN")).getMessage());
        assertThrows(IOException.class, () -> new AVA("XX=Duke"));
        // OID.2 leaves "2", one arc, which ObjectIdentifier refuses.
        assertThrows(IOException.class, () -> new AVA("OID.2=Duke"));
    }

    @Test
    void parsesRfc1779AndRfc2253Syntax() throws IOException {
        assertEquals("a,b", parse("CN=\"a,b\"", AVA.RFC1779).getValueString());
        assertEquals("a,b", parse("CN=a\\,b", AVA.RFC2253).getValueString());
        // RFC 2253 escapes keep a leading or trailing space and a leading '#' as value characters.
        assertEquals(" a", parse("CN=\\ a", AVA.RFC2253).getValueString());
        assertEquals("a ", parse("CN=a\\ ", AVA.RFC2253).getValueString());
        assertEquals("#a", parse("CN=\\#a", AVA.RFC2253).getValueString());
        // RFC 1779 ends a value at ';', so only "a" is kept.
        assertEquals("a", parse("CN=a;b", AVA.RFC1779).getValueString());
    }

    @Test
    void rejectsBadRfc2253Escapes() {
        // Each breaks an RFC 2253 rule: unescaped edge spaces, an escaped space or '#' away from
        // the ends, an escape of a character that needs none, quotes, and ';'.
        for (final String bad : new String[] {"CN= a", "CN=a ", "CN=a\\ b", "CN=a\\#", "CN=a\\x", "CN=a\"b", "CN=\"a\"", "CN=a;b"}) {
            assertThrows(IOException.class, () -> parse(bad, AVA.RFC2253), bad);
        }
        assertThrows(IOException.class, () -> new AVA("CN=a\\x"));
        assertThrows(IOException.class, () -> parse("CN=a\\ b", AVA.RFC1779));
    }

    @Test
    void keywordsDependOnSyntax() throws IOException {
        // dc is upper-cased to DC, whose rfc2253 flag is true; DC lacks the rfc1779 flag, and T
        // and EMAIL lack the rfc2253 flag.
        assertEquals(X500Name.domainComponent_oid, parse("dc=x", AVA.RFC2253).getOID());
        assertThrows(IOException.class, () -> parse("DC=x", AVA.RFC1779));
        assertThrows(IOException.class, () -> parse("T=x", AVA.RFC2253));
        assertThrows(IOException.class, () -> parse("EMAIL=x", AVA.RFC2253));
        assertEquals(X500Name.stateName_oid, new AVA("S=x").getOID());
        // S maps to stateName, but output takes the first table entry, ST.
        assertEquals("ST=x", new AVA("S=x").toString());
        final AVA title = new AVA("T=x");
        assertEquals("T=x", title.toString());
        // T has no RFC 1779 or RFC 2253 keyword, so RFC 1779 writes OID. and RFC 2253 the bare OID
        // with the value as hex: tag 0x13, length 1, one byte.
        assertEquals("OID.2.5.4.12=x", title.toRFC1779String());
        assertEquals("2.5.4.12=#130178", title.toRFC2253String());
        assertEquals("UID=x", new AVA("UID=x").toRFC2253String());
        assertEquals("OID.0.9.2342.19200300.100.1.1=x", new AVA("UID=x").toRFC1779String());
    }

    @Test
    void rejectsBadHex() {
        // In order: no hex digits, odd digit count, non-hex digits, a length of 4 with no content,
        // one byte after the value, an escape cut short, and a bad second digit.
        for (final String bad : new String[] {"CN=#", "CN=#1", "CN=#zz", "CN=#1304", "CN=#130144ff", "CN=\\4", "CN=\\4x"}) {
            assertThrows(IOException.class, () -> new AVA(bad), bad);
        }
        assertThrows(IOException.class, () -> parseBytes("CN=#1"));
        assertThrows(IOException.class, () -> parseBytes("CN=#zz"));
    }

    @Test
    void parsesBytes() throws IOException {
        assertEquals(new AVA("CN=Duke"), parseBytes("cn = Duke"));
        assertEquals("a,b", parseBytes("O=\"a,b\"").getValueString());
        assertEquals("a", parseBytes("O=a,b").getValueString());
        assertEquals("Duke", parseBytes("CN=#130444756b65").getValueString());
        assertEquals(X500Name.stateName_oid, parseBytes("S=x").getOID());
        assertEquals(22, parseBytes("EMAIL=duke@example.com").getDerValue().getTag());
        assertEquals(X500Name.commonName_oid, parseBytes("OID.2.5.4.3=x").getOID());
        assertThrows(IOException.class, () -> parseBytes("XX=x"));
        assertThrows(IOException.class, () -> parseBytes("CN"));
    }

    @Test
    void decodesDer() throws IOException {
        // 0x30 SEQUENCE of length 11, holding OID 06 03 55 04 03 (0x55 = 85 gives 2.5, then 4 and
        // 3) and PrintableString 13 04.
        final AVA ava = decode("300b0603550403130444756b65");
        assertEquals(new AVA("CN=Duke"), ava);
        assertEquals(X500Name.commonName_oid, ava.getOID());
        assertThrows(IOException.class, () -> decode("310b0603550403130444756b65"));
        // Outer length 13 takes in an extra NULL (05 00) after the value; the next line promises
        // 11 bytes but gives 10, and the last has tag 04 where 06 belongs.
        assertThrows(IOException.class, () -> decode("300d0603550403130444756b650500"));
        assertThrows(IOException.class, () -> decode("300b0603550403130444756b"));
        assertThrows(IOException.class, () -> decode("300b0403550403130444756b65"));
    }

    @Test
    void encodesDer() throws IOException {
        final AVA ava = new AVA("CN=Duke");
        assertEquals("300b0603550403130444756b65", HexFormat.of().formatHex(encode(ava)));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ava.derEncode(out);
        assertArrayEquals(encode(ava), out.toByteArray());
        assertEquals(ava, new AVA(X500Name.commonName_oid, new DerValue("Duke")));
        assertArrayEquals(encode(ava), encode(encodeAndDecode(ava)));
    }

    @Test
    void encodesLongFormLengthsAndMultiByteArcs() throws IOException {
        final AVA email = new AVA("EMAIL=a@b");
        // OID bytes: 0x2A = 42 = 40 * 1 + 2; 0x86 0x48 = 6 * 128 + 72 = 840; 0x86 0xF7 0x0D = 6 *
        // 16384 + 119 * 128 + 13 = 113549. The value is IA5String, tag 0x16.
        assertEquals("301006092a864886f70d0109011603614062", HexFormat.of().formatHex(encode(email)));
        assertEquals("1.2.840.113549.1.9.1", encodeAndDecode(email).getOID().toString());
        // 2 and 999 pack to 2 * 40 + 999 = 1079 = 8 * 128 + 55, written 0x88 0x37; decoding gives
        // min(1079 / 40, 2) = 2 and 1079 - 80 = 999.
        assertEquals("2.999.3", encodeAndDecode(new AVA("OID.2.999.3=x")).getOID().toString());
        final AVA longValue = new AVA("CN=" + "x".repeat(200));
        final byte[] encoding = encode(longValue);
        // The value header 13 81 C8 takes 3 bytes and the OID 5, so the sequence holds 200 + 3 + 5
        // = 208 = 0xD0; offset 8 below skips the 3-byte outer header and the OID.
        assertEquals("3081d0", HexFormat.of().formatHex(encoding, 0, 3));
        assertEquals("1381c8", HexFormat.of().formatHex(encoding, 8, 11));
        assertEquals(longValue, encodeAndDecode(longValue));
        final AVA longerValue = new AVA("CN=" + "x".repeat(300));
        // 300 needs two length bytes (13 82 01 2C), making the outer length 300 + 4 + 5 = 309 =
        // 0x0135.
        assertEquals("30820135", HexFormat.of().formatHex(encode(longerValue), 0, 4));
        assertEquals(longerValue, encodeAndDecode(longerValue));
    }

    @Test
    void writesText() throws IOException {
        final AVA email = new AVA("EMAIL=duke@example.com");
        assertEquals("EMAILADDRESS=duke@example.com", email.toString());
        assertEquals("OID.1.2.840.113549.1.9.1=duke@example.com", email.toRFC1779String());
        // Without a keyword RFC 2253 writes the dotted OID and the whole value as hex: tag 0x16
        // (22), length 0x10 (16), then the bytes.
        assertEquals("1.2.840.113549.1.9.1=#161064756b65406578616d706c652e636f6d", email.toRFC2253String());
        final AVA org = new AVA("O=\"Acme, Inc.\"");
        assertEquals("O=\"Acme, Inc.\"", org.toString());
        assertEquals("O=Acme\\, Inc.", org.toRFC2253String());
        assertEquals("CN=\\ a\\ ", new AVA(X500Name.commonName_oid, new DerValue(" a ")).toRFC2253String());
        assertEquals("CN=a\\\"b", new AVA("CN=\"a\\\"b\"").toString());
        // Tag 05 is not a string tag, so the value is shown as the hex of its full encoding.
        assertEquals("#0500", new AVA(X500Name.commonName_oid, new DerValue(HexFormat.of().parseHex("0500"))).getValue());
    }

    @Test
    void comparesByCanonicalForm() throws IOException {
        final AVA spaced = new AVA("CN=  John   SMITH ");
        // The canonical form lower-cases, trims and collapses runs of spaces; equality and hash
        // follow it, so keyword and OID spellings match.
        assertEquals("cn=john smith", spaced.toRFC2253CanonicalString());
        assertEquals(spaced, new AVA("OID.2.5.4.3=john smith"));
        assertEquals(spaced.hashCode(), new AVA("OID.2.5.4.3=john smith").hashCode());
        assertNotEquals(new AVA("CN=Duke"), new AVA("O=Duke"));
        assertEquals("cn=\\#a", parse("CN=\\#a", AVA.RFC2253).toRFC2253CanonicalString());
        // A hex value stays in hex form, in lower case.
        assertEquals("cn=#16014a", new AVA("CN=#16014A").toRFC2253CanonicalString());
        // The three escaped bytes are one UTF-8 character that compatibility folding turns into
        // three plain letters.
        assertEquals("cn=ffi", new AVA("CN=\\EF\\AC\\83").toRFC2253CanonicalString());
    }

    @Test
    void handlesEarlyEndSpaceBeforeHexAndUniversalString() throws IOException {
        assertEquals("Incorrect AVA format", assertThrows(IOException.class, () -> parseBytes("CN=")).getMessage());
        // An unterminated quote is expected to give an empty value, not an error.
        assertEquals("", parseBytes("CN=\"").getValueString());
        // The space before a hex escape is kept in both syntaxes.
        assertEquals("a A", new AVA("CN=a \\41").getValueString());
        assertEquals("a A", parse("CN=a \\41", AVA.RFC2253).getValueString());
        // Tag 0x1C (28) UniversalString of length 16 is four characters of four bytes each, shown
        // as text in default output.
        assertEquals("CN=Duke", decode("301706035504031c1000000044000000750000006b00000065").toString());
    }
}
