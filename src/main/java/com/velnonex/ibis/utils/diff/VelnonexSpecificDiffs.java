/*
 * Wraps a single XmlDiff. getWorkflowDiff installs the domain identity generator and returns the
 * result element of getDiff, and main pretty-prints the diff of two documents read from disk.
 */
package com.velnonex.ibis.utils.diff;

import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class VelnonexSpecificDiffs {

	private XmlDiff diff;

	public VelnonexSpecificDiffs() {
		diff = new XmlDiff();
	}

	public XmlDiff getDiff() {
		return diff;
	}


	public Element getWorkflowDiff(Document master, Document second) {
		// The generator stays set on the shared XmlDiff for any later use of getDiff().
		diff.setIdentityGenerator(new VelnonexSpecificIdentityGenerator());
		return diff.getDiff(master, second);
	}

	public static void main(String[] args) {
		Document master = XmlUtil.getDocument("/home/user/test/diff/tg1/1.xml");
		Document second = XmlUtil.getDocument("/home/user/test/diff/tg1/2.xml");
		System.out.println(XmlUtil.serializePretty(DocumentHelper.createDocument(new VelnonexSpecificDiffs().getWorkflowDiff(master, second))));
	}
}
