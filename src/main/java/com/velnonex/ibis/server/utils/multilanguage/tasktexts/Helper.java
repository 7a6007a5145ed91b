/*
 * Supports the extraction and re-import of per-language texts for task modules. The static methods
 * read a module's stored input-mapping XSL and its property document through the model data
 * facade, and write an updated stylesheet and property file back before re-uploading the module
 * XML with a checkin comment. The StAX helpers sort a control's text attributes into
 * LabelDefinitionImpl objects keyed by the language suffix after the attribute's last dot, and
 * copy every other attribute to an optional writer. getLabelDefinitionForHelpPredicate and
 * streamToEndTag consume events from a reader and echo each one to the writer when one is given.
 * The only shared state is the static tracer.
 */
package com.velnonex.ibis.server.utils.multilanguage.tasktexts;

import com.ctc.wstx.evt.CompactStartElement;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.utils.multilanguage.LabelHelper.LabelDefinitionImpl;
import com.velnonex.ibis.server.utils.multilanguage.LabelHelper.LabelValueImpl;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.XMLEvent;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class Helper
{
  /**
   * The " (LABELS)" suffix on the class name gives these messages their own tracer name.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(Helper.class.getName() + " (LABELS)");

  /**
   * Property key that holds the input-mapping stylesheet; getNewestTaskInputMappingXSL reads it
   * and updateTaskModule overwrites it.
   */
  private static final String INPUT_PROPERTY = "xsl.input";



  /**
   * Returns the text after the last dot, or "" for the default language. For example, "label.de"
   * gives "de", "tooltip" has no dot and gives "", and "x.label" gives "label", which is then
   * reset to "". The length of the suffix is not checked, so "label.de_CH" gives "de_CH". A null
   * argument throws.
   */
  public static String get2DigitLanguage(String attributeNameMayWithPrefix)
  {
    String twoDigitLanguage = "";

    // crop everything before the . (if available)
    if(attributeNameMayWithPrefix.contains("."))
    {
      // lastIndexOf keeps only the final segment, so "a.b.fr" yields "fr".
      twoDigitLanguage = attributeNameMayWithPrefix.substring(attributeNameMayWithPrefix.lastIndexOf(".") + 1);
    }

    // cropped default label, will be handled as default language
    if(twoDigitLanguage.startsWith("label"))
    {
      twoDigitLanguage = "";
    }

    return twoDigitLanguage;
  }

  /**
   * Returns null if the module has no properties or no xsl.input entry; otherwise returns the
   * stylesheet text encoded as UTF-8.
   */
  public static byte[] getNewestTaskInputMappingXSL(String taskModuleName) throws VelnonexException {
    if(Tracer.isDebugEnabled())
    {
      Tracer.debug("getNewestTaskInputMappingXSL - taskModuleName:" + taskModuleName + " inputMapping:");
    }

    ModuleName moduleName = new ModuleName(taskModuleName);
    IBISPropertyHandler moduleProperties = ServerComponentRegistry.getInstance().getDataFacade().
        getModelDataFacade().getModuleProperties(moduleName);

    if(moduleProperties == null)
    {
      return null;
    }

    String inputMappingXSLString = moduleProperties.getProperty(INPUT_PROPERTY);

    if(inputMappingXSLString == null)
    {
      return null;
    }
    else
    {
      return StringUtil.getBytesUTF8(inputMappingXSLString);
    }
  }

  /**
   * Saves the property file with the new stylesheet set under xsl.input first. It then fetches the
   * module XML, sets its checkin comment and uploads it again. Owners without a "group:" or
   * "user:" prefix skip all of this, and the method still logs DONE.
   */
  public static void updateTaskModule(String taskModuleName, String owner, byte[] newStyleSheet,
      StringReader newPropertyFile, String auditLogUser, String auditLogSuParentUser)
      throws VelnonexException {

    if(Tracer.isDebugEnabled())
    {
      Tracer.debug("Helper - updateTaskModule " + taskModuleName + " of owner " + owner + " - auditLogUser:"
          + auditLogUser);
    }

    try
    {
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("set new module property file of module " + taskModuleName + " of owner " + owner);
      }
      String fileTypeUserModule = null;
      // The owner prefix chooses the upload file type, and only these two prefixes lead to any
      // write.
      if(owner.startsWith("group:") || owner.startsWith("user:"))
      {
        if(owner.startsWith("group:"))
        {
          // For example, owner "group:sales" gives the file type "user_module_group_sales".
          fileTypeUserModule = "user_module_group_" + owner.substring("group:".length());
        }
        else
        {
          // Every "user:" owner maps to the same type; the text after the colon is not used.
          fileTypeUserModule = "user_module";
        }
        // The handler is built from the supplied property text, and setProperty then adds or
        // replaces the xsl.input entry with the stylesheet decoded in the server encoding.
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(newPropertyFile);
        propertyHandler.setProperty(new XMLDocumentProperty(INPUT_PROPERTY, new String(newStyleSheet,
            ServerConfiguration.getServerEncoding())));
        ModuleName moduleName = new ModuleName(taskModuleName);
        ModelDataFacade facade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        facade.setModuleProperties(moduleName, propertyHandler);

        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("get module file of module " + taskModuleName);
        }
        // The module is fetched with the "Edit_Module" action on behalf of the audit users, and
        // the returned XML string is parsed into a dom4j document.
        Document moduleFile = XmlUtil.getDocument(new StringReader(IBISController.getInstance().getObject(
            auditLogSuParentUser, auditLogUser, taskModuleName, "Edit_Module")));

        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("create new module version of module " + taskModuleName + " of owner " + owner);
        }
        // The first CheckinComment anywhere in the document is overwritten. If none exists, one is
        // added under the first Module element. If neither exists, ele is null and addElement
        // throws, and the catch below turns that into a VelnonexException.
        Node checkInComment = moduleFile.selectSingleNode("//CheckinComment");
        if(checkInComment != null)
        {
          checkInComment.setText("DefaultCommitCommentLabelImport");
        }
        else
        {
          Element ele = (Element) moduleFile.selectSingleNode("//Module");
          ele.addElement("CheckinComment").setText("DefaultCommitCommentLabelImport");
        }
        // Uploads the edited XML as "<taskModuleName>.xml" under the file type chosen above,
        // encoded in the server encoding.
        IBISController.getInstance().uploadFile(auditLogSuParentUser, auditLogUser, null, null,
            taskModuleName + ".xml", fileTypeUserModule, moduleFile.asXML().getBytes(ServerConfiguration.getServerEncoding()));
      }

      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("Helper - updateTaskModule " + taskModuleName + " DONE.");
      }
    }
    catch(Throwable t)
    {
      Tracer.error(t);
      // Any Throwable, including errors, is logged and rethrown as VelnonexException with only its
      // message.
      throw new VelnonexException(t.getMessage());
    }
  }

  /**
   * Serializes the whole property document of the module to bytes, or returns null if the module
   * has no properties.
   */
  public static byte[] getModuleProperties(String moduleName) throws VelnonexException {
    Tracer.debug("getModuleProperties - moduleName:" + moduleName);
    ModelDataFacade facade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    ModuleName name = new ModuleName(moduleName);
    IBISPropertyHandler moduleProperties = facade.getModuleProperties(name);

    if(moduleProperties == null)
    {
      return null;
    }
    else
    {
      return XmlUtil.documentToByteArray(moduleProperties.getDocument());
    }
  }

  /**
   * Holds one definition per kind of text found on a control. A field stays null when the control
   * has no matching attribute with a set value.
   */
  public static class TaskControlLabelsDef
  {
    public LabelDefinitionImpl labelsDef = null;
    public LabelDefinitionImpl tooltipsDef = null;
    public LabelDefinitionImpl errortextDef = null;
    public LabelDefinitionImpl headingDef = null;
    public LabelDefinitionImpl responseHtmlDef = null;
  }

  /**
   * The event must be a Woodstox CompactStartElement, or the cast throws. Each attribute goes to
   * the first branch whose flag and name test pass. label, errorText and tooltip are matched by
   * prefix, while heading and responseHtml are matched anywhere in the name. Matched attributes
   * are only collected and not copied. Attributes that do not match, including text attributes
   * whose value is not set, are copied to the writer. For example, with label="OK", label.de="Ok"
   * and id="x", labelsDef gets default "OK" and de "Ok", and only id is written.
   */
  public static TaskControlLabelsDef getLabelDefinitionForTaskModuleControl(XMLEvent event, String controlType,
      String taskModuleName, String taskModuleOwner, XMLEventWriter streamWriter, XMLEventFactory xmlEventFactory,
      boolean handleLabelAttr, boolean handleTooltipAttr, boolean handleErrorTextAttr, boolean handleHeadingAttr,
      boolean handleResponseHtmlAttr)
      throws XMLStreamException
  {
    TaskControlLabelsDef taskControlLabelsDef = new TaskControlLabelsDef();

    // the label attributes
    Iterator labelAttributeIterator = ((CompactStartElement) event).getAttributes();
    while(labelAttributeIterator.hasNext())
    {
      Attribute attribute = (Attribute) labelAttributeIterator.next();
      String attrName = attribute.getName().getLocalPart();

      if(handleLabelAttr && attrName.startsWith(TaskConstants.ATTR_label) && StringUtil.isSet(attribute.getValue()))
      {
        String controlTypeExport = controlType;
        // Entry controls are exported under the client-generator type, and every other control
        // type is exported under its own name.
        if(controlType.equals(TaskConstants.ELEMENT_Entry))
        {
          controlTypeExport = TaskConstants.EXPORT_GC_I18N_ENTRY;
        }
        // Each definition is created on the first matching attribute, with an empty default value,
        // so later language variants add to the same object.
        if(taskControlLabelsDef.labelsDef == null)
        {
          taskControlLabelsDef.labelsDef = new LabelDefinitionImpl(taskModuleOwner, taskModuleName, controlTypeExport,
              new LabelValueImpl("", ""));
        }
        // A bare "label" sets the default value, while "label.fr" adds a value for "fr".
        String locale = get2DigitLanguage(attribute.getName().getLocalPart());
        if(!(locale.isEmpty()))
        {
          taskControlLabelsDef.labelsDef.addLableValue(new LabelValueImpl(attribute.getValue(), attribute.getValue()),
              locale);
        }
        else
        {
          taskControlLabelsDef.labelsDef.setDefaultLabelValue(new LabelValueImpl(attribute.getValue(), attribute
              .getValue()));
        }
      }
      else if(handleErrorTextAttr && attrName.startsWith(TaskConstants.ATTR_errorText) && StringUtil.isSet(attribute.getValue()))
      {
        // error texts
        if(taskControlLabelsDef.errortextDef == null)
        {
          // Error texts are exported with the ErrorMessage type.
          taskControlLabelsDef.errortextDef = new LabelDefinitionImpl(taskModuleOwner, taskModuleName,
              TaskConstants.EXPORT_ERRORMESAGE, new LabelValueImpl("", ""));
        }
        String locale = get2DigitLanguage(attribute.getName().getLocalPart());
        if(locale.length() > 0)
        {
          taskControlLabelsDef.errortextDef.addLableValue(new LabelValueImpl(attribute.getValue(), attribute.getValue()),
              locale);
        }
        else
        {
          taskControlLabelsDef.errortextDef.setDefaultLabelValue(new LabelValueImpl(attribute.getValue(), attribute
              .getValue()));
        }
      }
      else if(handleTooltipAttr && attrName.startsWith(TaskConstants.ATTR_tooltip) && StringUtil.isSet(attribute.getValue()))
      {
        // tooltips
        if(taskControlLabelsDef.tooltipsDef == null)
        {
          taskControlLabelsDef.tooltipsDef = new LabelDefinitionImpl(taskModuleOwner, taskModuleName,
              TaskConstants.EXPORT_TOOLTIP, new LabelValueImpl("", ""));
        }
        String locale = get2DigitLanguage(attribute.getName().getLocalPart());
        if(locale.length() > 0)
        {
          taskControlLabelsDef.tooltipsDef.addLableValue(new LabelValueImpl(attribute.getValue(), attribute.getValue()),
              locale);
        }
        else
        {
          taskControlLabelsDef.tooltipsDef.setDefaultLabelValue(new LabelValueImpl(attribute.getValue(), attribute
              .getValue()));
        }
      }
      else if(handleHeadingAttr && attrName.contains(TaskConstants.ATTR_heading) && StringUtil.isSet(attribute.getValue()))
      {
        // heading
        String controlTypeExport;
        // Heading attributes on elements whose name ends in HelpPredicates export as help-message
        // headings; all others export as error-message headings.
        if(controlType.endsWith(TaskConstants.ELEMENT_HelpPredicates))
        {
          controlTypeExport = TaskConstants.EXPORT_HELPPREDICATES_HEADDING;
        }
        else
        {
          controlTypeExport = TaskConstants.EXPORT_POLICYATTACHMENT_HEADDING;
        }
        if(taskControlLabelsDef.headingDef == null)
        {
          taskControlLabelsDef.headingDef = new LabelDefinitionImpl(taskModuleOwner, taskModuleName, controlTypeExport,
              new LabelValueImpl("", ""));
        }
        String locale = get2DigitLanguage(attribute.getName().getLocalPart());
        if(locale.length() > 0)
        {
          taskControlLabelsDef.headingDef.addLableValue(new LabelValueImpl(attribute.getValue(), attribute.getValue()),
              locale);
        }
        else
        {
          taskControlLabelsDef.headingDef.setDefaultLabelValue(new LabelValueImpl(attribute.getValue(), attribute
              .getValue()));
        }
      }
      else if(handleResponseHtmlAttr && attrName.contains(TaskConstants.ATTR_responseHtml) && StringUtil.isSet(attribute.getValue()))
      {
        // responseHtml
        if(taskControlLabelsDef.responseHtmlDef == null)
        {
          // responseHtml texts are exported with the same ErrorMessage type as errorText.
          taskControlLabelsDef.responseHtmlDef = new LabelDefinitionImpl(taskModuleOwner, taskModuleName,
              TaskConstants.EXPORT_ERRORMESAGE, new LabelValueImpl("", ""));
        }
        String locale = get2DigitLanguage(attribute.getName().getLocalPart());
        if(locale.length() > 0)
        {
          taskControlLabelsDef.responseHtmlDef.addLableValue(new LabelValueImpl(attribute.getValue(),
              attribute.getValue()), locale);
        }
        else
        {
          taskControlLabelsDef.responseHtmlDef.setDefaultLabelValue(new LabelValueImpl(attribute.getValue(), attribute
              .getValue()));
        }
      }
      else
      {
        // copy attribute
        if(streamWriter != null)
        {
          // XMLEventWriter accepts attribute events only directly after a start element, so
          // copying depends on the writer's state left by the caller.
          streamWriter.add(xmlEventFactory.createAttribute(attribute.getName(), attribute.getValue()));
        }
      }
    }

    return taskControlLabelsDef;
  }

  /**
   * Consumes events from the reader's current position through the end tag of the HelpPredicate,
   * echoing each to the writer. The text of each ResponseHtml child becomes a label value for the
   * language given in its attribute, or the default value when that attribute is absent.
   */
  public static LabelDefinitionImpl getLabelDefinitionForHelpPredicate(XMLEventReader eventReader,
      XMLEventWriter xmlEventWriter, String taskModuleOwner, String taskModuleName) throws XMLStreamException
  {
    LabelDefinitionImpl labelsDef = new LabelDefinitionImpl(taskModuleOwner, taskModuleName,
        TaskConstants.EXPORT_HELPPREDICATE_HELPTEXT, new LabelValueImpl("", ""));

    while(eventReader.hasNext())
    {
      XMLEvent event = eventReader.nextEvent();
      if(xmlEventWriter != null)
      {
        xmlEventWriter.add(event);
      }
      // Names are matched by suffix, so any prefixed element name ending in ResponseHtml also
      // counts.
      if(event.getEventType() == XMLStreamConstants.START_ELEMENT
          && ((CompactStartElement) event).getName().getLocalPart().endsWith(TaskConstants.ELEMENT_ResponseHTML))
      {
        // find the language attribute
        String locale = null;
        Iterator attributeIterator = ((CompactStartElement) event).getAttributes();
        while(attributeIterator.hasNext())
        {
          Attribute attribute = (Attribute) attributeIterator.next();
          // The first attribute whose name ends in "language" supplies the locale, and any later
          // one is ignored.
          if(attribute.getName().getLocalPart().endsWith(TaskConstants.ATTR_language))
          {
            locale = attribute.getValue();
            break;
          }
        }
        // find the help message
        String helpMessage = "";
        // Text and CDATA pieces up to the ResponseHtml end tag are joined, so "Hi
        // <![CDATA[there]]>" gives "Hi there". Text inside nested child elements is joined as
        // well.
        while(eventReader.hasNext())
        {
          event = eventReader.nextEvent();
          if(xmlEventWriter != null)
          {
            xmlEventWriter.add(event);
          }
          if((event.getEventType() == XMLStreamConstants.CHARACTERS || event.getEventType() == XMLStreamConstants.CDATA))
          {
            helpMessage = helpMessage + ((Characters) event).getData();
          }
          else if(event.getEventType() == XMLStreamConstants.END_ELEMENT
              && ((EndElement) event).getName().getLocalPart().endsWith(TaskConstants.ELEMENT_ResponseHTML))
          {
            break;
          }
        }
        // A ResponseHtml with no text adds nothing to the definition.
        if(StringUtil.isSet(helpMessage))
        {
          if(StringUtil.isSet(locale))
          {
            labelsDef.addLableValue(new LabelValueImpl(helpMessage, helpMessage), locale);
          }
          else
          {
            labelsDef.setDefaultLabelValue(new LabelValueImpl(helpMessage, helpMessage));
          }
        }
      }
      else if(event.getEventType() == XMLStreamConstants.END_ELEMENT && ((EndElement) event).getName().getLocalPart()
          .endsWith(TaskConstants.ELEMENT_HelpPredicate))
      {
        // The HelpPredicate end tag has already been echoed by this point, so the reader stops
        // just after it.
        break;
      }
    }
    if(xmlEventWriter != null)
    {
      // Flushing ensures that all echoed events reach the writer's underlying output before the
      // caller continues.
      xmlEventWriter.flush();
    }
    return labelsDef;
  }

  /**
   * Copies events up to and including the first end tag with the given local name, with no regard
   * to nesting depth. A null tagName stops at the first end tag of any name. If no such tag comes,
   * the rest of the stream is consumed.
   */
  public static void streamToEndTag(XMLEventReader xmlEventReader, String tagName, XMLEventWriter xmlEventWriter)
      throws XMLStreamException
  {
    while(xmlEventReader.hasNext())
    {
      XMLEvent event = xmlEventReader.nextEvent();
      if(xmlEventWriter != null)
      {
        xmlEventWriter.add(event);
      }
      if(event.getEventType() == XMLStreamConstants.END_ELEMENT
          && (tagName == null || ((EndElement) event).getName().getLocalPart().equals(tagName)))
      {
        break;
      }
    }
  }
}
