/*
 * Lists a partitioned dataset's directory. Given one dataset name, it walks PdsDirectory's member
 * entries and prints each one through its toString.
 */
package com.evtenia.jzos.testing;

import com.evtenia.jzos.PdsDirectory;

import java.util.Iterator;

/**
 * Simple class for illustrating the use of PdsDirectory.
 */
public class PdsLister
{
    public static void main(String[] args) throws Exception {
        if ( args.length == 1 ) {
            PdsDirectory dir = new PdsDirectory(args[0]);
            Iterator iter = dir.iterator();
            while ( iter.hasNext() ) {
                // The iterator is raw, so each element is cast to MemberInfo.
                PdsDirectory.MemberInfo info = (PdsDirectory.MemberInfo)iter.next();
                System.out.println(info);
            }
        } else {
            System.out.println("USAGE: PdsLister DSN");
        }
    }
}
