package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes;

import java.util.List;

/**
 * Adaptor for BPMN choreography nodes.
 * It provides a means to get the participants included in a choreography artifact.
 */
public interface ChoreographyNodeAdaptor {
    /**
     * @return a list of participant names included in a choreography artifact.
     */
    List<String> getParticipants();

    /**
     * @param name participant name
     * @return true if the choreography artifact includes a participant with a given name
     */
    boolean hasParticipant(String name);

    /**
     * @param name participant name
     * @return true if the participant with the given name is a multiple participant
     */
    boolean isMultipleParticipant(String name);

    /**
     * @return active participant label
     */
    String getActiveParticipant();

    /**
     * @return a list of passive participant labels
     */
    List<String> getPassiveParticipants();

    /**
     * @return this node as a NodeAdaptor
     */
    NodeAdaptor asNodeAdaptor();
}
