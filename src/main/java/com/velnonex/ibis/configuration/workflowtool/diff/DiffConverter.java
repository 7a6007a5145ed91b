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
 * contains methods about converting the Difference ArrayList containing all the Differences between the two models into a
 * Diff Element
 * 
 *
 */
public final class DiffConverter {

	/**
	 * Removed branches are read from the master document and inserted ones from the other
	 * document. Changed entries are located in the master.
	 */
	public static Element convertDiff(ArrayList<Difference> differenceList,
			Document theMasterDocument, Document theOtherDocument) {
		HashSet<String> deletedBranches = new HashSet<String>();
		HashSet<String> insertedBranches = new HashSet<String>();

		Element rootElement = DocumentHelper.createElement("Diff");
		NamespaceAware nsAwareMaster = new NamespaceAware();
		NamespaceAware nsAwareOther = new NamespaceAware();
		nsAwareMaster.parse(theMasterDocument);
		nsAwareOther.parse(theOtherDocument);
		// add the namespaces to the root element of the diff document
		copyNamespaces(nsAwareMaster, nsAwareOther, rootElement);
		for (Difference difference : differenceList) {
			if (difference.getOperation().equals("delete")) {
				String branchPath = null;
				if (difference.getOldBranch() == null) {
					branchPath = difference.getOldNodeXPath();
				} else {
					branchPath = difference.getOldBranch();
				}

				// check if a parent of the branch is already deleted
				if (!(branchPath != null && deletedBranchesCheck(branchPath,
						deletedBranches))) {
					Element ele = rootElement.addElement("Removed");
					Element branch = ele.addElement("Branch");
					if (difference.getOldNodeNodeType().equals("Attribute")) {
						if (difference.getOldBranch() == null) {
							// TODO: split pathname in foldername and filename
							branch.addAttribute(
									difference.getOldNodeNodeName(),
									difference.getOldNodeText());
							ele.addAttribute("path", difference
									.getOldNodeXPath());
						} else {
							Node brNode = nsAwareMaster.getXPath(branchPath).selectSingleNode(theMasterDocument);
							// The node is cloned because a dom4j node that already has a parent
							// can't be added to another one.
							branch.add((Node) brNode
									.clone());
							ele.addAttribute("path", difference
									.getOldBranch());
							// add an index where the branch was
							createIndex(ele, brNode);
						}
					} else {
						// add as a branch
						Node brNode = nsAwareMaster.getXPath(branchPath).selectSingleNode(theMasterDocument);
						branch.add((Node) brNode
								.clone());
						ele.addAttribute("path", difference.getOldNodeXPath());
						// add an index where the branch was
						createIndex(ele, brNode);
					}
					deletedBranches.add(branchPath);
				}
			} else if (difference.getOperation().equals("insert")) {
				String branchPath = null;
				if (difference.getNewBranch() == null) {
					branchPath = difference.getNewNodeXPath();
				} else {
					branchPath = difference.getNewBranch();
				}

				// Unlike deletions, only an identical path is skipped, so nested insertions each
				// get their own entry.
				if (!(branchPath != null && insertedBranches.contains(branchPath))) {
					Element ele = rootElement.addElement("Inserted");
					Element branch = ele.addElement("Branch");

					if (difference.getNewNodeNodeType().equals("Attribute")) {
						if (difference.getNewBranch() == null) {
							// TODO: split pathname in foldername and filename
							ele.addAttribute("path", difference
									.getNewNodeXPath());
							branch.addAttribute(
									difference.getNewNodeNodeName(),
									difference.getNewNodeText());
						} else {
							// add a branch
							Node brNode = nsAwareOther.getXPath(branchPath).selectSingleNode(theOtherDocument);
							ele.addAttribute("path", brNode.getUniquePath());
							branch.add((Node) brNode
									.clone());
							// add an index where the branch was inserted
							createIndex(ele, brNode);
						}
					} else {
						ele.addAttribute("path", difference.getNewNodeXPath());
						Node brNode = nsAwareOther.getXPath(branchPath).selectSingleNode(theOtherDocument);
						branch.add((Node) brNode
								.clone());
						// add an index where the branch was inserted
						createIndex(ele, brNode);
					}
					insertedBranches.add(branchPath);
				}
			} else { // changed
				Element ele = rootElement.addElement("Changed");
				ele.addAttribute("path", difference.getOldNodeXPath());
				ele.addAttribute("from", difference.getOldNodeText());
				ele.addAttribute("to", difference.getNewNodeText());
				// add an index where the changed node is located
				Node brNode = nsAwareMaster.getXPath(difference.getOldNodeXPath())
						.selectSingleNode(theMasterDocument);
				createIndex(ele, brNode);
			}
		}
		return rootElement;
	}
	
	/**
	 * Both documents' prefixes are declared on the root, with the other document's added after the
	 * master's.
	 */
	private static void copyNamespaces(NamespaceAware nsAwareMaster,
			NamespaceAware nsAwareOther, Element rootElement) {
		for (Map.Entry<String, String> namespaceEntry : nsAwareMaster.getNamespacesByPrefix().entrySet()) {
			rootElement.addNamespace(namespaceEntry.getKey(), namespaceEntry.getValue());
		}
		for (Map.Entry<String, String> namespaceEntry : nsAwareOther.getNamespacesByPrefix().entrySet()) {
			rootElement.addNamespace(namespaceEntry.getKey(), namespaceEntry.getValue());
		}
	}

	/**
	 * Writes the 1-based position among the parent's child elements, so a third child gives "3".
	 * Non-element nodes such as attributes give "0" because indexOf returns -1, and a root element
	 * with no parent gets no index.
	 */
	private static void createIndex(Element diffElement, Node branchNode) {
		if (branchNode == null) {
			return;
		}
		if (branchNode.getParent() != null) {

			diffElement
					.addAttribute("index", ""
							+ (branchNode.getParent().elements().indexOf(
									branchNode) + 1));
		}
	}

	/**
	 * True if the path or any ancestor is already in deletedBranches. It assumes an absolute path:
	 * "/a/b/c" splits to ["", "a", "b", "c"], so i starts at 1 and the checks are "/a", "/a/b",
	 * "/a/b/c".
	 */
	private static boolean deletedBranchesCheck(String branch,
			HashSet<String> deletedBranches) {
		String[] splittedBranch = branch.split("/");
		String connectedString = "";
		for (int i = 1; i < splittedBranch.length; i++) {
			// check if a parent of the branch is already deleted.
			connectedString = connectedString + '/' + splittedBranch[i];
			if (deletedBranches.contains(connectedString)) {
				return true;
			}
		}
		// return when none of the parents of the branch is deleted
		return false;
	}

	private DiffConverter() {
	}

}
