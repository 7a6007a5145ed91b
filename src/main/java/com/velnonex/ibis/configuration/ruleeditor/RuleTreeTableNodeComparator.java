/*
 * Orders rule rows by standard, then type, then version, then release, using String.compareTo at
 * each level. The compare is lexicographic, so version "10" sorts before "9". A later field is
 * checked only when all earlier fields are equal.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import java.util.Comparator;

/**
 * Compares two {@link RuleTreeTableNode}s by standard, type, version and release.
 */
public class RuleTreeTableNodeComparator implements Comparator<RuleTreeTableNode> {

	@Override
	public int compare(RuleTreeTableNode o1, RuleTreeTableNode o2) {
		RuleTreeTableNode r1 = o1;
		String standard1 = r1.getStandard();
		String type1 = r1.getType();
		String release1 = r1.getRelease();
		String version1 = r1.getVersion();

		RuleTreeTableNode r2 = o2;
		String standard2 = r2.getStandard();
		String type2 = r2.getType();
		String release2 = r2.getRelease();
		String version2 = r2.getVersion();

		// Version is compared before release, so two rows with the same standard and type are
		// grouped by version first.
		if (standard1.equals(standard2)) {
			if (type1.equals(type2)) {
				if (version1.equals(version2)) {
					return release1.compareTo(release2);
				} else {
					return version1.compareTo(version2);
				}
			} else {
				return type1.compareTo(type2);
			}
		} else {
			return standard1.compareTo(standard2);
		}
	}

}
