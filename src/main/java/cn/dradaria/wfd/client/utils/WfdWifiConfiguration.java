/*
 * Builds one shared WifiConfiguration that is enabled, not hidden, and allows WPA and RSN with a
 * pre-shared key, CCMP or TKIP pairwise ciphers, and WEP40, WEP104, CCMP or TKIP group ciphers.
 */
package cn.dradaria.wfd.client.utils;

import android.net.wifi.WifiConfiguration;

/**
 * 这个类要用单例
 * 
 */
public class WfdWifiConfiguration extends WifiConfiguration {

    private static WfdWifiConfiguration sInstance;
    
    private WfdWifiConfiguration() {
        
    }
    
    /**
     * Creates the instance and fills in its security settings only on the first call; later calls
     * return that same object, so a change made by one caller is seen by all.
     */
    public static WfdWifiConfiguration getsInstance() {
        if (sInstance == null) {
            sInstance = new WfdWifiConfiguration();
            sInstance.initWifiConfiguration();
        }

        return sInstance;
    }
    
    private void initWifiConfiguration() {
        status = WifiConfiguration.Status.ENABLED;
        hiddenSSID = false;

        allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    }
}
