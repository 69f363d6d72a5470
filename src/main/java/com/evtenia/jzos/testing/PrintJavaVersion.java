package com.evtenia.jzos.testing;

import com.evtenia.jzos.ZUtil;

/**
 * Simple class for printing the Java version.
 */
public class PrintJavaVersion
{
    /**
     * Writes the running JVM's version details to standard output, as given by
     * ZUtil.getJavaVersionInfo.
     */
    public static void main(String[] args) {
        System.out.println(ZUtil.getJavaVersionInfo());
    }
}
