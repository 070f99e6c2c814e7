/*
 * Maps between attribute keywords and object identifiers for the three text syntaxes, using one
 * fixed table. getOID turns parsed keyword text into an OID and accepts explicit dotted OIDs in
 * any syntax; getKeyword and hasKeyword go the other way, and where the table has nothing for the
 * syntax, getKeyword gives a dotted OID form instead.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Locale;

/**
 * The attribute keywords of AVA's three syntaxes: DEFAULT (1), RFC 1779 (2) and RFC 2253 (3).
 */
final class AVAKeyword
{
    /**
     * Where one OID has two keywords, the first is the one written.
     */
    private static final AVAKeyword[] keywords = {
        new AVAKeyword("CN", X500Name.commonName_oid, true, true),
        new AVAKeyword("C", X500Name.countryName_oid, true, true),
        new AVAKeyword("L", X500Name.localityName_oid, true, true),
        new AVAKeyword("ST", X500Name.stateName_oid, true, true),
        new AVAKeyword("O", X500Name.orgName_oid, true, true),
        new AVAKeyword("OU", X500Name.orgUnitName_oid, true, true),
        new AVAKeyword("STREET", X500Name.streetAddress_oid, true, true),
        new AVAKeyword("DC", X500Name.domainComponent_oid, false, true),
        new AVAKeyword("UID", X500Name.userid_oid, false, true),
        new AVAKeyword("T", X500Name.title_oid, false, false),
        new AVAKeyword("IP", X500Name.ipAddress_oid, false, false),
        new AVAKeyword("EMAILADDRESS", X500Name.emailAddress_oid, false, false),
        new AVAKeyword("SERIALNUMBER", X500Name.serialNumber_oid, false, false),
        new AVAKeyword("POSTALCODE", X500Name.postalCode_oid, false, false),
        new AVAKeyword("DNQ", X500Name.dnQualifier_oid, false, false),
        new AVAKeyword("SURNAME", X500Name.surName_oid, false, false),
        new AVAKeyword("GIVENNAME", X500Name.givenName_oid, false, false),
        new AVAKeyword("INITIALS", X500Name.initials_oid, false, false),
        new AVAKeyword("GENERATION", X500Name.generationQualifier_oid, false, false),
        new AVAKeyword("S", X500Name.stateName_oid, false, false),
        new AVAKeyword("EMAIL", X500Name.emailAddress_oid, false, false)
    };
    private final String keyword;
    private final ObjectIdentifier oid;
    /**
     * True for CN, C, L, ST, O, OU and STREET, the keywords read and written in RFC 1779.
     */
    private final boolean rfc1779;
    /**
     * True for the RFC 1779 set plus DC and UID.
     */
    private final boolean rfc2253;

    private AVAKeyword(final String keyword, final ObjectIdentifier oid, final boolean rfc1779, final boolean rfc2253) {
        this.keyword = keyword;
        this.oid = oid;
        this.rfc1779 = rfc1779;
        this.rfc2253 = rfc2253;
    }

    /**
     * DEFAULT takes every keyword.
     */
    private boolean isIn(final int syntax) {
        // Any syntax value other than DEFAULT and RFC2253 uses the RFC 1779 flag. T under RFC2253
        // has rfc2253 false, so it is not in.
        return syntax == AVA.DEFAULT || (syntax == AVA.RFC2253 ? this.rfc2253 : this.rfc1779);
    }

    /**
     * The keyword is trimmed and matched in any case. "OID." plus a dotted OID, or a keyword
     * starting with a digit, is that OID; any other keyword must belong to the syntax.
     */
    static ObjectIdentifier getOID(final String keyword, final int syntax) throws IOException {
        // Locale.US keeps case mapping apart from the default locale, so "uid" becomes "UID"
        // everywhere.
        final String upper = keyword.trim().toUpperCase(Locale.US);
        if (upper.startsWith("OID.")) {
            // Checked before the table and regardless of syntax, so OID forms work in every
            // syntax; "OID.2" still fails, one arc being too few.
            return new ObjectIdentifier(upper.substring(4));
        }
        if (upper.length() > 0 && upper.charAt(0) >= '0' && upper.charAt(0) <= '9') {
            return new ObjectIdentifier(upper);
        }
        for (final AVAKeyword entry : AVAKeyword.keywords) {
            // Keyword and syntax must both match: S and ST both lead to stateName, but S is only
            // found under DEFAULT.
            if (entry.keyword.equals(upper) && entry.isIn(syntax)) {
                return entry.oid;
            }
        }
        throw new IOException("Invalid keyword \"" + keyword + "\"");
    }

    /**
     * The syntax's keyword, else the dotted OID: bare for RFC 2253, after "OID." otherwise.
     */
    static String getKeyword(final ObjectIdentifier oid, final int syntax) {
        final AVAKeyword entry = find(oid, syntax);
        if (entry != null) {
            return entry.keyword;
        }
        return (syntax == AVA.RFC2253) ? oid.toString() : "OID." + oid;
    }

    static boolean hasKeyword(final ObjectIdentifier oid, final int syntax) {
        return find(oid, syntax) != null;
    }

    /**
     * The first entry of the syntax for oid, or null.
     */
    private static AVAKeyword find(final ObjectIdentifier oid, final int syntax) {
        for (final AVAKeyword entry : AVAKeyword.keywords) {
            // First match in table order, so stateName gives ST and emailAddress gives
            // EMAILADDRESS.
            if (entry.oid.equals(oid) && entry.isIn(syntax)) {
                return entry;
            }
        }
        return null;
    }
}
