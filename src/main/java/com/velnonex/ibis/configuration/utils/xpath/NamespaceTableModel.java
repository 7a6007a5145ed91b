/*
 * Table model that holds namespace rows alongside namespacesMap, a prefix-to-URI map kept in step
 * with the rows on every insert, delete and edit. New rows pass through adaptNewNamespace, which
 * renames a prefix already bound to a different URI, and rows whose exact pair is already mapped
 * are skipped. setNamespaces adopts a caller's map and rebuilds sorted rows from it. getNamespaces
 * first rebuilds the map from the rows, dropping blank URIs, and returns that same map object.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

public class NamespaceTableModel extends AbstractBaseTableModel<NamespaceTable.Namespace> {
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(NamespaceTableModel.class);

	/**
	 * Column indexes for getValueAt and setValueAt; the prefix is the first column.
	 */
	static final int COL_PREFIX = 0;
	static final int COL_URI = 1;

	/**
	 * Prefix-to-URI lookup used to detect duplicates and clashes; after setNamespaces this is the
	 * caller's own map.
	 */
	private Map<String, String> namespacesMap = new HashMap<String, String>();
	/**
	 * Splits a prefix into its shortest leading part and its trailing digits, e.g. ns12 into ns
	 * and 12, so renaming continues the existing count.
	 */
	private static final Pattern pattern = Pattern.compile("^(.+?)(\\d+)$");
	
	public NamespaceTableModel() {
		super(new String[] { BasePanel.getLangString("NamespaceTable.HeaderPrefix"),
		                     BasePanel.getLangString("NamespaceTable.HeaderURI") });
	}

	@Override
	public Class<NamespaceTable.Namespace> getRowClass() {
		return NamespaceTable.Namespace.class;
	}

	/**
	 * Null input is ignored.
	 */
	public void addNamespaces(Map<String, String> namespaces) {
		if (namespaces == null) {
			return;
		}

		List<NamespaceTable.Namespace> rowObjects = new ArrayList<NamespaceTable.Namespace>(namespaces.keySet().size());
		for (String prefix : namespaces.keySet()) {
			// Prefixes already mapped are skipped whatever their URI; the remaining rows are
			// sorted by prefix and still go through appendRows, which may rename them.
			if (!namespacesMap.containsKey(prefix)) {
				String uri = namespaces.get(prefix);
				rowObjects.add(new NamespaceTable.Namespace(prefix, uri));
			} else {
				Tracer.debug("addNamespaces() namespace with prefix '" + prefix
						+ "' already exists in" + " the table - won't be overwritten");
			}
		}
		Collections.sort(rowObjects, NamespaceTable.Namespace.CASE_INSENSITIVE_PREFIX_ORDER);
		appendRows(rowObjects);
	}

	public void setNamespaces(Map<String, String> namespaces) {
        // The given map is kept, not copied, so later edits rewrite the caller's map.
        namespacesMap = (namespaces != null) ? namespaces : new HashMap<String, String>();
        refreshTableFromNamespacesMap();
    }

    private void refreshTableFromNamespacesMap() {
        // Uses the base deleteAllRows on purpose: the override here would also clear
        // namespacesMap, which has just been set.
        super.deleteAllRows();

        List<NamespaceTable.Namespace> rowObjects = new ArrayList<NamespaceTable.Namespace>(namespacesMap.keySet().size());
		for (String prefix : namespacesMap.keySet()) {
            String uri = namespacesMap.get(prefix);
			rowObjects.add(new NamespaceTable.Namespace(prefix, uri));
		}
		Collections.sort(rowObjects, NamespaceTable.Namespace.CASE_INSENSITIVE_PREFIX_ORDER);
		// Base appendRows skips adaptation; the map keys are already distinct, so no renaming is
		// needed.
		super.appendRows(rowObjects);}

	public Map<String, String> getNamespaces() {
        // The rows are the source here; the map is rebuilt from them before it is returned.
        updateNamespacesMapFromTableRows();
        return namespacesMap;
	}

    private void updateNamespacesMapFromTableRows() {
        // Rows with a blank URI, such as a freshly appended row, are left out; if two rows share a
        // prefix, the later one wins.
        namespacesMap.clear();
        for (NamespaceTable.Namespace namespace : rows) {
            if (!namespace.getUri().trim().isEmpty())  {
                namespacesMap.put(namespace.getPrefix(), namespace.getUri());
            }
        }
    }

    @Override
	public Object getValueAt(NamespaceTable.Namespace row, int columnIndex) {
		switch (columnIndex) {
		case COL_PREFIX:
			return row.getPrefix();
		case COL_URI:
			return row.getUri();
		default:
			return "";
		}
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		NamespaceTable.Namespace namespace = rows.get(rowIndex);

		if (columnIndex == COL_PREFIX) {
            // Only the literal prefix xml is checked against the XML namespace URI; when that
            // warning is shown, the edit is dropped.
            String prefix = value.toString().trim();
            if (prefix.equals("xml") && !XMLConstants.XML_NS_URI.equals(namespace.getUri())) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("NamespaceTable.PrefixXMLIsReserved"));
                return;
            }

            // Uniqueness is checked on the converted prefix, so two inputs that convert to the
            // same name are caught.
            String convertedPrefix = XmlUtil.convertToNCName(prefix);
            // prefix has to be unique
            for (int i = 0; i < rows.size(); i++) {
				if (i != rowIndex && rows.get(i).getPrefix().equals(convertedPrefix)) {
                    IBISMessage.getInstance().showWarning(BasePanel.getLangString("NamespaceTable.PrefixAlreadyExists"));
                    return;
				}
            }

            // A changed prefix is still stored; the warning only reports the replacement.
            if (!prefix.equals(convertedPrefix)) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("NamespaceTable.IllegalCharsReplaced"));
            }
            namespace.setPrefix(convertedPrefix);
        } else if (columnIndex == COL_URI) {
            namespace.setUri(value.toString().trim());
        }
		
        // Update namespaces map with new dependencies and fire event
		updateNamespacesMapFromTableRows();
        fireTableCellUpdated(rowIndex, columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	@Override
	public int appendRow(NamespaceTable.Namespace rowObject) {
		// An exact prefix/URI pair already present is not added again; the index of the matching
		// row is returned instead, or -1 when no row matches.
		if (isInNamespacesMap(rowObject)) {
			//there is at least one entry with prefix and uri equal; return one of them:
			for (int i = 0; i < rows.size(); i++) {
				NamespaceTable.Namespace namespace = rows.get(i);
				if (namespace.getPrefix().equals(rowObject.getPrefix()) && namespace.getUri().equals(rowObject.getUri())) {
					return i;
				}
			}
			//error case; there should have been maching prefix/uri entries
			return -1;
		}
		
		//namespace does not exist yet and will be inserted:
		if (rowObject == null) {
			// A null row adds nothing and reports index 0.
			return 0;
		}

		// Renamed against the map before it is registered, so the map and the row hold the same
		// prefix.
		NamespaceTable.Namespace adaptedRowObject = adaptNewNamespace(rowObject, namespacesMap);
		namespacesMap.put(adaptedRowObject.getPrefix(), adaptedRowObject.getUri());

		return super.appendRow(adaptedRowObject);
	}

	@Override
	public void appendRows(List<NamespaceTable.Namespace> rowObjects) {
		List<NamespaceTable.Namespace> adaptedRowObjects = new ArrayList<NamespaceTable.Namespace>(rowObjects.size());

		for (NamespaceTable.Namespace rowObject : rowObjects) {
	          // Each row is adapted against the map as it grows within this loop, so a batch
	          // (a,u1),(a,u2) on an empty map becomes a and a1, and a repeated pair in the batch
	          // is added once.
	          NamespaceTable.Namespace adaptedRowObject = adaptNewNamespace(rowObject, namespacesMap);
	          if (!isInNamespacesMap(adaptedRowObject)) {
	                adaptedRowObjects.add(adaptedRowObject);
                    namespacesMap.put(adaptedRowObject.getPrefix(), adaptedRowObject.getUri());
	          }
		}
		super.appendRows(adaptedRowObjects);
	}

	@Override
	public void insertRow(int rowIndex, NamespaceTable.Namespace rowObject) {
		if (rowObject == null) {
			return;
        }
        // Null rows and pairs already mapped are ignored, leaving the row count unchanged.
        if (isInNamespacesMap(rowObject)) {
            return;
        }

		NamespaceTable.Namespace adaptedRowObject = adaptNewNamespace(rowObject, namespacesMap);
        namespacesMap.put(adaptedRowObject.getPrefix(), adaptedRowObject.getUri());
		super.insertRow(rowIndex, adaptedRowObject);
	}

    @Override
	public void deleteAllRows() {
        super.deleteAllRows();
        // Clears the map too, so deleted prefixes can be reused without renaming.
        namespacesMap.clear();
	}


    @Override
	public void deleteRows(int[] rowsIndex) {
        // Row objects are fetched before the base delete, while the indexes still point at them.
        List<NamespaceTable.Namespace> rowObjects = getRows(rowsIndex);
        for (NamespaceTable.Namespace rowObject : rowObjects) {
            // Removal is by prefix, so the mapping goes whatever URI it holds.
            namespacesMap.remove(rowObject.getPrefix());
        }

		super.deleteRows(rowsIndex);
	}

	// ***** Private helper methods for inserting new rows ***** //

	private boolean isInNamespacesMap(NamespaceTable.Namespace namespace) {
		// True only when the prefix is mapped to exactly this URI; a mapped prefix with another
		// URI counts as absent.
		if (namespace == null) {
			return false;
		}

        String existingUriForPrefix = namespacesMap.get(namespace.getPrefix());
        return namespace.getUri().equals(existingUriForPrefix);
	}

	/**
	 * Returns a new row whose prefix is free or already bound to the same URI, and turns a blank
	 * prefix into ns. On a clash the prefix is split once and a counter runs: with map {ns:a,
	 * ns1:b}, adding (ns,c) tries ns1 (taken by b), then ns2 (free), and returns ns2. A clashing
	 * ns3 retries ns3 itself first, then ns4.
	 */
	private static NamespaceTable.Namespace adaptNewNamespace(NamespaceTable.Namespace namespace, Map<String, String> existingNamespacesMap) {
		String newPrefix = namespace.getPrefix();
		if (newPrefix == null || newPrefix.trim().equals("")) {
            newPrefix = NamespaceTable.DEFAULT_PREFIX;
		}

        int counter = 1;
        String newPrefixPartBeforeCounter = null;
		String existingUriForPrefix = existingNamespacesMap.get(newPrefix);
		while (existingUriForPrefix != null
				&& !existingUriForPrefix.equals(namespace.getUri())) {
            if (newPrefixPartBeforeCounter == null) {
                newPrefixPartBeforeCounter = newPrefix;
                if (Character.isDigit(newPrefix.charAt(newPrefix.length() - 1))) {
                    Matcher matcher = pattern.matcher(newPrefix);
                    if (matcher.find()) {
                        newPrefixPartBeforeCounter = matcher.group(1);
                        counter = Integer.parseInt(matcher.group(2));
                    }
                }
            }
            // The counter starts at 1, or at the parsed trailing number, and goes up by one per
            // try.
            newPrefix = newPrefixPartBeforeCounter + (counter++);
			existingUriForPrefix = existingNamespacesMap.get(newPrefix);
		}

		return new NamespaceTable.Namespace(newPrefix, namespace.getUri());
	}
}
