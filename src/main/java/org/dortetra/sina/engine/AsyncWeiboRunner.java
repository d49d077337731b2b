package org.dortetra.sina.engine;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {
    private Weibo mWeibo;

    public interface RequestListener {
        public void onComplete(String response);

        public void onIOException(IOException e);

        public void onError(WeiboException e);
    }

    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }

    /**
     * Sends the request on a new thread with the access token held by the Weibo instance. The
     * response goes to onComplete, and a WeiboException goes to onError.
     */
    public void request(final Context context, final String url,
            final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String resp = mWeibo.request(context, url, params,
                            httpMethod, mWeibo.getAccessToken());
                    listener.onComplete(resp);
                } catch (WeiboException e) {
                    listener.onError(e);
                }
            }
        }.start();
    }
}
