/*
 * Static helpers for the lookup download handler. The four file readers build a directory under
 * the configuration directory and create it when it is absent. They then confirm through
 * resolveInDirectory that the requested name stays inside that directory and return the whole file
 * as bytes. The two test runners take the first child of the Properties and Source elements of a
 * parameter document, serialize each as its own document stream, run a lookup converter over them
 * and return what it wrote.
 */
package com.velnonex.ibis.server.data.lookup;

import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupConverter;
import com.velnonex.ibis.plugins.lookup.IBISLookupConverter;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads lookup table files and runs lookup module tests.
 */
public final class LookupTableUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LookupTableUtil.class);
	
	public static byte[] getTableXMLContent(String tableFileName) throws FileNotFoundException, IOException{
		final String tableDirectory = IBISController.getIBISConfDirectory()+File.separator+"tables";
		// The directory is created on demand, along with any missing parents, before the file name
		// is resolved against it.
		if(!new File(tableDirectory).exists()){
			new File(tableDirectory).mkdirs();
		}

		return IBISFileHandler.readFileAsBytes(resolveInDirectory(tableDirectory, tableFileName));
	}
	
	/**
	 * Joins directory and name, canonicalizes both the directory and the joined path (resolving
	 * '..' segments and symbolic links), and throws FileNotFoundException unless the result lies
	 * under the directory. Example: directory conf/tables with name ../secret.xml canonicalizes to
	 * conf/secret.xml, which is outside conf/tables, so it throws; a/b.xml passes. Path.startsWith
	 * compares whole name elements, so conf/tables2 does not count as under conf/tables. The
	 * returned path is the joined string, not the canonical one.
	 */
	private static String resolveInDirectory(String directory, String fileName) throws IOException{
		final String filePath = directory+File.separator+fileName;
		final File baseDir = new File(directory).getCanonicalFile();
		final File file = new File(filePath).getCanonicalFile();
		if(!file.toPath().startsWith(baseDir.toPath())){
			throw new FileNotFoundException(fileName);
		}
		return filePath;
	}
	
	public static byte[] getTableDBContent(String tableFileName) throws FileNotFoundException, IOException{
		final String dbConfigDirectory = IBISController.getIBISConfDirectory()+File.separator+"tables"+File.separator+"DB_Config";
		if(!new File(dbConfigDirectory).exists()){
			new File(dbConfigDirectory).mkdirs();
		}
		return IBISFileHandler.readFileAsBytes(resolveInDirectory(dbConfigDirectory, tableFileName));
	}
	
	public static byte[] getTemporatoryTableDBContent(String tableFileName) throws FileNotFoundException, IOException{
		// Temporary table exports and DB metadata both read from the same tables/tmp directory.
		final String exportDir = IBISController.getIBISConfDirectory()+File.separator+"tables"+File.separator+"tmp";
		if(!new File(exportDir).exists()){
			new File(exportDir).mkdirs();
		}
		return IBISFileHandler.readFileAsBytes(resolveInDirectory(exportDir, tableFileName));
	}
	
	public static byte[] getDBMetadataContent(String tableFileName) throws FileNotFoundException, IOException{
		final String exportDir = IBISController.getIBISConfDirectory()+File.separator+"tables"+File.separator+"tmp";
		if(!new File(exportDir).exists()){
			new File(exportDir).mkdirs();
		}
		return IBISFileHandler.readFileAsBytes(resolveInDirectory(exportDir, tableFileName));
	}
	
	public static byte[] getComplexTestResultContent(Document parameterDocument, String userName) throws VelnonexException{
		// A null document, or a missing Properties or Source element, yields an empty array rather
		// than an exception.
		if(parameterDocument != null){
			Element prop = null, propertiesElement = parameterDocument
					.getRootElement().element("Properties");
			if(propertiesElement != null){
				// Only the first child element is used; further children are ignored.
				prop = propertiesElement.elements().get(0);
			}
			
			Element source = null, sourceElement = parameterDocument.getRootElement().element("Source");
			if(sourceElement != null){
				source = sourceElement.elements().get(0);
			}
			
			if(prop != null && source != null){
				// Each element is copied into a standalone document so it can be serialized alone
				// without being detached from the parameter document.
				InputStream pIS = XmlUtil.documentToInputStream(DocumentHelper
						.createDocument(prop.createCopy()));
				InputStream sIS = XmlUtil
						.documentToInputStream(DocumentHelper
								.createDocument(source
										.createCopy()));
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try{
					IBISComplexLookupConverter clc = new IBISComplexLookupConverter();
					// The source stream goes in the first array, the properties stream in the
					// second, and the converter writes its result into out.
					clc
							.execute(new InputStream[] { sIS },
									new InputStream[] { pIS },
									new OutputStream[] { out },
									null);
					
					return out.toByteArray();
				}
				finally{
					// Closing a ByteArrayOutputStream leaves its buffer intact, and toByteArray
					// has already produced the result by the time this runs.
					IBISPluginStreamUtils.close(out);
				}
				
			}
		}
		return new byte[0];
	}
	
	/**
	 * Same extraction and stream setup as getComplexTestResultContent, but runs
	 * IBISLookupConverter instead of the complex lookup converter.
	 */
	public static byte[] getLookupTestResultContent(Document parameterDocument, String userName) throws VelnonexException{
		if(parameterDocument != null){
			Element prop = null, propertiesElement = null;
			propertiesElement = parameterDocument
					.getRootElement().element("Properties");
			if(propertiesElement != null){
				prop = propertiesElement.elements().get(0);
			}
			
			Element source = null, sourceElement  = null;
			sourceElement = parameterDocument.getRootElement().element("Source");
			if(sourceElement != null){
				source = sourceElement.elements().get(0);
			}
			
			if(prop != null && source != null){
				InputStream pIS = XmlUtil
						.documentToInputStream(DocumentHelper
								.createDocument(prop.createCopy()));
				InputStream sIS = XmlUtil
						.documentToInputStream(DocumentHelper
								.createDocument(source
										.createCopy()));
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				try{
					IBISLookupConverter lc = new IBISLookupConverter();
					lc.execute(new InputStream[] { sIS },
							new InputStream[] { pIS },
							new OutputStream[] { out }, null);
					
					return out.toByteArray();
					
				}
				finally{
					IBISPluginStreamUtils.close(out);
				}
			}
		}
		return new byte[0];
	}
}
