package uk.org.synotra.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * printf-style messages, handed on to java.util.logging under the logging class's name; a
 * message is only formatted when its level is on.
 */
public final class Log
{
  private final Logger logger;

  Log( String name )
  {
    logger = Logger.getLogger( name );
  }

  public void debug( String format,
                     Object... args )
  {
    log( Level.FINE, format, args );
  }

  public void info( String format,
                    Object... args )
  {
    log( Level.INFO, format, args );
  }

  public void error( String format,
                     Object... args )
  {
    log( Level.SEVERE, format, args );
  }

  private void log( Level level,
                    String format,
                    Object[] args )
  {
    if( logger.isLoggable( level ) ) {
      // logp names the logging class as the record's source, where log would name this one.
      logger.logp( level, logger.getName(), null, String.format( format, args ) );
    }
  }
}
