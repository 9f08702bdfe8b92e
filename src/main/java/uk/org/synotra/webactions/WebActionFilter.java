/*
 * Routes each request to a WebAction chosen by its servlet path, then acts on the action's result.
 * init loads every WebAction through ServiceLoader and files it by its @WebPath annotation, either
 * under exact paths in actions or under compiled patterns in regActions. doFilter tries the exact
 * path first and then the patterns, lets a ConditionalRequestHandler refuse either match, and
 * calls the handler for the request's HTTP method. The result then ends the request, continues the
 * chain, or names a Tiles definition to render; with no matching action the request simply passes
 * on.
 */
package uk.org.synotra.webactions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tiles.TilesContainer;
import org.apache.tiles.access.TilesAccess;

import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.util.string.StringUtils;

public class WebActionFilter
        implements Filter
{
  /**
   * HTTP methods the filter can dispatch; a request method without a constant here makes valueOf
   * throw.
   */
  private enum Method
  {

    DELETE, GET, HEAD, POST, OPTIONS, PUT, TRACE;
  }
  private Log log;
  /**
   * Exact servlet paths to actions; the first action installed on a path keeps it.
   */
  private final Map<String, WebAction> actions = new HashMap<>();
  /**
   * Compiled patterns to actions; Pattern keys compare by identity, which is why installRegex
   * first looks up an existing key by its text.
   */
  private final Map<Pattern, WebAction> regActions = new HashMap<>();
  private FilterConfig filterConfig = null;

  /**
   * Returns the first action whose pattern matches and that does not refuse the path, or null.
   * HashMap iteration order is unspecified, so when several patterns match, which one is tried
   * first is not fixed.
   */
  private WebAction findRegexAction( HttpServletRequest request,
                                     String path )
  {
    // First see if it's a regex action
    for( Map.Entry<Pattern,WebAction> e: regActions.entrySet() ) {
      // find() is unanchored: the pattern /item/(\d+) also matches /shop/item/42 unless written
      // with ^ and $.
      Matcher m = e.getKey().matcher( path );
      if( m.find() ) {
        // Exposes the Matcher under the Matcher class name so the action can read capture groups,
        // e.g. group(1) is 42 for /item/42.
        request.setAttribute( Matcher.class.getName(), m );
        WebAction action = e.getValue();

        if( action instanceof ConditionalRequestHandler ) {
          // A refusal does not end the search; the loop goes on to the remaining patterns.
          if( ConditionalRequestHandler.class.cast( action ).handlesPath( request,
                                                                          path ) ) {
            return action;
          }
        } else {
          return action;
        }
      }
    }
    return null;
  }

  @Override
  public void doFilter( ServletRequest request,
                        ServletResponse response,
                        FilterChain chain )
          throws IOException,
                 ServletException
  {

    HttpServletRequest req = HttpServletRequest.class.cast( request );
    HttpServletResponse resp = HttpServletResponse.class.cast( response );

    // The servlet path leaves out the context path and any path info, so only that part is matched
    // against the maps.
    String path = req.getServletPath();

    WebAction action = actions.get( path );
    // An exact match that refuses the request is dropped so the regex actions still get a chance.
    if( action != null && action instanceof ConditionalRequestHandler ) {
      if( !ConditionalRequestHandler.class.cast( action ).handlesPath( req, path ) ) {
        action = null;
      }
    }

    if( action == null ) {
      if( !regActions.isEmpty() ) {
        action = findRegexAction( req, path );
      }
    }

    if( action == null ) {
      // No action claims the path, so the request continues untouched to the rest of the chain.
      chain.doFilter( request, response );
    } else {
      try {
        // Upper-casing lets lower-case method names map; a method with no constant, such as PATCH,
        // throws IllegalArgumentException, which the catch below wraps in a ServletException.
        Method method = Method.valueOf( req.getMethod().toUpperCase() );
        log.debug( "Calling %s:%s", method, action );
        String tile = null;
        switch( method ) {
          case DELETE:
            tile = action.doDelete( req, resp );
            break;
          case GET:
            tile = action.doGet( req, resp );
            break;
          case HEAD:
            tile = action.doHead( req, resp );
            break;
          case OPTIONS:
            tile = action.doOptions( req, resp );
            break;
          case POST:
            tile = action.doPost( req, resp );
            break;
          case PUT:
            tile = action.doPut( req, resp );
            break;
          case TRACE:
            tile = action.doTrace( req, resp );
            break;
        }

        log.debug( "Action %s:%s returned \"%s\"", method, action, tile );
        // A null result means the action already handled the response, as the 501 defaults and
        // redirectToAction do, so nothing more happens.
        if( tile != null ) {
          // An empty result lets the action run first and then passes the request on to the rest
          // of the chain.
          if( StringUtils.isStringEmpty( tile ) ) {
            chain.doFilter( request, response );
          } else {
            // Now render the tiles
            TilesContainer container = TilesAccess.getContainer( req.getSession().getServletContext() );
            // A non-empty result is a Tiles definition name; getSession() creates a session if
            // none exists, only to reach the servlet context.
            container.render( tile, request, response );
          }
        }
      } catch( IOException ioe ) {
        // IOException and ServletException pass through unchanged; only other throwables, such as
        // runtime exceptions from actions, get wrapped.
        throw ioe;
      } catch( ServletException sex ) {
        throw sex;
      } catch( Throwable t ) {
        throw new ServletException( t );
      }
    }
  }

  public FilterConfig getFilterConfig()
  {
    return filterConfig;
  }

  public void setFilterConfig( FilterConfig filterConfig )
  {
    this.filterConfig = filterConfig;
  }

  @Override
  public void destroy()
  {
    actions.clear();
  }

  /**
   * Must finish before requests arrive, since it builds both maps. ServiceLoader creates each
   * listed WebAction provider through its public no-arg constructor, and that single instance then
   * serves every concurrent request for its paths.
   */
  public void init( FilterConfig filterConfig )
  {
    this.filterConfig = filterConfig;

    log = LogFactory.getLog( getClass() );

    // The context class loader lets providers packaged with the web application be found.
    ServiceLoader<WebAction> loader = ServiceLoader.load( WebAction.class,
                                                          Thread.currentThread()
                                                          .getContextClassLoader() );

    Iterator<WebAction> it = loader.iterator();
    while( it.hasNext() ) {
      WebAction action = it.next();
      WebPath path = action.getClass().getAnnotation( WebPath.class );
      // An action without the annotation is created but never mapped, so no request reaches it.
      if( path == null ) {
        log.error( "No @Webpath annotation on action %s, ignoring", action );
      } else if( path.regex() ) {
        // Each listed value is a separate mapping, so one action can serve several paths.
        for( String p: path.value() ) {
          installRegex( regActions, p, action );
        }
      } else {
        for( String p: path.value() ) {
          install( actions, p, action );
        }
      }
    }

    log.info( "%d WebAction's installed", actions.size() );
  }

  /**
   * Keeps the first action for a path; a later duplicate, in ServiceLoader order, is logged and
   * dropped.
   */
  private void install( Map<String, WebAction> actions,
                        String path,
                        WebAction action )
  {
    if( actions.containsKey( path ) ) {
      log.error( "Path %s already serviced by %s, ignoring mapping for %s", path, actions.get( path ), action );
    } else {
      log.debug( "Installing %s on %s", action, path );
      actions.put( path, action );
    }
  }

  private void installRegex( Map<Pattern, WebAction> actions,
                             String path,
                             WebAction action )
  {
    // Pattern has no equals, so an expression already installed is looked up by its text.
    Pattern pat = actions.keySet().stream().filter( p -> p.pattern().equals( path ) ).findFirst()
            .orElseGet( () -> Pattern.compile( path ) );
    // True only when the text matched an existing key, since a freshly compiled Pattern is never
    // in the map; e.g. two actions both on ^/a/.* leave the first one in place.
    if( actions.containsKey( pat ) ) {
      log.error( "Path %s already serviced by %s, ignoring mapping for %s", path, actions.get( pat ), action );
    } else {
      log.debug( "Installing %s on %s", action, path );
      actions.put( pat, action );
    }
  }

}
