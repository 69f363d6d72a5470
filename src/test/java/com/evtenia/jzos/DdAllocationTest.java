/*
 * Exercises ZFile.bpxwdyn against the dataset store. A DD is allocated to a PDS member or an HFS
 * path, opened through its //DD: name, read and then freed. Commands that cannot succeed must
 * throw RcException with an rc= value in the message. The first test calls Store.layOut so that
 * SYS1.HELP(ACCOUNT) exists.
 */
package com.evtenia.jzos;

import java.io.File;

import junit.framework.TestCase;

public class DdAllocationTest extends TestCase
{
    public void testAllocReadAndFreeDataset() throws Exception {
        Store.layOut();
        ZFile.bpxwdyn("alloc fi(helpdd) da('SYS1.HELP(ACCOUNT)') shr");
        assertTrue(ZFile.exists("//DD:HELPDD"));
        // The DD name is lower case here and upper case in the exists checks, so DD names must
        // match whatever the case.
        ZFile zFile = new ZFile("//dd:helpdd", "rb,type=record");
        byte[] record = new byte[80];
        assertEquals(80, zFile.read(record));
        // The member holds Cp1047 text written by Store.layOut, so the first 80-byte record
        // decodes back to its first padded line.
        assertEquals(Store.pad("ACCOUNT help line 1 of the test store", 80), new String(record, "Cp1047"));
        assertEquals("PDSmem", zFile.getDsorg());
        zFile.close();
        ZFile.bpxwdyn("FREE DD(HELPDD)");
        assertFalse(ZFile.exists("//DD:HELPDD"));
        try {
            // After FREE the DD is gone, so opening it must fail with ZFileException.
            new ZFile("//DD:HELPDD", "r");
            fail("opened a freed DD");
        } catch (ZFileException expected) {
        }
    }

    public void testAllocNewDatasetAndPath() throws Exception {
        // Deleting the backing file first lets the alloc create NEW.ALLOC afresh on every run.
        new File(Store.DIR, "NEW.ALLOC").delete();
        ZFile.bpxwdyn("alloc dd(NEWDD) dsn(NEW.ALLOC) new");
        assertTrue(ZFile.dsExists("'NEW.ALLOC'"));
        ZFile.bpxwdyn("free fi(NEWDD)");
        File file = Store.write("plain.txt", "path data".getBytes());
        ZFile.bpxwdyn("alloc fi(PATHDD) path(" + file.getPath() + ")");
        ZFile zFile = new ZFile("//DD:PATHDD", "r");
        byte[] bytes = new byte[20];
        // "path data" is nine bytes, so a 20-byte read returns 9.
        assertEquals(9, zFile.read(bytes));
        assertEquals("HFS", zFile.getDsorg());
        zFile.close();
        ZFile.bpxwdyn("free fi(PATHDD)");
    }

    public void testCommandsItDoesNotTakeThrowRcException() throws Exception {
        // The four commands are a concat, an alloc with no DD name, an alloc of a dataset that
        // does not exist, and a free of a DD that was never allocated.
        String[] commands = { "concat fi(X)", "alloc da('SYS1.HELP')", "alloc fi(X) da('NO.SUCH.DS') shr",
                              "free fi(NEVER)" };
        for (int i = 0; i < commands.length; i++) {
            try {
                ZFile.bpxwdyn(commands[i]);
                fail(commands[i]);
            } catch (RcException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().indexOf("rc=") >= 0);
            }
        }
    }
}
