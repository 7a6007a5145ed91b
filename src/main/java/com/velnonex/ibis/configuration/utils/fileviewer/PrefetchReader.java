package com.velnonex.ibis.configuration.utils.fileviewer;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * prefetches a file and buffers it.
 */
public class PrefetchReader {
	
	private static final int BUFFER_SIZE = 1024 *1024 * 1;
	
	private transient RandomAccessFile raf;
	
	private byte[] buffer;
	
	private long currentOffset = -1;
	
	private long fileSize;
	
	/**
	 * Creates an instance based on the given file.
	 * @param raf the file to read from
	 * @param size the size of the file
	 */
	public PrefetchReader(RandomAccessFile raf, long size) {
		super();
		this.raf = raf;
		this.fileSize = size;
		// The buffer holds at most 1 MiB; smaller files get a buffer of exactly their size.
		this.buffer = new byte[Math.min((int)size, BUFFER_SIZE)];
	}
	
	/**
	 * fills the given buffer with the requested data
	 * @param toBuffer the array to be filled
	 * @param fromOffset the offset within the file to start the read
	 * @param bytesToCopy the length of bytes
	 * @throws IOException is thrown if somwething with accessing the data fails
	 */
	public void fill(byte[] toBuffer, long fromOffset, int bytesToCopy) throws IOException {

		boolean readNextNecessary = false;
		// The first call loads the window starting at the requested offset.
		if (currentOffset == -1) {
			readNextNecessary = true;
			currentOffset = fromOffset;
		}
		else if (fromOffset < currentOffset || currentOffset + buffer.length < fromOffset + bytesToCopy) {
			// the currently read buffer does not contain the requested bytes
			readNextNecessary = true;
			
			// The new window starts exactly at the requested offset.
			currentOffset = fromOffset;
		}
		
		if (readNextNecessary) {
			//shift and read
			int bytesToRead;
			// Near the end of the file only the remaining bytes are read; e.g. fileSize 1,500,000
			// at offset 1,000,000 with a 1,048,576-byte buffer reads 500,000 bytes.
			if (currentOffset + buffer.length > fileSize) {
				bytesToRead = (int)(fileSize - currentOffset);
			}
			else {
				bytesToRead = buffer.length;
			}
			raf.seek(currentOffset);
			raf.readFully(buffer, 0, bytesToRead );
		}
		// The requested bytes are always written to the start of toBuffer.
		System.arraycopy(buffer, (int)(fromOffset - currentOffset), toBuffer, 0, bytesToCopy);
	}

}
