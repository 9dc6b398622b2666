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
    // Each call starts its own thread, so the listener methods run on that thread, not the UI
    // thread, and only a WeiboException is passed to onError.
    new Thread()
    {
      public void run() {
        try {
          String response = AsyncWeiboRunner.this.mWeibo.request(context, url, params, httpMethod, AsyncWeiboRunner.this.mWeibo.getAccessToken());

          listener.onComplete(response);
        } catch (WeiboException e) {
          listener.onError(e);
        }
      }
    }
    .start();
  }

  public static abstract interface RequestListener
  {
    public abstract void onComplete(String response);

    public abstract void onIOException(IOException e);

    public abstract void onError(WeiboException e);
  }
}
