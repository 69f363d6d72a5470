/*
 * Checks ZFile and FileFactory on datasets that Store lays out before every test. It runs the
 * testing.ZFileTest suite and compares the two FileTester programs. It also tests name forms for
 * exists and dsExists, rename and delete, text mode on fixed records, a failing open, a security
 * manager veto and debug tracing in a child JVM. A dataset is a file under Store.DIR, and a
 * name.dcb file beside it holds its attributes. Rename carries the .dcb file along, and delete
 * removes it.
 */
package com.evtenia.jzos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestResult;

public class ZFileDatasetTest extends TestCase
{
    protected void setUp() throws Exception {
        Store.layOut();
    }

    public void testZFileTestSuitePasses() throws Exception {
        TestResult result = new TestResult();
        com.evtenia.jzos.testing.ZFileTest.suite().run(result);
        // The ZFileTest suite must run exactly 13 tests, and all of them must pass.
        assertEquals(13, result.runCount());
        assertTrue(result.wasSuccessful());
    }

    public void testFileFactoryWritesAndReadsDataset() throws Exception {
        BufferedWriter writer = FileFactory.newBufferedWriter("//'A.B'");
        writer.write("first line");
        writer.newLine();
        writer.write("second line");
        writer.newLine();
        writer.close();
        // 160 bytes means each line was padded to its own 80-byte record.
        assertEquals(160, new File(Store.DIR, "A.B").length());
        BufferedReader reader = FileFactory.newBufferedReader("//'A.B'");
        assertEquals("first line", reader.readLine());
        assertEquals("second line", reader.readLine());
        assertNull(reader.readLine());
        reader.close();
    }

    public void testFileTestersGetAttributes() throws Exception {
        File file = File.createTempFile("tester", ".txt");
        file.deleteOnExit();
        String hfs = file.getPath();
        String[] names = { "//'SYS1.HELP(ACCOUNT)'", "//'SYS1.NOTHERE'", hfs };
        // Each row lists text that both getAttributes strings must contain for its name: a PDS
        // member, a missing dataset, and an HFS file.
        String[][] expected = { { "recfm=FB", "dsorg=PDSmem", "vsamType=NOTVSAM", "lrecl=80", "blksize=3120" },
                                { "//'SYS1.NOTHERE' does not exist" },
                                { "recfm=U", "dsorg=HFS", "lrecl=0", "blksize=0" } };
        for (int i = 0; i < names.length; i++) {
            String a = new com.evtenia.jzos.testing.FileTester(names[i]).getAttributes();
            String b = new com.evtenia.jzos.sample.FileTester(names[i]).getAttributes();
            for (int j = 0; j < expected[i].length; j++) {
                assertTrue(a, a.indexOf(expected[i][j]) >= 0);
                assertTrue(b, b.indexOf(expected[i][j]) >= 0);
            }
        }
    }

    public void testExistsForQuotedUnquotedAndMemberNames() throws Exception {
        // The file takes the current user as prefix, so the unquoted name MINE, given as //mine or
        // as MINE, resolves to it.
        Store.write(ZUtil.getCurrentUser() + ".MINE", new byte[80]);
        assertTrue(ZFile.exists("//'SYS1.HELP'"));
        assertTrue(ZFile.exists("//mine"));
        assertTrue(ZFile.dsExists("MINE"));
        assertTrue(ZFile.exists("//'SYS1.HELP(ACCOUNT)'"));
        // A quoted name in lower case that includes a member must also match.
        assertTrue(ZFile.dsExists("'sys1.help(account)'"));
        assertFalse(ZFile.exists("//'SYS1.HELP(NOTHERE)'"));
        assertFalse(ZFile.dsExists("'SYS1.NOTHERE'"));
    }

