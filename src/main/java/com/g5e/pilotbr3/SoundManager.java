/*
 * Loads and plays short sound effects through one SoundPool, resolving each sound name to an asset
 * path read via ExpansionHelper. init must run first: it scans the expansion file list for
 * localized speech under sounds/say_<dir>/, records which names and directories exist, loads the
 * always-resident sounds and installs the load listener. Later requests go through getSound, which
 * returns a loaded sample id or starts an asynchronous load and lets the listener play it once
 * ready. Sounds outside allTimeSounds are dropped whenever startLevel sees a new level, and every
 * started stream id is kept in mStreams so volume, pause, resume and stop can reach it.
 */
package com.g5e.pilotbr3;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoundManager {
    private static final String soundPath = "sounds/";
    /**
     * Maps a sample id still loading to the id to play once its load completes; filled by
     * loadSound and drained by the load listener.
     */
    private static Map<Integer, Integer> playAfterLoads;
    /**
     * Directory suffixes found after sounds/say_, used to decide whether currentLocale has its own
     * speech files.
     */
    private static final Set<String> langSoundsDirs;
    /**
     * Bare names of sounds found in at least one say_ directory; loadSound picks a per-locale path
     * for these.
     */
    private static final Set<String> langSounds;
    /**
     * Names loaded during init and never unloaded by loadLevelSound.
     */
    private static final HashSet<String> allTimeSounds;
    private static final Map<Integer, String> levelToSound;
    public static String currentLocale;
    /**
     * Starts at -1 so the first startLevel, even for level 0, counts as a change.
     */
    public static int currentSoundLevel;
    private final boolean NOT_USE_SOUND;
    static final int SOUNDS_NUM = 30;
    float mMusicVolume;
    float mSoundVolume;
    Map<String, SoundInfo> mSounds;
    SoundPool mSoundPool;
    /**
     * Ids of streams started by playSound; kept until stopSounds clears them.
     */
    final Set<Integer> mStreams;

    static {
        playAfterLoads = new HashMap<>();
        langSoundsDirs = new HashSet<>();
        langSounds = new HashSet<>();
        allTimeSounds = new HashSet<>(Arrays.asList(new String[]{
                "akolnnn", "asefclc", "asefnnn", "akolhit",
                "apipe2", "apipe5", "apipe5a", "asefhit", "aseftrb",
                "astep1", "astep2", "awalk", "click", "bell16", "bubblehint"}));
        levelToSound = new HashMap<>();
        currentSoundLevel = -1;

        levelToSound.put(0, "00");
        levelToSound.put(1, "01");
        levelToSound.put(2, "02");
        levelToSound.put(3, "03");
        levelToSound.put(4, "04");
        levelToSound.put(5, "05");
        levelToSound.put(6, "06");
        levelToSound.put(7, "07");
        levelToSound.put(8, "08");
        levelToSound.put(9, "09");
        levelToSound.put(10, "10");
        levelToSound.put(11, "11");
        levelToSound.put(12, "12");
        levelToSound.put(13, "13");
        levelToSound.put(14, "14");
    }

    public SoundManager() {
        this.NOT_USE_SOUND = false;
        // Up to SOUNDS_NUM streams on the music stream.
        this.mSoundPool = new SoundPool(SOUNDS_NUM, AudioManager.STREAM_MUSIC, 0);
        this.mMusicVolume = 1.0F;
        this.mSoundVolume = 1.0F;
        this.mSounds = Collections.synchronizedMap(new HashMap<>());
        this.mStreams = Collections.synchronizedSet(new HashSet<>());
    }

    public void init() {
        Iterator<String> iterator = ExpansionHelper.getExpansionFiles().iterator();

        // Skips every expansion file that is not an .ogg under sounds/say_; the inner loop exits
        // on the prefix test, the outer on the extension, and the method returns once the list
        // runs out.
        while (true) {
            String soundFile;
            do {
                do {
                    if (!iterator.hasNext()) {
                        // With the expansion list exhausted, the always-resident sounds are loaded
                        // before the listener is installed; none of them asks to play after load.
                        iterator = allTimeSounds.iterator();

                        while (iterator.hasNext()) {
                            soundFile = iterator.next();
                            this.loadSound(soundFile, false);
                        }

                        this.mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                // Only samples requested through getSound with playAfterLoad have
                                // an entry, so other completed loads are ignored; removing the
                                // entry makes one request play once.
                                Integer idx = SoundManager.playAfterLoads.get(sampleId);
                                if (idx != null) {
                                    SoundManager.playAfterLoads.remove(sampleId);
                                    SoundManager.this.playSound(idx);
                                }

                            }
                        });
                        return;
                    }

                    soundFile = iterator.next();
                } while (!soundFile.startsWith("sounds/say_"));
            } while (!soundFile.endsWith(".ogg"));

            // Example: sounds/say_xx/name.ogg becomes xx/name.ogg, index is 2, the name is name
            // (the trailing four characters .ogg dropped) and the directory is xx.
            soundFile = soundFile.substring("sounds/say_".length());
            int index = soundFile.indexOf("/");
            String soundName = soundFile.substring(index + 1, soundFile.length() - 4);
            langSounds.add(soundName);
            soundFile = soundFile.substring(0, index);
            langSoundsDirs.add(soundFile);
        }
    }

    public void reloadSound(String file) {
        int soundId = this.getSound(file, false);
        // getSound returns -1 and starts a first load when the file is not loaded yet, so only an
        // already loaded sound is unloaded and loaded again here.
        if (soundId > 0) {
            this.mSoundPool.unload(soundId);
            this.loadSound(file, false);
        }

    }

    public void startLevel(int level) {
        Utils.traceFreeMemory();

        try {
            this.loadLevelSound(level);
        } catch (Exception e) {
            Utils.error("startLevel failed", e);
        }

    }

    private void loadLevelSound(int level) {
        // Repeated calls for the same level keep everything loaded.
        if (currentSoundLevel != level) {
            // Entries are collected first and removed in a second pass, because removing from
            // mSounds while iterating its entry set would throw ConcurrentModificationException.
            Map<String, SoundInfo> toUnload = new HashMap<>();
            Iterator<Map.Entry<String, SoundInfo>> i = this.mSounds.entrySet().iterator();

            Map.Entry<String, SoundInfo> e;
            while (i.hasNext()) {
                e = i.next();
                // shortName is the name the sound was requested by, which is the form
                // allTimeSounds holds.
                if (!allTimeSounds.contains(e.getValue().shortName)) {
                    toUnload.put(e.getKey(), e.getValue());
                }
            }

            i = toUnload.entrySet().iterator();

            while (i.hasNext()) {
                e = i.next();
                this.mSoundPool.unload(e.getValue().mID);
                this.mSounds.remove(e.getKey());
            }

            currentSoundLevel = level;
        }
    }

    private static String getSupportedSoundLocale() {
        String locale = currentLocale;
        if (!langSoundsDirs.contains(locale)) {
            locale = "ru";
        }

        return locale;
    }

    void loadSound(String aFileName, boolean playAfterLoad) {
        try {
            String dstFile = aFileName;
            // A name already ending in .ogg is used as a full path; otherwise click becomes
            // sounds/click.ogg, and a name in langSounds becomes
            // sounds/say_<currentLocale>/name.ogg, or the say_ru path when that locale has no
            // directory.
            if (!aFileName.endsWith(".ogg")) {
                dstFile = soundPath + aFileName + ".ogg";
                if (langSounds.contains(aFileName)) {
                    if (langSoundsDirs.contains(currentLocale)) {
                        dstFile = soundPath + "say_" + currentLocale + "/" + aFileName + ".ogg";
                    } else {
                        dstFile = soundPath + "say_ru/" + aFileName + ".ogg";
                    }
                }
            }

            // A .wav file at the same path takes precedence over the .ogg when the expansion
            // contains it.
            String wavDstFile = dstFile.replace(".ogg", ".wav");

            if (ExpansionHelper.containFile(wavDstFile)) {
                dstFile = wavDstFile;
            }

            AssetFileDescriptor descriptor = ExpansionHelper.getAssetFileDescriptor(dstFile);
            if (descriptor == null) {
                Utils.error("descriptor is null for: " + aFileName);
            } else {
                int soundId = this.mSoundPool.load(descriptor, 1);
                // Keyed by the requested name, not the resolved path, so getSound finds it by the
                // same string it was asked for.
                this.mSounds.put(aFileName, new SoundInfo(soundId, dstFile, aFileName));
                if (playAfterLoad) {
                    playAfterLoads.put(soundId, soundId);
                }
                // SoundPool keeps its own copy of the file descriptor.
                descriptor.close();
            }
        } catch (Exception e) {
            Utils.error("Failed loadSound: " + aFileName, e);
        }

    }

    private int getSound(String aFileName, boolean playAfterLoad) {
        SoundInfo loaded = this.mSounds.get(aFileName);
        int mID;
        if (loaded != null) {
            mID = loaded.mID;
        } else {
            Utils.error("Start load sound: " + aFileName);
            this.loadSound(aFileName, playAfterLoad);
            // -1 makes playSound(int) do nothing now; the sound plays later only when it was
            // loaded with playAfterLoad.
            mID = -1;
        }

        return mID;
    }

    private void playSound(int id) {
        if (id != -1) {
            // Both channels take mSoundVolume, with priority 1, no loop and normal rate; play
            // returns 0 when it cannot start a stream, and that 0 is not recorded.
            int streamID = this.mSoundPool.play(id, this.mSoundVolume, this.mSoundVolume, 1, 0, 1.0F);
            synchronized (this.mStreams) {
                if (streamID != 0 && !this.mStreams.contains(streamID)) {
                    this.mStreams.add(streamID);
                }
            }
        }

    }

    public void playSound(String aFileName) {
        this.playSound(this.getSound(aFileName, true));
    }

    public void setSoundVolume(float aVolume) {
        this.mSoundVolume = aVolume;
        // Iterating a synchronizedSet needs its lock held, hence the synchronized block here and
        // in the pause, resume and stop methods; the new volume also reaches streams already
        // playing.
        synchronized (this.mStreams) {
            Iterator<Integer> i = this.mStreams.iterator();

            while (i.hasNext()) {
                Integer id = i.next();
                this.mSoundPool.setVolume(id, aVolume, aVolume);
            }

        }
    }

    void pauseSounds() {
        synchronized (this.mStreams) {
            Iterator<Integer> i = this.mStreams.iterator();

            while (i.hasNext()) {
                Integer id = i.next();
                this.mSoundPool.pause(id);
            }

        }
    }

    void resumeSounds() {
        synchronized (this.mStreams) {
            Iterator<Integer> i = this.mStreams.iterator();

            while (i.hasNext()) {
                Integer id = i.next();
                this.mSoundPool.resume(id);
            }

        }
    }

    void stopSounds() {
        synchronized (this.mStreams) {
            Iterator<Integer> i = this.mStreams.iterator();

            while (i.hasNext()) {
                Integer id = i.next();
                this.mSoundPool.stop(id);
            }

            // Stopped ids are discarded, so later pause or resume calls do not reach them.
            this.mStreams.clear();
        }
    }

    /**
     * Record of one loaded sample: mID is the SoundPool id, fullName the resolved asset path,
     * shortName the requested name.
     */
    class SoundInfo {
        String fullName;
        int mID;
        String shortName;

        SoundInfo(int id, String fullName, String aShortName) {
            this.mID = id;
            this.fullName = fullName;
            this.shortName = aShortName;
        }
    }
}
