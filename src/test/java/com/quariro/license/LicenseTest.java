package com.quariro.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void customerComesFromTheLicenseResource() {
        LicenseManager.loadCustomer(activity);
        assertEquals(1, LicenseManager.customerId);
        assertEquals("QuariRo", LicenseManager.customerName);
        assertEquals("CellPlayer", LicenseManager.productName);
    }

    @Test
    public void onlyANetworkHostIsFetchedFromItsPort88AndARefusalLeavesNoValidLicence() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        LicenseManager manager = LicenseManager.getInstance(activity);
        manager.setHost("");
        manager.setHost("file:///sdcard/Movies/local.ts");
        assertEquals(0, tasks.size());

        manager.setHost("http://localhost:8000/live.ts");
        assertEquals(1, tasks.size());
        try (ServerSocket server = new ServerSocket(88)) {
            server.setSoTimeout(10000);
            Thread fetch = new Thread(tasks.get(0));
            fetch.start();
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                assertEquals("GET / HTTP/1.1", request.readLine());
                client.getOutputStream().write(
                        "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            fetch.join(10000);
        }
        assertNull(LicenseManager.currentLicense);
        assertFalse(manager.isValid());
    }

    @Test
    public void theShippedEmptyCustomerKeyRefusesEveryLicence() {
        assertNull(LicenseManager.getInstance(activity).parseLicense("AAAAAAAAAAAAAAAAAAAAAA"));
    }

    @Test
    public void aPayloadIsReadOnlyWhenItsDigestMatches() throws Exception {
        byte[] data = payload(365);
        License license = new License(null, data);
        assertEquals("License issued by QuariRo", license.issuer);
        assertEquals(42, license.licenseId);
        assertEquals("QuariRo", license.customer);
        assertEquals("CellPlayer", license.product);
        assertEquals("CP", license.productCode);
        assertEquals("0123456789abcdef", license.deviceId);
        assertEquals("", license.reserved);
        assertEquals(365, license.validDays);
        assertEquals(new Date(126, 0, 2), license.issueDate);

        data[data.length - 1] ^= 1;
        assertNull(new License(null, data).issuer);
    }

    @Test
    public void expiryAndTheLastNinetyDaysHaveExactBounds() throws Exception {
        License license = new License(null, payload(365));
        long now = System.currentTimeMillis();
        license.issueDate = new Date(now - 365 * DAY + 60000);
        assertFalse(license.isExpired());
        license.issueDate = new Date(now - 365 * DAY - 60000);
        assertEquals(true, license.isExpired());
        license.issueDate = new Date(now + 60000);
        assertEquals(true, license.isExpired());

        LicenseManager manager = LicenseManager.getInstance(activity);
        LicenseManager.currentLicense = license;
        license.issueDate = new Date(now - 275 * DAY + 60000);
        assertNull(manager.getExpiringLicense());
        license.issueDate = new Date(now - 275 * DAY - 60000);
        assertSame(license, manager.getExpiringLicense());
        LicenseManager.currentLicense = null;
    }

    // a 0x0101 licence payload, its SHA-256 digest in front
    private static byte[] payload(int validDays) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(32 + 25 + 2 + 4 + 8 + 16 + 16 + 8 + 16 + 16 + 2);
        buf.position(32);
        buf.put("License issued by QuariRo".getBytes(StandardCharsets.UTF_8)).putShort((short) 0x0101).putInt(42)
                .put("20260102".getBytes(StandardCharsets.UTF_8))
                .put(Arrays.copyOf("QuariRo".getBytes(StandardCharsets.UTF_8), 16))
                .put(Arrays.copyOf("CellPlayer".getBytes(StandardCharsets.UTF_8), 16))
                .put(Arrays.copyOf("CP".getBytes(StandardCharsets.UTF_8), 8))
                .put("0123456789abcdef".getBytes(StandardCharsets.UTF_8))
                .put(new byte[16]).putShort((short) validDays);
        byte[] data = buf.array();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(data, 32, data.length - 32);
        System.arraycopy(sha.digest(), 0, data, 0, 32);
        return data;
    }
}
