/*
 * Prints the job name that ZUtil.getCurrentJobname returns to standard output.
 */
package com.evtenia.jzos.testing;

import com.evtenia.jzos.ZUtil;

public class JobnameTest
{
    public static void main(String[] args)
    {
        String jobname = ZUtil.getCurrentJobname();
        System.out.println("JobnameTest: jobname=" + jobname);
    }
}
