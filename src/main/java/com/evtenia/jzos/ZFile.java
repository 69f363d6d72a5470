package com.evtenia.jzos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Provides for open/read/write access to Z and OMVS files
 * which are not directly available through the Java I/O APIs
 * 
 * <p>The ZFile class supports I/O operations for MVS datasets
 * and files, and HFS files.
 */
public class ZFile {

    /**
     * Code page names used where an encoding is needed. ZUtil takes the EBCDIC one as its initial
     * default platform encoding.
     */
    public static String DEFAULT_EBCDIC_CODE_PAGE = "Cp1047";
    public static String DEFAULT_ASCII_CODE_PAGE = "ISO8859-1";

    public static int LOCATE_RBA_EQ = 0;  // Locate VSAM by RBA Equal to
    public static int LOCATE_KEY_FIRST = 1; // Locate VSAM First Record
    public static int LOCATE_KEY_LAST = 2;  // Locate VSAM Last Record
    public static int LOCATE_KEY_EQ = 3;  // Locate VSAM by Key Equal to
    public static int LOCATE_KEY_EQ_BWD = 4; // Locate VSAM by Key Equal to Record, Moving backwards
    public static int LOCATE_KEY_GE = 5;  // Locate VSAM by Key Greater than or Equal to
    public static int LOCATE_RBA_EQ_BWD = 6; // Locate VSAM by RBA Equal to Record, Moving Backwards

    /**
     * Origin values for seek: start of file, current position, end of file.
     */
    public static int SEEK_SET = 0;
    public static int SEEK_CUR = 1;
    public static int SEEK_END = 2;

    private String name;
    private String options;
    /**
     * Native handle from fopen. 0 means no open file, and every instance method that needs the
     * handle goes through getHFileInfo, which rejects 0.
     */
    private long hFileInfo;

    /**
     * Picks the native library by java.version prefix. For example, "1.4.2" loads jzos14, and
     * anything not starting with 1.3 or 1.4 loads jzos50. It runs before any native method of this
     * class can be called.
     */
    static
    {
        // We do a simplistic Java Major Version check here to choose
        // which JZOS Native Library to load.
        if (System.getProperty("java.version").startsWith("1.3"))
            System.loadLibrary("jzos13");
        else if (System.getProperty("java.version").startsWith("1.4"))
            System.loadLibrary("jzos14");
        else
            System.loadLibrary("jzos50");
        // ZUtil's initializer hands the jzos.logging property to the native library.
        ZUtil.getDefaultPlatformEncoding();
    }

    public static native void bpxwdyn(String command)
            throws RcException;

    /**
     * Delete an MVS dataset
     *
     * @param datasetName the name of the dataset to delete
     */
    public static void deleteDatatset(String datasetName)
            throws ZFileException
    {
        // Checked up front because getFullyQualifiedDSN dereferences the name.
        if (datasetName == null)
            throw new NullPointerException("dataset name to delete may not be null");

        // The permission is checked only when a SecurityManager is installed, and always before
        // the native call.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new JzosPermission("zfile.all"));

        // The name is fully qualified, then wrapped. For example, 'A.B' becomes //'A.B', and
        // TEST.JCL for user SOMEONE becomes //'SOMEONE.TEST.JCL'.
        fremove("//'" + getFullyQualifiedDSN(datasetName) + "'");
    }

    /**
     * Rename an MVS dataset
     *
     * @param oldDatasetName the current name of the dataset
     * @param newDatasetName the new name for the dataset
     */
    public static void renameDatatset(String oldDatasetName,
                                      String newDatasetName)
            throws ZFileException
    {
        if (oldDatasetName == null || newDatasetName == null)
            throw new NullPointerException("dataset names to rename may not be null");

        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new JzosPermission("zfile.all"));

