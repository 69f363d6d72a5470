package com.evtenia.jzos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides functionality for starting external processes using a similar API to
 * that provided by java.lang.Runtime.
 * <p>
 * The advantages are:
 * <ul>
 * <li><b>Handling of standard error.</b> Standard error is automatically
 * captured and is made available to the user in the form of a list of error
 * lines.</li>
 * <li><b> Centralized handling of process health.</b> A health timer task runs
 * once a second and updates its last update time whenever a client reads a
 * line of standard output or the process writes to standard error. The process is destroyed
 * if no update has occurred within the timeout. Set the timeout using
 * setTimeout.</li>
 * </ul>
 * 
 * Currently this class provides the following methods:
 * <ul>
 * <li>getErrorLines() get as many as maxErrorLines lines of standard error
 * output. maxErrorLines can be set using setMaxErrorLines.</li>
 * <li>setMaxErrorLines() sets maxErrorLines, the maximum number of lines that
 * will be stored by a call to getErrorLines.</li>
 * <li>getReturnCode() returns the return code after the process has completed.
 * This method blocks until the external process completes.</li>
 * <li>getOutputReader() returns a BufferedReader with which standard output may
 * be read. The output reader is lazy initialized.</li>
 * <li>consumeOutput() is a convenience method that reads and ignores any data
 * produced by the process on standard output.</li>
 * </ul>
 */
public class Exec
{
  private String command;
  private String[] cmdargs;
  private String[] envp;
  private File dir;
  private Process process;
  /**
   * Set by getReturnCode and destroy. Once either is true, getReturnCode returns -1 without
   * waiting.
   */
  boolean completed;
  boolean destroyed;

  // Drains the external process's standard error stream, keeping up to
  // maxLines lines, and reports activity to the health timer task.
  private class StdErrConsumer implements Runnable
  {
    /**
     * Volatile because destroy sets it from another thread. It is checked only between lines, so a
     * blocked readLine must return before the loop stops.
     */
    private volatile boolean stopRequested = false;
    private int maxLines = 50;
    private List errorLines = new ArrayList();

    public StdErrConsumer()
    {
    }

    public void run()
    {
      try
      {
        // Init input stream
        BufferedReader reader = new BufferedReader(new InputStreamReader(process
            .getErrorStream()));

        // Shuffle data from input stream to buffer
        String line;
        int lineCount = 0;
        // Lines past maxLines are still read and discarded so the process does not block on a full
        // stderr pipe, and each one still counts as activity.
        while (!stopRequested && (line = reader.readLine()) != null)
        {
          if (lineCount < maxLines)
          {
            errorLines.add(line);
            ++lineCount;
          }
          healthTimerTask.update();
        }
        reader.close();
      }
      catch (InterruptedIOException interIO)
      {
        // allow the thread to die quietly
        System.out.println("StdErrorThread interrupted.");
      }
      catch (IOException ioe)
      {
        System.out.println("Unexpected exception reading ExternalProcess stderr output; "
          + "remainder ignored: " + ioe.toString());
      }
    }

    public int getMaxLines()
    {
      return maxLines;
    }

    public void setMaxLines(int maxLines)
    {
      this.maxLines = maxLines;
    }

    public boolean isStopRequested()
    {
      return stopRequested;
    }

    public void setStopRequested(boolean stopRequested)
    {
      this.stopRequested = stopRequested;
    }

    public List getErrorLines()
    {
      return errorLines;
    }
  }

  /*
   * Health timer used to monitor the health of the process. If no activity has
   * been recorded within the timeout, the process is destroyed and the error
   * thread is interrupted.
   */
  private static class ProcessHealthTimerTask extends TimerTask
  {
    /**
     * Volatile since reader threads write it and the timer thread reads it. It starts at 0, so run
     * must call update before scheduling, or the first check would destroy the process at once.
     */
    private volatile long lastResponseTime;
    /**
     * Timeout in milliseconds. Zero or negative disables the check.
     */
    private int timeout;
    final Exec exec; 

    ProcessHealthTimerTask(Exec exec)
    {
      this.exec = exec;
      lastResponseTime = 0;
      timeout = 10000;
    }

    void setTimeout(int timeout)
    {
      this.timeout = timeout;
    }

    void update()
    {
      lastResponseTime = System.currentTimeMillis();
    }

