/*
 * Stand-in for the WeChat sign-in SDK (com.tencent.mm.sdk.openapi), which is not served here:
 * the sign-in request that the app hands to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.openapi;

public class SendAuth {

    public static class Req {
        public String scope;
        public String state;
    }
}
