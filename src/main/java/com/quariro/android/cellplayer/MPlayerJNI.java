/*
 * Declares native entry points for playback position, OpenGL ES 2.0 drawing, a native audio and
 * video player, and DVB table demuxing. The static block loads the shared libraries when the class
 * initializes, ahead of any native call through it. Native code pulls input bytes back through
 * readSourceData, which reads from the static memSource.
 */
package com.quariro.android.cellplayer;

import android.content.Context;
import android.view.Surface;

import java.nio.ByteBuffer;

// MPlayer interface
class MPlayerJNI {
    static public native void plPause();
    static public native int plGetCurrentPos();
    static public native void plSetCurrentPos(int pos, int reset);
    
    static {
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("dvbpsi");
        System.loadLibrary("avsp16");
        System.loadLibrary("rmdradec");
        System.loadLibrary("mplayer");
    }
    
    // callback from native
    static public MemorySource memSource= null;
    
    /**
     * This method has no Java caller here and is reached from native code, so keep its name and
     * signature as they are. If memSource is still null when the native side calls it, it throws
     * NullPointerException.
     */
    @SuppressWarnings("unused")
    static public ByteBuffer readSourceData(int size) {
        return memSource.read(size);
    }

    // OpenGLES 2.0 rendering
    static public native void GL2Init(int width, int height);
    static public native void GL2DrawFrame();
    
    // native audio player
    static public native int naInit(Context context, String sampleSource, String decoderParams, int packetType);
    static public native int naSetup(int rate, int minAudioBufferSize);
    static public native void naSetDecoderPackets(short[] packets, int count);
    static public native int naWaitAndGetStatus();
    static public native int naPlay();
    static public native void naSetSurface(Surface surface);
    static public native void naSetVideoRect(int x, int y, int width, int height);
    static public native void naStop();
    static public native void naClose();
    static public native int[] naGetVideoRes();
    
    // DVB demux etc.
    static public native int dtvdmxProcessPacket(int handle, byte[] data, int count);
    static public native int dtvdmxGetServicesFromPAT(int handle, short[] services);
    
    /**
     * Each create call returns an int handle to a section. That handle is passed to
     * dtvdmxProcessPacket and the getter methods, then released with dtvdmxFreeSection.
     */
    static public native int dtvdmxCreatePATSection();
    static public native int dtvdmxCreatePMTSection(int serviceID);
    static public native int dtvdmxGetComponentsFromPMT(int handle, short[] data);
    static public native void dtvdmxFreeSection(int handle);
}
