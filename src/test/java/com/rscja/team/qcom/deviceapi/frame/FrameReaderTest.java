/*
 * Feeds bytes through a queue into one FrameReader to check that it skips noise, recovers from a
 * bad frame, holds a partial frame between calls, and discards what clean drops. A timeout of 0
 * still drains the queue, because the deadline is only checked once the queue is empty.
 */
package com.rscja.team.qcom.deviceapi.frame;

import com.rscja.standin.StandInReader;

import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class FrameReaderTest {
    private final FrameReader reader = new FrameReader();
    private final LinkedBlockingQueue<Byte> queue = new LinkedBlockingQueue<>();
    /**
     * The data holds 0D 0A, so the end of a frame must come from its length, not from a search for
     * 0D 0A.
     */
    private final byte[] frame = StandInReader.frame(0x22, new byte[]{0x0A, 0x00, 0x0D, 0x0A});

    private void put(byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            queue.offer(bytes[i]);
        }
    }

    @Test
    public void skipsGarbageAndZeroPaddingBeforeAHeader() {
        // 0x13 is not a header, and A5 followed by 00 fails the second header byte, so each is
        // dropped one byte at a time along with the zeros.
        put(new byte[]{0x13, (byte) 0xA5, 0x00, 0x00, 0x00}, 0, 5);
        put(frame, 0, frame.length);
        put(new byte[64], 0, 64);
        assertArrayEquals(frame, reader.readFrame(queue, 0, false));
        assertNull(reader.readFrame(queue, 20, false));
    }

    @Test
    public void dropsABadFrameAndResumesAfterItsHeader() {
        byte[] bad = frame.clone();
        bad[bad.length - 3] ^= 0x01;
        put(bad, 0, bad.length);
        // A header claiming 8 bytes, whose check and end are bytes of the good frame behind it.
        put(new byte[]{(byte) 0xA5, 0x5A, 0x00, 0x08}, 0, 4);
        put(frame, 0, frame.length);
        assertArrayEquals(frame, reader.readFrame(queue, 0, false));
        assertNull(reader.readFrame(queue, 0, false));
    }

    @Test
    public void keepsAFrameSplitOverTwoCalls() {
        put(frame, 0, 6);
        assertNull(reader.readFrame(queue, 0, false));
        put(frame, 6, frame.length);
        assertArrayEquals(frame, reader.readFrame(queue, 0, false));
    }

    @Test
    public void cleanDropsHeldBytesButNotTheQueue() {
        put(frame, 0, 6);
        assertNull(reader.readFrame(queue, 0, false));
        put(frame, 6, frame.length);
        // Clean drops the six held bytes; the rest of the frame then has no header and is
        // discarded.
        assertNull(reader.readFrame(queue, 0, true));

        put(frame, 0, frame.length);
        assertArrayEquals(frame, reader.readFrame(queue, 0, true));

        put(frame, 0, 6);
        assertNull(reader.readFrame(queue, 0, false));
        assertNull(reader.readFrame(null, 0, true));
        put(frame, 6, frame.length);
        assertNull(reader.readFrame(queue, 0, false));
    }
}
