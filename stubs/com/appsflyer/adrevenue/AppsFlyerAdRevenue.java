package com.appsflyer.adrevenue;

import android.content.Context;
import android.view.View;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppsFlyer's ad revenue SDK (not served here): its AdMob wrapper hands each paid
 * impression to the AppsFlyer SDK (AppsFlyerLib) as an "af_ad_revenue" event.
 */
public class AppsFlyerAdRevenue {
    private static final AdMobWrapper AD_MOB_WRAPPER = new AdMobWrapper();

    public static AdMobWrapper adMobWrapper() {
        return AD_MOB_WRAPPER;
    }

    public static class AdMobWrapper {
        /**
         * @param ad the AdView or full-screen ad that was paid for
         */
        public void recordImpression(Object ad, AdValue adValue) {
            Context context = ad instanceof View ? ((View) ad).getContext() : ((FullScreenAd) ad).getContext();
            Map<String, Object> values = new HashMap<>();
            values.put(AFInAppEventParameterName.REVENUE, adValue.getValueMicros() / 1000000d);
            values.put(AFInAppEventParameterName.CURRENCY, adValue.getCurrencyCode());
            values.put("ad_network", "admob");
            values.put("ad_type", ad.getClass().getSimpleName());
            AppsFlyerLib.getInstance().logEvent(context, "af_ad_revenue", values);
        }
    }
}
