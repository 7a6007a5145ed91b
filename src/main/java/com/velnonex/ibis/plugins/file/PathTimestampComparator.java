/*
 * Orders Path objects by last-modified time by converting them to File and reusing
 * FileTimestampComparator's ascending or descending comparison.
 */
package com.velnonex.ibis.plugins.file;

import java.io.File;
import java.nio.file.Path;

public class PathTimestampComparator extends FileTimestampComparator {

    public PathTimestampComparator(boolean orderAsc) {
	super(orderAsc);
    }

    @Override
    public int compare( Object first , Object second ) {
	Path p1 = (Path) first;
	Path p2 = (Path) second;

	File a = p1.toFile();
	File b = p2.toFile();

	return super.compare(a, b);
    }
}
