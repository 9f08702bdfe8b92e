package uk.org.synotra.logging;

/**
 * Hands out the Log of a class.
 */
public final class LogFactory
{
  public static Log getLog( Class<?> type )
  {
    return new Log( type.getName() );
  }
}
