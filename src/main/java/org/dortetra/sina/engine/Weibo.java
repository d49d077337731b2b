/*
 * Sends one blocking HTTP call per request through HttpURLConnection and returns the body as a
 * UTF-8 string. The held token is only stored: request puts the token argument it is given into
 * the header, which a caller may take from getAccessToken. Non-2xx answers and I/O failures both
 * end as WeiboException, the first with the status and error body, the second with -1.
 */
package org.dortetra.sina.engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Holds the access token and sends the API's requests. */
public class Weibo {
    private Token mAccessToken;

    public void setAccessToken(Token token) {
        mAccessToken = token;
    }

    public Token getAccessToken() {
        return mAccessToken;
    }

    /**
     * Sends a "GET" (parameters in the query) or "POST" (parameters as a form body) with the token
     * in the Authorization header, and returns the response body.
     */
    public String request(Context context, String url, WeiboParameters params, String httpMethod,
            Token token) throws WeiboException {
        try {
            // A null params sends nothing; the one encoded string serves as the query for GET and
            // as the body for POST.
            String query = params == null ? "" : params.encodeUrl();
            boolean post = "POST".equals(httpMethod);
            // For GET with count=2, ".../user_timeline.json" becomes
            // ".../user_timeline.json?count=2"; POST, or no parameters, keeps the bare URL.
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    post || query.isEmpty() ? url : url + "?" + query).openConnection();
            conn.setRequestMethod(httpMethod);
            if (token != null) {
                conn.setRequestProperty("Authorization", "OAuth2 " + token.getToken());
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any 2xx counts as success: 201/100 is 2, while 401/100 is 4, so the error stream is
            // read instead.
            boolean ok = code / 100 == 2;
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // getErrorStream may return null when the server sent no body, so the check leaves the
            // body empty instead of failing.
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            conn.disconnect();
            if (!ok) {
                throw new WeiboException(body.toString("UTF-8"), code);
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            // Refused or dropped connections end here with status -1, because no response code was
            // read.
            throw new WeiboException(e.toString(), -1);
        }
    }
}
