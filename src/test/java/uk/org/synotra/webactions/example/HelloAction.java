/*
 * An example action with an exact path: GET copies the name parameter into a request attribute for
 * the "hello" view, and POST redirects to the user page for that name.
 */
package uk.org.synotra.webactions.example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uk.org.synotra.webactions.WebAction;
import uk.org.synotra.webactions.WebPath;

/**
 * GET /hello?name=... renders the "hello" definition; POST redirects to that name's user page.
 */
@WebPath( "/hello" )
public class HelloAction
        extends WebAction
{
  @Override
  public String doGet( HttpServletRequest request,
                       HttpServletResponse response )
  {
    // A missing parameter stores a null attribute.
    request.setAttribute( "name", request.getParameter( "name" ) );
    return "hello";
  }

  @Override
  public String doPost( HttpServletRequest request,
                        HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    // The target is given relative to the application, and the test expects the context path to be
    // prefixed, so "carol" leads to "/app/user/carol"; with no name the concatenation gives
    // "/user/null".
    return redirectToAction( request, response, "/user/" + request.getParameter( "name" ) );
  }
}
