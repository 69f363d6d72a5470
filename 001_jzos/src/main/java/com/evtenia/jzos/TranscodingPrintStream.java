package com.evtenia.jzos;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Provides functionality to convert a PrintStream containing a single byte
 * encoding to another encoding. This class exists specifically to handle
 * System.out and System.err encoding required by WebSphere produced on Mainframes. This facility is not
 * otherwise stable, and is not intended for general use.
 */
public class TranscodingPrintStream extends PrintStream
{
  private boolean active = true;

  private byte[] translateTable;
  /**
   * Scratch buffer used by writeTranslatedBytes, which is synchronized because the buffer is
   * shared.
   */
  private byte[] translateBuffer = new byte[8092];

  /**
   * Create a new TranscodingPrintSTream
   * 
   * @param out
   *          the underlying output stream to which characters are written
   * @param autoFlush
   *          a boolean; if true, the output buffer will be flushed whenever a
   *          byte array is written, one of the <code>println</code> methods is
   *          invoked, or a newline character or byte (<code>'\n'</code>) is
   *          written
   * @param encoding
   *          the encoding used by the underlying stream
   */
  public TranscodingPrintStream(OutputStream out, boolean autoFlush, String encoding)
  {
    super(out, autoFlush);

    initializeEncoding(out, encoding);
  }

  // set up the translate table, as well as the appropriate fields in PrintStream
  private void initializeEncoding(OutputStream out, String encoding)
  {
    OutputStreamWriter osw = null;

    try
    {
      osw = new OutputStreamWriter(out, encoding);

      // attempts to encode an identity map of all 256 byte values in single byte
      // form, and creates a byte translation map if necessary
      byte[] indentityMap = new byte[256];

      for (int i = 0; i < indentityMap.length; i++)
      {
        indentityMap[i] = (byte) i;
      }

      // Decodes all 256 byte values with both the default charset and the target encoding. If both
      // agree, no table is built and isActive stays false.
      if (new String(indentityMap).equals(new String(indentityMap, encoding)))
      {
        translateTable = null;
      }
      else
      {
        // values are reversed so that indexing can be used in lieu of hashing
        translateTable = (new String(indentityMap)).getBytes(encoding);

        // Index i now holds the target byte for the character that the default charset maps byte i
        // to, so translating costs one lookup per byte. This holds only if both encodings are
        // single byte.
        if (translateTable.length != indentityMap.length) throw new UnsupportedEncodingException(
            "Both the default encoding and the encoding " + encoding
              + " must be single byte encodings");
      }
    }
    catch (java.io.UnsupportedEncodingException oee)
    {
      throw new RuntimeException("The encoding " + encoding + " is not supported: "
        + oee.toString());
    }

    // set up the parent OutputStreamWriter object to handle overridden methods when needed

    BufferedWriter bw = new BufferedWriter(osw);

    // Replaces PrintStream's own writer fields so that printed characters are encoded through the
    // target encoding, not the default.
    ZUtil.setObjectField(this, osw, "charOut", "Ljava/io/OutputStreamWriter;");
    ZUtil.setObjectField(this, bw, "textOut", "Ljava/io/BufferedWriter;");
  }

  public void write(int b)
  {
    // Only the low eight bits of b index the table.
    if (isActive())
      super.write(translateTable[b & 0xff] & 0xff);
    else
      super.write(b);
  }

  public void write(byte[] buf, int off, int len)
  {
    if (isActive())
      writeTranslatedBytes(buf, off, len);
    else
      super.write(buf, off, len);
  }

  // translates bytes in write style and then sends to PrintStream for
  // processing

  private synchronized void writeTranslatedBytes(byte[] buf, int off, int len)
  {
    // A 10000-byte write grows the buffer to 12500 bytes.
    if (len > translateBuffer.length)
    {
      // over size the array by a bit to prevent lots of reallocation
      translateBuffer = new byte[len * 5 / 4];
    }

    for (int i = 0; i < len; i++)
    {
      translateBuffer[i] = translateTable[buf[i + off] & 0xff];
    }

    super.write(translateBuffer, 0, len);
  }

  /**
   * Returns true if the TranscodingPrintStream is set to convert to its
   * configured encoding, and a translation is needed for that encoding.
   * 
   * @return true if written bytes are translated
   */
  public boolean isActive()
  {
    // Inactive when no table was needed, whatever setActive was given.
    if (active && translateTable != null)
      return true;
    else
      return false;
  }

  /**
   * Sets the activation state of the PrintStream. If active is set to true, the
   * TranscodingPrintStream will convert bytes to its configured encoding
   * assuming one was set. If false, then bytes are passed through directly
   * to the parent PrintStream for handling. The stream is active by default.
   * 
   * @param active
   *          activation state of this TranscodingPrintStream
   */
  public void setActive(boolean active)
  {
    this.active = active;
  }

}
