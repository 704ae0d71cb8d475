/*
 * Installs codec libraries that were placed in a folder. The folder is listed through
 * CodecFileFilter, which copies each file with a known name and matching hash into app storage.
 * Each accepted file is then announced with a toast and deleted from the folder.
 */
package com.quariro.android.cellplayer.support;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class ExtCodecInstaller {

    /**
     * Known codecs, matched by exact file name; an entry with a null hash is rejected whatever the
     * file holds.
     */
    static CodecEntry codecs[] = {
            new CodecEntry("libavsplus.so", 361612,
                    new byte[]{
                            72, (byte) -98, 53, 123, (byte) -72, 19, 101, (byte) -58,
                            (byte) -127, (byte) -21, 73, (byte) -78, (byte) -100, (byte) -59, (byte) -69, (byte) -69,
                            (byte) -82, (byte) -99, 41, 7, 102, (byte) -51, 81, 69,
                            8, (byte) -104, (byte) -88, (byte) -48, 16, (byte) -63, (byte) -3, (byte) -56
                    }),
            new CodecEntry("libavcodec.so", 0, null)
    };

    static public void installCodecs(Activity activity, String codecDir) {
        if (codecDir == null) {
            // A null directory defaults to an ExtCodec folder at the external storage root; a
            // given path is used as is.
            codecDir = Environment.getExternalStorageDirectory().getPath() + "/ExtCodec/";
        }
        File codecDirFile = new File(codecDir);

        Log.i("ExtCodec", "Checking Ext-codec at " + codecDir);
        CodecFileFilter filter = new CodecFileFilter(activity);
        // listFiles returns null when the path is not a readable directory, which leaves nothing
        // to install.
        File[] installedCodec = codecDirFile.listFiles(filter);
        if (installedCodec != null) {
            for (int i = 0; i < installedCodec.length; i++) {
                Toast.makeText(activity, "Ext-codec " + installedCodec[i].getName() + " Installed", Toast.LENGTH_SHORT).show();
                // Only files the filter already copied reach this point, so a failed copy leaves
                // the source in place for a later run.
                installedCodec[i].delete();
            }
        }
    }
}
