/*
 * Runs a command-line demonstration: for each argument it builds an AVA from the default text
 * syntax, has it write its DER into a fresh DerOutputStream, prints the text forms and hex, then
 * reads the same bytes back through a DerInputStream to compare with the original. Any exception
 * ends the whole run, so later arguments are not processed.
 */
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AVA;

import java.util.HexFormat;

/**
 * Parses each argument as an AVA and prints its text forms, its DER encoding and whether that
 * encoding decodes to an equal AVA.
 */
public class AvaExample
{
    public static void main(final String[] args) throws Exception {
        for (final String arg : args) {
            final AVA ava = new AVA(arg);
            final DerOutputStream out = new DerOutputStream();
            ava.encode(out);
            // Taken once and used for both the hex output and the decode below.
            final byte[] encoding = out.toByteArray();
            System.out.println(arg);
            System.out.println("  toString:                  " + ava);
            System.out.println("  toRFC1779String:           " + ava.toRFC1779String());
            System.out.println("  toRFC2253String:           " + ava.toRFC2253String());
            System.out.println("  toRFC2253CanonicalString:  " + ava.toRFC2253CanonicalString());
            System.out.println("  DER:                       " + HexFormat.of().formatHex(encoding));
            System.out.println("  decoded equals:            " + new AVA(new DerInputStream(encoding)).equals(ava));
        }
    }
}
