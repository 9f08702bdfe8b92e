package uk.org.synotra.webactions.example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uk.org.synotra.webactions.WebAction;
import uk.org.synotra.webactions.WebPath;

/**
 * Marks GET /index.html with a header, then passes it on to the container's static file.
 */
@WebPath( "/index.html" )
public class IndexAction
        extends WebAction
{
  @Override
  public String doGet( HttpServletRequest request,
                       HttpServletResponse response )
  {
    response.setHeader( "X-WebAction", "IndexAction" );
    return "";
  }
}
