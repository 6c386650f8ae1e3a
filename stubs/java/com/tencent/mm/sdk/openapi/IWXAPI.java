/*
 * Stand-in for WeChat's SDK (com.tencent.mm.sdk.openapi, another app's service, not served here):
 * what the share page asks of WeChat.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();
}
