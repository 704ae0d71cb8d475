package com.quariro.android.cellplayer.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtCodecInstallerTest {

    @Test
    public void onlyACodecWhoseHashMatchesIsInstalledAndRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File codecDir = Files.createTempDirectory("ExtCodec").toFile();
        byte[] codec = {1, 2, 3, 4};
        byte[] other = {5, 6, 7};
        Files.write(new File(codecDir, "libtest.so").toPath(), codec);
        Files.write(new File(codecDir, "libother.so").toPath(), other);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");

        CodecEntry[] shipped = ExtCodecInstaller.codecs;
        ExtCodecInstaller.codecs = new CodecEntry[]{
                new CodecEntry("libtest.so", codec.length, sha.digest(codec)),
                new CodecEntry("libother.so", other.length, sha.digest(codec))
        };
        try {
            ExtCodecInstaller.installCodecs(activity, codecDir.getPath() + "/");
        } finally {
            ExtCodecInstaller.codecs = shipped;
        }

        assertArrayEquals(codec, Files.readAllBytes(new File(activity.getFilesDir(), "libtest.so").toPath()));
        assertFalse(new File(codecDir, "libtest.so").exists());
        assertEquals("Ext-codec libtest.so Installed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(codecDir, "libother.so").exists());
        assertFalse(new File(activity.getFilesDir(), "libother.so").exists());
    }
}
