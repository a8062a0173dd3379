package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.impl.factories.RealtimeClientProducerInputStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

/**
 * Runs on the thread that calls run(). It reads length-prefixed packets into ring buffer slots and
 * reconnects after any connect or read failure, until stop() is called.
 */
public class RealtimeClientProducer implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(RealtimeClientProducer.class.getName());
    /**
     * The pause after a refused connection. createSocket is not given a connect timeout.
     */
    private static final int RECONNECT_DELAY_MS = 1000;
    private static final String REALTIME_SERVER_ADDRESS = "localhost";
    private static final int REALTIME_SERVER_PORT = 30003;
    /**
     * Applied to the socket in connect(). The per-message limits below are enforced by polling,
     * not by this timeout.
     */
    private static final int SO_TIMEOUT_MS = 5000;
    private static final int FIRST_MESSAGE_READ_TIMEOUT = 10000;
    private static final int MESSAGE_READ_TIMEOUT = 1000;
    private static final int BYTES_PER_INTEGER = Integer.SIZE/Byte.SIZE;
    private static final int WAIT_FOR_AVAILABLE_DATA_DELAY_MS = 10;
    private static final int MESSAGE_LENGTH_BUFFER_OFFSET = 0;
    private static final String PRODUCER_HAS_BEEN_STOPPED = "Producer has been stopped";

    private final SocketFactory _socketProvider;
    private final RealtimeClientProducerInputStreamFactory _realtimeClientProducerInputStreamFactory;
    /**
     * Only these two flags are shared with other threads. The remaining fields are used only by
     * the thread running run().
     */
    private final AtomicBoolean _keepRunning;
    private final RingBuffer<RealtimeClientMessage> _messageRingBuffer;
    private final AtomicBoolean _isRunning;
    private boolean _firstRead; // True while reading the first message after a new connection, false otherwise

    private Socket _socket;
    private InputStream _socketInputStream;
    
    public RealtimeClientProducer(SocketFactory socketFactory, RealtimeClientProducerInputStreamFactory realtimeClientProducerInputStreamFactory, RingBuffer<RealtimeClientMessage> messageRingBuffer)
    {
        _socketProvider = socketFactory;
        _realtimeClientProducerInputStreamFactory = realtimeClientProducerInputStreamFactory;
        _messageRingBuffer = messageRingBuffer;
        _keepRunning = new AtomicBoolean(true);
        _isRunning = new AtomicBoolean(false);
    }
     
    /**
     * Reads messages from the Universal Robot and stores them in the ring buffer until the stop method is called.
     */
    @Override
    public void run()
    {
        boolean needToConnect = true;
        _isRunning.set(true);

        while(keepRunning())
        {
            try
            {
                if(needToConnect)
                {
                    connect();
                    _firstRead = true;
                    needToConnect = false;
                    // Going back to the loop condition re-checks keepRunning, so a stop requested
                    // during connect skips the first read.
                    continue;
                }

                // Right after "connect()", the first message might take longer than usual to arrive, which could give
                // the impression that the connection failed.  It is therefore given a greater timeout.
                update();
                _firstRead = false;
            }

            catch(IOException e)
            {
                if(e.getMessage().contains("refused"))
                {
                    sleep(RECONNECT_DELAY_MS); // Because each connect is so fast, sleep in between to save cpu
                }

                if(keepRunning()) // A stop() makes the pending read throw; no reconnection in that case
                {
                    needToConnect = true;
                    LOGGER.log(Level.SEVERE, "reconnecting", e);
                }
            }
        }

        try
        {
            if(_socketInputStream != null)
            {
                _socketInputStream.close();
            }
            if(_socket != null)
            {
                _socket.close();
            }
        }

        catch(IOException ex)
        {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        finally
        {
            // Cleared even when a close throws, so the producer keeps no reference to a closed
            // stream or socket.
            _socket = null;
            _socketInputStream = null;
        }
        
        // Cleared only after the stream and socket are closed, so a caller that sees false knows
        // they are released.
        _isRunning.set(false);
    }

    /**
     * Called from another thread to stop the execution of run(), hence the AtomicBoolean.
     */
    void stop()
    {
        _keepRunning.set(false);
    }
    
    public boolean isRunning()
    {
        return _isRunning.get();
    }

    /**
     * An interrupt stops the producer instead of letting the loop continue.
     */
    private void sleep(int delay)
    {
        try
        {
            Thread.sleep(delay);
        }
        
        catch(InterruptedException exception)
        {
            stop(); // Ensures the thread won't restart itself
            LOGGER.log(Level.SEVERE, "Thread interruption request caught during sleep", exception);
        }
    }

    private void update() throws IOException
    {
        // The slot is filled in place. If a read throws, completed() is not called, and the next
        // update reuses the same slot.
        RealtimeClientMessage nextMessage = _messageRingBuffer.getNextWrite();
        ByteBuffer buffer = nextMessage.getBuffer();

        // Only the length prefix gets the longer first-read timeout. The body always gets
        // MESSAGE_READ_TIMEOUT.
        int timeout = _firstRead ? FIRST_MESSAGE_READ_TIMEOUT : MESSAGE_READ_TIMEOUT;

        /*
         * Read the first bytes on the stream, which represent the message length.
         */
        readWithTimeout(buffer, BYTES_PER_INTEGER, MESSAGE_LENGTH_BUFFER_OFFSET, timeout); // First read is blocking

        /*
         * Get the message length and read the remaining bytes on the stream to complete the packet.
         */
        int messageLength = buffer.getInt(MESSAGE_LENGTH_BUFFER_OFFSET);
        readWithTimeout(buffer, messageLength - BYTES_PER_INTEGER, BYTES_PER_INTEGER, MESSAGE_READ_TIMEOUT);

        /*
         * Bytes are now stored in the appropriate ByteBuffer inside the ringbuffer.  We are now ready to signal that
         * the write is completed.  Since a stop might have been requested we need to verify the keepRunning boolean.
         */
        if(keepRunning())
        {
            _messageRingBuffer.completed();
        }
    }

    /*
     * This function reads "bytesToRead" from the socket and copy them into the buffer at an "offset", while blocking
     * the thread for up to "timeoutMs" milliseconds.
     */
    private void readWithTimeout(ByteBuffer buffer, int bytesToRead, int offset, int timeoutMs) throws IOException
    {
        long timeoutTime = System.currentTimeMillis() + timeoutMs;

        // Polls available() every 10 ms instead of blocking in read(). This way a stop() is
        // noticed within about one delay, and the deadline can be enforced.
        while(_socketInputStream.available() < bytesToRead)
        {
            if(!keepRunning())
            {
                throw new IOException(PRODUCER_HAS_BEEN_STOPPED);
            }

            if(System.currentTimeMillis() > timeoutTime)
            {
                throw new IOException(String.format("Timed out waiting for the remaining %d bytes for message", bytesToRead));
            }

            sleep(WAIT_FOR_AVAILABLE_DATA_DELAY_MS);
        }
        
        // buffer.array() requires a buffer backed by an accessible array.
        int bytesRead = _socketInputStream.read(buffer.array(), offset, bytesToRead);

        if(bytesRead < 0)
        {
            throw new IOException(MessageFormat.format("Failed to read {0} bytes.", bytesToRead - BYTES_PER_INTEGER));
        }
    }
     
    private void connect() throws IOException
    {
        // The socket of a connection that failed is closed before it is replaced.
        if(_socket != null)
        {
            _socket.close();
        }
        _socket = _socketProvider.createSocket(REALTIME_SERVER_ADDRESS,REALTIME_SERVER_PORT);
        // A read that still blocks throws SocketTimeoutException after 5 s. It is an IOException,
        // so run() reconnects.
        _socket.setSoTimeout(SO_TIMEOUT_MS);
        _socket.setTcpNoDelay(true);
        _socketInputStream = _realtimeClientProducerInputStreamFactory.getBufferedInputStream(_socket.getInputStream());
    }

    private boolean keepRunning()
    {
        return _keepRunning.get();
    }
}
