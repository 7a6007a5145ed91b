/*
 * Tracks a repository deployment's progress and outcome in the shared REPOSITORY_DEPLOYMENT cache
 * and renders them as a small XML document. Writers store each progress milestone under its own
 * key, DEPLOYMENT_KEY followed by the number, and store the result and message under suffixed
 * keys. Readers fetch those same keys and fall back to 0 or an empty string when absent. Every
 * public method first makes sure a DEPLOYMENT_KEY marker entry exists, and reads succeed only when
 * both that marker and the requested key are present.
 */
package com.velnonex.ibis.configuration.wizards.deployments;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DeploymentUtils {

	public static final String RESULT_SUFFIX = "_result_";
	public static final String RESULT_MESSAGE = "_message_";
	public static final String DEPLOYMENT_KEY = "DEPLOYMENT_KEY";
	public final static String REPOSITORY_DEPLOYMENT_PROGRESS = "RepositoryDeploymentProgress";
	public final static String PROGRESS = "progress";
	public final static String RESULT = "result";
	public final static String RESULT_MESSAGE_TEXT = "resultMessageText";
	public static final int PROGRESS_ZERO = 0;
	public static final int PROGRESS_TWENTY = 20;
	public static final int PROGRESS_FOURTY = 40;
	public static final int PROGRESS_SIXTY = 60;
	public static final int PROGRESS_EIGHTY = 80;
	public static final int PROGRESS_HUNDREAD = 100;
	/**
	 * Written to every milestone key on reset, so a reader asking for any milestone after a reset
	 * gets -1 instead of an older value.
	 */
	private static final String PROGRESS_RESET = "-1";

	/**
	 * Records a milestone by key instead of overwriting one counter, e.g. progress 40 stores "40"
	 * under DEPLOYMENT_KEY40 and leaves the entries for 20 or 60 as they were.
	 */
	public static void updateDeploymentProgress(int progress) {
		Cache<String> deploymentCache = getRepositoryDeploymentCache();
		initProgressMapInCache(deploymentCache, DEPLOYMENT_KEY);
		// RESET
		if (progress == -1) {
			CacheKey fileProgressKey = CacheKey.cacheKey(DEPLOYMENT_KEY + String.valueOf(DeploymentUtils.PROGRESS_ZERO));
			deploymentCache.put(fileProgressKey, DeploymentUtils.PROGRESS_RESET);
			fileProgressKey = CacheKey.cacheKey(DEPLOYMENT_KEY + String.valueOf(DeploymentUtils.PROGRESS_TWENTY));
			deploymentCache.put(fileProgressKey, DeploymentUtils.PROGRESS_RESET);
			fileProgressKey = CacheKey.cacheKey(DEPLOYMENT_KEY + String.valueOf(DeploymentUtils.PROGRESS_FOURTY));
			deploymentCache.put(fileProgressKey, DeploymentUtils.PROGRESS_RESET);
			fileProgressKey = CacheKey.cacheKey(DEPLOYMENT_KEY + String.valueOf(DeploymentUtils.PROGRESS_SIXTY));
			deploymentCache.put(fileProgressKey, DeploymentUtils.PROGRESS_RESET);
			fileProgressKey = CacheKey.cacheKey(DEPLOYMENT_KEY + String.valueOf(DeploymentUtils.PROGRESS_EIGHTY));
			deploymentCache.put(fileProgressKey, DeploymentUtils.PROGRESS_RESET);
			fileProgressKey = CacheKey.cacheKey(DEPLOYMENT_KEY + String.valueOf(DeploymentUtils.PROGRESS_HUNDREAD));
			deploymentCache.put(fileProgressKey, DeploymentUtils.PROGRESS_RESET);
		}
		CacheKey fileProgressKey = CacheKey.cacheKey(DeploymentUtils.DEPLOYMENT_KEY + String.valueOf(progress));
		deploymentCache.put(fileProgressKey, Integer.toString(progress));
	}

	/**
	 * Both entries are overwritten on each call; buildDeploymentProgressDocument shows the message
	 * only when the result is "error".
	 */
	public static void updateDeploymentResult(String result, String errorMessage) {
		Cache<String> deploymentCache = getRepositoryDeploymentCache();
		initProgressMapInCache(deploymentCache, DEPLOYMENT_KEY);
		CacheKey fileProgressKey = CacheKey.cacheKey(DeploymentUtils.DEPLOYMENT_KEY
				+ DeploymentUtils.RESULT_SUFFIX);
		deploymentCache.put(fileProgressKey, result);
		CacheKey resultMessageKey = CacheKey.cacheKey(DeploymentUtils.DEPLOYMENT_KEY
				+ DeploymentUtils.RESULT_MESSAGE);
		deploymentCache.put(resultMessageKey, errorMessage);
	}

	/**
	 * Returns the number stored for the given milestone, or 0 when it was never written; this
	 * class only ever writes Integer.toString output or "-1", so parseInt gets numeric text from
	 * these writers.
	 */
	public static int getDeploymentProgressInCache(int progressSuffix) {
		Cache<String> deploymentCache = getRepositoryDeploymentCache();
		initProgressMapInCache(deploymentCache, DeploymentUtils.DEPLOYMENT_KEY);
		CacheKey archiveKey = CacheKey.cacheKey(DeploymentUtils.DEPLOYMENT_KEY);
		CacheKey archiveProgressKey = CacheKey.cacheKey(DeploymentUtils.DEPLOYMENT_KEY
				+ String.valueOf(progressSuffix));
		if (deploymentCache.containsKey(archiveKey) && deploymentCache.containsKey(archiveProgressKey)) {
			String progress = deploymentCache.get(archiveProgressKey);
			return Integer.parseInt(progress);
		} else {
			return 0;
		}
	}

	public static String getDeploymentResultInCache() {
		return getDataFromCache(DeploymentUtils.DEPLOYMENT_KEY + DeploymentUtils.RESULT_SUFFIX);
	}

	public static String getDeploymentResultMessageInCache() {
		return getDataFromCache(DeploymentUtils.DEPLOYMENT_KEY + DeploymentUtils.RESULT_MESSAGE);
	}

	/**
	 * E.g. suffix 60 after updateDeploymentProgress(60) with result "error" gives progress 60,
	 * result error and a resultMessageText child; any other result omits the message element.
	 */
	public static Document buildDeploymentProgressDocument(int progressSuffix) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(DeploymentUtils.REPOSITORY_DEPLOYMENT_PROGRESS);

		Element actionElem = root.addElement(DeploymentUtils.PROGRESS);
		int progressResult = DeploymentUtils.getDeploymentProgressInCache(progressSuffix);
		actionElem.addText(Integer.toString(progressResult));
		Element resultElem = root.addElement(DeploymentUtils.RESULT);
		String result = DeploymentUtils.getDeploymentResultInCache();
		resultElem.addText(result);
		if ("error".equals(result)) {
			Element resultMessageElement = root.addElement(DeploymentUtils.RESULT_MESSAGE_TEXT);
			String resultMessage = DeploymentUtils.getDeploymentResultMessageInCache();
			resultMessageElement.addText(resultMessage);
		}
		return document;
	}

	private static String getDataFromCache(String resultName) {
		Cache<String> deploymentCache = getRepositoryDeploymentCache();
		initProgressMapInCache(deploymentCache, DeploymentUtils.DEPLOYMENT_KEY);
		CacheKey deploymentKey = CacheKey.cacheKey(DeploymentUtils.DEPLOYMENT_KEY);
		CacheKey resultKey = CacheKey.cacheKey(resultName);
		if (deploymentCache.containsKey(deploymentKey) && deploymentCache.containsKey(resultKey)) {
			return deploymentCache.get(resultKey);
		}
		return "";
	}

	/**
	 * Resolves the cache through the server registry on every call; the data facade must be a
	 * CacheDataFacade, otherwise the cast throws ClassCastException.
	 */
	private static Cache<String> getRepositoryDeploymentCache() {
		CacheManager cacheManager = ((CacheDataFacade) ServerComponentRegistry.getInstance()
				.getDataFacade()).getCacheManager();
		return cacheManager.getCache(CacheConfigurations.REPOSITORY_DEPLOYMENT);
	}

	/**
	 * Fails fast with a RuntimeException when the cache is unavailable; "INIT" is written only if
	 * the key is absent, so an existing marker is never replaced, and a null key name skips the
	 * marker.
	 */
	private static void initProgressMapInCache(Cache<String> deploymentCache, String keyName) {
		if (deploymentCache == null) {
			throw new RuntimeException("Deployment progress cache is null");
		}
		if (keyName != null) {
			CacheKey fileKey = CacheKey.cacheKey(keyName);
			if (!deploymentCache.containsKey(fileKey)) {
				deploymentCache.put(fileKey, "INIT");
			}
		}
	}
}
