package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;

import org.apache.commons.io.IOUtils;

/**
 * all interactions with streams can be performed here
 *
 */
public final class IBISPluginStreamUtils {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPluginStreamUtils.class);

    /**
     * Used buffer size by some input/output operations. Increasing of this value can improve the performance of IO operations if
     * large objects are processed. However large value may lead to over-allocation of memory -> garbage collection -> performance
     * drop.
     */
    public static final int LARGE_BUFFER_SIZE_IO = 1048576;

    /**
     * Used buffer size by some input/output operations. Increasing of this value can improve the performance of IO operations if
     * large objects are processed. However large value may lead to over-allocation of memory -> garbage collection -> performance
     * drop.
     */
    public static final int BUFFER_SIZE_IO = 32768;
    /**
     * Used buffer size by some data transfer operations. Increasing of this value can improve the performance of data transfer if
     * large objects are processed. However large value may lead to over-allocation of memory -> garbage collection -> performance
     * drop.
     */
    public static final int BUFFER_SIZE_DATA = 2048;

    static {
        /*
         * A hack to increase the BufferedWriter's defaultCharBufferSize field value to 32768 (by default: 8192)
         * from java.io.BufferedWriter.
         */
        try {
            // The field is static, so setInt ignores its object argument and the new size applies
            // JVM-wide to every BufferedWriter created afterwards with the default size.
            Field defaultCharBufferSize = BufferedWriter.class.getDeclaredField("defaultCharBufferSize");
            defaultCharBufferSize.setAccessible(true);
            defaultCharBufferSize.setInt(BufferedWriter.class, BUFFER_SIZE_IO);
        } catch (RuntimeException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        } catch (NoSuchFieldException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        } catch (IllegalAccessException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        }

        /*
         * A hack to increase the BufferedReader's defaultCharBufferSize field value to 32768 (by default: 8192)
         * from java.io.BufferedReader.
         */
        try {
            // Same JVM-wide change for the default char buffer of BufferedReader.
            Field defaultCharBufferSize = BufferedReader.class.getDeclaredField("defaultCharBufferSize");
            defaultCharBufferSize.setAccessible(true);
            defaultCharBufferSize.setInt(BufferedReader.class, BUFFER_SIZE_IO);
        } catch (RuntimeException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        } catch (NoSuchFieldException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        } catch (IllegalAccessException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        }

        /*
         * A hack to increase the BufferedInputStream's defaultBufferSize field value to 32768 (by default: 8192)
         * from java.io.BufferedInputStream.
         */
        try {
            // Same change for the default byte buffer of BufferedInputStream; instances created
            // before this class loads keep their old size.
            Field defaultBufferSize = BufferedInputStream.class.getDeclaredField("defaultBufferSize");
            defaultBufferSize.setAccessible(true);
            defaultBufferSize.setInt(BufferedInputStream.class, BUFFER_SIZE_IO);
        } catch (RuntimeException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        } catch (NoSuchFieldException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        } catch (IllegalAccessException e) {
            // ignored because the IO operation will just use less efficient buffer settings
        }
    }

    /**
     * Private constructor prevents the class instantiation
     */
    private IBISPluginStreamUtils() {
        // class should not be instantiated
        // use only static methods
    }

    /**
     * A general and optimized read stream implementation.
     *
     * Every close can be handled automatically
     *
     * @param inputStream the input stream to read from
     * @param outputStream the output stream to write to
     * @param closeInputStream the input stream should be closed after the execution
     * @param closeOutputStream the output stream should be closed after the
     * execution
     * @return the number of bytes
     * @throws IOException if reading or writing fails or the received data causes the out of memory
     *
     */
    private static long readStream(InputStream inputStream, OutputStream outputStream,
            boolean closeInputStream, boolean closeOutputStream) throws IOException {

        // Checked before wrapping, so a null stream fails with a message naming it.
        assertStreamsNotNullForReadStream(inputStream, outputStream);

        // Only file streams get a 32768-byte buffer; other streams are used as given.
        InputStream bufferedInputStream = bufferInputStreamIfNecessary(inputStream);
        OutputStream bufferedOutputStream = bufferOutputStreamIfNecessary(outputStream);
        long writeSize = 0;

        try {
            // Data is copied in chunks of 2048 bytes.
            byte[] readBytes = new byte[BUFFER_SIZE_DATA];
            int numberOfReadBytes;
            while ((numberOfReadBytes = bufferedInputStream.read(readBytes)) != -1) {
                bufferedOutputStream.write(readBytes, 0, numberOfReadBytes);
                writeSize += numberOfReadBytes;
            }
            // The buffered wrapper is never handed back to the caller, so without this flush any
            // bytes still held in it would be lost when the output stays open.
            bufferedOutputStream.flush();
        } catch (OutOfMemoryError oom) {
            Tracer.error(oom);
            throw new IOException("Error by reading stream", oom);
        } finally {
            if (closeInputStream) {
                // Closing a wrapper also closes the stream it wraps; close errors are swallowed.
                IOUtils.closeQuietly(bufferedInputStream);
            }
            if (closeOutputStream) {
                IOUtils.closeQuietly(bufferedOutputStream);
            }
        }
        return writeSize;
    }

    private static OutputStream bufferOutputStreamIfNecessary(OutputStream outputStream) {
        if (outputStream instanceof FileOutputStream) {
            return new BufferedOutputStream(outputStream, BUFFER_SIZE_IO);
        } else {
            return outputStream;
        }
    }

    private static InputStream bufferInputStreamIfNecessary(InputStream inputStream) {
        if (inputStream instanceof FileInputStream) {
            return new BufferedInputStream(inputStream, BUFFER_SIZE_IO);
        } else {
            return inputStream;
        }
    }

    /**
     * A general and optimized read stream implementation.
     *
     * Every close can be handled automatically
     *
     * @param inputStream the input stream to read from
     * @param outputStream the output stream to write to
     * @param closeStreams both streams should be closed after the
     * execution
     * @return the number of bytes
     * @throws java.io.IOException if reading or writing fails or the received data causes the out of memory
     *
     */
    public static long readStream(InputStream inputStream, OutputStream outputStream,
            boolean closeStreams) throws IOException {

        // One flag controls both streams.
        return readStream(inputStream, outputStream, closeStreams, closeStreams);
    }

    /**
     * A general and optimized read stream implementation.
     *
     * Automatically closing of the input stream and no closing of the output
     * stream.
     *
     * @param inputStream the input stream to read from
     * @param outputStream the output stream to write to
     * @return the number of bytes
     * @throws java.io.IOException if reading or writing fails or the received data causes the out of memory
     *
     */
    public static long readStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        // Default: close the input and leave the output open for the caller.
        boolean closeInputStream = true;
        boolean closeOutputStream = false;

        return readStream(inputStream, outputStream, closeInputStream, closeOutputStream);
    }

    /**
     * A general and optimized read stream implementation.
     *
     * Closes the input stream, but not the output streams. Writing to multiple OutputStreams.
     *
     * @param inputStream the input stream to read from
     * @param outputStreams the output streams to write to
     * @return the number of bytes
     * @throws java.io.IOException if reading or writing fails or the received data causes the out of memory
     *
     */
    public static long readStream(InputStream inputStream, OutputStream[] outputStreams) throws IOException {

        if (inputStream == null) {
            throw new NullPointerException("readStream: inputStream is null");
        }

        // The output streams are not wrapped, not null-checked and not closed.
        InputStream bufferedInputStream = bufferInputStreamIfNecessary(inputStream);

        long writeSize = 0;
        try {
            byte[] readBytes = new byte[BUFFER_SIZE_DATA];
            int numberOfReadBytes;
            int osSize = outputStreams.length;
            while ((numberOfReadBytes = bufferedInputStream.read(readBytes)) != -1) {
                for (int i = 0; i < osSize; i++) {
                    // Every chunk goes to each output in array order before the next read.
                    outputStreams[i].write(readBytes, 0, numberOfReadBytes);
                }
                writeSize += numberOfReadBytes;
            }
            for (int i = 0; i < osSize; i++) {
                outputStreams[i].flush();
            }
        } catch (OutOfMemoryError oom) {
            Tracer.error(oom);
            throw new IOException("Error by reading stream", oom);
        } finally {
            // The input is always closed here, and a close error is thrown rather than swallowed.
            bufferedInputStream.close();
        }
        return writeSize;
    }

    /**
     * read the inputstream and writes it into the outputstream. It will read
     * not more then the number of bytes in the parameter bytesToRead. RESSOURCES:
     * inputStream AND outputStream ARE NOT CLOSED!
     *
     * @param inputStream input stream
     * @param outputStream output stream
     * @param bytesToRead Number of bytes to read from the stream.
     * @return number of read bytes
     * @throws IOException if an exception occurs
     *
     */
    public static long readStream(InputStream inputStream, OutputStream outputStream, long bytesToRead)
            throws IOException {

        assertStreamsNotNullForReadStream(inputStream, outputStream);
        long writeSize = 0;
        int numberOfReadBytes;
        byte[] buffer = new byte[BUFFER_SIZE_DATA];
        // A bytesToRead of zero or less copies nothing and returns 0.
        while (writeSize < bytesToRead) {
            // Each read asks for at most the remaining count. Example: bytesToRead 5000 reads
            // 2048, 2048, then 904.
            if ((bytesToRead - writeSize) >= BUFFER_SIZE_DATA) {
                numberOfReadBytes = inputStream.read(buffer, 0, BUFFER_SIZE_DATA);
            } else {
                // The cast is safe because the remainder is below 2048 here.
                numberOfReadBytes = inputStream.read(buffer, 0, (int) (bytesToRead - writeSize));
            }
            if (numberOfReadBytes == -1) {
                break;
            } else if (numberOfReadBytes == 0) {
                break;
            }
            outputStream.write(buffer, 0, numberOfReadBytes);
            // Flushed after every chunk, so the output holds everything copied so far.
            outputStream.flush();
            writeSize += numberOfReadBytes;
        }
        return writeSize;
    }

    private static void assertStreamsNotNullForReadStream(InputStream inputStream, OutputStream outputStream) {
        if (inputStream == null) {
            throw new NullPointerException("readStream: inputStream is null");
        } else if (outputStream == null) {
            throw new NullPointerException("readStream: outputStream is null");
        }
    }

    /**
     * writes everything from the reader into the writer and closes the reader.
     *
     * @param reader is a Reader
     * @param writer is a Writer into which the reader is be written
     * @return the number of transferred chars
     * @throws IOException
     *
     */
    public static long readReader(Reader reader, Writer writer) throws IOException {
        // The reader is closed only when the copy completes without an exception; the writer is
        // flushed but left open.
        long writeSize = 0;
        // Reads up to 4096 chars at a time.
        char[] readBytes = new char[BUFFER_SIZE_DATA * 2];
        int numberOfReadChars;
        while ((numberOfReadChars = reader.read(readBytes, 0, BUFFER_SIZE_DATA * 2)) != -1) {
            writer.write(readBytes, 0, numberOfReadChars);
            writeSize += numberOfReadChars;
        }
        writer.flush();
        reader.close();
        return writeSize;
    }

    /**
     * Closes the specified closeable resource
     *
     * @param closeable the resource which should be closed
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            // A null resource is ignored.
            return;
        }
        try {
            Tracer.debug("Resource closing triggered...");
            closeable.close();
            Tracer.debug("Resource closed successfully.");
        } catch (IOException e) {
            // Close failures are logged at debug level and are not rethrown.
            Tracer.debug("Closing closeable failed.", e);
        }
    }
}
