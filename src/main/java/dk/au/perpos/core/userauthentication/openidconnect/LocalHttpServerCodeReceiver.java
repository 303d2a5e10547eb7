package dk.au.perpos.core.userauthentication.openidconnect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local HTTP server is used to start a local webserver that receives and processes requests, i.e., the redirects from OpenID
 * Connect providers.
 * 
 * 
 *<p>
 * This class should only be used in interaction with an AuthenticationFlow. First create a new LocalHttpServerCodeReceiver with the
 * expected state. Next pass its redirect URI to the AuthenticationFlow to open your browser to the authentication provider. After the
 * user has validated themselves, and this server receives the redirect from the provider, the server will receive an authorization
 * code that can finally be exchanged for an access token by using the requestToken-function.
 * </p>
 * 
 * @see dk.au.perpos.core.userauthentication.openidconnect.AuthenticationFlow
 */
public final class LocalHttpServerCodeReceiver implements AuthorizationCodeReceiver
{
	private final static Logger logger = LoggerFactory.getLogger(LocalHttpServerCodeReceiver.class);
	
	private final byte[] successLandingPage;
	
	private final byte[] failureLandingPage;
	
	private final String expectedState;

	private final Duration timeout;

	/**
	 * Starts with no permits. Each handled request and each close() adds one, waking waitForCode
	 * to recheck code and server.
	 */
	private final Semaphore semaphore = new Semaphore(0);

	private HttpServer server;

	private String error;

	private String state;

	private String code;

	public LocalHttpServerCodeReceiver(String state)
	{
		// A null timeout makes waitForCode wait without limit.
		this(state, null, null, null);
	}

	public LocalHttpServerCodeReceiver(String state, byte[] successLandingPage, byte[] failureLandingPage)
	{
		this(state, successLandingPage, failureLandingPage, null);
	}

	public LocalHttpServerCodeReceiver(String state, byte[] successLandingPage, byte[] failureLandingPage, Duration timeout)
	{
		super();
		
		expectedState = state;
		this.successLandingPage = successLandingPage == null ? new byte[0] : successLandingPage;
		this.failureLandingPage = failureLandingPage == null ? new byte[0] : failureLandingPage;
		this.timeout = timeout;
	}
	

	@Override
	public void close()
	{
		HttpServer tmpServer = server;
		// Cleared before the release so the waiting loop sees server == null and exits. It then
		// returns code, which may still be null.
		server = null;
		semaphore.release();
		if (tmpServer != null)
		{
			tmpServer.stop(0);
			
		}
	}

	/**
	 * Starts the server, if not already started, by creating an HttpServer that listens to a free port on the local host.
	 *
	 * @return The redirect address of the local server.
	 * @throws IOException If the server could not be created.
	 */
	@Override
	public String getRedirectUri() throws IOException
	{
		if (server == null)
		{
			// Loopback only. Port 0 lets the system pick a free port, and backlog 0 means the
			// system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new CodeCallbackHandler());
			server.setExecutor(null); // creates a default executor
			server.start();
		}
		// Repeated calls return the same URI while the server runs.
		return "http://localhost:" + server.getAddress().getPort();
	}


	@Override
	public String waitForCode() throws IOException
	{
		if (server == null)
		{
			getRedirectUri();
		}
		// A wake-up may come from any request, such as a favicon fetch, so the loop continues
		// until a code arrives or the receiver is closed.
		while (code == null && server != null) // wait until a real request is made or the server has been stopped
		{
			if (timeout == null)
			{
				semaphore.acquireUninterruptibly();
			}
			else
			{
				try
				{
					// The timeout restarts on every wake-up and is not a total. With 60 s, a
					// request at 50 s allows another 60 s.
					boolean acquired = semaphore.tryAcquire(timeout.toMillis(), TimeUnit.MILLISECONDS);
					
					if (!acquired)
					{
						throw new IOException("Timed out after " + timeout + " waiting for OIDC authorization code");
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while waiting for OIDC authorization code", e);
				}
			}
			
			// Set either by an error parameter from the provider or by a state mismatch in the
			// handler.
			if (error != null)
			{
				throw new IOException("User authorization failed (" + error + ")");
			}
		}
		// Null if the receiver was closed before any code arrived.
		return code;
	}

	/**
	 * Handles requests to the server based on the authorization code flow.
	 *
	 */
	private class CodeCallbackHandler implements HttpHandler
	{
		@Override
		public void handle(final HttpExchange exchange)
		{
			try
			{
				final URI uri = exchange.getRequestURI();
				// Favicon requests get a 404 and are not parsed, so they cannot set state, code or
				// error.
				if (uri != null && !uri.getPath().contains("favicon"))
				{
					final String[] query = exchange.getRequestURI().getQuery().split("&");
		
					// The state is the text after the first "=", keeping its Base64 padding; the
					// other values the text between the first and second "=", without URL decoding.
					Arrays.stream(query).filter(it -> it.startsWith("state=")).findAny().map(it -> it.split("=", 2)[1])
							.ifPresent(it -> state = it);
					
					Arrays.stream(query).filter(it -> it.startsWith("code=")).findAny().map(it -> it.split("=")[1])
							.ifPresent(it -> code = it);
					
					Arrays.stream(query).filter(it -> it.startsWith("error=")).findAny().map(it -> it.split("=")[1])
							.ifPresent(it -> error = it);
		
					// A provider error takes precedence. A null expectedState disables the check.
					if (error == null && expectedState != null && !expectedState.equals(state))
					{
						error = "State does not match authentication request";
						logger.error("{} expectedState={} actualState={}", error, expectedState, state);
					}
					
					if (error == null && code != null)
					{
						exchange.sendResponseHeaders(200, successLandingPage.length);
						OutputStream os = exchange.getResponseBody();
						os.write(successLandingPage);
						os.flush();
						os.close();
					}
					else
					{
						exchange.sendResponseHeaders(200, failureLandingPage.length);
						OutputStream os = exchange.getResponseBody();
						os.write(failureLandingPage);
						os.flush();
						os.close();
					}
				}
				else
				{
					exchange.sendResponseHeaders(404, 0);
				}
	
				exchange.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Released for every request, including 404s and failures, so a waiting caller
				// always wakes up.
				semaphore.release();
			}
		}

	}
}
