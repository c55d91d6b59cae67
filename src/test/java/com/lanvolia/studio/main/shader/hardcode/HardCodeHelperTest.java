/*
 * Tests effect package handling with real zip files that the zip helper builds in a JUnit
 * temporary folder. The cases are: extracting a downloaded package into the online effect folder,
 * choosing internal or external storage for the effect folders, extracting bundled asset packages
 * once while skipping negative types, and deleting and creating directories. The bundled-asset
 * test serves assets from a zip through a ContextWrapper, so HardCodeHelper reads them as if they
 * shipped with the app.
 */
package com.lanvolia.studio.main.shader.hardcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import com.lanvolia.studio.main.shader.openglfilter.gpuimage.base.MResFileReaderBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HardCodeHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void extractFileWritesADownloadedPackageIntoTheOnlineEffectFolder() throws Exception {
        // An empty name makes the zip the effect package itself, with a.txt at the top and
        // face/mask.png below.
        File download = zip(tmp.newFile("sticker.zip"), "");
        try (InputStream in = new FileInputStream(download)) {
            // Entries are grouped by folder: "" for top-level files and "face" for face/. The size
            // 4 is the byte length of "mask".
            Map<String, ArrayList<MResFileReaderBase.FileItem>> files = MResFileReaderBase.readFileList(in);
            assertEquals("a.txt", files.get("").get(0).path);
            assertEquals(4, files.get("face").get(0).size);
        }

        // The package is unpacked directly into OnlineEffect, not into a folder named sticker, as
        // the paths read below show.
        HardCodeHelper.extractFile(app, download.getPath(), "sticker");
        File online = new File(DemoConstants.getOnlineEffectPath());
        assertEquals("text", read(new File(online, "a.txt")));
        assertEquals("mask", read(new File(online, "face/mask.png")));
    }

    @Test
    public void effectFoldersPreferMountedExternalStorage() {
        // Before any storage state is set, both paths are under getFilesDir(), as these asserts
        // require.
        String internal = app.getFilesDir() + "/Scamera/";
        assertEquals(internal + "LocalEffect", DemoConstants.getLocalEffectPath());
        assertEquals(internal + "OnlineEffect", DemoConstants.getOnlineEffectPath());

        // Once external storage reports mounted, the same getters switch to
        // getExternalFilesDir(null).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = app.getExternalFilesDir(null) + "/Scamera/";
        assertEquals(external + "LocalEffect", DemoConstants.getLocalEffectPath());
        assertEquals(external + "OnlineEffect", DemoConstants.getOnlineEffectPath());
    }

    @Test
    public void bundledEffectsAreExtractedOnceAndNegativeTypesSkipped() throws Exception {
        // A device whose app assets hold one effect package, effects/res/face.zip.
        AssetManager assets = new AssetManager();
        // addAssetPath reads a zip the way it reads an APK, with its assets/ folder as the asset
        // root, so the nested package opens as effects/res/face.zip.
        assets.addAssetPath(zip(tmp.newFile("assets.zip"), "assets/effects/res/face.zip").getPath());
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        File local = new File(DemoConstants.getLocalEffectPath());

        // A missing asset must neither throw nor create the local effect folder.
        HardCodeHelper.extractAsset(context, "effects/res/missing.zip", "missing");
        assertFalse(local.exists());

        // Type -1 must be skipped, so initEffects writes nothing.
        HardCodeData.effectItems.add(new HardCodeData.EffectItem("face", -1, "face", null));
        HardCodeHelper.initEffects(context);
        assertFalse(local.exists());

        // With type 0 the same entry is extracted into LocalEffect/face.
        HardCodeData.effectItems.get(0).type = 0;
        HardCodeHelper.initEffects(context);
        assertEquals("mask", read(new File(local, "face/mask.png")));

        // "face" is extracted already, so nothing is written again.
        new File(local, "a.txt").delete();
        // Deleting a.txt first makes a re-extraction visible, because it would bring the file
        // back.
        HardCodeHelper.extractAsset(context, "effects/res/face.zip", "face");
        assertFalse(new File(local, "a.txt").exists());
    }

    @Test
    public void deleteRecursivelyAndEnsureDirectory() throws IOException {
        // A nested folder and a top-level file check that deleteRecursively empties the subfolders
        // before removing the root.
        File root = tmp.newFolder("effects");
        assertTrue(new File(root, "a/b").mkdirs());
        assertTrue(new File(root, "a/b/c.txt").createNewFile());
        assertTrue(new File(root, "d.txt").createNewFile());
        HardCodeHelper.deleteRecursively(root.getPath());
        assertFalse(root.exists());

        // Creates both missing levels; the repeat call must also return true when the folder
        // already exists.
        assertTrue(HardCodeHelper.ensureDirectory(root + "/x/y"));
        assertTrue(HardCodeHelper.ensureDirectory(root + "/x/y"));
        File plain = new File(root, "plain");
        assertTrue(plain.createNewFile());
        // A plain file at the path makes ensureDirectory return false rather than replace the
        // file.
        assertFalse(HardCodeHelper.ensureDirectory(plain.getPath()));
    }

    /**
     * Writes an effect package (a.txt and face/mask.png) into file, or, with a name, a zip that
     * holds that package under the name.
     */
    private static File zip(File file, String name) throws IOException {
        // With a name, the helper calls itself with an empty name to build the inner package in a
        // temp file and stores those bytes as the single entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (name.isEmpty()) {
                // The directory entry face/ is written before the file inside it.
                out.putNextEntry(new ZipEntry("face/"));
                out.putNextEntry(new ZipEntry("a.txt"));
                out.write("text".getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("face/mask.png"));
                out.write("mask".getBytes(StandardCharsets.UTF_8));
            } else {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(zip(File.createTempFile("effect", ".zip"), "").toPath()));
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        // Decodes as UTF-8, the charset the zip helper used to write the contents.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
