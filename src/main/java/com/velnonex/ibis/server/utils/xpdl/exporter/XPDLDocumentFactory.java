package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * This class encapsulates the methods that are needed to
 * transform a {@link I_Workflow} into a {@link Document} that
 * conforms to the XPDL-Specification.
 */
public class XPDLDocumentFactory extends XPDLElementFactory {

  private final static IBISTracer Tracer = IBISTracer.getTracer(XPDLDocumentFactory.class);

  private final XPDLPoolElementFactory myPoolFactory;
  private final XPDLFlowFactory myFlowFactory;
  private final XPDLArtifactElementFactory myArtifactFactory;

  /**
   * constructor
   *
   * @param dto Data Transfer Object
   */
  public XPDLDocumentFactory(XPDLConversionSettings dto) {
    super(dto);
    myPoolFactory = XPDLPoolElementFactory.getInstance(dto);
    myArtifactFactory = new XPDLArtifactElementFactory(dto);
    myFlowFactory = new XPDLFlowFactory(dto);
  }

  @Override
  public void setReport(WizardProtocol report) {
    // The sub-factories get the same report, so their messages end up together with this factory's
    // messages.
    super.setReport(report);
    this.myPoolFactory.setReport(report);
    this.myArtifactFactory.setReport(report);
    this.myFlowFactory.setReport(report);
  }

  /**
   * add a pool lane with all it's child elements
   *
   * @param workflow
   * @param pool
   */
  private void addLaneToPool(I_Workflow workflow,
      I_WorkflowModule pool) {
    // The new lane is a real workflow module, so later passes over workflow.getModules() treat it
    // like any other lane.
    I_WorkflowModule newLane = workflow.createModule(null, "PoolLane");
    newLane.setName("Lane " + pool.getName());
    //get the modules in the pool
    Vector<I_WorkflowModule> children = getModuleChildren(pool);
    //insert these elements to the new lane
    for (I_WorkflowModule child : children) {
      // The pool's children are moved under the lane before the lane is attached to the pool, so
      // the lane becomes the pool's only direct child module.
      child.setParent(newLane);
    }

    StyleSheet sheet = new StyleSheet();
    int height = pool.getStyleSheet().getDimension().height;
    int width = pool.getStyleSheet().getDimension().width;
    //set the lane dimensions equal to the pool dimensions
    sheet.getDimension().width = width;
    //if the pool height less than 1, we need to set an artificial height
    if (height < 1) {
      // A pool with a height of 0 or less would produce a lane with no height, so a fixed height
      // is used instead.
      int artificialLaneHeight = 400;
      sheet.getDimension().height = artificialLaneHeight;
    } else {
      sheet.getDimension().height = height;
    }
    // The lane takes the pool's position as well as its size, so it covers the pool exactly.
    sheet.getPosition().x = pool.getStyleSheet().getPosition().x;
    sheet.getPosition().y = pool.getStyleSheet().getPosition().y;
    newLane.setStyleSheet(sheet);
    newLane.setParent(pool);

  }

  /**
   * finds the area in which all modules expand and sets the page dimensions accordingly
   * @param workflow the workflow
   */
  private void calculatePageDimension(I_Workflow workflow) {
    // Starting at 0 means an empty workflow yields a 0x0 page. Modules lying entirely at negative
    // coordinates never shrink the page below 0.
    int maxX = 0;
    int maxY = 0;
    for (I_WorkflowModule module : workflow.getModules()) {
      int curX = module.getStyleSheet().getPosition().x;
      int curWidth = module.getStyleSheet().getDimension().width;
      // For example, x=50 with width=200 ends at 250. The page is as wide as the farthest right
      // edge, not the width of the widest module.
      int curEndX = curX + curWidth;
      if (curEndX > maxX) {
        maxX = curEndX;
      }

      int curY = module.getStyleSheet().getPosition().y;
      int curHeight = module.getStyleSheet().getDimension().height;
      int curEndY = curY + curHeight;
      if (curEndY > maxY) {
        maxY = curEndY;

      }
    }
    getConversionSettings().setPageWidth(maxX);
    getConversionSettings().setPageHeight(maxY);
  }

  private Vector<I_WorkflowModule> collectPools(I_Workflow workflow) {
    Vector<I_WorkflowModule> pools = new Vector<I_WorkflowModule>();
    for (I_WorkflowModule module : workflow.getModules()) {
      if (module.getType().equals("PoolHorizontal") ||
          module.getType().equals("PoolVertical")
          ) {
        pools.add(module);
      }
    }
    return pools;
  }

