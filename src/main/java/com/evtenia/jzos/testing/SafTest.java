package com.evtenia.jzos.testing;

import com.evtenia.jzos.ErrnoException;
import com.evtenia.jzos.RcException;
import com.evtenia.jzos.ZUtil;

/**
 * Simple class for testing the SAF authentication and authorization
 * methods in ZUtil.  This class is not intended for any kind
 * of unit test suite.
 * <p>
 * USAGE: <code>SafTest userid password safClass safEntity</code>
 * <p>
 * e.g., <code>SafTest FRED MYPASS TERMINAL TERM167</code>
 * <p>
 * Failures are reported on standard error.  See
 * the com.evtenia.jzos.ZUtil class for details.
 */
public class SafTest
{
    public static void main(String[] args) {
        // The process exits here, so the code below can index all four arguments.
        if ( args.length != 4 ) {
            System.out.println("Usage: userid password safClass safEntity");
            System.exit(1);
        }
        String user = args[0];
        String pw = args[1];
        String safClass = args[2];
        String safEntity = args[3];
        String username = "<Unknown>";
        // Failing to read the current user is not fatal; the placeholder is printed instead.
        try {
            username=ZUtil.getCurrentUser();
        } catch ( RcException rce ) {
            System.err.println("An error occurred attempting to get current user: " + rce.getMessage());
        }
        System.out.println("Running SafTest...  Current User=" + username);
        System.out.println("Attempting to authenticate: " + user);
        // Each step has its own try block, so a failed authentication does not stop the
        // authorization check.
        try {
            ZUtil.authenticate(user,pw);
            System.out.println("Authenticated!");
        } catch ( ErrnoException ee) {
            System.err.println("An error occurred attempting to authenticate: " + ee.getMessage());
        }
        System.out.println("Attempting to authorize: " + user + " for " + safClass + " entity= " + safEntity);
        try {
            // Authorization is reported as failed only when an ErrnoException is thrown.
            ZUtil.hasPermission(user, safEntity, safClass, ZUtil.RESOURCE_READ);
            System.out.println("Authorized!");
        } catch ( ErrnoException ee) {
            System.err.println("An error occurred attempting to authorize: " + ee.getMessage());
        }
    }
}
