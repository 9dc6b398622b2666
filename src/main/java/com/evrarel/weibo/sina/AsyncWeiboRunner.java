/*
 * Runs a Weibo request on a new background thread with the wrapped Weibo's current access token.
 * It then reports the response string, or a WeiboException, to the listener on that same thread.
 */
package com.evrarel.weibo.sina;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner
{
  private Weibo mWeibo;

  public AsyncWeiboRunner(Weibo weibo) {
    this.mWeibo = weibo;
  }

  public void request(final Context context, final String url, final WeiboParameters params, final String httpMethod, final RequestListener listener) {
    new Thread()
    {
      public void run() {
        try {
          String response = mWeibo.request(context, url, params, httpMethod, mWeibo.getAccessToken());

          // Runs on the worker thread, so listeners must switch to the UI thread themselves; this
          // method calls only onComplete or onError.
          listener.onComplete(response);
        } catch (WeiboException e) {
          listener.onError(e);
        }
      }
    }
    .start();
  }

  public interface RequestListener
  {
    public void onComplete(String response);

    public void onIOException(IOException e);

    public void onError(WeiboException e);
  }
}
