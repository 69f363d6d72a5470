package com.evtenia.jzos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Creates file input and output streams, and readers and writers for use with both Unix files and Mvs Datasets
 * The name of files on Mvs Datasets may be differentiated from Unix files by starting the name of the Dataset
 * with //, for example: //USER.SAMPLE.TXT
 * By default, input and output streams are not buffered. For buffered I/O, use the new buffered* methods
 */
public class FileFactory
{
  /**
   * Only static factory methods, so no instances are created.
   */
  private FileFactory()
  {
    // can't instantiate
  }

  /**************************************************************************
   * Returns an input stream from which input records may be read from either a unix file or an MVS dataset<br/>
   * 
   * If the filename argument starts with "//", it is interpreted as an MVS dataset and opened with ZFile in
   * text mode.
   * <p/>
   * Input from a Unix file is done directly, without translation
   * 
   * @param filename
   *          the name of the file whose contents are to be read
   * @return an InputStream from which records can be read
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedInputStream
   ************************************************************************** 
   */
  public static InputStream newInputStream(String filename) throws IOException
  {
    // Names beginning with "//" go to ZFile, and every other name, including relative paths, is
    // opened with java.io. A null name throws IllegalArgumentException rather than
    // NullPointerException.
    if (filename == null) { throw new IllegalArgumentException("filename may not be null"); }
    if (filename.startsWith("//")) { return makeZFileInputStream(filename); }
    return makeJavaIoInputStream(filename);
  }

  /**
   * Returns an BufferedInputStream stream from which input records may be read from either a unix file or an
   * MVS dataset<br/>
   * 
   * If the filename argument starts with "//", it is interpreted as an MVS dataset and opened with ZFile in
   * text mode.
   * <p/>
   * Input from a Unix file is done directly, without translation
   * 
   * @param filename
   *          the name of the file whose contents are to be read
   * @param bsize
   *          the buffer size
   * @return an BufferedInputStream from which records can be read
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newInputStream
   */
  public static BufferedInputStream newBufferedInputStream(String filename, int bsize) throws IOException
  {
    // bsize is passed straight to BufferedInputStream, which throws IllegalArgumentException for
    // zero or less. There is no default for non-positive values here, unlike the reader and writer
    // factories.
    return new BufferedInputStream(newInputStream(filename), bsize);
  }

  /**
   * Returns an BufferedInputStream stream from which input records may be read from either a unix file or an
   * MVS dataset<br/>
   * 
   * If the filename argument starts with "//", it is interpreted as an MVS dataset and opened with ZFile in
   * text mode.
   * <p/>
   * Input from a Unix file is done directly, without translation
   * 
   * @param filename
   *          the name of the file whose contents are to be read
   * @return an BufferedInputStream from which records can be read
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newInputStream
   */
  public static BufferedInputStream newBufferedInputStream(String filename) throws IOException
  {
    // Uses the BufferedInputStream default buffer size.
    return new BufferedInputStream(newInputStream(filename));
  }

  /**************************************************************************
   * Returns an output stream to which output records may be written and sent to either a unix file or an MVS
   * dataset<br/>
   * 
   * If the filename argument starts with "//", it is interpreted as an MVS dataset and opened with ZFile in
   * text mode.
   * <p/>
   * For a non MVS file, the records are written as-is
   * 
   * @param filename
   *          the name of the output stream
   * @return an OutputStream to which records may be written
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedOutputStream
   ************************************************************************** 
   */
  public static OutputStream newOutputStream(String filename) throws IOException
  {
    // Same "//" dispatch as newInputStream. For a java.io file, an existing file is truncated, not
    // appended to.
    if (filename == null) { throw new IllegalArgumentException("filename may not be null"); }
    if (filename.startsWith("//")) { return makeZFileOutputStream(filename); }
    return makeJavaIoOutputStream(filename);
  }

  /**************************************************************************
   * Returns a buffered output stream to which output records may be written and sent to either a unix file
   * or an MVS dataset<br/>
   * 
   * If the filename argument starts with "//", it is interpreted as an MVS dataset and opened with ZFile in
   * text mode.
   * <p/>
   * For a non MVS file, the records are written as-is
   * 
   * @param filename
   *          the name of the output stream
   * @param bsize
   *          the buffer size
   * @return an OutputStream to which records may be written
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newOutputStream
   ************************************************************************** 
   */
  public static BufferedOutputStream newBufferedOutputStream(String filename, int bsize) throws IOException
  {
    // bsize must be positive, or BufferedOutputStream throws.
    return new BufferedOutputStream(newOutputStream(filename), bsize);
  }

