/*
 * Rebuilds an organigram workflow from the shapes of a drawing. The static convert entry creates a
 * one-shot converter holding the source drawing and the target workflow, empties the workflow, and
 * then runs two passes. addModules turns each shape whose class is on the allowed list and that
 * carries a module identifier into a module, and caches the link from shape to module.
 * addTransitions then turns the remaining connection lines into transitions between the cached
 * modules. setDrawElementValues copies the shared name, comment, metadata, property and assignment
 * values in both passes, and the drawing's grouping is applied last.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.converter;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.DrawModelToWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.ArrayList;
import java.util.Collection;

public class DrawModelToOrganigramConverter extends DrawModelToWorkflowConverter {

    private static IBISTracer Tracer = IBISTracer.getTracer(DrawModelToOrganigramConverter.class);

    /**
     * Source drawing and target workflow for this one conversion; each call to the static convert
     * builds a new converter.
     */
    private DrawModel fromDrawModel;
    private I_Workflow toWorkflow;

    /**
     * Exact shape classes that may become modules; they are matched with contains on getClass, so
     * a subclass of a listed class is not accepted.
     */
    private ArrayList<Class> workflowModuleTypes;

    private DrawModelToOrganigramConverter(DrawModel fromDrawModel, I_Workflow toWorkflow) {
        this.fromDrawModel = fromDrawModel;
        this.toWorkflow = toWorkflow;

        // init
        this.workflowModuleTypes = new ArrayList<Class>();
        workflowModuleTypes.add(OrgUnit.class);
        workflowModuleTypes.add(OrgRole.class);
        workflowModuleTypes.add(OrgChiefRole.class);
        workflowModuleTypes.add(OrgPerson.class);
        workflowModuleTypes.add(OrgSubstitutePerson.class);
        workflowModuleTypes.add(RepositoryImage.class);
        workflowModuleTypes.add(Frames.class);
        workflowModuleTypes.add(Comments.class);
        workflowModuleTypes.add(TextDrawElement.class);

    }

    /**
     * Only public entry; the private constructor ties each converter instance to a single call.
     */
    public static void convert(DrawModel fromDrawModel, I_Workflow toWorkflow) throws VelnonexException {

        Tracer.debug("convert(fromDrawModel=..., toWorkflow=...)");

        DrawModelToOrganigramConverter converter = new DrawModelToOrganigramConverter(fromDrawModel, toWorkflow);
        converter.convert();
    }

    private void convert() throws VelnonexException {
        Tracer.debug("convert()");

        // Emptying the workflow first keeps modules and transitions from an earlier conversion
        // from remaining beside the new ones.
        toWorkflow.clean();

        // add modules
        ArrayList<DrawElement> unprocessedDrawElements = addModules();

        // add transitions
        addTransitions(unprocessedDrawElements);

        // Called last, after both passes have filled the workflow.
        groupDrawElements(fromDrawModel);
    }

    /**
     * add workflow modules
     * 
     * @return the draw elements that were not converted to modules
     */
    private ArrayList<DrawElement> addModules() {
        Tracer.debug("addModules()");

        ArrayList<DrawElement> unprocessedDrawElements = new ArrayList<DrawElement>();

        for (DrawElement drawElement : fromDrawModel.getDrawElements()) {
            String workflowModuleType = drawElement.getWorkflowModuleIdentifier();
            // A shape becomes a module only if it has a set module identifier and its class is
            // listed; for example, a connection line fails the class test and is passed on to
            // addTransitions.
            if (StringUtil.isSet(workflowModuleType) && workflowModuleTypes.contains(drawElement.getClass())) {

                OrganigramDrawElementValue drawElementValue = (OrganigramDrawElementValue) drawElement.getDrawElementValue();

                // A shape without a value passes a null id to createModule, and
                // setDrawElementValues then copies nothing onto the module.
                String id = drawElementValue == null ? null : drawElementValue.getId();

                I_WorkflowModule workflowModule = toWorkflow.createModule(id, workflowModuleType);

                setDrawElementValues(drawElementValue, workflowModule);

                setWorkflowModuleData(drawElement, workflowModule);

                // Cache the added workflowModule for later retrieval in method
                // getWorkflowModule
                cacheModules(drawElement, workflowModule);

            }
            else {
                // Shapes that fail either test, connection lines included, go to the transition
                // pass.
                unprocessedDrawElements.add(drawElement);
            }
        }

        return unprocessedDrawElements;
    }

    /**
     * add workflow transitions
     * 
     * @param unprocessedDrawElements
     * @throws VelnonexException
     */
    private ArrayList<DrawElement> addTransitions(Collection<DrawElement> unprocessedDrawElements) throws VelnonexException {
        Tracer.debug("addTransitions(...)");

        ArrayList<DrawElement> unprocessedDrawElements2 = new ArrayList<DrawElement>();

        for (DrawElement drawElement : unprocessedDrawElements) {
            // Only connection lines become transitions; any other leftover shape is collected and
            // returned unconverted.
            if (drawElement instanceof OrgConnectionLine) {
                OrgConnectionLine connectionLine = (OrgConnectionLine) drawElement;

                OrganigramDrawElementValue connectionLineDrawElementValue = (OrganigramDrawElementValue) connectionLine
                        .getDrawElementValue();

                ConnectionLineLabel connectionLineLabel = connectionLine.getConnectionLineLabel();
                // With no label the position passed on is -1; otherwise it is the label's
                // percentage of the way from the source end.
                double percentFromSource = connectionLineLabel == null ? -1 : connectionLineLabel.getPercentFromSource();

                // Endpoints are looked up in the cache filled by addModules, so this pass must run
                // after all modules exist.
                I_WorkflowModule sourceModule = getWorkflowModule(connectionLine.getSource());
                I_WorkflowModule targetModule = getWorkflowModule(connectionLine.getTarget());

                String id = connectionLineDrawElementValue == null ? null : connectionLineDrawElementValue.getId();

                I_WorkflowTransition transition = toWorkflow.addTransition(id, sourceModule, targetModule);

                // Bend points of the drawn line are appended to the transition's style sheet so
                // its route is kept.
                transition.getStyleSheet().getJunctures().addAll(connectionLine.getJunctures());

                transition.getStyleSheet().setTransitionLabelPos(percentFromSource);

                setDrawElementValues(connectionLineDrawElementValue, transition);

            }
            else {
                unprocessedDrawElements2.add(drawElement);
            }
        }

        return unprocessedDrawElements2;
    }

    /**
     * Copies a shape's value onto a module or a transition; a null value leaves the object
     * untouched.
     */
    private static void setDrawElementValues(OrganigramDrawElementValue drawElementValue, I_WorkflowObject workflowObject) {
        if (drawElementValue != null) {

            workflowObject.getTranslatableName().setValues(drawElementValue.getName());
            workflowObject.getTranslatableComment().setValues(drawElementValue.getComment(), true);

            workflowObject.getMetadata().setProperties(drawElementValue.getMetadata());
            workflowObject.getProperties().setProperties(drawElementValue.getProperties());

            // The assignment property is set when the value has one and removed otherwise, so the
            // object keeps an assignment only if the drawing value holds one.
            if (drawElementValue.existsAssignment()) {
                workflowObject.getProperties().setProperty("assignment", drawElementValue.getAssignment());
            }
            else {
                workflowObject.getProperties().removeProperty("assignment");
            }
            
            // Workflow links are copied only for modules; transitions skip this step.
            if(workflowObject instanceof I_WorkflowModule) {
                setDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule) workflowObject);
            }
        }
    }
}
