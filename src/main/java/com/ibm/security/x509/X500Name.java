/*
 * Builds the standard attribute OIDs once, at class initialization, as shared constants that
 * AVAKeyword's table compares against. ObjectIdentifier's constructor throws a checked
 * IOException, so each constant goes through oid, which turns a failure into
 * ExceptionInInitializerError; only a malformed literal here could cause one. intern maps any
 * equal OID to its constant, so code holding interned values reuses one instance per attribute.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * The object identifiers of X.500 name attributes.
 */
public final class X500Name
{
    public static final ObjectIdentifier commonName_oid = oid("2.5.4.3");
    public static final ObjectIdentifier surName_oid = oid("2.5.4.4");
    public static final ObjectIdentifier serialNumber_oid = oid("2.5.4.5");
    public static final ObjectIdentifier countryName_oid = oid("2.5.4.6");
    public static final ObjectIdentifier localityName_oid = oid("2.5.4.7");
    public static final ObjectIdentifier stateName_oid = oid("2.5.4.8");
    public static final ObjectIdentifier streetAddress_oid = oid("2.5.4.9");
    public static final ObjectIdentifier orgName_oid = oid("2.5.4.10");
    public static final ObjectIdentifier orgUnitName_oid = oid("2.5.4.11");
    public static final ObjectIdentifier title_oid = oid("2.5.4.12");
    public static final ObjectIdentifier postalCode_oid = oid("2.5.4.17");
    public static final ObjectIdentifier givenName_oid = oid("2.5.4.42");
    public static final ObjectIdentifier initials_oid = oid("2.5.4.43");
    public static final ObjectIdentifier generationQualifier_oid = oid("2.5.4.44");
    public static final ObjectIdentifier dnQualifier_oid = oid("2.5.4.46");
    public static final ObjectIdentifier emailAddress_oid = oid("1.2.840.113549.1.9.1");
    public static final ObjectIdentifier ipAddress_oid = oid("1.3.6.1.4.1.42.2.11.2.1");
    public static final ObjectIdentifier userid_oid = oid("0.9.2342.19200300.100.1.1");
    public static final ObjectIdentifier domainComponent_oid = oid("0.9.2342.19200300.100.1.25");
    /**
     * Must stay after the constants: static fields initialize in text order, so placed earlier
     * this array would hold nulls.
     */
    private static final ObjectIdentifier[] internTable = {
        commonName_oid, surName_oid, serialNumber_oid, countryName_oid, localityName_oid, stateName_oid,
        streetAddress_oid, orgName_oid, orgUnitName_oid, title_oid, postalCode_oid, givenName_oid, initials_oid,
        generationQualifier_oid, dnQualifier_oid, emailAddress_oid, ipAddress_oid, userid_oid, domainComponent_oid
    };

    /**
     * Static initializers may not throw IOException; the error below stops class loading instead.
     */
    private static ObjectIdentifier oid(final String dotted) {
        try {
            return new ObjectIdentifier(dotted);
        }
        catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * The constant equal to oid, else oid itself.
     */
    static ObjectIdentifier intern(final ObjectIdentifier oid) {
        // Compares by value through ObjectIdentifier.equals, scanning the 19 entries in order.
        for (final ObjectIdentifier known : X500Name.internTable) {
            if (known.equals(oid)) {
                return known;
            }
        }
        // An unknown OID comes back as the same object, not a copy.
        return oid;
    }
}
