package com.evtenia.jzos;

/**
 * Utility functions for working with raw bytes
 */
public class ByteUtil
{
  /**
   * Returns the low order 4 bytes of an int as a byte array in network byte
   * order. Thus, intAsBytes(0xAABBCCDD) returns a byte array containing { 0xAA,
   * 0xBB, 0xCC, 0xDD } in that order.
   * 
   * @param i
   *          the integer whose low order bytes are to be retrieved
   * @return a four byte array containing the low order bytes of the int, in big
   *         endian order (high order bytes first)
   */
  public static byte[] intAsBytes(int i)
  {
    // Each byte is masked after an unsigned shift, so 0xAABBCCDD yields {0xAA, 0xBB, 0xCC, 0xDD},
    // and a negative int still gives all four bytes.
    byte[] bytes = new byte[4];

    bytes[0] = (byte) ((i >>> 24) & 0xff);
    bytes[1] = (byte) ((i >>> 16) & 0xff);
    bytes[2] = (byte) ((i >>> 8) & 0xff);
    bytes[3] = (byte) (i & 0xff);

    return bytes;
  }

  /**
   * Returns an int containing the low order bytes stored in a byte[] This
   * method is the reverse of intAsBytes.
   * 
   * @param bytes
   *          an byte[] to retrieve bytes from. It must be no longer than 4
   *          bytes, and the data must be stored in in network byte order.
   * @return the low order 4 bytes of the array
   */
  public static int bytesAsInt(byte[] bytes)
  {
    // An empty array gives 0, and an array longer than 4 bytes throws.
    return bytesAsInt(bytes, 0, bytes.length);
  }

  /**
   * Returns an int containing the low order bytes from position offset thru
   * (offset + length - 1).
   * 
   * @param bytes
   *          the byte[] array from which to read
   * @param offset
   *          the offset from the beginning of the array from which to read
   * @param length
   *          the number of bytes to read from the array
   * @return the low order 4 bytes of the array
   */
  public static int bytesAsInt(byte[] bytes, int offset, int length)
  {
    // Shorter fields are right-aligned with zero high bytes, so {0x01, 0x02} gives 258 with no
    // sign extension. A zero or negative length gives 0.
    if (length > 4) throw new RuntimeException("Only 4 or fewer bytes can fit into an int");

    int val = 0;

    for (int i = 0; i < length; i++)
    {
      // Masking with 0xff keeps a negative byte from sign-extending over the higher bytes already
      // set.
      val |= ((bytes[offset + length - 1 - i] & 0xff) << (i * 8));
    }

    return val;
  }

  /**
   * Returns the number stored in a packed decimal field. The user should ensure
   * that there is sufficient room to store the packed decimal field within a
   * signed long.
   * 
   * @param bytes
   *          the data bytes
   * @param offset
   *          the offset fro the beginning of the bytes
   * @param length
   *          the length of the packed decimal field
   * @param isSigned
   *          true if the fields is signed
   * @return the number stored in the packed decimal field
   */
  public static long unpackLong(byte[] bytes, int offset, int length, boolean isSigned)
  {
    // Each byte holds two decimal digits, so {0x12, 0x34} unsigned gives 1234. When signed, the
    // low nibble of the last byte is the sign. {0x12, 0x3D} gives -123, because only 0xD and 0xB
    // mark a negative value, and any other sign nibble leaves it positive.
    long val = 0;

    for (int i = 0; i < length; i++)
    {
      int high_digit = ((bytes[offset + i] >>> 4) & 0x0f);
      int low_digit = (bytes[offset + i] & 0x0f);

      if (i == length - 1 && isSigned)
      {
        val = (val * 10) + high_digit;
        if (low_digit == 0x0d || low_digit == 0x0b)
        {
          val = -val;
        }

      }
      else
      {
        val = (val * 100) + (high_digit * 10) + low_digit;
      }
    }
    return val;
  }
}
