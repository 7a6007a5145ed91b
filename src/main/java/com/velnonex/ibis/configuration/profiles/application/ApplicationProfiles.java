package com.velnonex.ibis.configuration.profiles.application;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.dom4j.Document;

/**
 * Singleton access to the application profiles on the server. The profile name list is cached
 * until clearCache() runs or the instance is dropped on TOOLSET_DESTRUCTOR.
 */
public class ApplicationProfiles implements ObservationObserver {

	private static IBISTracer Tracer = IBISTracer.getTracer(ApplicationProfiles.class);

	/**
	 * Gets the single instance of ApplicationProfiles.
	 *
	 * @return single instance of ApplicationProfiles
	 */
	public static ApplicationProfiles getInstance() {
		// Double-checked locking. This is correct only because INSTANCE is declared volatile.
		if (INSTANCE == null) {
			synchronized (ApplicationProfiles.class) {
				if (INSTANCE == null) {
					INSTANCE = new ApplicationProfiles();
				}
			}
		}
		return INSTANCE;
	}

	private static volatile ApplicationProfiles INSTANCE = null;

	private Vector<String> profilesList = null;

	/**
	 * Instantiates a new application profiles.
	 */
	private ApplicationProfiles() {
		profilesList = null;
		// Lets eventOccurred drop the singleton, so the next getInstance() starts with an empty
		// cache.
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);
	}

	/**
	 * Download profile.
	 *
	 * @param profileName
	 *            the profile name
	 * @return the document
	 */
	public Document downloadProfile(String profileName) {
		// An unset name returns null without contacting the server. Null is also returned when
		// there is no client, the download is empty, or an VelnonexException occurs (that case is
		// only logged).
		if (StringUtil.isNotSet(profileName)) {
			return null;
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("downloadProfile(): " + profileName);
		}

		I_IBISClientInterface client = IBISClient.getInstance();

		if (client != null) {
			// For example, profile "Default" is requested as
			// "application_profile_download@Default".
			String name = "application_profile_download@" + profileName;

			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				client.downloadFile(CurrentUser.getName(), name, "", stream);

				byte[] profileContent = stream.toByteArray();
				if (profileContent != null && profileContent.length > 0) {
					return XmlUtil.getDocument(profileContent);
				}
			} catch (VelnonexException e) {
				Tracer.error("downloadProfile()", e);
			}
		}
		return null;
	}

	/**
	 * Download profile list.
	 *
	 * @return the vector
	 */
	public Vector<String> downloadProfileList() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("downloadProfileList()");
		}
		
		try {
			I_IBISClientInterface client = IBISClient.getInstance();
			if (client == null) {
				return null;
			}
			
			// Any exception is shown to the user and not rethrown, so callers only see null, the
			// same result as having no client.
			return client.getObjectList(CurrentUser.getName(), "", "application_profile_files");

		} catch (Exception e) {
			InstantMessagingDialog.addToolsetException("Download of the application profiles failed!", e);
		}
		
		return null;
	}

	/**
	 * Event occurred.
	 *
	 * @param subject
	 *            the subject
	 * @param changedObject
	 *            the changed object
	 */
	@Override
	public void eventOccurred(String subject, Object changedObject) {
		if ("TOOLSET_DESTRUCTOR".equals(subject)) {
			// The next getInstance() builds a new instance, which discards the cached list with
			// the old one.
			INSTANCE = null;
		}

	}

	/**
	 * Clears the cached profile list.
	 */
	public void clearCache() {
		profilesList = null;
	}

	/**
	 * Gets the list of application profiles.
	 *
	 * @return Vector [String]
	 */
	public Vector<String> getProfileList() {
		// A null result is not remembered as a value, so every call retries the download until a
		// list arrives.
		if (profilesList == null) {
			profilesList = downloadProfileList();
		}

		return profilesList;
	}

	/**
	 * Removes the profile.
	 *
	 * @param applicationProfile
	 *            the application profile
	 * @throws VelnonexException
	 */
	public void removeProfile(String applicationProfile) throws VelnonexException {
		I_IBISClientInterface client = IBISClient.getInstance();

		if (client != null) {
			try {
				// The cache is cleared whether or not the delete succeeds. A failure is shown and
				// then rethrown. With no client, nothing happens and the cache stays.
				client.deleteObject(CurrentUser.getName(), applicationProfile, "application_profile");

			} catch (VelnonexException e) {
				InstantMessagingDialog.addToolsetException("Removing the application profile >" + applicationProfile
						+ "< failed!", e);
				
				throw e;
			} finally {
				// cache can be set to dirty anyway
				clearCache();
			}
		}
	}

	/**
	 * Upload profile.
	 *
	 * @param applicationProfile
	 *            the application profile
	 * @param content
	 *            the content
	 */
	public void uploadProfile(String applicationProfile, Document content) {
		I_IBISClientInterface client = IBISClient.getInstance();

		if (client != null) {

			try {
				String name = "application_profile_upload@" + applicationProfile;
				// Upload failures are only shown to the user, so the caller cannot tell success
				// from failure.
				client.uploadFile(CurrentUser.getName(), name, "application_profile",
						XmlUtil.documentToInputStream(content));
			} catch (VelnonexException e) {
				InstantMessagingDialog.addToolsetException("Upload of the application profile >" + applicationProfile
						+ "< failed!", e);
			} finally {
				// cache can be set to dirty anyway
				clearCache();
			}
		}
	}
}
