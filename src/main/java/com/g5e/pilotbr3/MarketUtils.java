package com.g5e.pilotbr3;

import com.g5e.KDUtils;

/**
 * Opens this build's store page, where the player rates the game.
 */
public class MarketUtils {

    public static void callRateGame() {
        String url;
        if (Utils.isAmazon())
            url = "amzn://apps/android?p=" + Utils.getPackageName();
        else if (Utils.isNook())
            url = "nookapps://details?ean=2940043929990";
        else
            url = "market://details?id=" + Utils.getPackageName();
        // A device with no app for the scheme makes startActivity throw ActivityNotFoundException.
        App.sActivity.startActivity(KDUtils.intentForURL(url));
    }
}
