/*
 * An example regex-mapped action that declines numeric user names, so those requests pass on, and
 * renders the "user" view with the name captured by the filter's Matcher.
 */
package uk.org.synotra.webactions.example;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uk.org.synotra.webactions.ConditionalRequestHandler;
import uk.org.synotra.webactions.WebAction;
import uk.org.synotra.webactions.WebPath;

/**
 * GET /user/{name} renders the "user" definition for the name; numeric names are declined.
 */
@WebPath( value = "^/user/(\\w+)$", regex = true )
public class UserAction
        extends WebAction
        implements ConditionalRequestHandler
{
  @Override
  public boolean handlesPath( HttpServletRequest request,
                              String path )
  {
    // matches needs the whole string to match, so "/user/42" is declined while "/user/alice" and
    // "/user/me" are taken.
    return !path.matches( "/user/\\d+" );
  }

  @Override
  public String doGet( HttpServletRequest request,
                       HttpServletResponse response )
  {
    // The Matcher is stored under its class name; on "/user/alice" group 1 is "alice".
    Matcher m = (Matcher) request.getAttribute( Matcher.class.getName() );
    request.setAttribute( "user", m.group( 1 ) );
    return "user";
  }
}
