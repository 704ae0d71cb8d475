package com.quariro.android.cellplayer;

import java.nio.ByteBuffer;

// what the native player reads through MPlayerJNI.readSourceData
interface MemorySource {
    ByteBuffer read(int size);
}
