package com.quariro.android.cellplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TsRingBufferTest {
    private static final int PACKETS = 2000;

    @Test(timeout = 60000)
    public void packetsOf188BytesBehindLeadingBytesArriveWholeAndInOrder() throws Exception {
        readWhole(188, 100, 4096);
        readWhole(188, 100, 1000);
    }

    @Test(timeout = 60000)
    public void packetsOf204BytesArriveWholeAndInOrder() throws Exception {
        readWhole(204, 0, 4096);
    }

    @Test(timeout = 60000)
    public void afterStopAReadEndsWithNull() throws Exception {
        int packets = readUntilNull(3, 0, 4096);
        assertTrue(packets > 0 && packets <= 3 * 4096 / 188);
        // a single block is read before the packet size is known
        assertEquals(4096 / 188, readUntilNull(1, 0, 4096));
        // reads of one packet, one of which ends at the very end of the ring (112 + 348 * 188 bytes)
        assertEquals((17 * 4096 - 112) / 188, readUntilNull(17, 112, 188));
    }

    @Test(timeout = 60000)
    public void aFullRingRefusesTheWriterUntilTheReaderFreesBlocks() {
        TsRingBuffer ring = new TsRingBuffer(16, 4096);
        MPlayerJNI.memSource = ring;
        int blocks = 0;
        for (ByteBuffer block; (block = ring.getWriteBuffer()) != null; ++blocks) {
            fill(block, 188, 0, blocks * 4096L);
            ring.submitBuffer();
            assertTrue("the writer overran the reader", blocks < 16);
        }
        assertNull(ring.getWriteBuffer());
        for (int i = 0, next = 0; i < 3; ++i) next = check(MPlayerJNI.readSourceData(4096), 188, next);
        assertNotNull(ring.getWriteBuffer());
    }

    // The native player's reads through MPlayerJNI, with the ring as its memory source and a
    // writer filling whole blocks: every packet comes whole and in order, over several ring lengths.
    private static void readWhole(int packetSize, int lead, int request) throws Exception {
        TsRingBuffer ring = new TsRingBuffer(16, 4096);
        MPlayerJNI.memSource = ring;
        Thread writer = writer(ring, packetSize, lead, Integer.MAX_VALUE);
        int next = 0;
        while (next < PACKETS) next = check(MPlayerJNI.readSourceData(request), packetSize, next);
        assertEquals(packetSize, ring.getPacketSize());
        ring.stop();
        writer.join();
    }

    // reads while the writer writes the blocks, stops the ring when they are written and reads on
    // until null, which must come within 10 s; gives the number of packets read
    private static int readUntilNull(int blocks, int lead, int request) throws Exception {
        TsRingBuffer ring = new TsRingBuffer(16, 4096);
        MPlayerJNI.memSource = ring;
        Thread writer = writer(ring, 188, lead, blocks);
        FutureTask<Integer> reader = new FutureTask<>(() -> {
            int next = 0;
            for (ByteBuffer packets; (packets = MPlayerJNI.readSourceData(request)) != null; ) next = check(packets, 188, next);
            return next;
        });
        new Thread(reader).start();
        writer.join();
        ring.stop();
        return reader.get(10, TimeUnit.SECONDS);
    }

    // checks the packets read, numbered from next on, and gives the number of the one after them
    static int check(ByteBuffer packets, int packetSize, int next) {
        assertEquals(0, packets.remaining() % packetSize);
        while (packets.hasRemaining()) {
            assertEquals(0x47, packets.get());
            assertEquals(next, packets.getInt());
            for (int i = 5; i < packetSize; ++i) assertEquals((byte) next, packets.get());
            ++next;
        }
        return next;
    }

    // writes blocks of a stream of lead zero bytes and then numbered packets, until blocks are
    // written or the ring is stopped, waiting while the ring refuses a block
    private static Thread writer(final TsRingBuffer ring, final int packetSize, final int lead, final int blocks) {
        Thread writer = new Thread(() -> {
            for (int written = 0; written < blocks && !ring.stopped; ) {
                ByteBuffer block = ring.getWriteBuffer();
                if (block == null) {
                    Thread.yield();
                    continue;
                }
                fill(block, packetSize, lead, (long) written++ * block.remaining());
                ring.submitBuffer();
            }
        });
        writer.start();
        return writer;
    }

    static void fill(ByteBuffer block, int packetSize, int lead, long offset) {
        for (; block.hasRemaining(); ++offset) {
            long at = offset - lead;
            long packet = at / packetSize;
            int i = (int) (at % packetSize);
            block.put(at < 0 ? 0 : i == 0 ? 0x47 : i < 5 ? (byte) (packet >> (8 * (4 - i))) : (byte) packet);
        }
    }
}
