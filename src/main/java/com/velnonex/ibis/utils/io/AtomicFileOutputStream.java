/*
 * Writes a file in place while keeping its earlier content recoverable. The constructor copies an
 * existing target to a sibling backup and only then truncates the target. Writes, flushes and
 * closes go through a buffered stream, and an IOException from any of them calls restore, which
 * renames the backup over the target. A successful close deletes the backup. A target that did not
 * exist beforehand gets no backup and stays as written.
 */
package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public class AtomicFileOutputStream extends OutputStream {
	private static final IBISTracer Tracer = IBISTracer.getTracer(AtomicFileOutputStream.class);
	private OutputStream os;
	private File backupFile;
	private final File file;
	private boolean closed;

	public AtomicFileOutputStream(File file) throws FileNotFoundException {
		this.file = file;
		if (file.exists()) {
			if (file.isDirectory()) {
				throw new FileNotFoundException(file.getAbsolutePath() + " (file is a directory)");
			}
			// The backup gets ".bak" appended, e.g. data.xml becomes data.xml.bak; for a bare name
			// with no parent it resolves like that name alone.
			backupFile = new File(file.getParentFile(), file.getName() + ".bak");

			try {
				copyFile(file, backupFile);
			} catch (Throwable t) {
				if (backupFile.exists()) {
					// remove the orphan backup file
					try {
                        Files.delete(backupFile.toPath());
                    } catch (IOException e) {
                        Tracer.warn("Unable to delete backupFile : " + backupFile +"\nException" );
                    }
				}
				// The target has not been opened yet, so it is unchanged; any copy failure
				// surfaces as FileNotFoundException.
				throw new FileNotFoundException(backupFile.getAbsolutePath() + " (unable to copy file)");
			}

		}
		// Opening the FileOutputStream truncates the target, so the backup has to be complete
		// before this line.
		os = new BufferedOutputStream(new FileOutputStream(file));
	}

	/**
	 * Only single-byte writes are overridden; array writes fall back to OutputStream's per-byte
	 * loop, so every byte passes through this restore path.
	 */
	@Override
	public void write(int b) throws IOException {
		try {
			os.write(b);
		} catch (IOException t) {
			restore();
			throw t;
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			os.flush();
		} catch (IOException t) {
			restore();
			throw t;
		}
	}

	@Override
	public void close() throws IOException {
		if (closed) return;
		try {
			os.close();
		} catch (IOException t) {
			restore();
			throw t;
		}
		// on success: remove the backup file
		if (backupFile != null && backupFile.exists()) {
            Files.delete(backupFile.toPath());
		}
		// Set only after a successful close, so a close that failed and restored can be called
		// again.
		closed = true;
	}

	private void restore() {
		// no backup exists if the target file did not exist before
		if (backupFile != null && backupFile.exists()) {
			boolean isRenamed = backupFile.renameTo(file);
			if (!isRenamed)
				Tracer.debug("Unable to rename the backupFile" + backupFile.getName());
		}
	}

	private static void copyFile(File in, File out) throws Exception {
		FileChannel sourceChannel = new FileInputStream(in).getChannel();
		FileChannel destinationChannel = new FileOutputStream(out).getChannel();
		sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
		sourceChannel.close();
		destinationChannel.close();
	}
}
