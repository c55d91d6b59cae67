/*
 * Unpacks effect packages into the directories from DemoConstants. initEffects wipes the local
 * effect directory, then extracts from the app's assets each built-in and beauty item whose type
 * is non-negative. Each extraction opens the package twice: the first pass reads its file list
 * with MResFileReaderBase.readFileList, and the second extracts those files, since the first
 * stream has been consumed and closed. Failures end an extraction quietly, without telling the
 * caller.
 */
package com.lanvolia.studio.main.shader.hardcode;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanvolia.studio.main.shader.log.Logger;
import com.lanvolia.studio.main.shader.log.LoggerFactory;
import com.lanvolia.studio.main.shader.openglfilter.gpuimage.base.MResFileReaderBase;
import com.lanvolia.studio.main.shader.sdk.utils.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class HardCodeHelper {

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Requires HardCodeData.initEffectItems and initBeautyEffectItems to have run. Because the
     * directory is wiped first, every target is extracted afresh, except that a later item with an
     * already extracted targetName is skipped.
     */
    public static void initEffects(Context context) {
        deleteRecursively(DemoConstants.getLocalEffectPath());
        for (HardCodeData.EffectItem item : HardCodeData.effectItems) {
            if(item.type >= 0) {
                extractAsset(context, item.zipPath, item.targetName);
            }
        }
        for (HardCodeData.BeautyEffectItem item : HardCodeData.beautyEffectItems) {
            if(item.type >= 0) {
                // Beauty items use name directly as the asset path, unlike effect items, whose
                // zipPath is built from name.
                extractAsset(context, item.name, item.targetName);
            }
        }
    }

    public static void extractAsset(Context context, String assetPath,String targetName) {
        AssetManager am = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = am.open(assetPath);
             } catch (IOException e) {
            return;
        }
        if (fileExists(DemoConstants.getLocalEffectPath() + "/"+targetName)) {//如果已经被提取好，就跳过。
            MiscUtils.closeQuietly(inputStream);
            return;
        }
        ensureDirectory(DemoConstants.getLocalEffectPath());
        Map<String, ArrayList<MResFileReaderBase.FileItem>> fileList = null;
        try {
            fileList = MResFileReaderBase.readFileList(inputStream);
        } catch (IOException e) {
        }finally {
            MiscUtils.closeQuietly(inputStream);
        }

        // A failed list read leaves fileList null, and extraction stops here with nothing written.
        if(fileList==null){
            return;
        }

        try {
            inputStream = am.open(assetPath);
        } catch (IOException e) {
            return;
        }

        try {
            if (inputStream != null) {
                // Files go into the local effect root; targetName serves only for the existence
                // check above and the cleanup below, not as the destination.
                MResFileReaderBase.extractFiles(inputStream, new File(DemoConstants.getLocalEffectPath()), fileList);
            }
        } catch (IOException e) {
            // A half-written target would make later calls skip it; drop it so they extract again.
            deleteRecursively(DemoConstants.getLocalEffectPath() + "/" + targetName);
        } finally {
            MiscUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Same two-pass read as extractAsset, but from a file path into the online effect directory,
     * with no already-extracted check and no cleanup after a failed extraction.
     */
    public static void extractFile(Context context, String filePath,String targetName) {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(filePath);
        } catch (IOException e) {
            return;
        }
        ensureDirectory(DemoConstants.getOnlineEffectPath());
        Map<String, ArrayList<MResFileReaderBase.FileItem>> fileList = null;
        try {
            fileList = MResFileReaderBase.readFileList(inputStream);
        } catch (IOException e) {
            return;
        }finally {
            MiscUtils.closeQuietly(inputStream);
        }

        if(fileList == null){return ;}

        try {
            inputStream = new FileInputStream(filePath);
        } catch (IOException e) {
            return;
        }
        try {
            MResFileReaderBase.extractFiles(inputStream, new File(DemoConstants.getOnlineEffectPath()), fileList);
        } catch (IOException e) {
            return;
        } finally {
            MiscUtils.closeQuietly(inputStream);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * True if path is already a directory or mkdirs created it; false if a plain file sits there
     * or creation fails.
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            return dir.isDirectory();
        } else {
            return dir.mkdirs();
        }

    }

    /**
     * Deletes files, recurses into subdirectories depth-first, then removes the directory itself.
     * A missing path or a plain file is left alone, and any exception is swallowed.
     */
    public static void deleteRecursively(String path){
        try {
            File file = new File(path);
            if(file.exists() && file.isDirectory()) {
                File[] list = file.listFiles();
                // listFiles returns null on an I/O error; the resulting exception lands in the
                // catch, so nothing more is deleted.
                if(list.length > 0) {
                    for (File f : list) {
                        if(f!=null && f.exists() && f.isFile()){
                            f.delete();
                        }else if(f!=null && f.exists() && f.isDirectory()){
                            deleteRecursively(f.getAbsolutePath());
                        }
                    }
                }
                // Succeeds only if every child was removed, because File.delete fails on a
                // non-empty directory.
                file.delete();
            }
        }catch (Exception e){
        }
    }
}
