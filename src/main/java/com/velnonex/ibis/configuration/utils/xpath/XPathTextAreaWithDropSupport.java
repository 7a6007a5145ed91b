/*
 * Extends the XPath text area so that variables, XPath functions, XML tree nodes or plain strings
 * can be dropped into the expression. dragEnter scans the current text once and builds
 * possibleDropPositions, which maps every caret offset to a token range. dragOver uses that table
 * to select the token under the pointer or to place the caret, and drop replaces the selection or
 * inserts at the caret. Dropped paths lose the context path from the ContextContainer. Any
 * namespaces the new text needs are added to a map read from the NamespaceContainer and written
 * back after each drop. A function that takes arguments, dropped on a selection, wraps the
 * selected text.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionTransferable;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionTransferableData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Namespace;
import org.dom4j.Node;

public class XPathTextAreaWithDropSupport extends XPathTextArea implements DropTargetListener {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(XPathTextAreaWithDropSupport.class);

	/**
	 * Array blocks to highlight when mouse is moved over the given position.
	 */
	// PossibleDropPositions[a][b], where a is position in text, b in {0, 1} - begin and end position for token,
	// [a][0] <= a
	private int[][] possibleDropPositions;

	/** Selection color when dragging is not started yet or not a function with arguments. */
	private Color defaultSelectionColor;

	/** Selection color when dragging is started and function with arguments is dragged. */
	private Color surroundWithFunctionSelectionColor = new Color(255, 255, 180);

	/**
	 * Supplies the prefix-to-URI map at the start of each drop and receives the updated map at its
	 * end.
	 */
	private final NamespaceContainer namespaceContainer;

	/**
	 * May be null, as with the single-argument constructor, in which case dropped paths are never
	 * shortened.
	 */
	private final ContextContainer contextContainer;

	public XPathTextAreaWithDropSupport(Map<String, String> namespaces) {
		this(new DefaultNamespaceContainer(namespaces), null);
	}

	public XPathTextAreaWithDropSupport(Map<String, String> namespaces, String context) {
		this(new DefaultNamespaceContainer(namespaces), new DefaultContextContainer(context));
	}

	public XPathTextAreaWithDropSupport(NamespaceContainer namespaceContainer, ContextContainer contextContainer) {
		super();
		this.namespaceContainer = namespaceContainer;
		this.contextContainer = contextContainer;
		// This is this class's own private initializer; the superclass's initializer has already
		// run inside super().
		initXPathTextArea();
	}

	public XPathTextAreaWithDropSupport(NamespaceContainer namespaceContainer, ContextContainer contextContainer,
			int rows, int columns) {
		super(rows, columns);
		this.namespaceContainer = namespaceContainer;
		this.contextContainer = contextContainer;
		initXPathTextArea();
	}

	private void initXPathTextArea() {
		// Building a DropTarget for this component with this listener registers it on the
		// component, so the local variable itself is never read.
		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(this, this);
		// Recorded after the superclass setup so that drag handling can restore this color later.
		defaultSelectionColor = getSelectionColor();
	}

	/**
	 * Created label that is located in center of the height of the text area.
	 *
	 * @param label
	 * @return JComponent label component
	 */
	public JComponent createLabelComponent(String label) {
		JLabel xPathLabel = new JLabel(label);
		JPanel xPathLabelPanel = new JPanel(new BorderLayout());
		// The strut pads the label down by half the height difference. For example, with an area
		// 40 high and a label 16 high, extraHeight is 12 and the strut is 13, which puts the label
		// near the area's vertical middle.
		int extraHeight = (int) ((this.getPreferredSize().getHeight() - xPathLabel.getPreferredSize().getHeight()) / 2.f);
		if (extraHeight > 0) {
			xPathLabelPanel.add(Box.createVerticalStrut(extraHeight + 1), BorderLayout.NORTH);
		}
		xPathLabelPanel.add(xPathLabel, BorderLayout.SOUTH);
		xPathLabelPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		return xPathLabelPanel;
	}


	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		getCaret().setVisible(true);

		boolean functionWithArgsBeingDragged = isFunctionWithArgsBeingDragged(dtde);

		// "text()" and "text__" are both six characters, so offsets stay valid while the
		// parentheses of text() no longer open or close blocks.
		String currentText = getText().replace("text()", "text__");
		// There is one row per caret offset, including the offset after the last character.
		possibleDropPositions = new int[currentText.length() + 1] [2];
		int lastPossiblePosition = 0;
		int lastPossiblePositionBlockEnd = currentText.length();
		boolean needClosingDoubleQuote = false;
		boolean needClosingSingleQuote = false;
		char lastChar = ' ';

		// Traced on "a b" with no function being dragged: row 0 gets [0,1], row 1 gets [0,1], row
		// 2 gets [2,3] and row 3 gets [2,3]. The fixes below then set row 0 to [0,0] and row 3 to
		// [3,3]. When a function with arguments is dragged, the block at offset 0 keeps the
		// whole-text end, so row 1 becomes [0,3].
		for (int i = 0; i < possibleDropPositions.length; i++) {
			// Inside a quoted literal no new block starts, so offsets there keep the block that
			// opened before the quote.
			if (!needClosingSingleQuote && !needClosingDoubleQuote) {
				if (isBlockStart(i, lastChar, currentText)) {
					lastPossiblePosition = i;
					if (i != 0 || ! functionWithArgsBeingDragged) {
						lastPossiblePositionBlockEnd = i + getBlockEndPosition(currentText.substring(i));
					}
				}
			}
			possibleDropPositions[i] [0] = lastPossiblePosition;
			possibleDropPositions[i] [1] = lastPossiblePositionBlockEnd;

			// lastChar is updated only after the row is written, because isBlockStart judges
			// offset i by the character before it.
			if (i < currentText.length()) {
				lastChar = currentText.charAt(i);
				if (lastChar == '"') {
					needClosingDoubleQuote = ! needClosingDoubleQuote;
				} else if (lastChar == '\'') {
					needClosingSingleQuote = ! needClosingSingleQuote;
				}
			}
		}
		// The first and last offsets become empty ranges, so hovering there places the caret
		// instead of selecting.
		possibleDropPositions[0][0] = 0;
		possibleDropPositions[0][1] = 0;

		if (currentText.length() > 0) {
			possibleDropPositions[currentText.length()][0] = currentText.length();
			possibleDropPositions[currentText.length()][1] = currentText.length();
		}

		// Mark-occurrences is switched off for the drag and switched back on in dragExit and drop.
		setMarkOccurrences(false);

		if (functionWithArgsBeingDragged) {
			setSelectionColor(surroundWithFunctionSelectionColor);
		} else {
			setSelectionColor(defaultSelectionColor);
		}
		// Focus is requested so that the caret and the selection shown by dragOver are visible.
		if (!isFocusOwner()) {
			requestFocusInWindow();
		}
	}

	/**
	 * Returns true only when a function-tree node is offered and its maximum arity is above zero.
	 * Any failure while reading the data gives false.
	 */
	private boolean isFunctionWithArgsBeingDragged(DropTargetDragEvent dtde) {
		Transferable transferable = dtde.getTransferable();
		if (! transferable.isDataFlavorSupported(XPathFunctionTreeNode.XPathFunctionTreeNodeDataTransferable.XPATH_FUNCTION_TREENODE_FLAVOR)) {
			return false;
		}
		try {
			XPathFunctionTreeNode.XPathFunctionTreeNodeData functionTreeNodeData = (XPathFunctionTreeNode.XPathFunctionTreeNodeData)
					transferable.getTransferData(XPathFunctionTreeNode.XPathFunctionTreeNodeDataTransferable.XPATH_FUNCTION_TREENODE_FLAVOR);
			return functionTreeNodeData.getFunctionMaxArity() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A block starts after '(', ' ' or '['. After ',', ';' or '=' it starts only when the current
	 * character is not a space. For example, in "a, b" the block begins at "b", after the space.
	 */
	private boolean isBlockStart(int i, char lastChar, String currentText) {
		if (lastChar == '(' || lastChar == ' ' || lastChar == '[' ||
				((lastChar == ',' || lastChar == ';' || lastChar == '=') && (i >= currentText.length() || currentText.charAt(i) != ' '))) {
			return true;
		}
		return false;
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		setMarkOccurrences(true);
		setSelectionColor(defaultSelectionColor);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		getCaret().setVisible(true);
		// Outside the table, the caret goes to the raw offset under the pointer. Inside it, a
		// non-empty range is selected and an empty one places the caret.
		int position = viewToModel(dtde.getLocation());
		if (position < possibleDropPositions.length) {
			if (possibleDropPositions[position][0] != possibleDropPositions[position][1]) {
				select(possibleDropPositions[position][0], possibleDropPositions[position][1]);
			} else {
				setCaretPosition(possibleDropPositions[position][0]);
			}
		} else {
			setCaretPosition(position);
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		Transferable transferable = dtde.getTransferable();
		// The requested action is noted before acceptance, because for XML nodes it is passed on
		// to XmlUtil.getPathToRoot.
		boolean isCopyAction = dtde.getDropAction() == DnDConstants.ACTION_COPY;
		// Accepted as a copy whatever the action, since the drop inserts a path or text and the
		// drag source keeps its data.
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		// The helpers below may add entries to this map. It is written back after the try block,
		// whether the drop succeeded or failed.
		Map<String, String> namespacesOfContainer = namespaceContainer.getNamespaces();

		try {
			// The flavors are checked in a fixed order: variable, XPath function, XML node, then
			// plain string. The first one offered wins.
			if (transferable.isDataFlavorSupported(VariableDefinitionTransferable.getSerializedDataFlavor())) {
				// VARIABLE ROOT NODE OR ITEM
				VariableDefinitionTransferableData varDefData = (VariableDefinitionTransferableData)
						transferable.getTransferData(VariableDefinitionTransferable.getSerializedDataFlavor());
				insertDroppedVariable(varDefData, namespacesOfContainer);

			} else if (transferable.isDataFlavorSupported(XPathFunctionTreeNode.XPathFunctionTreeNodeDataTransferable.XPATH_FUNCTION_TREENODE_FLAVOR)) {
				// FUNCTION FROM XPATH FUNCTION TREE
				XPathFunctionTreeNode.XPathFunctionTreeNodeData functionTreeNodeData = (XPathFunctionTreeNode.XPathFunctionTreeNodeData)
						transferable.getTransferData(XPathFunctionTreeNode.XPathFunctionTreeNodeDataTransferable.XPATH_FUNCTION_TREENODE_FLAVOR);
				insertDroppedXPathFunction(functionTreeNodeData, namespacesOfContainer);

			} else if (transferable.isDataFlavorSupported(XmlNodeTransferable.getSerializedDataFlavor())) {
				// NODE FROM INPUT/OUTPUT TREE IN XPATH EDITOR
				XmlTreeNode treeNode = (XmlTreeNode) transferable.getTransferData(XmlNodeTransferable.getSerializedDataFlavor());
				String pathPrefix = XmlNodeTransferable.getPrefix(transferable);
				insertDroppedXmlNode(treeNode, pathPrefix, isCopyAction, namespacesOfContainer);

			} else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
				// Empty strings are ignored. A string that is exactly the context path becomes
				// ".", and known prefixes in the text get their namespaces added.
				if (StringUtil.isSet(text)) {
					text = getPathWithoutContextPath(text);
					if (StringUtil.isNotSet(text)) {
						text = ".";
					}
					insertDroppedText(text);
					addNamespacesForDefaultPrefixesInText(text, namespacesOfContainer);
				}
			}
			// Also reports success when no supported flavor matched and nothing was inserted.
			dtde.dropComplete(true);
		} catch (UnsupportedFlavorException e) {
			Tracer.debug("drop() UnsupportedFlavorException", e);
			dtde.dropComplete(false);
		} catch (IOException e) {
			Tracer.debug("drop() IOException", e);
			dtde.dropComplete(false);
		}

		// Done after both success and failure, followed by restoring the drag-time display
		// changes.
		namespaceContainer.setNamespaces(namespacesOfContainer);
		setMarkOccurrences(true);
		setSelectionColor(defaultSelectionColor);
		requestFocusInWindow();
	}

	private void insertDroppedXmlNode(XmlTreeNode treeNode, String pathPrefix, boolean isCopyAction,
			Map<String, String> namespacesOfContainer) {

		String xmlNodePath;
		Node xmlNode = treeNode.getXmlNode();
		// A namespace node is shown under its element, so its path is the parent element's path
		// plus a namespace axis step with the node's prefix.
		if (xmlNode.getNodeType() == Node.NAMESPACE_NODE && treeNode.getParent() instanceof XmlTreeNode) {
			xmlNodePath = XmlUtil.getPathToRoot(((XmlTreeNode) treeNode.getParent()).getXmlNode(), namespacesOfContainer, isCopyAction);
			xmlNodePath += "/namespace::" + ((Namespace) xmlNode).getPrefix();
		} else {
			xmlNodePath = XmlUtil.getPathToRoot(xmlNode, namespacesOfContainer, isCopyAction);
		}

		String text;
		// With a "$" prefix, the leading slash and first step are swapped for that prefix. For
		// example, "$doc" with "/root/a/b" gives "$doc/a/b".
		if (StringUtil.isSet(pathPrefix) && pathPrefix.startsWith("$")) {
			text = pathPrefix + xmlNodePath.replaceAll("^/[^/]+", "");
		} else {
			text = xmlNodePath;
		}

		text = getPathWithoutContextPath(text);

		// An empty result means the node is the context itself, which is written as ".".
		if (StringUtil.isNotSet(text)) {
			text = ".";
		}

		insertDroppedText(text);
	}

	private void insertDroppedXPathFunction(XPathFunctionTreeNode.XPathFunctionTreeNodeData functionTreeNodeData,
			Map<String, String> namespacesOfContainer) {
		// Runs only when the function has a namespace URI that no prefix maps to yet. The QName
		// prefix is tried first, or "ns" if there is none, and a counter from 0 is appended while
		// the name is taken: "ns", "ns0", "ns1".
		if (StringUtil.isSet(functionTreeNodeData.getFunctionQName().getNamespaceURI())
				&& ! namespacesOfContainer.containsValue(functionTreeNodeData.getFunctionQName().getNamespaceURI())) {
			int i = 0;
			String prefixBegin = functionTreeNodeData.getFunctionQName().getPrefix();
			if (StringUtil.isNotSet(prefixBegin)) {
				prefixBegin = "ns";
			}
			String prefix = prefixBegin;
			while (namespacesOfContainer.containsKey(prefix)) {
				prefix = prefixBegin + i++;
			}
			namespacesOfContainer.put(prefix, functionTreeNodeData.getFunctionQName().getNamespaceURI());
		}

		// The call string is built after any new prefix is added, so it can use that prefix.
		final String functionCallString = functionTreeNodeData.getFunctionOnDragName(namespacesOfContainer);
		boolean textInserted = false;
		if (functionTreeNodeData.getFunctionMaxArity() > 0) {
			final String[] droppedFunctionParts = functionCallString.split("\\(");
			// Wrapping needs exactly one "(" in the call string and a non-empty selection that
			// starts before the end of the text.
			if (droppedFunctionParts.length == 2 && getSelectionStart() < getText().length() && getSelectionStart() < getSelectionEnd()) {
				final String textAfterCaret = getText().substring(getSelectionStart());
				// Since the selection is non-empty here, the close position is the selection
				// length.
				final int functionClosePosition =
						(getSelectionStart() < getSelectionEnd()) ? getSelectionEnd() - getSelectionStart() : getBlockEndPosition(textAfterCaret);

				// For example, "x a/b y" with "a/b" selected and "count()" dropped gives "x
				// count(a/b) y".
				setText(getText().substring(0, getSelectionStart()) + droppedFunctionParts[0] + "("
						+ textAfterCaret.substring(0, functionClosePosition) + droppedFunctionParts[1]
						+ textAfterCaret.substring(functionClosePosition));

				// The caret goes just before the trailing part of the call. In the example above
				// that is offset 11, right before ")".
				setCaretPosition(getText().length() - textAfterCaret.substring(functionClosePosition).length() - 1);
				textInserted = true;
			}
		}
		// Functions without arguments, or drops with no usable selection, are inserted like any
		// other text.
		if (!textInserted) {
			insertDroppedText(functionCallString);
		}
	}

	private void insertDroppedVariable(VariableDefinitionTransferableData varDefData,
			Map<String, String> namespacesOfContainer) {
		String newXPathString = varDefData.getVariableXPath();
		Map<String, String> newXPathNamespaces = varDefData.getXPathNamespaces();

		// The variable's XPath is reconciled by XPathUtil against both the variable's namespaces
		// and the area's namespaces.
		newXPathString = XPathUtil.adaptXPathNamespaces(newXPathString, newXPathNamespaces, namespacesOfContainer);

		// putAll overwrites any existing area mapping that uses the same prefix as one of the
		// variable's.
		namespacesOfContainer.putAll(newXPathNamespaces);
		insertDroppedText(newXPathString);
	}

	private void insertDroppedText(final String droppedText) {
		// A selection is replaced, and the caret lands right after the inserted text.
		if (getSelectionStart() != getSelectionEnd()) {
			String textAfterSelection = getText().substring(getSelectionEnd());
			setText(getText().substring(0, getSelectionStart()) + droppedText + textAfterSelection);

			setCaretPosition(getText().length() - textAfterSelection.length());
		} else {
			int position = getCaretPosition();
			// If the caret was at the end of non-empty text, it stays before the inserted text.
			// For example, "ab" with the caret at 2 and "c" dropped gives "abc" with the caret
			// still at 2. Otherwise it moves past the insertion.
			boolean caretWasAtEndOfText = position > 0 && position == getText().length();
			insert(droppedText, position);
			setCaretPosition((caretWasAtEndOfText) ? position : position + droppedText.length());
		}
	}

	private String getPathWithoutContextPath(String text) {
		String context;
		// Nothing is stripped when there is no container, when the context is not set, or when the
		// context is "/".
		if (contextContainer != null && StringUtil.isSet(context = contextContainer.getContext()) && ! context.equals("/")) {
			context = XPathUtil.cutOffIndexes(context);
			// The prefix is stripped only when the text starts with the context, and a following
			// '/' is dropped too. For example, context "/a/b" turns "/a/b/c" into "c" and "/a/b"
			// into "".
			if (text.indexOf(context) == 0) {
				if (text.length() > context.length() && text.charAt(context.length()) == '/') {
					return text.substring(context.length() + 1);
				} else {
					return text.substring(context.length());
				}
			}
		}
		return text;
	}

	private void addNamespacesForDefaultPrefixesInText(String text, Map<String, String> namespaces) {
		// Each check is a plain substring test. A match overwrites any URI already mapped to that
		// prefix.
		if (text.indexOf("isxp:") > -1) {
			namespaces.put("isxp", "http://velnonex.com/xpath/");
		}
		if (text.indexOf("fn:") > -1) {
			namespaces.put("fn", "http://www.w3.org/2005/xpath-functions");
		}
		if (text.indexOf("xslt:") > -1) {
			namespaces.put("xslt", "http://www.w3.org/2005/xpath-functions");
		}
		if (text.indexOf("xs:") > -1) {
			namespaces.put("xs", "http://www.w3.org/2001/XMLSchema");
		}

	}

	/**
	 * Gets the end position of the text block starting at position 0, taking braces, quotes and spaces into account.
	 *
	 * @param textFromBlockStart
	 * @return position of end of text block from first character
	 */
	private int getBlockEndPosition(String textFromBlockStart) {
		int bracketsCount = 0;
		int angleBracketsCount = 0;
		boolean needClosingDoubleQuote = false;
		boolean needClosingSingleQuote = false;
		char currentChar;
		for (int i = 0; i < textFromBlockStart.length(); i++) {
			currentChar = textFromBlockStart.charAt(i);
			if (currentChar == '(') {
				bracketsCount++;
			} else if (currentChar == '[') {
				angleBracketsCount++;
			} else if (currentChar == ')') {
				bracketsCount--;
			} else if (currentChar == ']') {
				angleBracketsCount--;
			} else if (currentChar == '"') {
				needClosingDoubleQuote = ! needClosingDoubleQuote;
			} else if (currentChar == '\'') {
				needClosingSingleQuote = ! needClosingSingleQuote;
			}

			if (! needClosingDoubleQuote && ! needClosingSingleQuote) {
				if (bracketsCount < 0 || angleBracketsCount < 0) {
					return i;
				} else if ((bracketsCount == 0) && (angleBracketsCount == 0)
						&& (currentChar == ',' || (currentChar == ' '))) {
					return i;
				}
			}
		}
		// If no end was found, the block runs to the end of the given text.
		return textFromBlockStart.length();
	}


}
