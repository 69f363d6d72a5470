/*
 * JUnit 3 tests that call ZUtil's services: write-to-operator messages, the current user, an
 * environment lookup and the Java version text. main runs the suite in the text runner, and setUp
 * sets logging to info before each test.
 */
package com.evtenia.jzos.testing;

import com.evtenia.jzos.RcException;
import com.evtenia.jzos.ZUtil;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * A basic set of test cases for ZUtil.java
 */
public class ZUtilTest extends TestCase
{
    //--------------------------------------------------
    // Constructors
    //--------------------------------------------------
    public ZUtilTest() {
    }

    public ZUtilTest(String name) {
        super(name);
    }

    //--------------------------------------------------
    // Methods
    //--------------------------------------------------
    public static void main(String[] args) {
        TestRunner.run (suite());
    }

    public static Test suite ( ) {
        return new TestSuite(ZUtilTest.class);
    }

    public void testSinglelineWto() throws Exception {
        // Both WTO tests pass the same two numeric arguments and accept only return code 0.
        int rc = ZUtil.wto("ZUtil WTO test!", 32, 16384);
        assertEquals("Return code",0,rc);
    }

    public void testMultilineWto() throws Exception {
        // The message is several hundred characters long, so this checks that wto also returns 0
        // for text far longer than the single-line test's.
        String longLine = "Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an 'AS IS' BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License. ";
        int rc = ZUtil.wto(longLine, 32, 16384);
        assertEquals("Return code",0,rc);
    }

    public void testGetCurrentUser() {
        // The placeholder survives only if the call fails. An RcException fails the test, and so
        // does a returned name equal to the placeholder.
        String username = "<Unknown>";
        try {
            username = ZUtil.getCurrentUser();
            assertFalse("username was not set ", username.equals("<Unknown>"));
        } catch ( RcException rce ) {
            fail("An error occurred attempting to get current user: " + rce.getMessage());
        }
        System.out.println("UsernameTest: username=" + username);
    }

    public void testGetEnv() {
        // Fails if PATH is not set in the process environment.
        String path = ZUtil.getEnv("PATH");
        assertTrue(path != null);
        System.out.println("PATH=" + path);
    }

    public void testGetJavaVersionInfo() {
        String info = ZUtil.getJavaVersionInfo();
        assertTrue(info != null);
        System.out.println(info);
    }

    protected void setUp() throws Exception {
        ZUtil.setLoggingLevel(ZUtil.LOG_INFO);
    }

}
