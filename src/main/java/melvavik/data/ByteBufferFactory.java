/*
 * Recycles heap ByteBuffers through one process-wide instance built in the static initializer.
 * allocate hands out the first pooled buffer whose capacity is at least the requested size, or
 * else a new one. release clears a buffer and queues it for reuse.
 */
package melvavik.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ByteBufferFactory {
    /**
     * Public and mutable, so a change affects later no-argument allocate calls.
     */
    public static int BLOCK_SIZE = 2048; // default block size

    private static ByteBufferFactory _instance;

    private Queue<ByteBuffer> _freeBuffers;

    public static ByteBufferFactory getInstance() {
        return _instance;
    }

    private ByteBufferFactory() {
        _freeBuffers = new LinkedBlockingQueue<>();
    }

    public ByteBuffer allocate(int size) {
        ByteBuffer bb;
        // The emptiness check runs outside the lock. A pooled buffer may be larger than requested,
        // so callers must use its limit rather than assume capacity equals size.
        if (!_freeBuffers.isEmpty()) {
            synchronized (_freeBuffers) {
                Iterator<ByteBuffer> i = _freeBuffers.iterator();
                while (i.hasNext()) {
                    bb = i.next();

                    if (bb.capacity() >= size) {
                        i.remove();
                        return bb;
                    }
                }
            }
        }
        bb = ByteBuffer.allocate(size);
        return bb;
    }

    public ByteBuffer allocate() {
        return allocate(BLOCK_SIZE);
    }

    public void release(ByteBuffer buffer) {
        if (buffer != null) {
            ((Buffer) buffer).clear();
            _freeBuffers.add(buffer);
            // Past 100 pooled buffers the whole pool is dropped and a GC requested. This keeps the
            // pool bounded at the cost of losing every cached buffer.
            if (_freeBuffers.size() > 100) {
                _freeBuffers.clear();
                System.gc();
            }
        }
    }

    static {
        _instance = new ByteBufferFactory();
    }
}
