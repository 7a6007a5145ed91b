/*
 * Exposes a dom4j list element as a table model: each Code child is one row, with its text as the
 * code and its def and exp attributes as description and explanation. Column 0 is not stored on
 * the row; it shows whether the code is listed under Restrictions/Element for the current
 * restriction id. Reads and writes go straight to the XML, so row indices are positions among the
 * Code children and setData makes the caller's node the live data. Deleting a row also removes
 * matching restriction entries under any id, and optimize prunes blank codes and empty restriction
 * entries.
 */
package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class QualifierListTableModel extends AbstractTableModel {
	
	static IBISTracer Tracer = IBISTracer.getTracer(QualifierListTableModel.class);

	/**
	 * Four names are kept but getColumnCount reports three, so the explanation column is not
	 * displayed although getValueAt and setValueAt handle index 3.
	 */
	protected String[] columnNames = {"R", BasePanel.getLangString("EDIQualifierCode"),
			BasePanel.getLangString("EDIQualifierDescription"), "Explanation"};
	protected Node qList = null;
	protected String _restrictionID = null;

	/**
	 * Row count the no-argument constructor starts with.
	 */
	public static final int TABLESIZE = 3;
	/**
	 * Collects the id of each restriction element that deleteRow removed because its last code
	 * went; it only grows and is read through getDetachedRestrictions.
	 */
	public ArrayList<String> detachedRestrictions = new ArrayList<String>();
	/**
	 * Boolean for column 0 makes the table render the restriction flag as a check box.
	 */
	private static final Class[] COL_CLASSES ={Boolean.class, String.class, String.class, String.class};

	public QualifierListTableModel() {
		qList = DocumentHelper.createElement("List");
		insertRow(0, TABLESIZE);
	}
	
	public QualifierListTableModel(int rowsNr) {
		qList = DocumentHelper.createElement("List");
		insertRow(0, rowsNr);
	}

	@Override
	public int getColumnCount() {
		return columnNames.length - 1;
	}

	@Override
	public int getRowCount() {
		// Only Code children count as rows; a Restrictions child is not counted.
		return qList != null ? ((Element)qList).elements("Code").size() : 0;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	public String[] getColumnNames(){
		return columnNames;
	}

	@Override
	public Object getValueAt(int row, int col) {
		Element data = ((Element)qList).elements("Code").get(row);

		String code = data.getText();
		switch (col) {
		case 0:
			return new Boolean(isRestricted(code));
		case 1:
			return code;
		case 2:
			return data.attributeValue("def");
		case 3:
			return data.attributeValue("exp");
		}
		return "";
	}

	@Override
	public Class getColumnClass(int c) {
		return COL_CLASSES[c];
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		Element data = ((Element)qList).elements("Code").get(row);
		switch (col) {
		case 0:
			// Restriction entries are matched by code text, so the flag is set for the row's
			// current code.
			setRestricted(((Boolean)value).booleanValue(), (String)getValueAt(row, 1));
			break;
		case 1:
			// Restriction entries keep the text they were created with, so after a rename column 0
			// reports on the new text.
			data.setText(value.toString());
			break;
		case 2:
			data.addAttribute("def", value.toString());
			break;
		case 3:
			data.addAttribute("exp", value.toString());
			break;
		}

		// notify every cell of the row so the table shows the new values
		for(int k=0; k < (getColumnCount()+1); k++){
			fireTableCellUpdated(row, k);
		}

	}

	 /**
	  * Returns detached deep copies from createCopy, in input order; data must be an ArrayList of
	  * Elements. If a cast or copy fails, the error is logged and the copies made so far are
	  * returned.
	  */
	 public Collection makeCopy(Collection data) {
	        ArrayList _copy = new ArrayList(data.size());
	        try {
	            for(int i = 0; i < data.size(); i++) {
	                Element currRow= (Element) ((ArrayList)data).get(i);
	                Element copyRow = currRow.createCopy();
	                _copy.add(copyRow);
	            }

	        } catch (Exception e) {
	            Tracer.error("Can not make data copy:", e);
	        }
	        return _copy;
	    }

	// quotes a value as an XPath string literal, also when it contains quote characters
	private static String toXPathLiteral(String value) {
		// String.valueOf turns null into the text null. Example: O'Neil has an apostrophe but no
		// double quote, so it becomes "O'Neil"; a'b"c has both, so each apostrophe is split out,
		// giving concat('a',"'",'b"c').
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Without a restriction id, every code reads as unrestricted.
	 */
	protected boolean isRestricted(String code) {
		if (getRestrictionID() != null) {
			Node n = qList.selectSingleNode("./Restrictions/Element[@id=" + toXPathLiteral(getRestrictionID()) + "]/Code[text()=" +
					toXPathLiteral(code) + "]");
			return n != null;
		}
		else {
			return false;
		}
	}

	/**
	 * Does nothing without a restriction id. Otherwise it finds or creates the Restrictions child
	 * and its Element for the id, then adds a Code entry when restricting an absent code, or
	 * detaches it when unrestricting a present one and drops the Element once it is empty.
	 */
	protected void setRestricted(boolean restrict, String code) {

		if (getRestrictionID() != null) {
			Node restElm = qList.selectSingleNode("./Restrictions/Element[@id=" + toXPathLiteral(getRestrictionID()) + "]");
			if (restElm == null) {
				Element rest = ((Element)qList).element("Restrictions");
				if(rest == null){
					 rest = DocumentHelper.createElement("Restrictions");
					 ((Element)qList).add(rest);
				}
				restElm = rest.selectSingleNode("./Element[@id=" + toXPathLiteral(getRestrictionID()) + "]");
				if (restElm == null) {
					restElm = DocumentHelper.createElement("Element");
					((Element)restElm).addAttribute("id", getRestrictionID());
					rest.add(restElm);
				}
			}
			// When restrict is false and the code is absent, an Element created above stays empty
			// until optimize detaches it.
			Node codeElm = restElm.selectSingleNode("./Code[text()=" + toXPathLiteral(code) + "]");
			if (codeElm != null) {
				if (!restrict) {
					codeElm.detach();
					if (((Element)restElm).elements().size() == 0) {
						restElm.detach();
					}
				}
			}
			else {
				if (restrict) {
					Element coElement = DocumentHelper.createElement("Code");
					coElement.setText(code);
					((Element)restElm).add(coElement);
				}
			}
		}
	}

	public void setRestrictionID(String _id) {
		this._restrictionID = _id;
	}

	public String getRestrictionID() {
		return this._restrictionID;
	}

	public ArrayList<String> getDetachedRestrictions(){
		return detachedRestrictions ;
	}

	public boolean hasRestrictions() {
		if (getRestrictionID() != null) {
			List l = qList.selectNodes("./Restrictions/Element[@id=" + toXPathLiteral(getRestrictionID()) + "]/Code");
			return l.size() > 0;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the live row elements, not copies, in the order of the given indices; an index
	 * outside the rows throws from the list lookup.
	 */
	public Collection getData(int[] _rows) {
		ArrayList some = new ArrayList(_rows.length);
        for(int i = 0; i < _rows.length; i++){
            some.add(((Element)qList).elements("Code").get(_rows[i]));
        }

		return some;
	}

	public Collection getDataCopy(int[] _rows) {
		return makeCopy(getData(_rows));
	}

	public void reset(){
	}
	
	/**
	 * A node without a document gets a new empty one; the result is always true.
	 */
	public boolean setData(Node qList) {
        this.qList = qList;
        if(qList.getDocument() == null) {
        	qList.setDocument(DocumentHelper.createDocument());
        }
        fireTableDataChanged();
        return true;
    }

	 /**
	  * Adds each element as the last child of the list element and refreshes the whole table after
	  * each one. Returns false, adding nothing, for an empty collection.
	  */
	 public boolean insertData(int rowIndex, Collection rowsData) {
	        if(rowsData.size() > 0) {
	            Iterator it = rowsData.iterator();
	            while(it.hasNext()) {
                    ((Element)qList).add((Element)it.next());
	                fireTableDataChanged();
	            }
	            return true;
	        }
	        return false;
	    }

	private int getRowLength() {
		return columnNames.length;
	}

	/**
	 * Appends numberNewRows blank Code elements with empty text, def and exp. The event covers the
	 * last numberNewRows rows of the new count, so 5 rows plus 2 fires rows 5 to 6.
	 */
	public void insertRow(int row, int numberNewRows)	{
		for (int cnt=row; cnt < numberNewRows + row; cnt++)	{
			Element code = DocumentHelper.createElement("Code");
			code.addText("");
			code.addAttribute("def", "");	
			code.addAttribute("exp", "");
            ((Element)qList).add(code);
		}
		fireTableRowsInserted(getRowCount() - numberNewRows, getRowCount() - 1);
	}

	public void optimize(){
		//remove empty ("") codes
        final List list = ((Element)qList).elements("Code");
        final Iterator it = list.iterator();
        while(it.hasNext()){
        	Element elm = (Element)it.next();
        	if(elm.getTextTrim().equals("")){
        		elm.detach();
        	}
        }
        
        //if table is empty - create an empty Code element
        if(((Element)qList).elements("Code").size() == 0){
            Element code = DocumentHelper.createElement("Code");
            code.addText("");
            code.addAttribute("def", "");
            code.addAttribute("exp", "");
            ((Element)qList).add(code);
        }

		// With no codes left under the current id, the now-empty Element for that id is detached.
		if (!hasRestrictions()) {
			Node restElm = qList.selectSingleNode("./Restrictions/Element[@id=" + toXPathLiteral(getRestrictionID()) + "]");
			if (restElm != null) {
				restElm.detach();
			}
		}
		if (hasRestrictions()) {
			final List restrictionList = qList.selectNodes("./Restrictions/Element[@id=" + toXPathLiteral(getRestrictionID()) + "]/Code");
			final Iterator rListIterator = restrictionList.iterator();
			while(rListIterator.hasNext()){
				final Element rElement = (Element)rListIterator.next();
				// Restriction codes whose text StringUtil.isNotSet reports as unset are removed.
				if(StringUtil.isNotSet(rElement.getText())){
					rElement.detach();
				}
			}
		}
	}

	/**
	 * Removes every child, Restrictions included, and fires no table event.
	 */
	public void deleteAllRows()	{
		((Element)qList).clearContent();
	}
	
	/**
	 * Before the row goes, a Code entry with the same text is removed from each restriction
	 * element, whatever its id. An element left with no children is detached and its id recorded
	 * in detachedRestrictions. The row is detached last, followed by one deletion event for its
	 * index.
	 */
	public void deleteRow(int row) {
		final Element element = ((Element)qList).elements("Code").get(row);
		if(element != null){
			// erase the restriction, if code also exists in Element[@id='']
            final String elementValue = element.getText();
			final List list = qList.selectNodes("./Restrictions/Element[Code/text()=" + toXPathLiteral(elementValue) + "]");
			if(list.size() > 0){
				String refId = "";
				Iterator it = list.iterator();
				while(it.hasNext()){
					Element elm = (Element)it.next();
					refId = elm.attributeValue("id", "");
					Element codeElm =(Element) elm.selectSingleNode("./Code[text()=" + toXPathLiteral(elementValue) + "]");
					codeElm.detach();
					if(elm.elements().size() == 0){
						detachedRestrictions.add(refId);
						elm.detach();
					}
				}
			}
			element.detach();
			fireTableRowsDeleted(row, row);
		}
	}

    /**
     * Deletes from the last index to the first so earlier removals do not shift the remaining
     * ones. With ascending {1, 3}, row 3 goes before row 1; forward order would remove the old row
     * 4 instead.
     */
    public void deleteRows(int[] _rows) {
         for(int i = _rows.length - 1; i >= 0; i--) {
		     deleteRow(_rows[i]);
		 }
		 fireTableDataChanged();
	}

    /**
     * Returns the first row at or after start whose code or description contains value,
     * case-sensitively, or -1. An empty value matches the first row scanned, and a start at or
     * past the end returns -1.
     */
    public int searchRow(int start, String value){
        final int size =((Element)qList).elements("Code").size();
        for(int i=start;i<size;i++){
            if(((String)this.getValueAt(i,1)).indexOf(value)>-1 || ((String)this.getValueAt(i,2)).indexOf(value)>-1){
                return i;
            }
        }
        return -1;
    }

}
