/*
 * Reads one dataset name from the command line and, if ZFile reports it exists, opens it for
 * reading and prints its record format, organization, VSAM type, record length and block size.
 * Errors become the printed message instead of propagating.
 */
package com.evtenia.jzos.sample;

import com.evtenia.jzos.ZFile;

/**
 * Test querying datasets for their attributes, then emit those attributes to stdout
 *
 */
public class FileTester {
  private String name;
  private ZFile zfile;

  public static void main(String[] args) {
    // Any argument count other than exactly one prints usage and returns without touching the
    // file.
    if (args.length != 1) {
      System.out.println("USAGE: FileTester <filename>");
      return;
    }

    String name = args[0];

    System.out.println("Attempting to retrieve attributes for file: " + name);
    FileTester tester = new FileTester(name);
    System.out.println(tester.getAttributes());
  }

  public FileTester(String name) {
    this.name = name;
  }

  public String getAttributes() {
    String ret = null;

    try {
      if (ZFile.exists(name)) {
        zfile = new ZFile(name, "r");
        StringBuffer buf = new StringBuffer();
        buf.append("Attributes for file: " + zfile.getFilename() + "\n");
        buf.append("\trecfm=" + zfile.getRecfm() + "\n");
        buf.append("\tdsorg=" + zfile.getDsorg() + "\n");
        buf.append("\tvsamType=" + zfile.getVsamType() + "\n");
        buf.append("\tlrecl=" + zfile.getLrecl() + "\n");
        buf.append("\tblksize=" + zfile.getBlksize() + "\n");

        ret = buf.toString();

      } else {
        ret = name + " does not exist ";
      }
    } catch (Exception e) {
      // A failure in exists, the open or any getter becomes the returned text, so main still
      // prints a result.
      ret = "Exception encountered: " + e.toString();
    } finally {
      if (zfile != null) {
        try {
          // A failure while closing is swallowed so it cannot replace the result already built.
          zfile.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }

    return ret;
  }
}