  /**************************************************************************
   * Returns a buffered output stream to which output records may be written and sent to either a unix file
   * or an MVS dataset<br/>
   * 
   * If the filename argument starts with "//", it is interpreted as an MVS dataset and opened with ZFile in
   * text mode.
   * <p/>
   * For a non MVS file, the records are written as-is
   * 
   * @param filename
   *          the name of the output stream
   * @return an OutputStream to which records may be written
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newOutputStream
   ************************************************************************** 
   */
  public static BufferedOutputStream newBufferedOutputStream(String filename) throws IOException
  {
    // Uses the BufferedOutputStream default buffer size.
    return new BufferedOutputStream(newOutputStream(filename));
  }

  /**************************************************************************
   * Returns a reader which may be used to read records and map them based on the provided encoding from
   * either a standard file or an MVS dataset. The reader is buffered with the provided buffer size, or the
   * default buffer size if the size is not positive.
   * <p/>
   * If the filename argument starts with "//", it is interpreted as an MVS file, and a null encoding
   * defaults to the platform encoding from ZUtil. For other files a null encoding means the default
   * encoding of the Java runtime.
   * 
   * @param filename
   *          the name of the file from which to read
   * @param encoding
   *          the encoding to be used, or null for the default
   * @param bsize
   *          the buffer size
   * @return a buffered reader from which records may be read
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedInputStream
   ************************************************************************** 
   */
  public static BufferedReader newBufferedReader(String filename, String encoding, int bsize)
      throws IOException
  {
    // Any bsize of zero or below selects the default buffer size, which is why the overloads below
    // pass -1.
    if (filename == null) { throw new IllegalArgumentException("filename may not be null"); }
    if (filename.startsWith("//")) { return makeZFileReader(filename, encoding, bsize); }
    return makeJavaIoReader(filename, encoding, bsize);
  }

  /**************************************************************************
   * Returns a reader which may be used to read records and map them based on the provided encoding from
   * either a standard file or an MVS dataset, using the default buffer size.
   * <p/>
   * If the filename argument starts with "//", it is interpreted as an MVS file, and a null encoding
   * defaults to the platform encoding from ZUtil. For other files a null encoding means the default
   * encoding of the Java runtime.
   * 
   * @param filename
   *          the name of the file from which to read
   * @param encoding
   *          the encoding to be used, or null for the default
   * @return a buffered reader from which records may be read
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedInputStream
   ************************************************************************** 
   */
  public static BufferedReader newBufferedReader(String filename, String encoding) throws IOException
  {
    // -1 selects the default buffer size.
    return newBufferedReader(filename, encoding, -1);
  }

  /**************************************************************************
   * Returns a reader which may be used to read records from either a standard file or an MVS dataset, using
   * the default encoding and buffer size.
   * <p/>
   * If the filename argument starts with "//", it is interpreted as an MVS file, and the platform encoding
   * from ZUtil is used. For other files the default encoding of the Java runtime is used.
   * 
   * @param filename
   *          the name of the file from which to read
   * @return a buffered reader from which records may be read
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedInputStream
   ************************************************************************** 
   */
  public static BufferedReader newBufferedReader(String filename) throws IOException
  {
    // A null encoding resolves differently per path: ZUtil's platform encoding for "//" names, and
    // the runtime default otherwise.
    return newBufferedReader(filename, null, -1);
  }

