/*
 * Compares two dom4j documents and builds a "Diff" element listing their differences: Changed
 * entries carry a path, an optional index and optional from/to text, while Removed and Inserted
 * entries carry a path, an optional index and an optional cloned Branch. getDiff picks the two
 * start elements and hands them to an Algorithm (UnsortedAlgorithm by default), which calls back
 * into isEqual, isTextEqual, getIdentity and the assert methods. Those assert methods append to
 * the shared result field and collect namespaces from the node and its ancestors, which getDiff
 * then declares on the result. Options and identity paths must be set before getDiff runs.
 */
package com.velnonex.ibis.utils.diff;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class XmlDiff implements XmlDiffInterface{

	static IBISTracer Tracer = IBISTracer.getTracer(XmlDiff.class);

	/**
	 * Element names used for the result root and its entries.
	 */
	public static final String DIFF = "Diff";
	public static final String CHANGED = "Changed";
	public static final String INSERTED = "Inserted";
	public static final String REMOVED = "Removed";
	public static final String BRANCH = "Branch";

	/**
	 * Attribute names written on each entry.
	 */
	public static final String PATH = "path";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String INDEX  = "index";

	/**
	 * Rebuilt by every getDiff call; the assert methods append to it, so they only make sense
	 * while getDiff is running.
	 */
	private Element result;
	/**
	 * Either the caller's second document or a new document that wraps a copy of the node at
	 * secondStartPath.
	 */
	private Document secondDocument;
	private boolean trimElementText = true;
	private boolean trimAttributeText = false;
	private boolean outputChangedText = true;
	private boolean outputInsertedBranches = false;
	private boolean outputDeletedBranches = false;
	private boolean outputIndex = true;
	private String masterStartPath;
	private String secondStartPath;
	private IdentityGenerator identityGenerator;
	/**
	 * Maps an element name to an XPath whose string value, taken relative to that element,
	 * identifies it; null until addIdentityPath is first called.
	 */
	private HashMap<String,String> identityCheckPathes;

	private Algorithm algorithm;

	/**
	 * Kept on the instance and not reset by getDiff, so namespaces gathered by earlier calls are
	 * declared again.
	 */
	private Set<Namespace> namespaces = new HashSet<Namespace>();

	public static String getQName(Node node) {
	  if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
	    return ((Attribute)node).getQualifiedName();
	  } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      return ((Element)node).getQualifiedName();
    } else {
      return node.getName();
    }
	}

	boolean isIdentityPaths() {
	  return identityCheckPathes!=null;
	}

	String getIdentity(Node child, List<Element> childs) {
	  String identityPath=null;
	  if (identityCheckPathes!=null) {
	    identityPath = identityCheckPathes.get(getQName(child));
	    if (identityPath!=null) {
	      return "["+identityPath+"='"+child.valueOf(identityPath)+"']";
	    }
	  }
	  return "["+getXPathIndex(childs, child) + "]";
	}

	/**
	 * Counts from 1 only among elements with the same local name, as XPath positions do, and
	 * matches by reference; returns -1 when child is not in childs.
	 */
	int getXPathIndex(List<Element> childs, Node child) {
	  int i = 1;
	  String childName = child.getName();
	  for (Element e: childs) {
	    if (e.getName().equals(childName)) {
	      if (e==child) return i;
	      i++;
	    }
	  }
	  return -1;
	}

	/**
	 * Picks the comparison key in this order: a mapped identity path (looked up by master's local
	 * name and applied to both elements), then the IdentityGenerator, then the qualified name.
	 */
	boolean isEqual(Element master, Element second) {
	  String path;
	  Object masterValue;
	  Object secondValue;
	  if (identityCheckPathes != null && (path = identityCheckPathes.get(master.getName())) != null) {
      masterValue = master.valueOf(path);
      secondValue = second.valueOf(path);
    } else if (identityGenerator==null) {
      masterValue = master.getQName();
      secondValue = second.getQName();
    } else {
      masterValue = identityGenerator.getIdentityValue(master);
      secondValue = identityGenerator.getIdentityValue(second);
    }
    boolean equal = masterValue.equals(secondValue);
    Tracer.debug("isEqual() - "+equal+" - master: "+masterValue+"  second: "+secondValue);
    return equal;
	}

	void assertTextDiff(Node master, String masterText, String secondText, String path) {
		Element textDiff = result.addElement(CHANGED);
		textDiff.addAttribute(PATH, path);
		// This index is 1-based among all element children of the parent, not only same-named ones
		// as in getXPathIndex.
		if (outputIndex) textDiff.addAttribute(INDEX,""+(master.getParent().elements().indexOf(master)+1));
		if (outputChangedText) {
			textDiff.addAttribute(FROM, masterText);
			textDiff.addAttribute(TO, secondText);
		}
		addUsedNamespaces(master);
	}

	void assertNodeRemoved(Node master, String path) {
		Element removed = result.addElement(REMOVED);
		removed.addAttribute(PATH, path);
		// Attributes and parentless nodes get no index.
		if (outputIndex && master.getNodeType()!=Node.ATTRIBUTE_NODE && master.getParent()!=null) removed.addAttribute(INDEX,""+(master.getParent().elements().indexOf(master)+1));
		if (outputDeletedBranches)
			removed.addElement(BRANCH).add(((Node)master.clone()).detach());
		addUsedNamespaces(master);
	}

	void assertNodeInserted(Node second, String path) {
		Element inserted = result.addElement(INSERTED);
		inserted.addAttribute(PATH, path);
		if (outputIndex && second.getNodeType()!=Node.ATTRIBUTE_NODE && second.getParent()!=null) inserted.addAttribute(INDEX,""+(second.getParent().elements().indexOf(second)+1));
		if (outputInsertedBranches)
		  inserted.addElement(BRANCH).add(((Node)second.clone()).detach());
		addUsedNamespaces(second);
	}

	/**
	 * Walks from node up to the root; attributes contribute namespaces only through their owning
	 * elements.
	 */
	void addUsedNamespaces(Node node) {
		do {
			if (node.getNodeType()==Node.ELEMENT_NODE) {
				Element element = (Element)node;
				namespaces.addAll(element.declaredNamespaces());
				namespaces.add(element.getNamespace());
			}
		} while((node=node.getParent())!=null);
	}

	/**
	 * Element text is trimmed by default, attribute text only when trimAttributeText is set; other
	 * node types are never trimmed.
	 */
	String getText(Node node) {
		int nodeType = node.getNodeType();
		if (trimElementText && nodeType == Node.ELEMENT_NODE)
			return ((Element) node).getTextTrim();
		else if (trimAttributeText && nodeType == Node.ATTRIBUTE_NODE)
			return node.getText().trim();
		else
			return node.getText();
	}

	boolean isTextEqual(Node master, Node second) {
 	  // A missing counterpart counts as a text difference.
 	  if (master==null || second==null) {
        return false;
      }
	  return getText(master).equals(getText(second));
	}

	public Element getDiff(Document masterDocument, Document secondDocument) {
		Element master;
		Element second;
		if (masterStartPath != null) {
		  // The copy becomes the root of a new document, so diff paths start at the selected node
		  // instead of the original root.
		  master = ((Element)masterDocument.selectSingleNode(masterStartPath)).createCopy();
		  DocumentHelper.createDocument(master);
		} else {
        master = masterDocument.getRootElement();
      }
		if (master == null) {
        // An empty document gets a placeholder root named "empty", so the algorithm always
        // receives two elements.
        master = DocumentHelper.createElement("empty");
        masterDocument.setRootElement(master);
      }

		if (secondStartPath!=null) {
			second = ((Element)secondDocument.selectSingleNode(secondStartPath)).createCopy();
			this.secondDocument = DocumentHelper.createDocument(second);
		} else {
		  this.secondDocument = secondDocument;
			second = secondDocument.getRootElement();
		}
		if (second == null) {
		  second = DocumentHelper.createElement("empty");
		  secondDocument.setRootElement(second);
		}

		// Each call starts a fresh result; a previously returned result is no longer referenced
		// here.
		result = DocumentHelper.createElement(DIFF);

        // Created once and kept for later calls.
        if (algorithm==null) algorithm = new UnsortedAlgorithm();

		/*
         * This call starts the diff process and cascades into the
         * diff algorithm
         */
		algorithm.diff(this, master, second);

		for (Namespace namespace: namespaces) {
			// Only prefixed namespaces are declared, since the default namespace has an empty
			// prefix.
			if (namespace.getPrefix().length()>0) {
				result.add(namespace);
			}
		}

		// Reads the thread's interrupt status without clearing it and marks the result with
		// interrupted="true".
		if (Thread.currentThread().isInterrupted()) {
			result.addAttribute("interrupted", "true");
		}

		return result;
	}

	public Document getSecondDocument() {
        return secondDocument;
    }

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setTrimElementText(boolean trimElementText) {
		this.trimElementText = trimElementText;
	}

	public boolean isTrimElementText() {
		return trimElementText;
	}

	public void setTrimAttributeText(boolean trimAttributeText) {
		this.trimAttributeText = trimAttributeText;
	}

	public boolean isTrimAttributeText() {
		return trimAttributeText;
	}

	public void setOutputChangedText(boolean outputChangedText) {
		this.outputChangedText = outputChangedText;
	}

	public boolean isOutputChangedText() {
		return outputChangedText;
	}

	public void setOutputInsertedBranches(boolean outputInsertedBranches) {
		this.outputInsertedBranches = outputInsertedBranches;
	}

	public boolean isOutputInsertedBranches() {
		return outputInsertedBranches;
	}

	public void setOutputDeletedBranches(boolean outputDeletedBranches) {
		this.outputDeletedBranches = outputDeletedBranches;
	}

	public boolean isOutputDeletedBranches() {
		return outputDeletedBranches;
	}

	public void setMasterStartPath(String masterStartPath) {
		this.masterStartPath = masterStartPath;
	}

	public String getMasterStartPath() {
		return masterStartPath;
	}

	public void setSecondStartPath(String secondStartPath) {
		this.secondStartPath = secondStartPath;
	}

	public String getSecondStartPath() {
		return secondStartPath;
	}

	public void setOutputIndex(boolean outputIndex) {
		this.outputIndex = outputIndex;
	}

	public boolean isOutputIndex() {
		return outputIndex;
	}

	public void setIdentityGenerator(IdentityGenerator identityGenerator) {
      this.identityGenerator = identityGenerator;
    }

    public IdentityGenerator getIdentityGenerator() {
      return identityGenerator;
    }

    /**
     * Creates the map lazily; a second call for the same element name replaces the earlier path,
     * and keys are matched by qualified name in getIdentity but by local name in isEqual, which
     * agree only for unprefixed elements.
     */
    public void addIdentityPath(String elementName, String identityPath) {
      if (identityCheckPathes==null) {
        identityCheckPathes = new HashMap<String,String>();
      }
      identityCheckPathes.put(elementName, identityPath);
    }

    public void clearIdentityPaths() {
      // Clearing keeps the map non-null, so isIdentityPaths still returns true afterwards.
      if (identityCheckPathes!=null) identityCheckPathes.clear();
    }

	/**
	 * Command-line run that diffs two files from disk and prints the pretty-printed result and the
	 * elapsed milliseconds.
	 */
	public static void main(String[] args) {

		XmlDiff diff = new XmlDiff();

		Document master = XmlUtil.getDocument("/home/user/tmp/diffRequest1.xml");
		Document second = XmlUtil.getDocument("/home/user/tmp/diffRequest2.xml");

		System.out.println("start..");
		long start = System.currentTimeMillis();
		Element result = diff.getDiff(master, second);
		long time = System.currentTimeMillis() - start;

		System.out.println(XmlUtil.serializePretty(DocumentHelper.createDocument(result)));

		System.out.println("diff time: " + time);
		System.exit(0);

		XmlPatch patch = new XmlPatch();
		start = System.currentTimeMillis();
		patch.patchMaster(master, DocumentHelper.createDocument(diff.getDiff(master, second)));
		System.out.println("\n\nmaster + diff: \n" + XmlUtil.serializePretty(master));
		System.out.println("patch time: " + (System.currentTimeMillis() - start));
	}

}
