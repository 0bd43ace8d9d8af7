/*
 * Drives KDNativeFacebook against the recording Engine and the Facebook class, which keeps each
 * post in POSTS. Each test starts from a session saved in the preferences. It then checks which
 * end-callbacks reach the engine for handle 5 and what the preferences hold afterwards.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class FacebookTest extends GameTest {
    private SharedPreferences session;

    @Before
    public void saveASession() {
        session = app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        // These keys are the ones KDNativeFacebook reads, as the constructor's token and expiry
        // checks below show.
        session.edit().putString("access_token", "saved").putLong("expires_in", 42).commit();
    }

    @Test
    public void logsInPostsAndLogsOut() throws Exception {
        KDNativeFacebook facebook = new KDNativeFacebook(nativeContext(), 5, "app");
        assertEquals("saved", facebook.getAccessToken());
        assertEquals(42, facebook.getAccessExpires());

        facebook.loginAsync("{\"scope\":\"a,b\"}");
        idle();
        // One login reports once, with the constructor's handle and true.
        assertEquals(Arrays.asList("fbLogin 5 true"), Engine.take());
        assertEquals(facebook.getAccessToken(), session.getString("access_token", null));
        // The stored expiry is compared with currentTimeMillis, so after login it holds an
        // absolute time rather than the 42 saved before.
        assertTrue(session.getLong("expires_in", 0) > System.currentTimeMillis());

        facebook.dialogAsync("feed", "{\"name\":\"x\",\"count\":2}");
        idle();
        Facebook.Post post = Facebook.POSTS.get(0);
        assertEquals("feed", post.target);
        assertEquals("x", post.params.getString("name"));
        // A JSON number reaches the dialog as the string 2.
        assertEquals("2", post.params.getString("count"));
        assertEquals(Arrays.asList("fbDialog 5 true"), Engine.take());

        // Four pixels with width 2 and height 2; the test checks only that image bytes are posted.
        facebook.uploadPhotoAsync(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff}, 2, 2, "look");
        idle();
        post = Facebook.POSTS.get(1);
        assertEquals("me/photos", post.target);
        assertEquals("look", post.params.getString("message"));
        assertNotNull(post.params.getByteArray("image"));
        assertEquals(Arrays.asList("fbUpload 5 true"), Engine.take());

        facebook.logoutAsync();
        idle();
        assertEquals(Arrays.asList("fbLogout 5 true"), Engine.take());
        assertNull(session.getString("access_token", null));
    }

    @Test
    public void badDialogParametersFailOnceAndOpenNoDialog() throws Exception {
        KDNativeFacebook facebook = new KDNativeFacebook(nativeContext(), 5, "app");
        // Malformed JSON gives one false end to the engine and makes no post.
        facebook.dialogAsync("feed", "{bad");
        idle();
        assertEquals(Arrays.asList("fbDialog 5 false"), Engine.take());
        assertTrue(Facebook.POSTS.isEmpty());
    }

    @Test
    public void anActivityResultGivenToAppEndsTheLogin() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putInt("KD_FACEBOOK_SSO_CODE", 77);
        // The login's request code, 77, comes from the meta-data key KD_FACEBOOK_SSO_CODE.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        KDNativeFacebook facebook = new KDNativeFacebook(nativeContext(), 5, "app");
        facebook.loginAsync(null);
        assertEquals(77, shadowOf(app).getNextStartedActivityForResult().requestCode);
        idle();
        // Nothing is reported while the login activity is out.
        assertTrue(Engine.take().isEmpty());

        // Handing the result to the app's activity alone ends the login, and the end is reported
        // at once, without idle.
        app.onActivityResult(77, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("fbLogin 5 true"), Engine.take());
        facebook.destroy();
    }
}