    public void testDeleteAndRenameDataset() throws Exception {
        // Writing one 40-byte record with lrecl=40 creates the dataset along with its .dcb file.
        ZFile zFile = new ZFile("//'OLD.NAME'", "wb,recfm=fb,lrecl=40");
        zFile.write(new byte[40]);
        zFile.close();
        ZFile.renameDatatset("'OLD.NAME'", "'NEW.NAME'");
        assertFalse(ZFile.dsExists("'OLD.NAME'"));
        zFile = new ZFile("//'NEW.NAME'", "rb,type=record");
        assertEquals("the .dcb goes with it", 40, zFile.getLrecl());
        zFile.close();
        ZFile.deleteDatatset("'NEW.NAME'");
        assertFalse(ZFile.dsExists("'NEW.NAME'"));
        assertFalse(new File(Store.DIR, "NEW.NAME.dcb").exists());
        try {
            // A second delete must fail with a ZFileException that names the dataset, and renaming
            // a missing dataset must fail too.
            ZFile.deleteDatatset("'NEW.NAME'");
            fail("deleted twice");
        } catch (ZFileException expected) {
            assertTrue(expected.getMessage().indexOf("NEW.NAME") >= 0);
        }
        try {
            ZFile.renameDatatset("'NEW.NAME'", "'OTHER.NAME'");
            fail("renamed a missing dataset");
        } catch (ZFileException expected) {
        }
    }

    /**
     * A text write pads each line to lrecl and carries a longer line on into the next record; a
     * text read drops the trailing blanks.
     */
    public void testTextModeOnFixedRecords() throws Exception {
        // longLine is 100 characters: "long" padded to 99, then "x".
        String longLine = Store.pad("long", 99) + "x";
        ZFile zFile = new ZFile("//'T.TEXT'", "wt");
        zFile.write(("short  \n" + longLine + "\n").getBytes("Cp1047"));
        zFile.close();
        // "short  " is padded to one 80-byte record. The 100-character line spills over into a
        // second record, for 240 bytes in all.
        byte[] expected = (Store.pad("short", 80) + Store.pad(longLine, 160)).getBytes("Cp1047");
        // One spare byte shows that read returns only the 240 bytes written.
        byte[] data = new byte[expected.length + 1];
        ZFile raw = new ZFile("//'T.TEXT'", "rb");
        assertEquals(expected.length, raw.read(data));
        assertEquals(new String(expected, "Cp1047"), new String(data, 0, expected.length, "Cp1047"));
        raw.close();
        BufferedReader reader = FileFactory.newBufferedReader("//'T.TEXT'");
        assertEquals("short", reader.readLine());
        // The second line is the first 80 characters with the blanks after "long" trimmed. The
        // third is the last 20 characters, 19 blanks then x, and its trailing padding is dropped.
        assertEquals(longLine.substring(0, 80).trim(), reader.readLine());
        assertEquals("                   x", reader.readLine());
        assertNull(reader.readLine());
        reader.close();
    }

    public void testOpenMissingForReadThrows() throws Exception {
        try {
            new ZFile("//'NO.SUCH.DATASET'", "r");
            fail("opened a missing dataset");
        } catch (ZFileException expected) {
            assertTrue(expected.getMessage().indexOf("NO.SUCH.DATASET") >= 0);
        }
    }

    public void testSecurityManagerRefusesZFile() throws Exception {
        // The manager refuses only JzosPermission checks, so opening a ZFile must fail naming
        // zfile.all while all other checks pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
                if (perm instanceof JzosPermission)
                    throw new SecurityException("refused " + perm.getName());
            }
        });
        try {
            new ZFile("//'SYS1.HELP(ACCOUNT)'", "r");
            fail("opened without JzosPermission");
        } catch (SecurityException expected) {
            assertEquals("refused zfile.all", expected.getMessage());
        } finally {
            // Clearing the manager in finally keeps the veto from reaching later tests.
            System.setSecurityManager(null);
        }
    }

    public void testDebugLoggingTracesOpenAndClose() throws Exception {
        // Debug logging must give two stderr lines, one for the open and one for the close; info
        // logging must give none.
        assertEquals(2, traceLines("-Djzos.logging=debug").size());
        assertEquals(0, traceLines("-Djzos.logging=info").size());
    }

    private List traceLines(String logging) throws IOException {
        // The child JVM gets the library path and the jzos.classes class path so FileTester can
        // run. Its stderr lines are returned for counting.
        Exec exec = new Exec(new String[] { System.getProperty("java.home") + "/bin/java", logging,
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("jzos.classes"),
            "com.evtenia.jzos.testing.FileTester", "//'SYS1.HELP(ACCOUNT)'" });
        exec.run();
        exec.consumeOutput();
        assertEquals(0, exec.getReturnCode());
        return exec.getErrorLines();
    }
}
