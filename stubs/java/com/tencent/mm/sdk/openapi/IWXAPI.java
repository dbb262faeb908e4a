/*
 * Stand-in for the WeChat sign-in SDK (com.tencent.mm.sdk.openapi), which is not served here.
 * It reaches no network; it keeps what it is handed so that a run can read it.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendAuth.Req req);
}
