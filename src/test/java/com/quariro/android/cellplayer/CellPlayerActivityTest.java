package com.quariro.android.cellplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CellPlayerActivityTest {

    @Test(timeout = 60000)
    public void aLocalTsFileIsHandedToTheNativePlayerAndCounted() throws Exception {
        // 1024 packets of 188 bytes, numbered, are 47 whole blocks
        ByteBuffer clip = ByteBuffer.allocate(1024 * 188);
        TsRingBufferTest.fill(clip, 188, 0, 0);
        File file = File.createTempFile("clip", ".ts");
        Files.write(file.toPath(), clip.array());
        String source = "file://" + file.getAbsolutePath();

        ActivityController<CellPlayerActivity> player = Robolectric.buildActivity(CellPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(source))).setup();
        int next = 0;
        for (ByteBuffer packets; (packets = MPlayerJNI.readSourceData(4096)) != null; ) {
            next = TsRingBufferTest.check(packets, 188, next);
        }
        // after the end a read that needs more than is left ends it: at most one read's packets stay
        assertTrue("read " + next, next > 1024 - 4096 / 188);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        player.destroy();
        SharedPreferences ustat = player.get().getSharedPreferences("ustat", Context.MODE_PRIVATE);
        assertEquals(1, ustat.getInt("PCntLocal", 0));
        assertEquals(source, ustat.getString("LastSrc", null));
        assertEquals(6, ustat.getInt("PTimeLocal", 0));
        file.delete();
    }
}
