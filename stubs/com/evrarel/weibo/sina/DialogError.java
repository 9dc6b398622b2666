/*
 * Stand-in for the Weibo client's sign-in dialog error (see Weibo).
 */
package com.evrarel.weibo.sina;

public class DialogError extends Throwable {
}
