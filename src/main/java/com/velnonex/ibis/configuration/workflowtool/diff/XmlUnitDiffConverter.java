package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.plugins.xmldiff.utils.Difference;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Converts xml differ to the Diff document
 */
public final class XmlUnitDiffConverter {
	private XmlUnitDiffConverter() {
	    
	}

	/**
	 * This method is used to convert input differences to Diff document
	 * representation.
	 *
	 * @param differenceList
	 *                  List of differences.
	 *
	 * @param theMasterDocument
	 *                  The master document.
	 *
	 * @param theOtherDocument
	 *                  The other (to compare) document.
	 *
	 * @return converted document.
	 */
	public static Element convertDiff(ArrayList<Difference> differenceList, Document theMasterDocument, Document theOtherDocument){
		// These sets hold the paths already written, so repeated differences inside one removed or
		// inserted subtree produce a single entry.
		HashSet<String> deletedBranches = new HashSet<String>();
		HashSet<String> insertedBranches = new HashSet<String>();

		// The result is a Diff root. Its Removed and Inserted children hold a Branch copy plus
		// path and index attributes. Its Changed children hold path, from, to and index. Children
		// follow the input order.
		Element rootElement = DocumentHelper.createElement("Diff");
		NamespaceAware nsAwareMaster = new NamespaceAware();
		NamespaceAware nsAwareOther = new NamespaceAware();
		nsAwareMaster.parse(theMasterDocument);
		nsAwareOther.parse(theOtherDocument);
		// Namespaces of both documents are declared on the root so prefixes inside copied branches
		// stay resolvable. The master's are added first, then the other's.
		copyNamespaces(nsAwareMaster, nsAwareOther, rootElement);

		for (Difference difference : differenceList) {
			// Check if a node was removed
			// Note: whole subtree is possibly deleted, so the branch path is
			// used to check for duplicate removal
			if (difference.getOperation().equals("delete")) {

				// Get branch path, i.e. current or old
				String branchPath = null;

				// Whole-subtree deletions carry a branch path, while single-node deletions fall
				// back to the node's own XPath.
				if (difference.getOldBranch() == null) {
					branchPath = difference.getOldNodeXPath();
				} else {
					branchPath = difference.getOldBranch();
				}

				// Avoid duplicates
				if ((branchPath != null) && deletedBranchesCheck(branchPath, deletedBranches)) {
					continue;
				}

				// Get the removed branch/node and add it as a child
				Element ele = rootElement.addElement("Removed");
				Element branch = ele.addElement("Branch");

				// An attribute without a branch is recorded as that single attribute on Branch.
				// With a branch, the whole containing subtree is copied.
				if (difference.getOldNodeNodeType().equals("Attribute")) {
					if (difference.getOldBranch() == null) {
						// Element is an attribute, so just add it
						branch.addAttribute(difference.getOldNodeNodeName(), difference.getOldNodeText());
						// Add path as an attribute
						ele.addAttribute("path", difference.getOldNodeXPath());
					} else {
						// Get the subtree for the old node
						Node brNode = nsAwareMaster.getXPath(branchPath).selectSingleNode(theMasterDocument);
						// A clone is added so the master document keeps its node and the copy has
						// no parent.
						branch.add((Node) brNode.clone());
						// Add path as an attribute
						ele.addAttribute("path", difference.getOldBranch());
						createIndex(ele, brNode);
					}
				} else {
					// An element, so get the subtree for the old node
					Node brNode = nsAwareMaster.getXPath(branchPath).selectSingleNode(theMasterDocument);
					branch.add((Node) brNode.clone());
					// Add path as an attribute
					ele.addAttribute("path", difference.getOldNodeXPath());
					createIndex(ele, brNode);
				}

				// Add current branch to the deleted list
				deletedBranches.add(branchPath);
			}

			// Check if a node was inserted
			else if (difference.getOperation().equals("insert")) {

				// Get branch path
				String branchPath = null;

				if (difference.getNewBranch() == null) {
					branchPath = difference.getNewNodeXPath();
				} else {
					branchPath = difference.getNewBranch();
				}

				// Avoid duplicates
				if ((branchPath != null) && deletedBranchesCheck(branchPath, insertedBranches)) {
					continue;
				}

				Element ele = rootElement.addElement("Inserted");
				Element branch = ele.addElement("Branch");

				// Mirrors the removal case, but resolves nodes against the other document.
				if (difference.getNewNodeNodeType().equals("Attribute")) {
					if (difference.getNewBranch() == null) {
						// Add path as an attribute
						ele.addAttribute("path", difference.getNewNodeXPath());
						// Element is an attribute, so just add it
						branch.addAttribute(difference.getNewNodeNodeName(), difference.getNewNodeText());
					} else {
						// Add path as an attribute
						ele.addAttribute("path", difference.getNewBranch());
						// Get the subtree for the new node
						Node brNode = nsAwareOther.getXPath(branchPath).selectSingleNode(theOtherDocument);
						branch.add((Node) brNode.clone());
						createIndex(ele, brNode);
					}
				} else {
					// Add path as an attribute
					ele.addAttribute("path", difference.getNewNodeXPath());
					// An element, so get the subtree for the new node
					Node brNode = nsAwareOther.getXPath(branchPath).selectSingleNode(theOtherDocument);
					branch.add((Node) brNode.clone());
					createIndex(ele, brNode);
				}

				// Add current branch to the inserted list
				insertedBranches.add(branchPath);
			}

			// A node was changed
			else {
				// Create the element
				Element ele = rootElement.addElement("Changed");

				// Add path as an attribute
				ele.addAttribute("path", difference.getOldNodeXPath());
				// Add values as attributes
				ele.addAttribute("from", difference.getOldNodeText());
				ele.addAttribute("to", difference.getNewNodeText());
				// Add the index attribute
				Node brNode = nsAwareMaster.getXPath(difference.getOldNodeXPath()).selectSingleNode(theMasterDocument);
				// The index comes from the old node's position in the master document.
				createIndex(ele, brNode);
			}
		}

		return rootElement;
	}

