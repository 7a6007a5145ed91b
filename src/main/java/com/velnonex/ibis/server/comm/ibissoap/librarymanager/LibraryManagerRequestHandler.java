/*
 * Lists, checks and deletes driver and plugin libraries, and serves a "library_manager" resource
 * with overall library details. Each request builds a fresh LibrariesImpl from the configuration
 * data facade, a user context and the profile engine. Names arrive joined by "###"; an entry
 * holding "@@@" is recorded in libraries.properties in the IBIS conf directory instead of being
 * passed to deleteLibraries.
 */
package com.velnonex.ibis.server.comm.ibissoap.librarymanager;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.server.comm.ibissoap.UserContext;
import com.velnonex.ibis.server.libraries.Libraries;
import com.velnonex.ibis.server.libraries.LibrariesImpl;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LibraryManagerRequestHandler extends IbisSoapRequestHandlerAdapter{
	public static final String LIST_DELIMTER = "###";
	public static final String DELETE_DELIMETER = "@@@";
	public static final String LIBRARIES_PROPERTIES = "libraries.properties";

	@Override
	public Set<String> getHandledResourceTypes() {
		Set<String> set = new HashSet<String>();
		set.add(LibraryType.DRIVER.getIbisResourceName());
		set.add(LibraryType.PLUGIN.getIbisResourceName());
		set.add("library_manager");
		return set;
	}

	@Override
	public Vector<String> getResources(IbisResourceRequest request) throws VelnonexException {
		Libraries libraries = createLibraryImpl(request);
		// A null type skips this branch and is handed to LibraryType.fromIbisUpload.
		if(null != request.getResourceType() && request.getResourceType().equals("library_manager")) {
			return new Vector<String>(libraries.getLibraryDetails());
		} else {
			LibraryType libraryType = LibraryType.fromIbisUpload(request.getResourceType());
			Set<String> result = libraries.getLibraries(libraryType);
			// Parameters equal to "library_manager" return the names unchanged, "@@@" parts
			// included; the parameters must not be null here.
			if(request.getParameters().equals("library_manager")) {
				return new Vector<String>(result);
			} else {
				// Otherwise each name is cut before its first "@@@", so "x.jar@@@y" becomes
				// "x.jar"; names without it pass through.
				return result.stream()
						.map(library -> library.indexOf(DELETE_DELIMETER) > -1 ? 
								library.substring(0, library.indexOf(DELETE_DELIMETER) ) : library)
						.collect(Collectors.toCollection(Vector::new));
			}

		}
	}

	@Override
	public String getResource(IbisResourceRequest request) throws VelnonexException {
		Libraries libraries = createLibraryImpl(request);
		LibraryType libraryType = LibraryType.fromIbisUpload(request.getResourceType());
		return String.valueOf(libraries.libraryExists(request.getParameters(), libraryType));
	}

	@Override
	public void deleteResource(IbisResourceRequest request) throws VelnonexException {
		Libraries libraries = createLibraryImpl(request);
		LibraryType libraryType = LibraryType.fromIbisUpload(request.getResourceType());
		Set<String> libraryNames = deserializeStringList(request.getParameters());
		// The branch is chosen by looking for "@@@" in the text of findFirst()'s Optional, which
		// holds one element of the HashSet; for an empty set that text is Optional.empty and
		// deleteLibraries receives the empty set.
		if(libraryNames.stream().findFirst().toString().contains(DELETE_DELIMETER)) {
			Properties properties = new Properties();
			String libraryPropertiesPath = IBISController.getIBISConfDirectory() + File.separator + LIBRARIES_PROPERTIES;
			try {
				// Existing entries are loaded first so rewriting the file keeps them; a missing
				// file starts from empty properties.
				if (Files.exists(Paths.get(libraryPropertiesPath))) {
					try (FileInputStream in = new FileInputStream(libraryPropertiesPath)) {
						properties.load(in);
					}
				}
				for(String libraryName : libraryNames) {
					// For "a.jar@@@x", library[0] is "a.jar" and is mapped to the library type's
					// enum name; "a.jar@@@" or "a.jar" split to length 1 and are skipped. The file
					// is rewritten after each mapped entry.
					String[] library = libraryName.split(DELETE_DELIMETER);
					if(library.length > 1) {
						properties.setProperty(library[0], libraryType.name());
						try (FileOutputStream out = new FileOutputStream(libraryPropertiesPath)) {
							properties.store(out, "storing deleted library files");
						}
					}
				}
			} catch (IOException e) {
				throw new VelnonexException("error while storing deleted properties file");
			}
		} else {
			libraries.deleteLibraries(libraryNames, libraryType);
		}
	}

	private Set<String> deserializeStringList(String parameters) {
		// Null or empty parameters give an empty set; otherwise the string is split on "###" and
		// duplicates collapse, so "a###b###a" yields {a, b}.
		if (StringUtils.isEmpty(parameters)) {
			return Collections.emptySet();
		}
		String[] splitted = parameters.split(LIST_DELIMTER);
		return new HashSet<String>(Arrays.asList(splitted));
	}
	
	/**
	 * Built anew on every call, so no library state is kept in this handler between requests.
	 */
	public Libraries createLibraryImpl(IbisResourceRequest request) throws VelnonexException {
		UserContext			 userContext = createUserContext(request);
		IBISProfileEngine profileEngine = ServerComponentRegistry.getInstance().getProfileEngine();
		return new LibrariesImpl(getDataFacade().getConfigurationDataFacade(), userContext, profileEngine);
	}
}
