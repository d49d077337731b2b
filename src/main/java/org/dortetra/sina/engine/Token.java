/*
 * Pulls the oauth_token value out of a form-encoded response and URL-decodes it as UTF-8; every
 * other pair, the secret included, is ignored.
 */
package org.dortetra.sina.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** A token parsed from a raw form-encoded response: oauth_token=...&oauth_token_secret=... */
public class Token {
    private String token = "";

    public Token(String response) {
        // Pairs are scanned in order, so a repeated oauth_token keeps the last one; e.g.
        // "oauth_token=a%2Bb&oauth_token_secret=x" gives "a+b".
        for (String pair : response.split("&")) {
            if (pair.startsWith("oauth_token=")) {
                try {
                    token = URLDecoder.decode(pair.substring("oauth_token=".length()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every JVM must support UTF-8, so this branch is not expected to run.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public String getToken() {
        return token;
    }
}
