package com.evtenia.jzos;

/**
 * An interface to callback routines that are to be called in response to a
 * START or MODIFY command issued from the MVS console.
 */
public interface MvsCommandCallback
{
  /**
   * Process a start command
   * 
   * @param text
   *          text of the command
   */
  public void handleStart(String text);

  /**
   * Process a modify command
   * 
   * @param text
   *          text of the command
   */
  public void handleModify(String text);
}
