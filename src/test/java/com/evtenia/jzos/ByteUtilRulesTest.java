/*
 * Checks ByteUtil in three ways. It runs the testing.ByteUtilTest suite inside this test and
 * expects exactly two tests to run and pass. It checks that bytesAsInt refuses a five-byte array
 * with a RuntimeException. It checks how the last nibble of a packed number sets its sign.
 */
package com.evtenia.jzos;

import junit.framework.TestCase;
import junit.framework.TestResult;

public class ByteUtilRulesTest extends TestCase
{
    public void testByteUtilSuitePasses() throws Exception {
        TestResult result = new TestResult();
        com.evtenia.jzos.testing.ByteUtilTest.suite().run(result);
        assertEquals(2, result.runCount());
        assertTrue(result.wasSuccessful());
    }

    public void testBytesAsIntOverFourBytesThrows() throws Exception {
        try {
            ByteUtil.bytesAsInt(new byte[5]);
            fail("five bytes should not fit an int");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * Only the B and D sign nibbles make a packed number negative.
     */
    public void testUnpackLongSignNibbles() throws Exception {
        // The bytes 0x01 0x2B hold the digits 0, 1, 2 followed by sign nibble B, so the value is
        // -12. The same digits with sign F or A give +12.
        assertEquals(-12, ByteUtil.unpackLong(new byte[] { 0x01, 0x2B }, 0, 2, true));
        assertEquals(-12, ByteUtil.unpackLong(new byte[] { 0x01, 0x2D }, 0, 2, true));
        assertEquals(12, ByteUtil.unpackLong(new byte[] { 0x01, 0x2F }, 0, 2, true));
        assertEquals(12, ByteUtil.unpackLong(new byte[] { 0x01, 0x2A }, 0, 2, true));
    }
}
