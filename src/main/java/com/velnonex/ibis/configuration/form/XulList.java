/*
 * List limited to single selection whose model starts as a XulListModel. With checkboxes on, each
 * entry is drawn as a checkbox, and a mouse press on an entry toggles that entry's own selected
 * flag, which is separate from the list's selection. In that mode the elements must be
 * XulListValue objects, since both the renderer and the mouse handler cast to that type.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * custom JList which can render a checkbox for each entry
 * 
 */
public class XulList extends JList
{

  /**
   * Border used for unselected cells, so they still get a 1-pixel border on each side.
   */
  protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
  

  public XulList(boolean pUseCheckboxes)
  {
    if(pUseCheckboxes){
      setCellRenderer(new CellRenderer());
      addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent e)
        {
          if(isEnabled()){
            int myIdx = locationToIndex(e.getPoint());
            // locationToIndex returns -1 only for an empty model and otherwise the nearest row, so
            // the click must also lie within that row's bounds.
            if (myIdx != -1 && getCellBounds(myIdx, myIdx).contains(e.getPoint()))
            {
              // The toggle changes only the value object, so repaint is needed to redraw the
              // checkbox.
              XulListValue myVal = (XulListValue) getModel().getElementAt(myIdx);
              myVal.setSelected( !myVal.isSelected());
              repaint();
            }
          }
        }
      });
    }
    setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    setModel(new XulListModel());
  }
  
  
  
  public XulListModel getXulListModel(){
    final ListModel model = getModel();
    // Fails fast when setModel has been given another model type, instead of failing with a
    // ClassCastException at the cast.
    if(!(model instanceof XulListModel)){
      throw new IllegalArgumentException("The List model is not a XulListModel!");
    }
    return (XulListModel)getModel();
  }

  @Override
  public void setModel(ListModel pModel)
  {
    super.setModel(pModel);
  }



  protected class CellRenderer implements ListCellRenderer
  {
    /**
     * One checkbox is reused for every cell, so each call must reset all of its state.
     */
    private JCheckBox _checkbox;

    
    public CellRenderer()
    {
      super();
      _checkbox = new JCheckBox();
    }
    
    

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      XulListValue myCellValue = (XulListValue) value;
      _checkbox.setText(myCellValue.toString());
      _checkbox.setSelected(myCellValue.isSelected());

      _checkbox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
      _checkbox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

      _checkbox.setEnabled(list.isEnabled());
      _checkbox.setFont(list.getFont());
      _checkbox.setFocusPainted(false);
      _checkbox.setBorderPainted(true);
      _checkbox.setBorder(isSelected ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
      return _checkbox;
    }
  }

}
