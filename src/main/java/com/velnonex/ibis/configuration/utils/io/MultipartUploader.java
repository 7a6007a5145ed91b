/*
 * Runs a multipart upload thread to completion in the caller's flow, with no progress dialog. The
 * runner is wrapped by ISSpin.blockingOff, then run at once. It marks the suite as busy for the
 * length of the upload and records any failure on the upload thread.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.ISSpin;
import com.velnonex.ibis.utils.IBISTracer;

public class MultipartUploader implements Runnable
{

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(MultipartUploader.class);

	private MultipartUploadThread uploadThread;

	private MultipartUploader(MultipartUploadThread uploadThread)
	{
		this.uploadThread = uploadThread;
	}

	public static void start(MultipartUploadThread uploadThread)
	{
		Runnable multipartUploader = (Runnable) ISSpin.blockingOff(new MultipartUploader(uploadThread));
		multipartUploader.run();
	}

	@Override
	public void run()
	{
		// This is paired with the call in the finally block, so the busy state is cleared even
		// when start or join throws.
		IBISConfigurationSuite.longRunner(true, true);
		try
		{
			uploadThread.start();
			uploadThread.join();
		}
		catch (Throwable ex)
		{
			Tracer.error(ex);
			// The failure is wrapped and stored on the upload thread, so callers check one place
			// for both upload and runner errors.
			uploadThread.setException(new Exception(ex));
		}
		finally
		{
			IBISConfigurationSuite.longRunner(false, true);
		}
	}
}
