package com.evtenia.jzos;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * An OutputStream which can perform byte-by-byte translation of
 * all bytes which are written to it.  If the OutputStream is not
 * active, the byte translation is not performed and each byte is
 * immediately passed through to the inherited PrintStream.
 *
 * The inherited PrintStream's internal mechanisms for writing a
 * String via the print or println methods are intercepted and
 * translated through an OutputStreamWriter/BufferedWriter pair
 * using the specified encoding.
 */
public class TranscodingPrintStream
    extends PrintStream
{
    /**
     * Transcoding happens only when active is set and a table was built; isActive checks both.
     */
    private boolean active = true;
    private byte[] translateTable;
    /**
     * Reused for translated bulk writes. It grows on demand and never shrinks.
     */
    private byte[] translateBuffer = new byte[8092];

    /**
     * super must run first. initializeEncoding then replaces the inherited text writers, and it
     * throws RuntimeException for an unsupported encoding, so no stream is returned.
     */
    public TranscodingPrintStream(OutputStream out,
                                  boolean autoFlush,
                                  String encoding,
                                  boolean enable)
    {
        super(out, autoFlush);
        active = enable;
        initializeEncoding(out, encoding);
    }

    /**
     * Creates a TranscodingPrintStream with transcoding enabled.
     */
    public TranscodingPrintStream(OutputStream out, boolean autoFlush, String encoding)
    {
        this(out, autoFlush, encoding, true);
    }

    private void initializeEncoding(OutputStream out, String encoding)
    {
        OutputStreamWriter osw = null;

        // Apply the requested encoding to the PrintStream via a
        // construct of Writers and Streams.
        // A side-effect of this is that we test that the new
        // encoding is supported, since the OutputStreamWriter
        // throws UnsupportedEncodingException otherwise.
        try {
            osw = new OutputStreamWriter(out, encoding);
            if (this.active) {
                // Build a 256-entry table which translates each byte of
                // the default encoding to the new encoding.  If both
                // encodings are identical no table is needed; if the new
                // encoding does not map to exactly 256 bytes (double byte
                // characters) transcoding is disabled.
                byte[] identityMap = new byte[256];
                for (int i = 0; i < identityMap.length; i++) {
                    identityMap[i] = (byte)i;
                }
                // If all 256 byte values decode the same way in both encodings, they agree byte
                // for byte. No table is built, isActive stays false and bytes pass through
                // untranslated.
                if (new String(identityMap).equals(new String(identityMap,encoding))) {
                    this.translateTable = null;
                } else {
                    // Entry i holds the bytes that encoding gives for the character the default
                    // encoding decodes from byte i.
                    this.translateTable = new String(identityMap).getBytes(encoding);
                    if (this.translateTable.length != identityMap.length) {
                        this.translateTable = null;
                        ZUtil.wto("JZOS - Both the default file.encoding and the encoding " +
                            encoding + " must be single byte encodings; output transcoding is disabled",
                                32, 16384);
                    }
                }
            }
        }
        catch (UnsupportedEncodingException ex) {
            ZUtil.wto("JZOS - The encoding " + encoding + " is not supported: " + ex.toString(),
                    32, 16384);
            throw new RuntimeException("The encoding " + encoding + " is not supported: " + ex.toString());
        }

        // Replace the PrintStream's internal writers so that print/println
        // use the requested encoding
        BufferedWriter bw = new BufferedWriter(osw);
        // osw wraps out, not this stream, so print and println text is encoded once by osw and
        // never passes through the byte translation in write.
        ZUtil.setObjectField(this, osw, "charOut", "Ljava/io/OutputStreamWriter;");
        ZUtil.setObjectField(this, bw, "textOut", "Ljava/io/BufferedWriter;");
    }

    public void write(int b)
    {
        if (isActive()) {
            // Masking turns negative byte values into table indexes 0..255.
            super.write(this.translateTable[b & 0xff] & 0xff);
        } else {
            super.write(b);
        }
    }

    public void write (byte[] buf, int off, int len)
    {
        if (isActive()) {
            writeTranslatedBytes(buf, off, len);
        } else {
            super.write(buf, off, len);
        }
    }

    /**
     * Synchronized because every caller shares translateBuffer. A 10000-byte write replaces the
     * 8092-byte buffer with one of 12500 bytes.
     */
    private synchronized void writeTranslatedBytes(byte[] buf, int off, int len)
    {
        if (len > this.translateBuffer.length) {
            this.translateBuffer = new byte[len*5/4];
        }
        for (int i = 0; i < len; i++) {
            this.translateBuffer[i] = this.translateTable[buf[i+off] & 0xff];
        }
        super.write(this.translateBuffer, 0, len);
    }

    public boolean isActive()
    {
        if (this.active && this.translateTable != null)
            return true;
        else
            return false;
    }

    /**
     * Sets the activation state. When false, bytes are passed through untranslated to the
     * inherited PrintStream. The stream is active by default.
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }
}
