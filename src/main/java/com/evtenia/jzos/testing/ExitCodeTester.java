/*
 * Command-line check of the process exit code. With "main" it calls System.exit at once. Otherwise
 * it starts a second thread that sleeps about two seconds and then calls System.exit, after main
 * has already returned.
 */
package com.evtenia.jzos.testing;

public class ExitCodeTester
{
    public static void main(String[] args) {
        if ( args.length != 2 ) {
            System.out.println("USAGE: ExitCodeTester <main | thread> <rc>");
            return;
        }
        // A non-numeric rc makes parseInt throw NumberFormatException before anything is printed.
        final int rc = Integer.parseInt(args[1]);
        if ( args[0].equalsIgnoreCase("main") ) {
            System.out.println("Calling System.exit(" + rc + ") from main()");
            System.exit(rc);
        } else {
            // wait a couple of seconds in a separate thread, then exit from it
            new Thread() {
                // The thread is not a daemon, so the JVM stays up after main returns until this
                // exit runs. An interrupt only cuts the sleep short.
                public void run() {
                    System.out.println("In child thread");
                    try {
                        sleep(2000);
                    } catch ( InterruptedException ie) {}
                    System.out.println("Calling System.exit(" + rc + ") from Thread");
                    System.exit(rc);
                }
            }.start();
        }
        System.out.println("Exiting main without calling System.exit()");
    }
}