  /**************************************************************************
   * Returns a writer which may be used to write records and map them based on the provided encoding to either
   * a standard file or an MVS dataset. The writer is buffered with the provided buffer size, or the default
   * buffer size if the size is not positive.
   * <p/>
   * If the filename argument starts with "//", it is interpreted as an MVS file, and a null encoding
   * defaults to the platform encoding from ZUtil. For other files a null encoding means the default
   * encoding of the Java runtime.
   * 
   * @param filename
   *          the name of the file to write
   * @param encoding
   *          the encoding to be used, or null for the default
   * @param bsize
   *          the buffer size
   * @return a buffered writer to which records may be written
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedOutputStream
   ************************************************************************** 
   */
  public static BufferedWriter newBufferedWriter(String filename, String encoding, int bsize)
      throws IOException
  {
    // Same dispatch and defaults as newBufferedReader.
    if (filename == null) { throw new IllegalArgumentException("filename may not be null"); }
    if (filename.startsWith("//")) { return makeZFileWriter(filename, encoding, bsize); }
    return makeJavaIoWriter(filename, encoding, bsize);
  }

  /**************************************************************************
   * Returns a writer which may be used to write records and map them based on the provided encoding to either
   * a standard file or an MVS dataset, using the default buffer size.
   * <p/>
   * If the filename argument starts with "//", it is interpreted as an MVS file, and a null encoding
   * defaults to the platform encoding from ZUtil. For other files a null encoding means the default
   * encoding of the Java runtime.
   * 
   * @param filename
   *          the name of the file to write
   * @param encoding
   *          the encoding to be used, or null for the default
   * @return a buffered writer to which records may be written
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedOutputStream
   ************************************************************************** 
   */
  public static BufferedWriter newBufferedWriter(String filename, String encoding) throws IOException
  {
    // Equivalent to newBufferedWriter(filename, encoding, -1). The checks are repeated rather than
    // delegated, so a change to the dispatch rule must be made in each overload.
    if (filename == null) { throw new IllegalArgumentException("filename may not be null"); }
    if (filename.startsWith("//")) { return makeZFileWriter(filename, encoding, -1); }
    return makeJavaIoWriter(filename, encoding, -1);
  }

  /**************************************************************************
   * Returns a writer which may be used to write records to either a standard file or an MVS dataset, using
   * the default encoding and buffer size.
   * <p/>
   * If the filename argument starts with "//", it is interpreted as an MVS file, and the platform encoding
   * from ZUtil is used. For other files the default encoding of the Java runtime is used.
   * 
   * @param filename
   *          the name of the file to write
   * @return a buffered writer to which records may be written
   * @exception java.io.IOException
   *              if the file cannot be opened for some reason
   * @see #newBufferedOutputStream
   ************************************************************************** 
   */
  public static BufferedWriter newBufferedWriter(String filename) throws IOException
  {
    // Same as newBufferedWriter(filename, null, -1).
    if (filename == null) { throw new IllegalArgumentException("filename may not be null"); }
    if (filename.startsWith("//")) { return makeZFileWriter(filename, null, -1); }
    return makeJavaIoWriter(filename, null, -1);
  }

  /**************************************************************************
   * Returns the default encoding for the system, depending upon whether it is a Mainframe dataset, or another
   * file.
   * 
   * @param filename
   *          the name of the file to consider
   * @return an encoding
   ************************************************************************** 
   */
  public static String getDefaultEncoding(String filename)
  {
    // A null filename throws NullPointerException here, unlike the factory methods.
    if (filename.startsWith("//")) { return getDefaultZFileEncoding(); }
    return getDefaultJavaIoEncoding();
  }

  /**************************************************************************
   * Returns the default encoding for an Mvs file, based ZUtil
   * @return the encoding to be used for an MVS file
   ************************************************************************** 
   */
  public static String getDefaultZFileEncoding()
  {
    return ZUtil.getDefaultPlatformEncoding();
  }

  /**************************************************************************
   * Returns the default encoding for a non MVS file, taken from the file.encoding system property, or
   * ISO-8859-1 if it is not set
   * @return the encoding to be used for a non MVS file
   ************************************************************************** 
   */
  public static String getDefaultJavaIoEncoding()
  {
    // ISO-8859-1 is used only when the file.encoding property is unset.
    return System.getProperty("file.encoding", "ISO-8859-1");
  }

