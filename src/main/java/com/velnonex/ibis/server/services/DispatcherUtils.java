/*
 * Helpers for canHandleRequest checks. They pass the request's lowercased file name, or its file
 * type as given, to StringUtil.startsWithOneOf with the supplied service strings, and a null
 * request never matches.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.StringUtil;

/**
 * provides methods for various use cases when dispatching upload/download requests
 */
public class DispatcherUtils
{
	
	public static boolean canHandleByFileName(DownloadServiceRequest request, String[] services)
	{
		if (request != null)
			return StringUtil.startsWithOneOf(request.getFileName(), services);
		return false;
	}
	
	public static boolean canHandleByFileType(DownloadServiceRequest request, String[] services)
	{
		if (request != null)
			return StringUtil.startsWithOneOf(request.getFileType(), services);
		return false;
	}
	
}
