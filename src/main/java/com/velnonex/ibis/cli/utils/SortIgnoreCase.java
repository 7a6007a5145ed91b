/*
 * Delegates to String.compareToIgnoreCase, so "Abc" and "aBC" compare as equal; a null first
 * argument throws NullPointerException.
 */
package com.velnonex.ibis.cli.utils;

import java.util.Comparator;

/**
 * Orders strings alphabetically ignoring case.
 */
public class SortIgnoreCase implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		return s1.compareToIgnoreCase(s2);
	}
}
