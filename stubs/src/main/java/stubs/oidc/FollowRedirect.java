/*
 * Stand-in for the user's web browser in an OIDC sign-in (used with the OIDC stand-in
 * stubs.oidc.OidcStub). NOT a browser: it opens the authorisation URL, and follows the redirects
 * (at most 10) to the program's local redirect receiver, printing each step.
 *
 * Start: java -cp <classpath> stubs.oidc.FollowRedirect '<authorisation URL>'
 * In Java: pass url -> FollowRedirect.follow(url) where a browser (e.g. the project's Browser) is asked for.
 */
package stubs.oidc;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * follow sends plain GETs with automatic redirects turned off, so each hop is printed. It resolves
 * relative Location headers against the current URI. It returns 310 after ten redirects, and 599
 * on an I/O failure or an interruption. Unlike a browser, it keeps no cookies and runs no scripts.
 */
public final class FollowRedirect {

    private FollowRedirect() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: FollowRedirect <authorisation URL>");
            System.exit(2);
        }
        System.exit(follow(args[0]) < 400 ? 0 : 1);
    }

    /** Follows url through its redirects; returns the last HTTP status. */
    public static int follow(String url) {
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();
        URI uri = URI.create(url);
        try {
            for (int i = 0; i < 10; i++) {
                HttpResponse<String> r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                System.out.println(r.statusCode() + " " + uri);
                String location = r.headers().firstValue("Location").orElse(null);
                if (r.statusCode() / 100 != 3 || location == null) {
                    return r.statusCode();
                }
                uri = uri.resolve(location);
            }
            return 310;
        } catch (IOException e) {
            System.err.println("FollowRedirect: " + e);
            return 599;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 599;
        }
    }
}
