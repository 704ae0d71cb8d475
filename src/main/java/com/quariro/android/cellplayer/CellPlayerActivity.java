package com.quariro.android.cellplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.quariro.android.cellplayer.support.ExtCodecInstaller;
import com.quariro.android.cellplayer.support.StatType;
import com.quariro.android.cellplayer.support.UsageTracker;
import com.quariro.core.StatSender;
import com.quariro.license.LicenseManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;

public class CellPlayerActivity extends Activity {
    private TsRingBuffer ring;
    private StatType sourceType;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatSender.getInstance().setServer(getString(R.string.stat_server));
        UsageTracker.start(this);
        ExtCodecInstaller.installCodecs(this, null);

        Uri data = getIntent().getData();
        if (data == null) return;
        String source = data.toString();
        LicenseManager.getInstance(this).setHost(source);
        sourceType = "file".equals(data.getScheme()) ? StatType.ST_Local : StatType.ST_DVB;
        UsageTracker.instance.addCount(sourceType, source);

        ring = new TsRingBuffer(16, 4096);
        MPlayerJNI.memSource = ring;
        new SourceReader(ring, source).start();
        MPlayerJNI.naInit(this, source, null, 0);
        MPlayerJNI.naPlay();
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onDestroy() {
        if (ring != null) {
            ring.stop();
            MPlayerJNI.naStop();
            MPlayerJNI.naClose();
            UsageTracker.instance.addTime(sourceType, (int) ((SystemClock.elapsedRealtime() - startTime) / 1000));
        }
        super.onDestroy();
    }

    // fills the ring with whole blocks of the source until it ends, fails or the ring is stopped
    static class SourceReader extends Thread {
        final TsRingBuffer ring;
        final String source;

        SourceReader(TsRingBuffer ring, String source) {
            this.ring = ring;
            this.source = source;
        }

        @Override
        public void run() {
            byte[] block = new byte[ring.blockSize];
            try {
                DataInputStream in = new DataInputStream(new URL(source).openStream());
                try {
                    while (!ring.stopped) {
                        in.readFully(block);
                        ByteBuffer buffer;
                        while ((buffer = ring.getWriteBuffer()) == null) {
                            if (ring.stopped) return;
                            Thread.sleep(10);
                        }
                        buffer.put(block);
                        ring.submitBuffer();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.i("DTV", "source ended: " + e);
            } catch (InterruptedException e) {
                Log.w("DTV", "source reader interrupted");
            } finally {
                ring.stop();
            }
        }
    }
}
