package com.albevan.ur.realtime.impl;

import java.nio.DoubleBuffer;
import java.util.AbstractList;
import java.util.Iterator;

/**
 * Read-only List<Double> over a DoubleBuffer view of a packet, so its values follow the bytes the
 * producer writes. The copy constructor keeps the values as they were when it was called.
 */
public class ByteBufferDoubleList extends AbstractList<Double> {
    private final DoubleBuffer _buffer;

    public ByteBufferDoubleList(DoubleBuffer buffer) {
        _buffer = buffer;
    }

    public ByteBufferDoubleList(ByteBufferDoubleList list) {
        _buffer = DoubleBuffer.allocate(list.size());
        for (int i = 0; i < list.size(); i++) {
            _buffer.put(i, list.get(i));
        }
    }

    @Override
    public Double get(int index) {
        return _buffer.get(index);
    }

    @Override
    public int size() {
        return _buffer.limit();
    }

    @Override
    public Iterator<Double> iterator() {
        return new ByteBufferDoubleListIterator(this);
    }
}
