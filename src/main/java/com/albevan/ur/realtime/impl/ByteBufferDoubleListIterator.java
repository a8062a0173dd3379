/*
 * Read-only, forward-only iterator over a ByteBufferDoubleList, which it reads by index through
 * get.
 */
package com.albevan.ur.realtime.impl;

import java.util.Iterator;

public class ByteBufferDoubleListIterator implements Iterator<Double> {
    private final ByteBufferDoubleList _list;
    private int _index;

    public ByteBufferDoubleListIterator(ByteBufferDoubleList list) {
        _list = new ByteBufferDoubleList(list);
        _index = -1;
    }

    @Override
    public boolean hasNext() {
        // _index starts at -1. For a list of size 3, hasNext stays true until next has returned
        // the elements at indices 0, 1 and 2.
        return _index < _list.size() - 1;
    }

    @Override
    public Double next() {
        if (hasNext()) {
            _index++;
            return _list.get(_index);
        }
        // When exhausted, next returns null instead of throwing NoSuchElementException.
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Element cannot be removed from a ByteBufferDoubleListIterator");
    }
}
