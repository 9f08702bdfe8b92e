package uk.org.synotra.util.string;

/**
 * String helpers.
 */
public final class StringUtils
{
  /**
   * True for null and "".
   */
  public static boolean isStringEmpty( String s )
  {
    return s == null || s.isEmpty();
  }
}
