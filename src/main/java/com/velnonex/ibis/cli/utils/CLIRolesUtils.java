/*
 * Reads profile.xml from the server and lists the role names held in its /IBISProfile/Profile
 * elements. getProfileData downloads and parses the document, and the other methods only query
 * that Document, so a caller fetches it once and reuses it for several lookups.
 */
package com.velnonex.ibis.cli.utils;

import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public class CLIRolesUtils {

	public static final String PROFILE = "profile";
	private static final String NODE_XPATH = "/IBISProfile/Profile";
	private static final String NODE_NAME = "Name";
	private static final String NODE_TYPE = "type";

	public static Document getProfileData(Session session) throws VelnonexException, IOException {
		I_IBISClientInterface client = session.getIBISClient();
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		client.downloadFileUncompressed(session.getUser(), "profile.xml", PROFILE, bos);
		// The downloaded bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(bos.getInputStream()));
		reader.readLine(); // skips the first line before the XML content
		return XmlUtil.getDocument(reader);
	}

	/**
	 * Compares the Name text exactly and case-sensitively and stops at the first match; it assumes
	 * each Profile has a Name child.
	 */
	public static boolean checkIfRoleAlreadyExists(Document profileXMLDocument, String roleName) {
		List<Node> nodes = profileXMLDocument.selectNodes(NODE_XPATH);

		for (Node node : nodes) {
			if (node.selectSingleNode(NODE_NAME).getText().equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	public static List<String> getAllRoleList(Document profileXMLDocument) {
		List<String> roleList = new ArrayList<String>();
		List<Node> nodes = profileXMLDocument.selectNodes(NODE_XPATH);
		for (Node node : nodes) {
			roleList.add(node.selectSingleNode(NODE_NAME).getText());

		}
		return roleList;
	}

	/**
	 * A Profile with no type attribute counts as a user role; for example profiles A with no type,
	 * B with type processRole and C with type other give [A, C] here and [B] from
	 * getProcessRoleList.
	 */
	public static List<String> getUserRoleList(Document profileXMLDocument) {
		List<String> roleList = new ArrayList<String>();
		List<Node> nodes = profileXMLDocument.selectNodes(NODE_XPATH);
		for (Node node : nodes) {

			// The cast assumes the XPath query returns dom4j DefaultElement nodes.
			if (null != ((DefaultElement) node).attribute(NODE_TYPE) && ((DefaultElement) node).attribute(NODE_TYPE).getData().toString().equals("processRole")) {
				continue;
			}
			roleList.add(node.selectSingleNode(NODE_NAME).getText());
		}

		return roleList;
	}

	/**
	 * Uses the same test as getUserRoleList with the opposite outcome, so each Profile from
	 * getAllRoleList appears in exactly one of the two lists.
	 */
	public static List<String> getProcessRoleList(Document profileXMLDocument) {
		List<String> roleList = new ArrayList<String>();
		List<Node> nodes = profileXMLDocument.selectNodes(NODE_XPATH);
		for (Node node : nodes) {

			if (null != ((DefaultElement) node).attribute(NODE_TYPE) && ((DefaultElement) node).attribute(NODE_TYPE).getData().toString().equals("processRole")) {
				roleList.add(node.selectSingleNode(NODE_NAME).getText());
			}

		}
		return roleList;
	}

}
