/*
 * Holds one known codec library's file name, its size, and the SHA-256 hash its bytes must have,
 * or null.
 */
package com.quariro.android.cellplayer.support;

class CodecEntry {
    public String name;
    public int size;
    public byte[] hash;

    public CodecEntry(String name, int size, byte[] hash) {
        this.name = name;
        this.size = size;
        this.hash = hash;
    }
}
