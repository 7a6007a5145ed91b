/*
 * Deserializes the local and remote EDI data, each a map from standard to rule name to rule text.
 * It walks the sorted union of standards and, inside each one, the sorted union of rule names,
 * producing one CompareResult per rule. A rule present on only one side gets an empty name on the
 * other side and is never similar. The per-standard result lists are serialized back with XStream
 * as the response body.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;

/**
 * Compares the EDI rules of both engines per standard. A rule is given as "name@@@size"; a rule is
 * similar when name and size match, and the results hold the rule names.
 */
public class EDICompareInfo extends AbstractCompareInfo {

	private static final String SEPARATOR = "@@@";

	@Override
	@SuppressWarnings("unchecked")
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		try {
			Map<String, Map<String, String>> local = (Map<String, Map<String, String>>) XStreamUtil
					.getDeserializedObjectWithStaxDriver(new CompareHelper().getEDIData());
			Map<String, Map<String, String>> remote = (Map<String, Map<String, String>>) XStreamUtil
					.getDeserializedObjectWithStaxDriver(fetchRemoteAreaData().getResponseData());
			Map<String, List<CompareResult>> result = new HashMap<>();
			// TreeSet orders the standards alphabetically and drops the duplicate that a standard
			// known to both sides would give.
			TreeSet<String> standards = new TreeSet<>(local.keySet());
			standards.addAll(remote.keySet());
			for (String standard : standards) {
				// A standard missing on one side is treated as having no rules there.
				Map<String, String> localRules = local.getOrDefault(standard, new HashMap<>());
				Map<String, String> remoteRules = remote.getOrDefault(standard, new HashMap<>());
				TreeSet<String> ruleNames = new TreeSet<>(localRules.keySet());
				ruleNames.addAll(remoteRules.keySet());
				List<CompareResult> results = new ArrayList<>();
				for (String ruleName : ruleNames) {
					String localRule = localRules.get(ruleName);
					String remoteRule = remoteRules.get(ruleName);
					CompareResult compareResult = new CompareResult();
					compareResult.setCompareType(getCompareArea());
					compareResult.setCompareName(ruleName);
					compareResult.setLocalResult(ruleName(localRule));
					compareResult.setRemoteResult(ruleName(remoteRule));
					// The whole text is compared, size included. Rules "A@@@10" and "A@@@12" share
					// the name A but are not similar.
					compareResult.setSimilar(localRule != null && localRule.equals(remoteRule));
					results.add(compareResult);
				}
				result.put(standard, results);
			}
			return createCompareResponse(XStreamUtil.getSerializedObjectWithStaxDriver(result));
		} catch (XMLStreamException ex) {
			throw new VelnonexException("Invalid data", ex);
		}
	}

	private static String ruleName(String rule) {
		if (rule == null) {
			return "";
		}
		int index = rule.indexOf(SEPARATOR);
		return index < 0 ? rule : rule.substring(0, index);
	}
}
