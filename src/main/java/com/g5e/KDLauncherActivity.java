package com.g5e;

import android.app.Activity;

/** The engine's launcher activity; the game only reads its class name. */
public class KDLauncherActivity extends Activity
{
}
