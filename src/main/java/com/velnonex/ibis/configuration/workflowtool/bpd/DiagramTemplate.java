package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The <code>DiagramTemplate</code> represents a template of a diagram.
 */
public class DiagramTemplate
{
  /**
   * The tracer to trace the outputs.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(DiagramTemplate.class);

  /** Directory name of the diagram templates */
  public static final String DIAGRAM_TEMPLATES_DIRECTORY = "Diagram Templates";

  /** The name extension of the Diagram Template repository files */
  public static final String DIAGRAM_TEMPLATE_EXTENSION = ".template";

  /**
   * User, group and super group templates live under "/Root/<name>/Diagram Templates/BPD". For a
   * user "u1" this is "/Root/u1/Diagram Templates/BPD".
   */
  private static final String ROOT = "/Root/";

   /**
   * Returns the path of the global diagram templates directory.
   *
   * @return The path of the global diagram templates directory. Not <code>null</code>.
   */
  public static String getGlobalDiagramTemplatesDirectory()
  {
    // Gives "/Global/Diagram Templates/BPD".
    return "/Global/" + DiagramTemplate.DIAGRAM_TEMPLATES_DIRECTORY + "/BPD";
  }

  /**
   * Returns the path of the user diagram templates directory.
   *
   * @return The path of the user diagram templates directory. Not <code>null</code>.
   */
  public static String getUserDiagramTemplatesDirectory()
  {
    return ROOT + CurrentUser.getName() + "/" + DiagramTemplate.DIAGRAM_TEMPLATES_DIRECTORY + "/BPD";
  }

  /**
   * Returns the path of the user group diagram templates directory.
   *
   * @return The path of the user group diagram templates directory. Not <code>null</code>.
   */
  public static String getUserGroupDiagramTemplatesDirectory()
  {
    return ROOT + CurrentUser.getGroup() + "/" + DiagramTemplate.DIAGRAM_TEMPLATES_DIRECTORY + "/BPD";
  }

  /**
   * Returns the path of the super group diagram templates directory.
   *
   * @return The path of the super group diagram templates directory. Not <code>null</code>.
   */
  public static String getSuperGroupDiagramTemplatesDirectory()
  {
    return ROOT + CurrentUser.getSuperGroup() + "/" + DiagramTemplate.DIAGRAM_TEMPLATES_DIRECTORY + "/BPD";
  }

  /**
   * Checks whether the given path has a valid path for diagram templates
   *
   * @param repositoryPath The repository path to be checked.
   *
   * @return True iff the given repository path is valid.
   */
  public static boolean isDiagramTemplateFile(Path repositoryPath)
  {
    // A null path or a name without ".template" returns before getParent() is used. Past this
    // point the path must have a parent.
    if (repositoryPath == null || !repositoryPath.getName().endsWith(DIAGRAM_TEMPLATE_EXTENSION))
      return false;

    String repositoryDirectory = repositoryPath.getParent().toString();
    String globalDiagramTemplatesDirectory = getGlobalDiagramTemplatesDirectory();
    String userDiagramTemplatesDirectory = getUserDiagramTemplatesDirectory();
    String userGroupDiagramTemplatesDirectory = getUserGroupDiagramTemplatesDirectory();
    String superGroupDiagramTemplatesDirectory = getSuperGroupDiagramTemplatesDirectory();

    // The check is a prefix match, so files in subdirectories below any of the four template
    // directories also count.
    if (repositoryDirectory.startsWith(globalDiagramTemplatesDirectory))
    {
      return true;
    }
    else if (repositoryDirectory.startsWith(userDiagramTemplatesDirectory))
    {
      return true;
    }
    else if (repositoryDirectory.startsWith(userGroupDiagramTemplatesDirectory))
    {
      return true;
    }
    else if (repositoryDirectory.startsWith(superGroupDiagramTemplatesDirectory))
    {
      return true;
    }

    return false;
  }

  private String diagramType;
  private TranslatableText name;
  private TranslatableText description;
  private I_Workflow templateWorkflow;

  /**
   * The standard constructor.
   */
  public DiagramTemplate()
  {
    super();
  }

