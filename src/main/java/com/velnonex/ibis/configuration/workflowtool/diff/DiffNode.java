package com.velnonex.ibis.configuration.workflowtool.diff;

import javax.swing.JComponent;

/** A DiffNode represents a single node of a diff.
 * DiffNodes often correspond to actions or other nodes of a model.
 * 
 * */
public interface DiffNode {

	public enum DiffAlgorithmMode{
		CostBased,StepByStep,Unsorted
	}

	/**
	 * The constant names equal the element names Changed, Inserted and Removed written by
	 * DiffConverter, so valueOf maps one to the other.
	 */
	public enum DiffType{
		Changed,Inserted,Removed
	}
	
	/** Returns the type of this diff node. Could be changed, inserted or removed.
	 * */
	public DiffType getDiffType();

	/** Returns the element name of the referenced element such as "Conditional", "Chain" etc.
	 * 
	 * */
	public String getElementName();

	/** Returns the reference id of the referenced element if available.
	 * If the referenced id is not available, this method should return the XPath of the referenced node.
	 * */
	public String getReferenceId();

	/** Returns a string which represents the node's content in a concise way.
	 * 
	 * */
	public String getTextualRepresentation();

	public void setDiffAlgorithmMode(DiffAlgorithmMode diffAlgorithmMode);

	public DiffAlgorithmMode getDiffAlgorithmMode();

	public JComponent getDetailsComponent();

	public boolean hasDetailsComponent();
	
}
