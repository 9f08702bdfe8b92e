package uk.org.synotra.webactions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the web path to be serviced
 */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface WebPath
{

  /**
   * If regex = false then these paths are exact matches, otherwise they are regular expressions
   */
  String[] value();

  /**
   * Is value to be considered as a regular expression, rather than a specific path
   */
  boolean regex() default false;
}
