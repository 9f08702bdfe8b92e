/*
 * Lets an action decide, per request and path, whether it takes a path it matched.
 */
package uk.org.synotra.webactions;

import javax.servlet.http.HttpServletRequest;

public interface ConditionalRequestHandler
{
  boolean handlesPath( HttpServletRequest request,
                       String path );
}
