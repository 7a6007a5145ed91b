/*
 * Collapsible group that shows result panels, one per result name, as the rows of a single list.
 * Subclasses decide in addHit which panel a hit goes to, using containsKey, addElement and
 * addResult. The list model finds a panel by scanning the result names in order. The shown title
 * always carries the summed hit count, so subclasses call setTitle after each change.
 */
package com.velnonex.ibis.configuration.search.result.group;

import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.search.result.single.AbstractSearchResultPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;

public abstract class AbstractSearchResultGroup extends JTaskPaneGroup {

	
	private SearchResultGroupListModel model = new SearchResultGroupListModel();
	
	private String groupName;
	
	private JList resultList;
	
	
	public AbstractSearchResultGroup() {
		this.resultList = new JList(this.model);
		this.resultList.setCellRenderer(new SearchResultGroupListCellRenderer());
		this.add(this.resultList);
		// Keeps the outer part of the container's compound border but replaces the inner part with
		// a zero-width empty border, so the list sits flush against the group's frame.
		if(this.resultList.getParent() instanceof JPanel) {
			JPanel panel = (JPanel)this.resultList.getParent();	
			if(panel.getBorder() instanceof CompoundBorder) {
				panel.setBorder(
					new CompoundBorder(
						((CompoundBorder)panel.getBorder()).getOutsideBorder(),
						BorderFactory.createEmptyBorder(0, 0, 0, 0)));
			}
		}
	}
	
	
	public abstract boolean addHit(SearchHitDataSet hitData);
	
	
	/**
	 * Returns false when no panel has this key; otherwise the panel's own addHit decides, which
	 * can still reject the hit, for example as a duplicate.
	 */
	protected boolean addElement(String key, SearchHitDataSet hitData) {
		if(this.model.containsKey(key)) {
			return this.model.get(key).addHit(hitData);
		}
		return false;
	}
	
	
	protected void addResult(AbstractSearchResultPanel result) {
		this.model.add(this.model.getSize(), result);
	}
	
	
	protected boolean containsKey(String key) {
		return this.model.containsKey(key);
	}
	
	
	public String getGroupName() {
		return this.groupName;
	}
	
	
	protected void setGroupName(String name) {
		this.groupName = name;
	}
	
	
	/**
	 * Sums the hit counts over all panels, so two panels holding 2 and 3 hits give 5.
	 */
	public int getNumberOfHits() {
		int size = 0;
		for(int i = 0; i < this.model.getSize(); i++) {
			size += ((AbstractSearchResultPanel)this.model.get(i)).getNumberOfHits();
		}
		return size;
	}
	
	
	@Override
	public void setTitle(String title) {
		// With a title of "Flow" and 5 hits, the group shows "Flow (5)".
		super.setTitle(title + " (" + this.getNumberOfHits() + ")");
	}
	
	
	private class SearchResultGroupListModel extends DefaultListModel {
		
		public boolean containsKey(String key) {
			for(int i = 0; i < super.getSize(); i++) {
				if(((AbstractSearchResultPanel)super.getElementAt(i)).getResultName().equals(key)) {
					return true;
				}
			}
			return false;
		}
		
		
		/**
		 * Returns the first panel whose result name equals the key, or null when none does.
		 */
		public AbstractSearchResultPanel get(String key) {
			for(int i = 0; i < super.getSize(); i++) {
				if(((AbstractSearchResultPanel)super.getElementAt(i)).getResultName().equals(key)) {
					return (AbstractSearchResultPanel)super.getElementAt(i);
				}
			}
			return null;
		}
		
	}
	
	
	private class SearchResultGroupListCellRenderer extends IBISJPanel implements ListCellRenderer {
		
		private String fComponentName = "GlobalSearchResult";
		
		public SearchResultGroupListCellRenderer() {
			super();
			this.setLayout(new BorderLayout());
		}
		

		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// One renderer panel is reused for every row, so the previous row's result panel must
			// be removed before the current one is placed in the centre.
			this.removeAll();
			this.add((AbstractSearchResultPanel)value, BorderLayout.CENTER);
			return this;
		}
		
	}

}