  /**
   * Create the extendedAttributes Elment
   *
   * @return the extendedAttributes Element
   */
  private Element createExtendedAttributes() {
    Element extendedAttributes = DocumentHelper.createElement("ExtendedAttributes");
    Element vendorAttr = extendedAttributes.addElement("ExtendedAttribute");
    vendorAttr.addAttribute("Name", "CreatedBy");
    // Boolean settings below are written as the strings "true" or "false".
    vendorAttr.addAttribute("Value", getConversionSettings().getVendor().getCode());
    Element formatVersion = extendedAttributes.addElement("ExtendedAttribute");
    formatVersion.addAttribute("Name", "FormatVersion");
    formatVersion.addAttribute("Value", "7");
    Element positionAbsolute = extendedAttributes.addElement("ExtendedAttribute");
    positionAbsolute.addAttribute("Name", "AbsolutePosition");
    positionAbsolute.addAttribute("Value", "" + getConversionSettings().isElementPositionAbsolute());
    Element isOneProcess = extendedAttributes.addElement("ExtendedAttribute");
    isOneProcess.addAttribute("Name", "OneProcess");
    isOneProcess.addAttribute("Value", "" + getConversionSettings().isOneProcess());
    Element relativeLanes = extendedAttributes.addElement("ExtendedAttribute");
    relativeLanes.addAttribute("Name", "RelativeLanes");
    relativeLanes.addAttribute("Value", "" + getConversionSettings().isLanesRelativeToPool());
    Element originDown = extendedAttributes.addElement("ExtendedAttribute");
    originDown.addAttribute("Name", "OriginDown");
    originDown.addAttribute("Value", "" + getConversionSettings().isOriginBottomLeft());
    Element scaleConversion = extendedAttributes.addElement("ExtendedAttribute");
    scaleConversion.addAttribute("Name", "ScaleConversion");
    scaleConversion.addAttribute("Value", "" + getConversionSettings().isNeedsScaleConversion());
    return extendedAttributes;
  }

  /**
   * @param workflow
   * @return a xpdl package element
   */
  private Element createPackage(I_Workflow workflow) {
    Element rootPackage = DocumentHelper.createElement("Package");
    //create the schema instance NS
    rootPackage.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    // The extension namespace is declared only when that lane-height setting is on.
    if (getConversionSettings().isTibcoLaneHeight()) {
      rootPackage.addNamespace("xpdExt", "http://www.tibco.com/XPD/xpdExtension1.0.0");
    }
    rootPackage.addAttribute("Name", workflow.getName());
    rootPackage.addAttribute("Id", workflow.getUId().toString());
    rootPackage.add(createPackageHeader());
    return rootPackage;
  }

  /**
   * @return the packageHeader Element
   */
  private Element createPackageHeader() {
    Element packageHeader = DocumentHelper.createElement("PackageHeader");
    Element xpdlVersion = packageHeader.addElement("XPDLVersion");
    xpdlVersion.setText(getConversionSettings().getXpdlVersion());
    Element vendorEl = packageHeader.addElement("Vendor");
    vendorEl.setText(getConversionSettings().getVendor().getCode());
    Element created = packageHeader.addElement("Created");
    Date now = new Date();
    // The creation date uses the JVM's default locale and time zone in LONG style, so the text
    // differs between servers.
    String currentDate = DateFormat.getDateTimeInstance(
        DateFormat.LONG, DateFormat.LONG).format(now);
    created.setText(currentDate);
    return packageHeader;
  }

  /**
   * Create a page Element that corresponds to this workflow
   *
   * @param workflow the workflow
   * @return the page Element
   */
  private Element createPage(I_Workflow workflow) {
    Element pages = DocumentHelper.createElement("Pages");
    Element page = pages.addElement("Page");
    page.addAttribute("Name", workflow.getName());
    // There is only ever one page, so its id is fixed.
    page.addAttribute("Id", "1");
    page.addAttribute("Width", "" + getConversionSettings().getPageWidth());
    page.addAttribute("Height", "" + getConversionSettings().getPageHeight());
    return pages;
  }

