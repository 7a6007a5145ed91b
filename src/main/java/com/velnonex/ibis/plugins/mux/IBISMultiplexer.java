/*
 * Merges the output messages of several modules into one XML document under a single root element.
 * execute reads the contributing module name-and-id strings from the property messages at index 2
 * onwards. It then scans the multiplexer properties for per-module settings: envelope name, ignore
 * flag, no envelope, and dropping the input root. Depending on the StringMerge property, it builds
 * the result either as a dom4j tree or by concatenating text, writes it to the first output stream
 * and closes that stream. The two private helpers derive the envelope names and module ids that
 * both phases use as lookup keys.
 */
package com.velnonex.ibis.plugins.mux;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class IBISMultiplexer implements I_IBISPluginInterface {
	
	final static IBISTracer Tracer  = IBISTracer.getTracer(IBISMultiplexer.class);

	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug("IBISMultiplexer.execute");
		
		// Only element 0 of each array is checked here; later entries are reached only through the
		// index bounds used in the merge loops.
		if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
			throw new VelnonexException("MissingInputMessage");
		}
		else if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}
		else if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
			throw new VelnonexException("MissingOutputMessage");
		}
		if (Tracer.isDebugEnabled()) Tracer.debug("inputMessages.length="+inputMessages.length+
				", propertyMessages.length="+propertyMessages.length);
		
		try {
			
			Map<String, String> outputNodeNameList = new HashMap<String, String>();
			Set<String> ignoreModuleNameList = new HashSet<String>();
			
			/* no XML envelope around the output message of the given module */
			Set<String> noXMLEnvelopeNameList = new HashSet<String>();
			
			/* remove root XML node around the output message of the given module */
			Set<String> noRootXMLNodeNameList = new HashSet<String>();
			
			// Entry i names the module whose message is inputMessages[i], because it is read from
			// propertyMessages[i+2]; both merge loops rely on this index pairing.
			Vector<String> inputModuleNameAndIdList = new Vector<String>();
			
			if (propertyMessages.length > 2) { 
				for (int cnt = 2; cnt < propertyMessages.length; cnt++) {
					String muxInputModuleNameAndIdLC = IBISFileHandler.readStreamAsStringUTF8(propertyMessages[cnt]);
					if (Tracer.isDebugEnabled()) Tracer.debug(cnt+".) muxInputModuleNameAndId="+muxInputModuleNameAndIdLC);
					inputModuleNameAndIdList.add(muxInputModuleNameAndIdLC);
				}
			}
			IBISPropertyHandler muxPropertyHandler = new IBISPropertyHandler(propertyMessages[0]);
			
			/* use mux property RootXMLEnvelopeName as root name of the multiplexer output */
			String rootName = muxPropertyHandler.getProperty("RootXMLEnvelopeName");
			
			/* compatibility mode: take the root name from the second property message */
			if (rootName == null) {
				// Fallback root name: the whole second property message with blanks removed; if
				// that message is absent, the index error is wrapped as InternalPluginError below.
				rootName = IBISFileHandler.readStreamAsStringUTF8(propertyMessages[1]);
				rootName = IBISUtilsHandler.removeBlanks(rootName);
			}
			if (Tracer.isDebugEnabled()) Tracer.debug("Output root tag name = "+rootName);
			
			// Becomes true once any module has an _IgnoreMessage property, whatever its value;
			// only the XML merge uses it, to prefix derived envelope names with Envelope_.
			boolean versionGreater31AndPropertiesWereSet = false;
			
			for(String propertyName : muxPropertyHandler.getPropertyNames()) {
				// Example: property "Split(7)_XMLEnvelopeName" gives moduleNameAndId "Split(7)"
				// (index+1 keeps the closing parenthesis), lowercased "split(7)", and moduleId
				// "7".
				int index = propertyName.indexOf(")_XMLEnvelopeName");
				if (index == -1) continue;
				
				/* get the multiplexer property XMLEnvelopeName */
				String moduleNameAndId = propertyName.substring(0, index+1);
				String moduleNameAndIdLC = moduleNameAndId.toLowerCase();
				
				String muxOutputNodeName = muxPropertyHandler.getProperty(propertyName);
				
				String moduleId = getModuleIdFromNameAndIdCombination(moduleNameAndIdLC);
				
				/* prevent that a null value is put into the hash table */
				if (muxOutputNodeName == null) {
					if (Tracer.isDebugEnabled()) Tracer.debug("muxOutputNodeName == null, using 'default'");
					muxOutputNodeName = "default";
				}
				
				// The envelope name is stored only if the module is among the inputs, under its
				// own name or with an end prefix; the map is keyed by id alone, so a later
				// property for the same id replaces an earlier value.
				if (inputModuleNameAndIdList.contains(moduleNameAndIdLC) || 
						inputModuleNameAndIdList.contains("end"+moduleNameAndIdLC)) {
					outputNodeNameList.put(moduleId, muxOutputNodeName);
					if (Tracer.isDebugEnabled()) Tracer.debug("Put "+muxOutputNodeName+" to outputNodeNameList for module="+moduleNameAndIdLC);
				}
				
				String ignoreMessageFlag = muxPropertyHandler.getProperty(moduleNameAndId+"_IgnoreMessage");
				if (ignoreMessageFlag != null) {
					if (ignoreMessageFlag.equals("true")) {
						
						/* module == end module */
						if (moduleNameAndId.equalsIgnoreCase("("+moduleId+")")) {
							if (Tracer.isDebugEnabled()) Tracer.debug("Ignore input file for module=end"+moduleNameAndIdLC);
							
							/* add end-string because it's the end node */
							ignoreModuleNameList.add("end"+moduleNameAndIdLC);
						}
						else {
							if (Tracer.isDebugEnabled()) Tracer.debug("Ignore input file for module="+moduleNameAndIdLC);
							ignoreModuleNameList.add(moduleNameAndIdLC);
						}
					}
					
					if (!versionGreater31AndPropertiesWereSet)
						versionGreater31AndPropertiesWereSet = true;
				}
				
				String setXMLEnvelopeFlag = muxPropertyHandler.getProperty(moduleNameAndId+"_Set_XMLEnvelopeName");
				if (setXMLEnvelopeFlag != null) {
					if (setXMLEnvelopeFlag.equals("false")) {
						if (Tracer.isDebugEnabled()) Tracer.debug("Set no XML envelope for module="+moduleNameAndIdLC);
						// Unlike the ignore and root-removal sets, which use the lowercased
						// name-and-id, this set is keyed by module id.
						noXMLEnvelopeNameList.add(moduleId);
					}
				}
				
				String removeXMLRootElementFlag = muxPropertyHandler.getProperty(moduleNameAndId+"_Ignore_InputRootXMLNode");
				if (removeXMLRootElementFlag != null) {
					if (removeXMLRootElementFlag.equals("true")) {
						
						/* module == end module */
						if (moduleNameAndId.equalsIgnoreCase("("+moduleId+")")) {
							if (Tracer.isDebugEnabled()) Tracer.debug("Delete root xml node for module=end"+moduleNameAndIdLC);
							
							/* add end-string because it's the end node */
							noRootXMLNodeNameList.add("end"+moduleNameAndIdLC);
						}
						else {
							if (Tracer.isDebugEnabled()) Tracer.debug("Delete root xml node for module="+moduleNameAndIdLC);
							noRootXMLNodeNameList.add(moduleNameAndIdLC);
						}
					}
				}  
			}
			
			// Chooses between parsing every input into one dom4j tree and splicing raw text; the
			// text path applies only the ignore flag and envelope names.
			if(!muxPropertyHandler.getBoolProperty("StringMerge")) {
				if (Tracer.isDebugEnabled()) Tracer.debug("Merging files with XML parser");
				// Every external entity resolves to empty content, so DTD or entity references in
				// the inputs contribute nothing while parsing.
				EntityResolver resolver = (String publicId, String systemId)  -> new InputSource(new StringReader(""));
		
				SAXReader reader = XMLProcessorUtil.getSaxReader();
				reader.setEntityResolver(resolver);
				
				Document document = DocumentHelper.createDocument();
				Element rootNode = document.addElement(rootName);
				
				/* read all input files and put them to the given root name */
				for (int cnt = 0; cnt < inputModuleNameAndIdList.size(); cnt++) {
					String moduleNameAndIdLC = inputModuleNameAndIdList.elementAt(cnt);
					String moduleId = getModuleIdFromNameAndIdCombination(moduleNameAndIdLC);
					
					if (Tracer.isDebugEnabled()) Tracer.debug(cnt+".) ... Process moduleNameAndId = "+moduleNameAndIdLC);
					
					String moduleEnvelopeName = getModuleEnvelopeName(moduleNameAndIdLC, outputNodeNameList, versionGreater31AndPropertiesWereSet);
					
					//TODO this fails if a non xml message is merged into the xml tree
					
					if (!ignoreModuleNameList.contains(moduleNameAndIdLC) && inputMessages.length > cnt) {
						InputStream is = null; 
						try {
							is = IBISCore.getAACExecutionDataFacade().getWaitInputStream(IBISFileHandler.readStreamAsStringUTF8(inputMessages[cnt]));
							Document inputMessageDocument = reader.read(is); 
							Element inputMessageRootElement = inputMessageDocument.getRootElement();
							
							Element inputMsgNewParentElement;
							// Without an envelope, the input is attached directly under the output
							// root.
							if (!noXMLEnvelopeNameList.contains(moduleId)) {
								if (Tracer.isDebugEnabled()) Tracer.debug("... add file with envelope="+moduleEnvelopeName);
								inputMsgNewParentElement = rootNode.addElement(moduleEnvelopeName);
							}
							else
								inputMsgNewParentElement = rootNode;
							
							// detach is needed because a dom4j node can have only one parent.
							// Either the whole input root is moved, or only its child elements, in
							// which case text directly under that root is dropped.
							if (!noRootXMLNodeNameList.contains(moduleNameAndIdLC)) {
								/* insert the complete xml element */
								inputMsgNewParentElement.add(inputMessageRootElement.detach());
							}
							else {
								if (Tracer.isDebugEnabled()) Tracer.debug("... add file without XML root element");
								
									/* do not insert the XML root node in front of the new XML node! */
								List<Element> copyElements = inputMessageRootElement.elements();
								for (Iterator<Element> iterator = copyElements.iterator(); iterator.hasNext();) {
									Element copyElement = iterator.next();
									inputMsgNewParentElement.add(copyElement.detach());
								}
							}   
						}
						catch (Exception ex) {
							// A failing module is only logged, and the loop continues with the
							// next one.
							Tracer.error("Exception in execute: ",ex);
						} finally {
							IOUtils.closeQuietly(is);
						}
					}
				}
				
				OutputFormat outFormat = new OutputFormat();
				// The tree is written in the server encoding, while the reference strings and text
				// inputs are read as UTF-8.
				outFormat.setEncoding(ServerConfiguration.getServerEncoding());
				XMLWriter writer = new XMLWriter(outputMessages[0], outFormat);
				writer.write(document);
				writer.flush();
				
			}
			else {
				if (Tracer.isDebugEnabled()) Tracer.debug("Merging files as string");
				
				StringBuilder xmlString = new StringBuilder("<?xml version='1.0' encoding='" + ServerConfiguration.getServerEncoding() + "'?>");
				xmlString.append("<").append(rootName).append(">");
				
				for (int cnt = 0; cnt < inputModuleNameAndIdList.size(); cnt++) {
					String moduleNameAndIdLC = inputModuleNameAndIdList.elementAt(cnt);
					
					// In string mode, derived envelope names never get the Envelope_ prefix.
					String moduleEnvelopeName = getModuleEnvelopeName(moduleNameAndIdLC, outputNodeNameList, false);
					
						/* if the ignoreMessage flag is set for the current module name, do not use any
						 * output from that module */
					if (!ignoreModuleNameList.contains(moduleNameAndIdLC)) {
						// The envelope tags are written even when no input message exists at this
						// index, which yields an empty element.
						if (Tracer.isDebugEnabled()) Tracer.debug(cnt+".) ... add file for moduleName="+moduleNameAndIdLC+" with envelope="+moduleEnvelopeName);
						xmlString.append("<").append(moduleEnvelopeName).append(">");
						
						if (inputMessages.length > cnt) {
							InputStream is = null;
							try {
								is = IBISCore.getAACExecutionDataFacade().getWaitInputStream(IBISFileHandler.readStreamAsStringUTF8(inputMessages[cnt]));
								String tmpInputMessage = IBISFileHandler.readStreamAsStringUTF8(is);
								// Everything up to the first "?>" is cut so the input's XML
								// declaration is dropped: "<?xml version='1.0'?><a/>" contributes
								// "<a/>". Without "?>", the whole text is kept.
								int startIndex = tmpInputMessage.indexOf("?>");
								if (startIndex == -1)
									startIndex = 0;
								else
									startIndex += 2;
								xmlString.append(tmpInputMessage.substring(startIndex, tmpInputMessage.length()));
							} catch (Exception ex) {
								// The error is swallowed and the closing envelope tag is still
								// appended after it.
								Tracer.error("Exception ignored in IBISMultiplexer.execute: ",ex);
							} finally {
								IOUtils.closeQuietly(is);
							}
							
						}
						
						xmlString.append("</").append(moduleEnvelopeName).append(">");
					}
				}
				xmlString.append("</").append(rootName).append(">");
				
				outputMessages[0].write(xmlString.toString().getBytes(ServerConfiguration.getServerEncoding()));
			}
					
			// Both merge paths end here; the stream is closed, so nothing further can be written
			// to outputMessages[0].
			outputMessages[0].flush();
			outputMessages[0].close();
			
		}
		catch (Exception e) {
			Tracer.log("Exception in IBISMultiplexer.execute "+e.getMessage());
			Tracer.log(e);
			// Any failure outside the per-module handlers is rethrown as InternalPluginError, with
			// the cause attached.
			throw new VelnonexException("InternalPluginError", e, "Multiplexer");
		}
		
	}
	
	/**
	 * Returns the configured name for the module's id if present; otherwise it uses the text
	 * before "(" with blanks removed, optionally prefixed. For example, "x(7)" with no entry for
	 * "7" gives "x", or "Envelope_x" with the prefix, and "end(7)" with the prefix gives just
	 * "Envelope_".
	 */
	private String getModuleEnvelopeName(String moduleNameAndIdLC, Map<String, String> outputNodeNameList, boolean addEnvelopePrefixToDefaultName) {
		String moduleId = getModuleIdFromNameAndIdCombination(moduleNameAndIdLC);
		
		// 1st: use the envelope name configured for the module
		if (outputNodeNameList.get(moduleId) != null) {
			return outputNodeNameList.get(moduleId);
		}
		
		// 2nd: derive the envelope name from the name of the module
		String moduleEnvelopeName = moduleNameAndIdLC;
		int index = moduleEnvelopeName.indexOf("(");
		if (index != -1)
			moduleEnvelopeName = moduleEnvelopeName.substring(0, index);
		
		moduleEnvelopeName = IBISUtilsHandler.removeBlanks(moduleEnvelopeName);
		
		if (addEnvelopePrefixToDefaultName) {
			if ("end".equalsIgnoreCase(moduleEnvelopeName))
				moduleEnvelopeName = "Envelope_";
			else
				moduleEnvelopeName = "Envelope_"+moduleEnvelopeName;
		}
		
		return moduleEnvelopeName;
	}
	
	/**
	 * Returns the text between the first "(" and the last character, which assumes the string ends
	 * with ")": "split(7)" gives "7". Without "(", the whole string serves as the id.
	 */
	private String getModuleIdFromNameAndIdCombination(String moduleNameAndId) {
		int indexIdString = moduleNameAndId.indexOf("(");
		if (indexIdString != -1) {
			return moduleNameAndId.substring(indexIdString+1, moduleNameAndId.length()-1);
		}
		else
			return moduleNameAndId;
	}

}
