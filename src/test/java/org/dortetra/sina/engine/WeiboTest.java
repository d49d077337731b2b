/*
 * Runs AsyncWeiboRunner against a local com.sun HttpServer. The handler records method, URI,
 * Authorization header and body into one string, and it answers 200 with {"id":1} only for the
 * header "OAuth2 abc", otherwise 401 with an error body. The request helper stores what reaches
 * the listener in fields that each test then checks; JUnit makes a fresh instance per test, so
 * these start null.
 */
package org.dortetra.sina.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
    private HttpServer server;
    private String request;
    private String response;
    private WeiboException error;
    private Thread listenerThread;

    @Before
    public void setUp() throws IOException {
        // Port 0 binds a free port; the helper reads it back through getAddress to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The four parts are joined by spaces, so a GET with an empty body ends in a trailing
            // space.
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + authorization
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = "OAuth2 abc".equals(authorization);
            byte[] body = (ok ? "{\"id\":1}" : "{\"error\":\"invalid token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends a request as a caller does, with a Weibo holding the token of the raw response. */
    private void request(String rawToken, String method, String path, String... params) throws Exception {
        Weibo weibo = new Weibo();
        // The raw response carries the secret too, yet the tests expect only the oauth_token
        // value, e.g. abc, in the header.
        weibo.setAccessToken(new RequestToken(rawToken));
        WeiboParameters parameters = new WeiboParameters();
        // params alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            parameters.add(params[i], params[i + 1]);
        }
        CountDownLatch done = new CountDownLatch(1);
        new AsyncWeiboRunner(weibo).request(RuntimeEnvironment.getApplication(),
                "http://localhost:" + server.getAddress().getPort() + path, parameters, method,
                new AsyncWeiboRunner.RequestListener() {
                    public void onComplete(String body) {
                        response = body;
                        // Kept so a test can check that the listener ran off the test thread.
                        listenerThread = Thread.currentThread();
                        done.countDown();
                    }

                    public void onIOException(IOException e) {
                        fail(e.toString());
                    }

                    public void onError(WeiboException e) {
                        error = e;
                        done.countDown();
                    }
                });
        // Waits at most 10 s; the result of await is not checked, so a timeout shows up as failing
        // assertions on fields still null.
        done.await(10, TimeUnit.SECONDS);
    }

    @Test
    public void aPostCarriesItsParametersAndTheHeldToken() throws Exception {
        request("oauth_token=abc&oauth_token_secret=xyz", "POST", "/statuses/update.json", "status", "hi & 龙");
        // The POST sends no query, the header holds only abc, and the body is the encoded pair:
        // space to +, & to %26, and 龙 to its three UTF-8 bytes.
        assertEquals("POST /statuses/update.json OAuth2 abc status=hi+%26+%E9%BE%99", request);
        assertEquals("{\"id\":1}", response);
        // The listener was called on a thread other than the caller's, so the runner does the call
        // in the background.
        assertNotSame(Thread.currentThread(), listenerThread);
    }

    @Test
    public void aGetCarriesItsParametersInTheQuery() throws Exception {
        request("oauth_token=abc", "GET", "/statuses/user_timeline.json", "count", "2", "page", "1");
        // Parameters appear in the query in the order they were added, and the body is empty.
        assertEquals("GET /statuses/user_timeline.json?count=2&page=1 OAuth2 abc ", request);
    }

    @Test
    public void refusalsAndLostConnectionsReachOnError() throws Exception {
        // A wrong token makes the handler answer 401, and its JSON body becomes the exception
        // message.
        request("oauth_token=wrong", "GET", "/statuses/user_timeline.json");
        assertEquals("{\"error\":\"invalid token\"}", error.getMessage());
        assertEquals(401, error.getStatusCode());
        // Once the server is stopped the connect fails; Weibo.request turns that IOException into
        // a WeiboException with -1, so onError receives it, not onIOException.
        server.stop(0);
        request("oauth_token=abc", "GET", "/statuses/user_timeline.json");
        assertEquals(-1, error.getStatusCode());
        // Neither call completed, so onComplete never set the response.
        assertNull(response);
    }
}
