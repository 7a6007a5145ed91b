package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.util.HashMap;
import java.util.Map;

public class BPDSvgUtil extends SvgUtil {
	
	/**
	 * Holds one painter per file name for the class's lifetime; entries are never removed.
	 */
	private static final Map<String, SvgPainter> svgCache = new HashMap<String, SvgPainter>();
	
	/**
	 * Returns a {@link SvgPainter} for the given svg fileName
	 * @param svgFileName	Valid path to a svg file
	 * @return	Returns the created SvgPainter or null
	 */
	public static SvgPainter createSvgPainter(String svgFileName){
		return SvgUtil.createSvgPainter(svgFileName);
	}
	
	/**
	 * Returns a cached {@link SvgPainter} for the given svg fileName
	 * @param svgFileName	Valid path to a svg file
	 * @return	Returns the first created SvgPainter or null
	 */
	public static SvgPainter getCachedSvgPainter(String svgFileName){
		// This tests containsKey rather than null, so a file that yields a null painter is stored
		// too and is not loaded again on later calls.
		if(!svgCache.containsKey(svgFileName)){
			svgCache.put(svgFileName, SvgUtil.createSvgPainterWithWarning(svgFileName) );
		}
		return svgCache.get(svgFileName);
	}

}
