/*
 * Checks organigram connections so that one user is not assigned twice to the same role. Roles are
 * OrgRole or OrgChiefRole elements, and people are OrgPerson or OrgSubstitutePerson elements. Each
 * check walks the connected modules the OrganigramDrawSurface reports and compares the assignment
 * held in each person's OrganigramDrawElementValue. canAddConnectionLine runs the check before a
 * role-person line is added and shows a warning when it fails. isUserAlreadyAssignedToProcessRole
 * answers the question for a given person element and user name, ignoring that element itself.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * Validator for validation methods of organigram diagram
 */
public class OrganigramValidator {
    private static IBISTracer Tracer = IBISTracer.getTracer(OrganigramValidator.class);

    /**
     * Collects the roles that getConnectedModulesWithTarget reports for the person element. It
     * then scans the people each role reports through getConnectedModulesWithSource and returns
     * true at the first other person or substitute whose assignment equals userName. The person
     * element itself is skipped by reference, so its own assignment never counts. For example, if
     * P's lookup gives role R and R's people are P and Q, with Q assigned "alice", calling this
     * for P with "alice" returns true, but calling it for Q returns false unless another person of
     * R holds "alice".
     */
    public static boolean isUserAlreadyAssignedToProcessRole(OrganigramDrawSurface drawSurface,
            DrawElement personElement, String userName) {
        // The guard skips building the message string when debug output is off.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("isUserAlreadyAssignedToProcessRole(" + "drawSurface=" + drawSurface + ", " + "personElement="
                    + personElement + ", " + "userName=" + userName + ")");
        }
        ArrayList<DrawElement> processRoleElements = new ArrayList<DrawElement>();
        List<DrawElement> connectedModules = drawSurface.getConnectedModulesWithTarget(personElement);
        // A null list from the surface is treated as having no connections.
        if (connectedModules != null) {
            int size = connectedModules.size();
            for (int i = 0; i < size; ++i) {
                Object o = connectedModules.get(i);
                if (o instanceof OrgRole) {
                    processRoleElements.add((OrgRole) o);
                } else if (o instanceof OrgChiefRole) {
                    processRoleElements.add((OrgChiefRole) o);
                }
            }
        }
        for (int i = 0; i < processRoleElements.size(); ++i) {
            DrawElement processRoleElement = processRoleElements.get(i);
            List<DrawElement> personElements = drawSurface.getConnectedModulesWithSource(processRoleElement);
            if (personElements != null) {
                int size = personElements.size();
                for (int j = 0; j < size; ++j) {
                    Object o = personElements.get(j);
                    if (o instanceof OrgPerson || o instanceof OrgSubstitutePerson) {
                        DrawElement orgPerson = (DrawElement) o;
                        OrganigramDrawElementValue orgPersonValue = ((OrganigramDrawElementValue) orgPerson
                                .getDrawElementValue());
                        // Existence is checked before getAssignment is compared, and a null
                        // userName never matches because equals is called on the stored
                        // assignment.
                        if (orgPerson != personElement && orgPersonValue.existsAssignment()
                                && orgPersonValue.getAssignment().equals(userName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Performs the same scan as the inner loop above but excludes no element, so a person already
     * linked to the role with the same assignment counts as a match.
     */
    private static boolean isUserAlreadyAssigned(OrganigramDrawSurface drawSurface, DrawElement processRoleElement,
            String userName) {
        List<DrawElement> personElements = drawSurface.getConnectedModulesWithSource(processRoleElement);
        if (personElements != null) {
            int size = personElements.size();
            for (int j = 0; j < size; ++j) {
                Object o = personElements.get(j);
                if (o instanceof OrgPerson || o instanceof OrgSubstitutePerson) {
                    DrawElement orgPerson = (DrawElement) o;
                    OrganigramDrawElementValue orgPersonValue = ((OrganigramDrawElementValue) orgPerson
                            .getDrawElementValue());
                    if (orgPersonValue.existsAssignment() && orgPersonValue.getAssignment().equals(userName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only lines joining a role and a person, in either direction, are checked; any other pair,
     * including a null end, passes. When the person end has an assignment and the role end already
     * reports a person holding the same assignment, a warning is shown and false is returned. For
     * example, a new line from role R to person P assigned "bob" is refused if R already lists
     * person Q assigned "bob".
     */
    public static boolean canAddConnectionLine(OrganigramDrawSurface drawSurface, ConnectionLine connectionLine) {
        DrawElement sourceDrawElement = connectionLine.getSource();
        DrawElement targetDrawElement = connectionLine.getTarget();
        boolean sourceIsRole = ((sourceDrawElement instanceof OrgRole) || (sourceDrawElement instanceof OrgChiefRole));
        boolean sourceIsPerson = ((sourceDrawElement instanceof OrgPerson)
                || (sourceDrawElement instanceof OrgSubstitutePerson));
        boolean targetIsRole = ((targetDrawElement instanceof OrgRole) || (targetDrawElement instanceof OrgChiefRole));
        boolean targetIsPerson = ((targetDrawElement instanceof OrgPerson)
                || (targetDrawElement instanceof OrgSubstitutePerson));
        if ((sourceIsRole && targetIsPerson) || (sourceIsPerson && targetIsRole)) {
            // Picks the person end whichever way the line points; the role end is chosen the same
            // way in the call below.
            DrawElement orgPerson = (targetIsPerson) ? targetDrawElement : sourceDrawElement;
            OrganigramDrawElementValue orgPersonValue = ((OrganigramDrawElementValue) orgPerson
                    .getDrawElementValue());
            if (orgPersonValue.existsAssignment()
                    && isUserAlreadyAssigned(drawSurface, ((sourceIsRole) ? sourceDrawElement : targetDrawElement),
                            orgPersonValue.getAssignment())) {
                IBISMessage.getInstance().showWarning(
                        BasePanel.getLangString("organigram.user.assign.error.alreadyAssignedToProcessRole"),
                        BasePanel.getLangString("Warning"));
                return false;
            }
        }
        return true;
    }
}
