package com.quariro.android.cellplayer.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quariro.core.StatSender;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {
    private Activity activity;
    private DatagramSocket server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        StatSender.getInstance().setServer("localhost:" + server.getLocalPort());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void countsAndTimesSurviveInTheUstatPreferences() {
        UsageTracker.start(activity);
        UsageTracker.instance.addCount(StatType.ST_DVB, "http://localhost:8000/live.ts");
        UsageTracker.instance.addTime(StatType.ST_DVB, 30);
        UsageTracker.instance.addTime(StatType.ST_Local, 5);

        UsageTracker.start(activity);
        UsageTracker.instance.addCount(StatType.ST_DVB, "http://localhost:8000/next.ts");
        SharedPreferences ustat = activity.getSharedPreferences("ustat", Context.MODE_PRIVATE);
        assertEquals(2, ustat.getInt("PCntDVB", 0));
        assertEquals(30, ustat.getInt("PTimeDVB", 0));
        assertEquals(5, ustat.getInt("PTimeLocal", 0));
        assertEquals(0, ustat.getInt("PCntLocal", -1));
        assertEquals("http://localhost:8000/next.ts", ustat.getString("LastSrc", null));
    }

    @Test
    public void withoutAFixTheLastKnownLocationIsUploadedAfterFiveSeconds() throws Exception {
        shadowOf(activity.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(35.5, 139.25));
        UsageTracker.start(activity);
        UsageTracker.instance.addCount(StatType.ST_Local, "file:///sdcard/a.ts");
        UsageTracker.instance.addTime(StatType.ST_Local, 12);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ByteBuffer packet = receive();
        assertEquals(0x57A70100, packet.getInt());
        int[] expected = {1, 0, 0, 0, 12, 0, 0, 0, 355000, 1392500};
        for (int value : expected) assertEquals(value, packet.getInt());
        assertEquals(200, packet.get() & 0xff);
        byte[] lastSource = new byte[19];
        packet.get(lastSource);
        assertEquals("file:///sdcard/a.ts", new String(lastSource, "UTF-8"));
        assertEquals(44 + 13 * 201, packet.limit());
    }

    @Test
    public void aLocationFixUploadsOnePacket() throws Exception {
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        UsageTracker.start(activity);
        locations.simulateLocation(location(-33.75, 151.25));
        shadowOf(Looper.getMainLooper()).idle();

        ByteBuffer packet = receive();
        assertEquals(-337500, packet.getInt(36));
        assertEquals(1512500, packet.getInt(40));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        server.setSoTimeout(500);
        try {
            receive();
            fail("a second packet was sent");
        } catch (SocketTimeoutException expected) {
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private ByteBuffer receive() throws Exception {
        byte[] data = new byte[4096];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        server.receive(packet);
        return ByteBuffer.wrap(data, 0, packet.getLength());
    }
}
