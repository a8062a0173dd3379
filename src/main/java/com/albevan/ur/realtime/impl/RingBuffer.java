package com.albevan.ur.realtime.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed set of reusable slots. The writer fills getNextWrite() in place, then completed()
 * publishes that slot to take(). Elements are passed by reference and never copied.
 */
public class RingBuffer<T> 
{
    private static final int WAIT_TIMEOUT_MS = 25;
    
    private final T[] _elements; // Note: this is a list of reference to elements.
    private final AtomicInteger _available;
    
    private int _capacity;
    private int _writePos;
    private int _readPos;
    
    public RingBuffer(T[] elements)
    {
        _available = new AtomicInteger(0);
        _capacity = elements.length;
        _elements = elements;
    }
    
    /**
     * A zero-length array makes this throw, because slot 0 does not exist. When every slot is
     * unread, the oldest one is dropped, since it is the slot written next.
     */
    public synchronized T getNextWrite()
    {
        if(_available.get() == _capacity)
        {
            _readPos = (_readPos + 1) % _capacity;
            _available.decrementAndGet();
        }
        return _elements[_writePos];
    }
    
    public synchronized void completed()
    {
        if(_writePos == _capacity-1)
        {
            _writePos = 0;
        }
        
        else
        {
            ++_writePos;
        }

        _available.incrementAndGet();
        notifyAll();
    }

    /**
     * Waits in 25 ms slices. completed() also wakes the waiter through notifyAll(), and wait()
     * releases the lock so completed() can run meanwhile.
     */
    public synchronized T take() throws InterruptedException
    {
        while(_available.get() == 0)
        {
            this.wait( WAIT_TIMEOUT_MS );
        }
        
        _available.decrementAndGet();       
        
        T element =  _elements[_readPos];
        if (_readPos == _capacity-1) 
        {
            _readPos = 0; 
        } 
        else 
        {
            _readPos++; 
        }
        return element;
    }

    public T[] getElements() 
    { 
        return this._elements; 
    }

    public int getAvailable() 
    { 
        return this._available.get(); 
    }
}
