package com.evtenia.jzos;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers over the native library. The private constructor prevents instances.
 */
public class ZUtil {

    public final static int LOG_ERR = 0;  // Error
    public final static int LOG_WARN = 1; // Warning
    public final static int LOG_NOTICE = 2; // Notice
    public final static int LOG_INFO = 3; // Informational
    public final static int LOG_DEBUG = 4; // Debugging
    public final static int LOG_TRACE = 5; // Tracing

    /**
     * A level's letter sits at the index equal to its constant: E is 0 (LOG_ERR) through T is 5
     * (LOG_TRACE).
     */
    private static final String loggingLevels = "EWNIDT";

    public final static int RESOURCE_READ = 1;
    public final static int RESOURCE_UPDATE = 2;
    public final static int RESOURCE_CONTROL = 3;
    public final static int RESOURCE_ALTER = 4;

    /**
     * Starts as Cp1047. wto uses it, and redirectStandardStreams falls back to it.
     */
    private static String defaultPlatformEncoding;

    private static MvsCommandThread mvsCommandThread;

    /**
     * Daemon thread that blocks in native code for operator commands and dispatches them to an
     * optional callback.
     */
    private static class MvsCommandThread extends Thread
    {
        /**
         * The shutdown hook cancels the native wait only while this is nonzero. The STOP case
         * clears it.
         */
        private long hCancellationECB;
        private MvsCommandCallback callback;
        /**
         * Latest START parameters, kept so a callback set later still receives them.
         */
        private String startParameters;

        MvsCommandThread()
        { }

        public synchronized void setCallback(MvsCommandCallback callback)
        {
            this.callback = callback;
            // A START that arrived before any callback was set is replayed here.
            if (startParameters != null)
                callback.handleStart(startParameters);
        }

        public void run()
        {
            // Waits for a MVS Command to be delivered to JZOS,
            // processing each command and looping back around to wait
            // for the next one.
            while (true) {
                // Blocks until a command arrives; this thread object is handed to the native wait.
                // null ends the loop and the thread.
                String commandString = waitForMvsCommand(this);

                if (commandString == null)
                    // Waiting for commands was cancelled.
                    break;

                // The first character selects the command; the rest is its parameter text.
                char cmd = commandString.charAt(0);
                commandString = commandString.substring(1);
                switch (cmd) {
                    case 'P': // STOP-server request received
                        ZUtil.wto("JZOS - MVS STOP command received", 32, 16384);
                        // Tell the shutdown hook that the server is already shutting down
                        this.hCancellationECB = 0;
                        // Cause the shutdown hook to be run so the server can
                        // clean up before shutting down.
                        System.exit(0);
                        // System.exit does not return, so this break is not reached after a STOP.
                        break;

                    case 'F': // MODIFY command received
                        ZUtil.wto("JZOS - MVS MODIFY command received: " + commandString, 32, 16384);
                        if (this.callback != null)
                            this.callback.handleModify(commandString);
                        break;

                    case 'S': // START command received
                        ZUtil.wto("JZOS - MVS START command received with parameters: " + commandString, 32, 16384);
                        // Saved before the callback runs so setCallback can replay it; the lock keeps the
                        // two from both handing on, or both missing, the same START.
                        synchronized (this) {
                            this.startParameters = commandString;
                            if (this.callback != null)
                                this.callback.handleStart(commandString);
                        }
                        break;

                    default:
                        ZUtil.wto("JZOS - MVS <Unknown> command received", 32, 16384);
                }
            }
        }
    }

    static {
        // We do a simplistic Java Major Version check here to choose
        // which JZOS Native Library to load.
        if (System.getProperty("java.version").startsWith("1.3"))
            System.loadLibrary("jzos13");
        else if (System.getProperty("java.version").startsWith("1.4"))
            System.loadLibrary("jzos14");
        else
            System.loadLibrary("jzos50");

        // Process the jzos.logging system property to establish
        // the native logging level
        String logLevel = System.getProperty("jzos.logging");
        // Only the first letter counts, ignoring case. "debug" gives LOG_DEBUG (4), and an unknown
        // letter gives LOG_INFO. An unset or empty property leaves the native level untouched.
        if (logLevel != null && logLevel.length() > 0) {
            int level = loggingLevels.indexOf(logLevel.toUpperCase().charAt(0));
            if (level == -1)
                level = LOG_INFO;
            setLoggingLevel(level);
        }

        // Establish the effective default platform encoding
        defaultPlatformEncoding = ZFile.DEFAULT_EBCDIC_CODE_PAGE;
    }

    private ZUtil()
    { }

    private static native void cancelWaitForMvsCommand(long hCancellationECB);

