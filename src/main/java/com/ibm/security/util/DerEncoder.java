/*
 * Lets a type write its complete DER encoding to any OutputStream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes its own DER encoding.
 */
public interface DerEncoder
{
    void derEncode(final OutputStream outputStream) throws IOException;
}
