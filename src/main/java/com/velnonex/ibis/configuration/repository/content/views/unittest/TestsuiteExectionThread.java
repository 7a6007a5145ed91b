package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link IBISWorkerThread} to execute a unittest test-suite. The {@link TestsuiteExectionThread} will create an
 * unittest report and save the report in the repository.
 *
 */
public class TestsuiteExectionThread extends IBISWorkerThread {

	/** The trace. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(TestsuiteExectionThread.class);

	/** The {@link RepositoryObject} of the test-suite to execute. */
	private RepositoryObject fTestsuiteObject = null;

	/** The name of the report. */
	private String fReportName = "";

	/** The report as unittest xml format. */
	private String fReport = "";

	/**
	 * Instantiates a new {@link TestsuiteExectionThread}.
	 *
	 * @param testsuiteObject
	 *            the {@link RepositoryObject} of the test-suite to execute.
	 */
	public TestsuiteExectionThread(final RepositoryObject testsuiteObject) {
		fTestsuiteObject = testsuiteObject;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.utils.IBISWorkerThread#run()
	 */
	@Override
	public void run() {
		try {
			final String objectName = "executeUnittest";
			// The server call passes the fixed object name "executeUnittest" and the suite's UUID
			// with a "uid:" prefix as the object type.
			final String objectType = "uid:" + fTestsuiteObject.getUUID();

			I_IBISClientInterface client = IBISClient.getBlockingInstance();
			// fReport is set before the report is parsed and saved, so getReport() can return the
			// report even when a later step fails.
			fReport = client.getObject(CurrentUser.getName(), objectName, objectType);

			// Create IBIS object file
			Date date = new Date();
			// For example, 14:30:05 gives "143005_" followed by month, day and four-digit year.
			// Two runs of the same suite in the same second produce the same report name.
			final String DATE_FORMAT = "HHmmss_MMddyyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			fReportName = fTestsuiteObject.getName() + "_" + sdf.format(date) + ".report";

			RepositoryFile reportRepositoryObject = new RepositoryFile(fReportName);
			reportRepositoryObject.setContentType("application/xml");
			reportRepositoryObject.setContentEncoding("UTF-8");
			reportRepositoryObject.setDescription("Unit test report. Created: " + new Date(System.currentTimeMillis()));
			reportRepositoryObject.setAnonymousReadable(false);

			// The report is parsed again, so a reply that is not well-formed XML stops here and
			// nothing is saved. UTF-8 is always supported by Java, so getBytes should not throw.
			InputStream objectDataInputStream = XmlUtil.documentToInputStream(XmlUtil.getDocument(fReport.getBytes("UTF-8")).getRootElement());

			// The report is saved in the same folder as the test-suite.
			GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveNewRepositoryObject(reportRepositoryObject, fTestsuiteObject.getParentPath(), objectDataInputStream);

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("executeTestsuite()(): unittest validation report saved to repository.");
			}
		}
		catch (VelnonexException e){
			Tracer.error("executeTestsuite()", e);
			// Errors are stored instead of thrown; callers check success() after the thread has
			// finished.
			setException(e);
		}
		catch (UnsupportedEncodingException e) {
			Tracer.error("executeTestsuite()", e);
			setException(e);
		}
	}

	/**
	 * Checks if the execute was successful or if an exception occurred.
	 *
	 * @return <code>true</code> if the execution was successful, <code>false</code> otherwise.
	 */
	public boolean success() {
		// This is also true before run() has completed, so only read it after the thread has
		// ended.
		return getException() == null;
	}

	/**
	 * Gets the name of the report.
	 *
	 * @return the name of the report.
	 */
	public String getReportName() {
		return fReportName;
	}

	/**
	 * Gets the unittest xml report.
	 *
	 * @return the unittest xml report.
	 */
	public String getReport(){
		return fReport;
	}
}