  /* ****************************************************************** */
  /* Implementation information follows. */
  /* ****************************************************************** */
  /**
   * Constructs a reader from a Standard Java IO file
   */
  private static BufferedReader makeJavaIoReader(String filename, String encoding, int bsize)
      throws IOException
  {
    // An unsupported encoding throws here, before the file is opened.
    if (encoding != null) "".getBytes(encoding);
    InputStream is = new FileInputStream(filename);
    if (encoding == null)
    {
      // Non-positive bsize uses the one-argument constructor, since BufferedReader throws
      // IllegalArgumentException for a size of zero or less.
      if (bsize <= 0)
        return new BufferedReader(new InputStreamReader(is));
      else
        return new BufferedReader(new InputStreamReader(is), bsize);
    }
    if (bsize <= 0)
      return new BufferedReader(new InputStreamReader(is, encoding));
    else
      return new BufferedReader(new InputStreamReader(is, encoding), bsize);
  }

  /**
   * Constructs a writer from a Standard Java IO file
   */
  private static BufferedWriter makeJavaIoWriter(String filename, String encoding, int bsize)
      throws IOException
  {
    // An unsupported encoding throws here, before the file is opened or truncated.
    if (encoding != null) "".getBytes(encoding);
    // FileOutputStream creates the file or truncates an existing one.
    OutputStream os = new FileOutputStream(filename);
    if (encoding == null)
    {
      // Same bsize rule as the reader: zero or less means the BufferedWriter default.
      if (bsize <= 0)
        return new BufferedWriter(new OutputStreamWriter(os));
      else
        return new BufferedWriter(new OutputStreamWriter(os), bsize);
    }
    if (bsize <= 0)
      return new BufferedWriter(new OutputStreamWriter(os, encoding));
    else
      return new BufferedWriter(new OutputStreamWriter(os, encoding), bsize);
  }

  /**
   * Constructs a reader from an MVS dataset
   */
  private static BufferedReader makeZFileReader(String filename, String encoding, int bsize)
      throws IOException
  {
    // An unsupported encoding throws here, before the file is opened.
    if (encoding != null) "".getBytes(encoding);
    // "rt" opens the dataset for reading in text mode, as the class comment describes.
    ZFile zFile = new ZFile(filename, "rt");
    InputStream is = zFile.getInputStream();
    // Unlike the java.io path, a null encoding is replaced here, so dataset text is decoded with
    // ZUtil's platform encoding and not the Java runtime default.
    if (encoding == null) encoding = getDefaultZFileEncoding();
    if (bsize <= 0)
      return new BufferedReader(new InputStreamReader(is, encoding));
    else
      return new BufferedReader(new InputStreamReader(is, encoding), bsize);
  }

  /**
   * Constructs a writer from an MVS dataset
   */
  private static BufferedWriter makeZFileWriter(String filename, String encoding, int bsize)
      throws IOException
  {
    // An unsupported encoding throws here, before the file is opened or emptied.
    if (encoding != null) "".getBytes(encoding);
    // "wt" opens the dataset for writing in text mode.
    ZFile zFile = new ZFile(filename, "wt");
    OutputStream os = zFile.getOutputStream();
    // A null encoding resolves to the ZUtil default, matching makeZFileReader.
    if (encoding == null) encoding = getDefaultZFileEncoding();
    if (bsize <= 0)
      return new BufferedWriter(new OutputStreamWriter(os, encoding));
    else
      return new BufferedWriter(new OutputStreamWriter(os, encoding), bsize);
  }

  /**
   * Constructs an InputStream for reading from an MVS dataset
   */
  private static InputStream makeZFileInputStream(String filename) throws IOException
  {
    // Same "rt" mode as makeZFileReader, but no character decoding is applied here.
    ZFile zFile = new ZFile(filename, "rt");
    return zFile.getInputStream();
  }

  /**
   * Constructs an OutputStream for writing to an MVS dataset
   */
  private static OutputStream makeZFileOutputStream(String filename) throws IOException
  {
    // Same "wt" mode as makeZFileWriter, with no character encoding applied here.
    ZFile zFile = new ZFile(filename, "wt");
    return zFile.getOutputStream();
  }

  /**
   * Constructs an InputStream for reading from a Unix file
   */
  private static InputStream makeJavaIoInputStream(String filename) throws IOException
  {
    // Plain FileInputStream, with no translation or buffering.
    return new FileInputStream(filename);
  }

  /**
   * Constructs an OutputStream for writing to a Unix file
   */
  private static OutputStream makeJavaIoOutputStream(String filename) throws IOException
  {
    // Plain FileOutputStream, so an existing file is truncated.
    return new FileOutputStream(filename);
  }
}
