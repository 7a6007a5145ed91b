/*
 * Runs inside a progress dialog to delete old versions of a set of repository objects, one
 * progress step per map entry. The map pairs each object with the active tag name passed to the
 * server; the deletion key and value are the same for every object. Failures do not stop the run,
 * and their paths are collected for the caller to read afterwards.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteRepositoryVersionsRunnable extends ProgressDialogRunnable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteRepositoryVersionsRunnable.class);

	private final Map<RepositoryObject, String> repositoryObjects;
	private final String versionDeletionKey;
	private final String versionDeletionValue;

	/**
	 * Paths of objects whose version deletion threw; filled only while startProgress runs.
	 */
	private List<String> repositoryObjectsNotDeleted = new ArrayList<>();

	public DeleteRepositoryVersionsRunnable(Map<RepositoryObject, String> repositoryObjects, String versionDeletionKey, String versionDeletionValue) {
		this.repositoryObjects = repositoryObjects;
		this.versionDeletionKey = versionDeletionKey;
		this.versionDeletionValue = versionDeletionValue;
	}

	@Override
	public int getMaximumStepSize() {
		return repositoryObjects.size();
	}

	@Override
	public void startProgress() {
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		// Without a blocking client nothing is deleted and no step is reported.
		if (client != null) {
			repositoryObjects.forEach((repositoryObject, activeTagName) -> {
				// A null key is skipped without starting or finishing a step.
				if (repositoryObject != null) {
					setNextStep(repositoryObject.getName());
					deleteVersions(repositoryObject, versionDeletionKey, versionDeletionValue, activeTagName);
					setNextStepFinished();
				}
			});
		}
	}

	/**
	 * Builds a fresh client for each object. It sends the object's path with the shared key and
	 * value and the object's own tag name. An exception is logged and the path recorded instead of
	 * being rethrown.
	 */
	private void deleteVersions(RepositoryObject repositoryObject, String deletionKey, String deletionValue, String activeTagName) {
		RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
				CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		try {
			client.deleteVersionObject(repositoryObject.getPath(), deletionKey, deletionValue, activeTagName);
		} catch (VelnonexException ex) {
			Tracer.error("Could not delete the selected repository objects.", ex);
			repositoryObjectsNotDeleted.add(repositoryObject.getPath());
		}
	}

	/**
	 * Returns the live list, not a copy, so read it after startProgress has finished.
	 */
	public List<String> getRepositoryObjectsNotDeleted() {
		return repositoryObjectsNotDeleted;
	}
}
