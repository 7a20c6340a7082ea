package com.caltaza.ichange.main.utils;

import java.io.ByteArrayInputStream;

/**
 * An in-memory stream: what is written to it can then be read from it.
 */
public class ByteArrayBufferedInputStream extends ByteArrayInputStream
{
    public ByteArrayBufferedInputStream()
    {
        super(new byte[0]);
    }

    public synchronized void write(byte[] b, int off, int len)
    {
        if (count + len > buf.length)
        {
            // Doubles the buffer or grows it to the exact need, whichever is larger: 8 bytes in a
            // 10-byte buffer plus 5 more grows it to 20.
            byte[] larger = new byte[Math.max(buf.length * 2, count + len)];
            System.arraycopy(buf, 0, larger, 0, count);
            buf = larger;
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void flush()
    {
    }

    public synchronized int getSize()
    {
        return count;
    }
}
