// Stand-in for the device and its native player: starts CellPlayerActivity on Robolectric's
// Android with the source URI given as -Dsource, does the native player's reading (calls
// MPlayerJNI.readSourceData until it returns null) and prints how many packets of which size it
// read, waits out the 5-second location wait so that the usage packet goes out, then closes the
// activity. It is not named *Test, so the test run leaves it out.
// Run: mvn -q test -Dtest=CellPlayerLauncher -Dsource=<file:// or http:// URI>
package com.quariro.android.cellplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CellPlayerLauncher {

    @Test
    public void launch() throws Exception {
        String source = System.getProperty("source");
        ActivityController<CellPlayerActivity> player = Robolectric.buildActivity(CellPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, source == null ? null : Uri.parse(source))).setup();
        if (source != null) {
            int bytes = 0;
            for (ByteBuffer packets; (packets = MPlayerJNI.readSourceData(4096)) != null; ) bytes += packets.remaining();
            int packetSize = ((TsRingBuffer) MPlayerJNI.memSource).getPacketSize();
            System.out.println("read " + (packetSize == 0 ? 0 : bytes / packetSize) + " packets of "
                    + packetSize + " bytes from " + source);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        player.destroy();
        Thread.sleep(1000); // the usage packet is sent from a thread of its own
    }
}
