package com.rscja.team.qcom.deviceapi.frame;

import java.util.AbstractQueue;
import java.util.Arrays;

/**
 * 帧读取: takes whole frames out of a byte queue.
 * <p>
 * Frame: A5 5A | length (2 bytes, big-endian, of the whole frame) | command | data |
 * check (XOR of the length, command and data bytes) | 0D 0A; at least 8 bytes.
 * The bytes of a partly read frame are kept between calls.
 * </p>
 */
public class FrameReader {
    private static final int MIN_LENGTH = 8;

    private byte[] held = new byte[64];
    private int count = 0;

    /**
     * @param cache     the received bytes; null only resets
     * @param timeoutMs how long to wait for a whole frame
     * @param clean     drop the held bytes of a partly read frame first; the queue is left as it is
     * @return the next whole, valid frame, or null when none completes within timeoutMs
     */
    public synchronized byte[] readFrame(AbstractQueue<Byte> cache, int timeoutMs, boolean clean) {
        if (clean) {
            count = 0;
        }
        if (cache == null) {
            return null;
        }

        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            byte[] frame = takeFrame();
            if (frame != null) {
                return frame;
            }

            Byte b = cache.poll();
            if (b != null) {
                hold(b);
            } else if (System.currentTimeMillis() >= deadline) {
                return null;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private void hold(byte b) {
        if (count == held.length) {
            held = Arrays.copyOf(held, count * 2);
        }
        held[count++] = b;
    }

    /**
     * The first valid frame among the held bytes, removed from them; bytes before a header and
     * the first header byte of a bad frame are dropped.
     */
    private byte[] takeFrame() {
        while (count > 0) {
            if ((held[0] & 0xFF) != 0xA5 || (count > 1 && (held[1] & 0xFF) != 0x5A)) {
                drop(1);
                continue;
            }
            if (count < 4) {
                return null;
            }

            int length = ((held[2] & 0xFF) << 8) | (held[3] & 0xFF);
            if (length < MIN_LENGTH) {
                drop(1);
                continue;
            }
            if (count < length) {
                return null;
            }

            byte check = 0;
            for (int i = 2; i < length - 3; i++) {
                check ^= held[i];
            }
            if (check != held[length - 3] || held[length - 2] != 0x0D || held[length - 1] != 0x0A) {
                drop(1);
                continue;
            }

            byte[] frame = Arrays.copyOf(held, length);
            drop(length);
            return frame;
        }
        return null;
    }

    private void drop(int n) {
        System.arraycopy(held, n, held, 0, count - n);
        count -= n;
    }
}
