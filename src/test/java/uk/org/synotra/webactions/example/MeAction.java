package uk.org.synotra.webactions.example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uk.org.synotra.webactions.ConditionalRequestHandler;
import uk.org.synotra.webactions.WebAction;
import uk.org.synotra.webactions.WebPath;

/**
 * GET /user/me?name=... renders the user page of that name; without a name it declines, and
 * UserAction shows the user "me".
 */
@WebPath( "/user/me" )
public class MeAction
        extends WebAction
        implements ConditionalRequestHandler
{
  @Override
  public boolean handlesPath( HttpServletRequest request,
                              String path )
  {
    return request.getParameter( "name" ) != null;
  }

  @Override
  public String doGet( HttpServletRequest request,
                       HttpServletResponse response )
  {
    request.setAttribute( "user", request.getParameter( "name" ) );
    return "user";
  }
}
