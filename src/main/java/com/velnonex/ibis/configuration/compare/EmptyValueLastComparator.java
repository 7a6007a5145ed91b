/*
 * Sorts comparison results into three groups by how many of their local and remote values are set:
 * both set first, exactly one set in the middle, neither set last. Results in the same group
 * compare as 0, so a stable sort keeps their earlier order.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.utils.StringUtil;

import java.util.Comparator;

public class EmptyValueLastComparator implements Comparator<CompareResult> {

	@Override
	public int compare(CompareResult o1, CompareResult o2) {
		if (StringUtil.isSet(o1.getLocalResult())
				&& StringUtil.isSet(o1.getRemoteResult())) {
			if (StringUtil.isSet(o2.getLocalResult())
					&& StringUtil.isSet(o2.getRemoteResult())) {
				return 0;
			} else {
				return -1;
			}
		}else if (!StringUtil.isSet(o1.getLocalResult())
				&& !StringUtil.isSet(o1.getRemoteResult())) {
			if (!StringUtil.isSet(o2.getLocalResult())
					&& !StringUtil.isSet(o2.getRemoteResult())) {
				return 0;
			} else {
				return 1;
			}
		}else{
			// Here o1 has exactly one value set, so its place depends only on o2's group; e.g. o2
			// with both set gives 1, putting o1 after it.
			return checkTargetObj(o2);
			
		} 
		
	}

	private int checkTargetObj(CompareResult o2) {
		if (StringUtil.isSet(o2.getLocalResult())
				&& StringUtil.isSet(o2.getRemoteResult())) {
			return 1;
		}else if (!StringUtil.isSet(o2.getLocalResult())
				&& !StringUtil.isSet(o2.getRemoteResult())) {
			return -1;
		}else{
			return 0;
		}
	}
}
