/*
 * Uploads a stream to the server in parts on a worker thread and reports progress to registered
 * listeners. After a stream or file is set, run reads the input in blocks and sends each block
 * with client.uploadFile under one generated upload ID. At the end of input it sends an empty part
 * and fires a FINISHED event. Each part sent fires a PART event carrying the running byte total.
 * cancel stops the loop at the next check. Any exception is stored on the worker thread, and the
 * input stream is closed in every case.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploadThread extends IBISWorkerThread
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(MultipartUploadThread.class);

	private boolean cancelled;
	private final I_IBISClientInterface client;
	private final String user;
	private final String clientUID;
	private final String fileName;
	private final String fileType;
	/**
	 * Running total of bytes sent, carried in every event fired.
	 */
	private int bytesDone = 0;

	private InputStream inputStream;
	private File file;

	/**
	 * Part size of 1 MiB (1048576 bytes).
	 */
	public static final int BLOCK_SIZE = 1024 * 1024;

	private final List<MultipartEventListener> listeners = new ArrayList<MultipartEventListener>(
			1);

	public MultipartUploadThread(I_IBISClientInterface client, String user, String clientUID,
			String fileName, String fileType)
	{
		super();
		this.client = client;
		this.user = user;
		this.clientUID = clientUID;
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public void addListener(MultipartEventListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(MultipartEventListener listener)
	{
		listeners.remove(listener);
	}

	void fireEvent(MultipartTransferEvent transferEvent)
	{
		for (MultipartEventListener listener : listeners)
		{
			listener.eventOccured(transferEvent);
		}
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public void setInputFile(File file) throws FileNotFoundException
	{
		if (file != null)
		{
			this.file = file;
			this.inputStream = new FileInputStream(file);
		}
	}

	public File getInputFile()
	{
		return file;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	@Override
	public void run()
	{
		// A thread cancelled before it starts sends nothing, fires no event and leaves the stream
		// open.
		if (cancelled)
		{
			return;
		}

		try
		{
			byte[] buf;
			if (StringUtil.isSet(fileType) && fileType.startsWith("workflow_import"))
			{
				// For workflow imports the buffer is sized to what the stream reports as
				// available, so the data may go out as one part. If available() returns 0, the
				// first read into the empty buffer returns 0 and the upload is finished at once.
				buf = new byte[inputStream.available()];
			}
			else
			{
				buf = new byte[BLOCK_SIZE];
			}
			// Every part of this upload carries the same ID: client UID, file type and a fresh
			// transaction GUID.
			MultipartUploadID uploadID = new MultipartUploadID();
			uploadID.setClientID(clientUID);
			uploadID.setFileType(fileType);
			uploadID.setTransactionID(Misc.guid());
			String mpUploadID = uploadID.toString();
			Tracer.debug("Start upload TxID: " + mpUploadID);
			while (!cancelled)
			{
				int read = inputStream.read(buf);
				// A read of 0 is treated like end of stream. This ends the loop for an empty
				// buffer instead of spinning.
				if (read == -1 || read == 0)
				{

					// The empty part marks the end of the upload for the server. A cancelled loop
					// exits without sending it and without a FINISHED event.
					client.uploadFile(user, fileName, mpUploadID, new FastByteArrayInputStream(
							new byte[0]));

					fireEvent(new MultipartTransferEvent(
							MultipartTransferEvent.TYPE.FINISHED, bytesDone));
					break;
				}
				bytesDone += read;
				// The buffer is reused for every read, so only the bytes actually read are copied
				// into a part of exact size.
				byte[] sendBuf = new byte[read];
				System.arraycopy(buf, 0, sendBuf, 0, read);
				client.uploadFile(user, fileName, mpUploadID, new FastByteArrayInputStream(sendBuf));
				fireEvent(new MultipartTransferEvent(MultipartTransferEvent.TYPE.PART, bytesDone));
			}
		}
		catch (Exception ex)
		{
			Tracer.debug(ex);
			// The error is stored instead of rethrown, so callers learn of it through the worker
			// thread's exception state.
			setException(ex);
		}
		finally
		{
			// Closes the stream even after an error or a cancel, so a thread can use its input
			// only once.
			FileUtil.close(inputStream);
		}
	}

	public void cancel()
	{
		cancelled = true;
	}
}
