/*
 * Checks that a shared buffer is never handed to two users at once. A buffer still held must not
 * be given out again, and two threads storing through SStorageStreamBFO at the same time must each
 * find their own data in their own file.
 */
package de.fendalor.safe.sstorage;

import de.fendalor.safe.binfile.RAFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class SharedBuffersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aBufferInUseIsNotHandedOutAgain() {
        // The first 3 MiB buffer is never released, so the second request must get a different
        // array.
        byte[] first = BufferMem.getInstance().acquireBuffer(3 * 1024 * 1024);
        assertNotSame(first, BufferMem.getInstance().acquireBuffer(3 * 1024 * 1024));
    }

    /** 100 bytes of the letter in one read, which waits for first, then counts read down and waits for then. */
    private static InputStream hundredOf(char letter, CountDownLatch first, CountDownLatch read, CountDownLatch then) {
        // Only the bulk read is supported. The first call yields exactly 100 bytes, so the
        // caller's buffer must hold at least 100, and later calls report the end.
        return new InputStream() {
            private boolean done;

            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (done)
                    return -1;
                done = true;
                try {
                    first.await();
                    Arrays.fill(b, off, off + 100, (byte) letter);
                    read.countDown();
                    then.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return 100;
            }
        };
    }

    private static String stored(SStorageBinaryFile file) throws IOException {
        // The stored data is read back as GZIP from offset 0 of the file.
        return new String(new GZIPInputStream(new RAFInputStream(file.getFile(), 0)).readAllBytes(), "US-ASCII");
    }

    @Test
    public void threadsStoringAtOnceKeepTheirOwnData() throws Exception {
        SStorageBinaryFile a = new SStorageBinaryFile(tmp.newFile());
        SStorageBinaryFile b = new SStorageBinaryFile(tmp.newFile());
        // Thread a reads first, counts aRead down and waits on bRead; b waits on aRead, reads,
        // then releases a. If the two shared one buffer, b's letters would overwrite a's before a
        // writes them.
        CountDownLatch none = new CountDownLatch(0), aRead = new CountDownLatch(1), bRead = new CountDownLatch(1);
        // b reads its data while a holds its own, read but not yet written
        Thread other = new Thread(() -> new SStorageStreamBFO(b, hundredOf('b', aRead, bRead, none)));
        other.start();
        // Storing happens inside the constructor, on this thread for a and on other for b.
        new SStorageStreamBFO(a, hundredOf('a', none, aRead, bRead));
        other.join();
        assertEquals("a".repeat(100), stored(a));
        assertEquals("b".repeat(100), stored(b));
        a.close();
        b.close();
    }
}
