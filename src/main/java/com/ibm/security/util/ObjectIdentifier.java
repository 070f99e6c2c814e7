package com.ibm.security.util;

import java.io.IOException;
import java.util.Arrays;

/**
 * An ASN.1 object identifier such as 2.5.4.3, held as its arcs.
 */
public final class ObjectIdentifier
{
    /**
     * Read by DerOutputStream to write the DER content.
     */
    final int[] arcs;

    /**
     * Parses the dotted form, which must hold at least two numbers.
     */
    public ObjectIdentifier(final String dotted) throws IOException {
        // Needs at least two arcs of decimal digits, so "2", "2." and "" all fail.
        if (!dotted.matches("[0-9]+(\\.[0-9]+)+")) {
            throw new IOException("Invalid object identifier: " + dotted);
        }
        final String[] parts = dotted.split("\\.");
        this.arcs = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; ++i) {
                // Leading zeros are dropped: "2.05" stores 2 and 5 and prints as 2.5.
                this.arcs[i] = Integer.parseInt(parts[i]);
            }
        }
        catch (NumberFormatException ex) {
            // An arc past Integer.MAX_VALUE, such as 2147483648, ends up here and is reported like
            // other bad input.
            throw new IOException("Object identifier arc too large: " + dotted, ex);
        }
    }

    public boolean equals(final Object o) {
        return this == o || (o instanceof ObjectIdentifier && Arrays.equals(this.arcs, ((ObjectIdentifier)o).arcs));
    }

    public int hashCode() {
        return Arrays.hashCode(this.arcs);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final int arc : this.arcs) {
            sb.append(sb.length() == 0 ? "" : ".").append(arc);
        }
        return sb.toString();
    }
}