    public static void establishMvsCommandWaiter()
    {
        // Must be called before setMvsCommandCallback. The thread is a daemon, so it does not keep
        // the JVM alive; the hook cancels its native wait at shutdown.
        mvsCommandThread = new MvsCommandThread();
        mvsCommandThread.setDaemon(true);
        mvsCommandThread.start();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run(){
                // The hook reads the static field when it runs, so it acts on the most recently
                // started waiter.
                if (mvsCommandThread.isAlive() && mvsCommandThread.hCancellationECB != 0)
                    // If the hCancellationECB is not zero, then we're running
                    // and need to tell the current thread to exit.
                    cancelWaitForMvsCommand(mvsCommandThread.hCancellationECB);
            }
        });
    }

    public static void setMvsCommandCallback(MvsCommandCallback callback) {
        // Fails if no waiter was started or its loop has ended, for example after the wait was
        // cancelled.
        if (mvsCommandThread == null || !mvsCommandThread.isAlive())
            throw new IllegalStateException("No mvsCallbackThread active - callback cannot be set");

        mvsCommandThread.setCallback(callback);
    }

    /**
     * Gets the default output encoding, which is the
     * default platform encoding.
     *
     * @return the default output encoding as a string
     */
    public static String getDefaultOutputEncoding() {
        // Output and platform encoding are the same stored value.
        return getDefaultPlatformEncoding();
    }

    /**
     * Sets the default output encoding, which is the
     * default platform encoding.
     */
    public static void setDefaultOutputEncoding(String encoding) {
        setDefaultPlatformEncoding(encoding);
    }

    public static String getDefaultPlatformEncoding()
    {
        return defaultPlatformEncoding;
    }

    public static void setDefaultPlatformEncoding(String encoding)
    {
        // Affects later wto calls and encoded PrintStreams created with the default. Streams
        // already created keep their encoding.
        defaultPlatformEncoding = encoding;
    }

    public static native String getEnv(String name);
    public static native void setLoggingLevel(int level);

    private static native String getJobname();
    public static String getCurrentJobname()
    {
        // The native value is returned with surrounding whitespace removed.
        return getJobname().trim();
    }

    private static native String getUsername()
            throws RcException;
    public static String getCurrentUser()
            throws RcException
    {
        return getUsername().trim();
    }

    public static String getJavaVersionInfo()
    {
        // Builds three lines. A missing property appears as the text null.
        StringBuffer sb = new StringBuffer();

        sb.append("java version \"");
        sb.append(System.getProperty("java.version"));
        sb.append("\"\n");
        sb.append(System.getProperty("java.runtime.name"));
        sb.append(" (build ");
        sb.append(System.getProperty("java.runtime.version"));
        sb.append(")\n");
        sb.append(System.getProperty("java.vm.name"));
        sb.append(" (build ");
        sb.append(System.getProperty("java.vm.version"));
        sb.append(", ");
        sb.append(System.getProperty("java.vm.info"));
        sb.append(")");

        return sb.toString();
    }

    public static native void authenticate(String userId, String password)
            throws ErrnoException;

    public static native void hasPermission(String userId, String profile, String resourceClass, int accessLevel)
            throws ErrnoException;

    /**
     * Writes a message to the Operator Console using the MVS WTO
     * (Write To Operator) service.
     * If the message is longer than 125 characters, it is
     * split into a Multiline WTO of lines of at most 70 characters.
     *
     * @param message Message content to be displayed to the operator.
     *                The message content is translated using
     *                JZOS's default platform encoding.
     * @param routeCodes specifies one or more destinations for the message.
     * @param descriptorCodes describe the message.
     */
    public static int wto(String message, int routeCodes, int descriptorCodes) {
        // Up to 125 characters go out as one WTO. Longer text is split into lines of at most 70
        // characters, with continuation lines indented by two spaces.
        if (message.length() <= 125)
            return WTO(message, routeCodes, descriptorCodes, getDefaultPlatformEncoding());
        else
            return MLWTO(formatLines(message,70,"  "), routeCodes, descriptorCodes, getDefaultPlatformEncoding());
    }

    /**
     * Writes a multi-line message to the Operator Console using the
     * MVS Multi-Line WTO (Write To Operator) service.
     *
     * @param lines the lines of the message, translated using
     *              JZOS's default platform encoding.
     * @param routeCodes specifies one or more destinations for the message.
     * @param descriptorCodes describe the message.
     */
    public static int wto(String[] lines, int routeCodes, int descriptorCodes) {
        return MLWTO(lines, routeCodes, descriptorCodes, getDefaultPlatformEncoding());
    }

    /**
     * Formats a string into lines to prepare it for display via a
     * Multi-line Write To Operator (MLWTO) request.
     * The message is split into multiple lines along word
     * boundaries.  Words that are too long to fit within a line
     * are truncated.
     *
     * @param longString the message to format
     * @param maxLength the maximum length of any MLWTO line
     * @param indent a set of leading character added to indent lines
     *               after the first one.
     * @return the lines of a MLWTO request
     */
    static String[] formatLines(String longString, int maxLength, String indent) {
        // With maxLength 7 and indent "  ", "aaa bbb ccc" gives "aaa bbb" and "  ccc ". Empty or
        // blank input gives an empty array.
        List lines = new ArrayList();
        StringBuffer sb = new StringBuffer();
        StringTokenizer strTok = new StringTokenizer(longString);
        String tok;
        while (strTok.hasMoreTokens())
        {
            tok = strTok.nextToken();
            if (sb.length() > 0 && sb.length() + tok.length() > maxLength) {
                lines.add(sb.toString());
                sb = new StringBuffer(indent);
            }
            // A token that does not fit even on a new line is cut to the room left: 70 characters
            // on wto's first line, 68 after the two-space indent.
            if (sb.length() + tok.length() > maxLength) {
                System.err.println("'" + tok + "' is too long for WTO line.  It will be truncated.");
                sb.append(tok.substring(0,(maxLength - sb.length())));
            } else
                sb.append(tok);
            // A space is added only while the line is below maxLength, so no line grows past it,
            // though a line may keep one trailing space.
            if (sb.length() < maxLength)
                sb.append(" ");
        }
        if (sb.length() > 0)
            lines.add(sb.toString());

        return (String[])lines.toArray(new String[lines.size()]);
    }

    private static native int MLWTO(String[] buf, int routeCodes, int descriptorCodes, String encoding);

    private static native int WTO(String buf, int routeCodes, int descriptorCodes, String encoding);

    /**
     * Redirects System.out and System.err to encoded PrintStreams
     * using the default platform encoding, with transcoding enabled.
     */
    public static void redirectStandardStreams()
        throws Exception
    {
        redirectStandardStreams(getDefaultPlatformEncoding(), true);
    }

    /**
     * Redirects System.out and System.err to encoded PrintStreams.
     * If the supplied encoding is not supported, the default
     * platform encoding is used instead.
     *
     * @param requestedEncoding code page identifier, such as Cp1047
     * @param enableTranscoding true if JZOS should transcode each
     *                          byte written to either System.out
     *                          or System.err from the default
     *                          file encoding to the encoding.
     * @return true if the effective (i.e. actual) encoding is
     *              equal to the requested encoding.
     */
    public static boolean redirectStandardStreams(String requestedEncoding,
                                                  final boolean enableTranscoding)
        throws Exception
    {
        String effectiveEncoding = requestedEncoding;
        try {
            // Decoding one byte only probes whether the encoding is supported. On success it also
            // becomes the default platform encoding; on failure the default is left as is and used
            // instead.
            new String(new byte[1], requestedEncoding);
            setDefaultPlatformEncoding(requestedEncoding);
        } catch (UnsupportedEncodingException uee) {
            effectiveEncoding = getDefaultPlatformEncoding();
        }

        // Replacing the standard streams is a privileged operation
        final String enc = effectiveEncoding;
        try {
            // doPrivileged lets callers with fewer permissions replace the standard streams as
            // long as this code holds them. Both streams autoflush and share one encoding and
            // transcoding setting.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() {
                    System.setOut(newEncodedPrintStream(new FileOutputStream(FileDescriptor.out), true, enc, enableTranscoding));
                    System.setErr(newEncodedPrintStream(new FileOutputStream(FileDescriptor.err), true, enc, enableTranscoding));
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            // Rethrows the exception raised inside the action rather than its wrapper.
            throw pae.getException();
        }

        // false means the requested encoding was unsupported and the earlier default was used.
        return effectiveEncoding.equals(requestedEncoding);
    }

    /**
     * Creates a new PrintStream on the specified outputStream
     * which writes in the default platform encoding.
     *
     * @return the new PrintStream
     */
    public static PrintStream newEncodedPrintStream(OutputStream outputStream, boolean autoFlush)
    {
        return newEncodedPrintStream(outputStream, autoFlush, getDefaultPlatformEncoding());
    }

    /**
     * Creates a new PrintStream of the specified encoding,
     * with transcoding enabled.  Note: when mixing writes to this
     * PrintStream with direct writes to the same file, the
     * PrintStream may need to be flushed first so that internally
     * buffered data is not out of sequence in the resulting file.
     *
     * @return the new PrintStream
     * @throws RuntimeException
     *              if requested encoding is not supported.
     */
    public static PrintStream newEncodedPrintStream(OutputStream outputStream, boolean autoFlush, String encoding) {
        return newEncodedPrintStream(outputStream, autoFlush, encoding, true);
    }

    /**
     * Creates a new PrintStream of the specified encoding.
     * Note: when mixing writes to this PrintStream with direct
     * writes to the same file, the PrintStream may need to be
     * flushed first so that internally buffered data is not out
     * of sequence in the resulting file.
     *
     * @param enable true to enable byte transcoding
     * @return the new PrintStream
     * @throws RuntimeException
     *              if requested encoding is not supported.
     */
    public static PrintStream newEncodedPrintStream(OutputStream outputStream,
                                                    boolean autoFlush,
                                                    String encoding,
                                                    boolean enable)
    {
        // With enable false, or when both encodings agree, bytes pass through untranslated; print
        // text is still encoded with encoding.
        return new TranscodingPrintStream(outputStream, autoFlush, encoding, enable);
    }

    /**
     * Replaces an object field by name and JNI type signature. TranscodingPrintStream uses it on
     * PrintStream's inherited writer fields.
     */
    static native void setObjectField(Object source, Object newField, String fieldName, String fieldSignature);

    private static native String waitForMvsCommand(Object object);
}
