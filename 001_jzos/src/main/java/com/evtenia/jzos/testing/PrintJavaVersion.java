package com.evtenia.jzos.testing;

import sun.misc.Version;

/**
 * Simple class for printing the Java version.
 */
public class PrintJavaVersion
{
    /**
     * Writes the running JVM's version details to standard output, using the internal
     * sun.misc.Version class.
     */
    public static void main(String[] args) {
        Version.print(System.out);
    }
}
