/*
 * Helpers for reading execution data from binary stores: keys become BinaryPath values relative to
 * the IBIS root directory, entries are looked up across one or more stores, and their XML content
 * is parsed into an IBISPropertyHandler. The parse helpers close the stream they are given, so
 * callers hand over the stream with the call. updatePropertiesEntry chains a lookup, a parse and a
 * write back to the same path.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandlerXMLParser;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;

public class ExecutionDataBinaryStoreUtil {

	private final static IBISTracer Tracer = IBISTracer.getTracer(ExecutionDataBinaryStoreUtil.class);
	
	/**
	 * Normalizes the key and strips the normalized IBIS root directory as a prefix, e.g. root "r/"
	 * and path "r/u/x" give "u/x"; with no root set, or a path not starting with it, the
	 * normalized path is used unchanged.
	 */
	public static BinaryPath getBinaryPathWithoutIBISRoot(String key) {
		final String ibisRootDirectoryNormalized = IBISController.getIBISRootDirectoryNormalized();
		String path = BinaryPath.normalizePath(key, false);
		if(ibisRootDirectoryNormalized != null && path.startsWith(ibisRootDirectoryNormalized)) {
			path = path.substring(ibisRootDirectoryNormalized.length());
		}
		// A path that still contains "ibis_root" after stripping is logged as an error with the
		// stack trace, but is still converted and returned.
		if(path.contains("ibis_root")) {
			Tracer.error("Invalid key used: key=" + key + ", path=" + path + ", ibisRootNormalized=" + ibisRootDirectoryNormalized + "\n" + IBISTracer.getStackTrace());
		}
		return BinaryPath.binaryPath(path);
	}
	
	/**
	 * Result has the same size and order as the input keys.
	 */
	public static Collection<BinaryPath> getBinaryPathsWithoutIBISRoot(Collection<String> keys) {
		final Collection<BinaryPath> paths = new ArrayList<BinaryPath>(keys.size());
		for(String key : keys) {
			paths.add(getBinaryPathWithoutIBISRoot(key));
		}
		return paths;
	}
	
	public static Collection<String> getBinaryPathStrings(Collection<BinaryPath> binaryPaths) {
		final Collection<String> pathStrings = new ArrayList<String>(binaryPaths.size());
		for(BinaryPath binaryPath : binaryPaths) {
			pathStrings.add(binaryPath.getStringPath());
		}
		return pathStrings;
	}
	
	/**
	 * get the propertyHandler for the given key and binary store from the Byte array or null if no entry exists for key
	 * 
	 * @throws IOException
	 */
	public static IBISPropertyHandler getPropertyHandlerOrNullFromByteArrayValue(BinaryPath binaryPath, BinaryStore binaryStore) throws IOException {
		// A missing entry yields null instead of an exception; parse errors still surface as
		// IOException.
		Optional<InputStream> inputStreamOptional = binaryStore.getInputStreamIfEntryExists(binaryPath);
		if(!inputStreamOptional.isPresent()) {
			return null;
		}
		return parsePropertiesThrowingIOEx(inputStreamOptional.get(), binaryPath.getStringPath());
	}
	
	/**
	 * get the propertyHandler for the given key and binary store from the Byte array; throws IOException if no entry exists for key
	 * 
	 * @throws IOException
	 */
	public static IBISPropertyHandler getNonNullPropertyHandlerFromByteArrayValue(BinaryPath binaryPath, BinaryStore binaryStore) throws IOException {
		// No existence check is made here; a missing entry is left to the store's getInputStream.
		final InputStream inputStream = binaryStore.getInputStream(binaryPath);
		return parsePropertiesThrowingIOEx(inputStream, binaryPath.getStringPath());
	}

	/**
	 * get the first inputStream that is found for the given key in one of the given binaryStores
	 * 
	 * @throws FileNotFoundException
	 */
	public static InputStream getInputStream(BinaryPath binaryPath, BinaryStore... binaryStores) throws FileNotFoundException {
		// An entry missing from every store, or an empty store list, becomes a
		// FileNotFoundException carrying the path string.
		Optional<InputStream> inputStreamOptional = getInputStreamIfEntryExists(binaryPath, binaryStores);
		if(!inputStreamOptional.isPresent()) {
			throw new FileNotFoundException(binaryPath.getStringPath());
		}
		return inputStreamOptional.get();
	}

	/**
	 * get the first inputStream that is found for the given key in one of the given binaryStores or Optional.empty() if no entry is found
	 */
	public static Optional<InputStream> getInputStreamIfEntryExists(BinaryPath binaryPath, BinaryStore... binaryStores) {
		// Only used to name the previously searched store in the debug trace.
		BinaryStore lastCheckedBinaryStore = null;

		// Stores are searched in argument order and the first hit wins, so earlier stores take
		// precedence and later ones are not queried.
		for(BinaryStore binaryStore : binaryStores) {
			if(lastCheckedBinaryStore != null && Tracer.isDebugEnabled()) {
				Tracer.debug("getInputStreamIfEntryExists: entry not found in " + lastCheckedBinaryStore + ", checking " + binaryStore);
			}
			Optional<InputStream> inputStreamOptional = binaryStore.getInputStreamIfEntryExists(binaryPath);
			if(inputStreamOptional.isPresent()) {
				return inputStreamOptional;
			}
			lastCheckedBinaryStore = binaryStore;
		}

		return Optional.empty();
	}

	/**
	 * XML stream errors are wrapped in an IOException naming the key; the stream is closed in
	 * every case, so it must not be read after this call.
	 */
	public static IBISPropertyHandler parsePropertiesThrowingIOEx(InputStream inputStream, String keyForTrace) throws IOException {
		IBISPropertyHandlerXMLParser ibisPropertyHandlerXMLParser = new IBISPropertyHandlerXMLParser();
		try {
			return ibisPropertyHandlerXMLParser.readFromXMLInputStream(inputStream);
		} catch (XMLStreamException e) {
			throw new IOException("Error parsing propertyHandler from inputStream; key: " + keyForTrace, e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Same parsing and closing as parsePropertiesThrowingIOEx, but failures become an unchecked
	 * IllegalArgumentException.
	 */
	public static IBISPropertyHandler parsePropertiesThrowingIllegalArgumentEx(InputStream inputStream, String keyForTrace) throws IllegalArgumentException {
		IBISPropertyHandlerXMLParser ibisPropertyHandlerXMLParser = new IBISPropertyHandlerXMLParser();
		try {
			return ibisPropertyHandlerXMLParser.readFromXMLInputStream(inputStream);
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException("Error parsing propertyHandler from inputStream; key: " + keyForTrace, e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * update the entry with the given binaryPath in the given binaryStore with the propertiesToBeAdded
	 * 
	 * @throws IOException
	 */
	public static void updatePropertiesEntry(BinaryStore binaryStore, BinaryPath binaryPath, List<IBISProperty> propertiesToBeAdded) throws IOException {
		// Only an existing entry is updated; a missing one is reported as IOException rather than
		// created.
		Optional<InputStream> inputStreamOptional = binaryStore.getInputStreamIfEntryExists(binaryPath);
		if (!inputStreamOptional.isPresent()) {
			throw new IOException("Entry '" + binaryPath + "' not found");
		}
		// Parsing closes the input stream before the output stream for the same path is requested
		// below.
		IBISPropertyHandler properties = ExecutionDataBinaryStoreUtil.parsePropertiesThrowingIOEx(inputStreamOptional.get(), binaryPath.getStringPath());
		for(IBISProperty newProperty : propertiesToBeAdded) {
			properties.setProperty(newProperty);
		}
		properties.writeAsXml(binaryStore.getOutputStream(binaryPath));
	}

}
