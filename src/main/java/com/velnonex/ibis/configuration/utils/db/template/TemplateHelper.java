package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * Helper class to support the use of the wizard to create queries for the DB connector.
 *
 * The content of the wizard is saved in XML-format.
 *
 */
public class TemplateHelper {

	private static final String ATTRIBUTE_NAME_ALIAS = "alias";
	private static final String ATTRIBUTE_NAME_MODULE = "module";
	private static final String ATTRIBUTE_NAME_ORDER = "order";
	private static final String ATTRIBUTE_NAME_TYPE = "type";

	private static final String ATTRIBUTE_VALUE_SORTASC = "ASC";
	private static final String ATTRIBUTE_VALUE_TYPEAND = "AND";
	private static final String ATTRIBUTE_VALUE_TYPEINSERT = "insert";
	private static final String ATTRIBUTE_VALUE_TYPEUPDATE = "update";

	private static final String OPERATOR_EQUAL = "=";

	private static final String ELEMENT_NAME_CONDITION = "condition";
	private static final String ELEMENT_NAME_CONDITIONS = "conditions";
	private static final String ELEMENT_NAME_FIELDNAME = "fieldName";
	private static final String ELEMENT_NAME_FIELD = "field";
	private static final String ELEMENT_NAME_FIELDS = "fields";
	private static final String ELEMENT_NAME_FIELDVALUE = "fieldValue";
	private static final String ELEMENT_NAME_LEFTVALUE = "leftValue";
	private static final String ELEMENT_NAME_OPERATION = "operation";
	private static final String ELEMENT_NAME_QUERY = "query";
	private static final String ELEMENT_NAME_RIGHTVALUE = "rightValue";
	private static final String ELEMENT_NAME_SORT = "sort";
	private static final String ELEMENT_NAME_SORTORDERS = "sortOrders";
	private static final String ELEMENT_NAME_TABLE = "table";
	private static final String ELEMENT_NAME_TABLENAME = "tableName";
	private static final String ELEMENT_NAME_TABLENAMES = "tableNames";
	private static final String ELEMENT_NAME_TABLES = "tables";

	/**
	 * Add a new condition with the "=" operator at the end of the parent of the current element.
	 * The new element gets the given logical connection, AND if none is given.
	 * @param currentNode
	 * @param condition
	 */
	public static void addCondition(Element currentNode, String condition) {
		// The left value stays empty, so isConditionsEmpty reports this group as incomplete until
		// a field is set.
		currentNode.getParent().add(
				createCondition(null, OPERATOR_EQUAL, condition));
	}

	/**
	 * Check if a new element can be added
	 * We can only ADD a condition on the same level
	 * @param currentNode
	 * @return
	 */
	public static boolean canAddCondition(Element currentNode) {
		Element parent = currentNode.getParent();
		int pos = parent.indexOf(currentNode);
		// True only when the node is the last child of its parent, because new conditions are
		// appended at the end.
		if (parent.elements().size() == pos + 1)
			return true;
		else
			return false;
	}

	/**
	 * Check if the current element can be moved from a group to the top level
	 * We move the first condition of a group to the top-level.
	 * This happened only if we have a group (conditions) surrounded by the same element
	 * @param currentNode
	 * @return
	 */
	public static boolean canMoveFromGroup(Element currentNode)	{
		Element parent = currentNode.getParent();
        if (parent != null) {
	        Element conditionRoot = parent.getParent();
	        // Only the first child of a group that itself sits inside a group can move out.
	        if (conditionRoot != null && isConditionGroup(conditionRoot)
	        		&& isConditionGroup(parent)) {
		        int pos = parent.indexOf(currentNode);
		        if (pos == 0)
		        	return true;
	        }
        }
		return false;
	}

