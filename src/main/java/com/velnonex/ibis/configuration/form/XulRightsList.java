/*
 * List of permission names that renders itself as an or-chain of p:hasPermission checks and can
 * read such a string back.
 */
package com.velnonex.ibis.configuration.form;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class XulRightsList<E> extends ArrayList {

	public void setFromString(String value) {
		clear();
		StringTokenizer tokenizer = new StringTokenizer(value, "'"); //$NON-NLS-1$
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// Splitting at single quotes gives alternating surrounding text and names, so only
			// odd-numbered tokens are kept; "{ p:hasPermission($ISPortalUser,'a') or
			// p:hasPermission($ISPortalUser,'b') }" yields a and b.
			if (i % 2 != 0) {
				add((E)token);
			}
			++i;
		}
	}

	@Override
	public String toString() {
		int size = size();
		String s;
		if (size > 0) {
			s = "{ ";
			for (int i = 0; i < size; ++i) {
				s += "p:hasPermission($ISPortalUser,'"+get(i).toString()+"')";
				if ((i + 1) < size) {
					s += " or ";
				}
			}
			s += " }";
		} else {
			// An empty list yields null rather than an empty expression.
			s = null;
		}
		return s;
	}

}
