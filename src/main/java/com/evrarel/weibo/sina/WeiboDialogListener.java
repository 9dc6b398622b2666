package com.evrarel.weibo.sina;

import android.os.Bundle;

/**
 * Callbacks for an authorization dialog: success values, a Weibo failure, a dialog error, or a
 * user cancel.
 */
public abstract interface WeiboDialogListener
{
  public abstract void onComplete(Bundle values);

  public abstract void onWeiboException(WeiboException e);

  public abstract void onError(DialogError e);

  public abstract void onCancel();
}