  /**
   * create an XPDL document that representates the given workflow model
   *
   * @param workflow the iBis workflow model
   * @return the xpdl document
   */
  public Document createXpdlDocumentFromWorkflow(I_Workflow workflow) {

    // Keep track of all modules to find omitted children
    List<I_WorkflowModule> processedModules = new LinkedList<I_WorkflowModule>();

    // Elements are created without a namespace here and moved into the XPDL namespace only at the
    // end, so every element must already be attached to rootPackage by then.
    Element rootPackage = createPackage(workflow);
    //calculate and set the page size
    if (getConversionSettings().hasPages()) {
      // The page size is taken from the modules as they are now, before createPoolsElement adds
      // any artificial lanes.
      calculatePageDimension(workflow);
    }

    Element poolsElement = createPoolsElement(workflow);
    rootPackage.add(poolsElement);
    XPDLWorkflowProcessFactory wfProcessFactory = new XPDLWorkflowProcessFactory(getConversionSettings());
    wfProcessFactory.setProcessId(workflow.getUId().toString());
    wfProcessFactory.setProcessName(workflow.getName());
    createPoolElements(workflow, wfProcessFactory, rootPackage, poolsElement, processedModules);

    // check for omitted modules, store found modules in processedModules
    checkOmittedModules(processedModules, workflow.getModules(), true);

    //create and add the messageFlow Element
    Element messageFlows = myFlowFactory.createMessageFlows(workflow, processedModules);
    rootPackage.add(messageFlows);

    //create and add the Association Element
    Element associations = myFlowFactory.createAssociations(workflow, processedModules);
    rootPackage.add(associations);

    //create and add the Artifact Elements (DataObject, Group and Annotation)
    Element artifacts = myArtifactFactory.createArtifactElements(workflow, wfProcessFactory.getProcessId(), processedModules);
    rootPackage.add(artifacts);

    // check for omitted modules, modules in processedModules and artifacts
    checkOmittedModules(processedModules, workflow.getModules(), false);

    //create and add the page Element
    if (getConversionSettings().hasPages()) {
      Element pages = createPage(workflow);
      rootPackage.add(pages);
    }

    //create and add the extendedAttributes Element
    Element extendedAttributes = createExtendedAttributes();

    rootPackage.add(extendedAttributes);
    //choose the XPDL namespace by version
    if (getConversionSettings().getXpdlVersion().equalsIgnoreCase("2.1")) {
      setXPDL_NS("http://www.wfmc.org/2008/XPDL2.1");
    } else {
      //we consider the value "2.2"
      setXPDL_NS("http://www.wfmc.org/2009/XPDL2.2");
    }
    // This renames every element in the empty namespace under rootPackage into the XPDL namespace,
    // so anything added after this call would stay unqualified.
    XmlUtil.changeElementQNames(rootPackage, new Namespace("", ""), 
        new Namespace("", getXPDL_NS()), true);
    return DocumentHelper.createDocument(rootPackage);
  }

  /**
   * @param workflow the workflow
   * @return the created pools Element
   */
  private Element createPoolsElement(I_Workflow workflow) {
    Element poolsElement = DocumentHelper.createElement("Pools");
    // With an invisible main pool, no pools are inspected and no artificial lanes are added.
    if (getConversionSettings().isHasInvisibleMainPool()) {
      Element mainPoolElement = myPoolFactory.createMainPool();
      poolsElement.add(mainPoolElement);
      addInfoToReport(null, "ExportXPDLWizard.Report.Info.AddedInvisibleMainPool");
    } else {
      //create an artificial lane for workflow pools that have no lanes
      Vector<I_WorkflowModule> pools = collectPools(workflow);
      for (I_WorkflowModule pool : pools) {
        //check if the current pool has lanes, if not, create artificial lane to the pool
        if (!hasLane(pool, workflow)) {
          addLaneToPool(workflow, pool);
          addInfoToReport(pool, "ExportXPDLWizard.Report.Info.AddedDefaultLaneToPool");
        }
      }
    }
    return poolsElement;
  }

