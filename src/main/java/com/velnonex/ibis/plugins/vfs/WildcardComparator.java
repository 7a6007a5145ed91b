package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSNameComparator;

/**
 * This class compares the VFSFiles due to their names ,which may contain wildcards.
 * E.g. following files should be sorted as follows:
 * <ul>
 * <li>prefix00000000postfix</li>
 * <li>prefix00000001postfix</li>
 * <li>prefix00000002postfix</li>
 * <li>prefix00000003postfix</li>
 * <li>prefix00000004postfix</li>
 * <li>prefix00000005postfix</li>
 * <li>prefix00000006postfix</li>
 * <li>prefix00000007postfix</li>
 * <li>prefix00000008postfix</li>
 * <li>prefix00000009postfix</li>
 * <li>prefix00000010postfix</li>
 * <li>prefix00000011postfix</li>
 * </ul>
 * 
 * Files without a numeric wildcard value are sorted before the numbered ones;
 * among themselves they are sorted by name.
 *
 */
public class WildcardComparator extends VFSNameComparator {
	private final Wildcard wc;
	private final boolean ascending;

	public WildcardComparator( Wildcard wc, boolean ascending ) {
		this.wc = wc;
		this.ascending = ascending;
	}

	@Override
    public int compare( VFSFile file1, VFSFile file2 ) {
		int res;
		// A null or wildcard-free pattern falls back to plain name order.
		if ( wc != null && wc.containsWildcard() ) {
			Long val1 = wc.getLongWildcardValue( file1.getName() );
			Long val2 = wc.getLongWildcardValue( file2.getName() );

			if ( val1 == null && val2 == null ) {
				res = super.compare( file1, file2 );
			} else if ( val1 != null && val2 != null ) {
				// Numeric compare, so "file10.xml" sorts after "file9.xml" regardless of zero
				// padding.
				res = val1.compareTo( val2 );
			} else if ( val1 != null ) {
				// A file with a number sorts after one without.
				res = 1;
			} else {
				res = -1;
			}


		} else {
			res = super.compare( file1, file2 );
		}

		if( ascending ) {
			return res;
		}

		// Descending simply reverses every result, so non-numeric files then come last.
		return res * -1;
	}

}
