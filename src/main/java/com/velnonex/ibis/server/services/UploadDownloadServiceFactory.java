/*
 * Picks the one handler for a download or upload request by building every class in a fixed
 * registry with that request and keeping those whose canHandleRequest returns true. One match is
 * returned, several matches raise a VelnonexException, and none falls back to a default handler.
 * Each registered handler is constructed on every lookup, so its constructor parsing runs per
 * request. A class that cannot be built or constructed is logged as a warning and skipped, not
 * treated as an error.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.plugins.db.core.data.DBDownloadServiceRequestHandler;
import com.velnonex.ibis.plugins.edi.core.data.EDIRuleDownloadServiceRequestHandler;
import com.velnonex.ibis.plugins.edi.core.data.EDIRuleUploadServiceRequestHandler;
import com.velnonex.ibis.plugins.utils.ProxyDownloadServiceRequestHandler;
import com.velnonex.ibis.plugins.webservice.core.data.WebServiceDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.applicationprofiles.ApplicationProfileDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.applicationprofiles.ApplicationProfileUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.configuration.ConfigDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.configuration.ConfigUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.forms.FormDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.importexport.ExportServiceRequestHandler;
import com.velnonex.ibis.server.data.importexport.ImportServiceRequestHandler;
import com.velnonex.ibis.server.data.libraries.LibraryUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.libraries.UploadToRemoteServiceRequestHandler;
import com.velnonex.ibis.server.data.license.LicenseDownloadRequestHandler;
import com.velnonex.ibis.server.data.license.LicenseUploadRequestHandler;
import com.velnonex.ibis.server.data.logging.LoggingDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.lookup.LookupTableDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.lookup.LookupTableUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.modules.ModuleDataDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.modules.ModuleDataUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.multitransfer.MultiTransferDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.multitransfer.MultiTransferUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.reports.ProcessModelReportDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.toolprofiles.ToolProfileDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.toolprofiles.ToolProfileUploadServiceRequestHandler;
import com.velnonex.ibis.server.data.users.UserProfileDownloadServiceRequestHandler;
import com.velnonex.ibis.server.data.users.UserProfileUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.defaults.DefaultDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.defaults.DefaultUploadServiceRequestHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UploadDownloadServiceFactory {
	/**
	 * Static tracer shared by both lookups, for warnings about handlers that fail to build and for
	 * debug output of matches.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(UploadDownloadServiceFactory.class);
	
	/**
	 * Download handler registry. Each class needs a public constructor taking
	 * DownloadServiceRequest, otherwise getConstructor throws NoSuchMethodException and the class
	 * is only logged. List order only affects debug output, because more than one match is an
	 * error anyway.
	 */
	private static final List<Class<? extends IDownloadServiceRequestHandler>> D_SERVICES = 
		Arrays.asList(
			ApplicationProfileDownloadServiceRequestHandler.class,
			ToolProfileDownloadServiceRequestHandler.class,
			EDIRuleDownloadServiceRequestHandler.class,
			MultiTransferDownloadServiceRequestHandler.class,
			LookupTableDownloadServiceRequestHandler.class,
			ExportServiceRequestHandler.class,
			DBDownloadServiceRequestHandler.class,
			FormDownloadServiceRequestHandler.class,
			ProcessModelReportDownloadServiceRequestHandler.class,
			ModuleDataDownloadServiceRequestHandler.class,
			LicenseDownloadRequestHandler.class,
			WebServiceDownloadServiceRequestHandler.class,
			UserProfileDownloadServiceRequestHandler.class,
			LoggingDownloadServiceRequestHandler.class,
			ConfigDownloadServiceRequestHandler.class,
			ProxyDownloadServiceRequestHandler.class);
	
	/**
	 * Upload registry built the same way, except each class needs a public constructor whose
	 * parameter is exactly UploadServiceRequest; getConstructor will not find one declared with
	 * the DownloadServiceRequest supertype.
	 */
	private static final List<Class<? extends IUploadServiceRequestHandler>> U_SERVICES = 
		Arrays.asList(
			ApplicationProfileUploadServiceRequestHandler.class,
			ToolProfileUploadServiceRequestHandler.class,
			EDIRuleUploadServiceRequestHandler.class,
			MultiTransferUploadServiceRequestHandler.class,
			LookupTableUploadServiceRequestHandler.class,
			ImportServiceRequestHandler.class,
			ModuleDataUploadServiceRequestHandler.class,
			LicenseUploadRequestHandler.class,
			UserProfileUploadServiceRequestHandler.class,
			LibraryUploadServiceRequestHandler.class,			
			ConfigUploadServiceRequestHandler.class,
			UploadToRemoteServiceRequestHandler.class);
	
	/**
	 * The handler returned is the instance built during lookup, so its parsed request ID already
	 * reflects this request. For example, if three handlers accept, the method throws; if none
	 * accept, a default handler wraps the same request.
	 */
	public static IDownloadServiceRequestHandler getDownloadInstance(DownloadServiceRequest request) throws VelnonexException {
		if(request == null) {
			// Unchecked, unlike the VelnonexException thrown for ambiguous matches.
			throw new IllegalArgumentException("Request cannot be null!");
		}
		IDownloadServiceRequestHandler dispatcher;
		List<IDownloadServiceRequestHandler> dispatcherList = findDownloadDispatcher(request);
		if(dispatcherList.size() == 1) {
			dispatcher = dispatcherList.get(0);
			// The guard avoids building the request's toString text when debug logging is off.
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("getDownloadInstance(" + request + "): " + dispatcher);
			}
			return dispatcher;
		} else {
			if(dispatcherList.size() > 1) {
				// Candidates are logged one by one before the throw, because the exception message
				// only carries the request.
				if(Tracer.isDebugEnabled()) {
					for (IDownloadServiceRequestHandler resolver: dispatcherList) {
						Tracer.debug("getDownloadInstance(): " + resolver);
					}
				}
				// Several accepting handlers make the dispatch ambiguous, so the request is
				// refused instead of picking one by registry order.
				throw new VelnonexException("Find more than one dispatcher to handle request: "+request);
			} else {
				// Zero matches lands here, including the case where every registered class failed
				// to construct.
				return new DefaultDownloadServiceRequestHandler(request);
			}
		}
	}

	/**
	 * instantiates every registered download handler and collects those that can handle the request
	 */
	private static List<IDownloadServiceRequestHandler> findDownloadDispatcher(DownloadServiceRequest request) {
		// Initial capacity 1 fits the expected single match; the list grows if more handlers
		// accept.
		List<IDownloadServiceRequestHandler> handlers = new ArrayList<IDownloadServiceRequestHandler>(1);
		
		for (Class<? extends IDownloadServiceRequestHandler> service : D_SERVICES) {
			try {
				// Only public constructors are found here; a protected or package-private one
				// raises NoSuchMethodException, caught below.
				Constructor<? extends IDownloadServiceRequestHandler> c = service.getConstructor(DownloadServiceRequest.class);
				// An VelnonexException thrown by a handler's parse hooks arrives wrapped in
				// InvocationTargetException. That handler is skipped with a warning. Runtime
				// exceptions from canHandleRequest() are not caught and abort the whole lookup.
				IDownloadServiceRequestHandler instance = c.newInstance(request);
				// Rejected instances are dropped; only accepting ones reach the caller's size
				// check.
				if (instance.canHandleRequest()) {
					handlers.add(instance);
				}
			} catch (InstantiationException e) {
				Tracer.warn("findDownloadDispatcher()", e);
			} catch (IllegalAccessException e) {
				Tracer.warn("findDownloadDispatcher()", e);
			} catch (NoSuchMethodException e) {
				Tracer.warn("findDownloadDispatcher()", e);
			} catch (InvocationTargetException e) {
				Tracer.warn("findDownloadDispatcher()", e);
			}
		}
		// Never null; empty when nothing matched.
		return handlers;
	}
	
	/**
	 * Mirrors getDownloadInstance. The uploaded bytes travel inside the request object, so each
	 * candidate can inspect them in canHandleRequest.
	 */
	public static IUploadServiceRequestHandler getUploadInstance(UploadServiceRequest request) throws VelnonexException {
		if(request == null) {
			throw new IllegalArgumentException("Request cannot be null!");
		}
		IUploadServiceRequestHandler dispatcher;
		List<IUploadServiceRequestHandler> handlerList = findUploadDispatcher(request);
		if(handlerList.size() == 1) {
			dispatcher = handlerList.get(0);
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("getUploadInstance(" + request + "): " + dispatcher);
			}
			return dispatcher;
		} else {
			if (handlerList.size() > 1) {
				if(Tracer.isDebugEnabled()) {
					for (IUploadServiceRequestHandler parser: handlerList) {
						Tracer.debug("getUploadInstance(): " + parser);
					}
				}
				throw new VelnonexException("Found more than one dispatcher to handle request: "+request);
			} else {
				return new DefaultUploadServiceRequestHandler(request);
			}
		}
	}

	/**
	 * instantiates every registered upload handler and collects those that can handle the request
	 */
	private static List<IUploadServiceRequestHandler> findUploadDispatcher(UploadServiceRequest request) {
		List<IUploadServiceRequestHandler> dispatcherList = new ArrayList<IUploadServiceRequestHandler>(1);

		for (Class<? extends IUploadServiceRequestHandler> fileService: U_SERVICES) {
			try {
				Constructor<? extends IUploadServiceRequestHandler> c = fileService.getConstructor(UploadServiceRequest.class);
				// Each lookup builds a fresh handler bound to this request; nothing is cached or
				// reused between calls.
				IUploadServiceRequestHandler handler = c.newInstance(request);
				if (handler.canHandleRequest()) {
					dispatcherList.add(handler);
				}
			} catch (InstantiationException e) {
				Tracer.warn("findUploadDispatcher()", e);
			} catch (IllegalAccessException e) {
				Tracer.warn("findUploadDispatcher()", e);
			} catch (InvocationTargetException e) {
				Tracer.warn("findUploadDispatcher()", e);
			} catch (NoSuchMethodException e) {
				Tracer.warn("findUploadDispatcher()", e);
			}
		}
				
		// An empty list here makes the caller fall back to DefaultUploadServiceRequestHandler.
		return dispatcherList;	
	}
}
