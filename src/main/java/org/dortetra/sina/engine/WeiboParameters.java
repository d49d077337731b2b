/*
 * Collects key/value pairs in insertion order and joins them into an
 * application/x-www-form-urlencoded string, which Weibo.request uses as either the query or the
 * body.
 */
package org.dortetra.sina.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** A request's parameters: ordered key/value pairs. */
public class WeiboParameters {
    private final List<String[]> pairs = new ArrayList<String[]>();

    public void add(String key, String value) {
        // Duplicate keys are kept as separate pairs, never replaced.
        pairs.add(new String[] {key, value});
    }

    /** The pairs URL-encoded (UTF-8), for a query or a form body. */
    public String encodeUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String[] pair : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Spaces become + and reserved characters %XX, so status "hi & 龙" gives
            // status=hi+%26+%E9%BE%99; a null key or value throws here.
            sb.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair[1], "UTF-8"));
        }
        return sb.toString();
    }
}
