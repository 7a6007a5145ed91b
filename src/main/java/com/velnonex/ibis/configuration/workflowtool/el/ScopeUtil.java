package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.dom4j.Document;

public class ScopeUtil {

    /**
     * the tracer
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ScopeUtil.class);

    /**
     * Checks if the given drawelement is of the class {@link Scope} or
     * {@link ForEach}
     *
     * @param drawElement
     *            the drawelement
     * @return true if the given drawelement is of the class {@link Scope} or
     *         {@link ForEach}.
     */
    public static boolean isScope(DrawElement drawElement) {
        // Exact class match, so subclasses of Scope other than ForEach are not treated as scopes.
        return (drawElement != null && (drawElement.getClass().equals(Scope.class) || drawElement
                .getClass().equals(ForEach.class)));
    }

    /**
     * 
     * Checks whether no other element of the same class as the given element
     * already uses the given name (compared case-insensitively).
     * 
     * @param drawSurface
     * @param currentDrawElementToIgnore
     *            the element that is excluded from the comparison
     * @param newScopeableName
     *            the name you'e looking for
     * @return true if no other element of the same class has the given name.
     */
    public static boolean isUniqueName(DrawSurface drawSurface,
            DrawElement currentDrawElementToIgnore, String newScopeableName) {

        List allScopesInDiagram = drawSurface.getModel()
                .getDrawElementsByClass(currentDrawElementToIgnore.getClass());
        for (Object scopeInDiagramO : allScopesInDiagram) {
            // Identity comparison, so only the element being renamed is excluded, not another
            // element with equal content.
            if (currentDrawElementToIgnore != scopeInDiagramO) {
                DrawElement scopeInDiagram = (DrawElement) scopeInDiagramO;
                DrawElementValue scopeInDiagramValue = scopeInDiagram.getDrawElementValue();

                // Case-insensitive here, while getFreeName compares case-sensitively. For example,
                // "scope1" blocks "Scope1" in this check but not in getFreeName.
                if (newScopeableName.equalsIgnoreCase(scopeInDiagramValue.getName().getDefaultLanguageText())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the next unique name of a {@link Scope}, {@link ForEach},
     * {@link PartnerManagement} or {@link TransactionScope} element.
     * 
     * @param fromDrawModel
     * @param forDrawElement
     * @return the next unique name, or null if the DrawElement is none of
     *         these classes.
     */
    public static String getNextUniqueName(DrawModel fromDrawModel, DrawElement forDrawElement) {
        // Only names of elements of the same class are considered, so an element of one class may
        // reuse a name held by an element of another class.
        ArrayList<String> existingNames = getAllNames(fromDrawModel, forDrawElement.getClass());

        if (forDrawElement.getClass().equals(Scope.class)) {
            return getFreeName(existingNames, "Scope");
        } else if (forDrawElement.getClass().equals(ForEach.class)) {
            return getFreeName(existingNames, "ForEach");
        } else if (forDrawElement.getClass().equals(PartnerManagement.class)) {
            return getFreeName(existingNames, "Partner Management ");
        } else if (forDrawElement.getClass().equals(TransactionScope.class)) {
            return getFreeName(existingNames, "Transaction Scope ");
        }
        return null;
    }

    /**
     * Returns the next unique name of a workflow module of type Scope,
     * ForEachLoop, PartnerManagement or TransactionScope.
     * 
     * @param fromWorkflow
     * @param workflowModule
     * @return the next unique name, or null if the module is none of these
     *         types.
     */
    public static String getNextUniqueName(I_Workflow fromWorkflow, I_WorkflowModule workflowModule) {
        // Existing names are limited to modules of the same type. The type "ForEachLoop" maps to
        // the prefix "ForEach".
        ArrayList<String> existingNames = getAllNames(fromWorkflow, workflowModule.getType());

        if (workflowModule.isType("Scope")) {
            return getFreeName(existingNames, "Scope");
        } else if (workflowModule.isType("ForEachLoop")) {
            return getFreeName(existingNames, "ForEach");
        } else if (workflowModule.isType("PartnerManagement")) {
            return getFreeName(existingNames, "Partner Management ");
        } else if (workflowModule.isType("TransactionScope")) {
            return getFreeName(existingNames, "Transaction Scope ");
        }
        return null;
    }

    /**
     * @param fromDrawModel
     *            the {@link DrawModel} to get the names from
     * @param scopeableClass
     *            the class of interest
     * @return the names of all elements contained in the {@link DrawModel} of
     *         the given class
     */
    private static <T extends DrawElement> ArrayList<String> getAllNames(DrawModel fromDrawModel, Class<T> scopeableClass) {
        ArrayList<String> existingScopeNames = new ArrayList<String>();
        for (T scopeInDiagram : fromDrawModel.getDrawElementsByClass(scopeableClass)) {
            DrawElementValue scopeInDiagramValue = scopeInDiagram.getDrawElementValue();
            // Elements without a value or without a name are skipped, and duplicate names are
            // listed once.
            if (scopeInDiagramValue != null && scopeInDiagramValue.hasName()
                    && !existingScopeNames.contains(scopeInDiagramValue.getName().getDefaultLanguageText())) {
                existingScopeNames.add(scopeInDiagramValue.getName().getDefaultLanguageText());
            }
        }
        return existingScopeNames;
    }

    /**
     * @param fromWorkflow
     *            the {@link I_Workflow} to get the names from
     * @param scopeableWorkflowModuleType
     *            the type of interest
     * @return the names of all modules contained in the {@link I_Workflow} of
     *         the given type
     */
    private static ArrayList<String> getAllNames(I_Workflow fromWorkflow, String scopeableWorkflowModuleType) {
        ArrayList<String> existingScopeNames = new ArrayList<String>();
        for (I_WorkflowModule module : fromWorkflow.getModules(ModuleSelectorFactory
                .onlyOfType(scopeableWorkflowModuleType))) {
            String existingScopeName = module.getName();
            // Unset names are skipped and duplicates are listed once.
            if (StringUtil.isSet(existingScopeName) && !existingScopeNames.contains(existingScopeName)) {
                existingScopeNames.add(existingScopeName);
            }
        }
        return existingScopeNames;
    }

    /**
     * Returns the next free name incrementing "namePrefix1" ...
     * "namePrefix(MAX-1)"
     * 
     * @param existingScopeNames
     *            the names already used, which must be avoided
     * @param namePrefix
     *            the prefix of the requested name
     * @return next free name incrementing "namePrefix1" ...
     *         "namePrefix(MAX-1)", or <code>null</code> if all names are in use
     */
    private static String getFreeName(ArrayList<String> existingScopeNames, String namePrefix) {
        // Counts up from 1 and returns the first name not in the list. For example, prefix "Scope"
        // with existing ["Scope1", "Scope3"] gives "Scope2". Prefixes ending in a space produce
        // names like "Partner Management 1".
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String newScopeName = new StringBuilder(namePrefix).append(String.valueOf(i)).toString();
            if (!existingScopeNames.contains(newScopeName)) {
                return newScopeName;
            }
        }
        return null;
    }

    /**
     * Adds unique names to all Scope, ForEachLoop, PartnerManagement and
     * TransactionScope modules of technical workflows if not already set.
     * 
     * @param workflows
     */
    public static void migrate(I_Workflows workflows) {
        if (workflows != null) {
            // Only technical workflows are migrated, and only modules whose name is unset are
            // renamed. Existing names are never changed.
            for (I_Workflow workflow : workflows.getWorkflows(WorkflowSelectorFactory.onlyOfType("technical"))) {

                for (I_WorkflowModule module : workflow.getModules(ModuleSelectorFactory.onlyOfType("Scope",
                        "ForEachLoop", "PartnerManagement", "TransactionScope"))) {

                    if (StringUtil.isNotSet(module.getName())) {
                        // set a new (unique) name
                        String newScopeName = getNextUniqueName(workflow, module);

                        if (StringUtil.isSet(newScopeName)) {
                            module.setName(newScopeName);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return a list of the given scopes' names.
     */
    public static Vector<String> getScopeNames(DrawPanelTechnicalWorkflowBase drawSurface, List<Scope> scopes) {
        Vector<String> result = new Vector<String>();
        if (scopes != null) {
            for (Scope scope : scopes) {
                DrawElementValue scopeValue = scope.getDrawElementValue();

                // Scopes without a value or a name are left out, so the result can be shorter than
                // the input list.
                if (scopeValue != null && scopeValue.hasName()) {
                    result.add(scopeValue.getName().getDefaultLanguageText());
                }
            }
        }
        return result;
    }

    /**
     * Returns all modules nested in a given scope.
     * 
     * @param fromScope
     * @param modulePlugins
     *            If <code>null</code> all nested modules are returned,
     *            otherwise only those which are compatible with one of the
     *            given technical workflow module plugins are contained in the
     *            result.
     * @return all modules nested in the given scope matching the given
     *         criteria, an empty list if none.
     */
    public static List<TechnicalWorkflowModule> getScopeModules(DrawPanelTechnicalWorkflowBase drawSurface,
            Scope fromScope, String[] modulePlugins) {
        List<TechnicalWorkflowModule> result = new ArrayList<TechnicalWorkflowModule>();
        if (drawSurface != null && fromScope != null) {
            List<DrawElement> allChildren = drawSurface.getModel().getChildDrawElements(fromScope);
            if (allChildren != null) {
                allChildren = new ArrayList<DrawElement>(allChildren);
                // Worklist traversal: nested groups append their children to the end, so the whole
                // subtree is visited breadth-first. The copy on the previous line keeps the
                // model's own list from being changed.
                while (!allChildren.isEmpty()) {
                    DrawElement child = allChildren.get(0);
                    if (child instanceof GroupedDrawElement) {
                        // it's a container -> add its children to the list
                        allChildren.addAll(drawSurface.getModel().getChildDrawElements((GroupedDrawElement) child));
                    }
                    if (child instanceof TechnicalWorkflowModule) {
                        // Assumes every TechnicalWorkflowModule carries a
                        // TechnicalWorkflowDrawElementValue; any other value type throws
                        // ClassCastException.
                        TechnicalWorkflowDrawElementValue twfValue = (TechnicalWorkflowDrawElementValue) child
                                .getDrawElementValue();
                        if (modulePlugins == null || twfValue.getModuleData().isPlugin(modulePlugins)) {
                            result.add((TechnicalWorkflowModule) child);
                        }
                    }
                    // remove(Object) drops the first equal entry, which is the element just taken
                    // from index 0.
                    allChildren.remove(child);
                }
            }
        }
        return result;
    }

    /**
     * Returns all {@link PartnerManagement} nested in a given {@link Scope}.
     * 
     * @param drawSurface
     * @param fromScope
     * @return all {@link PartnerManagement} nested in a given {@link Scope}.
     */
    public static List<PartnerManagement> getScopePartnerManagementElements(DrawPanelTechnicalWorkflowBase drawSurface,
            Scope fromScope) {
        List<PartnerManagement> result = new ArrayList<PartnerManagement>();
        if (drawSurface != null && fromScope != null) {
            List<DrawElement> allChildren = drawSurface.getModel().getChildDrawElements(fromScope);
            if (allChildren != null) {
                allChildren = new ArrayList<DrawElement>(allChildren);
                // Same breadth-first worklist as getScopeModules, collecting PartnerManagement
                // elements at any depth.
                while (!allChildren.isEmpty()) {
                    DrawElement child = allChildren.get(0);
                    if (child instanceof GroupedDrawElement) {
                        // it's a container -> add its children to the list
                        allChildren.addAll(drawSurface.getModel().getChildDrawElements((GroupedDrawElement) child));
                    }
                    if (child instanceof PartnerManagement) {
                        result.add((PartnerManagement) child);
                    }
                    allChildren.remove(child);
                }
            }
        }
        return result;
    }

    /**
     * Returns all {@link Scope} defined in the given {@link Scope scope}.
     * 
     * @param scope
     * @param recursive
     *            whether to take all (<code>true</code>) recursively nested
     *            scopes or only those directly nested in this {@link Scope} (
     *            <code>false</code>).
     */
    public static List<Scope> getInnerScopes(DrawPanelTechnicalWorkflowBase drawSurface, Scope scope, boolean recursive) {
        List<Scope> result = new ArrayList<Scope>();
        // A null child list is accepted; the result is then empty.
        List<DrawElement> allChildren = drawSurface.getModel().getChildDrawElements(scope);
        addContainedScopesToList(drawSurface, allChildren, recursive, result);
        return result;
    }

    /**
     * Returns all {@link Scope} defined in the technical workflow.
     * 
     * @param drawSurface
     * @param recursive
     *            whether to take all (<code>true</code>) recursively nested
     *            scopes or only those not nested in another {@link Scope} (
     *            <code>false</code>).
     */
    public static List<Scope> getInnerScopes(DrawPanelTechnicalWorkflowBase drawSurface, boolean recursive) {
        List<Scope> result = new ArrayList<Scope>();
        List<DrawElement> allChildren = drawSurface.getModel().getDrawElements();
        addContainedScopesToList(drawSurface, allChildren, recursive, result);
        return result;
    }

    private static void addContainedScopesToList(DrawPanelTechnicalWorkflowBase drawSurface,
            List<DrawElement> allChildren, boolean recursive, List<Scope> result) {
        if (allChildren == null) {
            return;
        }
        // Scopes are always added. When recursive is false their contents are not entered, but
        // other groups are still searched, so scopes nested in plain groups are still found.
        for (DrawElement child : allChildren) {
            if (isScope(child)) {
                result.add((Scope) child);
                if (recursive) {
                    // Scopes are grouped elements, so their children can be fetched like any other
                    // group.
                    List<DrawElement> allGrandChildren = drawSurface.getModel().getChildDrawElements(
                            (GroupedDrawElement) child);
                    addContainedScopesToList(drawSurface, allGrandChildren, recursive, result);
                }
            } else if (child instanceof GroupedDrawElement) {
                List<DrawElement> allGrandChildren = drawSurface.getModel().getChildDrawElements(
                        (GroupedDrawElement) child);
                addContainedScopesToList(drawSurface, allGrandChildren, recursive, result);
            }
        }
    }

    /**
     * Returns the first {@link ScopeHandlerChild Scope handler} that is
     * connected by a {@link ScopeTransition} with the given fromModule into the
     * hierarchy of connected modules. Only the first predecessor of each
     * module is followed.
     * 
     * @param drawSurface
     * @param fromModule
     * @return the first {@link ScopeHandlerChild scope handler} that is
     *         connected by a {@link ScopeTransition} with the given fromModule
     *         into the hierarchy of connected modules, or <code>null</code> if
     *         there is no such {@link ScopeHandlerChild scope handler}.
     */
    public static ScopeHandlerChild getOriginScopeHandlerChild(DrawPanelTechnicalWorkflowBase drawSurface,
            DrawElement fromModule) {
        return getOriginScopeHandlerChild(drawSurface, fromModule, new HashSet<DrawElement>());
    }

    private static ScopeHandlerChild getOriginScopeHandlerChild(DrawPanelTechnicalWorkflowBase drawSurface,
            DrawElement fromModule, Set<DrawElement> visitedModules) {
        if (!visitedModules.add(fromModule)) {
            return null;
        }
        // Always returns during the first loop iteration, so only the first predecessor in the
        // list is ever followed.
        List<DrawElement> sourceModules = drawSurface.getConnectedModulesWithTarget(fromModule);
        if (sourceModules == null || sourceModules.isEmpty()) {
            return null;
        }
        for (DrawElement sourceModule : sourceModules) {
            ConnectionLine connectionLine = drawSurface.getConnectionLine(sourceModule, fromModule);
            if (connectionLine instanceof ScopeTransition && sourceModule instanceof ScopeHandlerChild) {
                // we found the correct handler
                return (ScopeHandlerChild) sourceModule;
            } else {
                // try to find the fault handler using the current source
                // module as starting point
                return getOriginScopeHandlerChild(drawSurface, sourceModule, visitedModules);
            }
        }
        return null;
    }

    /**
     * Recursively searches all {@link ConnectionLine connection lines}
     * connecting scope handler issuing modules with the given fromModule (into
     * the hierarchy of connected modules) and adds it to the given map.
     * 
     * @param drawSurface
     * @param fromModule
     * @param mapToAddTo
     * @param callStack
     *            used internally for recursion. Pass <code>null</code> to use
     *            an internal stack.
     */
    private static void addToOriginScopeHandlerChildMap(DrawPanelTechnicalWorkflowBase drawSurface,
            DrawElement fromModule, Map<ConnectionLine, ScopeHandlerChild> mapToAddTo, Stack<DrawElement> callStack) {
        // ensure that no module is handled twice preventing endless loops
        Stack<DrawElement> callStackToUse = callStack != null ? callStack : new Stack<DrawElement>();
        callStackToUse.push(fromModule);

        // Normalizes the start point before looking up predecessors. The order matters: a
        // connection line's target may itself be a handler child or an outbound child, and the
        // later checks then redirect it to the owning scope's inbound child.
        DrawElement usedFromModule = fromModule;
        if (usedFromModule instanceof TestModePointDrawElement) {
            usedFromModule = ((TestModePointDrawElement) usedFromModule).getParent();
        }
        // find the relevant error scope handler for this module by the
        // connected target
        if (usedFromModule instanceof ConnectionLine) {
            usedFromModule = ((ConnectionLine) usedFromModule).getTarget();
        }
        if (usedFromModule instanceof ScopeHandlerChild) {
            usedFromModule = ((ScopeHandlerChild) usedFromModule).getParent().getInboundChild();
        }
        if (usedFromModule instanceof Scope) {
            usedFromModule = ((Scope) usedFromModule).getInboundChild();
        }
        if (usedFromModule instanceof ELChild && ((ELChild) usedFromModule).isOutbound()) {
            usedFromModule = ((ELChild) usedFromModule).getParent().getInboundChild();
        }

        // Predecessors are looked up for the normalized element, but recursion passes the raw
        // sourceModule, so each level normalizes again.
        List<DrawElement> sourceModules = drawSurface.getConnectedModulesWithTarget(usedFromModule);
        if (sourceModules == null || sourceModules.isEmpty()) {
            callStackToUse.pop();
            return;
        }
        for (DrawElement sourceModule : sourceModules) {
            ConnectionLine connectionLine = drawSurface.getConnectionLine(sourceModule, usedFromModule);
            // A handler is recorded, and the search still continues past it, so handlers further
            // upstream are collected as well.
            if (connectionLine instanceof ScopeTransition && sourceModule instanceof ScopeHandlerChild) {
                // we found the correct handler
                mapToAddTo.put(connectionLine, (ScopeHandlerChild) sourceModule);
            }
            // callStackToUse holds only the current recursion path, because every exit pops what
            // was pushed. It breaks cycles, but an element can still be revisited through a
            // different path. Repeats only overwrite the same map entry, since keys are connection
            // lines.
            if (sourceModule != fromModule && sourceModule != usedFromModule && !callStackToUse.contains(sourceModule)) {
                // continue searching using the current source module as
                // starting point
                addToOriginScopeHandlerChildMap(drawSurface, sourceModule, mapToAddTo, callStackToUse);
            }
        }
        callStackToUse.pop();
    }

    /**
     * Collect the VariableDefinitions of the ErrorCodes available at the
     * ScopeHandlerChilds which are connected by ScopeTransistions to this
     * `fromModule`
     * 
     * @param drawSurface
     * @param fromModule
     * @return the variable definitions mapped by the id of the scope they
     *         belong to
     */
    public static Map<String, VariableDefinition> getAllErrorScopeHandlerVariableDefinitions(
            DrawPanelTechnicalWorkflowBase drawSurface,
            DrawElement fromModule) {

        Map<String, VariableDefinition> varDefs = new HashMap<String, VariableDefinition>();

        Map<ConnectionLine, ScopeHandlerChild> scopeHandlerChildMap = new HashMap<ConnectionLine, ScopeHandlerChild>();
        
        addToOriginScopeHandlerChildMap(drawSurface, fromModule, scopeHandlerChildMap, null);

        if (scopeHandlerChildMap.isEmpty()) {
            return varDefs;
        }

        for (ConnectionLine connectionLine : scopeHandlerChildMap.keySet()) {
            ScopeHandlerChild scopeHandlerChild = scopeHandlerChildMap.get(connectionLine);

            // Only fault handlers contribute error variables. Other handler kinds found by the
            // walk are ignored.
            if (!Scope.isFaultHandlerChild(scopeHandlerChild)) {
                continue;
            }

            Scope scopeElement = scopeHandlerChild.getParent();

            DrawElementValue scopeElementValue = scopeElement.getDrawElementValue();

            IBISPropertyHandler scopePropertyHandler = new IBISPropertyHandler(scopeElementValue.getProperties());

            DrawElement connectionLineSideDrawElement = connectionLine.getTarget();

            DrawElementValue connectionLineSideDrawElementValue = connectionLineSideDrawElement
                    .getDrawElementValue();

            String currentModulePropertyName = ModulePropertiesHelper
                    .getDecoratedModuleName(connectionLineSideDrawElementValue);

            // The scope stores one property per connected module, with the key "error@@@" followed
            // by the decorated module name.
            String currentProperty = scopePropertyHandler.getProperty("error@@@" + currentModulePropertyName);

            if (StringUtil.isSet(currentProperty)) {
                // The value is expected to hold at least two "@@@"-separated segments. The second
                // one is the serialized variable definition.
                List<String> values = StringUtil.explode("@@@", currentProperty);
                String serializedVarDef = values.get(1);

                // Only text that looks like XML is parsed. If parsing fails, a debug trace is
                // written and this handler is skipped; nothing is thrown to the caller.
                if (serializedVarDef.length() > 0 && serializedVarDef.startsWith("<")) {
                    try {
                        Document varDefDocument = XmlUtil.getDocument(new StringReader(serializedVarDef));

                        VariableDefinition varDef = WorkflowVariableDefinitionFactory
                                .newInstance(varDefDocument.getRootElement(), null);

                        if (varDef != null) {
                            // Keyed by scope id, so when several handlers of the same scope yield
                            // a definition, the last one iterated wins. HashMap gives no defined
                            // order.
                            varDefs.put(scopeElementValue.getId(), varDef);
                        }
                    } catch (VelnonexException ie) {
                        Tracer.debug("getAllErrorScopeHandlerVariableDefinitions() VariableDefinition xml is invalid:"
                                + serializedVarDef);
                    }
                }
            }

        }

        return varDefs;
    }

    /**
     * Searching for a {@link Scope} which contains the given DrawElement, where
     * 'contains' means that a 'transient connection' exists:
     * 
     * <code>Scope --> DrawElement --> [SUBLEVEL 1: ScopeHandlerChild || TestModePointDrawElement || ConnectionLine || ...] --> [SUBLEVEL 2: ...] --> [SUBLEVEL X: Scope]</code>
     * 
     * 
     * Attention: When you want to search the 'parent' Scope for a whole
     * bpmn/twf workflow, neither this function nor
     * {@link #getParentScope(DrawPanelTechnicalWorkflowBase, DrawElement)} do
     * work for ScopeChilds like ScopeHandlerChild and ForEachChild!
     * 
     * @param drawSurface
     * @param fromModule
     * @return the connected parent scope, or <code>null</code> if none is found
     */
    public static Scope getConnectedParentScope(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement fromModule) {
        // this part of the method is for the initial connection
        DrawElement usedFromModule = fromModule;
        // find the relevant scope for this module by the connected target
        if (usedFromModule instanceof AnchoredDrawElement) {
            // Anchored elements are resolved to the element they are attached to, and a connection
            // line to its target, before the search starts.
            usedFromModule = ((AnchoredDrawElement) usedFromModule).getParent();
        }
        if (usedFromModule instanceof ConnectionLine) {
            usedFromModule = ((ConnectionLine) usedFromModule).getTarget();
        }

        // A scope is entered through its inbound child, so the search starts from the scope's
        // entry point.
        if (usedFromModule instanceof Scope) {
            usedFromModule = ((Scope) usedFromModule).getInboundChild();
        }

        ArrayList<Scope> scopesToIgnore = new ArrayList<Scope>();

        // List.of rejects null, so a fromModule that resolves to null here throws
        // NullPointerException instead of returning null.
        ArrayList<DrawElement> drawElementsToProcess = new ArrayList<DrawElement>(List.of(usedFromModule));
        ArrayList<DrawElement> alreadyProcessedDrawElements = new ArrayList<DrawElement>();

        // Breadth-first walk backwards over predecessors. alreadyProcessedDrawElements stops
        // cycles in the connection graph, and scopesToIgnore is shared by every branch, so a scope
        // that was left on one branch is skipped on all of them.
        while (!drawElementsToProcess.isEmpty()) {
            DrawElement currentFromDrawElement = drawElementsToProcess.get(0);
            drawElementsToProcess.remove(currentFromDrawElement);

            if (!alreadyProcessedDrawElements.contains(currentFromDrawElement)) {
                alreadyProcessedDrawElements.add(currentFromDrawElement);

                List<DrawElement> sourceModules = drawSurface.getConnectedModulesWithTarget(currentFromDrawElement);

                if (sourceModules == null || sourceModules.isEmpty()) {
                    continue;
                }
                for (DrawElement sourceModule : sourceModules) {
                    // if there is a Scope or FaultHandlerX in the predecessors
                    // somewhere on this branch, we have to leave before this
                    // part
                    if (sourceModule instanceof ScopeChild) {
                        // Reaching a scope's outbound child going backwards means the path left
                        // that scope earlier. The scope is marked as ignored, and the walk
                        // continues through the outbound child to the elements inside it.
                        if (Scope.isOutboundChild(sourceModule)) {
                            scopesToIgnore.add(((ScopeChild) sourceModule).getParent());
                            drawElementsToProcess.add(sourceModule);
                        }

                        if (Scope.isInboundChild(sourceModule)) {
                            Scope sc = ((ScopeChild) sourceModule).getParent();

                            // An inbound child of a scope that is not ignored means fromModule
                            // sits downstream of that scope's entry and was not passed its exit,
                            // so that scope is the result. Inbound children of ignored scopes are
                            // walked past.
                            if (scopesToIgnore.contains(sc)) {
                                drawElementsToProcess.add(sourceModule);
                            } else {
                              return sc;
                            }
                        }
                    } else if (sourceModule instanceof ForEachChild) {
                        if (ForEach.isOutboundChild(sourceModule)) {
                            scopesToIgnore.add(((ForEachChild) sourceModule).getParent());
                            drawElementsToProcess.add(sourceModule);
                        }

                        if (ForEach.isInboundChild(sourceModule)) {
                            Scope sc = ((ForEachChild) sourceModule).getParent();

                            if (scopesToIgnore.contains(sc)) {
                                drawElementsToProcess.add(sourceModule);
                            } else {
                              return sc;
                            }
                        }
                    } else if (sourceModule instanceof ScopeHandlerChild) {
                        // Any scope handler found as a predecessor ends the search at once with
                        // its owning scope, whether or not that scope was marked as ignored.
                        return ((ScopeHandlerChild) sourceModule).getParent();
                    } else {
                        drawElementsToProcess.add(sourceModule);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return all directly and indirectly parent {@link Scope} elements of
     * drawElement.
     * 
     * @see #getParentScope(DrawPanelTechnicalWorkflowBase, DrawElement)
     * @param drawSurface
     * @param drawElement
     * @return all directly and indirectly parent {@link Scope} elements of
     *         drawElement.
     */
    public static ArrayList<Scope> getParentScopes(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
        return getParentScopes(drawSurface, drawElement, null);
    }

    /**
     * Return all directly and indirectly parent {@link Scope} elements of
     * drawElement.
     * 
     * @see #getParentScopes(DrawPanelTechnicalWorkflowBase, DrawElement)
     * @param drawSurface
     * @param drawElement
     * @param visitedScopes
     *            Scope elements have already been visited in this call hierarchy?
     *            Used internally to avoid endless loops, pass
     *            <code>null</code> when calling this method from the outside.
     * @return all directly and indirectly parent {@link Scope} elements of
     *         drawElement.
     */
    private static ArrayList<Scope> getParentScopes(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement,
            Set<Scope> visitedScopes) {
        Set<Scope> visitedScopesToUse = visitedScopes;
        if (visitedScopesToUse == null) {
            visitedScopesToUse = new HashSet<Scope>();
        }

        ArrayList<Scope> result = new ArrayList<Scope>();
        Scope parentScope = getParentScope(drawSurface, drawElement);
        // parentScope != drawElement stops a scope from being reported as its own parent.
        // visitedScopesToUse breaks cycles in the parent chain. The result is ordered nearest
        // first.
        if (parentScope != null && parentScope != drawElement && !visitedScopesToUse.contains(parentScope)) {
            result.add(parentScope);
            visitedScopesToUse.add(parentScope);
            result.addAll(getParentScopes(drawSurface, parentScope, visitedScopesToUse));
        }

        return result;
    }

    /**
     * Returns the scope connected to the given DrawElement (see
     * {@link #getConnectedParentScope(DrawPanelTechnicalWorkflowBase, DrawElement)}),
     * otherwise the nearest model ancestor that is a Scope or ForEach element.
     * For example if the hierarchy of the 'parent/child'-relationship looks like
     * <code>Scope(1)->ForEach(2)->ForEach(3)->DrawElement(4)</code> then the
     * parent scope of DrawElement(4) is ForEach(3)
     * 
     * @param drawSurface
     * @param drawElement
     * @return the parent scope of the given DrawElement, or <code>null</code>
     */
    public static Scope getParentScope(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
        // A scope found by connection takes priority over containment in the model hierarchy.
        Scope initiatedScope = ScopeUtil.getConnectedParentScope(drawSurface, drawElement);

        if (initiatedScope != null) {
            return initiatedScope;
        }

        DrawElement de = drawElement;
        // Exact class checks: subclasses of Scope other than ForEach are passed over and the
        // search continues upward.
        while ((de = drawSurface.getModel().getParentDrawElement(de)) != null) {
            if (de instanceof Scope) {
                if (de.getClass().equals(Scope.class) || de.getClass().equals(ForEach.class)) {
                    // return the ancestor
                    return (Scope) de;
                }
                // continue searching, we might find a scope in another parent
            }
        }
        return null;
    }

    /**
     * Returns the nearest model ancestor of the given DrawElement whose class is
     * exactly {@link Scope}, ignoring connections.
     * 
     * @param drawSurface
     * @param drawElement
     * @return the nearest ancestor {@link Scope}, or <code>null</code>
     */
    public static Scope getModelParentScope(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
        DrawElement de = drawElement;
        // Unlike getParentScope, ForEach ancestors are skipped here too; only the exact class
        // Scope ends the search.
        while ((de = drawSurface.getModel().getParentDrawElement(de)) != null) {
            if (de instanceof Scope) {
                if (de.getClass().equals(Scope.class)) {
                    // return the ancestor
                    // when only a scope contains it
                    return (Scope) de;
                }
                // continue searching, we might find a scope in another parent
            }
        }
        return null;
    }
}
