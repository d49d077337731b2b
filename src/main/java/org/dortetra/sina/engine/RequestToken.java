/*
 * Request token whose construction from a response string is entirely inherited from Token.
 */
package org.dortetra.sina.engine;

public class RequestToken extends Token {
    public RequestToken(String response) {
        super(response);
    }
}
