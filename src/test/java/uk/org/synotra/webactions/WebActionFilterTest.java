/*
 * Drives WebActionFilter through mocked servlet requests and checks which of three outcomes each
 * example action leads to: a Tiles render, a redirect or error on the response, or a hand-off down
 * the filter chain. JUnit Jupiter makes a new instance for each test, so every test starts with
 * fresh tiles, response and chain mocks and a new filter. Within one test those mocks are shared
 * across runs, which is why each run returns its own request to verify against.
 */
package uk.org.synotra.webactions;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tiles.TilesContainer;
import org.apache.tiles.access.TilesAccess;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the filter on the example's actions, loaded by init from META-INF/services as in the
 * container.
 */
public class WebActionFilterTest
{
  private final TilesContainer tiles = mock( TilesContainer.class );
  private final HttpServletResponse response = mock( HttpServletResponse.class );
  private final FilterChain chain = mock( FilterChain.class );
  /**
   * Not final because initSkipsUnmappedAndLaterActions swaps in a filter initialised under a
   * different context class loader.
   */
  private WebActionFilter filter = new WebActionFilter();

  @BeforeEach
  void init()
  {
    // An unstubbed Mockito config answers null to every getter, so the filter sees no init
    // parameters.
    filter.init( mock( FilterConfig.class ) );
  }

  private HttpServletRequest request( String method,
                                      String path,
                                      String name )
  {
    HttpServletRequest request = mock( HttpServletRequest.class );
    HttpSession session = mock( HttpSession.class );
    ServletContext context = mock( ServletContext.class );
    // Backs the mock's attributes with a real map, so values set during a run can be read back
    // later in the same run, such as the Matcher that UserAction reads.
    Map<String, Object> attributes = new HashMap<>();
    when( request.getMethod() ).thenReturn( method );
    when( request.getServletPath() ).thenReturn( path );
    when( request.getParameter( "name" ) ).thenReturn( name );
    // The redirect test expects this prefix on the target, giving "/app/user/carol".
    when( request.getContextPath() ).thenReturn( "/app" );
    // setAttribute is void, so it needs doAnswer; Mockito still records the calls, so tests can
    // both verify them and read the values back.
    doAnswer( a -> attributes.put( a.getArgument( 0 ), a.getArgument( 1 ) ) ).when( request )
            .setAttribute( anyString(), any() );
    when( request.getAttribute( anyString() ) ).thenAnswer( a -> attributes.get( a.getArgument( 0 ) ) );
    when( request.getSession() ).thenReturn( session );
    when( session.getServletContext() ).thenReturn( context );
    // The Tiles container is reachable only through the session's servlet context, under the
    // standard Tiles attribute.
    when( context.getAttribute( TilesAccess.CONTAINER_ATTRIBUTE ) ).thenReturn( tiles );
    return request;
  }

  private HttpServletRequest run( String method,
                                  String path,
                                  String name )
          throws Exception
  {
    HttpServletRequest request = request( method, path, name );
    filter.doFilter( request, response, chain );
    return request;
  }

  @Test
  void exactPathRendersItsDefinition()
          throws Exception
  {
    // The name parameter becomes a request attribute, and the returned "hello" is the definition
    // that gets rendered, with the chain left untouched.
    HttpServletRequest request = run( "GET", "/hello", "you" );
    verify( request ).setAttribute( "name", "you" );
    verify( tiles ).render( "hello", request, response );
    verifyNoInteractions( chain );
  }

  @Test
  void regexPathGivesTheActionItsMatcher()
          throws Exception
  {
    // Group 1 of ^/user/(\w+)$ on "/user/alice" is "alice".
    HttpServletRequest request = run( "GET", "/user/alice", null );
    verify( request ).setAttribute( "user", "alice" );
    verify( tiles ).render( "user", request, response );
  }