  /**
   * Creates a new diagram template from the given repository docuemnt.
   *
   * @param document The document with content of the diagram template.
   */
  public DiagramTemplate(Document document)
  {
    super();

    if (document == null)
      throw new IllegalArgumentException("The given document cannot be null.");

    // The root element must be named "DiagramTemplate", as written by asDocument().
    if (!"DiagramTemplate".equals(document.getRootElement().getName()))
      throw new IllegalArgumentException("The given document is no diagram template document");

    Element rootElement = document.getRootElement();
    diagramType = rootElement.attributeValue("type");

    // Only the first "Name" property element is used. If there is none, get(0) throws
    // IndexOutOfBoundsException. The same applies to "Description" below.
    List namePropertyElements = rootElement.selectNodes("Property[@name='Name']");
    name = new TranslatableText((MapProperty)PropertyHelper.fromElement((Element)namePropertyElements.get(0)));

    List descriptionPropertyElements = rootElement.selectNodes("Property[@name='Description']");
    description = new TranslatableText((MapProperty)PropertyHelper.fromElement((Element)descriptionPropertyElements.get(0)));

    // Read failures are only traced and do not abort construction. templateWorkflow then stays
    // null, and a later asDocument() call fails with an VelnonexException.
    try
    {
      DefaultWorkflowsReader workflowsReader = new DefaultWorkflowsReader();
      I_Workflows workflow = workflowsReader.read(rootElement.element("IBISWorkflow"));
      Collection<I_Workflow> workflows = workflow.getWorkflows();
      if (workflows.isEmpty())
      {
        Tracer.error("Could not read the workflow from the template document.");
      }
      else
      {
        // Only the first workflow is kept; any others are ignored.
        templateWorkflow = workflows.iterator().next();
      }
    }
    catch (VelnonexException ex)
    {
      Tracer.error("Could not read the workflow from the template document.", ex);
   }
  }

  /**
   * Returns this diagram template as repository document.
   *
   * @return This diagram template as repository document.
   *
   * @throws VelnonexException if the repository document cannot be created.
   */
  public Document asDocument() throws VelnonexException
  {
    // The workflow is written to a byte stream and parsed back so that its root element can be
    // attached under the template root. The constructor reads it back from the "IBISWorkflow"
    // child.
    try (FastByteArrayOutputStream outStream = new FastByteArrayOutputStream()){
      Document repositoryDocument = DocumentHelper.createDocument();
      Element root = repositoryDocument.addElement("DiagramTemplate");
      root.addAttribute("type", diagramType);
      root.add(PropertyHelper.toElement(name.asMapProperty("Name")));
      root.add(PropertyHelper.toElement(description.asMapProperty("Description")));
      // the grouping name is set to "Template"
      templateWorkflow.setGroupByName("Template");
      DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
      DefaultWorkflows wfs = new DefaultWorkflows();
      wfs.addFreeWorkflow(templateWorkflow);
      writer.write(wfs, outStream);
      // read as document
      org.dom4j.Document workflows = XmlUtil.getDocument(outStream.getInputStream());
      root.add(workflows.getRootElement());
      return repositoryDocument;
    } catch (Exception ex){
      throw new VelnonexException("Could not create the xml document of the diagram template.", ex);
    }
  }

  /**
   * Returns the diagram type of this template.
   *
   * @return The diagram type of this template. Not <code>null</code> after the template was set via setter or set via constructor from a document.
   */
  public String getDiagramType()
  {
    return diagramType;
  }

  /**
   * Sets the diagram type for this template.
   *
   * @param diagramType The diagram type to set for this template.
   */
  public void setDiagramType(String diagramType)
  {
    this.diagramType = diagramType;
  }


  /**
   * Returns the name of the diagram template.
   *
   * @return The name of the diagram template. Not <code>null</code> after it was set or the template was set via constructor from a document.
   */
  public TranslatableText getName()
  {
    return this.name;
  }

  /**
   * Sets the name to the diagram template.
   *
   * @param name The name of the diagram template.
   */
  public void setName(TranslatableText name)
  {
    this.name = name;
  }


  /**
   * Returns the description of the diagram template.
   *
   * @return The description of the diagram template.
   */
  public TranslatableText getDescription()
  {
    return this.description;
  }

  /**
   * Sets the description of the diagram template.
   *
   * @param description The description of the diagram template.
   */
  public void setDescription(TranslatableText description)
  {
    this.description = description;
  }

  /**
   * Returns the workflow of the diagram template.
   *
   * @return The workflow of the diagram template.
   */
  public I_Workflow getTemplateWorkflow()
  {
    return this.templateWorkflow;
  }

  /**
   * Sets the workflow of the diagram template.
   *
   * @param templateWorkflow The workflow of the diagram template.
   */
  public void setTemplateWorkflow(I_Workflow templateWorkflow)
  {
    this.templateWorkflow = templateWorkflow;
  }
}
