package com.quariro.android.cellplayer;

import java.nio.ByteBuffer;

// a TS buffer is read as a memory source in whole packets
interface TsBuffer extends MemorySource {
    ByteBuffer readPackets(int bytes);

    default ByteBuffer read(int size) {
        return readPackets(size);
    }
}
