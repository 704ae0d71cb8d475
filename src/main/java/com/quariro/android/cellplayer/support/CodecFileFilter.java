/*
 * Filters a directory listing and installs codec libraries while doing so. A file is accepted only
 * if three things hold: it is at most 16 MiB, its name matches an entry in
 * ExtCodecInstaller.codecs, and the SHA-256 of its bytes equals that entry's hash. An accepted
 * file's bytes are first written to the activity's private files under the same name. The caller
 * treats every accepted file as installed.
 */
package com.quariro.android.cellplayer.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class CodecFileFilter implements FileFilter {

    final Activity activity;

    CodecFileFilter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File codec) {
        // Rejecting anything over 16,777,216 bytes before reading also keeps the length within int
        // range for the buffer allocation below.
        if (codec.length() > 16 * 1024 * 1024) {
            //file too big
            return false;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }

        digest.reset();

        // Each entry's name is compared exactly; a match decides the result unless an I/O
        // exception lets the scan continue.
        for (int i = 0; i < ExtCodecInstaller.codecs.length; ++i) {
            if (codec.getName().equals(ExtCodecInstaller.codecs[i].name)) {
                //name matched, log its hash and copy it into the app's files if the hash matches
                try {
                    byte[] data = new byte[(int) codec.length()];
                    try (FileInputStream fis = new FileInputStream(codec)) {
                        fis.read(data);
                    }
                    byte[] hash = digest.digest(data);
                    Log.i("ExtCodec", codec.getCanonicalPath()+" - "+data.length);
                    Log.i("ExtCodec", Arrays.toString(hash));

                    byte[] expected = ExtCodecInstaller.codecs[i].hash;
                    // An entry with a null hash, such as libavcodec.so, can never be accepted;
                    // MessageDigest.isEqual compares the full arrays.
                    if (expected == null || !MessageDigest.isEqual(hash, expected)) {
                        return false;
                    }

                    // MODE_PRIVATE overwrites any earlier copy with that name in the app's files
                    // directory.
                    try (FileOutputStream fos = this.activity.openFileOutput(ExtCodecInstaller.codecs[i].name, Context.MODE_PRIVATE)) {
                        fos.write(data);
                    }

                    return true;

                } catch (FileNotFoundException e) {
                    // I/O failures are only logged, so the file ends up rejected and stays in the
                    // source folder.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}
