/*
 * Orders strings with compareToIgnoreCase, so "apple" and "Apple" compare as equal.
 */
package com.ellevik.newplayer.classes;

import java.util.Comparator;

public class StringIgnoringCaseComparator implements Comparator<String>{

	@Override
	public int compare(String lhs, String rhs) {
		return lhs.compareToIgnoreCase(rhs);
	}

}
