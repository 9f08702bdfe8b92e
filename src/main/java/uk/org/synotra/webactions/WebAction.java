/*
 * Base for the actions WebActionFilter dispatches to, with one handler per HTTP method that a
 * subclass overrides as needed. Each handler's String result tells the filter what to do next:
 * null means the response is already dealt with, an empty string passes the request on down the
 * filter chain, and any other value names a Tiles definition to render. The defaults for DELETE,
 * GET, OPTIONS, PUT and TRACE send 501 and return null. HEAD and POST route to doGet, so
 * overriding doGet alone answers GET, HEAD and POST. One instance serves all requests at once.
 */
package uk.org.synotra.webactions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

import uk.org.synotra.util.concurrent.ConcurrencySupport;

/**
 * Base class for actions dispatched by WebActionFilter. Methods not overridden
 * respond with 501 Not Implemented; HEAD and POST fall back to GET.
 */
@ThreadSafe
public class WebAction
        extends ConcurrencySupport
{
  /**
   * Prefixes the context path so callers give a path inside this web application, e.g. /login
   * under context /app redirects to /app/login. It returns null so an action can end with return
   * redirectToAction(...) and the filter then neither chains nor renders.
   */
  protected final String redirectToAction( HttpServletRequest request,
                                           HttpServletResponse response,
                                           String path )
          throws ServletException,
                 IOException
  {
    response.sendRedirect( request.getContextPath() + path );
    return null;
  }

  public String doDelete( HttpServletRequest request,
                          HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    // sendError commits the response, so the null result keeps the filter from chaining or
    // rendering afterwards.
    response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
    return null;
  }

  public String doGet( HttpServletRequest request,
                       HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
    return null;
  }

  public String doHead( HttpServletRequest request,
                        HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    // HEAD runs the whole GET logic, so any side effects of doGet also happen on HEAD.
    return doGet( request, response );
  }

  public String doPost( HttpServletRequest request,
                        HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    // An action that must treat POST differently from GET has to override doPost, or POST runs
    // doGet.
    return doGet( request, response );
  }

  public String doOptions( HttpServletRequest request,
                           HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
    return null;
  }

  public String doPut( HttpServletRequest request,
                       HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
    return null;
  }

  public String doTrace( HttpServletRequest request,
                         HttpServletResponse response )
          throws ServletException,
                 IOException
  {
    response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
    return null;
  }
}
