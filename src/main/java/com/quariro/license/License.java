/*
 * Decodes a license from decrypted bytes. The first 32 bytes must equal the SHA-256 of the rest;
 * after that come a fixed issuer string, a version short and, for version 0x0101, fixed-width
 * fields read in order. A hash mismatch, or an encoding or date error, leaves issuer null and
 * version 0. Null data gives an empty license with id 0. isExpired compares the issue date plus
 * validDays against the clock.
 */
package com.quariro.license;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class License {
    final LicenseManager owner;
    public String issuer;
    byte[] digest;
    short version;

    public int licenseId;
    public Date issueDate;
    public String customer;
    public String product;
    public String productCode;
    public String deviceId;
    public String reserved;
    public int validDays;

    /**
     * issuer is set first because its length decides how many bytes are read for the issuer field.
     */
    public License(LicenseManager owner, byte[] data) {
        this.owner = owner;
        issuer = "License issued by QuariRo";
        digest = new byte[32];
        version = 0x0100;

        if (data == null) {
            Arrays.fill(digest, (byte) 0);
            licenseId = 0;
            return;
        }

        boolean isValid = true;

        ByteBuffer buf = ByteBuffer.wrap(data);
        // Data shorter than 32 bytes throws BufferUnderflowException here.
        buf.get(digest);

        MessageDigest digit;
        try {
            digit = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }
        digit.reset();
        // Hashes everything after the stored digest, so the digest covers the issuer, the version
        // and every field.
        digit.update(data, 32, data.length - 32);
        byte[] calculatedSha256 = digit.digest();

        if (!Arrays.equals(calculatedSha256, digest)) {
            isValid = false;
        }

        if (isValid) {
            try {
                // Uses the issuer text's character count as a byte count; that works because the
                // text is ASCII, giving 25 bytes.
                byte[] nissuer = new byte[issuer.length()];
                buf.get(nissuer);
                issuer = new String(nissuer, "UTF-8");
                if (issuer.equals("License issued by QuariRo")) {
                    version = buf.getShort();
                    // Any other version leaves the fields unset, including issueDate, and the
                    // constructor still returns normally.
                    if (version == 0x0101) {
                        licenseId = buf.getInt();
                        byte[] dateBytes = new byte[8];
                        buf.get(dateBytes);
                        // After the version come the id (4 bytes), date yyyyMMdd (8), customer
                        // (16), product (16), product code (8), device id (16), reserved (16) and
                        // valid days (2): 86 bytes, or 145 bytes in total.
                        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
                        issueDate = df.parse(new String(dateBytes, "UTF-8"));

                        byte[] textBytes = new byte[16];
                        buf.get(textBytes);
                        // trim strips every leading and trailing char at or below U+0020, so
                        // zero-byte padding is removed as well as spaces.
                        customer = new String(textBytes, "UTF-8").trim();

                        buf.get(textBytes);
                        product = new String(textBytes, "UTF-8").trim();

                        textBytes = new byte[8];
                        buf.get(textBytes);
                        productCode = new String(textBytes, "UTF-8").trim();


                        textBytes = new byte[16];
                        buf.get(textBytes);
                        deviceId = new String(textBytes, "UTF-8").trim();

                        buf.get(textBytes);
                        reserved = new String(textBytes, "UTF-8").trim();


                        // Read as a signed short, so stored values above 32767 come out negative.
                        validDays = buf.getShort();
                    }
                }
                // A matching digest always returns here, even when the issuer text differs; in
                // that case the read issuer and version 0x0100 are kept.
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //digest mismatch or unreadable content
        issuer = null;
        version = 0;
    }

    /**
     * Expired when now is past issue plus validDays days in milliseconds, or earlier than the
     * issue date; validDays 30 gives 30 × 86,400,000 = 2,592,000,000 ms. issueDate must be set,
     * and only a version 0x0101 license sets it.
     */
    public boolean isExpired() {
        long current = new Date().getTime();
        long issue = this.issueDate.getTime();

        return validDays * 24l * 60l * 60l * 1000l + issue < current || current < issue;

    }
}
