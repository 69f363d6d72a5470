package com.evtenia.jzos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lays out the dataset store ($JZOS_DATASETS) that the tests read.
 */
public class Store
{
    public static final File DIR = new File(System.getenv("JZOS_DATASETS"));

    /**
     * SYS1.HELP, a PDS with member ACCOUNT (FB 80, EBCDIC text), and USER01.RENAME1 unless
     * ZFileTest's rename left USER01.RENAME2.
     */
    public static void layOut() throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 6; i++)
            text.append(pad("ACCOUNT help line " + i + " of the test store", 80));
        write("SYS1.HELP/ACCOUNT", text.toString().getBytes("Cp1047"));
        if (!new File(DIR, "USER01.RENAME2").exists())
            write("USER01.RENAME1", new byte[0]);
    }

    public static String pad(String s, int length) {
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < length)
            sb.append(' ');
        return sb.toString();
    }

    public static File write(String name, byte[] bytes) throws IOException {
        File file = new File(DIR, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }
}
