/*
 * JUnit 3 tests that exercise ZFile against real files: an HFS file in the working directory, a
 * read-only dataset member, and datasets that the tests write or rename. Each test opens a ZFile
 * with a mode string, works through it and closes it in a finally block. Several tests print what
 * they read, and the attribute test expects the read dataset to be a fixed-block member with
 * 80-byte records.
 */
package com.evtenia.jzos.testing;

import com.evtenia.jzos.ZFile;
import com.evtenia.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Basic test cases for ZFile.java
 */
public class ZFileTest extends TestCase {
    //--------------------------------------------------
    // Variables
    //--------------------------------------------------
    public static final String READ_TEST_DSN = "//'SYS1.HELP(ACCOUNT)'";
    /**
     * Overwritten by testWriteRecords and testWriteStream, so the account running the tests needs
     * write access to it.
     */
    public static final String WRITE_TEST_DSN = "//'USER01.SEQ'";
    /**
     * The rename names have no "//" prefix because they are passed to dsExists and renameDatatset,
     * not to the ZFile constructor.
     */
    public static final String RENAME_1_TEST_DSN = "'USER01.RENAME1'";
    public static final String RENAME_2_TEST_DSN = "'USER01.RENAME2'";
    /**
     * The number of records that testWriteRecords and testWriteStream write and expect to read back.
     */
    public static final int DEFAULT_NUM = 5;

    //--------------------------------------------------
    // Constructors
    //--------------------------------------------------
    public ZFileTest() {
    }
    public ZFileTest(String name) {
        super(name);
    }

    //--------------------------------------------------
    // Methods
    //--------------------------------------------------
    public static void main(String[] args) {
        TestRunner.run (suite());
    }
    public static Test suite ( ) {
        return new TestSuite(ZFileTest.class);
    }

    /**
     * Passes only if opening a nonexistent HFS file in r+ mode throws IOException. The message is
     * printed and the test returns before reaching fail.
     */
    public void testMissingFile() {
        try {
            ZFile file = new ZFile("./NOTHERE.TXT","r+");
            file.close();
        } catch ( IOException ioe ) {
            System.out.println(ioe.getMessage());
            return;
        }
        fail("Should catch an exception");
    }

    /**
     * Same check for a dataset name that should not exist, opened in record mode.
     */
    public void testMissingDD() {
        try {
            ZFile file = new ZFile("//'USER01.NOTHERE'","rb,type=record,recfm=u");
            file.close();
        } catch ( IOException ioe ) {
            System.out.println(ioe.getMessage());
            return;
        }
        fail("Should catch an exception");
    }

    public void testHFSOpenClose() throws Exception {
        ZFile file = new ZFile("./test.txt","w+");
        file.close();
    }

    public void testHFSWrite() throws Exception {
        ZFile zfile = new ZFile("./test.txt","w+");
        try {
            byte[] writeBuf = "foobar".getBytes();
            zfile.write(writeBuf);
            // The write handle is closed before the file is reopened read-only. The 10-byte buffer
            // is larger than the 6 bytes written, so a single read can return them all.
            zfile.close();
            zfile = new ZFile("./test.txt","r");
            byte[] readBuf = new byte[10];
            int nread = zfile.read(readBuf);
            assertEquals("nread should match length of bytes written",
                         nread, writeBuf.length);
            String s = new String(readBuf,0,nread);
            System.out.println(s);
        } finally {
            zfile.close();
        }
    }


    public void testReadRecords() throws Exception {
        ZFile zFile = new ZFile(READ_TEST_DSN,"rb,type=record");
        try {
            byte[] bytes = new byte[1000];
            int i = 0;
            // In record mode each read returns one record, so the loop counts records until read
            // returns zero or less.
            while ( zFile.read(bytes) > 0 ) {
                i += 1;
            }
            System.out.println("Read " + i + " records.");
            assertTrue(i>0);
        } finally {
            zFile.close();
        }
    }

