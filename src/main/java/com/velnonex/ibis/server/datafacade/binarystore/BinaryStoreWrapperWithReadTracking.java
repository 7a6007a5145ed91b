package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.utils.InputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Optional;

import javax.validation.constraints.NotNull;

/**
 * A BinaryStore that introduces tracking of handed out input streams and propagates them to
 * the given {@link BinaryPathsCurrentlyBeingReadContainer}.
 *
 * This class is responsible to make sure that the given {@link BinaryPathsCurrentlyBeingReadContainer}
 * gets informed that the use of a read binary store stream is started. If this stream gets closed
 * it also informs the given {@link BinaryPathsCurrentlyBeingReadContainer} about it.
 */
public class BinaryStoreWrapperWithReadTracking extends AbstractBinaryStoreWrapper {

    private final BinaryPathsCurrentlyBeingReadContainer binaryPathsCurrentlyBeingRead;

    public BinaryStoreWrapperWithReadTracking(final BinaryStore delegate, final BinaryPathsCurrentlyBeingReadContainer binaryPathsCurrentlyBeingRead) {
        super(delegate);
        this.binaryPathsCurrentlyBeingRead = binaryPathsCurrentlyBeingRead;
    }

    @Override
    public InputStream getInputStream(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) throws IOException {
        // A null stream means there is nothing to read, so the counter is left untouched and no
        // unreleased count is created.
        final InputStream inputStream = super.getInputStream(flags, binaryPath);
        if (inputStream == null) {
            return null;
        }
        // The counter is raised before the stream is handed out, so the path counts as being read
        // from the first moment.
        this.binaryPathsCurrentlyBeingRead.increaseCurrentlyBeingReadCounter(binaryPath);
        // The 1 must equal the increment just made, because close releases exactly this amount.
        return new InputStreamWrapperForReadTracking(inputStream, binaryPath, this.binaryPathsCurrentlyBeingRead, 1);
    }

    @Override
    public Optional<InputStream> getInputStreamIfEntryExists(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
        final Optional<InputStream> inputStreamOptional = super.getInputStreamIfEntryExists(flags, binaryPath);
        if (!inputStreamOptional.isPresent()) {
            return Optional.empty();
        }
        this.binaryPathsCurrentlyBeingRead.increaseCurrentlyBeingReadCounter(binaryPath);
        return Optional.of(new InputStreamWrapperForReadTracking(inputStreamOptional.get(), binaryPath, this.binaryPathsCurrentlyBeingRead, 1));
    }

    public BinaryPathsCurrentlyBeingReadContainer getBinaryPathsCurrentlyBeingRead() {
        return this.binaryPathsCurrentlyBeingRead;
    }

    /**
     * InputStream that propagates its reading activity to {@link BinaryPathsCurrentlyBeingReadContainer} so
     * that the binary path is known to still have readers.
     *
     * When this stream gets closed via {@link #close()} the counter for "currently being read" of the respective
     * binary path is decreased. It is also decreased if a read fails with an exception, and increased again
     * on the next read.
     */
    public static class InputStreamWrapperForReadTracking extends InputStream implements InputStreamWrapper {

        private final InputStream wrappedInputStream;
        private final BinaryPath binaryPath;
        private final BinaryPathsCurrentlyBeingReadContainer binaryPathsCurrentlyBeingRead;

        /**
         * Value by which the "currently being read" counter is decreased on close.
         */
        private int valueForDecreasingReadCounterOnClose;

        public InputStreamWrapperForReadTracking(final InputStream wrappedInputStream, final BinaryPath binaryPath, final BinaryPathsCurrentlyBeingReadContainer binaryPathsCurrentlyBeingRead, final int valueForDecreasingReadCounterOnClose) {
            this.wrappedInputStream = wrappedInputStream;
            this.binaryPath = binaryPath;
            this.binaryPathsCurrentlyBeingRead = binaryPathsCurrentlyBeingRead;
            this.valueForDecreasingReadCounterOnClose = valueForDecreasingReadCounterOnClose;
        }

        /**
         * Adds units raised elsewhere for this stream, so a single close releases them all
         * together.
         */
        public void addToValueForDecreasingReadCounterOnClose(final int value) {
            this.valueForDecreasingReadCounterOnClose += value;
        }

        /**
         * Everything held is released in one call and the amount is zeroed. A second close, or a
         * close after a failed read, therefore decreases nothing.
         */
        private void decreaseReadCounter() {
            if (this.valueForDecreasingReadCounterOnClose > 0) {
                this.binaryPathsCurrentlyBeingRead.decreaseCurrentlyBeingReadCounter(this.binaryPath, this.valueForDecreasingReadCounterOnClose);
                this.valueForDecreasingReadCounterOnClose = 0;
            }
        }

        /**
         * One unit is taken again only after a release has brought the amount to 0, so ordinary
         * reads never touch the container. A read after close also raises it again.
         */
        private void increaseReadCounterIfNeeded() {
            if (this.valueForDecreasingReadCounterOnClose == 0) {
                this.binaryPathsCurrentlyBeingRead.increaseCurrentlyBeingReadCounter(this.binaryPath);
                this.valueForDecreasingReadCounterOnClose = 1;
            }
        }

        /**
         * Only IOException releases the count. A RuntimeException from the wrapped stream leaves
         * it held.
         */
        @Override
        public int read() throws IOException {
            increaseReadCounterIfNeeded();
            try {
                return this.wrappedInputStream.read();
            } catch (final IOException e) {
                decreaseReadCounter();
                throw e;
            }
        }

        @Override
        public int read(@NotNull final byte[] b) throws IOException {
            increaseReadCounterIfNeeded();
            try {
                return this.wrappedInputStream.read(b);
            } catch (final IOException e) {
                decreaseReadCounter();
                throw e;
            }
        }

        @Override
        public int read(@NotNull final byte[] b, final int off, final int len) throws IOException {
            increaseReadCounterIfNeeded();
            try {
                return this.wrappedInputStream.read(b, off, len);
            } catch (final IOException e) {
                decreaseReadCounter();
                throw e;
            }
        }

        @Override
        public long skip(final long n) throws IOException {
            increaseReadCounterIfNeeded();
            try {
                return this.wrappedInputStream.skip(n);
            } catch (final IOException e) {
                decreaseReadCounter();
                throw e;
            }
        }

        @Override
        public int available() throws IOException {
            // available() does not touch the counter; only reading methods shall trigger it
            return this.wrappedInputStream.available();
        }

        /**
         * The finally block releases the count even when closing the wrapped stream throws.
         */
        @Override
        public void close() throws IOException {
            try {
                this.wrappedInputStream.close();
            } finally {
                decreaseReadCounter();
            }
        }

        /**
         * mark, reset and markSupported pass through without touching the counter.
         */
        @Override
        public void mark(final int readlimit) {
            this.wrappedInputStream.mark(readlimit);
        }

        @Override
        public void reset() throws IOException {
            this.wrappedInputStream.reset();
        }

        @Override
        public boolean markSupported() {
            return this.wrappedInputStream.markSupported();
        }

        /**
         * Reads made directly on the returned stream bypass tracking.
         */
        @Override
        public InputStream getWrappedInputStream() {
            return this.wrappedInputStream;
        }

    }

}
