/*
 * Checks PdsDirectory against a PDS kept as a directory in the store. Members are plain files and
 * an alias is a symbolic link. The iterator must return the members in the listed order, each with
 * its alias flag, line count and modification time. A name that is a member rather than a PDS must
 * be refused with an IOException.
 */
package com.evtenia.jzos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Iterator;

import junit.framework.TestCase;

public class PdsDirectoryTest extends TestCase
{
    /**
     * Members ALPHA (one record), BETA (three), GAMMA an alias of ALPHA, and M1 to M5, so that the
     * directory takes two blocks.
     */
    public void testListsMembersWithStatistics() throws Exception {
        Calendar changed = Calendar.getInstance();
        changed.clear();
        // Calendar months count from zero, so this is 5 March 2026 at 14:30. That is day 64 of the
        // year (31 + 28 + 5).
        changed.set(2026, Calendar.MARCH, 5, 14, 30);
        // With 80-byte records, 80 bytes make one line and 240 make three, as the expected counts
        // below show.
        File alpha = Store.write("T.PDS/ALPHA", new byte[80]);
        File beta = Store.write("T.PDS/BETA", new byte[240]);
        alpha.setLastModified(changed.getTimeInMillis());
        beta.setLastModified(changed.getTimeInMillis());
        // Removing any earlier GAMMA lets createSymbolicLink succeed on a rerun.
        new File(alpha.getParentFile(), "GAMMA").delete();
        Files.createSymbolicLink(new File(alpha.getParentFile(), "GAMMA").toPath(), alpha.toPath());
        for (int i = 1; i <= 5; i++)
            Store.write("T.PDS/M" + i, new byte[80]);

        PdsDirectory dir = new PdsDirectory("//'T.PDS'");
        Iterator iter = dir.iterator();
        // Names are blank-padded to eight characters, and each entry's toString must start with
        // its padded name.
        String[] names = { "ALPHA   ", "BETA    ", "GAMMA   ", "M1      ", "M2      ", "M3      ",
                           "M4      ", "M5      " };
        int[] lines = { 1, 3, 1, 1, 1, 1, 1, 1 };
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], iter.hasNext());
            PdsDirectory.MemberInfo info = (PdsDirectory.MemberInfo)iter.next();
            assertTrue(info.toString(), info.toString().startsWith(names[i]));
            assertEquals(names[i], i == 2, info.isAlias());
            assertEquals(names[i], lines[i], info.getStatistics().currentLines);
            // Only ALPHA and BETA had their times set. GAMMA reports ALPHA's time through the
            // link.
            if (i < 3) {
                Calendar modified = Calendar.getInstance();
                modified.setTime(info.getStatistics().modificationDate);
                assertEquals(2026, modified.get(Calendar.YEAR));
                assertEquals(64, modified.get(Calendar.DAY_OF_YEAR));
                assertEquals(14, modified.get(Calendar.HOUR_OF_DAY));
            }
        }
        assertFalse(iter.hasNext());
        dir.close();
    }

    public void testNameThatIsNotPdsThrows() throws Exception {
        Store.layOut();
        try {
            new PdsDirectory("//'SYS1.HELP(ACCOUNT)'");
            fail("a member is not a PDS");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().indexOf("does not represent a PDS") >= 0);
        }
    }
}
