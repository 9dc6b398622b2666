/*
 * A Token subtype built from an authorization result string, adding nothing of its own.
 */
package com.evrarel.weibo.sina;

public class RequestToken extends Token
{
  public RequestToken(String authResult)
  {
    super(authResult);
  }
}
