/*
 * Builds the directories for local effects, online effects and stickers, each under a Scamera
 * folder. The three constants always point into internal app storage and are computed once when
 * the class loads, which needs StudioApp's context by then. The three getters prefer the app's
 * external files directory when external storage is mounted and otherwise fall back to internal
 * storage. Nothing here creates a directory.
 */
package com.lanvolia.studio.main.shader.hardcode;

import android.os.Environment;

import com.lanvolia.studio.main.ui.StudioApp;

import java.io.File;

public class DemoConstants {
    /**
     * Evaluated once at class load, so these internal paths can differ from what the getters
     * return while external storage is mounted.
     */
    public static final String LOCAL_EFFECT_DIR = StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "LocalEffect";
    public static final String ONLINE_EFFECT_DIR = StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "OnlineEffect";

    public static final String STICKER_DIR = StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "Sticker";

    /**
     * Same folder as LOCAL_EFFECT_DIR, except that mounted external storage puts it under
     * getExternalFilesDir(null); the storage state is checked on each call, so the result can
     * change between calls.
     */
    public static String getLocalEffectPath() {
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) { // we can read the External Storage...
                try {
                    // If getExternalFilesDir returns null, getPath() throws and the catch falls
                    // back to internal storage.
                    return StudioApp.getContext().getExternalFilesDir(null).getPath() + File.separator + "Scamera" + File.separator + "LocalEffect";
                } catch (Exception e) {
                    return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "LocalEffect";
                }
            } else {
                return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "LocalEffect";
            }
        } catch (Exception e) {
            // An exception while reading the storage state also falls back to internal storage.
            return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "LocalEffect";
        }catch (ExceptionInInitializerError e){
            // ExceptionInInitializerError is an Error rather than an Exception, so it needs its
            // own catch to get the same fallback.
            return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "LocalEffect";
        }
    }

    /**
     * Same fallback order as getLocalEffectPath, ending in OnlineEffect.
     */
    public static String getOnlineEffectPath() {
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) { // we can read the External Storage...
                try {
                    return StudioApp.getContext().getExternalFilesDir(null).getPath() + File.separator + "Scamera" + File.separator + "OnlineEffect";
                } catch (Exception e) {
                    return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "OnlineEffect";
                }
            } else {
                return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "OnlineEffect";
            }
        } catch (Exception e) {
            return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "OnlineEffect";
        }catch (ExceptionInInitializerError e){
            return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "OnlineEffect";
        }
    }


    /**
     * Same fallback order as getLocalEffectPath, ending in Sticker.
     */
    public static String getStickerPath() {
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) { // we can read the External Storage...
                try {
                    return StudioApp.getContext().getExternalFilesDir(null).getPath() + File.separator + "Scamera" + File.separator + "Sticker";
                } catch (Exception e) {
                    return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "Sticker";
                }
            } else {
                return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "Sticker";
            }
        } catch (Exception e) {
            return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "Sticker";
        }catch (ExceptionInInitializerError e){
            return StudioApp.getContext().getFilesDir() + File.separator + "Scamera" + File.separator + "Sticker";
        }

    }


}
