/*
 * Runs real commands through Exec and checks how it returns output lines, error lines and return
 * codes, and how it passes stdin. Each test calls run first. Each then drains stdout, by readLine
 * until null or by consumeOutput, before it asks for the return code. With setTimeout, a command
 * that gives no output in time is destroyed and getReturnCode then gives -1. Output that keeps
 * arriving within the timeout keeps the command alive.
 */
package com.evtenia.jzos;

import java.io.OutputStream;
import java.util.Arrays;

import junit.framework.TestCase;

public class ExecTest extends TestCase
{
    public void testOutputLinesAndReturnCode() throws Exception {
        Exec exec = new Exec(new String[] { "sh", "-c", "echo one; echo two; exit 7" });
        exec.run();
        assertEquals("one", exec.readLine());
        assertEquals("two", exec.readLine());
        assertNull(exec.readLine());
        assertEquals(7, exec.getReturnCode());
        assertEquals("a second call gives -1", -1, exec.getReturnCode());
        assertFalse(exec.isDestroyed());
    }

    public void testErrorLinesKeptUpToMax() throws Exception {
        // Four lines go to stderr, but setMaxErrorLines(2) keeps only e1 and e2.
        Exec exec = new Exec(new String[] { "sh", "-c", "for i in 1 2 3 4; do echo e$i >&2; done" });
        exec.setMaxErrorLines(2);
        exec.run();
        // consumeOutput drains stdout before the return code is read, even though this command
        // writes nothing there.
        exec.consumeOutput();
        assertEquals(0, exec.getReturnCode());
        assertEquals(Arrays.asList(new String[] { "e1", "e2" }), exec.getErrorLines());
    }

    public void testHangingCommandIsDestroyed() throws Exception {
        // The 1500 ms timeout ends the 30-second sleep. The 10-second bound checks that run and
        // readLine did not wait for the sleep to finish.
        Exec exec = new Exec(new String[] { "sleep", "30" });
        exec.setTimeout(1500);
        long start = System.currentTimeMillis();
        exec.run();
        assertNull(exec.readLine());
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(exec.isDestroyed());
        assertEquals(-1, exec.getReturnCode());
    }

    public void testConsumedOutputKeepsCommandAlive() throws Exception {
        // Six lines half a second apart take about three seconds, well past the 1200 ms timeout.
        // Each gap is shorter than the timeout, so the command runs to its end.
        Exec exec = new Exec(new String[] { "sh", "-c", "for i in 1 2 3 4 5 6; do echo $i; sleep 0.5; done" });
        exec.setTimeout(1200);
        exec.run();
        StringBuffer buf = new StringBuffer();
        exec.consumeOutput(buf);
        assertEquals("1\n2\n3\n4\n5\n6\n", buf.toString());
        assertFalse(exec.isDestroyed());
        assertEquals(0, exec.getReturnCode());
    }

    public void testStdinReachesCommand() throws Exception {
        Exec exec = new Exec(new String[] { "cat" });
        exec.run();
        OutputStream stdin = exec.getStdinStream();
        stdin.write("hello\n".getBytes());
        // Closing stdin ends cat's input, so its output stops after the one echoed line.
        stdin.close();
        assertEquals("hello", exec.readLine());
        assertNull(exec.readLine());
        assertEquals(0, exec.getReturnCode());
    }

    /**
     * testing.ExitCodeTester in a child JVM: its exit code comes back from main and from a thread.
     */
    public void testExitCodeTesterInChildJvm() throws Exception {
        // Mode i expects exit code 3 + i: 3 for main and 4 for thread. The child JVM finds the
        // classes through the jzos.classes system property.
        String[] modes = { "main", "thread" };
        for (int i = 0; i < modes.length; i++) {
            Exec exec = new Exec(new String[] { System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("jzos.classes"),
                "com.evtenia.jzos.testing.ExitCodeTester", modes[i], String.valueOf(3 + i) });
            exec.run();
            exec.consumeOutput();
            assertEquals(modes[i], 3 + i, exec.getReturnCode());
        }
    }

    /**
     * Exec's main in a child JVM, on a command that cannot start: the JVM ends with the exception.
     */
    public void testChildJvmEndsWhenCommandCannotStart() throws Exception {
        // The five-second timeout bounds the child JVM. It must exit with 1, and its first stderr
        // line must name the command that could not start.
        Exec exec = new Exec(new String[] { System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("jzos.classes"), "com.evtenia.jzos.Exec", "/nonexistent/cmd" });
        exec.setTimeout(5000);
        exec.run();
        exec.consumeOutput();
        assertEquals(1, exec.getReturnCode());
        assertTrue(exec.getErrorLines().get(0).toString().indexOf("/nonexistent/cmd") >= 0);
    }
}
