package com.evtenia.jzos.testing;

import com.evtenia.jzos.ZUtil;

public class JobnameTest
{
    public static void main(String[] args)
    {
        // The default is overwritten by the next call.
        String jobname = "<Unknown>";
        jobname=ZUtil.getCurrentJobname();
        System.out.println("JobnameTest: jobname=" + jobname);
    }
}
