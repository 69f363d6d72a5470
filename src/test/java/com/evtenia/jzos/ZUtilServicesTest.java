/*
 * Checks ZUtil services through files named by environment variables. One is the console file that
 * wto appends to. The other is a SAF rules file that setUp rewrites before every test.
 * consoleSince returns what the console gained after a length taken before the action, so each
 * test sees only its own output. The class also runs the ZUtilTest suite and the SafTest program,
 * checks the job name, and checks a TranscodingPrintStream from newEncodedPrintStream.
 */
package com.evtenia.jzos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import junit.framework.TestCase;
import junit.framework.TestResult;

public class ZUtilServicesTest extends TestCase
{
    /**
     * Package-private so that MvsCommandTest can read console output too.
     */
    static final File CONSOLE = new File(System.getenv("JZOS_CONSOLE"));

    /**
     * What the console got since it was length bytes long.
     */
    static String consoleSince(long length) throws Exception {
        RandomAccessFile file = new RandomAccessFile(CONSOLE, "r");
        // The bytes read are exactly those appended after the given length, decoded as UTF-8.
        byte[] bytes = new byte[(int)(file.length() - length)];
        file.seek(length);
        file.readFully(bytes);
        file.close();
        return new String(bytes, "UTF-8");
    }

    public void testZUtilTestSuitePasses() throws Exception {
        TestResult result = new TestResult();
        com.evtenia.jzos.testing.ZUtilTest.suite().run(result);
        // Exactly five tests must run, and all of them must pass.
        assertEquals(5, result.runCount());
        assertTrue(result.wasSuccessful());
    }

    public void testWtoReachesConsole() throws Exception {
        long length = CONSOLE.length();
        ZUtil.wto("short message", 32, 16384);
        StringBuffer longMessage = new StringBuffer();
        for (int i = 0; i < 30; i++)
            longMessage.append("word" + i + " ");
        ZUtil.wto(longMessage.toString(), 32, 16384);
        // The expected text is built with formatLines at width 70 and a two-blank argument, so wto
        // must split the 30-word message the same way. The short message comes first.
        String[] lines = ZUtil.formatLines(longMessage.toString(), 70, "  ");
        assertTrue(lines.length > 1);
        String expected = "short message\n";
        for (int i = 0; i < lines.length; i++)
            expected += lines[i] + "\n";
        assertEquals(expected, consoleSince(length));
    }

    public void testJobnameFromBpxJobname() throws Exception {
        assertEquals("JZOSTEST", ZUtil.getCurrentJobname());
    }

    protected void setUp() throws Exception {
        FileOutputStream saf = new FileOutputStream(System.getenv("JZOS_SAF"));
        // The rules define user fred with password MyPass and grant FRED UPDATE access to TERM167
        // in class TERMINAL. The tests below depend on these entries.
        saf.write(("# users and rules\nUSER fred MyPass\nPERMIT TERMINAL TERM167 FRED UPDATE\n").getBytes());
        saf.close();
    }

    public void testSafTestProgram() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so SafTest's printed messages can be searched. The
        // finally block restores it.
        System.setOut(new PrintStream(bytes, true));
        try {
            com.evtenia.jzos.testing.SafTest.main(new String[] { "FRED", "MyPass", "TERMINAL", "TERM167" });
        } finally {
            System.setOut(stdout);
        }
        assertTrue(bytes.toString(), bytes.toString().indexOf("Authenticated!") >= 0);
        assertTrue(bytes.toString(), bytes.toString().indexOf("Authorized!") >= 0);
    }

    public void testAuthenticateAndPermissions() throws Exception {
        ZUtil.authenticate("FRED", "MyPass");
        // The password check must be case-sensitive, so mypass fails, and an unknown user fails
        // too. Each ErrnoException message must name the user.
        String[][] refused = { { "FRED", "mypass" }, { "JOE", "MyPass" } };
        for (int i = 0; i < refused.length; i++) {
            try {
                ZUtil.authenticate(refused[i][0], refused[i][1]);
                fail(refused[i][0] + " " + refused[i][1]);
            } catch (ErrnoException expected) {
                assertTrue(expected.getMessage().indexOf(refused[i][0]) >= 0);
            }
        }
        // User, resource and class match in any case, and an UPDATE grant also allows READ.
        ZUtil.hasPermission("fred", "term167", "terminal", ZUtil.RESOURCE_READ);
        ZUtil.hasPermission("FRED", "TERM167", "TERMINAL", ZUtil.RESOURCE_UPDATE);
        // Each row gives resource, class and level. The first asks for level 3 and must be
        // refused. The second names TERM168, which has no rule. The third swaps resource and
        // class.
        String[][] denied = { { "TERM167", "TERMINAL", "3" }, { "TERM168", "TERMINAL", "1" },
                              { "TERMINAL", "TERM167", "1" } };
        for (int i = 0; i < denied.length; i++) {
            try {
                ZUtil.hasPermission("FRED", denied[i][0], denied[i][1], Integer.parseInt(denied[i][2]));
                fail(Arrays.asList(denied[i]).toString());
            } catch (ErrnoException expected) {
            }
        }
    }

    public void testEncodedPrintStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TranscodingPrintStream out = (TranscodingPrintStream)ZUtil.newEncodedPrintStream(bytes, true, "Cp1047");
        // print goes through the replaced text writer, which encodes "A" as Cp1047 0xC1.
        // write('A') goes through the translation table and also gives 0xC1. After
        // setActive(false), 0x41 passes through unchanged.
        out.print("A");
        out.write('A');
        out.setActive(false);
        out.write('A');
        out.flush();
        assertTrue(Arrays.equals(new byte[] { (byte)0xC1, (byte)0xC1, 0x41 }, bytes.toByteArray()));
    }
}
