/*
 * Checks FileFactory on ordinary files. A writer and reader pair must carry two UTF-16 lines, one
 * with a non-ASCII character, back unchanged. Byte streams must keep 0xff intact. A null name must
 * be refused with IllegalArgumentException. setUp gives each test a fresh temporary file that is
 * removed when the JVM exits.
 */
package com.evtenia.jzos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class FileFactoryTest extends TestCase
{
    private String path;

    protected void setUp() throws Exception {
        File file = File.createTempFile("factory", ".txt");
        file.deleteOnExit();
        path = file.getPath();
    }

    public void testWriterThenReaderOnPlainFile() throws Exception {
        BufferedWriter writer = FileFactory.newBufferedWriter(path, "UTF-16");
        writer.write("first line\nzweite Zeile \u00e4\n");
        writer.close();
        // The reader is given the same UTF-16 encoding the writer used, so both lines decode
        // unchanged.
        BufferedReader reader = FileFactory.newBufferedReader(path, "UTF-16", 16);
        assertEquals("first line", reader.readLine());
        assertEquals("zweite Zeile \u00e4", reader.readLine());
        assertNull(reader.readLine());
        reader.close();
    }

    public void testStreamsOnPlainFile() throws Exception {
        OutputStream out = FileFactory.newBufferedOutputStream(path);
        out.write(new byte[] { 1, 2, (byte)0xff });
        out.close();
        InputStream in = FileFactory.newInputStream(path);
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        // The stream returns 0xff as 255 rather than -1, so end of file can still be told apart
        // from a 0xff byte.
        assertEquals(0xff, in.read());
        assertEquals(-1, in.read());
        in.close();
    }

    public void testNullNameThrows() throws Exception {
        try {
            // Both the reader factory and the output stream factory must reject a null name.
            FileFactory.newBufferedReader(null);
            fail("a null name should be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            FileFactory.newOutputStream(null);
            fail("a null name should be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
