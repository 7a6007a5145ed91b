/*
 * Panel showing one search result as a bold title, a smaller description line and a list of its
 * hits kept in sorted order. Subclasses decide in addHit whether a hit belongs here, using
 * addElement and the protected containsHit. They also set the result name that the enclosing group
 * matches on. The two labels stay hidden until a subclass calls showResultLabel(true).
 */
package com.velnonex.ibis.configuration.search.result.single;

import com.velnonex.ibis.configuration.search.result.data.SearchHitData;
import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.UIManager;

public abstract class AbstractSearchResultPanel extends IBISJPanel {

	
	private SearchResultHitListModel model = new SearchResultHitListModel();
	
	private String resultName;
	
	private JList hitList;
	
	private IBISJLabel titleLabel;
	
	private IBISJLabel textLabel;
	
	
	public AbstractSearchResultPanel() {
		this.hitList = new JList(this.model);
		
		GridBagConstraints c = new GridBagConstraints();
		this.setLayout(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.weightx = 1;
		titleLabel = IBISComponentFactory.createLabel().withName("title");
		this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.BOLD));
		c.insets = new Insets(0, 5, 0, 5);
		c.gridy = 0;
		this.add(this.titleLabel, c);
		
		this.textLabel = IBISComponentFactory.createLabel().withName("text");
		// The description font is 90% of the label's size, so 12pt becomes 10.8pt.
		this.textLabel.setFont(this.textLabel.getFont().deriveFont(
				new Float(this.textLabel.getFont().getSize2D() * 0.9).floatValue()));
		c.insets = new Insets(0, 5, 5, 5);
		c.gridy = 1;
		this.add(this.textLabel, c);
		this.showResultLabel(false);
		
		c.insets = new Insets(0, 0, 0, 0);
		c.gridy = 2;
		// Only the hit list row takes extra vertical space; the two label rows keep their
		// preferred height.
		c.weighty = 1;
		this.hitList.setLayoutOrientation(JList.VERTICAL);
		// This is called from the constructor, so a subclass's implementation runs before that
		// subclass's own fields are initialised and must not depend on them.
		this.setHitListCellRenderer();
		this.add(this.hitList, c);
		// Draws a one-pixel bottom line in the look and feel's task pane border colour, or light
		// gray when none is defined.
		Color bcolor = UIManager.getColor("TaskPaneGroup.borderColor") != null
				? UIManager.getColor("TaskPaneGroup.borderColor")
				: Color.LIGHT_GRAY;
		this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, bcolor));
	}
	
	
	public abstract boolean addHit(SearchHitDataSet hitData);
	
	
	protected void addElement(SearchHitDataSet hitData) {
		this.model.addElement(hitData);
	}
	
	
	public abstract boolean containsHit(SearchHitDataSet hitData);
	
	
	/**
	 * Takes SearchHitData so a subclass can cast a SearchHitDataSet to reach this check rather
	 * than its own public overload.
	 */
	protected boolean containsHit(SearchHitData hitData) {
		return this.model.containsHit(hitData);
	}
	
	
	public SearchHitDataSet getHitAt(int index) {
		return (SearchHitDataSet)this.model.get(index);
	}
	
	
	public String getResultName() {
		return this.resultName;
	}
	
	
	public String getTitle() {
		return this.titleLabel.getText();
	}
	
	
	public int getNumberOfHits() {
		return this.model.getSize();
	}
	
	
	protected JList getSearchHitList() {
		return this.hitList;
	}
	
	
	/**
	 * With at least one hit, the given index is removed and the title is reset to the result name;
	 * with no hits, only the labels are hidden.
	 */
	public void removeHit(int index) {
		if(this.getNumberOfHits() > 0) {
			this.model.remove(index);
			this.setTitle(this.getResultName());
		} else {
			this.showResultLabel(false);
		}
	}
	
	
	public void setText(String text) {
		this.textLabel.setText(text);
	}
	
	
	protected void setResultName(String name) {
		this.resultName = name;
	}
	
	
	protected abstract void setHitListCellRenderer();
	
	
	public void setTitle(String title) {
		this.titleLabel.setText(title);
	}
	
	
	protected void showResultLabel(boolean b) {
		this.titleLabel.setVisible(b);
		this.textLabel.setVisible(b);
	}
	
	
	private class SearchResultHitListModel extends DefaultListModel {
		
		// inserts the hit at its sorted position
		@Override
		public void addElement(Object obj) {
			// The index moves past every stored hit that compares lower, so the new hit goes
			// before any equal one. With A and C stored, B lands at index 1.
			int index = 0;
			while(index < super.getSize() && 
					((SearchHitData)super.get(index)).compareTo((SearchHitData)obj) < 0) {
				index++;
			}
			super.insertElementAt(obj, index);
		}
		
		
		public boolean containsHit(SearchHitData hitData) {
			boolean contained = false; 
			// Matches on id and type only and ignores the hit text.
			for(int i = 0; i < super.getSize(); i++) {
				if(((SearchHitData)super.get(i)).getId().equals(hitData.getId()) &&
						((SearchHitData)super.get(i)).getType().equals(hitData.getType())) {
					contained = true;
					break;
				}
			}
			return contained;
		}

	}

}
