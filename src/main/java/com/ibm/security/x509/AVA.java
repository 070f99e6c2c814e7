/*
 * Represents one attribute-value pair of an X.500 name: an object identifier plus a DER-encoded
 * value. Instances come from four sources: a given pair, keyword=value text read through a Reader
 * under DEFAULT, RFC1779 or RFC2253 rules, an InputStream parsed against a fixed keyword table, or
 * a DER SEQUENCE. The text parsers split at the first '=', map the keyword to an identifier, then
 * look at the first value character to choose hex, quoted or plain parsing; each of these picks a
 * string tag from the characters it saw. Output goes the other way: a DER SEQUENCE, RFC 1779 and
 * RFC 2253 strings, and a lowercased, compatibility-normalized canonical RFC 2253 string that
 * equals and hashCode both rely on. The decoded value text is cached in valueString on first use.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.util.text.Normalizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

public final class AVA implements DerEncoder
{
    /**
     * Syntax selectors passed to the Reader constructor, isTerminator and AVAKeyword; they choose
     * the escape rules, the value terminators and the keyword table used.
     */
    static final int DEFAULT = 1;
    static final int RFC1779 = 2;
    static final int RFC2253 = 3;
    /**
     * Characters that RFC1779 and quoted values may escape with a backslash; a value containing
     * any of them is wrapped in quotes by toKeywordValueString and getValue.
     */
    private static final String specialChars = ",+=\n<>#;";
    /**
     * Characters that RFC2253 parsing rejects unless escaped, and that are valid after a backslash
     * in that syntax.
     */
    private static final String specialChars2253 = ",+\"\\<>;";
    /**
     * Escapable characters accepted by parseString in DEFAULT syntax; unlike specialChars this set
     * also includes backslash, double quote and space.
     */
    private static final String specialCharsAll = ",=\n+<>#;\\\" ";
    /**
     * Uppercase lookup table: indexOf on an uppercased character gives its hex value, and -1 means
     * it is not a hex digit.
     */
    private static final String hexDigits = "0123456789ABCDEF";
    private static final String digits = "0123456789ABCDEF";
    /**
     * Both fields are final, and every constructor either assigns each of them exactly once or
     * throws.
     */
    final ObjectIdentifier oid;
    final DerValue value;
    /**
     * Filled on first call to getValueStr; value is final, so the cached text stays consistent
     * with it.
     */
    private String valueString;
    /**
     * getInstance may give null, so every trace call in this class first checks debug for null.
     */
    private static com.ibm.misc.Debug debug = com.ibm.misc.Debug.getInstance("ibmpkcs");
    private static java.lang.String className = "com.ibm.security.x509.AVA";
    
    /**
     * Stores both references as given, with no check of the identifier or the value's tag.
     */
    public AVA(final ObjectIdentifier oid, final DerValue value) {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "AVA", oid, value);
        }
        this.oid = oid;
        this.value = value;
        if (AVA.debug != null) {
            AVA.debug.text(16384L, AVA.className, "AVA", new StringBuffer().append("AVA() oid = ").append(this.oid).toString());
            AVA.debug.text(16384L, AVA.className, "AVA", new StringBuffer().append("AVA() value = ").append(this.value).toString());
            AVA.debug.exit(16384L, AVA.className, "AVA");
        }
    }
    
    /**
     * Uses DEFAULT syntax rules.
     */
    AVA(final Reader reader) throws IOException {
        this(reader, DEFAULT);
    }
    
    /**
     * Parses "keyword=value" from a reader in the given syntax: DEFAULT, RFC1779 or RFC2253.
     * Everything before the first '=' is the keyword, and end of input before '=' throws.
     */
    AVA(final Reader reader, final int syntax) throws IOException {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "AVA", reader, new Integer(syntax));
        }
        // Every character before the first '=' is kept as is, spaces included, and
        // AVAKeyword.getOID receives that raw text together with the syntax; readChar throws
        // "Incorrect AVA format" if the input ends before any '='.
        StringBuffer sb = new StringBuffer();
        while (true) {
            final int char1 = readChar(reader, "Incorrect AVA format");
            if (char1 != '=') {
                sb.append((char)char1);
            }
            else {
                break;
            }
        }
        this.oid = AVAKeyword.getOID(sb.toString(), syntax);
        // The same buffer is reused for the value, so parseQuotedString and parseString start by
        // appending to an empty buffer.
        sb.setLength(0);
        int read;
        // RFC2253 reads a single character and rejects an unescaped leading space; the other
        // syntaxes skip any run of spaces and newlines, so "CN=  x" starts parsing at 'x'.
        if (syntax == RFC2253) {
            read = reader.read();
            if (read == ' ') {
                throw new IOException("Incorrect AVA RFC2253 format - leading space must be escaped");
            }
        }
        else {
            do {
                read = reader.read();
            } while (read == ' ' || read == '\n');
        }
        // Input ending right after '=' (for example "CN=") gives an empty string value;
        // emailAddress gets tag 22 as in the other parsers, and every other identifier uses the
        // default tag of DerValue(String).
        if (read == -1) {
            if (this.oid.equals(X500Name.emailAddress_oid)) {
                this.value = new DerValue((byte)22, "");
            }
            else {
                this.value = new DerValue("");
            }
            return;
        }
        // '#' introduces hex-encoded bytes. A leading '"' starts a quoted value except in RFC2253,
        // where the quote goes to parseString and is rejected there as an unescaped special
        // character.
        if (read == '#') {
            this.value = parseHexString(reader, syntax);
        }
        else if (read == '"' && syntax != RFC2253) {
            this.value = this.parseQuotedString(reader, sb);
        }
        else {
            this.value = this.parseString(reader, read, syntax, sb);
        }
    }
    
    /**
     * Parses the string with DEFAULT syntax.
     */
    public AVA(final String s) throws IOException {
        this(new StringReader(s));
    }
    
    /**
     * Separate parser with its own keyword table rather than AVAKeyword. It reads one byte at a
     * time and treats each byte as a char. b holds the string tag for the value: 19 unless the
     * keyword is EMAIL or EMAILADDRESS, which sets 22.
     */
    AVA(final InputStream inputStream) throws IOException {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "AVA", inputStream);
        }
        byte b = 19;
        char char1 = '\0';
        final StringBuffer sb = new StringBuffer();
        if (AVA.debug != null) {
            AVA.debug.entry(8192L, AVA.className, "parseInputStream", inputStream);
        }
        while (true) {
            final int read = inputStream.read();
            if (read == -1) {
                if (AVA.debug != null) {
                    AVA.debug.text(8192L, AVA.className, "parseInputStream", "Incorrect AVA format");
                }
                throw new IOException("Incorrect AVA format");
            }
            final char c = (char)read;
            if (c == '=') {
                // The keyword is uppercased and trimmed, so " cn =" matches CN; "OID." takes the
                // rest of the uppercased text as a dotted identifier, and any keyword not listed
                // throws "unsupported keyword".
                final String trim = sb.toString().toUpperCase().trim();
                if (trim.equals("CN")) {
                    this.oid = X500Name.commonName_oid;
                }
                else if (trim.equals("C")) {
                    this.oid = X500Name.countryName_oid;
                }
                else if (trim.equals("L")) {
                    this.oid = X500Name.localityName_oid;
                }
                else if (trim.equals("S") || trim.equals("ST")) {
                    this.oid = X500Name.stateName_oid;
                }
                else if (trim.equals("O")) {
                    this.oid = X500Name.orgName_oid;
                }
                else if (trim.equals("OU")) {
                    this.oid = X500Name.orgUnitName_oid;
                }
                else if (trim.equals("T")) {
                    this.oid = X500Name.title_oid;
                }
                else if (trim.equals("IP")) {
                    this.oid = X500Name.ipAddress_oid;
                }
                else if (trim.equals("STREET")) {
                    this.oid = X500Name.streetAddress_oid;
                }
                else if (trim.equals("EMAIL") || trim.equals("EMAILADDRESS")) {
                    this.oid = X500Name.emailAddress_oid;
                    b = 22;
                }
                else if (trim.equals("SERIALNUMBER")) {
                    this.oid = X500Name.serialNumber_oid;
                }
                else if (trim.equals("DC")) {
                    this.oid = X500Name.domainComponent_oid;
                }
                else if (trim.startsWith("OID.")) {
                    this.oid = new ObjectIdentifier(trim.substring(4));
                }
                else if (trim.equals("POSTALCODE")) {
                    this.oid = X500Name.postalCode_oid;
                }
                else if (trim.equals("DNQ")) {
                    this.oid = X500Name.dnQualifier_oid;
                }
                else if (trim.equals("SURNAME")) {
                    this.oid = X500Name.surName_oid;
                }
                else if (trim.equals("GIVENNAME")) {
                    this.oid = X500Name.givenName_oid;
                }
                else if (trim.equals("INITIALS")) {
                    this.oid = X500Name.initials_oid;
                }
                else if (trim.equals("GENERATION")) {
                    this.oid = X500Name.generationQualifier_oid;
                }
                else {
                    if (!trim.equals("UID")) {
                        if (AVA.debug != null) {
                            AVA.debug.text(8192L, AVA.className, "parseInputStream", new StringBuffer().append("unsupported keyword ").append(trim).toString());
                        }
                        throw new IOException(new StringBuffer().append("unsupported keyword ").append(trim).toString());
                    }
                    this.oid = X500Name.userid_oid;
                }
                final StringBuffer sb2 = new StringBuffer();
                for (char1 = (char)inputStream.read(); char1 == ' ' || char1 == '\n'; char1 = (char)inputStream.read()) {}
                if (char1 == (char)-1) {
                    if (AVA.debug != null) {
                        AVA.debug.text(8192L, AVA.className, "parseInputStream", "Incorrect AVA format");
                    }
                    throw new IOException("Incorrect AVA format");
                }
                if (char1 == '#') {
                    if (AVA.debug != null) {
                        AVA.debug.text(8192L, AVA.className, "parseInputStream", "AVA parse, hex values!");
                    }
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    int i = 0;
                    byte b2 = 0;
                    while (true) {
                        final char char2 = (char)inputStream.read();
                        if (isTerminator((short)char2, DEFAULT)) {
                            break;
                        }
                        final int index = hexDigits.indexOf(Character.toUpperCase(char2));
                        if (index == -1) {
                            throw new IOException(new StringBuffer().append("AVA parse, invalid hex digit: ").append(char2).toString());
                        }
                        // Even positions hold the high nibble and odd positions complete the byte:
                        // "0a1b" gives 0, then 0*16+10=10 written, then 1, then 1*16+11=27
                        // written, leaving bytes {10, 27}.
                        if (i % 2 == 1) {
                            b2 = (byte)(b2 * 16 + (byte)index);
                            byteArrayOutputStream.write(b2);
                        }
                        else {
                            b2 = (byte)index;
                        }
                        ++i;
                    }
                    if (i == 0) {
                        throw new IOException("AVA parse, zero hex digits");
                    }
                    if (i % 2 == 1) {
                        throw new IOException("AVA parse, odd number of hex digits");
                    }
                    this.value = new DerValue(byteArrayOutputStream.toByteArray());
                }
                else if (char1 == '\"') {
                    int read3 = inputStream.read();
                    char char3 = (char)read3;
                    for (; read3 != -1 && char3 != '\"'; read3 = inputStream.read(), char3 = (char)read3) {
                        if (char3 == '\\') {
                            char3 = (char)inputStream.read();
                        }
                        sb2.append(char3);
                    }
                    this.value = new DerValue((byte)b, sb2.toString().trim());
                }
                else {
                    // Unquoted value: a backslash makes the next character literal, so "\," keeps
                    // the comma. The loop stops at '+', ',', ';', '>' or end of stream, consumes
                    // that stop character, and trims the collected text.
                    int read2;
                    do {
                        if (char1 == '\\') {
                            char1 = (char)inputStream.read();
                        }
                        sb2.append(char1);
                        read2 = inputStream.read();
                        char1 = (char)read2;
                    } while (read2 != -1 && char1 != '+' && char1 != ',' && char1 != ';' && char1 != '>');
                    this.value = new DerValue((byte)b, sb2.toString().trim());
                }
                // The outer loop only ends through this return or an exception, so this is the
                // single normal exit.
                if (AVA.debug != null) {
                    AVA.debug.exit(8192L, AVA.className, "parseInputStream");
                }
                return;
            }
            sb.append((char)read);
        }
    }
    
    // ';' and '>' only end a value outside RFC 2253 syntax
    private static boolean isTerminator(final int c, final int syntax) {
        switch (c) {
            case '+':
            case ',':
            // Including -1 means end of input ends every value, so callers reading through this
            // test stop at the end of the reader.
            case -1: {
                return true;
            }
            case ';':
            case '>': {
                if (syntax != RFC2253) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Expects a SEQUENCE (tag 48) holding an OID followed by one value and nothing more; the OID
     * goes through X500Name.intern, and any bytes left in the sequence make this throw.
     */
    public AVA(final DerInputStream derInputStream) throws IOException {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "AVA", derInputStream);
        }
        final DerValue derValue = derInputStream.getDerValue();
        if (derValue.getTag() != 48) {
            if (AVA.debug != null) {
                AVA.debug.text(16384L, AVA.className, "AVA", "X500 AVA, not a sequence");
            }
            throw new IOException("X500 AVA, not a sequence");
        }
        this.oid = X500Name.intern(derValue.getData().getOID());
        this.value = derValue.getData().getDerValue();
        if (derValue.getData().available() != 0) {
            if (AVA.debug != null) {
                AVA.debug.text(16384L, AVA.className, "AVA", new StringBuffer().append("AVA, extra bytes = ").append(derValue.getData().available()).toString());
            }
            throw new IOException(new StringBuffer().append("AVA, extra bytes = ").append(derValue.getData().available()).toString());
        }
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "AVA");
        }
    }
    
    ObjectIdentifier getObjectIdentifier() {
        return this.oid;
    }
    
    /**
     * Converts through DerValue.getAsString; a null result or an IOException becomes a
     * RuntimeException, so callers handle no checked exception.
     */
    String getValueString() {
        try {
            final String asString = this.value.getAsString();
            if (asString == null) {
                throw new RuntimeException("AVA string is null");
            }
            return asString;
        }
        catch (IOException ex) {
            throw new RuntimeException(new StringBuffer().append("AVA error: ").append(ex).toString(), ex);
        }
    }
    
    /**
     * Reads after '#' until the syntax's terminator, which is consumed, combining hex digits two
     * at a time, high nibble first. "#0A1B" gives bytes {10, 27}; no digits at all, or an odd
     * count such as "#0A1", throws. b*16+index reaches at most 255, and the byte cast keeps the
     * low 8 bits that write() uses.
     */
    private static DerValue parseHexString(final Reader reader, final int syntax) throws IOException {
        int i = 0;
        byte b = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            final int read = reader.read();
            if (isTerminator(read, syntax)) {
                break;
            }
            final int index = hexDigits.indexOf(Character.toUpperCase((char)read));
            if (index == -1) {
                throw new IOException(new StringBuffer().append("AVA parse, invalid hex digit: ").append((char)read).toString());
            }
            if (i % 2 == 1) {
                b = (byte)(b * 16 + (byte)index);
                byteArrayOutputStream.write(b);
            }
            else {
                b = (byte)index;
            }
            ++i;
        }
        if (i == 0) {
            throw new IOException("AVA parse, zero hex digits");
        }
        if (i % 2 == 1) {
            throw new IOException("AVA parse, odd number of hex digits");
        }
        return new DerValue(byteArrayOutputStream.toByteArray());
    }
    
    /**
     * A backslash followed by two hex digits becomes one raw byte in list. Consecutive pairs are
     * decoded together as UTF-8 when an ordinary character arrives or the quote closes, so
     * "\C3\A9" turns into one character rather than two. Any hex pair clears printable.
     */
    private DerValue parseQuotedString(final Reader reader, final StringBuffer sb) throws IOException {
        int c = readChar(reader, "Quoted string did not end in quote");
        final ArrayList<Byte> list = new ArrayList<Byte>();
        boolean printable = true;
        while (c != '"') {
            if (c == '\\') {
                c = readChar(reader, "Quoted string did not end in quote");
                final Byte embeddedHexPair = getEmbeddedHexPair(c, reader);
                if (embeddedHexPair != null) {
                    printable = false;
                    list.add(embeddedHexPair);
                    c = reader.read();
                    continue;
                }
                // Any other escaped character must be a backslash, a double quote or a member of
                // specialChars, or parsing fails.
                if (c != '\\' && c != '"' && specialChars.indexOf((char)c) < 0) {
                    throw new IOException(new StringBuffer().append("Invalid escaped character in AVA: ").append((char)c).toString());
                }
            }
            if (list.size() > 0) {
                sb.append(getEmbeddedHexString(list));
                list.clear();
            }
            printable &= DerValue.isPrintableStringChar((char)c);
            sb.append((char)c);
            c = readChar(reader, "Quoted string did not end in quote");
        }
        if (list.size() > 0) {
            sb.append(getEmbeddedHexString(list));
            list.clear();
        }
        // After the closing quote only spaces and newlines up to the end are allowed; a following
        // '+' or ',' also throws, so a quoted value must end the reader's input.
        int read;
        do {
            read = reader.read();
        } while (read == '\n' || read == ' ');
        if (read != -1) {
            throw new IOException("AVA had characters other than whitespace after terminating quote");
        }
        // Tag choice: emailAddress gets 22, all-printable text uses the DerValue(String) default,
        // and anything else gets tag 12, which getValueStr decodes as UTF-8.
        if (this.oid.equals(X500Name.emailAddress_oid)) {
            return new DerValue((byte)22, sb.toString().trim());
        }
        if (printable) {
            return new DerValue(sb.toString().trim());
        }
        return new DerValue((byte)12, sb.toString().trim());
    }
    
    /**
     * Parses an unquoted value whose first character c was already read, up to the next terminator
     * for the syntax. The terminator is consumed and not stored. Unescaped spaces are counted in
     * spaces and written only when a later character follows them.
     */
    private DerValue parseString(final Reader reader, int c, final int syntax, final StringBuffer sb) throws IOException {
        final ArrayList<Byte> list = new ArrayList<Byte>();
        boolean printable = true;
        boolean first = true;
        int spaces = 0;
        do {
            boolean escaped = false;
            // After a backslash, a hex pair is handled as in parseQuotedString. continue jumps to
            // the loop condition, so the character read after the pair is tested as a terminator;
            // first is cleared because the pair already counts as content.
            if (c == '\\') {
                escaped = true;
                c = readChar(reader, "Invalid trailing backslash");
                final Byte embeddedHexPair = getEmbeddedHexPair(c, reader);
                if (embeddedHexPair != null) {
                    printable = false;
                    list.add(embeddedHexPair);
                    c = reader.read();
                    first = false;
                    continue;
                }
                // DEFAULT accepts escapes from specialCharsAll; RFC1779 accepts specialChars plus
                // backslash and double quote; RFC2253 is checked by the block below.
                if ((syntax == DEFAULT && specialCharsAll.indexOf((char)c) == -1) || (syntax == RFC1779 && specialChars.indexOf((char)c) == -1 && c != '\\' && c != '"')) {
                    throw new IOException(new StringBuffer().append("Invalid escaped character in AVA: '").append((char)c).append("'").toString());
                }
                // RFC2253: an escaped space is allowed only as the first character or when only
                // spaces and escaped spaces follow to the end (trailingSpace); an escaped '#' only
                // as the first character; anything else must be in specialChars2253.
                if (syntax == RFC2253) {
                    if (c == ' ') {
                        if (!first && !trailingSpace(reader)) {
                            throw new IOException("Invalid escaped space character in AVA.  Only a leading or trailing space character can be escaped.");
                        }
                    }
                    else if (c == '#') {
                        if (!first) {
                            throw new IOException("Invalid escaped '#' character in AVA.  Only a leading '#' can be escaped.");
                        }
                    }
                    else if (specialChars2253.indexOf((char)c) == -1) {
                        throw new IOException(new StringBuffer().append("Invalid escaped character in AVA: '").append((char)c).append("'").toString());
                    }
                }
            }
            else if (syntax == RFC2253 && specialChars2253.indexOf((char)c) != -1) {
                throw new IOException(new StringBuffer().append("Character '").append((char)c).append("' in AVA appears without escape").toString());
            }
            // Pending hex bytes are written before the current character; spaces held back before
            // those bytes go out first, so "a \41c" keeps its space ahead of the decoded "A".
            if (list.size() > 0) {
                for (int i = 0; i < spaces; ++i) {
                    sb.append(" ");
                }
                spaces = 0;
                sb.append(getEmbeddedHexString(list));
                list.clear();
            }
            printable &= DerValue.isPrintableStringChar((char)c);
            // unescaped spaces are held back so trailing ones can be dropped
            if (c != ' ' || escaped) {
                for (int j = 0; j < spaces; ++j) {
                    sb.append(" ");
                }
                spaces = 0;
                sb.append((char)c);
            }
            else {
                ++spaces;
            }
            c = reader.read();
            first = false;
        } while (!isTerminator(c, syntax));
        // Flushes hex bytes that ended the value, again writing held spaces before them.
        if (list.size() > 0) {
            for (int i = 0; i < spaces; ++i) {
                sb.append(" ");
            }
            spaces = 0;
            sb.append(getEmbeddedHexString(list));
            list.clear();
        }
        // Unescaped trailing spaces are an error in RFC2253 and are silently dropped in the other
        // syntaxes.
        if (syntax == RFC2253 && spaces > 0) {
            throw new IOException("Incorrect AVA RFC2253 format - trailing space must be escaped");
        }
        // Same tag choice as parseQuotedString, but without trim: trailing unescaped spaces were
        // never written, and leading ones were skipped by the caller.
        if (this.oid.equals(X500Name.emailAddress_oid)) {
            return new DerValue((byte)22, sb.toString());
        }
        if (printable) {
            return new DerValue(sb.toString());
        }
        return new DerValue((byte)12, sb.toString());
    }
    
    /**
     * Returns null without reading further when n is not a hex digit, so the caller treats n as an
     * ordinary escaped character. Otherwise the next character must also be hex: '4','1' gives
     * (4<<4)+1 = 65.
     */
    private static Byte getEmbeddedHexPair(final int n, final Reader reader) throws IOException {
        if (hexDigits.indexOf(Character.toUpperCase((char)n)) >= 0) {
            final int char1 = readChar(reader, "unexpected EOF - escaped hex value must include two valid digits");
            if (hexDigits.indexOf(Character.toUpperCase((char)char1)) >= 0) {
                final int digit = Character.digit((char)n, 16);
                final int digit2 = Character.digit((char)char1, 16);
                return new Byte((byte)((digit << 4) + digit2));
            }
            throw new IOException("escaped hex value must include two valid digits");
        }
        return null;
    }
    
    /**
     * All collected bytes are decoded as UTF-8 in one call, so a multi-byte sequence split over
     * several escapes becomes a single character.
     */
    private static String getEmbeddedHexString(final ArrayList list) throws IOException {
        final byte[] array = new byte[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            array[i] = (Byte)list.get(i);
        }
        return new String(array, "UTF8");
    }
    
    // Looks ahead for only spaces or escaped spaces up to the end; the reader is reset afterwards
    private static boolean trailingSpace(final Reader reader) throws IOException {
        // Without mark support this returns true, so every escaped space in RFC2253 is accepted.
        // Lookahead is limited to 9999 characters, and reset puts the reader back so parseString
        // reads the same characters again.
        final boolean markSupported = reader.markSupported();
        if (!markSupported) {
            return true;
        }
        boolean b = false;
        reader.mark(9999);
        while (true) {
            final int read = reader.read();
            if (read == -1) {
                b = true;
                break;
            }
            if (read == ' ') {
                continue;
            }
            if (read != '\\') {
                b = false;
                break;
            }
            if (reader.read() == ' ') {
                continue;
            }
            b = false;
            break;
        }
        reader.reset();
        return b;
    }
    
    /**
     * Converts end of input into an IOException carrying the caller's message.
     */
    private static int readChar(final Reader reader, final String s) throws IOException {
        final int read = reader.read();
        if (read == -1) {
            throw new IOException(s);
        }
        return read;
    }
    
    /**
     * Compares canonical RFC 2253 strings, so differences in case, whitespace runs and
     * compatibility forms do not matter; hashCode uses the same string, so AVAs that are equal
     * hash alike. Both can throw IllegalArgumentException when the value cannot be converted.
     */
    public boolean equals(final Object o) {
        return this == o || (o instanceof AVA && this.toRFC2253CanonicalString().equals(((AVA)o).toRFC2253CanonicalString()));
    }
    
    public int hashCode() {
        return this.toRFC2253CanonicalString().hashCode();
    }
    
    public void encode(final DerOutputStream derOutputStream) throws IOException {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "encode", derOutputStream);
        }
        this.derEncode(derOutputStream);
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "encode");
        }
    }
    
    /**
     * Writes the OID and then the value's own encoding into one buffer and wraps them as a tag 48
     * SEQUENCE, the same layout that the DerInputStream constructor reads back.
     */
    public void derEncode(final OutputStream outputStream) throws IOException {
        final DerOutputStream derOutputStream = new DerOutputStream();
        final DerOutputStream derOutputStream2 = new DerOutputStream();
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "derEncode", outputStream);
        }
        derOutputStream.putOID(this.oid);
        this.value.encode(derOutputStream);
        derOutputStream2.write((byte)48, derOutputStream);
        outputStream.write(derOutputStream2.toByteArray());
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "derEncode");
        }
    }
    
    private String toKeyword(final int syntax) {
        return AVAKeyword.getKeyword(this.oid, syntax);
    }
    
    /**
     * With b true only tags 12 and 19 count as strings (the canonical form); with b false the
     * wider list used by toRFC2253String applies. Callers write any other tag as '#' hex.
     */
    private static boolean isDerString(final DerValue derValue, final boolean b) {
        if (b) {
            final int tag = derValue.getTag();
            switch (tag) {
                case 12:
                case 19: {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
        else {
            final int tag = derValue.getTag();
            switch (tag) {
                case 12:
                case 19:
                case 20:
                case 22:
                case 27:
                case 30: {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
    }
    
    boolean hasRFC2253Keyword() {
        return AVAKeyword.hasKeyword(this.oid, RFC2253);
    }
    
    /**
     * Uses the DEFAULT keyword together with toKeywordValueString's quoting rules.
     */
    public String toString() {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "toString");
        }
        final String keywordValueString = this.toKeywordValueString(this.toKeyword(DEFAULT));
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "toString", keywordValueString);
        }
        return keywordValueString;
    }
    
    /**
     * Fixed keyword table mirroring the InputStream parser. stateName comes out as "ST" and
     * emailAddress as "EMAILADDRESS", although the parser also accepts "S" and "EMAIL";
     * identifiers not in the table are written as "OID." plus their dotted form.
     */
    public String getName() {
        String s = null;
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "getName");
        }
        if (this.oid.equals(X500Name.commonName_oid)) {
            s = "CN";
        }
        else if (this.oid.equals(X500Name.countryName_oid)) {
            s = "C";
        }
        else if (this.oid.equals(X500Name.localityName_oid)) {
            s = "L";
        }
        else if (this.oid.equals(X500Name.stateName_oid)) {
            s = "ST";
        }
        else if (this.oid.equals(X500Name.orgName_oid)) {
            s = "O";
        }
        else if (this.oid.equals(X500Name.orgUnitName_oid)) {
            s = "OU";
        }
        else if (this.oid.equals(X500Name.title_oid)) {
            s = "T";
        }
        else if (this.oid.equals(X500Name.ipAddress_oid)) {
            s = "IP";
        }
        else if (this.oid.equals(X500Name.streetAddress_oid)) {
            s = "STREET";
        }
        else if (this.oid.equals(X500Name.domainComponent_oid)) {
            s = "DC";
        }
        else if (this.oid.equals(X500Name.dnQualifier_oid)) {
            s = "DNQ";
        }
        else if (this.oid.equals(X500Name.surName_oid)) {
            s = "SURNAME";
        }
        else if (this.oid.equals(X500Name.givenName_oid)) {
            s = "GIVENNAME";
        }
        else if (this.oid.equals(X500Name.initials_oid)) {
            s = "INITIALS";
        }
        else if (this.oid.equals(X500Name.generationQualifier_oid)) {
            s = "GENERATION";
        }
        else if (this.oid.equals(X500Name.emailAddress_oid)) {
            s = "EMAILADDRESS";
        }
        else if (this.oid.equals(X500Name.userid_oid)) {
            s = "UID";
        }
        else if (this.oid.equals(X500Name.serialNumber_oid)) {
            s = "SERIALNUMBER";
        }
        else if (this.oid.equals(X500Name.postalCode_oid)) {
            s = "POSTALCODE";
        }
        else {
            s = new StringBuffer().append("OID.").append(this.oid.toString()).toString();
        }
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "getName", s);
        }
        return s;
    }
    
    public String toRFC1779String() {
        return this.toKeywordValueString(this.toKeyword(RFC1779));
    }
    
    /**
     * A keyword starting with a digit, or a value whose tag is not in isDerString's wide list, is
     * written as '#' followed by the hex of the whole DER encoding. Otherwise the text is escaped:
     * " a,b " becomes "\ a\,b\ ".
     */
    public String toRFC2253String() {
        final StringBuffer sb = new StringBuffer(100);
        sb.append(this.toKeyword(RFC2253));
        sb.append('=');
        if ((sb.charAt(0) < '0' || sb.charAt(0) > '9') && isDerString(this.value, false)) {
            String valueStr = null;
            try {
                valueStr = this.getValueStr();
            }
            catch (IOException ex) {
                throw new IllegalArgumentException("DER Value conversion");
            }
            final char[] charArray = valueStr.toCharArray();
            final StringBuffer sb2 = new StringBuffer(2 * valueStr.length());
            int i;
            // i is the first index that is not a space or CR, and n is the last such index;
            // characters outside i..n are escaped. For a value of only spaces, i equals the length
            // and n is -1, so every character gets a backslash.
            for (i = 0; i < charArray.length && (charArray[i] == ' ' || charArray[i] == '\r'); ++i) {}
            int n;
            for (n = charArray.length - 1; n >= 0 && (charArray[n] == ' ' || charArray[n] == '\r'); --n) {}
            for (int j = 0; j < charArray.length; ++j) {
                final char c = charArray[j];
                if (j < i || j > n || ",=+<>#;\"\\".indexOf(c) >= 0) {
                    sb2.append('\\');
                }
                sb2.append(c);
            }
            sb.append(new String(sb2));
        }
        else {
            byte[] byteArray = null;
            try {
                byteArray = this.value.toByteArray();
            }
            catch (IOException ex2) {
                throw new IllegalArgumentException("DER Value conversion");
            }
            // Character.forDigit gives lowercase digits, so byte 0x1B becomes "1b"; >>> on a
            // negative byte sign-extends, but the 0xF mask keeps only the wanted nibble.
            sb.append('#');
            for (int k = 0; k < byteArray.length; ++k) {
                final byte b = byteArray[k];
                sb.append(Character.forDigit(0xF & b >>> 4, 16));
                sb.append(Character.forDigit(0xF & b, 16));
            }
        }
        return new String(sb);
    }
    
    /**
     * Uses the narrower string-tag test. Leading and trailing whitespace is removed, each interior
     * whitespace run shrinks to its first character, and fewer characters are escaped than in
     * toRFC2253String ('+' is not escaped). "  Foo   Bar " becomes "foo bar" after the case step
     * below.
     */
    public String toRFC2253CanonicalString() {
        final StringBuffer sb = new StringBuffer(40);
        sb.append(this.toKeyword(RFC2253));
        sb.append('=');
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "toRFC2253CanonicalString", this.toKeyword(RFC2253));
        }
        if ((sb.charAt(0) < '0' || sb.charAt(0) > '9') && isDerString(this.value, true)) {
            String valueStr = null;
            try {
                valueStr = this.getValueStr();
            }
            catch (IOException ex) {
                if (AVA.debug != null) {
                    AVA.debug.exit(16384L, AVA.className, "toRFC2253CanonicalString_2", "DER Value conversion");
                }
                throw new IllegalArgumentException("DER Value conversion");
            }
            final char[] charArray = valueStr.toCharArray();
            final StringBuffer sb2 = new StringBuffer(2 * valueStr.length());
            // The '#' test looks at the raw first character before trimming, so " #x" gets no
            // backslash.
            if (charArray.length > 0 && charArray[0] == '#') {
                sb2.append('\\');
            }
            int i;
            for (i = 0; i < charArray.length && Character.isWhitespace(charArray[i]); ++i) {}
            int n;
            for (n = charArray.length - 1; n >= 0 && Character.isWhitespace(charArray[n]); --n) {}
            boolean b = false;
            for (int j = i; j <= n; ++j) {
                final char c = charArray[j];
                if (Character.isWhitespace(c)) {
                    if (!b) {
                        b = true;
                        sb2.append(c);
                    }
                }
                else {
                    b = false;
                    if (",=<>;\"\\".indexOf(c) >= 0) {
                        sb2.append('\\');
                    }
                    sb2.append(c);
                }
            }
            sb.append(sb2.toString().trim());
        }
        else {
            byte[] byteArray = null;
            try {
                byteArray = this.value.toByteArray();
                if (AVA.debug != null) {
                    AVA.debug.entry(16384L, AVA.className, "toRFC2253CanonicalString:digit", byteArray);
                }
            }
            catch (IOException ex2) {
                if (AVA.debug != null) {
                    AVA.debug.exit(16384L, AVA.className, "toRFC2253CanonicalString_1", "DER Value conversion");
                }
                throw new IllegalArgumentException("DER Value conversion");
            }
            sb.append('#');
            for (int k = 0; k < byteArray.length; ++k) {
                final byte b2 = byteArray[k];
                sb.append(Character.forDigit(0xF & b2 >>> 4, 16));
                sb.append(Character.forDigit(0xF & b2, 16));
            }
        }
        // The whole string, keyword included, is uppercased and then lowercased in Locale.US, and
        // then put through compatibility decomposition with Normalizer.DECOMP_COMPAT before it is
        // returned.
        final String s = new String(sb);
        String string = s.toUpperCase(Locale.US);
        string = string.toLowerCase(Locale.US);
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "toRFC2253CanonicalString:canon", string);
        }
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "toRFC2253CanonicalString", "DONE");
        }
        final String normalize = Normalizer.normalize(string, Normalizer.DECOMP_COMPAT, 0);
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "toRFC2253CanonicalString:normalized", normalize);
        }
        return normalize;
    }
    
    /**
     * The value is quoted when it contains a specialChars character, starts or ends with a space
     * or newline, or has two spaces or newlines in a row between index 1 and length-3. Double
     * quotes and backslashes are escaped in every case, so "a,b" becomes "\"a,b\"". A null string
     * is written as '#' plus uppercase hex of the encoding.
     */
    private String toKeywordValueString(final String s) {
        final StringBuffer sb = new StringBuffer(40);
        sb.append(s);
        sb.append("=");
        try {
            final String valueStr = this.getValueStr();
            if (valueStr != null) {
                boolean b = false;
                final int length = valueStr.length();
                for (int i = 0; i < specialChars.length(); ++i) {
                    if (valueStr.indexOf(specialChars.charAt(i)) != -1) {
                        b = true;
                        break;
                    }
                }
                if (length > 0 && !b && (valueStr.charAt(0) == ' ' || valueStr.charAt(0) == '\n' || valueStr.charAt(length - 1) == ' ' || valueStr.charAt(length - 1) == '\n')) {
                    b = true;
                }
                if (length > 0 && !b) {
                    boolean b2 = false;
                    for (int j = 1; j < length - 2; ++j) {
                        if (valueStr.charAt(j) == ' ' || valueStr.charAt(j) == '\n') {
                            if (b2) {
                                b = true;
                                break;
                            }
                            b2 = true;
                        }
                        else {
                            b2 = false;
                        }
                    }
                }
                if (b) {
                    sb.append('\"');
                }
                for (int k = 0; k < length; ++k) {
                    final char char1 = valueStr.charAt(k);
                    if (char1 == '\"' || char1 == '\\') {
                        sb.append('\\');
                    }
                    sb.append(char1);
                }
                if (b) {
                    sb.append('\"');
                }
            }
            else {
                final byte[] byteArray = this.value.toByteArray();
                sb.append('#');
                for (int l = 0; l < byteArray.length; ++l) {
                    sb.append(hexDigits.charAt(byteArray[l] >> 4 & 0xF));
                    sb.append(hexDigits.charAt(byteArray[l] & 0xF));
                }
            }
        }
        catch (IOException ex) {
            throw new IllegalArgumentException("DER Value conversion");
        }
        return sb.toString();
    }
    
    /**
     * Decodes by tag: 30 as BMP, 12 as UTF-8, 28 as universal string, and every other tag by
     * reading the raw content bytes as UTF-8. The result is cached in valueString.
     */
    private String getValueStr() throws IOException {
        if (this.valueString == null) {
            switch (this.value.getTag()) {
                case 30: {
                    this.valueString = this.value.getBMPStringAsString();
                    break;
                }
                case 12: {
                    this.valueString = DerValue.getUTF8String(this.value.getDataBytes());
                    break;
                }
                case 28: {
                    this.valueString = DerValue.getUniversalString(this.value.getDataBytes());
                    break;
                }
                case 19:
                case 20:
                default: {
                    final byte[] dataBytes = this.value.getDataBytes();
                    this.valueString = new String(dataBytes, "UTF-8");
                    break;
                }
            }
        }
        return this.valueString;
    }
    
    /**
     * Same quoting and escaping as toKeywordValueString, but with no keyword, and the text comes
     * from DerValue.getAsString trimmed; a null string gives '#' plus uppercase hex of the whole
     * encoding.
     */
    public String getValue() {
        final StringBuffer sb = new StringBuffer(30);
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "getValue");
        }
        try {
            final String asString = this.value.getAsString();
            final String trim = (asString == null) ? null : asString.trim();
            if (trim != null) {
                boolean b = false;
                final int length = trim.length();
                for (int i = 0; i < specialChars.length(); ++i) {
                    if (trim.indexOf(specialChars.charAt(i)) != -1) {
                        b = true;
                        break;
                    }
                }
                if (length > 0 && !b && (trim.charAt(0) == ' ' || trim.charAt(0) == '\n' || trim.charAt(length - 1) == ' ' || trim.charAt(length - 1) == '\n')) {
                    b = true;
                }
                if (length > 0 && !b) {
                    boolean b2 = false;
                    for (int j = 1; j < length - 2; ++j) {
                        if (trim.charAt(j) == ' ' || trim.charAt(j) == '\n') {
                            if (b2) {
                                b = true;
                                break;
                            }
                            b2 = true;
                        }
                        else {
                            b2 = false;
                        }
                    }
                }
                if (b) {
                    sb.append('\"');
                }
                for (int k = 0; k < length; ++k) {
                    final char char1 = trim.charAt(k);
                    if (char1 == '\"' || char1 == '\\') {
                        sb.append('\\');
                    }
                    sb.append(char1);
                }
                if (b) {
                    sb.append('\"');
                }
            }
            else {
                final byte[] byteArray = this.value.toByteArray();
                sb.append('#');
                for (int l = 0; l < byteArray.length; ++l) {
                    sb.append(hexDigits.charAt(byteArray[l] >> 4 & 0xF));
                    sb.append(hexDigits.charAt(byteArray[l] & 0xF));
                }
            }
        }
        catch (IOException ex) {
            if (AVA.debug != null) {
                AVA.debug.exception(16384L, AVA.className, "getValue", ex);
            }
            throw new IllegalArgumentException("DER Value conversion");
        }
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "getValue", sb.toString());
        }
        return sb.toString();
    }
    
    public ObjectIdentifier getOID() {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "getOID");
            AVA.debug.exit(16384L, AVA.className, "getOID", this.oid);
        }
        return this.oid;
    }
    
    /**
     * Builds a new DerValue from the value's encoding, so the caller gets a separate object; when
     * value is null, null is returned.
     */
    public DerValue getDerValue() throws IOException {
        if (AVA.debug != null) {
            AVA.debug.entry(16384L, AVA.className, "getDerValue");
        }
        if (this.value != null) {
            final DerValue derValue = new DerValue(this.value.toByteArray());
            if (AVA.debug != null) {
                AVA.debug.exit(16384L, AVA.className, "getDerValue_1", derValue);
            }
            return derValue;
        }
        if (AVA.debug != null) {
            AVA.debug.exit(16384L, AVA.className, "getDerValue_2", this.value);
        }
        return this.value;
    }
}
