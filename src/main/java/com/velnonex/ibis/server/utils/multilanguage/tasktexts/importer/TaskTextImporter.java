/*
 * Rewrites a task module's stored texts with imported translations. It streams the newest
 * input-mapping XSL and the module's property file through StAX readers and writers, replacing
 * label, tooltip, error-text, heading and response-HTML texts with the new values from the
 * translation data. call drives the work: it translates the XSL first, then the property file,
 * whose ValidatePredicates and HelpPredicates texts are themselves XML and are fed back through
 * translateXMLFile. Each start element goes to translateControl, which rebuilds known controls and
 * hands their label attributes to translateAttributes, while HelpPredicate elements are buffered
 * and their ResponseHtml texts replaced per language. Two instance flags, gathered across all
 * these passes, decide at the end whether the module is saved and what the returned report says.
 */
package com.velnonex.ibis.server.utils.multilanguage.tasktexts.importer;

import com.ctc.wstx.evt.CompactStartElement;
import com.ctc.wstx.stax.WstxEventFactory;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.server.utils.multilanguage.LabelDefinition;
import com.velnonex.ibis.server.utils.multilanguage.LabelExportImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.LabelHelper;
import com.velnonex.ibis.server.utils.multilanguage.LabelValue;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.Helper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.XMLEvent;

/**
 * Does one import for one module per instance. moduleIsChanged and allLabelsTranslated are set
 * during call and never reset, so a second call on the same object starts from the values left by
 * the first.
 */
public class TaskTextImporter implements Callable
{
   static final IBISTracer Tracer = IBISTracer.getTracer( TaskTextImporter.class.getName() + " (LABELS)");

   /**
    * When true, addEvent flushes and logs the whole output buffer after every event, so each dump
    * repeats all earlier output.
    */
   boolean fullStreamDebug = false;

   /**
    * Set by translateAttributes and by the HelpPredicate branch of translateControl when a
    * translation entry has changes; call saves the module only if it is true.
    */
   boolean moduleIsChanged = false;
   /**
    * Cleared when a definition's old-values key has no entry in the translation data at all; an
    * entry that exists but has no changes leaves it set. It only drives the 0/1 value in the
    * report.
    */
   boolean allLabelsTranslated = true;

   String taskModuleName;
   String taskModuleOwner;
   String auditLogUser;

   /**
    * Translation entries are looked up by each label definition's old-values key, and the entry's
    * hasChanges decides between writing new values and keeping the old ones.
    */
   LabelExportImportHandler.ImportData translations;
   
   /**
    * The factories are static and shared by every importer instance; they are configured once in
    * the static block below.
    */
   static WstxInputFactory xmlInputFactory;
   static WstxOutputFactory xmlOutputFactory;
   static XMLEventFactory xmlEventFactory = new WstxEventFactory ();

   static
   {
      xmlInputFactory = new WstxInputFactory ();
      xmlOutputFactory = new WstxOutputFactory ();
      xmlInputFactory.configureForSpeed ();
      // Namespace awareness is turned off, so the element and attribute names compared below are
      // the names as parsed without namespace processing.
      xmlInputFactory.setProperty (WstxInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE.booleanValue ());
      // external entities are never resolved
      xmlInputFactory.setProperty (WstxInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      xmlOutputFactory.configureForSpeed ();
   }

   /**
    * Only stores the arguments; nothing is read or written until call.
    */
   public TaskTextImporter(String taskModuleName, String taskModuleOwner,
         String auditLogUser, LabelExportImportHandler.ImportData translations)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("TaskTextImporter - taskModuleName:" + taskModuleName + " taskModuleOwner:" + taskModuleOwner + " auditLogUser:" + auditLogUser);
      
      this.taskModuleName = taskModuleName;
      this.taskModuleOwner = taskModuleOwner;
      this.auditLogUser = auditLogUser;
      this.translations = translations;
   }


