/*
 * Offers a three-argument normalize that forwards the string and form to java.text.Normalizer, so
 * DECOMP_COMPAT gives standard NFKD results.
 */
package com.ibm.security.util.text;

/**
 * Unicode normalization, handed on to java.text.Normalizer.
 */
public final class Normalizer
{
    /**
     * Compatibility decomposition (NFKD).
     */
    public static final java.text.Normalizer.Form DECOMP_COMPAT = java.text.Normalizer.Form.NFKD;

    /**
     * The options are not used.
     */
    public static String normalize(final String s, final java.text.Normalizer.Form form, final int options) {
        return java.text.Normalizer.normalize(s, form);
    }
}