  /**
   * create the workflowProcess elements for the workflow model and create
   * pool and laneset elements
   *
   * @param workflow
   * @param wfProcessFactory initial workflowProcess element
   * @param rootPackage root package element
   * @param poolsElement root package pools element
   * @param processedModules list of processed modules
   */
  private void createPoolElements(I_Workflow workflow,
      XPDLWorkflowProcessFactory wfProcessFactory,
      Element rootPackage, Element poolsElement,
      List<I_WorkflowModule> processedModules) {
    //check the position in the model and insert in the same order in the pools Element
    HashMap<Integer, Element> poolMap = new HashMap<Integer, Element>();
    // append every new created pool to this process
    Element workflowProcesses = rootPackage.addElement("WorkflowProcesses");
    for (I_WorkflowModule module : workflow.getModules()) {
      //skip modules that are not pools
      if (module.getType().equals("PoolHorizontal") || module.getType().equals("PoolVertical")) {
        // create new wfProcessFactory for every separate pool
        XPDLWorkflowProcessFactory factory = wfProcessFactory;
        // In one-process mode, every pool shares the workflow-level factory, so its process id is
        // the workflow UId rather than the pool's module id.
        if (!getConversionSettings().isOneProcess()){
          factory = new XPDLWorkflowProcessFactory(getConversionSettings());
          factory.setProcessId(module.getId());
          factory.setProcessName(module.getName());
        }
        factory.addPoolElementsToWorkflow(module, workflow, processedModules);
        // dom4j rejects a node that already has a parent, so the process element is detached
        // before it is added here.
        workflowProcesses.add(factory.getWorkflowProcessElement().detach());
        Element pool = myPoolFactory.createPoolElement(factory.getProcessId(), workflow, module, processedModules);
        //get the y position of the pool
        int key = module.getStyleSheet().getPosition().y;
        //insert the pool into the poolMap based on its position
        while (poolMap.containsKey(key)) {/*increase the key value until it's the next unique key*/
          key++;
        }
        poolMap.put(key, pool);
        // The pool module itself is marked only after its children have been handled by
        // addPoolElementsToWorkflow.
        processedModules.add(module); // mark the pool as processed
      }
    }

    //insert pools into root pools Element based on their vertical position
    Object[] key = poolMap.keySet().toArray();
    // The keys are Integers, so they sort numerically, and the pools are written from top to
    // bottom.
    Arrays.sort(key);
    for (Object element : key) {
      poolsElement.add(poolMap.get(element));
    }
  }

  private void checkOmittedModules(List<I_WorkflowModule> processedModules, Collection<I_WorkflowModule> modules, boolean ignoreArtifacts) {
    for (I_WorkflowModule m : modules) {
      // List.contains is a linear search, so this check grows with the number of modules times the
      // size of the list.
      if (!processedModules.contains(m) && isSupportedType(m.getType())) {
        if (ignoreArtifacts && !isSupportedArtifactType(m.getType()))
        {
          // A supported module that no pool took gets a separate message when it has no parent at
          // all.
          if (m.getParent() == null) {
            Tracer.error("Omitted module:" + m.getName() + ", type: " + m.getType());
            addErrorToReport(m, "ExportXPDLWizard.Report.Error.ModuleWithoutParent", m.getType());
          } else {
            Tracer.error("Omitted module:" + m.getName() + ", type: " + m.getType());
            addErrorToReport(m, "ExportXPDLWizard.Report.Error.OmittedModule", m.getType());
          }
        }
        processedModules.add(m);
      }
    }
  }

  /**
   * checks if the model type is supported by XPDL
   *
   * @param type
   * @return true if the model type is supported
   */
  private boolean isSupportedType(String type) {
    // Modules of these types are never reported and never added to processedModules.
    String[] notSupported = {"DataInput", "DataOutput", "PoolBlackBox",
        "SubConversation", "Communication", "ChoreographyTask", "DataStore", "RepositoryImage"};

    return !StringUtil.isOneOf(type, notSupported);
  }

  /**
   * checks if the model type is a supported type of an xpdl artifact
   *
   * @param type
   * @return true if the model type is supported as an xpdl artifact
   */
  private boolean isSupportedArtifactType(String type) {
    String[] supported = {"DataObject", "Group", "TextAnnotation"};
    return StringUtil.isOneOf(type, supported);
  }

  /**
   * checks if the pool has at least one lane
   *
   * @param pool
   * @param workflow
   * @return true if the pool has at least one lane
   */
  private boolean hasLane(I_WorkflowModule pool, I_Workflow workflow) {
    for (I_WorkflowModule module : workflow.getModules()) {
      if (isParent(module, pool)) {
        if (module.getType().equals("PoolLane")) {
          return true;
        }
      }
    }
    return false;
  }

}
