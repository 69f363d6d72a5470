/*
 * Checks keyed, RBA and record-number positioning on a dataset. setUp writes K.DATA and its .dcb
 * file and opens the dataset for record update. Each test moves with locate and reads with next.
 * tearDown closes whichever ZFile is current at the end. Each record starts with its key, K001 to
 * K005, so next reports which record was read, or null at end of data.
 */
package com.evtenia.jzos;

import java.io.File;

import junit.framework.TestCase;

public class KeyedAccessTest extends TestCase
{
    private ZFile zFile;
    /**
     * One 20-byte buffer, matching lrecl, is reused by every read.
     */
    private byte[] record = new byte[20];

    /**
     * K.DATA: five fixed records of 20 bytes, keys K001 to K005.
     */
    protected void setUp() throws Exception {
        StringBuffer data = new StringBuffer();
        for (int i = 1; i <= 5; i++)
            data.append(Store.pad("K00" + i + " record", 20));
        Store.write("K.DATA", data.toString().getBytes());
        Store.write("K.DATA.dcb", "recfm=FB,lrecl=20,blksize=200\n".getBytes());
        zFile = new ZFile("//'K.DATA'", "rb+,type=record");
    }

    protected void tearDown() throws Exception {
        zFile.close();
    }

    private String next() throws Exception {
        int n = zFile.read(record);
        // read returns a negative count at end of data, which next turns into null. Otherwise the
        // first four bytes are the key.
        return n < 0 ? null : new String(record, 0, 4);
    }

    public void testLocateOptions() throws Exception {
        // KEY_LAST and KEY_FIRST are given an empty key, and the option alone sets the position.
        zFile.locate(new byte[0], ZFile.LOCATE_KEY_LAST);
        assertEquals("K005", next());
        assertNull(next());
        zFile.locate(new byte[0], ZFile.LOCATE_KEY_FIRST);
        assertEquals("K001", next());
        zFile.locate("K003".getBytes(), ZFile.LOCATE_KEY_EQ);
        assertEquals("K003", next());
        assertEquals("K004", next());
        // K0035 matches no record, so GE lands on the next key above it, K004.
        zFile.locate("K0035".getBytes(), ZFile.LOCATE_KEY_GE);
        assertEquals("K004", next());
        // RBA 20 is the start of the second 20-byte record, so K002 follows. intAsBytes supplies
        // the offset as bytes.
        zFile.locate(ByteUtil.intAsBytes(20), ZFile.LOCATE_RBA_EQ);
        assertEquals("K002", next());
    }

    public void testBackwardOptionsReadBackwards() throws Exception {
        zFile.locate("K003".getBytes(), ZFile.LOCATE_KEY_EQ_BWD);
        assertEquals("K003", next());
        assertEquals("K002", next());
        assertEquals("K001", next());
        assertNull(next());
        // RBA 80 is the fifth record (4 × 20). The backward option then reads K005 and then K004.
        zFile.locate(ByteUtil.intAsBytes(80), ZFile.LOCATE_RBA_EQ_BWD);
        assertEquals("K005", next());
        assertEquals("K004", next());
    }

    public void testRecordNumberOnRrds() throws Exception {
        zFile.close();
        // Rewriting the .dcb as RRDS before reopening makes locate take a record number, so number
        // 2 reads K002.
        Store.write("K.DATA.dcb", "recfm=F,lrecl=20,blksize=20,vsam=RRDS\n".getBytes());
        zFile = new ZFile("//'K.DATA'", "rb+,type=record");
        assertEquals("RRDS", zFile.getVsamType());
        zFile.locate(2, ZFile.LOCATE_KEY_EQ);
        assertEquals("K002", next());
    }

    public void testUpdateThenDelete() throws Exception {
        zFile.locate("K002".getBytes(), ZFile.LOCATE_KEY_EQ);
        next();
        // update writes 8 bytes over the current record and returns that count. After reopening,
        // byte 8 must be zero, so the old blanks after the new text are not kept.
        assertEquals(8, zFile.update("K002 new".getBytes(), 8));
        zFile.locate("K004".getBytes(), ZFile.LOCATE_KEY_EQ);
        next();
        // delrec removes K004, the record just read. The next read gets K005, and the file shrinks
        // from 100 to 80 bytes.
        zFile.delrec();
        assertEquals("K005", next());
        zFile.close();
        assertEquals(80, new File(Store.DIR, "K.DATA").length());
        zFile = new ZFile("//'K.DATA'", "rb,type=record");
        zFile.locate("K002".getBytes(), ZFile.LOCATE_KEY_EQ);
        zFile.read(record);
        assertEquals("K002 new", new String(record, 0, 8));
        assertEquals(0, record[8]);
    }

    public void testMissingKeyAndNoRecordReadThrow() throws Exception {
        try {
            zFile.locate("K009".getBytes(), ZFile.LOCATE_KEY_EQ);
            fail("located a missing key");
        } catch (ZFileException expected) {
        }
        try {
            // A locate alone does not count as reading a record, so a delrec after it must fail.
            zFile.locate("K001".getBytes(), ZFile.LOCATE_KEY_EQ);
            zFile.delrec();
            fail("deleted with no record read");
        } catch (ZFileException expected) {
        }
    }
}