   /**
    * Runs the import and returns a small XML report. Any exception is logged with module, owner
    * and user and then rethrown, so no report is produced on failure.
    */
   @Override
   public String call () throws Exception
   {
      try
      {
         if (Tracer.isDebugEnabled())
            Tracer.debug("TaskTextImporter - translate:");
         
         // Only label, tooltip and error-text attributes are translated in the XSL; headings and
         // response HTML are handled in the property texts instead. A null XSL gives null here.
         byte [] newsInputMappingXSL = translateXMLFile(
               Helper.getNewestTaskInputMappingXSL(taskModuleName),
               true/*handleLabelAttr*/, true/*handleTooltipAttr*/, true/*handleErrorTextAttr*/, false/*handleHeadingAttr*/, false/*handleResponseHtmlAttr*/);
               
         byte [] propertyFile = Helper.getModuleProperties(taskModuleName);
         // Runs after the XSL pass and shares its flags, so a change found in either pass makes
         // moduleIsChanged true.
         StringReader taskModuleProperties = translatePropertyFile(propertyFile);
         
         // Both results are passed even when only one of them changed; either is null when the
         // helper returned no file.
         if (moduleIsChanged)
         {
            Helper.updateTaskModule(taskModuleName, taskModuleOwner, 
                  newsInputMappingXSL, taskModuleProperties, auditLogUser, null);
         }
         else
         {
            if (Tracer.isDebugEnabled())
               Tracer.debug("TaskTextImporter - taskModule " + taskModuleName + " has no changes.");
         }
      }
      catch (Exception ex)
      {
         Tracer.error("TaskTextImporter - taskModuleName:" + taskModuleName + " taskModuleOwner:" + taskModuleOwner + " auditLogUser:" + auditLogUser, ex);
         throw ex;
      }
      
      if (Tracer.isDebugEnabled())
         Tracer.debug("TaskTextImporter - translate taskmodule:" + taskModuleName + " DONE. isChanged:"
               + moduleIsChanged);
      
      // The count attribute is a flag, not a count: '0' when every looked-up definition had a
      // translation entry, '1' when at least one was missing, however many there were.
      return "<importReport module='" + taskModuleName + "'><unchanged_labels count=" + (allLabelsTranslated?"'0'":"'1'") + "/></importReport>";
   }
   
   /**
    * Every output event goes through here so the optional full-stream debugging sees it; boas must
    * be the buffer that the given writer writes to.
    */
   void addEvent(XMLEvent event, XMLEventWriter xmlEventWriter, ByteArrayOutputStream boas) throws XMLStreamException
   {
      xmlEventWriter.add(event);
      
      if (fullStreamDebug)
      {
         // The writer buffers its output, so without this flush the dump would miss the most
         // recent events.
         xmlEventWriter.flush();
         Tracer.debug("\nLABELS\nLABELS" );
         Tracer.debugEachLine(new String(boas.toByteArray()));
      }
   }
   
   /**
    * @return  the translated XML file or null if no file is given
    * @throws XMLStreamException
    * @throws IOException 
    */
   private byte[] translateXMLFile(byte [] xmlFile,
                                   boolean handleLabelAttr, boolean handleTooltipAttr, boolean handleErrorTextAttr, 
                                   boolean handleHeadingAttr, boolean handleResponseHtmlAttr) throws XMLStreamException, IOException
   {
      if (xmlFile == null)
      {
         return null;
      }
      
      if (Tracer.isDebugEnabled())
         Tracer.debug("\n\nesTaskTextImporter - translateXMLFile:");

      ByteArrayOutputStream boas = new ByteArrayOutputStream();
         
      // A fresh writer and reader over in-memory bytes are made per call. This lets
      // translatePropertyFile call this method for nested XML while its own reader and writer are
      // still open.
      XMLEventWriter xmlEventWriter = xmlOutputFactory.createXMLEventWriter (boas, "UTF-8");
      XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(xmlFile));

      XMLEvent event = null;
      
      
      while (xmlEventReader.hasNext())
      {
         event = xmlEventReader.nextEvent();
         // translateControl writes the start element itself and may read further events from the
         // same reader, so nothing is copied here and the loop simply continues.
         if (event.getEventType () == XMLEvent.START_ELEMENT)
         {
            translateControl(((CompactStartElement)event).getName().getLocalPart(), event, xmlEventReader, xmlEventWriter, 
                  boas, handleLabelAttr, handleTooltipAttr, handleErrorTextAttr, handleHeadingAttr, handleResponseHtmlAttr);
            continue;
         }
         else
         {
            addEvent(event, xmlEventWriter, boas);
         }
      }
      // Flushed before the buffer is read so that no written event is left inside the writer.
      xmlEventWriter.flush();
         