    public void testReadStream() throws Exception {
        // In text mode the lines are decoded with the platform's default encoding and only
        // counted.
        ZFile zFile = new ZFile(READ_TEST_DSN,"rt");
        try {
            InputStream stream = zFile.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream,ZUtil.getDefaultPlatformEncoding()));
            String line;
            int i = 0;
            while ( (line = reader.readLine()) != null ) {
                i += 1;
            }
            System.out.println("Read " + i + " lines.");
            assertTrue(i>0);
        } finally {
            zFile.close();
        }
    }

    public void testReadBlocks() throws Exception {
        // With recfm=u the buffer is sized to the block size reported by getBlksize. The loop
        // counts reads until one returns zero or less.
        ZFile zFile = new ZFile(READ_TEST_DSN,"rb,type=record,recfm=u");
        try {
            int blksize = zFile.getBlksize();
            byte[] recBuf = new byte[blksize];
            int i = 0;
            while ( zFile.read(recBuf) > 0 ){
                i += 1;
            }
            assertTrue(i>0);
        } finally {
            zFile.close();
        }
    }

    /**
     * Reads up to 100 bytes, seeks back to offset 0 and reads again, and the two reads must agree
     * over their common length. rewind must reset getByteCount to 0, and after seeking to
     * SEEK_END, tell reports the file size, which must be positive.
     */
    public void testSeekAndTell() throws Exception {
        ZFile zFile = new ZFile(READ_TEST_DSN,"rt");
        try {
            InputStream stream = zFile.getInputStream();
            byte[] bytes1 = new byte[100];
            int bytes1read = stream.read(bytes1);
            assertTrue(zFile.tell() > 0);
            zFile.seek(0,ZFile.SEEK_SET);
            assertEquals(0,zFile.tell());
            assertTrue(zFile.getByteCount() > 0);
            byte[] bytes2 = new byte[100];
            int bytes2read = stream.read(bytes2);
            // Only the shorter length is compared. For example, if 100 and 80 bytes are read, the
            // first 80 bytes are compared, so the check still holds when the two reads return
            // different counts.
            int minBytesRead = Math.min(bytes1read,bytes2read);
            assertTrue(minBytesRead > 0);
            String s1 = new String(bytes1,0,minBytesRead);
            String s2 = new String(bytes2,0,minBytesRead);
            assertEquals(s1,s2);
            zFile.rewind();
            assertEquals(0,zFile.getByteCount());
            zFile.seek(0,ZFile.SEEK_END);
            long fileSize = zFile.tell();
            System.out.println("File size: " + fileSize + " bytes.");
            assertTrue(fileSize > 0);
        } finally {
            zFile.close();
        }
    }

    /**
     * The positions taken before and after a second 100-byte read must differ. After setPos with
     * the first position, getPos must return an equal array again.
     */
    public void testGetPosAndSetPos() throws Exception {
        ZFile zFile = new ZFile(READ_TEST_DSN,"rt");
        try {
            InputStream stream = zFile.getInputStream();
            byte[] bytes = new byte[100];
            stream.read(bytes);
            byte[] pos1 = zFile.getPos();
            stream.read(bytes);
            byte[] pos2 = zFile.getPos();
            assertFalse(Arrays.equals(pos1,pos2));
            zFile.setPos(pos1);
            pos2 = zFile.getPos();
            assertTrue(Arrays.equals(pos1,pos2));
        } finally {
            zFile.close();
        }
    }

    public void testWriteRecords() throws Exception {
        // Writes five 80-byte records of zero bytes. reopen then switches the same handle to
        // record reading so the count can be checked against DEFAULT_NUM.
        ZFile zFile = new ZFile(WRITE_TEST_DSN,"wb,type=record,recfm=fb,lrecl=80");
        try {
            byte[] bytes = new byte[80];
            for ( int i=0; i<DEFAULT_NUM; i += 1 ) {
                zFile.write(bytes);
            }
            zFile.reopen("rb,type=record");
            int num = 0;
            while ( zFile.read(bytes) > 0 ) {
                num += 1;
            }
            assertEquals(DEFAULT_NUM,num);
        } finally {
            zFile.close();
        }
    }

    public void testWriteStream() throws Exception {
        // Each "Hello JZOS\n" written in text mode should come back as one line after
        // reopen("rt"), giving DEFAULT_NUM lines. getBytes uses the JVM default charset, while the
        // reader decodes with the platform encoding.
        ZFile zFile = new ZFile(WRITE_TEST_DSN,"wt,recfm=fb,lrecl=80");
        try {
            String line = "Hello JZOS\n";
            OutputStream ostream = zFile.getOutputStream();
            for ( int i=0; i<DEFAULT_NUM; i += 1 ) {
                ostream.write(line.getBytes());
            }
            zFile.reopen("rt");
            InputStream stream = zFile.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream,ZUtil.getDefaultPlatformEncoding()));
            int num = 0;
            while ( (line = reader.readLine()) != null ) {
                num += 1;
            }
            assertEquals(DEFAULT_NUM,num);
        } finally {
            zFile.close();
        }
    }

    public void testGetAttributes() throws Exception {
        ZFile zFile = new ZFile(READ_TEST_DSN,"rb,type=record");
        try {
            String recfm = zFile.getRecfm();
            String dsorg = zFile.getDsorg();
            String vsamType = zFile.getVsamType();
            int lrecl = zFile.getLrecl();
            int blksize = zFile.getBlksize();
            System.out.println("Attributes of file: " + READ_TEST_DSN);
            System.out.println("\trecfm=" + recfm);
            System.out.println("\tdsorg=" + dsorg);
            System.out.println("\tvsamType=" + vsamType);
            System.out.println("\tlrecl=" + lrecl);
            System.out.println("\tblksize=" + blksize);
            // These expectations hold only for READ_TEST_DSN: a PDS member with fixed-block
            // 80-byte records and a block size larger than one record.
            assertEquals("Recfm","FB",recfm);
            assertEquals("Dsorg","PDSmem",dsorg);
            assertEquals("vsamType","NOTVSAM",vsamType);
            assertEquals("lrecl",80,lrecl);
            assertTrue("blksize",blksize > lrecl);
            System.out.println("Reopening with recfm=U");
            // Reopening with recfm=u overrides the fixed-block format, so getRecfm must now report
            // U.
            zFile.reopen("rb,type=record,recfm=u");
            recfm = zFile.getRecfm();
            System.out.println("\trecfm=" + recfm);
            assertEquals("Recfm", "U", recfm);
        } finally {
            zFile.close();
        }
    }

    /**
     * Alternates on each run: whichever of the two names exists is renamed to the other, so one of
     * them must exist beforehand.
     */
    public void testRename() throws Exception {
        if ( ZFile.dsExists(RENAME_1_TEST_DSN) ) {
            ZFile.renameDatatset(RENAME_1_TEST_DSN, RENAME_2_TEST_DSN);
            assertTrue("Dataset was not renamed", ZFile.dsExists(RENAME_2_TEST_DSN));
        } else {
            ZFile.renameDatatset(RENAME_2_TEST_DSN, RENAME_1_TEST_DSN);
            assertTrue("Dataset was not renamed", ZFile.dsExists(RENAME_1_TEST_DSN));
        }
    }

    /**
     * Runs before each test method.
     */
    protected void setUp() throws Exception {
        ZUtil.setLoggingLevel(ZUtil.LOG_INFO);
    }

}
