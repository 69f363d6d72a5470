package com.evtenia.jzos;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides methods for iterating over the members of a PDS
 */
public class PdsDirectory
{
  private ZFile directory;

  private class PdsDirectoryIterator implements java.util.Iterator
  {
    /**
     * Sized to one 256-byte directory block, matching the blksize the directory is opened with.
     */
    private byte[] cb = new byte[256];
    int pos;
    private int blen;

    public PdsDirectoryIterator()
    {
      // Reads the first block at once. All iterators share one ZFile, so a second iterator
      // continues where the previous one stopped rather than starting over.
      getNextBlock();
    }

    private void getNextBlock()
    {
      try
      {
        // Iterator methods cannot throw IOException, so read failures are wrapped in
        // RuntimeException.
        if (directory.read(cb) == 0) throw new IllegalStateException(
            "Expecting another directory block, but found none");
      }
      catch (IOException ioe)
      {
        throw new RuntimeException(
            "IOException occurred attempting to read next directory block: " + ioe.getMessage());
      }
      // The first two bytes give the used length of the block, counting themselves, so entries
      // start at offset 2.
      blen = ByteUtil.bytesAsInt(cb, 0, 2);
      pos = 2;
    }

    public boolean hasNext()
    {
      // Once pos reaches the used length, allowing for one trailing byte, the next block is read.
      // hasNext can therefore consume a block, and it throws if none remains.
      if (pos + 1 >= blen) getNextBlock();

      // a member name of all 0xFF bytes marks the end of the directory
      for (int i = pos; i < pos + 8; i++)
      {
        if (cb[i] != -1) return true;
      }

      return false;
    }

    public Object next()
    {
      // hasNext may read the next block, so it is called before pos is used.
      if (!hasNext()) throw new java.util.NoSuchElementException();
      MemberInfo mi = new MemberInfo(cb, pos);
      pos += mi.getSizeInBytes();
      return mi;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Stores information about available members within the PDSDirectory.
   * <p>
   * The following statistics are available for members whose user data is 30
   * bytes long:
   * <ul>
   * <li>creationDate - date the member was created</li>
   * <li>modificationDate - date the member was last modified</li>
   * <li>version - version of the last update</li>
   * <li>mod - mod level</li>
   * <li>currentLines- lines in member now</li>
   * <li>initialLines - lines in memeber initially</li>
   * <li>modifiedLines - number of lines modified</li>
   * <li>userid - user id that modified the member</li>
   * </ul>
   */
  public static class MemberInfo
  {
    private String name;
    private byte cByte;
    private byte[] userdata;
    private Statistics statistics;

    public class Statistics
    {
      public int version;
      public int mod;
      public byte flags;
      public Date creationDate;
      public Date modificationDate;
      public int currentLines;
      public int initialLines;
      public int modifiedLines;
      public String userid;

      public Statistics() throws RuntimeException
      {
        byte[] ud = userdata;

        if (ud.length != 30) throw new IllegalStateException("Userdata not 30 bytes long");

        version = ByteUtil.bytesAsInt(ud, 0, 1);
        mod = ByteUtil.bytesAsInt(ud, 1, 1);
        flags = ud[2];
        Calendar cal = Calendar.getInstance();
        cal.clear();

        // Creation date: century byte (0 for 19xx, 1 for 20xx), packed decimal year and day of year

        cal.set(Calendar.YEAR, 1900 + 100 * ud[4] + (int) ByteUtil.unpackLong(ud, 5, 1, false));
        // The day is two packed bytes with a sign nibble, so {0x01, 0x5F} gives day 15.
        cal.set(Calendar.DAY_OF_YEAR, (int) ByteUtil.unpackLong(ud, 6, 2, true));

        creationDate = cal.getTime();

        cal.clear();

        cal.set(Calendar.YEAR, 1900 + 100 * ud[8] + (int) ByteUtil.unpackLong(ud, 9, 1, false));
        cal.set(Calendar.DAY_OF_YEAR, (int) ByteUtil.unpackLong(ud, 10, 2, true));
        cal.set(Calendar.HOUR_OF_DAY, (int) ByteUtil.unpackLong(ud, 12, 1, false));
        cal.set(Calendar.MINUTE, (int) ByteUtil.unpackLong(ud, 13, 1, false));
        // Seconds come from byte 3, which lies before the date fields.
        cal.set(Calendar.SECOND, (int) ByteUtil.unpackLong(ud, 3, 1, false));

        modificationDate = cal.getTime();

        currentLines = ByteUtil.bytesAsInt(ud, 14, 2);
        initialLines = ByteUtil.bytesAsInt(ud, 16, 2);
        modifiedLines = ByteUtil.bytesAsInt(ud, 18, 2);
        // Seven bytes from offset 20, decoded with the platform default charset.
        userid = new String(ud, 20, 7);
      }

      public String toString()
      {
        StringBuffer sb = new StringBuffer();

        sb.append(version);
        sb.append(".");
        sb.append(mod);
        sb.append(" Created: ");
        sb.append(creationDate);
        sb.append(" Last Modified: ");
        sb.append(modificationDate);
        sb.append(" Current Lines: ");
        sb.append(currentLines);
        sb.append(" Intial Lines: ");
        sb.append(initialLines);
        sb.append(" Modified Lines: ");
        sb.append(modifiedLines);
        sb.append(" Userid: ");
        sb.append(userid);

        return sb.toString();
      }
    }

    public MemberInfo(byte[] bytes, int offset)
    {
      // 8-byte member name, decoded with the platform default charset and not trimmed.
      name = new String(bytes, offset, 8);
      // Byte 11 holds the alias bit (0x80) and, in its low five bits, the user data length in
      // halfwords. 0x0F gives 30 bytes and an entry size of 42.
      cByte = bytes[offset + 11];

      int userDataLen = (cByte & 0x1f) * 2;

      userdata = new byte[userDataLen];

      for (int i = 0; i < userDataLen; i++)
      {
        userdata[i] = bytes[offset + 12 + i];
      }

      try
      {
        // Statistics exist only for 30-byte user data. Any other length leaves statistics null.
        statistics = new Statistics();
      }
      catch (IllegalStateException ise)
      {
        statistics = null;
      }
    }

    public boolean isAlias()
    {
      if ((cByte & 0x80) != 0)
        return true;
      else
        return false;
    }

    public int getSizeInBytes()
    {
      return 12 + userdata.length;
    }

    public byte[] getUserData()
    {
      return userdata;
    }

    public Statistics getStatistics()
    {
      return statistics;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer(name);

      if (statistics != null)
      {
        sb.append(" ");
        sb.append(statistics.toString());
      }

      return sb.toString();
    }
  }

  public PdsDirectory(String pdsName) throws IOException
  {
    // Record mode with 256-byte blocks, matching the block buffer in PdsDirectoryIterator.
    directory = new ZFile(pdsName, "rb,recfm=u,type=record,blksize=256");

    // Only names whose dsorg is reported as "PDSdir" are accepted; another is closed again.
    if (!directory.getDsorg().equals("PDSdir"))
    {
      directory.close();
      throw new IOException("The name " + pdsName + " does not represent a PDS Directory");
    }
  }

  public void close() throws IOException
  {
    directory.close();
  }

  public java.util.Iterator iterator()
  {
    return new PdsDirectoryIterator();
  }
}
