// Stand-in for Google Play games services' GamesClient, which cannot be had here: achievements
// are kept on the device.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GamesClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Set<String> unlocked = new LinkedHashSet<String>();

    public Intent getAchievementsIntent() {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public void unlockAchievement(String id) {
        unlocked.add(id);
    }

    /** The achievement ids unlocked so far. */
    public Set<String> getUnlockedAchievements() {
        return unlocked;
    }
}