    public void run()
    {
      System.out.println("TimerTask: running.");
      synchronized (this)
      {
        // With the default 10000, a process last active at time t is destroyed on the first
        // once-a-second check after t + 10000.
        if (timeout > 0 && lastResponseTime + timeout < System.currentTimeMillis())
        {
          System.out.println("TimeoutTask: Time out detected!");
          // destroy cancels this timer from within its own task, so no further checks run.
          exec.destroy();
        }
      }
    }
  }

  StdErrConsumer stdErrConsumer = new StdErrConsumer();
  Thread stdErrConsumerThread;
  ProcessHealthTimerTask healthTimerTask = new ProcessHealthTimerTask(this);
  Timer healthTimer = new Timer(true);

  /**
   * @param command
   */
  public Exec(String command)
  {
    this(command, null, null);
  }

  /**
   * @param command
   * @param envp
   */
  public Exec(String command, String[] envp)
  {
    this(command, envp, null);
  }

  /**
   * @param command
   * @param envp
   * @param dir
   */
  public Exec(String command, String[] envp, File dir)
  {
    this.command = command;
    this.envp = envp;
    this.dir = dir;
  }

  /**
   * @param cmdargs
   */
  public Exec(String[] cmdargs)
  {
    this(cmdargs, null, null);
  }

  /**
   * @param cmdargs
   * @param envp
   */
  public Exec(String[] cmdargs, String[] envp)
  {
    this(cmdargs, envp, null);
  }

  /**
   * @param cmdargs
   * @param envp
   * @param dir
   */
  public Exec(String[] cmdargs, String[] envp, File dir)
  {
    this.cmdargs = cmdargs;
    this.envp = envp;
    this.dir = dir;
  }

  /*
   * Runs the command given as arguments, or read from standard input, and
   * prints its output, return code and error lines.
   */
  public static void main(String args[]) throws IOException
  {
    Exec exec;
    if (args.length == 0)
    {
      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      System.out.println("Enter command: ");
      // With no arguments, one command line is read from standard input and passed as a single
      // string.
      exec = new Exec(stdin.readLine());
    }
    else
    {
      exec = new Exec(args);
    }
    exec.run();
    String line;
    // Standard output is read to the end before waiting for the return code, so the process cannot
    // block writing to it.
    while ((line = exec.readLine()) != null)
    {
      System.out.println(line);
    }
    System.out.println("Return Code: " + exec.getReturnCode());
    Iterator iter = exec.getErrorLines().iterator();
    while (iter.hasNext())
    {
      System.err.println(iter.next());
    }
  }

  /**
   * Get a list of up to maxErrorLines lines that appeared in standard error,
   * the default maxErrorLines is 50.
   * 
   * @return the first maxErrorLines lines of error output.
   */
  public List getErrorLines()
  {
    return stdErrConsumer.getErrorLines();
  }

  /**
   * Sets the maximum number of standard error lines that are kept.
   * 
   * @param maxErrorLines
   *          maximum error size
   */
  public void setMaxErrorLines(int maxErrorLines)
  {
    stdErrConsumer.setMaxLines(maxErrorLines);
  }

  /**
   * Gets the maximum number of standard error lines that are kept.
   * 
   * @return the maximum error size
   */
  public int getMaxErrorLines()
  {
    return stdErrConsumer.getMaxLines();
  }

  /**
   * Get the return code. If the process has not yet completed, this method
   * waits for it.
   * 
   * @return the return code. -1 is returned if this object has been destroyed,
   *         or if the return code has already been retrieved
   */
  public int getReturnCode()
  {
    int rc = -1;
    // Only the first call after completion returns the real code. Later calls, and calls after
    // destroy, return -1.
    if (!completed && !destroyed)
    {
      while (true)
      {
        try
        {
          rc = process.waitFor();
        }
        catch (InterruptedException ie)
        {
          // Interrupts are ignored and the wait is retried, so this returns only once the process
          // has ended.
          continue;
        }
        // Stopping the timer here keeps a finished process from being destroyed by a late timeout
        // check.
        healthTimer.cancel();
        // Join the stderr processing thread so that all stderr output has been
        // captured before returning
        try
        {
          stdErrConsumerThread.join();
        }
        catch (InterruptedException ie)
        {
          // probably a result of destroy
        }
        completed = true;
        return rc;
      }
    }
    return rc;
  }

