/*
 * Stand-in for the WeChat sign-in SDK (com.tencent.mm.sdk.openapi), which is not served here.
 * The API it makes reaches no network: it keeps the registered app id and the last request.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI();
    }

    public static class StandInWXAPI implements IWXAPI {
        private String mAppId;
        private SendAuth.Req mLastReq;

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(SendAuth.Req req) {
            mLastReq = req;
            return true;
        }

        public String getAppId() {
            return mAppId;
        }

        public SendAuth.Req getLastReq() {
            return mLastReq;
        }
    }
}
