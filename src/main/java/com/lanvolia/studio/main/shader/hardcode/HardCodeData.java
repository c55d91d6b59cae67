/*
 * Holds app-wide static lists of built-in effects, downloaded online effects and beauty effects.
 * effectItems and beautyEffectItems stay null until their init methods run, and
 * HardCodeHelper.initEffects iterates both, so they must be initialised first. onlineEffectItems
 * starts as an empty list.
 */
package com.lanvolia.studio.main.shader.hardcode;

import java.util.ArrayList;
import java.util.List;

public class HardCodeData {

    public static List<EffectItem> effectItems;
    public static List<EffectOnLineItem> onlineEffectItems = new ArrayList<>();
    public static List<BeautyEffectItem> beautyEffectItems;


    public static class EffectItem {
        public String name;
        public String targetName;
        public String zipPath;
        public String extra;
        public int type;

        public EffectItem(String name, int type,String targetName,String extra) {
            this.name = name;
            // The asset path is derived from name: "glow" gives effects/res/glow.zip, and
            // getThumbPath gives effects/thumbs/glow.png.
            zipPath = "effects/res/" + name + ".zip";
            this.type = type;
            this.targetName = targetName;
            this.extra = extra;
        }

        public String getThumbPath() {
            // 获取thumb资源的assets路径。
            return "effects/thumbs/" + name + ".png";
        }
    }

    public static class EffectOnLineItem {
        public String url;
        public String name;
        public String path;
        public String extra;
        public int type;
        public EffectOnLineItem(String name,int type, String url, String path,String extra){
            this.name = name;
            this.url = url;
            this.type = type;
            this.path = path;
            this.extra = extra;
        }
    }


    public static class BeautyEffectItem {
        public String name;
        public String targetName;
        public int type;
    }

    /**
     * Replaces any existing list with a new empty one, dropping items added earlier.
     */
    public static void initEffectItems() {
        effectItems = new ArrayList<EffectItem>();
    }

    public static void initBeautyEffectItems() {
        beautyEffectItems = new ArrayList<BeautyEffectItem>();
    }
}
