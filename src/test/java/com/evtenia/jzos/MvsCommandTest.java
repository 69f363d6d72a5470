/*
 * Sends MVS operator commands through the FIFO named by JZOS_COMMANDS. The test makes the FIFO,
 * starts the waiter, sends a START and waits for the console to show it. It then sets a callback
 * and expects the earlier START to be replayed to it, and a later MODIFY to arrive. command opens
 * the FIFO, writes one line and closes it again for each command.
 */
package com.evtenia.jzos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class MvsCommandTest extends TestCase
{
    private static final File FIFO = new File(System.getenv("JZOS_COMMANDS"));

    private void command(String line) throws Exception {
        FileOutputStream out = new FileOutputStream(FIFO);
        out.write((line + "\n").getBytes());
        out.close();
    }

    /**
     * A START that came before the callback is replayed to it; a MODIFY reaches it.
     */
    public void testCommandsReachCallback() throws Exception {
        FIFO.delete();
        Exec mkfifo = new Exec(new String[] { "mkfifo", FIFO.getPath() });
        mkfifo.run();
        assertEquals(0, mkfifo.getReturnCode());
        long length = ZUtilServicesTest.CONSOLE.length();
        ZUtil.establishMvsCommandWaiter();
        command("S EARLY PARMS");
        // Polling the console up to 100 times at 50 ms lets the waiter take the START before any
        // callback exists.
        for (int i = 0; i < 100 && ZUtilServicesTest.consoleSince(length).indexOf("EARLY PARMS") < 0; i++)
            Thread.sleep(50);
        final BlockingQueue heard = new LinkedBlockingQueue();
        ZUtil.setMvsCommandCallback(new MvsCommandCallback() {
            public void handleStart(String text) {
                heard.add("start " + text);
            }
            public void handleModify(String text) {
                heard.add("modify " + text);
            }
        });
        assertEquals("start EARLY PARMS", heard.poll(5, TimeUnit.SECONDS));
        // An empty line is sent before the MODIFY, and only the MODIFY is expected to reach the
        // callback.
        command("");
        command("F HELLO");
        assertEquals("modify HELLO", heard.poll(5, TimeUnit.SECONDS));
    }
}