  /**
   * Gets the standard in for the process so that the local code may write data
   * to it. If the local process does not write data to this stream, it should
   * be closed as soon as is practical.
   * 
   * @return an OutputStream to which data written is directed to the remote 
   *         process standard input.
   */
  public OutputStream getStdinStream()
  {
    // run must be called first, because process is null until then.
    return process.getOutputStream();
  }

  /**
   * Sets the timeout value associated with the health monitor
   * 
   * @param timeout
   *          the maximum decay time after which a process is deemed to be
   *          hung, and is killed.
   */
  public void setTimeout(int timeout)
  {
    healthTimerTask.setTimeout(timeout);
  }

  /**
   * Consume any output produced by the external process into a buffer
   * 
   * @param buf
   *          the buffer into which the external process's output should be
   *          consumed.
   * @throws IOException
   *           thrown if an IOException occurs
   */
  public void consumeOutput(StringBuffer buf) throws IOException
  {
    // Each line is appended with '\n' whatever terminator the process used. Lines are read through
    // readLine, so each one resets the health timeout.
    String line;
    while ((line = readLine()) != null)
    {
      buf.append(line);
      buf.append('\n');
    }
  }

  /**
   * Consume any output produced by the external process, and ignore it. This
   * method is useful when the caller is not able to continuously process output
   * from the method.
   * 
   * @throws IOException
   *           thrown if an IOException occurs
   */
  public void consumeOutput() throws IOException
  {
    while (readLine() != null)
      ;
  }

  /**
   * Destroys the process, cancels the health timer and stops the standard
   * error thread.
   */
  private void destroy()
  {
    synchronized (this)
    {
      process.destroy();
      destroyed = true;
    }
    // Cancelling first stops further timeout checks from calling destroy again while this one
    // waits.
    healthTimer.cancel();
    stdErrConsumer.setStopRequested(true);
    // The stop flag and the interrupt together end the stderr loop. The join means the error lines
    // are complete when destroy returns.
    stdErrConsumerThread.interrupt();
    try
    {
      stdErrConsumerThread.join();
    }
    catch (InterruptedException ie)
    {
      // swallow and go
    }
  }

  /**
   * Read the next line of output from the external program, and record the
   * activity with the health monitor.
   * 
   * @return the next line output from the external program, or null, if there
   *         is no more output.
   * @throws IOException
   *           thrown if the IOException occurs while reading. This will
   *           generally be the case if the process has been destroyed.
   */
  public String readLine() throws IOException
  {
    String answer = getOutputReader().readLine();
    // Activity is recorded only after a read returns, so a read that blocks longer than the
    // timeout lets the process be destroyed.
    healthTimerTask.update();
    return answer;
  }

  BufferedReader outputReader;

  /**
   * Return a BufferedReader to provide access to the external process's STDOUT.
   * The first call to get OutputReader constructs the read and returns it.
   * Subsequent calls simply return the previously constructed object.
   * 
   * @return a buffered reader that represents the output of the external
   *         process
   */
  public BufferedReader getOutputReader()
  {
    // run must be called first, because process is null until then.
    if (outputReader == null)
    {
      // Created once and reused, so readLine, consumeOutput and callers share one buffer and no
      // buffered output is lost between them.
      outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    }
    return outputReader;
  }

  /**
   * Returns true if the process was destroyed
   * 
   * @return true if the process was destroyed, or false if the process
   *         completed normally, or if it is still running
   */
  public boolean isDestroyed()
  {
    return destroyed;
  }

  /**
   * Start up the process, including the health timer and the thread which
   * captures standard error.
   * <p>
   * 
   * All standard error output generated by the execed process is captured and
   * made available to the caller in the form of an errorLines attribute
   * (accessible using getErrorLines()).
   * 
   * @exception IOException
   *              If the process cannot be exec'd for some reason
   */
  public void run() throws IOException
  {
    if (command != null)
    {
      // A non-null command string takes precedence over cmdargs. Runtime.exec splits the string
      // form into tokens.
      process = Runtime.getRuntime().exec(command, envp, dir);
    }
    else
    {
      process = Runtime.getRuntime().exec(cmdargs, envp, dir);
    }

    // start the timeout from the moment the process is started
    healthTimerTask.update();
    // First check runs one second after start, then every second.
    healthTimer.schedule(healthTimerTask, 1000L, 1000L);
    // Started only after exec, because the consumer reads the process's error stream.
    stdErrConsumerThread = new Thread(stdErrConsumer);
    stdErrConsumerThread.start();
  }
}
