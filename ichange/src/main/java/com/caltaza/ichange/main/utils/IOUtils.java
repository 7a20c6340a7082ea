package com.caltaza.ichange.main.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils
{
    /**
     * Reads up to max bytes; the array is shorter only at the end of the stream, and empty there.
     */
    public static byte[] readByteArray(InputStream in, int max) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With max 0 nothing is read and an empty array is returned.
        byte[] buffer = new byte[Math.min(max, 8192)];
        int n;
        // Each read asks only for what is still allowed, so no bytes past max are taken from the
        // stream.
        while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