	/**
	 * The current node can only be moved if the current element is an element of type condition.
	 * It must be the last element or be followed by a group.
	 * @param currentNode
	 * @return
	 */
	public static boolean canMoveToGroup(Element currentNode) {
		if (isCondition(currentNode)) {
			Element parent = currentNode.getParent();
			int pos = parent.indexOf(currentNode);
			int elmCount = parent.elements().size();
			// The last element may always be wrapped. A middle one may only join a group that
			// follows it directly.
			if (pos == elmCount - 1) {
				return true;
			} else if (pos < elmCount - 1) {
				//grouped?
				if (isConditionGroup(parent.elements().get(pos + 1)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Set the sort order of a sort element
	 * @param sortOrder
	 * @param sortElement
	 */
	public static void changeSortOrder(String sortOrder, Element sortElement) {
		// Null or non-sort elements are ignored.
		if ((sortElement != null) && 
				(sortElement.getName().equals(ELEMENT_NAME_SORT))) {
			sortElement.addAttribute(ATTRIBUTE_NAME_ORDER, sortOrder);
		}
	}

	/**
	 * Create a new condition-element with the given parameters.
	 * Provide all parameters, even if you need them empty.
	 * @param left
	 * @param op
	 * @param log
	 * @return
	 */
	public static Element createCondition(String left, String op, String log) {
		String logCon = log;
		// A null connection defaults to AND. The rightValue element is always created empty, and
		// left or op stay empty when null.
		if (log == null) {
			logCon = ATTRIBUTE_VALUE_TYPEAND;
		}
		Element con = DocumentHelper.createElement(ELEMENT_NAME_CONDITION);
		con.addAttribute(ATTRIBUTE_NAME_TYPE, logCon);

		Element _left = DocumentHelper.createElement(ELEMENT_NAME_LEFTVALUE);
		if (left != null)
			_left.setText(left);
		Element _op = DocumentHelper.createElement(ELEMENT_NAME_OPERATION);
		if (op != null)
			_op.setText(op);
		Element _right = DocumentHelper.createElement(ELEMENT_NAME_RIGHTVALUE);

		con.add(_left);
		con.add(_op);
		con.add(_right);

		return con;
	}

	/**
	 * Create a new Element that forms a sub-group of conditions.
	 * @param log
	 * @return
	 */
	public static Element createConditions(String log) {
		Element con = DocumentHelper.createElement(ELEMENT_NAME_CONDITIONS);
		if (log != null) {
			con.addAttribute(ATTRIBUTE_NAME_TYPE, log);
		}
		return con;
	}

	/**
	 * Create a new query, that just contains the query-element and the
	 * child-nodes of this root to be sure that all data is saved once it is entered
	 * @return
	 */
	public static Document createQuery() {
		// Builds the skeleton query/tables/table/tableNames that getTableElement and
		// saveTableAlias depend on.
		Document query = DocumentHelper.createDocument(DocumentHelper
				.createElement(ELEMENT_NAME_QUERY));
		Element tables = DocumentHelper.createElement(ELEMENT_NAME_TABLES);
		Element table = DocumentHelper.createElement(ELEMENT_NAME_TABLE);
		Element tableNames = DocumentHelper
				.createElement(ELEMENT_NAME_TABLENAMES);

		table.add(tableNames);
		tables.add(table);
		query.getRootElement().add(tables);

		return query;
	}

	/**
	 * Create a new sort-order-element
	 * @param query
	 * @return
	 */
	public static Element createSortElement(Document query) {
		Element tables = getTableElement(query);
		Element sortOrders = tables.element(ELEMENT_NAME_SORTORDERS);
		// The sortOrders container is created on first use and removed again by removeSort when
		// its last entry goes.
		if (sortOrders == null) {
			sortOrders = DocumentHelper.createElement(ELEMENT_NAME_SORTORDERS);
			tables.add(sortOrders);
		}
		Element sort = DocumentHelper.createElement(ELEMENT_NAME_SORT);
		sort.addAttribute(ATTRIBUTE_NAME_ORDER, ATTRIBUTE_VALUE_SORTASC);
		sortOrders.add(sort);
		return sort;
	}

	/**
	 * Get the Conditions from the selected element
	 * either AND or OR is supported
	 * @param conditionElement
	 * @return
	 */
	public static String getConditions(Element conditionElement) {
		// Result is null when the element is the last child. The connection is read from the next
		// sibling, and a missing type counts as AND.
		String con = null;
		//first check for the next element
		Element parent = conditionElement.getParent();
		int pos = parent.indexOf(conditionElement);
		int elmCount = parent.elements().size();
		if (elmCount > pos + 1) {
			Element sibling = parent.elements().get(pos + 1);
			con = sibling.attributeValue(ATTRIBUTE_NAME_TYPE,
					ATTRIBUTE_VALUE_TYPEAND);
		}
		return con;
	}

	/**
	 * Get all Fields that have been selected
	 * @param query
	 * @return
	 */
	public static List<List<String>> getSelectedFields(Document query) {
		List<List<String>> selectedTables = new ArrayList<>();
		//get all fields
		Element fldElement = getTableElement(query).element(
				ELEMENT_NAME_FIELDS);

		if (fldElement != null) {
			List<Element> fields = fldElement.elements();
			Iterator<Element> iter = fields.iterator();

			while (iter.hasNext()) {
				Element field = iter.next();
				Element fieldName = field
						.element(ELEMENT_NAME_FIELDNAME);
				// Fields without a fieldName child are skipped. Each row is name, then alias or
				// "".
				if (fieldName != null) {
					List<String> row = new ArrayList<>(2);
					row.add(fieldName.getText());
					row.add(field.attributeValue(ATTRIBUTE_NAME_ALIAS, ""));
					selectedTables.add(row);
				}
			}
		}
		return selectedTables;
	}

    public static Set<String> getSelectedNames(List<List<String>> aliasList) {
        Set<String> names = new HashSet<>();
        if (aliasList != null) {
            for (List<String> row : aliasList) {
                // Only the first column is used. Duplicate names collapse, and a null list gives
                // an empty set.
                names.add(row.get(0));
            }
        }
        return names;
    }

	/**
	 * Get all those tables, that are selected from data-source
	 * could be multiple, or join's later
	 * @param query
	 * @return
	 */
	public static List<List<String>> getSelectedTables(Document query) {
		List<List<String>> selectedTables = new ArrayList<>();
		//get all tables
		Element tblElement = getTableElement(query).element(
				ELEMENT_NAME_TABLENAMES);

		if (tblElement != null) {
			List<Element> tables = tblElement.elements();
			Iterator<Element> iter = tables.iterator();

			while (iter.hasNext()) {
				Element table = iter.next();
				List<String> row = new ArrayList<>(2);
				row.add(table.getText());
				row.add(table.attributeValue(ATTRIBUTE_NAME_ALIAS, ""));
				selectedTables.add(row);
			}
		}
		return selectedTables;
	}

	/**
	 * Get all sort orders that have been selected
	 * @param query
	 * @return
	 */
	public static List<Element> getSortElement(
			Document query) {
		Element tables = getTableElement(query);
		Element sortOrders = tables.element(ELEMENT_NAME_SORTORDERS);
		if (sortOrders != null) {
			return sortOrders.elements();
		}
		return new ArrayList<>();
	}

	/**
	 * Create all permutations of the available fields with
	 * the selected tables.
	 * Only the selected Fields are returned.
	 * @param query
	 * @param meta
	 * @return
	 */
	public static Vector<String> getSortField(Document query, Document meta) {
		Set<String> selectedFields = new HashSet<>();

		//first fetch the selected fields
		List<Element> sf = getTableElement(query).element(ELEMENT_NAME_FIELDS).elements();
		Iterator<Element> iter = sf.iterator();
		while (iter.hasNext()) {
			Element field = iter.next();
			Element fieldName = field.element(ELEMENT_NAME_FIELDNAME);
			if (fieldName != null) {
				String name = fieldName.getText();
				if (StringUtil.isSet(name)) {
					selectedFields.add(name);
				}
			}
		}

		Vector<String> fields = new Vector<>();
		List<Element> tables = getTableElement(query).element(ELEMENT_NAME_TABLENAMES).elements();
		iter = tables.iterator();
		while (iter.hasNext()) {
			Element table = iter.next();
			String name = table.getText();
			// This default looks the table up under any schema. It is replaced below unless the
			// metadata carries the NO_SCHEMAS_SUPPORTED marker.
			String xpath = "/MetaData/*/"+name+"/*";
			String alias = table.attributeValue(ATTRIBUTE_NAME_ALIAS, "");
			// From here on the alias, when set, stands in for the table name as the prefix of the
			// returned field names.
			if (StringUtil.isSet(alias)) {
				name = alias;
			}
			if (meta.selectSingleNode("/MetaData/NO_SCHEMAS_SUPPORTED") == null) {
				String tblName = table.getText();
				if (tblName.indexOf(".") > 0) {
					xpath = "/MetaData/"+tblName.substring(0, tblName.indexOf("."))+
							"/"+tblName.substring(tblName.indexOf(".")+1)+"/*";
				} else {
					xpath = "/MetaData/*/"+tblName+"/*";
				}
			}
			List<Node> list = meta.getRootElement().selectNodes(xpath);
			for (Node tNode:list) {
				String _name = tNode.getName();
				if ("InvalidXmlName".equals(_name)) {
					continue;
				}
				String name2add = name + "." + _name;
				// A field is kept if "*" is selected, if "table.*" is selected for this table, or
				// if the exact "table.column" is selected.
				if (selectedFields.contains("*")) {
					fields.add(name2add);
				} else if (selectedFields.contains(name + ".*")) {
					fields.add(name2add);
				} else if (selectedFields.contains(name2add)) {
					fields.add(name2add);
				}
			}
		}

		return fields;
	}

	/**
	 * Find the root-element for the table.
	 * Once the user has selected at least one table, we
	 * can be sure that this root-element exists and will be returned
	 * @param query
	 * @return
	 */
	public static Element getTableElement(Document query) {
		// Throws if the tables element is missing; the document must have the structure from
		// createQuery.
		return query.getRootElement().element(ELEMENT_NAME_TABLES).element(ELEMENT_NAME_TABLE);
	}

	/**
	 * Check if this element is a condition
	 * @param element
	 * @return
	 */
	public static boolean isCondition(Element element) {
		return ELEMENT_NAME_CONDITION.equals(element.getName());
	}

	/**
	 * Check if this element is the declaration of a sub-group
	 * @param element
	 * @return
	 */
	public static boolean isConditionGroup(Element element) {
		return ELEMENT_NAME_CONDITIONS.equals(element.getName());
	}

	/**
	 * Check if a condition of this group or of a sub-group has an empty left or right value
	 * @param conditionsElement
	 * @return
	 */
	public static boolean isConditionsEmpty(Element conditionsElement) {
		// Null and any element other than a conditions group count as not empty. Subgroups are
		// checked recursively after the direct conditions.
		if (conditionsElement == null)
			return false;
		if (conditionsElement.getName().equals(ELEMENT_NAME_CONDITIONS)) {
			List<Element> condElementList = conditionsElement
					.elements(ELEMENT_NAME_CONDITION);
			if (condElementList == null || condElementList.isEmpty())
				return false;
			for (Element condElement : condElementList) {
				Element leftValueElement = condElement
						.element(ELEMENT_NAME_LEFTVALUE);
				Element rightValueElement = condElement
						.element(ELEMENT_NAME_RIGHTVALUE);
				if (isElementEmpty(leftValueElement)
						|| isElementEmpty(rightValueElement)) {
					return true;
				}
			}
			List<Element> conditionsElementList = conditionsElement
					.elements(ELEMENT_NAME_CONDITIONS);
			for (Element condsElement : conditionsElementList) {
				if (isConditionsEmpty(condsElement))
					return true;
			}
		}
		return false;
	}

	/**
	 * Check if this element is missing or has no text
	 * @param element
	 * @return
	 */
	private static boolean isElementEmpty(Element element) {
		if (element == null)
			return true;
		if (StringUtil.isNotSet(element.getText()))
			return true;
		return false;
	}

	/**
	 * Check if we have an ASC-entry
	 * @param currentNode
	 * @return
	 */
	public static boolean isSortASC(Element currentNode) {
		//first get the planned sort order
		if ((currentNode != null)
				&& (currentNode.getName().equals(ELEMENT_NAME_SORT))) {
			return currentNode.attributeValue(ATTRIBUTE_NAME_ORDER,
					ATTRIBUTE_VALUE_SORTASC).equalsIgnoreCase(ATTRIBUTE_VALUE_SORTASC);
		} else {
			return true;
		}
	}

	/**
	 * Move the element one layer up, e.g. out of the last declaration of conditions
	 * @param currentNode
	 */
	public static void moveFromGroup(Element currentNode) {
		// The outer level, and the group's index in it, must be read before removeCondition, which
		// may remove the emptied group. The condition then lands at that index, just before the
		// group or in its place.
		Element parent = currentNode.getParent().getParent();
		int parentPos = parent.indexOf(currentNode.getParent());
		Node _toMove = removeCondition(currentNode);
		parent.elements().add(parentPos, (Element) _toMove);
	}

	/**
	 * The selected condition will be wrapped in a new Conditions-element
	 * this method is only used for conditions {@link #isCondition(Element)}
	 * @param currentNode
	 */
	public static void moveToGroup(Element currentNode) {
		Element parent = currentNode.getParent();
		int pos = parent.indexOf(currentNode);
		int elmCount = parent.elements().size();

		// The last element is wrapped in a new group appended at the end. The group takes its
		// connection from the previous sibling, or AND when there is none.
		if (pos == elmCount - 1) {
			//move to the bottom
			Node _toMove = currentNode.detach();
			//check for the previous node if we have a connection
			String con = ATTRIBUTE_VALUE_TYPEAND;
			if (pos > 0) {
				con = parent.elements().get(pos - 1).attributeValue(
						ATTRIBUTE_NAME_TYPE, ATTRIBUTE_VALUE_TYPEAND);
			}
			Element group = createConditions(con);
			group.add(_toMove);
			parent.add(group);
		} else if (pos < elmCount - 1) {
			// Otherwise the condition is prepended to a directly following group. Anything else
			// leaves the tree unchanged, matching canMoveToGroup.
			Element sibling = parent.elements().get(pos + 1);
			if (isConditionGroup(sibling)) {
				//first detach from node
				Node _toMove = removeCondition(currentNode);
				sibling.elements().add(0, (Element) _toMove);
			}
		}
	}

	/**
	 * Remove the current element from the list of elements
	 * @param currentNode
	 * @return the element or <code>null</code> if not successfull
	 */
	public static Node removeCondition(Element currentNode) {
		// A node without a parent cannot be removed, so null is returned.
		Element parent = currentNode.getParent();
		if (parent != null) {
			parent.remove(currentNode);

			// Removal climbs upward: each ancestor left without child elements is removed too, so
			// no empty groups stay behind.
			if (parent.elements().size() == 0)
				removeCondition(parent);
			return currentNode.detach();
		} else {
			return null;
		}
	}

	/**
	 * Remove the selected table from the list of associated tables.
	 * Also all fields that are bound to this table will be deleted.
     *
     * we assume that there is not table with the name "?????????????"
	 * @param query
	 * @param tableName
	 */
	public static void removeSelectedTable(Document query, String tableName) {
		Element tblElement = (Element) getTableElement(query).selectSingleNode(
				ELEMENT_NAME_TABLENAMES + "/"
						+ ELEMENT_NAME_TABLENAME + "[text()='"
						+ tableName + "']");
		if (tblElement != null) {
			// This placeholder alias is only a default for tables without an alias attribute.
			String alias = tblElement.attributeValue(ATTRIBUTE_NAME_ALIAS, "?????????????");
			Element fldElement = getTableElement(query).element(ELEMENT_NAME_FIELDS);
			if (fldElement != null) {
				List<Element> fields = fldElement.elements();
				Iterator<Element> iter = fields.iterator();
				while (iter.hasNext()) {
					Element field = iter.next();
					Element fieldName = field.element(ELEMENT_NAME_FIELDNAME);
					if (fieldName != null) {
						String fn = fieldName.getText();
						if (fn.startsWith(tableName + ".") || fn.startsWith(alias + ".")) {
							field.detach();
						}
					}
				}
				if (fldElement.elements().size() == 0) {
					fldElement.detach();
				}
			}
		}
	}

	/**
	 * Remove the current sort record from the tree
	 * @param currentNode
	 */
	public static void removeSort(Element currentNode) {
		Element parent = currentNode.getParent();
		if ((currentNode.getName().equals(ELEMENT_NAME_SORT))) {
			currentNode.detach();
			// The emptied sortOrders element is removed as well, so createSortElement starts a
			// fresh one.
			if (parent.elements().size() == 0)
				//remove the complete parent
				parent.detach();
		}
	}

	/**
	 * Save the selected fields and the alias that's associated
	 * with each field, out of the current data-structure into an XML-representation
	 * @param query
	 * @param aliasInfo
	 */
	public static void saveFieldAlias(Document query, List<List<String>> aliasInfo) {
		// Each save discards the existing fields element and rebuilds it from aliasInfo, so only
		// the rows passed in survive. Each row needs at least two entries: name, then alias.
		Element fields = getTableElement(query).element(ELEMENT_NAME_FIELDS);
		String qt = query.getRootElement().attributeValue(ATTRIBUTE_NAME_TYPE, "");
		//for each save, we will rebuild the list
		if (fields != null) {
			fields.detach();
		}
		fields = DocumentHelper.createElement(ELEMENT_NAME_FIELDS);
		for (List<String> rowData : aliasInfo) {
			String _fieldName = rowData.get(0);
			String fieldAlias = rowData.get(1);
			Element field = DocumentHelper.createElement(ELEMENT_NAME_FIELD);
			Element fieldName = DocumentHelper.createElement(ELEMENT_NAME_FIELDNAME);
			// An empty alias string means "no alias", so no attribute is written and readers fall
			// back to "".
			if (!"".equals(fieldAlias)) {
				field.addAttribute(ATTRIBUTE_NAME_ALIAS, fieldAlias);
			}
			fieldName.setText(_fieldName);
			field.add(fieldName);
			// Insert and update queries get an empty fieldValue per field to hold the value to
			// write; other query types never get one.
			if (qt.equals(ATTRIBUTE_VALUE_TYPEINSERT)
					|| qt.equals(ATTRIBUTE_VALUE_TYPEUPDATE)) {
				Element fieldValue = DocumentHelper
						.createElement(ELEMENT_NAME_FIELDVALUE);
				field.add(fieldValue);
			}
			fields.add(field);
		}
		// The rebuilt element is appended at the end of the table element, which can move it
		// behind conditions or sortOrders; sortQueryElements restores the expected order.
		getTableElement(query).add(fields);
	}

	/**
	 * Save the selected tables and the alias that's associated
	 * with each table in a representation
	 * @param query
	 * @param aliasInfo
	 * @param schemaName
	 */
	public static void saveTableAlias(Document query,
			List<List<String>> aliasInfo, String schemaName) {
		Element tblElement = getTableElement(query).element(
				ELEMENT_NAME_TABLENAMES);
		// Nothing is saved when tableNames is missing; createQuery always provides it.
		if (tblElement != null) {
			List<Element> tables = tblElement.elements();
			Iterator<Element> iter = tables.iterator();

			while (iter.hasNext()) {
				Element table = iter.next();
				table.detach();
			}
			for (List<String> rowData : aliasInfo) {
				String tableName = rowData.get(0);
				String tableAlias = rowData.get(1);
				Element table = DocumentHelper
						.createElement(ELEMENT_NAME_TABLENAME);
				setTableElement(table, schemaName, tableAlias, tableName);
				tblElement.add(table);
			}
		}
	}

	private static void setTableElement(Element table, String schemaName, String tableAlias,
			String tableName) {
		// This double negative means the schema name is set. Both text and alias are prefixed,
		// e.g. schema "HR", table "EMP", alias "E" give text "HR.EMP" and alias "HR.E".
		if (!StringUtil.isNotSet(schemaName)) {
			if (StringUtil.isSet(tableAlias))
				table.addAttribute(ATTRIBUTE_NAME_ALIAS, schemaName+"."+tableAlias);
			table.setText(schemaName+"."+tableName);
		} else {
			if (StringUtil.isSet(tableAlias))
				table.addAttribute(ATTRIBUTE_NAME_ALIAS, tableAlias);
			table.setText(tableName);
		}
	}

	/**
	 * Set the logical connection of the condition.
	 * A group directly following the condition gets the same connection.
	 * @param condition
	 * @param conditionElement
	 */
	public static void setCondition(String condition, Element conditionElement) {
		if (condition != null) {
			conditionElement.addAttribute(ATTRIBUTE_NAME_TYPE, condition);
			//check for the next element, if we have a group
			Element parent = conditionElement.getParent();
			int pos = parent.indexOf(conditionElement);
			int elmCount = parent.elements().size();
			// Keeps a directly following group on the same connection, so getConditions on this
			// condition reports what was just set.
			if (elmCount > pos + 1) {
				Element sibling = parent.elements().get(pos + 1);
				if (isConditionGroup(sibling)) {
					sibling.addAttribute(ATTRIBUTE_NAME_TYPE, condition);
				}
			}
		}
	}

	/**
	 * Set the name of the field. This method is only used for {@link #isCondition(Element)}
	 * @param fieldValue
	 * @param conditionElement
	 */
	public static void setConditionField(String fieldValue, Element conditionElement) {
		if (isCondition(conditionElement)) {
			Element field = conditionElement
					.element(ELEMENT_NAME_LEFTVALUE);
			if (field != null) {
				field.setText(fieldValue);
			}
		}
	}

	/**
	 * Set the name of the field value. This method is only used for {@link #isCondition(Element)}
	 * @param value
	 * @param conditionElement
	 */
	public static void setConditionFieldValue(String value, Element conditionElement) {
		if (isCondition(conditionElement)) {
			Element field = conditionElement
					.element(ELEMENT_NAME_RIGHTVALUE);
			if (field != null) {
				field.setText(value);
			}
		}
	}

	public static void setModuleName(Document query, String moduleName) {
		query.getRootElement().addAttribute(ATTRIBUTE_NAME_MODULE, moduleName);
	}

	/**
	 * Set the operator of the condition.
	 * This method is only used for {@link #isCondition(Element)}
	 * @param operation
	 * @param currentNode
	 */
	public static void setOperation(String operation, Element currentNode) {
		if (isCondition(currentNode)) {
			Element op = currentNode
					.element(ELEMENT_NAME_OPERATION);
			if (op != null) {
				op.setText(operation);
			}
		}
	}

	/**
	 * Set the complete set of data by full query or by just a value select
	 * @param query
	 * @param type
	 */
	public static void setQueryType(Document query, String type) {
		query.getRootElement().addAttribute(ATTRIBUTE_NAME_TYPE, type);
	}

	/**
	 * Apply the field to the sort element
	 * Sorting just supports only Fields and not tables
	 * @param field
	 * @param sortElement
	 */
	public static void setSortField(String field, Element sortElement) {
		if (sortElement != null) {
			sortElement.setText(field);
		}
	}

	/**
	 * Save the position of the elements in the order we use in
	 * our wizard
	 * @param query
	 */
	public static void sortQueryElements(Document query) {
		if (query != null) {
			Element tables = getTableElement(query);
			Element tableNames = tables.element(ELEMENT_NAME_TABLENAMES);
			Element fields = tables.element(ELEMENT_NAME_FIELDS);
			Element conditions = tables.element(ELEMENT_NAME_CONDITIONS);
			Element sortOrders = tables.element(ELEMENT_NAME_SORTORDERS);

			// Everything is detached before re-adding, so the four children end up in this fixed
			// order after any other children, whatever order edits left them in.
			if (tableNames != null)
				tableNames = (Element) tableNames.detach();
			if (fields != null)
				fields = (Element) fields.detach();
			if (conditions != null)
				conditions = (Element) conditions.detach();
			if (sortOrders != null)
				sortOrders = (Element) sortOrders.detach();

			if (tableNames != null)
				tables.add(tableNames);
			if (fields != null)
				tables.add(fields);
			if (conditions != null)
				tables.add(conditions);
			if (sortOrders != null)
				tables.add(sortOrders);
		}
	}
}
