package com.velnonex.ibis.utils;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.parsers.DOMParser;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * This Utility Class should be used to manage files on the filesystem itself.
 * It contains some methods to manage files/directories
 * 
 */
public final class IBISFileHandler
{ 

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISFileHandler.class);

	/**
	 * @param fileName
	 *            the name of the file
	 * @return the id of the process (backward compatibility)
	 */
	public static String getWorkflowIdFromFileName(String fileName)
	{
		// Same rules as getProcessIdFromFileName, under the workflow name.
		return getProcessIdFromFileName(fileName);
	}

	/**
	 * Extracts the ID from the ProcessFileName. The ID is the part following the
	 * first '@' up to the next '@' (or the end of the name).
	 * @param fileName
	 *            the name of the file
	 * @return the id of the process
	 */
	public static String getProcessIdFromFileName(String fileName)
	{
		if (StringUtil.isSet(fileName))
		{
			// Group 1 needs at least one non-'@' character. So "Mod(3)@4711@x" gives "4711",
			// "@a@b" gives "b", and "abc@" has no match and gives "".
			Pattern pattern = Pattern.compile("([^@]+)@([^@]+)");
			Matcher m = pattern.matcher(fileName);
			if (m.find())
			{
				return m.group(2);
			}
		}
		return "";
	}
	
	/**
	 * Extract Modulename from Filename
	 * 
	 * @param fileName
	 * @return the name of the module the model belongs to or empty String if n/a
	 */
	public static String getModuleNameFromFileName(final String fileName)
	{
		if (StringUtil.isNotSet(fileName))
		{
			Tracer.debug("getModuleNameFromFileName: fileName is not set");
			return "";
		}
		String moduleName = "";
		// '(' wins over '@', so "Mod(3)@4711" and "Mod@4711" both give "Mod". A name with neither
		// gives "".
		int index = fileName.indexOf("(");
		if (index != -1)
		{
			moduleName = fileName.substring(0, index);
		}
		else
		{
			index = fileName.indexOf("@");
			if (index != -1)
			{
				moduleName = fileName.substring(0, index);
			}
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleNameFromFileName: return moduleName='" + moduleName + "' for input='" + fileName + "'");
		}
		return moduleName;
	}

	/**
	 * Extract moduleID from Filename
	 * 
	 * @param fileName
	 * @return the id of the module the model belongs to or '0' if n/a
	 */
	public static String getModuleIdFromFileName(String fileName)
	{
		String moduleId = "0";
		if (StringUtil.isSet(fileName))
		{
			int index = fileName.indexOf("(");
			int index2 = fileName.lastIndexOf(")");
			// Uses the first '(' and the last ')'. "Mod(3)@4711" gives "3", "Mod()" gives ""
			// rather than "0", and ")x(" keeps "0".
			if (index != -1)
			{
				if (index2 > index)
				{
					moduleId = fileName.substring(index + 1, index2);
				}
			}
		}
		else
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("getModuleIdFromFileName: fileName is not set");
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleIdFromFileName: return moduleId=" + moduleId + " for input='" + fileName + "'");
		}
		return moduleId;
	}

	/**
	 * parse and read the XML file with the fileName xmlFileName
	 * 
	 * @param xmlFileName
	 *            the name of the XML file
	 * @return the new XML document
	 */
	public static Document parseXMLFile(String xmlFileName)
	{
		Document returnDocument = null;
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("parseXMLFile(xmlFileName=" + xmlFileName + ")");
		}
		try
		{
			// The stream is closed by the InputStream overload. A missing file and bad XML both
			// give null.
			returnDocument = parseXMLFile(new FileInputStream(xmlFileName));
		}
		catch (Exception ex)
		{
			Tracer.error("Exception in parseXMLFile ignored ...", ex);
		}
		if (returnDocument != null)
		{
			return returnDocument;
		}
		else
		{
			return null;
		}
	}

	/**
	 * parse and read the XML file with the inputStream
	 * 
	 * @param xmlFileStream
	 *            the inputStream of the XML file
	 * @return the new XML document
	 */
	public static Document parseXMLFile(InputStream xmlFileStream)
	{
		Document document = null;
		try
		{
			// A stream whose available() reports 0 is not parsed at all and yields null. The
			// stream is closed here in every case, so callers must not reuse it.
			if (xmlFileStream.available() > 0)
			{
				document = parseXMLFile(new InputSource(xmlFileStream));
			}
		}
		catch (IOException ex)
		{
			Tracer.error("Exception in parseXMLFile ignored --> ex.getMessage() = " + ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				if (xmlFileStream != null)
				{
					xmlFileStream.close();
				}
			}
			catch (Exception ex)
			{
				Tracer.error(ex);
			}
		}
		return document;
	}

	/**
	 * parse and read the XML file with the inputStream
	 * 
	 * @param source
	 *            the inputSource of the XML file
	 * @return the new XML document
	 */
	public static Document parseXMLFile(InputSource source)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("parseXMLFile with InputStream");
		}
		Document returnDocument = null;

		// A new parser is built per call, so no parser state is shared between callers. Any parse
		// failure is logged and becomes a null result.
		DOMParser parser = new DOMParser();
		try
		{
			parser.setFeature("http://xml.org/sax/features/validation", false);
			// With namespaces off, prefixed names stay as written, and searchNodeTag relies on
			// this when comparing names.
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			// do not resolve external entities or load external DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("Try to parse ...");
			}
			parser.parse(source);
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("... XML parsing OK");
			}
			returnDocument = parser.getDocument();
		}
		catch (Exception ex)
		{
			Tracer.error("Exception in parseXMLFile ignored --> ex.getMessage() = " + ex.getMessage(), ex);
		}
		if (returnDocument == null)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("Return null document");
			}
		}
		return returnDocument;
	}

	/**
	 * parse and read the XML file with the fileName xmlFileName and search for
	 * an element in this file with the searched element nodeTag
	 * 
	 * @param xmlFileName
	 *            the name of the xml file that is searched
	 * @param elementTag
	 *            the nodeTag of the searched element node
	 * @return the node value of the searched element
	 */
	public static String parseXMLFileAndGetTextForElement(String xmlFileName, String elementTag)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("parseXMLFileAndGetTextNode(xmlFileName=" + xmlFileName + ", " + "elementTag=" + elementTag + ")");
		}
		Document document = parseXMLFile(xmlFileName);
		// if workflow file is not valid XML try to find elementTag in the
		// corresponding .bak file
		if (document == null)
		{
			// The .bak copy is also tried for a missing file, since parseXMLFile returns null both
			// for a missing file and for bad XML.
			document = parseXMLFile(xmlFileName + ".bak");
		}
		if (document == null)
		{
			return "";
		}
		return searchNodeTag(document.getDocumentElement(), elementTag, false, "");
	}

	/**
	 * This method writes the XML document xmlDocument to a String
	 * 
	 * @param xmlDocument
	 *            the XML document
	 * @return the string representation of the XML document
	 */
	public static String writeXMLToStringUTF8(Document xmlDocument, boolean indent)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("writeXMLToString(...)");
		}
		try
		{
			// Never throws, so "" stands for a failed serialization as well as for empty output.
			return XmlW3CUtil.convertToString(xmlDocument, indent);
		}
		catch (Throwable ex)
		{
			Tracer.error("writeXMLToString: exception ignored within XML serialization", ex);
			return "";
		}
	}

	/**
	 * This methods writes the xmlDocument to a OutputStream
	 * 
	 * @param xmlDocument
	 *            the xml document that should be written as bytes to the
	 *            OutputStream
	 * @param outputStream
	 *            the given output stream
	 */
	public static void writeDefaultXMLUTF8(Document xmlDocument, OutputStream outputStream, boolean indent)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("writeDefaultXML to a given OutputStream");
		}
		try
		{
			XmlW3CUtil.convertToOutputStream(xmlDocument, outputStream, indent);
		}
		catch (Throwable ex)
		{
			Tracer.error("Exception ignored within XML serialization", ex);
		}
	}

	/**
	 * Create a pretty print for the given xml message
	 * 
	 * @param xmlMessage the xml message to create the pretty print
	 * @return the pretty print of the xml message or the original message if creating the pretty print is not possible
	 */
	public static String createPrettyPrint(String xmlMessage)
	{
		try
		{
			org.dom4j.Document document = XmlUtil.getDocument(new StringReader(xmlMessage));
			return XmlUtil.serializePretty(document);
		}
		catch (Exception ex)
		{
			Tracer.error("Exception ignored within XML indenting ... returnString=inputString", ex);
			// On failure the input comes back unchanged, so callers cannot tell pretty-printed
			// text from the original.
			return xmlMessage;
		}
	}
	
	/**
	 * @param document
	 *	a dom4j document
	 * @param fos
	 *            the OutputStream to write the bytes to
	 */
	public static void writeXMLToOutputStream(org.dom4j.Document document, OutputStream fos, boolean indent)
	{
		XMLWriter writer = null;
		try
		{
			if (indent)
			{
				writer = new XMLWriter(fos,XmlUtil.createPrettyPrintFormat(document));
			}
			else
			{
				writer = new XMLWriter(fos,XmlUtil.createOriginalFormat(document));				
			}
			
			writer.write(document);
			writer.flush();
		}
		catch (Exception e)
		{
			Tracer.error("Exception ignored within XML serialization for fos", e);
		}
		finally
		{
			// fos is closed in every case, also after a failure, so the caller hands over the
			// stream.
			try
			{
				if (writer!=null)
				{
					writer.flush();
					writer.close();
				}
				if (fos!=null)
				{
					fos.flush();
					fos.close();
				}
			}
			catch (Exception ex)
			{
				Tracer.error("Exception ignored in finally for fos", ex);
			}
		}
	}

	/**
	 * @param document
	 *	a dom4j document
	 * @param fileName
	 *            the name of the file to write the document to
	 */
	public static void writeXMLToFile(org.dom4j.Document document, String fileName, boolean indent)
	{
		try
		{
			// The file is created or truncated before serializing. A failure leaves it empty or
			// partial, and nothing is thrown.
			FileOutputStream fos = new FileOutputStream(fileName);
			writeXMLToOutputStream(document, fos, indent);
		}
		catch (Exception e)
		{
			Tracer.error("Exception ignored within XML serialization for fileName", e);
		}
	}
	
	

	/**
	 *@param inputStream
	 *                the given InputStream
	 * @param outputStream
	 *            the OutputStream to write the bytes to
	 * @throws VelnonexException
	 */
	public static long saveFile(InputStream inputStream, OutputStream outputStream) throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("saveFile");
		}
		long writeSize = 0;
		try
		{
			writeSize = IBISPluginStreamUtils.readStream(inputStream, outputStream);
		}
		catch (IOException ex)
		{			
			throw new VelnonexException("", ex);
		}
		finally{
			// Both streams are closed even when copying fails. The IOException is wrapped with an
			// empty message.
			IBISPluginStreamUtils.close(inputStream);
			IBISPluginStreamUtils.close(outputStream);
		}
		return writeSize;
	}

	/**
	 * This method deletes the file fileDirName
	 * 
	 * @param fileDirName
	 *            the name of the file
	 */
	public static void deleteFile(String fileDirName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("deleteFile(fileDirName=" + fileDirName + ")");
		}
		File deleteFile = new File(fileDirName);
		if (deleteFile.exists())
		{
			// A failed delete is only logged, and a missing file is a no-op.
			boolean fileDeleted = deleteFile.delete();
			if (!fileDeleted)
			{
				Tracer.error("Delete is not possible");
			}
		}
	}

	/**
	 * This method copies the file sourceFileDirName to targetFileDirName
	 * 
	 * @param sourceFileDirName
	 *            the absolute name of the file incl. the directory
	 * @param targetFileDirName
	 *            the absolute name of the file
	 * @throws VelnonexException
	 *             if the copy is not possible
	 */
	public static void copyFile(String sourceFileDirName, String targetFileDirName) throws VelnonexException
	{
		copyFile(new File(sourceFileDirName), new File(targetFileDirName));
	}
	
	public static void copyFile(String sourceFileDirName, OutputStream targetOutputStream) throws VelnonexException{
		copyFile(new File(sourceFileDirName), targetOutputStream);
	}

	/**
	 * This method copies the file sourceFile to the given output stream
	 * 
	 * @param sourceFile
	 *            the file to copy
	 * @param targetOutputStream
	 *            the target output stream
	 * @throws VelnonexException 
	 */
	public static void copyFile(File sourceFile, OutputStream targetOutputStream) throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("copyFile(sourceFileDirName=" + sourceFile + "... targetOutputStream)");
		}
		InputStream in = null;
		try
		{
			in = new FileInputStream(sourceFile);
			IBISPluginStreamUtils.readStream(in, targetOutputStream);

		}
		catch (Exception ex)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug(ex);
			}
			throw new VelnonexException("CopyNotOK", ex);
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				// The target stream is closed here as well, so the caller cannot write to it after
				// the copy.
				if (targetOutputStream!=null){
					targetOutputStream.close();
				}
			}
			catch (Exception ex)
			{
				Tracer.error("copyFile: finally ...", ex);
			}
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("copyFile finished");
		}
	}
	
	/**
	 * This method copies the file srcFile to destFile
	 * 
	 * @param srcFile
	 *            the absolute name of the file incl. the directory
	 * @param destFile
	 *            the absolute name of the file
	 * @throws VelnonexException
	 *             if the copy is not possible
	 */
	public static void copyFile(File srcFile, File destFile) throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("copyFile(sourceFileDirName=" + srcFile + ", targetFileDirName=" + destFile + ")");
		try {
			// With false, the target gets a fresh modification time rather than the source's.
			FileUtils.copyFile(srcFile, destFile, false);
		}
		
		catch (IOException e)
		{
			try
			{
				if (Tracer.isDebugEnabled())
					Tracer.debug("Error copy file using apache commons fileutils (sourceFile=" + srcFile + ", targetFile=" + destFile + ")");
				// The fallback creates or truncates destFile itself. If it fails too, only its own
				// IOException becomes the cause.
				try (FileOutputStream destOut = new FileOutputStream(destFile))
				{
					Files.copy(srcFile.toPath(), destOut);
				}
			}
			catch (IOException ex)
			{
				if (Tracer.isDebugEnabled())
					Tracer.debug("Error copy file using java files (sourceFile=" + srcFile + ", targetFile=" + destFile + ")");

				throw new VelnonexException(
						"Error copy file (sourceFile=" + srcFile + ", targetFile=" + destFile + ")",
						ex);
			}
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("Files copied successfully (sourceFile=" + srcFile + ", targetFile=" + destFile + ")");

	}

	/**
	 * read the file and returns a byte array
	 * 
	 * @param fileName
	 *            the filename of the requested file
	 * @return the byte array
	 * @throws IOException
	 */
	public static byte[] readFileAsBytes(String fileName) throws IOException
	{
		File file = new File(fileName);
		// A missing or unreadable file returns null instead of throwing.
		if (file.exists() && file.canRead())
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("readFileAsBytes: fileName=" + fileName);
			}
			return IBISUtilsHandler.readStream(new FileInputStream(file)).toByteArray();
		}
		else
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("readFileAsBytes: file does not exist or is not readable: " + fileName);
			}
			return null;
		}
	}

	/**
	 * reads a stream and writes it to a file
	 * 
	 * @param file
	 *            the filename of the file
	 * @param inputStream
	 *            the inputStream of the file
	 * @throws IOException
	 */
	public static void writeStreamToFile(File file, InputStream inputStream) throws IOException
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			IBISPluginStreamUtils.readStream(inputStream, fos);
		}
		finally
		{
			// fos is closed before inputStream. Exceptions from the copy still propagate once both
			// are closed.
			IBISPluginStreamUtils.close(fos);
			IBISPluginStreamUtils.close(inputStream);
		}
	}

	/**
	 * writes the bytes to the file
	 * @param fileName
	 * @param bytes
	 * @throws IOException
	 */
	public static void writeBytesToFile(String fileName, byte[] bytes) throws IOException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("writeBytesToFile: bytes.length = " + bytes.length + ", fileName = " + fileName);
		}
		// open outputstream
		FileOutputStream outputStream = new FileOutputStream(fileName);
		// and write the byte array
		writeBytesToStream(outputStream, bytes);
	}

	/**
	 * Writes the bytes to the stream and closes it. Exceptions are logged and
	 * ignored.
	 * 
	 * @param outputStream
	 *            the OutputStream to write the bytes to
	 * @param bytes
	 *            the bytes to write
	 */
	public static void writeBytesToStream(OutputStream outputStream, byte[] bytes)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("writeBytesToStream");
		}
		try
		{
			// A write failure is only logged, so callers such as writeBytesToFile see no
			// exception.
			outputStream.write(bytes);
		}
		catch (Exception ex)
		{
			Tracer.error("Exception ignored within writeBytesToFile", ex);
		}
		finally
		{
			try
			{
				outputStream.flush();
				outputStream.close();
			}
			catch (Exception ex)
			{
				Tracer.error("writeBytesToStream: finally ...", ex);
			}
		}
	}

	/**
	 * write a string to a file
	 * 
	 * @param file
	 *            the file
	 * @param stringValue
	 *            the value of the file
	 * @param encoding
	 *            if the encoding is not set the defaultEncoding (UTF-8) will be
	 *            used
	 */
	public static void writeStringToFile(File file, String stringValue, String encoding)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("writeStringToFile ---> file.name = " + file);
		}
		// A null file returns silently, and an unset encoding means "UTF-8".
		if (file == null)
		{
			return;
		}
		String encodingToUse = encoding;
		if (StringUtil.isNotSet(encodingToUse))
		{
			encodingToUse = "UTF-8";
		}
		OutputStreamWriter fileOut = null;
		try
		{
			// The file is opened before the encoding name is checked. An unknown encoding
			// therefore leaves the file created or emptied, and the error is only logged.
			fileOut = new OutputStreamWriter(new FileOutputStream(file),encodingToUse);
			fileOut.write(stringValue, 0, stringValue.length());

		}
		catch (Exception ex)
		{
			Tracer.error("Exception ignored within writeStringToFile", ex);
		}
		finally
		{
			try
			{
				if (fileOut != null)
				{
					fileOut.flush();
					fileOut.close();
				}
			}
			catch (Exception ex)
			{
				Tracer.error("writeStringToFile: ", ex);
			}
		}
	}
	/**
	 * write a string to a file
	 * @param file
	 *            the file
	 * @param stringValue
	 *            the value of the file
	 */
	public static void writeStringToFileUTF8(File file, String stringValue)
	{
		writeStringToFile(file, stringValue,"UTF-8");
	}


	/**
	 * write a string to a file
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param stringValue
	 *            the value of the file
	 * @param encoding
	 *            if the encoding is not set the defaultEncoding (UTF-8) will be
	 *            used
	 */
	public static void writeStringToFile(String fileName, String stringValue, String encoding)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("writeStringToFile");
		writeStringToFile(new File(fileName), stringValue,encoding);
	}

	/**
	 * write a string to a file
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param stringValue
	 *            the value of the file
	 */
	public static void writeStringToFile(String fileName, String stringValue)
	{
		writeStringToFile(fileName,stringValue,"UTF-8");
	}
	
	/**
	 * write a string to a stream
	 * 
	 * @param outputStream
	 * @param stringValue
	 *            the value of the string to write
	 * @param encoding
	 *            if the encoding is not set the defaultEncoding (UTF-8) will be
	 *            used
	 */
	public static void writeStringToStream(OutputStream outputStream, String stringValue, String encoding) throws IOException
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("writeStringToStream");
		String encodingToUse = encoding;
		if (StringUtil.isNotSet(encodingToUse))
		{
			encodingToUse = "UTF-8";
		}
		// Closes outputStream on success. On an exception the stream stays open and the exception
		// propagates.
		outputStream.write(stringValue.getBytes(encodingToUse));
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * write a string to a stream
	 * 
	 * @param outputStream
	 * @param stringValue
	 * @throws IOException
	 */
	public static void writeStringToStreamUTF8(OutputStream outputStream, String stringValue) throws IOException
	{
		writeStringToStream(outputStream,stringValue,"UTF-8");
	}

	/**
	 * read a stream (an InputStream from a file) and returns
	 * the String 
	 * 
	 * @param inputStream
	 *            the inputStream of the file / stream
	 * @return the String of the stream value
	 * @throws IOException
	 */
	public static String readStreamAsStringUTF8(InputStream inputStream) throws IOException
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("readStreamAsString");
		return IBISUtilsHandler.readStream(inputStream).toString("UTF-8");
	}

	public static String readStreamAsString(InputStream inputStream, String encoding) throws Exception
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("readStreamAsString(inputStream,encoding)");
		return IBISUtilsHandler.readStream(inputStream).toString(encoding);
	}

	/**
	 * read a file and returns a String
	 * 
	 * @param fileName
	 *            the absolute fileName of the file
	 * @return the String of the file value
	 * @throws IOException
	 */
	public static String readFileAsStringSystem(String fileName) throws IOException
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("readFileAsString(fileName=" + fileName + ")");
		// No charset name is passed here, unlike the other readers.
		return IBISUtilsHandler.readStream(new FileInputStream(fileName)).toString();
	}

	/**
	 * read a file and returns a String
	 * 
	 * @param fileName
	 *            the absolute fileName of the file
	 * @return the String of the file value
	 * @throws IOException
	 */
	public static String readFileAsString(String fileName, String encoding) throws IOException
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("readFileAsString(fileName=" + fileName + ", encoding=" + encoding + ")");
		return IBISUtilsHandler.readStream(new FileInputStream(fileName)).toString(encoding);
	}

	/**
	 * read a file and returns a String
	 * 
	 * @param fileName
	 *            the absolute fileName of the file
	 * @return the String of the file value
	 * @throws IOException
	 */
	public static String readFileAsStringUTF8(String fileName) throws IOException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("readFileAsString ---> fileName = " + fileName);
		}
		return IBISUtilsHandler.readStream(new FileInputStream(fileName)).toString("UTF-8");
	}
	
	public static String readFileAsStringUTF8(File file) throws IOException
	{
		return IBISUtilsHandler.readStream(new FileInputStream(file)).toString("UTF-8");
	}

	/**
	 * read a XML file and returns a String
	 * 
	 * @param fileName
	 *            the absolute fileName of the file
	 * @return the String of the file value
	 * @throws VelnonexException
	 */
	public static String readXMLFileAsString(String fileName) throws VelnonexException
	{
		org.dom4j.Document doc = XmlUtil.getDocumentThrowing(new File(fileName));
		// The result is re-indented, so it is not byte-identical to the file content.
		return XmlUtil.serializePretty(doc);// prints the XML document tree
												// with indents
	}

	/**
	 * The method searches recursively for the searchElementTag, starting with
	 * the root node
	 * 
	 * @param parentNode
	 *            the root node
	 * @param elementTag
	 *            the tag name of the element to search for
	 * @param setText
	 *            if a new text is given the text should be set
	 * @param newText
	 *            the text the text attribute should be set
	 * @return the text value
	 */
	private static String searchNodeTag(Node parentNode, String elementTag, boolean setText, String newText)
	{
		Node tmpNode = null;
		NodeList list = null;
		String foundText = "";
		String elementText = "";
		// Only element nodes are searched, and any other node type returns "". The parent itself
		// is never compared with elementTag, only its descendants, in document order.
		switch (parentNode.getNodeType())
		{
		// if the node is an element node
		case Node.ELEMENT_NODE:
			list = parentNode.getChildNodes();
			for (int cnt = 0; cnt < list.getLength(); cnt++)
			{
				tmpNode = list.item(cnt);
				// The parser runs with namespaces off, so getNodeName keeps any prefix. "ns:Tag"
				// therefore does not match "Tag".
				if (tmpNode.getNodeName().equals(elementTag))
				{
					// A matching element without a child is not entered, and the search goes on
					// with its next sibling.
					if (tmpNode.getFirstChild() != null)
					{
						// Only the first child is read or set, so for "<Id>ab<!--c-->d</Id>" the
						// text is "ab".
						foundText = tmpNode.getFirstChild().getNodeValue();
						if (setText)
						{
							if (Tracer.isDebugEnabled())
							{
								Tracer.debug("Set new elementText = " + newText);
							}
							tmpNode.getFirstChild().setNodeValue(newText);
							elementText = newText;
							return elementText;
						}
						else
						{
							elementText = foundText;
							return elementText;
						}
					}
					else
					{
						if (Tracer.isDebugEnabled())
						{
							Tracer.debug("No child found.");
						}
					}
				}
				else
				{
					elementText = searchNodeTag(tmpNode, elementTag, setText, newText);
					// An empty result counts as not found. A match with empty text deep in one
					// subtree therefore does not stop the search in later siblings.
					if (!elementText.equals(""))
					{
						return elementText;
					}
				}
			}
			break;
		}
		return elementText;
	}

	/**
	 * the method copies the given directory (include subdirs) from the old to the 
	 * new directory without creation of the newDir
	 * 
	 * @param oldDirName
	 * 			the old directory
	 * @param newDirName
	 * 			the new directory
	 * @throws VelnonexException 
	 */
	public static void copyDirectoryRecursively(String oldDirName, String newDirName) throws VelnonexException
	{
		copyDirectoryRecursively(oldDirName,newDirName,false);
	}
	
	/**
	 * the method copies the given directory (include subdirs) from the old to the 
	 * new directory with or without creation of the newDir
	 * 
	 * @param oldDirName
	 * 			the old directory
	 * @param newDirName
	 * 			the new directory
	 * @param createNewDirIfNotExists 
	 *                      should the directory be created if not exists?
	 * @throws VelnonexException 
	 */
	public static void copyDirectoryRecursively(String oldDirName, String newDirName, boolean createNewDirIfNotExists) throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("copyDirectoryRecursively(oldDirName=" + oldDirName + ", newDirName=" + newDirName + ", createNewDirIfNotExists=" + createNewDirIfNotExists +  ")");
		}
		// Without the flag, each target directory, subdirectories included, must already exist,
		// because the flag is passed on to the recursion.
		if (createNewDirIfNotExists)
		{
			File newDir = new File(newDirName);
			if (!newDir.exists())
			{
				newDir.mkdirs();
			}
		}
		File dir = new File(oldDirName);
		String[] dirEntries = dir.list();
		// A missing or unlistable source gives a null list and copies nothing, without an error.
		if (dirEntries != null)
		{
			for (String dirEntry: dirEntries)
			{
				File tmpFile = new File(oldDirName, dirEntry);
				if (tmpFile.isDirectory())
				{
					copyDirectoryRecursively(oldDirName + File.separator + dirEntry, newDirName + File.separator + dirEntry, createNewDirIfNotExists);
				}
				else
					// if the entry is a File, copy this file with the same name
					if (tmpFile.isFile())
					{
						if (Tracer.isDebugEnabled())
						{
							Tracer.debug("copyFileWithNIO from:" + oldDirName + File.separator + dirEntry + " to:" + newDirName + File.separator + dirEntry);
						}
						copyFile(oldDirName + File.separator + dirEntry, newDirName + File.separator + dirEntry);
					}
				else
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("Don`t know what i should do ...");
					}
				}
			}
		}
	}
	
	/**
	 * Never throws. Any failure, Errors included, becomes false.
	 */
	public static boolean deleteDirectoryRecursiveQuiet(File dir){
		try{
			deleteDirectoryRecursive(dir);
			return true;
		}catch(Throwable ex){
			Tracer.error("deleteDirectoryRecursiveQuiet:",ex);
			return false;
		}
	}

	/**
	 * The method removes recursively the directory dirName with all its content
	 * 
	 * @param dirName
	 *            the name of the directory that should be removed
	 * @throws VelnonexException 
	 */
	public static void deleteDirectoryRecursive(String dirName) throws VelnonexException
	{
		deleteDirectoryRecursive(new File(dirName));
	}
	
	/**
	 * The method removes recursively the directory dirName with all its content
	 * 
	 * @param dir
	 *         the directory that should be removed
	 * @throws VelnonexException 
	 */
	public static void deleteDirectoryRecursive(File dir) throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("removeDirectoryRecursively ---> dirName=" + dir);
		}

		String[] dirEntries = dir.list();
		boolean tmpDeleteFlag = true;
		if (dirEntries != null)
		{
			// callGC is local to each directory level, so memory is freed at most once per
			// directory, not once for the whole tree.
			boolean callGC = false;
			for ( String dirEntry: dirEntries)
			{
				File tmpFile = new File(dir, dirEntry);
				if (tmpFile.isDirectory())
				{
					// A failing subdirectory throws from the nested call and stops the walk, so
					// later entries of this directory stay in place.
					deleteDirectoryRecursive(tmpFile);
				}
				else
				{
					tmpDeleteFlag = tmpFile.delete();
					if (!tmpDeleteFlag)
					{
						try
						{
							if (Tracer.isDebugEnabled())
							{
								Tracer.debug("waitALittleBit -> sleep 500 milliseconds");
							}
							// The monitor object is private to this call, so nothing can notify
							// it. wait(500L) is therefore a fixed pause before the single retry,
							// and an interrupt is only logged.
							Object dummy = new Object();
							synchronized (dummy)
							{
								dummy.wait(500L);
							}
						}
						catch (Exception ex)
						{
							Tracer.error("Exception wait ignored ", ex);
						}
						// call the garbage collector to free not needed data
						if (!callGC)
						{
							IBISUtilsHandler.freeMemory(0L);
							callGC = true;
						}
						tmpDeleteFlag = tmpFile.delete();
					}
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("delete File=" + dirEntry + " --- result=" + tmpDeleteFlag);
					}
				}
			}
		}
		// A missing dir gives a null list and a failed delete, so it throws. A plain file passed
		// as dir is deleted and the call returns normally.
		boolean deleteFlag = dir.delete();
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("Delete Dir=" + dir + " --- result=" + deleteFlag);
		}
		if (!(deleteFlag && tmpDeleteFlag))
		{
			throw new VelnonexException("DeleteOfDirectoryNotOk", "" + dir);
		}
	}
	
	/**
	 * Checks recursively the given directory for writable and readable permissions.
	 * In the case of any problem this method throws an <code>InaccessibleWorkingDirectoryException</code>
	 * @param dir
	 * 			The root directory
	 * @throws MissingWorkingDirectoryException
	 * 			if root directory does not exist or is no Directory
	 * @throws InaccessibleWorkingDirectoryException
	 * 			If a file or subdirectory is inaccessible
	 */
	public static void directoryAccessCheckRecursively(File dir) throws MissingWorkingDirectoryException, InaccessibleWorkingDirectoryException
	{
		if (!dir.exists()|| !dir.isDirectory())
		{
			throw new MissingWorkingDirectoryException("Users Working directory does not exist.", dir.getAbsolutePath());
		}

		if (!dir.canWrite() || !dir.canRead())
		{
			throw new InaccessibleWorkingDirectoryException("Directory is inaccessible.", dir.getAbsolutePath());
		}

		File[] files = dir.listFiles();
		// null if the directory could not be listed
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			// A subdirectory is checked for access before recursing. The first inaccessible path
			// ends the whole check with an exception.
			if (file.isDirectory())
			{
				if (!file.canRead() || !file.canWrite())
				{
					throw new InaccessibleWorkingDirectoryException("Directory is inaccessible.", file.getAbsolutePath());
				}

				directoryAccessCheckRecursively(file);
			}
			else
			{
				// Entries that are neither file nor directory are skipped.
				if (!file.isFile())
				{
					continue;
				}
				if (!file.canRead() || !file.canWrite())
				{
					throw new InaccessibleWorkingDirectoryException("File is inaccessible.", file.getAbsolutePath());
				}
			}
		}
	}

}
