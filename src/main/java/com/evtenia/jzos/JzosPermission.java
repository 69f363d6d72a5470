package com.evtenia.jzos;

import java.security.BasicPermission;

/**
 * A named permission provided to the Security Manager during access checks. This is essentially a
 * passthrough designed to do nothing other than provide information to the Security Manager.
 */
public class JzosPermission extends BasicPermission
{
  public JzosPermission(String name)
  {
    super(name);
  }

  /**
   * BasicPermission ignores the actions string when deciding whether one permission implies
   * another.
   */
  public JzosPermission(String name, String actions)
  {
    super(name, actions);
  }
}
