/*
 * Checks the platform services that the native side calls through j: store rating links, Facebook
 * feed posts, game-service sign-in and achievements, analytics and push tags, the tablet check,
 * connectivity and the device id. Results are read back from library stubs that keep static
 * records, such as Facebook.POSTS, PushManager.TAGS and the tracker's event list. Activity starts
 * are read from the ones Robolectric captures. Several flows, sign-in and toasts among them, only
 * complete once idle runs the work they posted.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.arellomobile.android.push.PushManager;
import com.facebook.android.Facebook;
import com.g5e.Engine;
import com.g5e.GameTest;
import com.g5e.KDUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.GamesClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlatformTest extends GameTest {
    /**
     * Newest analytics event. As sendsAnalyticsAndPushTags shows, element 0 is the package name, 1
     * the action, 2 the label and 3 a value.
     */
    private String[] lastEvent() {
        List<String[]> events = EasyTracker.getTracker().events;
        return events.get(events.size() - 1);
    }

    /**
     * Triggers the rate call and returns the link of the view intent it started.
     * getNextStartedActivity consumes that intent, so each call sees only its own start.
     */
    private String rateUrl() {
        j.MarketUtilsCallRateGame();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void ratesTheGameInItsStore() throws Exception {
        // The link scheme follows the package name: a market link by default, an amzn link for the
        // .amzn package and a nookapps link for the .nook package.
        assertEquals("market://details?id=com.g5e.pilotbrs3.android", rateUrl());
        setPackageName("com.g5e.pilotbrs3.amzn");
        assertEquals("amzn://apps/android?p=com.g5e.pilotbrs3.amzn", rateUrl());
        setPackageName("com.g5e.pilotbrs3.android.nook");
        assertEquals("nookapps://details?ean=2940043929990", rateUrl());
    }

    @Test
    public void postsAFeedStoryLoggingInFirst() {
        // Without a saved token the post waits. A login activity is started for a result, and only
        // after RESULT_OK does the feed post go out with the caption and description.
        j.FacebookHelperFbPublishFeed("a", "b");
        assertTrue(Facebook.POSTS.isEmpty());
        ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Facebook.ACTION_AUTHORIZE, login.intent.getAction());
        app.onActivityResult(login.requestCode, Activity.RESULT_OK, null);
        Facebook.Post post = Facebook.POSTS.get(0);
        assertEquals("feed", post.target);
        assertEquals("a", post.params.getString("caption"));
        assertEquals("b", post.params.getString("description"));
        assertTrue(app.getPreferences(0).getString("access_token", "").startsWith("local-"));

        // The login saved an access token in preferences, so this second post goes out directly
        // and starts no new login.
        j.FacebookHelperFbPublishFeed("c", "d");
        assertEquals("c", Facebook.POSTS.get(1).params.getString("caption"));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void showsAndUnlocksAchievementsSigningInFirst() {
        // Showing achievements needs sign-in first. Nothing starts until idle lets sign-in finish;
        // that reports gameCircleInited true and then opens the achievements screen with request
        // code 1002.
        j.showAchivments();
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        idle();
        assertEquals(Arrays.asList("gameCircleInited true"), Engine.take());
        ShadowActivity.IntentForResult shown = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(GamesClient.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        assertEquals(1002, shown.requestCode);

        // Achievement numbers start at zero: 1 unlocks ACHIEVEMENT_ID_02 and 19 unlocks
        // ACHIEVEMENT_ID_20 in the next test, while 20 unlocks nothing.
        j.sendAchivment(1);
        j.sendAchivment(20);
        assertEquals(Collections.singleton("ACHIEVEMENT_ID_02"), app.getGamesClient().getUnlockedAchievements());

        // A failed sign-in is reported to the engine as gameCircleInited false.
        app.onSignInFailed();
        assertEquals(Arrays.asList("gameCircleInited false"), Engine.take());
    }

    @Test
    public void unlocksAnAchievementAfterSigningIn() {
        // Before sign-in the unlock is held back. idle completes sign-in, then the held unlock is
        // sent without opening any screen.
        j.sendAchivment(19);
        assertTrue(app.getGamesClient().getUnlockedAchievements().isEmpty());
        idle();
        assertEquals(Collections.singleton("ACHIEVEMENT_ID_20"), app.getGamesClient().getUnlockedAchievements());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void sendsAnalyticsAndPushTags() {
        // Trace code 5 with level 3 logs game_start with label level 3 and value 0, filed under
        // the package name.
        j.UtilsTraceLog(5, 3);
        assertArrayEquals(new String[] {"com.g5e.pilotbrs3.android", "game_start", "level 3", "0"}, lastEvent());
        // Sending any tag also sets DeviceType and SalesModel, and DeviceType follows the tablet
        // check.
        j.sendTag("Start", "Launched");
        assertEquals("Launched", PushManager.TAGS.get("Start"));
        assertEquals("Phone", PushManager.TAGS.get("DeviceType"));
        assertEquals("Freemium", PushManager.TAGS.get("SalesModel"));

        // Reporting a buy sets Stage to Monetized and logs UnlockGame; its toast appears only once
        // idle runs.
        j.UtilsReportBuy();
        assertEquals("Monetized", PushManager.TAGS.get("Stage"));
        assertEquals("UnlockGame", lastEvent()[1]);
        idle();
        assertEquals("Your purchase was successfull", ShadowToast.getTextOfLatestToast());
        j.UtilsAlreadyOwned();
        idle();
        assertEquals("You already own this item", ShadowToast.getTextOfLatestToast());

        // The installed default handler logs an uncaughtException event whose label starts with
        // the exception message and a comma.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("uncaughtException", lastEvent()[1]);
        assertTrue(lastEvent()[2].startsWith("boom, "));
        // A native crash logs its info and level, followed after a slash by the current sound
        // level.
        j.AppNativeCrashed(11, 4);
        assertEquals("info=11, level=4/" + SoundManager.currentSoundLevel, lastEvent()[2]);
    }

    @Test
    public void countsASevenInchDiagonalAsATablet() throws Exception {
        // Utils caches display metrics in a static field. The test swaps in the resource metrics
        // so its edits are seen, and restores the cache in finally so later tests are unaffected.
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Field cached = Utils.class.getDeclaredField("m_DisplayMetrics");
        cached.setAccessible(true);
        Object before = cached.get(null);
        cached.set(null, dm);
        try {
            // At 128 dpi, a width of 7 * 128 = 896 pixels with height 0 gives a 7.0 inch diagonal,
            // which counts as a tablet. One pixel less falls below 7 inches and counts as a phone.
            dm.xdpi = dm.ydpi = 128;
            dm.widthPixels = 7 * 128;
            dm.heightPixels = 0;
            assertTrue(KDUtils.isTabletDisplay(app));
            j.sendTag("Start", "Launched");
            assertEquals("Tablet", PushManager.TAGS.get("DeviceType"));
            dm.widthPixels--;
            assertFalse(KDUtils.isTabletDisplay(app));
            j.sendTag("Start", "Launched");
            assertEquals("Phone", PushManager.TAGS.get("DeviceType"));
        } finally {
            cached.set(null, before);
        }
    }

    @Test
    public void mapsEachTraceCode() {
        // Codes 0 to 8 map in order to these action and label pairs, and the level appears in
        // labels as level 7.
        String[][] expected = {{"action", "event"}, {"upsell", "in"}, {"upsell", "purchase"}, {"upsell", "restore"}, {"upsell", "later"},
                {"game_start", "level 7"}, {"level_end", "level 7"}, {"game", "rate_no"}, {"solution", "level 7"}};
        for (int code = 0; code < expected.length; code++) {
            j.UtilsTraceLog(code, 7);
            assertEquals(expected[code][0], lastEvent()[1]);
            assertEquals(expected[code][1], lastEvent()[2]);
        }
        // Code 9 logs sert_failed, and an unmapped code such as 42 falls back to action.
        j.UtilsTraceLog(9, 7);
        assertEquals("sert_failed", lastEvent()[1]);
        j.UtilsTraceLog(42, 7);
        assertEquals("action", lastEvent()[1]);
    }

    @Test
    public void readsTheDevice() {
        assertTrue(j.UtilsHasConnection());
        // With no active network, the connection check returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(j.UtilsHasConnection());

        // The id returned is the secure Android id; when that setting is null, an empty string
        // comes back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        assertEquals("0123abcd", j.UtilsGetImei());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", j.UtilsGetImei());
    }
}