	/**
	 * Copies all namespaces used in two supplied documents to the rootElement
	 * 
	 * @param nsAwareMaster    NamespaceAware version of the master Document
	 * @param nsAwareOther     NamespaceAware version of the other document
	 * @param rootElement      Element to attach the namespaces to.
	 */
	private static void copyNamespaces(NamespaceAware nsAwareMaster, NamespaceAware nsAwareOther, Element rootElement) {
	    for (Map.Entry<String, String> namespaceEntry : nsAwareMaster.getNamespacesByPrefix().entrySet()) {
	        rootElement.addNamespace(namespaceEntry.getKey(), namespaceEntry.getValue());
    	}
	    for (Map.Entry<String, String> namespaceEntry : nsAwareOther.getNamespacesByPrefix().entrySet()) {
            rootElement.addNamespace(namespaceEntry.getKey(), namespaceEntry.getValue());
        }
	}
	
	/**
	 *
	 * Helper method to create an index attribute for an element to be added to diff doc
	 *
	 * @param diffElement
	 *                  Element to create Index for
	 *
	 * @param branchNode
	 *                  Original node for the element
	 *
	 */
	private static void createIndex(Element diffElement, Node branchNode){
		// Nodes that could not be resolved get no index attribute.
		if (branchNode == null) {
			return;
		}
		// Determine position amongst siblings
		if(branchNode.getParent() != null){
			// This is the 1-based position among sibling elements, as in XPath, e.g. the third
			// child element gets index="3". A node that is not a child element, such as an
			// attribute, gets 0.
			diffElement.addAttribute("index", "" + (branchNode.getParent().elements().indexOf(branchNode)+1));
		}
	}

	/**
	 *
	 * Helper method to check whether branch is already deleted or not
	 *
	 * @param branch
	 *                  Xpath of the branch to check for
	 *
	 * @param deletedBranches
	 *                  Contains list of already deleted branches
	 *
	 * @return true if branch is already in the delete list, and false otherwise
	 *
	 */
	private static boolean deletedBranchesCheck(String branch, HashSet<String> deletedBranches) {

		// Builds each leading prefix in turn, e.g. "/a/b/c" tests "/a", "/a/b" and "/a/b/c". The
		// empty part before the leading slash is skipped by starting at 1.
		String[] splittedBranch = branch.split("/");
		String connectedString = "";
		for(int i = 1; i < splittedBranch.length; i++) {

			connectedString += "/" + splittedBranch[i];
			if(deletedBranches.contains(connectedString)){
				return true;
			}
		}

		// None of the subbranches already exists in the list
		return false;
	}
}
