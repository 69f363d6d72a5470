/*
 * Prints the attributes of one named file. main checks for exactly one argument, builds a
 * FileTester and prints the text that getAttributes returns. getAttributes opens the file
 * read-only only when ZFile.exists reports that it exists. It returns a message in every case
 * instead of throwing.
 */
package com.evtenia.jzos.testing;

import com.evtenia.jzos.ZFile;

/**
 * Simple class that retrieves and prints the attributes of a file
 * using ZFile.
 */
public class FileTester {
    private String name;
    /**
     * Set only by getAttributes and closed in its finally block.
     */
    private ZFile zfile;

    public static void main(String[] args) {
        if ( args.length != 1 ) {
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

    /**
     * Returns a header line followed by tab-indented recfm, dsorg, vsamType, lrecl and blksize
     * lines. If the file is missing it returns a not-found message, and any exception from opening
     * or reading is caught and returned as text.
     */
    public String getAttributes() {
        String retval = null;
        try {
            if ( ZFile.exists(name) ) {
                zfile = new ZFile(name,"r");
                StringBuffer sb = new StringBuffer();
                sb.append("Attributes for file: ");
                sb.append( zfile.getFilename() );
                sb.append("\n");
                sb.append("\trecfm=").append( zfile.getRecfm() ).append("\n");
                sb.append("\tdsorg=").append( zfile.getDsorg() ).append("\n");
                sb.append("\tvsamType=").append( zfile.getVsamType() ).append("\n");
                sb.append("\tlrecl=").append( zfile.getLrecl() ).append("\n");
                sb.append("\tblksize=").append( zfile.getBlksize() ).append("\n");
                retval = sb.toString();
            } else {
                retval = name + " does not exist ";
            }
        } catch ( Exception e ) {
            retval = "Exception encountered: " + e.toString();
        } finally {
            if ( zfile != null ) {
                try { zfile.close(); } catch ( Exception ignore) {}
            }
        }
        return retval;
    }
}