  @Test
  void declinedPathsFallThrough()
          throws Exception
  {
    // Both MeAction and UserAction fit this path; the attribute "bob" rather than "me" shows the
    // exact path is tried first.
    HttpServletRequest bob = run( "GET", "/user/me", "bob" );
    verify( bob ).setAttribute( "user", "bob" );
    // With no name, MeAction declines, so UserAction takes the path and its group 1 is "me".
    HttpServletRequest me = run( "GET", "/user/me", null );
    verify( me ).setAttribute( "user", "me" );
    verify( tiles ).render( "user", me, response );
    // "/user/42" matches \d+, so UserAction declines, and with no other taker the request goes
    // down the chain.
    HttpServletRequest numeric = run( "GET", "/user/42", null );
    verify( chain ).doFilter( numeric, response );
  }

  @Test
  void methodsDispatchByName()
          throws Exception
  {
    // UserAction overrides only doGet, yet HEAD and POST are expected to render the same
    // definition.
    HttpServletRequest head = run( "HEAD", "/user/alice", null );
    HttpServletRequest post = run( "POST", "/user/alice", null );
    verify( tiles ).render( "user", head, response );
    verify( tiles ).render( "user", post, response );
    run( "DELETE", "/hello", null );
    // HelloAction has no doDelete, and the expected answer is 501.
    verify( response ).sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
    assertThrows( ServletException.class, () -> run( "PATCH", "/hello", null ) );
  }

  @Test
  void resultsDecideWhatFollows()
          throws Exception
  {
    // HelloAction has no doPut either, yet PUT is expected to reach neither Tiles nor the chain.
    run( "PUT", "/hello", null );
    verifyNoInteractions( tiles, chain );
    // IndexAction returns "", and the test expects that to pass the request on after the header is
    // set, with no render.
    HttpServletRequest index = run( "GET", "/index.html", null );
    verify( response ).setHeader( "X-WebAction", "IndexAction" );
    verify( chain ).doFilter( index, response );
    verifyNoInteractions( tiles );
  }

  @Test
  void redirectGoesUnderTheContextPath()
          throws Exception
  {
    run( "POST", "/hello", "carol" );
    verify( response ).sendRedirect( "/app/user/carol" );
    verifyNoInteractions( tiles, chain );
  }

  @Test
  void unmappedPathGoesDownTheChain()
          throws Exception
  {
    // No action claims "/nothing", so the request passes straight through.
    HttpServletRequest request = run( "GET", "/nothing", null );
    verify( chain ).doFilter( request, response );
  }

  @Test
  void initSkipsUnmappedAndLaterActions()
          throws Exception
  {
    // The extra loader adds the /init/ test resources to what init can discover; finally restores
    // the original loader so later tests on this thread are unaffected.
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    try( URLClassLoader extra = new URLClassLoader( new URL[] { getClass().getResource( "/init/" ) },
                                                    loader ) ) {
      thread.setContextClassLoader( extra );
      filter = new WebActionFilter();
      filter.init( mock( FilterConfig.class ) );
    } finally {
      thread.setContextClassLoader( loader );
    }
    // "hello" rather than SecondHello's "second" shows the first action on a path is kept.
    HttpServletRequest request = run( "GET", "/hello", "you" );
    verify( tiles ).render( "hello", request, response );
    HttpServletRequest user = run( "GET", "/user/alice", null );
    verify( tiles ).render( "user", user, response );
    // UserAction declines it; SecondUser would take it, had it been installed.
    HttpServletRequest numeric = run( "GET", "/user/42", null );
    verify( chain ).doFilter( numeric, response );
  }

  /**
   * Has no WebPath, so init skips it.
   */
  public static class Unmapped
          extends WebAction
  {
  }

  /**
   * Comes after HelloAction on its path, so init skips it.
   */
  @WebPath( "/hello" )
  public static class SecondHello
          extends WebAction
  {
    @Override
    public String doGet( HttpServletRequest request,
                         HttpServletResponse response )
    {
      // Rendering this definition would mean SecondHello had displaced HelloAction.
      return "second";
    }
  }

  /**
   * Comes after UserAction on its regular expression, so init skips it.
   */
  @WebPath( value = "^/user/(\\w+)$", regex = true )
  public static class SecondUser
          extends SecondHello
  {
  }
}
