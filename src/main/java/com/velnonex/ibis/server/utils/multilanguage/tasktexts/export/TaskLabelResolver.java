/*
 * Collects every label definition used by one task module by parsing XML with the StAX event
 * reader. call() first scans the newest task input mapping stylesheet for control elements, then
 * scans the module properties for Property elements named ValidatePredicates or HelpPredicates,
 * whose text is itself an XML document that is parsed a second time. Both private methods add into
 * the one usedLabels set, which call returns at the end. A parse error is logged rather than
 * thrown, so the caller gets whatever was collected before it.
 */
package com.velnonex.ibis.server.utils.multilanguage.tasktexts.export;

import com.ctc.wstx.evt.CompactStartElement;
import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.server.utils.multilanguage.LabelDefinition;
import com.velnonex.ibis.server.utils.multilanguage.LabelHelper;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.Helper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * Collects the label definitions used by a single task module.
 */
public class TaskLabelResolver implements Callable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TaskLabelResolver.class.getName() + " (LABELS)");
    private final String taskModuleName;
    private final String taskModuleOwner;
    private final String current_Toolset_User;

    /**
     * Owned by one resolver and filled only from call(), so calling call() twice returns the same
     * set with both runs' results in it. Duplicates collapse only as far as LabelDefinition's
     * equals and hashCode allow.
     */
    private final Set<LabelDefinition> usedLabels = new HashSet<LabelDefinition>();

    /**
     * Shared by all resolvers, including those running at once on a thread pool; it is configured
     * once in the static block before any instance can create a reader.
     */
    private static final WstxInputFactory xmlInputFactory = new WstxInputFactory();
    static {
      xmlInputFactory.configureForSpeed();
      // do not resolve external entities of the parsed documents
      xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * Only stores the values; current_Toolset_User appears only in log messages.
     */
    public TaskLabelResolver(String taskModuleName, String taskModuleOwner, String current_Toolset_User) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TaskLabelResolver - taskModuleName:" + taskModuleName + " "+
            		"taskModuleOwner:"+taskModuleOwner + " "+
            		"current_Toolset_User:"+current_Toolset_User);
        }
        this.taskModuleName = taskModuleName;
        this.taskModuleOwner = taskModuleOwner;
        this.current_Toolset_User = current_Toolset_User;
    }

    /**
     * The stylesheet is scanned for label, tooltip and error text attributes, while
     * ValidatePredicates documents are scanned only for heading and response HTML. A
     * VelnonexException from Helper propagates; XML errors do not.
     */
    @Override
    public Set<LabelDefinition> call() throws VelnonexException {
        try {

            // get all labels and languages of the task style sheet
             getLabelsForXMLFile(Helper.getNewestTaskInputMappingXSL(taskModuleName),
            		 true, true, true, false, false);

            // get all message policies -> attachedLabeldefs
            byte[] taskModuleProperties = Helper.getModuleProperties(taskModuleName);
            XMLEventReader eventReader = xmlInputFactory.createXMLEventReader (new ByteArrayInputStream(taskModuleProperties));
            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                // The cast assumes the reader yields Woodstox CompactStartElement objects for
                // start tags; any other StartElement type would throw ClassCastException.
                if (event.getEventType() == XMLStreamConstants.START_ELEMENT && "Property".equals(((CompactStartElement) event).getName().getLocalPart())) {
                    Iterator labelAttributeIterator = ((CompactStartElement) event).getAttributes();
                    while (labelAttributeIterator.hasNext()) {
                        Attribute attribute = (Attribute) labelAttributeIterator.next();
                        // Only the name attribute decides what to do; every other attribute of
                        // Property is ignored.
                        if (attribute.getName().getLocalPart().equals("name")) {
                            String attrValue = attribute.getValue();
                            if (attrValue == null) {
                                continue;
                            }
                            if (attrValue.equals("ValidatePredicates")) {
                                // The embedded document is taken from the consecutive text and
                                // CDATA events that directly follow the Property start tag; if the
                                // next event is anything else, such as END_ELEMENT for an empty
                                // property, the property is skipped.
                                XMLEvent policyAttachmentEvent = eventReader.peek();
                                // Stays null when no text follows the tag, which is how an empty
                                // property is told apart and skipped.
                                StringBuilder policyText = null;
                                while (policyAttachmentEvent.getEventType() == XMLStreamConstants.CHARACTERS
                                        || policyAttachmentEvent.getEventType() == XMLStreamConstants.CDATA) {
                                    policyAttachmentEvent = eventReader.nextEvent();
                                    if (policyText == null) {
                                        policyText = new StringBuilder();
                                    }
                                    // The embedded document can arrive in several events, for
                                    // example plain text followed by a CDATA section, so the
                                    // pieces are joined in order before parsing.
                                    policyText.append(((Characters) policyAttachmentEvent).getData());
                                    policyAttachmentEvent = eventReader.peek();
                                }
                                if (policyText != null) {
                                    String policyAttachment = policyText.toString();
                                    if (policyAttachment != null) {
                                        // Re-encoded as UTF-8 and parsed like a control document,
                                        // but only headings and response HTML are turned into
                                        // definitions.
                                        getLabelsForXMLFile(policyAttachment.getBytes(StandardCharsets.UTF_8),false, false, false,true,true);
                                    }
                                }
                            } else if (attrValue.equals( "HelpPredicates")) {
                                    // Collected exactly like ValidatePredicates, but parsed by
                                    // getLabelsForHelpPredicates, which handles the HelpPredicates
                                    // and HelpPredicate structure.
                                    XMLEvent helpPredicatesEvent = eventReader.peek();
                                    StringBuilder helpText = null;
                                    while (helpPredicatesEvent.getEventType() == XMLStreamConstants.CHARACTERS
                                            || helpPredicatesEvent.getEventType() == XMLStreamConstants.CDATA) {
                                        if (helpText == null) {
                                            helpText = new StringBuilder();
                                        }
                                        helpText.append(((Characters) eventReader.nextEvent()).getData());
                                        helpPredicatesEvent = eventReader.peek();
                                    }
                                    if (helpText != null) {
	                                    String helpPredicates = helpText.toString();
	                                    if (helpPredicates != null) {
	                                        getLabelsForHelpPredicates(helpPredicates.getBytes(StandardCharsets.UTF_8));
	                                    }
                                }
                            }
                        }
                    }
                }
            }
            eventReader.close();

        } catch (XMLStreamException ex) {
            // A failure ends the scan of the properties, but labels from the stylesheet and from
            // earlier properties stay in the set, and call still returns it.
            Tracer.error("TaskLanguageResolver - taskModuleName:" + taskModuleName + " "+
            		"taskModuleOwner:"+taskModuleOwner + " "+
            		"current_Toolset_User:"+current_Toolset_User,ex);
        }
        return usedLabels;
    }

    /**
     * A null document is ignored silently. Each start element whose local name matches a known
     * control is handed to Helper, and the five flags choose which kinds of definition Helper
     * builds.
     */
    private void getLabelsForXMLFile(byte[] xmlFile, boolean handleLabelAttr, boolean handleTooltipAttr, boolean handleErrorTextAttr, boolean handleHeadingAttr, boolean handleResponseHtmlAttr) {
        if (xmlFile == null) {
            return;
        }
        try {
            XMLEventReader eventReader = xmlInputFactory.createXMLEventReader (new ByteArrayInputStream(xmlFile));
            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
                    String controlName = ((CompactStartElement) event).getName().getLocalPart();
                    // Only local names are compared, so namespace prefixes do not matter. Apart
                    // from the exact names, any name ending in PolicyAttachment, MessagePredicate
                    // or HelpPredicates also matches, for example OrderPolicyAttachment.
                    if ("Label".equals(controlName) || 
                            "TextField".equals(controlName)|| 
                            "CheckBox".equals(controlName)|| 
                            "ComboBox".equals(controlName)|| 
                            "Item".equals(controlName)|| 
                            "Button".equals(controlName) ||
                            "RadioButton".equals(controlName) || 
                            controlName.endsWith("PolicyAttachment") || 
                            controlName.endsWith("MessagePredicate")|| 
                            controlName.endsWith("HelpPredicates")||
                            controlName.equals( "Entry")) {
                        
                    	Helper.TaskControlLabelsDef def = Helper.getLabelDefinitionForTaskModuleControl(event, controlName, taskModuleName, taskModuleOwner, null,
                    			null,handleLabelAttr,handleTooltipAttr, handleErrorTextAttr, handleHeadingAttr,handleResponseHtmlAttr);
                	      // Each of the five kinds is added only when Helper returned a definition
                	      // for it.
                	      if (def.labelsDef != null) {
                               usedLabels.add(def.labelsDef);
                        }
                        if (def.tooltipsDef != null) {
                            usedLabels.add(def.tooltipsDef);
                        }
                        if (def.errortextDef != null) {
                                usedLabels.add(def.errortextDef);
                        }
                        if (def.headingDef != null) {
                        		usedLabels.add(def.headingDef);
                        }
                        if (def.responseHtmlDef != null) {
                        		usedLabels.add(def.responseHtmlDef);
                        }
                    }
                }
            }
            eventReader.close();

        } catch (XMLStreamException ex) {
            Tracer.error("TaskLanguageResolver - taskModuleName:" + taskModuleName + " "+
            		"taskModuleOwner:"+taskModuleOwner + " "+
            		"current_Toolset_User:"+current_Toolset_User,ex);
        }
        // The count is the running total of this resolver's set, not the number found in this
        // document.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug ("getLanguagesForTaskStyleSheet done. labels=" + usedLabels.size());
        }
    }

    /**
     * Input of 39 bytes or fewer is treated as holding nothing beyond the XML header and skipped;
     * a 40-byte input is parsed.
     */
    private void getLabelsForHelpPredicates(byte[] helpPredicates) {
        if ((helpPredicates == null) || (helpPredicates.length<=39)){
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("taskModule " + taskModuleName + " has only xml header as help predicate ->return");
            }
            return;
        }
        try {
            XMLEventReader eventReader = xmlInputFactory.createXMLEventReader (new ByteArrayInputStream(helpPredicates));
            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                if (event.getEventType() == XMLStreamConstants.START_ELEMENT) 
                {
                    String localPart =((CompactStartElement) event).getName().getLocalPart();
					if ("HelpPredicates".equals(localPart)) 
					{
						// One definition keyed HelpMessages.heading per HelpPredicates element. It
						// starts with an empty default value, and each attribute whose name starts
						// with heading adds to it. When Helper finds no language in the attribute
						// name, the value becomes the default; otherwise it is stored under that
						// language. Both parts of each value are the attribute text.
						LabelHelper.LabelDefinitionImpl labelsDef = new LabelHelper.LabelDefinitionImpl(taskModuleOwner, taskModuleName, "HelpMessages.heading", new LabelHelper.LabelValueImpl("",""));	
						Iterator attributeIterator = ((CompactStartElement) event).getAttributes();
						while ( attributeIterator.hasNext()) 
						{
							Attribute attribute = (Attribute) attributeIterator.next();
							if (attribute.getName().getLocalPart().startsWith( "heading")) 
							{
								String locale = Helper.get2DigitLanguage(attribute.getName().getLocalPart());
								if (!locale.isEmpty())
								{
	                                labelsDef.addLableValue( new LabelHelper.LabelValueImpl( attribute.getValue(), attribute.getValue()), locale);
								}
								else
								{
									labelsDef.setDefaultLabelValue( new LabelHelper.LabelValueImpl( attribute.getValue(), attribute.getValue()));
								}
							}
						}
						// Added even when no heading attribute exists, then carrying only the
						// empty default value.
						usedLabels.add(labelsDef);
					}
					// while help predicate exists, read it out
					else if ( "HelpPredicate".equals(localPart))
					{
						// Helper receives the reader itself, so it may consume the predicate's
						// inner events; this loop carries on from wherever Helper leaves the
						// reader.
						usedLabels.add(Helper.getLabelDefinitionForHelpPredicate( eventReader, null, taskModuleOwner, taskModuleName));
					}
                }
            }
            eventReader.close();
            
        } catch (XMLStreamException ex) {
            Tracer.error("TaskLanguageResolver - taskModuleName:" + taskModuleName + " "+
            		"taskModuleOwner:"+taskModuleOwner + " "+
            		"current_Toolset_User:"+current_Toolset_User,ex);
        }
    }
}
