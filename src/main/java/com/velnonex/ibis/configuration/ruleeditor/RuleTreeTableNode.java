/*
 * A tree-table row that passes every column getter and setter to one EDIRuleDetails object. The
 * name constructor makes a grouping row: the name is the user object and the details start empty.
 * The details constructor uses the details' standard as the user object, so the row shows under
 * that standard's text.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the tree table which is shown in the dialog "REDownloadFromServer"
 */
public class RuleTreeTableNode extends DefaultMutableTreeNode {

	private EDIRuleDetails details;

	public RuleTreeTableNode(String name) {
		super(name);
		// A grouping row still needs a details object, so its getters call into an empty
		// EDIRuleDetails instead of a null one.
		this.details = new EDIRuleDetails();

	}

	public RuleTreeTableNode(EDIRuleDetails details) {
		// The user object is the standard as it is when the node is built; later setStandard calls
		// do not change it.
		super(details.getStandard());
		this.details = details;
	}

	public String getFileName() {
		return details.getFileName();
	}

	public void setFileName(String fileName) {
		details.setFileName(fileName);
	}

	public String getStandard() {
		return details.getStandard();
	}

	public void setStandard(String standard) {
		details.setStandard(standard);
	}

	public String getType() {
		return details.getType();
	}

	public void setType(String type) {
		details.setType(type);
	}

	public String getAgency() {
		return details.getAgency();
	}

	public void setAgency(String agency) {
		details.setAgency(agency);
	}

	public String getRelease() {
		return details.getRelease();
	}

	public void setRelease(String release) {
		details.setRelease(release);
	}

	public String getVersion() {
		return details.getVersion();
	}

	public void setVersion(String version) {
		details.setVersion(version);
	}

	public String getComment() {
		return details.getComment();
	}

	public void setComment(String comment) {
		details.setComment(comment);
	}

}
