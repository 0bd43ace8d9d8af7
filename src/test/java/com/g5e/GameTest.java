package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.facebook.android.Facebook;
import com.g5e.pilotbr3.App;
import com.g5e.pilotbr3.BillingHelper;
import com.g5e.pilotbr3.Utils;
import com.g5e.pilotbr3.billing.google.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

/** Starts the game as Android does, with the engine's calls recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.J.class, Engine.Context.class, Engine.Store.class, Engine.Facebook.class, Engine.Video.class, Engine.GLThread.class})
public abstract class GameTest {
    protected ActivityController<App> controller;
    protected App app;
    /** What reached the engine while the game started. */
    protected List<String> startCalls;

    @Before
    public void startGame() throws Exception {
        // Static store state left by an earlier test would otherwise pick another store. Null
        // restores the app's own package.
        setPackageName(null);
        Engine.bought = false;
        // Drops calls left by the previous test.
        Engine.take();
        // setup drives the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        // Main-thread work posted during the launch runs before the start calls are taken.
        idle();
        startCalls = Engine.take();
    }

    @After
    public void stopGame() {
        // The provider and the fake store lists are static, so they are emptied for the next test.
        BillingHelper.destroy();
        PurchasingManager.CATALOGUE.clear();
        PurchasingManager.GRANTED.clear();
        PurchasingManager.BOUGHT.clear();
        IabHelper.GRANTED.clear();
        IabHelper.BOUGHT.clear();
        Facebook.POSTS.clear();
    }

    /** The native context that App started. */
    protected KDNativeContext nativeContext() throws Exception {
        // App keeps the context in the private field m_NativeContext, so renaming that field
        // breaks these tests.
        Field field = App.class.getDeclaredField("m_NativeContext");
        field.setAccessible(true);
        return (KDNativeContext) field.get(app);
    }

    /** Runs what waits on the main thread. */
    protected static void idle() {
        // Delayed tasks that are not yet due stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes Utils take this build's package name (null: the app's), as for the Amazon or Nook build. */
    protected static void setPackageName(String name) throws Exception {
        Field field = Utils.class.getDeclaredField("packageNameStatic");
        field.setAccessible(true);
        field.set(null, name);
        Field nook = Utils.class.getDeclaredField("isNook");
        nook.setAccessible(true);
        // A build counts as Nook when its name contains "nook". Null is never Nook.
        nook.set(null, name != null && name.contains("nook"));
    }
}