      return boas.toByteArray();
   }
   
   /**
    * Translates the XML held as text in the properties "ValidatePredicates" and "HelpPredicates".
    * @param propertyFile
    * @return the translated property file or null if no file is given
    * @throws XMLStreamException
    * @throws IOException
    */
   private StringReader translatePropertyFile(byte[] propertyFile) throws XMLStreamException, IOException
   {
      if (propertyFile == null)
      {
         return null;
      }
      
      ByteArrayOutputStream boas = new ByteArrayOutputStream();
         
      XMLEventWriter xmlEventWriter = xmlOutputFactory.createXMLEventWriter (boas, "UTF-8");
      XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(propertyFile));

      XMLEvent event = null;
      
      while (xmlEventReader.hasNext())
      {
         event = xmlEventReader.nextEvent();
         // Only Property start elements are inspected. Every other event, including the Property
         // end tag when its text was not replaced, is copied by the else branch.
         if (event.getEventType () == XMLEvent.START_ELEMENT
            && "Property".equals(((CompactStartElement)event).getName().getLocalPart()))
         {
            // The start tag is written first so that any replaced text written below ends up
            // inside it.
            addEvent(event, xmlEventWriter, boas);
            Iterator labelAttributeIterator = ((CompactStartElement)event).getAttributes();
            while (labelAttributeIterator.hasNext())
            {
               Attribute attribute = (Attribute)labelAttributeIterator.next();
               // Only the name attribute selects a property. Values other than the two handled
               // ones leave the following events to the outer loop.
               if (attribute.getName().getLocalPart().equals("name"))
               {
                  String attrValue = attribute.getValue();
                  if (attrValue == null)
                  {
                     continue;
                  }
                  else if (attrValue.equals("ValidatePredicates" ))
                  {
                     // the property text is XML whose headings and response texts get translated
                     event = xmlEventReader.peek();
                     // Peeking leaves the event in the reader, so a property whose content does
                     // not start with text is handled by the outer loop.
                     if (event.getEventType () == XMLEvent.CHARACTERS || event.getEventType () == XMLEvent.CDATA)
                     {
                        // the text may come in several text and CDATA events
                        StringBuilder policyText = new StringBuilder();
                        // Adjacent events are joined into one document, for example the text abc
                        // followed by a CDATA section def gives abcdef.
                        while (event.getEventType () == XMLEvent.CHARACTERS || event.getEventType () == XMLEvent.CDATA)
                        {
                           policyText.append(((Characters)xmlEventReader.nextEvent()).getData());
                           event = xmlEventReader.peek();
                        }
                        String policyAttachment = policyText.toString();
                        if (policyAttachment != null)
                        {
                           // The nested pass only handles heading and responseHtml, and it sets
                           // the same instance flags as the XSL pass.
                           byte[] newPolicyAttachment = translateXMLFile(
                                 policyAttachment.getBytes("UTF-8"),false/*handleLabelAttr*/, 
                                 false/*handleTooltipAttr*/, false/*handleErrorTextAttr*/, 
                                 true/*handleHeadingAttr*/, true/*handleResponseHtmlAttr*/);
                           
                           // The translated document is written back as one text event, which the
                           // writer escapes, so it stays the property's text instead of becoming
                           // child elements.
                           addEvent(xmlEventFactory.createCharacters(new String(newPolicyAttachment, "UTF-8")), xmlEventWriter, boas);
                           
                           // skip the rest of the property and write </Property>
                           Helper.streamToEndTag(xmlEventReader, "Property", null);
                           addEvent(xmlEventFactory.createEndElement("","", "Property"), xmlEventWriter, boas);
                        }
                     }
                  }
                  else if (attrValue.equals("HelpPredicates"))
                  {
                     // the property text is XML of HelpPredicate elements whose headings get translated
                     XMLEvent helpPredicatesEvent = xmlEventReader.peek();
                     // Same peeking as for ValidatePredicates: when the property does not start
                     // with text, nothing is read here.
                     if (helpPredicatesEvent.getEventType () == XMLEvent.CHARACTERS || helpPredicatesEvent.getEventType () == XMLEvent.CDATA)
                     {
                        StringBuilder helpText = new StringBuilder();
                        while (helpPredicatesEvent.getEventType () == XMLEvent.CHARACTERS || helpPredicatesEvent.getEventType () == XMLEvent.CDATA)
                        {
                           helpText.append(((Characters)xmlEventReader.nextEvent()).getData());
                           helpPredicatesEvent = xmlEventReader.peek();
                        }
                        String helpPredicates = helpText.toString();
                        if (helpPredicates != null)
                        {
                           // texts this short hold no help predicate
                           if (helpPredicates.length() > 39)
                           {
                              // Only headings are translated as attributes here; the ResponseHtml
                              // texts inside HelpPredicate elements are replaced by the
                              // HelpPredicate branch of translateControl during this same nested
                              // pass.
                              byte[] newHelpPredicates = translateXMLFile(
                                    helpPredicates.getBytes("UTF-8"),false/*handleLabelAttr*/, 
                                    false/*handleTooltipAttr*/, false/*handleErrorTextAttr*/, 
                                    true/*handleHeadingAttr*/, false/*handleResponseHtmlAttr*/); 
                              
                              addEvent(xmlEventFactory.createCharacters(new String(newHelpPredicates, "UTF-8")), xmlEventWriter, boas);
                              // skip the rest of the property and write </Property>
                              Helper.streamToEndTag(xmlEventReader, "Property", null);
                              addEvent(xmlEventFactory.createEndElement("","", "Property"), xmlEventWriter, boas);
                           }
                        }
                     }
                  }
               }
            }
            // The loop moves on whether or not the text was replaced; any events not consumed
            // above arrive through the else branch next.
            continue;
         }
         else
         {
            addEvent(event, xmlEventWriter, boas);
         }
      }
      xmlEventWriter.flush();
         
      // Returned as a reader over the UTF-8 decoded output, which is the form in which
      // updateTaskModule receives the properties.
      return new StringReader(boas.toString("UTF-8"));
   }

   /**
    * Handles one start element that has already been read, in one of three ways. Known controls
    * are rebuilt with translated label attributes, HelpPredicate elements are buffered and their
    * ResponseHtml texts replaced, and any other start element is copied unchanged. For known
    * controls the call returns at the next start or end tag and leaves the rest to the caller's
    * loop.
    */
   private void translateControl(String controlName, XMLEvent event, XMLEventReader xmlEventReader, XMLEventWriter xmlEventWriter, 
         ByteArrayOutputStream boas, boolean handleLabelAttr, boolean handleTooltipAttr, boolean handleErrorTextAttr, 
         boolean handleHeadingAttr, boolean handleResponseHtmlAttr) throws XMLStreamException, IOException
   {
      // Names ending in PolicyAttachment, MessagePredicate or HelpPredicates match by suffix and
      // the others match exactly. A name ending in HelpPredicates does not end in HelpPredicate,
      // so this branch and the next do not overlap.
      if ("Label".equals(controlName)
         || "TextField".equals(controlName)
         || "CheckBox".equals(controlName)
         || "ComboBox".equals(controlName)
         || "Item".equals(controlName)
         || "Button".equals(controlName)
         || "RadioButton".equals(controlName)
         || controlName.endsWith("PolicyAttachment") 
         || controlName.endsWith("MessagePredicate") 
         || controlName.endsWith("HelpPredicates")
         || controlName.equals("Entry")
         )
      {
         if (Tracer.isDebugEnabled())
            Tracer.debug("translate " + controlName);
         
         // A new start element holding only the local name is written instead of the original
         // event. The namespace declarations and label attributes added next must follow it before
         // any content, as an XMLEventWriter requires.
         addEvent(xmlEventFactory.createStartElement("", "", controlName), xmlEventWriter, boas);

         //addNamespaces.
         Iterator nsIterator = ((CompactStartElement) event).getNamespaces();
         while (nsIterator.hasNext())
         {
            Namespace ns = (Namespace)nsIterator.next();
            // Default declarations are recreated without a prefix and the others with their
            // prefix, so the original xmlns attributes are kept.
            if (ns.isDefaultNamespaceDeclaration())
            {
               addEvent(xmlEventFactory.createNamespace(ns.getNamespaceURI()), xmlEventWriter, boas);
            }
            else
            {
               addEvent(xmlEventFactory.createNamespace(ns.getPrefix(), ns.getNamespaceURI()), xmlEventWriter, boas);
            }
         }
         
         // The helper receives the original event, the writer, the event factory and the enabled
         // kinds. A null entry in the returned definition means that kind is skipped below.
         Helper.TaskControlLabelsDef oldDef = Helper.getLabelDefinitionForTaskModuleControl(event, controlName, taskModuleName, taskModuleOwner, 
               xmlEventWriter, xmlEventFactory, 
               handleLabelAttr, handleTooltipAttr, 
               handleErrorTextAttr, handleHeadingAttr, handleResponseHtmlAttr);

         // Each kind is written only when it is enabled for this pass and present on the control,
         // in the fixed order label, tooltip, errorText, heading, responseHtml.
         if (handleLabelAttr && oldDef.labelsDef != null)
         {
            translateAttributes("label", oldDef.labelsDef, xmlEventWriter, boas);
         }
         if (handleTooltipAttr && oldDef.tooltipsDef != null)
         {
            translateAttributes("tooltip", oldDef.tooltipsDef, xmlEventWriter, boas);
         }
         if (handleErrorTextAttr && oldDef.errortextDef != null)
         {
            translateAttributes("errorText", oldDef.errortextDef, xmlEventWriter, boas);
         }
         if (handleHeadingAttr && oldDef.headingDef != null)
         {
            translateAttributes("heading", oldDef.headingDef, xmlEventWriter, boas);
         }
         if (handleResponseHtmlAttr && oldDef.responseHtmlDef != null)
         {
            translateAttributes("responseHtml", oldDef.responseHtmlDef, xmlEventWriter, boas);
         }

         // Copies the control's content up to the next tag. An end tag is written and ends the
         // call; a nested start tag goes to a recursive call and this call then returns, so later
         // siblings and the parent's end tag are handled by the caller's loop.
         while (xmlEventReader.hasNext())
         {
            event = xmlEventReader.nextEvent();
            
            if (event.getEventType() == XMLEvent.END_ELEMENT)
            {
               addEvent(event, xmlEventWriter, boas);
               return;
            }
            else if (event.getEventType () == XMLEvent.START_ELEMENT)
            {
               translateControl(((CompactStartElement)event).getName().getLocalPart(),
                     event, xmlEventReader, xmlEventWriter, boas, handleLabelAttr, handleTooltipAttr, 
                     handleErrorTextAttr, handleHeadingAttr, handleResponseHtmlAttr);
               return;
            }
            // Text, comments and other events that are not tags are copied as they are.
            addEvent(event, xmlEventWriter, boas);
         }
         // Reached only when the input ends inside the control.
         return;
      }
      else if (controlName.endsWith("HelpPredicate"))
      {
         // the HelpPredicate is buffered; its ResponseHtml elements carry a language attribute
         // and get the translated text of that language
         
         ByteArrayOutputStream oldHelpPredicate_boas = new ByteArrayOutputStream();
         // A separate writer with its own buffer collects the unchanged HelpPredicate, beginning
         // with its start tag, so it can later be written out as it is or replayed with new texts.
         XMLEventWriter tmp_xmlEventWriter = xmlOutputFactory.createXMLEventWriter (oldHelpPredicate_boas, "UTF-8");
         tmp_xmlEventWriter.add(event);
         
         // The helper is given the main reader and the temporary writer. The buffer it fills is
         // what gets replayed or copied below, and the returned definition's old-values key finds
         // the translation entry.
         LabelHelper.LabelDefinitionImpl helpPredicateOLDLabelDef = Helper.getLabelDefinitionForHelpPredicate(xmlEventReader, tmp_xmlEventWriter, taskModuleOwner, taskModuleName);
         // Only an entry that exists and has changes leads to a rewrite; otherwise the buffered
         // original is copied byte for byte.
         if (translations.labels.containsKey(helpPredicateOLDLabelDef.getOldValuesKey()) && 
               translations.labels.get(helpPredicateOLDLabelDef.getOldValuesKey()).hasChanges())
         {
            moduleIsChanged = true;

            // Re-parses the buffered bytes. The first loop drops the start-document event that a
            // new reader reports and stops once the HelpPredicate start tag has been written.
            XMLEventReader tmp_xmlEventReader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(oldHelpPredicate_boas.toByteArray()));
            //HelpPredicate
            while (tmp_xmlEventReader.hasNext())
            {
               event = tmp_xmlEventReader.nextEvent();
               if (event.getEventType () == XMLEvent.START_ELEMENT
                  && ((CompactStartElement)event).getName().getLocalPart().endsWith("HelpPredicate"))
               {
                  addEvent(event, xmlEventWriter, boas);
                  break;
               }
            }
            // Copies the buffered events to the main writer until the HelpPredicate end tag,
            // replacing text only inside ResponseHtml elements.
            while (tmp_xmlEventReader.hasNext())
            {
               event = tmp_xmlEventReader.nextEvent();
               addEvent(event, xmlEventWriter, boas);
               //ResponseHtml language="en" / ResponseHtml language="de" 
               if (event.getEventType () == XMLEvent.START_ELEMENT
                  && ((CompactStartElement)event).getName().getLocalPart().endsWith("ResponseHtml"))
               {
                  // The locale is taken from the first attribute whose name ends in language, for
                  // example en from language="en". It stays null when there is no such attribute.
                  String locale = null;
                  Iterator attributeIterator = ((CompactStartElement)event).getAttributes();
                  while (attributeIterator.hasNext())
                  {
                     Attribute attribute = (Attribute)attributeIterator.next();
                     if (attribute.getName().getLocalPart().endsWith("language"))
                     {
                        locale = attribute.getValue();
                        break;
                     }
                  }
                  // Only the first non-empty text or CDATA event of each ResponseHtml is replaced,
                  // by the new value for its locale and in the same event kind. Later text events
                  // are copied. Example: a CDATA Hello under language="de" becomes a CDATA holding
                  // the entry's de value.
                  boolean translationIsAlreadyStreamedOut = false;
                  while (tmp_xmlEventReader.hasNext())
                  {
                     event = tmp_xmlEventReader.nextEvent();
                     if ( (event.getEventType () == XMLEvent.CHARACTERS || event.getEventType()== XMLEvent.CDATA)
                           && !translationIsAlreadyStreamedOut)
                     {
                        LabelDefinition helpPredicateNEWLabelDef = 
                           translations.labels.get(helpPredicateOLDLabelDef.getOldValuesKey());
                        if (event.getEventType () == XMLEvent.CHARACTERS 
                              && StringUtil.isSet(((Characters)event).getData()))
                        {
                           addEvent(xmlEventFactory.createCharacters(
                                 helpPredicateNEWLabelDef.getLabelValue(locale).getNewValue()), xmlEventWriter, boas);
                           translationIsAlreadyStreamedOut = true;
                        }
                        if (event.getEventType()== XMLEvent.CDATA
                              && StringUtil.isSet(((Characters)event).getData()))
                        {
                           addEvent(xmlEventFactory.createCData(
                                 helpPredicateNEWLabelDef.getLabelValue(locale).getNewValue()), xmlEventWriter, boas);
                           
                           translationIsAlreadyStreamedOut = true;
                        }
                     }
                     else
                     {
                        addEvent(event, xmlEventWriter, boas);
                     }
                     // The ResponseHtml end tag has already been copied by the else branch; this
                     // check only ends the inner loop.
                     if (event.getEventType() == XMLEvent.END_ELEMENT
                        && ((EndElement)event).getName().getLocalPart().endsWith("ResponseHtml"))
                     {
                        break;
                     }
                  }
               }
               // Checked after each event of the outer replay and after each ResponseHtml, so the
               // copied HelpPredicate end tag stops the replay.
               if (event.getEventType() == XMLEvent.END_ELEMENT
                     && ((EndElement)event).getName().getLocalPart().endsWith("HelpPredicate"))
               {
                  break;
               }
            }
         }
         else
         {
            // Only a missing entry counts as untranslated; an entry without changes does not.
            if (!translations.labels.containsKey(helpPredicateOLDLabelDef.getOldValuesKey()))
            {
               allLabelsTranslated = false;
            }
            
            // The buffered bytes go straight into boas and bypass the main writer, so the writer
            // is flushed first; otherwise its pending output would land after the HelpPredicate.
            xmlEventWriter.flush();
            oldHelpPredicate_boas.writeTo(boas);
         }
         return;
      }
      else
      {
         // Any other start element is copied with its attributes unchanged, and its content
         // arrives through the caller's loop.
         addEvent(event, xmlEventWriter, boas);
      }
   }

   /**
    * translate attribute for LabelAttributes:
    * label, tooltip, errortext, heading, responseHtml
    */
   private void translateAttributes(String attrName, LabelHelper.LabelDefinitionImpl labelDef, 
         XMLEventWriter xmlEventWriter, ByteArrayOutputStream boas) throws XMLStreamException
   {
      // With a changed entry, the new values are written: the default value as attrName and each
      // locale as attrName.locale. Without an entry, or with an entry that has no changes, the old
      // values from labelDef are written, so the attribute stays as it was.
      if (translations.labels != null && translations.labels.containsKey(labelDef.getOldValuesKey())
            && translations.labels.get(labelDef.getOldValuesKey()).hasChanges())
      {
         moduleIsChanged = true;

         LabelDefinition translation = translations.labels.get(labelDef.getOldValuesKey());

         LabelValue labelValue = translation.getDefaultLabelValue();
         if (labelValue != null)
         {
            // An unset new default value writes no attribute, which removes the default text; the
            // debug line only reports this as DELETE.
            if (StringUtil.isSet(labelValue.getNewValue()))
            {
               addEvent(xmlEventFactory.createAttribute(attrName, labelValue.getNewValue()), xmlEventWriter, boas);
               if (Tracer.isDebugEnabled())
                  if (labelDef.getDefaultLabelValue() != null
                        && StringUtil.isSet(labelDef.getDefaultLabelValue().getOldValue()))
                  {
                     if (!labelDef.getDefaultLabelValue()
                           .getOldValue().equals(labelValue.getNewValue()))
                        Tracer.debug("UPDATE " + attrName + " oldValue=" + labelDef.getDefaultLabelValue()
                              .getOldValue() + " newValue=" + labelValue.getNewValue());
                  }
                  else
                  {
                     Tracer.debug("CREATE " + attrName + " newValue=" + labelValue.getNewValue());
                  }
            }
            else
            {
               if (Tracer.isDebugEnabled())
                  if (labelDef.getDefaultLabelValue() != null
                          && StringUtil.isSet(labelDef.getDefaultLabelValue().getOldValue()))
                     Tracer.debug("DELETE " + attrName + " oldValue=" + labelDef.getDefaultLabelValue().getOldValue());
            }
         }
         
         // Locales come from the translation entry, not from the old definition, so a locale that
         // exists only in the old definition is not written in this branch.
         for (String locale : translation.getLableValues().keySet())
         {
            labelValue = translation.getLableValues().get(locale);
            if (labelValue != null)
            {
               if (StringUtil.isSet(labelValue.getNewValue()))
               {
                  // Example: attrName tooltip with locale fr gives the attribute tooltip.fr.
                  addEvent(xmlEventFactory.createAttribute(attrName + "." + locale, labelValue.getNewValue()), xmlEventWriter, boas);
                  if (Tracer.isDebugEnabled())
                     if (labelDef.getLabelValue(locale) != null
                           && StringUtil.isSet(labelDef.getLabelValue(locale).getOldValue()))
                     {
                        if (!labelDef.getLabelValue(locale)
                              .getOldValue().equals(labelValue.getNewValue()))
                           Tracer.debug("UPDATE " + attrName + "." + locale + " oldValue=" + labelValue.getOldValue() + " newValue=" + labelValue.getNewValue());
                     }
                     else
                     {
                        Tracer.debug("CREATE " + attrName + "." + locale + " newValue=" + labelValue.getNewValue());
                     }
               }
               else
               {
                  if (Tracer.isDebugEnabled())
                     if (labelDef.getLabelValue(locale) != null
                             && StringUtil.isSet(labelDef.getLabelValue(locale).getOldValue()))
                        Tracer.debug("DELETE " + attrName + "." + locale + " oldValue=" + labelDef.getLabelValue(locale).getOldValue());
               }
            }
         }
      }
      else
      {
         // This branch is also reached when translations.labels is null; the report flag is
         // cleared only then or when the key has no entry.
         if (translations.labels == null || !translations.labels.containsKey(labelDef.getOldValuesKey()))
         {
            allLabelsTranslated = false;
         }
         // Old values are written only when they are set, so an unset old value produces no
         // attribute.
         if (labelDef.getDefaultLabelValue() != null
               && StringUtil.isSet(labelDef.getDefaultLabelValue().getOldValue()))
         {
            addEvent(xmlEventFactory.createAttribute(attrName, labelDef.getDefaultLabelValue().getOldValue()), xmlEventWriter, boas);
         }
         
         // The old locale map is checked for null before its set values are written as
         // attrName.locale attributes.
         if (labelDef.getLableValues() != null)
         {
            for (String locale : labelDef.getLableValues().keySet())
            {
               if (StringUtil.isSet(labelDef.getLableValues().get(locale).getOldValue()))
               {
                  addEvent(xmlEventFactory.createAttribute(attrName + "." + locale, labelDef.getLableValues().get(locale).getOldValue()), xmlEventWriter, boas);
               }
            }
         }
      }
   }
}
