/*
 * Manual driver: builds a Weibo whose token comes from -Dtoken, parses -Dparams into
 * WeiboParameters and sends them through AsyncWeiboRunner. A latch keeps the test method alive
 * until the listener, called on another thread, reports a result.
 */
package org.dortetra.sina.engine;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller of the library: sends one request and prints what reaches the listener. Run as
 * mvn -q test -Dtest=WeiboExample -Durl=URL -Dmethod=POST|GET -Dtoken=TOKEN [-Dparams=status=hello]
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboExample {
    @Test
    public void run() throws InterruptedException {
        Weibo weibo = new Weibo();
        // The prefix lets Token parse the raw value back out; Token URL-decodes it, so a token
        // containing + or %XX comes out decoded, e.g. "a+b" becomes "a b".
        weibo.setAccessToken(new Token("oauth_token=" + System.getProperty("token")));
        WeiboParameters params = new WeiboParameters();
        // An unset property gives [""], which has no '=' and is skipped, so the request goes out
        // without parameters.
        for (String pair : System.getProperty("params", "").split("&")) {
            if (pair.contains("=")) {
                // Splits at the first '=': "status=a=b" gives key status and value "a=b".
                params.add(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        CountDownLatch done = new CountDownLatch(1);
        // The method defaults to GET when -Dmethod is not given.
        new AsyncWeiboRunner(weibo).request(RuntimeEnvironment.getApplication(), System.getProperty("url"),
                params, System.getProperty("method", "GET"), new AsyncWeiboRunner.RequestListener() {
                    public void onComplete(String response) {
                        System.out.println("onComplete: " + response);
                        done.countDown();
                    }

                    public void onIOException(IOException e) {
                        System.out.println("onIOException: " + e);
                    }

                    public void onError(WeiboException e) {
                        System.out.println("onError: " + e.getStatusCode() + " " + e.getMessage());
                        done.countDown();
                    }
                });
        // await has no timeout, so the run lasts as long as the request does.
        done.await();
    }
}
