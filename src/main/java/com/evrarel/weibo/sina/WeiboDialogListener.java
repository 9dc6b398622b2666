/*
 * Callbacks for a Weibo dialog: a result bundle, a Weibo error, a dialog error, or cancellation.
 */
package com.evrarel.weibo.sina;

import android.os.Bundle;

public interface WeiboDialogListener
{
  public void onComplete(Bundle values);

  public void onWeiboException(WeiboException e);

  public void onError(DialogError e);

  public void onCancel();
}
