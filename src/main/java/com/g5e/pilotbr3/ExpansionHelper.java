package com.g5e.pilotbr3;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's data files, served from the app's assets by their paths, e.g. "sounds/click.ogg".
 */
public class ExpansionHelper {

    public static byte[] loadFile(String path) {
        return Utils.loadFromAsset(path);
    }

    public static boolean containFile(String path) {
        try {
            // The stream is opened only to test that the file exists. Any IOException, not only a
            // missing file, reads as absent.
            App.sActivity.getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every data file's path, folders walked.
     */
    public static List<String> getExpansionFiles() {
        List<String> files = new ArrayList<String>();
        // The empty path lists the root of the assets.
        addFiles(App.sActivity.getAssets(), "", files);
        return files;
    }

    /**
     * Adds the files at or below path: a path that lists nothing is a file.
     */
    private static void addFiles(AssetManager assets, String path, List<String> files) {
        String[] names;
        try {
            names = assets.list(path);
        } catch (IOException e) {
            // A folder that fails to list is logged and skipped, and the walk goes on with the
            // rest.
            Utils.error("Failed list: " + path, e);
            return;
        }
        // An empty folder also lists nothing, so it is added as a file. The root itself is never
        // added.
        if (names.length == 0 && path.length() > 0)
            files.add(path);
        for (String name : names)
            addFiles(assets, path.length() == 0 ? name : path + "/" + name, files);
    }

    /**
     * Null when the file is missing.
     */
    public static AssetFileDescriptor getAssetFileDescriptor(String path) {
        try {
            // The caller owns the descriptor and must close it.
            return App.sActivity.getAssets().openFd(path);
        } catch (IOException e) {
            return null;
        }
    }
}
