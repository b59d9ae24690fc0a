package de.fendalor.safe.sstorage;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide reusable buffers.
 * 
 */
public class BufferMem {

    private static BufferMem instance = new BufferMem();

    private BufferMem() {
        // do nothing
    }

    public static BufferMem getInstance() {
        return instance;
    }

    private List<SoftReference<byte[]>> buffers = new ArrayList<SoftReference<byte[]>>();

    public synchronized void releaseBuffer(byte[] buf) {
        buffers.add(new SoftReference<byte[]>(buf));
    }

    /**
     * Hands out the first cached buffer that is at least length long and removes it from the
     * cache. The result may be longer than requested, so callers must not rely on its length.
     */
    public synchronized byte[] acquireBuffer(int length) {
        // i only advances when an entry stays, because remove(i) shifts the next entry into slot
        // i.
        for (int i = 0; i < buffers.size();) {
            SoftReference<byte[]> ref = buffers.get(i);
            byte[] b = ref.get();
            if (b != null && b.length >= length) {
                // reuse this buffer
                buffers.remove(i);
                return b;
            }
            if (b == null) {
                // remove SoftReference that was cleared
                buffers.remove(i);
            }
            // else length too short
            else {
                // look for next entry
                i++;
            }
        }
        // A new buffer joins the cache only when the caller releases it.
        return new byte[length];
    }
}
