/*
 * Checked exception pairing a message with an HTTP status; Weibo.request fills it with the error
 * body and code, or with the IOException text and -1.
 */
package org.dortetra.sina.engine;

/** A failed request: the server's error text and the HTTP status code (-1 when none came). */
public class WeiboException extends Exception {
    private final int statusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
