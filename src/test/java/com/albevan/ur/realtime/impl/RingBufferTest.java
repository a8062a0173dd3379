/*
 * Tests RingBuffer over two slots. getNextWrite hands out the slot to fill, completed publishes
 * it, take returns the oldest published slot, and getAvailable counts published unread slots.
 */
package com.albevan.ur.realtime.impl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RingBufferTest {
    @Test
    public void writesAndTakesWrapAroundTheSlotsInOrder() throws Exception {
        RingBuffer<String> ringBuffer = new RingBuffer<String>(new String[] {"a", "b"});
        StringBuilder taken = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            assertEquals(i % 2 == 0 ? "a" : "b", ringBuffer.getNextWrite());
            ringBuffer.completed();
            taken.append(ringBuffer.take());
        }
        ringBuffer.completed();
        ringBuffer.completed();
        assertEquals(2, ringBuffer.getAvailable());
        taken.append(ringBuffer.take()).append(ringBuffer.take());
        assertEquals("ababa", taken.toString());
    }

    @Test
    public void aWriterThatLapsTheReaderDropsTheOldestUnreadSlot() throws Exception {
        RingBuffer<String> ringBuffer = new RingBuffer<String>(new String[] {"a", "b"});
        for (int i = 0; i < 3; i++) {
            ringBuffer.getNextWrite();
            ringBuffer.completed();
        }
        assertEquals(2, ringBuffer.getAvailable());
        // Three writes without a take fill a, b, then a again. The first "a" is dropped, so the
        // reads come back as b then a.
        assertEquals("ba", ringBuffer.take() + ringBuffer.take());
    }
}
