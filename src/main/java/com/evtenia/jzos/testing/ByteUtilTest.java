/*
 * JUnit 3 test case for ByteUtil's conversions from byte arrays to numbers. main runs the suite
 * built by suite() in the text runner.
 */
package com.evtenia.jzos.testing;

import com.evtenia.jzos.ByteUtil;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ByteUtilTest extends TestCase
{
    //--------------------------------------------------
    // Constructors
    //--------------------------------------------------
    public ByteUtilTest() {
    }

    public ByteUtilTest(String name) {
        super(name);
    }

    //--------------------------------------------------
    // Methods
    //--------------------------------------------------
    public static void main(String[] args) {
        TestRunner.run (suite());
    }

    public static Test suite ( ) {
        return new TestSuite(ByteUtilTest.class);
    }

    public void testBytesToInt() throws Exception {
        // The expected 256 shows that bytesAsInt reads the first byte as most significant: 0x01 *
        // 256 + 0x00.
        byte[] ba = new byte[] { 0x01, 0x00 };
        int val = ByteUtil.bytesAsInt(ba);
        assertEquals(256, val);
    }

    public void testUnpackLong() throws Exception {
        // With the last argument false, the nibbles 8, 9, 7 and 6 are all read as digits, giving
        // 8976. With true, the final nibble is a sign instead of a digit, so 0x7C gives +897 and
        // 0x7D gives -897.
        byte[] ba = new byte[] { (byte)0x89, (byte)0x76 };
        long val = ByteUtil.unpackLong(ba, 0, 2, false);
        assertEquals(8976, val);
        ba = new byte[] { (byte)0x89, (byte)0x7C };
        val = ByteUtil.unpackLong(ba, 0, 2, true);
        assertEquals(897, val);
        ba = new byte[] { (byte)0x89, (byte)0x7D };
        val = ByteUtil.unpackLong(ba, 0, 2, true);
        assertEquals(-897, val);
    }

}