        frename("//'" + getFullyQualifiedDSN(oldDatasetName) + "'",
                "//'" + getFullyQualifiedDSN(newDatasetName) + "'");
    }

    /**
     * Checks for the existence of the named MVS DD Statement
     *
     * @param ddName the MVS DD Statement to look for
     * @return <code>true</code> if the named DD Statement is allocated
     */
    public static native boolean ddExists(String ddName)
            throws ZFileException;

    /**
     * Checks for the existence of the named standard MVS dataset.
     * If the dataset has been migrated (volume <code>MIGRAT</code>),
     * <code>true</code> is returned.
     *
     * @param dsn the name of the dataset as a quoted fully qualified 
     *            dataset name (i.e. <code>'SYS1.PROCLIB'</code>),
     *            or an unquoted dataset name to be pre-pended with
     *            the current user name as the dataset qualifier (i.e.
     *            <code>SOMEONE.TEST.JCL</code>)
     * @return <code>true</code> if the named dataset exists
     */
    public static boolean dsExists(String dsn)
            throws ZFileException
    {
        // Qualifying first gives getVolumeList and readDSCB the same full name; for example,
        // 'SYS1.PROCLIB' becomes SYS1.PROCLIB.
        dsn = getFullyQualifiedDSN(dsn);
        String[] volumes = getVolumeList(dsn);
        if (volumes.length == 0)
            // Dataset does not exist
            return false;

        // Only the DSCB on the first listed volume is read.
        String volume = volumes[0];
        // A migrated dataset is reported present without reading any DSCB.
        if (volume.equals("MIGRAT"))
            // Dataset appears to have been migrated
            return true;

        // Read the DSCB for the named dataset on the primary volume.
        return readDSCB(dsn, volume, new byte[140]);
    }

    /**
     * Checks for the existence of the named OMVS file
     *
     * @param path the path name of an OMVS (HFS) file
     * @return <code>true</code> if the named file exists
     */
    public static native boolean hfsExists(String path)
            throws ZFileException;

    /**
     * Checks for the existence of the named OMVS file or
     * standard MVS dataset.
     *
     * @param filename the name of an OMVS (HFS) file,
     *                 MVS dataset, or DD Statement name.
     * @see hfsExists
     * @see dsExists
     * @return <code>true</code> if the named file exists
     */
    public static boolean exists(String filename)
            throws ZFileException
    {
        // A null filename fails here with NullPointerException. The DD prefix test ignores case,
        // but the DD name keeps its case, so "//dd: sysin" checks DD sysin.
        String upperFilename = filename.toUpperCase();

        if (upperFilename.startsWith("//DD:") ||
            upperFilename.startsWith("DD:")) {
            String ddname = filename.substring(filename.indexOf(':') + 1).trim();
            return ddExists(ddname);
        }

        // Exactly two leading slashes mean a dataset, so "//'SYS1.PROCLIB'" passes
        // "'SYS1.PROCLIB'" on. "///u/x" falls through to the HFS check.
        if (filename.startsWith("//") && !filename.startsWith("///")) {
            String dsn = filename.substring(2);
            return dsExists(dsn);
        }

        // Otherwise treat it as an HFS path
        return hfsExists(filename);
    }

    /**
     * Ensures that a dataset name is fully qualified.  The quotes
     * are stripped if the name is surrounded by single quotes
     * <code>''</code>; otherwise the current user name is used as
     * a prefix.
     * If the current user cannot be retrieved a RuntimeException
     * is thrown.
     */
    public static String getFullyQualifiedDSN(String dsn)
    {
        // An empty name throws StringIndexOutOfBoundsException here. A leading quote drops the
        // first and last characters.
        if (dsn.charAt(0) == '\'')
            // Strip the quotes and return
            dsn = dsn.substring(1, dsn.length()-1);
        else {
            // For example, TEST.JCL for user SOMEONE becomes SOMEONE.TEST.JCL. A failed user
            // lookup becomes an unchecked RuntimeException, so callers need not declare
            // RcException.
            try {
                // Pre-pend the dataset with the current user-id
                dsn = ZUtil.getCurrentUser() + "." + dsn;
            } catch (RcException rc) {
                throw new RuntimeException("Could not retrieve MVS_USERID " + rc.toString());
            }
        }

        return dsn;
    }

    public static String[] getVolumeList(String dsn)
            throws ZFileException
    {
        // locateDSN fills this buffer with a two-byte volume count followed by one 12-byte entry
        // per volume.
        byte[] volBuf = new byte[265];
        if (locateDSN(dsn, volBuf)) {
            // The dataset was found
            int volCount = ByteUtil.bytesAsInt(volBuf, 0, 2);
            String[] volumes = new String[volCount];
            int j = 2;  // skip the position of the volume count
            for (int i = 0; i < volCount; i++) {
                try {
                    // Each 12-byte entry holds the volume serial at offset 4
                    String volser = new String(volBuf, j+4, 6, "Cp1047");
                    // Serials are decoded as Cp1047 and trimmed of padding.
                    volumes[i] = volser.trim();
                    // Entry i starts at byte 2 + 12*i, so its serial occupies bytes 6 + 12*i
                    // through 11 + 12*i; the second serial is bytes 18..23.
                    j += 12;
                } catch (UnsupportedEncodingException uce) {
                    // A missing Cp1047 charset surfaces as an unchecked exception.
                    throw new RuntimeException(uce.toString());
                }
            }
            return volumes;
        } else {
            // The dataset does not exist; return an empty volume array.
            return new String[0];
        }
    }

    public static native boolean locateDSN(String dsn, byte[] buffer)
            throws ZFileException;

    public static native boolean readDSCB(String dsn, String volume, byte[] buffer)
            throws ZFileException;

    private static native void fremove(String path)
            throws ZFileException;

    private static native void frename(String oldPath, String newPath)
            throws ZFileException;

    public ZFile(String name, String options)
            throws ZFileException
    {
        this.name = name;
        this.options = options;

        // The permission is checked before fopen, so a denied caller never opens the file.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new JzosPermission("zfile.all"));
        this.hFileInfo = fopen(name,options);
    }

    public int getBlksize()
            throws ZFileException
    {
        return getBlksize(getHFileInfo());
    }

    public long getByteCount()
            throws ZFileException
    {
        return getByteCount(getHFileInfo());
    }

    public String getDsorg()
            throws ZFileException
    {
        return getDsorg(getHFileInfo());
    }

    public byte[] getPos()
            throws ZFileException
    {
        return fgetpos(getHFileInfo());
    }

    public String getFilename()
    {
        return this.name;
    }

    public String getOptions()
    {
        return this.options;
    }

    public InputStream getInputStream()
    {
        // Each stream reads through this ZFile's current handle. Closing the stream closes this
        // ZFile.
        return new InputStream()
        {
            public int read()
                    throws IOException
            {
                byte[] b = new byte[1];
                int count = read(b, 0, 1);
                // A count of 0 or less is reported as end of stream. Otherwise the byte is
                // returned unsigned, in 0..255.
                if (count <= 0)
                    return -1;
                return b[0] & 0xff;
            }
            public int read(byte[] b, int off, int len)
                    throws IOException
            {
                try {
                    return ZFile.this.read(b,off,len);
                } catch (ZFileException zfe) {
                    // The ZFileException text is carried into the IOException; the original
                    // exception object is not attached.
                    throw new IOException(zfe.toString());
                }
            }
            public void close()
                    throws IOException
            {
                ZFile.this.close();
            }
        };
    }

    public int getLrecl()
            throws ZFileException
    {
        return getLrecl(getHFileInfo());
    }

    public OutputStream getOutputStream()
    {
        // flush writes this ZFile's data out, and close closes this ZFile.
        return new OutputStream()
        {
            public void write(int b)
                    throws IOException
            {
                byte[] bytes = new byte[1];
                // Only the low 8 bits of b are written.
                bytes[0] = (byte)b;
                write(bytes);
            }
            public void write(byte[] b)
                    throws IOException
            {
                write(b,0,b.length);
            }
            public void write(byte[] b, int off, int len)
                    throws IOException
            {
                try {
                    ZFile.this.write(b,off,len);
                } catch (ZFileException zfe) {
                    throw new IOException(zfe.toString());
                }
            }
            public void flush()
                    throws IOException
            {
                ZFile.this.flush();
            }
            public void close()
                    throws IOException
            {
                ZFile.this.close();
            }
        };
    }

    public String getRecfm()
            throws ZFileException
    {
        return getRecfm(getHFileInfo());
    }

    public long getRecordCount()
            throws ZFileException
    {
        return getRecordCount(getHFileInfo());
    }

    public String getVsamType()
            throws ZFileException
    {
        return getVsamType(getHFileInfo());
    }

    public void close()
            throws ZFileException
    {
        // The handle is cleared even when fclose throws, so the native close is never retried. Any
        // later call, including another close, throws IllegalStateException.
        try {
            fclose(getHFileInfo());
        } finally {
            this.hFileInfo = 0;
        }
    }

    public void flush()
            throws ZFileException
    {
        fflush(getHFileInfo());
    }

    public void locate(int recordNumber, int options)
            throws ZFileException
    {
        // The record number is converted to key bytes by ByteUtil. options takes a LOCATE_* value.
        byte[] key = ByteUtil.intAsBytes(recordNumber);
        locate(key,options);
    }

    public void locate(byte[] key, int options)
            throws ZFileException
    {
        flocate(getHFileInfo(), key, options);
    }

    public int read(byte[] buf)
            throws ZFileException
    {
        return fread(getHFileInfo(), buf, 0, buf.length);
    }

    public int read(byte[] buf,int offset,int len)
            throws ZFileException
    {
        return fread(getHFileInfo(), buf, offset, len);
    }

    public void reopen(String options)
            throws ZFileException
    {
        freopen(getHFileInfo(), options);
    }

    public void rewind()
            throws ZFileException
    {
        rewind(getHFileInfo());
    }

    public void seek(long offset, int origin)
            throws ZFileException
    {
        // origin takes SEEK_SET, SEEK_CUR or SEEK_END.
        fseeko(getHFileInfo(), offset, origin);
    }

    public void setPos(byte[] position)
            throws ZFileException
    {
        fsetpos(getHFileInfo(), position);
    }

    public long tell()
            throws ZFileException
    {
        return ftello(getHFileInfo());
    }

    public int update(byte[] buf, int size)
            throws ZFileException
    {
        return fupdate(getHFileInfo(), buf, size);
    }

    public void delrec()
            throws ZFileException
    {
        fdelrec(getHFileInfo());
    }

    public void write(byte[] buf)
            throws ZFileException
    {
        fwrite(getHFileInfo(), buf, 0, buf.length);
    }

    public void write(byte[] buf, int offset, int len)
            throws ZFileException
    {
        fwrite(getHFileInfo(), buf, offset, len);
    }

    private long getHFileInfo()
            throws IllegalStateException
    {
        // Zero is both the never-opened state and the closed state.
        if (this.hFileInfo == 0)
            throw new IllegalStateException("There is no native file information");
        else
            return this.hFileInfo;
    }

    /**
     * Every native below receives a handle that getHFileInfo has already checked is nonzero.
     */
    private native void fclose(long handle)
            throws ZFileException;

    private native void fflush(long handle)
            throws ZFileException;

    private native byte[] fgetpos(long handle)
            throws ZFileException;

    private native void flocate(long handle, byte[] key, int options)
            throws ZFileException;

    private native long fopen(String filename, String options)
            throws ZFileException;

    private native int fread(long handle, byte[] buf, int offset, int len)
            throws ZFileException;

    private native void freopen(long handle, String options)
            throws ZFileException;

    private native void rewind(long handle)
            throws ZFileException;

    private native void fseeko(long handle, long offset, int origin)
            throws ZFileException;

    private native void fsetpos(long handle, byte[] position)
            throws ZFileException;

    private native long ftello(long handle)
            throws ZFileException;

    private native int fupdate(long handle, byte[] buf, int size)
            throws ZFileException;

    private native void fdelrec(long handle)
            throws ZFileException;

    private native void fwrite(long handle, byte[] buf, int offset, int len)
            throws ZFileException;

    private native int getBlksize(long handle)
            throws ZFileException;

    private native long getByteCount(long handle)
            throws ZFileException;

    private native String getDsorg(long handle)
            throws ZFileException;

    private native int getLrecl(long handle)
            throws ZFileException;

    private native String getRecfm(long handle)
            throws ZFileException;

    private native long getRecordCount(long handle)
            throws ZFileException;

    private native String getVsamType(long handle)
            throws ZFileException;

}
