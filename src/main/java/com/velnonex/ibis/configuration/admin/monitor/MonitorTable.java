/*
 * Shows monitor data from a MonitorTableModel in a Swing table. It adds header clicks for the
 * header renderer, a right-click checkbox popup to show or hide columns, and a filter popup whose
 * data is fetched by a SwingWorker. getView saves the visible columns to a dom4j document, with
 * each column's width and its sort, min/max, like and filter values. setView restores such a
 * document by clearing old filters and sorts, building a new column model and reloading the model.
 * resetView rebuilds the columns from the model, leaving out names passed to
 * removeFromDefaultColumnModel. While the model is loading, mouse events that carry a button are
 * dropped and an animated wait icon keeps repainting the table.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.admin.monitor.table.renderer.MonitorCellRenderer;
import com.velnonex.ibis.configuration.admin.monitor.table.renderer.MonitorHeaderCellRenderer;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MonitorTable extends JTable {

  /**
   * Sort level used when a saved column element has no sort-level attribute.
   */
  private static final int SORTLEVEL_DEFAULT_VALUE = 0;

  /**
   * Preferred width given to a restored column when its saved element has no width attribute.
   */
  private static final int WIDTH_DEFAULT_VALUE = -1;

  static IBISTracer Tracer = IBISTracer.getTracer(MonitorTable.class);

  private MonitorHeaderCellRenderer _headerRenderer;

  private MonitorTableModel _model;

  private ISPopupMenu _availableColumns = new ISPopupMenu();

  private FilterListPopup _filterPopup;

  /**
   * Set once the column-chooser popup has been filled; after that, each show only resyncs the
   * checkbox states.
   */
  private boolean _columnsPopupBuild = false;

  private MonitorCellRenderer _monitorCellRenderer;

  /**
   * When false, right-clicking the header does not open the column chooser.
   */
  private boolean _columnsRemovable = true;

  /**
   * Identifiers to drop again after resetView recreates all columns from the model; created on
   * first use, so it may be null.
   */
  private ArrayList _notInDefaultColumnModel;

  /**
   * @return the jLabel
   */
  public JLabel getProgressRenderer() {
    return _progressRenderer;
  }

  /**
   * Set through setUserDefinedName, which also makes sure a column with the same key is shown.
   */
  private Hashtable _userDefinedNames = new Hashtable();

  /**
   * Repaints the table as frames of the animated wait icon arrive.
   */
  private ImageObserver _observer = new TableImageObserver();

  private ImageIcon _waitIcon = ImageServer.loadImageAsImageIcon("icons/10x10/progress_10.png");
  private JLabel _progressRenderer;

  /**
   * Set by getView(String) and never cleared, so once a database name was given, later getView()
   * calls also write it.
   */
  private boolean isPL = false;
  private String dbName = "";

  /**
   * Button presses, releases and clicks are ignored while the model loads; events with no button
   * (button 0), such as enter and exit, still pass through.
   */
  protected void processMouseEvent(MouseEvent mouseEvent) {
    if (mouseEvent.getButton() == 0 || !getMonitorTableModel().isLoading()) {
      super.processMouseEvent(mouseEvent);
    }
  }

  class TableImageObserver implements ImageObserver {

    /**
     * Repaints on every new frame or complete image, moving to the event thread when needed.
     * Returning false tells the image loader that no more updates are wanted, so the animation
     * repaints stop once loading ends.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
      if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
        if (SwingUtilities.isEventDispatchThread()) {
          MonitorTable.this.repaint(0);
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              MonitorTable.this.repaint(0);
            }
          });
        }
      }
      return _model.isLoading();
    }

  }

  /**
   * _headerRenderer must be set before FilterListPopup is built, because the popup is given that
   * renderer.
   */
  public MonitorTable(MonitorTableModel model) {
    super(model);
    _model = model;
    setHeaderCellRenderer(new MonitorHeaderCellRenderer(this));
    _filterPopup = new FilterListPopup(this, _headerRenderer, _model.getMonitorHelper());
    getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent arg0) {
        if (SwingUtilities.isLeftMouseButton(arg0)) {
          _headerRenderer.click(arg0.getPoint(), columnAtPoint(arg0.getPoint()));
        } else if (SwingUtilities.isRightMouseButton(arg0)) {
          if (_columnsRemovable) {
            showAvailableColumns(arg0.getPoint());
          }
        }
      }

    });

    _monitorCellRenderer = new MonitorCellRenderer();
    setDefaultRenderer(String.class, _monitorCellRenderer);

    setGridColor(TableColors.getGridColor());
    setRowSelectionAllowed(true);
    // With automatic creation off, changes to the model's structure no longer rebuild the columns,
    // so the set the user chose or restored is kept.
    setAutoCreateColumnsFromModel(false);

    ensureFocus();
    
    // The label carries the animated wait icon, centred; its observer keeps repainting the table
    // during loads.
    _progressRenderer = new JLabel();
    _progressRenderer.setOpaque(true);
    _progressRenderer.setIcon(_waitIcon);
    _waitIcon.setImageObserver(_observer);
    _progressRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    _progressRenderer.setHorizontalTextPosition(SwingConstants.CENTER);
  }

  public void setHeaderCellRenderer(MonitorHeaderCellRenderer renderer) {
    _headerRenderer = renderer;
    getTableHeader().setDefaultRenderer(renderer);
  }

  /**
   * Deferred to the event queue. It selects the first row only when nothing is selected and the
   * model has rows, then requests focus either way.
   */
  public void ensureFocus() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (getSelectedRows().length == 0 && getModel().getRowCount() > 0) {
          setRowSelectionInterval(0, 0);
        }
        requestFocus();
      }
    });
  }

  public void setColumnsRemoveable(boolean value) {
    _columnsRemovable = value;
  }

  public boolean isColumnsRemoveable() {
    return _columnsRemovable;
  }

  public void setUserDefinedName(String key, String value) {
    _userDefinedNames.put(key, value);
    addToDefaultColumnModel(key);
  }
  
  /**
   * The column's model index comes from looking up the name in the model. The identifier is set to
   * the key because getColumn, getColumnIndex and the saved views all find columns by identifier.
   */
  private void addColumntoTable(String key) {
    TableColumn c = new TableColumn(_model.findColumn(key));
    c.setIdentifier(key);
    getColumnModel().addColumn(c);
  }

  public Object getUserDefinedName(String key) {
    return _userDefinedNames.get(key);
  }

  /**
   * Writes one column element per visible column, in view order, with its name and current width.
   * Sort attributes are written only for sorted columns, min/max only when set, and like only when
   * non-empty. Each filter value is trimmed and turned back into its saved form by
   * parseTypeReverse with TYPE_I18N.
   */
  public Document getView() {
    Document doc = DocumentHelper.createDocument();
    Element root = doc.addElement(MonitorHelper.ELEMENT_VIEW);
    // if we have a polling conection, we want to memorize the database
    if ((isPL) && (StringUtil.isSet(dbName))) {
      root.addAttribute(MonitorHelper.getElementDatabase(), dbName);
    }
    Enumeration e = getColumnModel().getColumns();
    while (e.hasMoreElements()) {
      String name;
      TableColumn col = (TableColumn) e.nextElement();
      name = col.getIdentifier().toString();
      Element base = root.addElement(MonitorHelper.ELEMENT_COLUMN);
      base.addAttribute(MonitorHelper.ATTRIBUTE_NAME, name);
      base.addAttribute(MonitorHelper.ATTRIBUTE_WIDTH, Integer.toString(col.getWidth()));
      // The identifier must match a model column name, because the filter state is looked up by
      // the model index found for it.
      CommunicationColumn cmlCol = _model.getFilterColumn(_model.findColumn(name));
      if (cmlCol.isSort()) {
        base.addAttribute(MonitorHelper.ATTRIBUTE_SORTLEVEL, cmlCol.getSortLevel());
        base.addAttribute(MonitorHelper.ATTRIBUTE_SORT, cmlCol.getSortOrder());
      }
      if (cmlCol.isMinMax()) {
        base.addAttribute(MonitorHelper.ATTRIBUTE_MIN, cmlCol.getMinRaw());
        base.addAttribute(MonitorHelper.ATTRIBUTE_MAX, cmlCol.getMaxRaw());
      }
      String like = cmlCol.getLike();
      if (like != null && like.length() > 0) {
        base.addAttribute(MonitorHelper.ATTRIBUTE_LIKE, like);
      }
      String[] filter = cmlCol.getValues();
      for (int i = 0; i < filter.length; i++) {
        Element filterElement = base.addElement(MonitorHelper.ELEMENT_FILTER).addText(_model.getMonitorHelper().parseTypeReverse(filter[i].trim(), MonitorHelper.TYPE_I18N));
        // The suffix check uses the untrimmed value, and the defined attribute lets
        // findAndSaveFiltersForColumns add the suffix again on load.
        if (filter[i].endsWith(MonitorHelper.DEFINED_SUFFIX)) {
          filterElement.addAttribute(MonitorHelper.ATTRIBUTE_DEFINED, MonitorHelper.TRUE);
        }
      }
    }

    return doc;
  }

  /**
   * Generate XML-document for polling.
   * 
   * <p>
   * This method generates a XML-document which contains the database name and the columns.
   * </p>
   * 
   * @param db
   *          Database name
   * @return XML-document
   */
  public Document getView(String db) {
    // Sets the polling flag for good, so that getView includes the database name.
    isPL = true;
    dbName = db;
    return getView();
  }

  /**
   * A null view is ignored. Old state is cleared before the saved view is applied, so a single
   * reload at the end uses only the restored filters and sorts.
   */
  public void setView(Document view) {
    if (view != null) {
      removeOldFiltersAndSorts();
      
      loadAndSetView(view);
      _model.reload();
    }
    
  }

  private void loadAndSetView(Document view) {
    ArrayList<Column> columnsFromSavedView = getColumnsFromSavedView(view);
    
    List<TableColumn> tableColumns = setNewValuesInModel(columnsFromSavedView);
    
    TableColumnModel model = createDefaultColumnModelAndAddColumns(tableColumns);
    
    // The new column model is set on both the table and its header so that both show the same
    // columns.
    setColumnModel(model);
    getTableHeader().setColumnModel(model);
    setTableHeader(getTableHeader());
  }

  private TableColumnModel createDefaultColumnModelAndAddColumns(List<TableColumn> tableColumns) {
    TableColumnModel columnModel = new DefaultTableColumnModel();
    
    for (TableColumn tableColumn : tableColumns) {
      columnModel.addColumn(tableColumn);
    }
    return columnModel;
  }

  /**
   * Saved columns whose names the model no longer knows (index -1) are skipped entirely: they are
   * neither shown nor filtered. A sort value equal to VALUE_ASC maps to order 1 and any other
   * non-null value to 2. For example, a sort value other than VALUE_ASC with level 2 gives
   * setSort(index, 2, 2).
   */
  private List<TableColumn> setNewValuesInModel(ArrayList<Column> columnsFromSavedView) {
    ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
    
    for (Column column : columnsFromSavedView) {
      
      // if columnIndex == -1 then the column is not available
      if (column.columnIndex != -1) {
        TableColumn c = new TableColumn(column.columnIndex);
        c.setPreferredWidth(column.width);
        c.setIdentifier(column.name);
        
        columns.add(c);
        
        if (column.sort != null) {
          _model.setSort(column.columnIndex, column.sort.equals(MonitorHelper.VALUE_ASC) ? 1 : 2, column.sortLevel);
        }
        _model.setFilters(column.columnIndex, column.filters);
        _model.setLike(column.columnIndex, column.like);
        _model.setMinMax(column.columnIndex, column.min, column.max);
        // The header panel is refreshed so that its filter and sort icons match the restored model
        // state.
        _headerRenderer.setFilter(_model.getFilterColumn(column.columnIndex));
        _headerRenderer.getHeaderPanel(column.columnIndex).viewSortIcon();
      }
    }
    
    return columns;
  }

  /**
   * Every child of the root element is read as a column, whatever its element name; the order of
   * the children becomes the view order.
   */
  private ArrayList<Column> getColumnsFromSavedView(Document view) {
    ArrayList<Column> columns = new ArrayList<Column>();
    
    for (Iterator iterator = view.getRootElement().elementIterator(); iterator.hasNext();) {
      Element entry = (Element) iterator.next();
      
      String columnName = entry.attributeValue(MonitorHelper.ATTRIBUTE_NAME);
      
      Column currentColumn = findValuesFromSavedView(columnName, entry);
      
      columns.add(currentColumn);
    }
    return columns;
  }

  /**
   * A missing width gives -1 and a missing sort level gives 0; a value that is not a number makes
   * Integer.parseInt throw NumberFormatException. Missing sort, like, min and max stay null.
   */
  private Column findValuesFromSavedView(String columnName, Element entry) {
    Column column = new Column();

    column.name = columnName;
    column.columnIndex = _model.findColumn(columnName);
    column.width = Integer.parseInt(entry.attributeValue(MonitorHelper.ATTRIBUTE_WIDTH, String.valueOf(WIDTH_DEFAULT_VALUE)));
    column.sortLevel = Integer.parseInt(entry.attributeValue(MonitorHelper.ATTRIBUTE_SORTLEVEL, String.valueOf(SORTLEVEL_DEFAULT_VALUE)));
    column.sort = entry.attributeValue(MonitorHelper.ATTRIBUTE_SORT);
    column.like = entry.attributeValue(MonitorHelper.ATTRIBUTE_LIKE);
    column.min = entry.attributeValue(MonitorHelper.ATTRIBUTE_MIN);
    column.max = entry.attributeValue(MonitorHelper.ATTRIBUTE_MAX);
    column.filters = findAndSaveFiltersForColumns(entry);

    return column;
  }

  /**
   * The text of each child element is one filter value; the defined attribute, whatever its value,
   * appends DEFINED_SUFFIX, mirroring what getView writes.
   */
  private List<String> findAndSaveFiltersForColumns(Element entry) {
    ArrayList<String> filters = new ArrayList<String>();
    
    for (Iterator filterIt = entry.elementIterator(); filterIt.hasNext();) {
      Element filter = (Element) filterIt.next();
      String text = filter.getText();

      if (filter.attribute(MonitorHelper.ATTRIBUTE_DEFINED) != null) {
        text += MonitorHelper.DEFINED_SUFFIX;
      }

      filters.add(text);
    }
    return filters;
  }

  /**
   * For every model column it removes the filter, clears the sort, resets the highest sort level
   * and refreshes the sort icon, so the restored view starts from a blank state.
   */
  private void removeOldFiltersAndSorts() {
    _headerRenderer.reset();
    for (int i = 0; i < _model.getColumnCount(); i++) {
      _model.removeFilter(i);
      _model.setSort(i, 0, MonitorTableModel.SORT_NULL);
      _model.setHighestSortLevel(MonitorTableModel.SORT_NULL);
      _headerRenderer.getHeaderPanel(i).viewSortIcon();
    }
  }

  /**
   * Clears all filters, rebuilds the columns from the model, then removes the names registered
   * through removeFromDefaultColumnModel.
   */
  public void resetView() {
    for (int i = 0; i < _model.getColumnCount(); i++) {
      _model.removeFilter(i);
    }
    _headerRenderer.reset();
    createDefaultColumnsFromModel();
    if (_notInDefaultColumnModel != null) {
      for (Iterator iter = _notInDefaultColumnModel.iterator(); iter.hasNext();) {
        getColumnModel().removeColumn(getColumn(iter.next()));
      }
    }
    // Clears each column's sort until the first column named IS_ENDTIME (any case) is reached;
    // that column gets sort order 2 and the loop stops there. A single reload then applies the
    // result.
    for (int i = 0; i < _model.getColumnCount(); i++) {
      _model.setSort(i, 0, MonitorTableModel.SORT_NULL);
      if (_model.getColumnName(i).equalsIgnoreCase("IS_ENDTIME")) {
        _model.setSort(i, 2, MonitorTableModel.SORT_NULL);
        _headerRenderer.getHeaderPanel(i).viewSortIcon();
        break;
      }
    }
    _model.reload();
  }

  /**
   * Removes the given column name from the table and excludes it from the default
   * column model which will be created when resetting this view. Should be used in
   * order to hide individual columns by default.
   * 
   * @param name
   */
  public void removeFromDefaultColumnModel(String name) {
    if (_notInDefaultColumnModel == null) {
      _notInDefaultColumnModel = new ArrayList();
    }
    // A failure, for example when the column is not currently shown, is swallowed, so the name is
    // still recorded for later resets.
    try {
      getColumnModel().removeColumn(getColumn(name));
    } catch (Throwable t) {
      // do nothing
    }
    _notInDefaultColumnModel.add(name);
  }

  /**
   * Adds a column with the given column name to the table, unless the column
   * model already contains it.
   * 
   * @param columnName
   */
  public void addToDefaultColumnModel(String columnName) {
    // A linear scan comparing identifiers with equals; a column is added only when no shown column
    // has this identifier.
    boolean addColumn = true;
    
    int totalCount = getColumnModel().getColumnCount();
    for (int columnIndex = 0; columnIndex < totalCount; columnIndex++) {
      if (getColumnModel().getColumn(columnIndex).getIdentifier().equals(columnName)) {
        addColumn = false;
        break;
      }
    }
    if (addColumn) {
      addColumntoTable(columnName);
    }
  }

  public MonitorTableModel getMonitorTableModel() {
    return ((MonitorTableModel) dataModel);
  }

  public void setColorLevel(int colorLevel, Color color) {
    _monitorCellRenderer.getColorLevelRenderer().setColorLevel(colorLevel, color);
  }

  /**
   * construct polls the column's available values. On a VelnonexException it removes that column's
   * filter and tries once more; a second failure is swallowed and leaves _column null. finished
   * shows the popup at p only when a column was obtained.
   */
  public void showFilter(final Point p, final int column) {
    new SwingWorker(true) {
      CommunicationColumn _column = null;

      public Object construct() {
        try {
          _column = _model.pollAvailable(column);
        } catch (VelnonexException ie) {
          Tracer.debug(ie);
          _model.removeFilter(column);
          try {
            _column = _model.pollAvailable(column);
          } catch (VelnonexException ie1) {

          }
        }
        return null;
      }

      public void finished() {
        if (_column != null) {
          _filterPopup.setData(_column);
          _filterPopup.show(getTableHeader(), p.x, p.y);
        }
      }

    }.start();
  }

  /**
   * One column read from a saved view; columnIndex is -1 when the model has no column of that
   * name.
   */
  private class Column {
    String name;
    int columnIndex;
    int width;
    int sortLevel;
    String sort;
    String like;
    String min;
    String max;
    List<String> filters;
    String label;

  }

  /**
   * The first call builds one checkbox per model column name and checks it when the column model
   * contains that identifier. Later calls resync the states instead: the nth checkbox is taken as
   * model index n and checked when that column has a view index. This depends on the popup holding
   * only these checkboxes, in model column order.
   */
  private void showAvailableColumns(Point p) {
    if (!_columnsPopupBuild) {
      ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent a) {
          JCheckBoxMenuItem itemCheckBox = (JCheckBoxMenuItem) a.getSource();
          if (itemCheckBox.isSelected()) {
            addColumntoTable(itemCheckBox.getName());
          } else {
            // Unchecking the last visible column is refused and the box is checked again, so the
            // table always keeps at least one column.
            if (getColumnModel().getColumnCount() > 1) {
              // Model index is converted to view index because the column model is ordered by view
              // position.
              int index = convertColumnIndexToView(_model.findColumn(itemCheckBox.getName()));
              TableColumn toRemove = getColumnModel().getColumn(index);
              getColumnModel().removeColumn(toRemove);
            } else {
              itemCheckBox.setSelected(true);
            }
          }
        }
      };

      String[] available = _model.getColumnNames();
      for (int i = 0; i < available.length; i++) {
        String translated = BasePanel.getLangString(available[i]);
        // When the translation is a single space, the raw name is used; for example, a column "X"
        // whose translation is " " is labelled "X".
        translated = translated.equals(" ") ? available[i] : translated;
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(translated);
        item.setName(available[i]);
        try {
          // getColumnIndex throws IllegalArgumentException for an absent identifier, which serves
          // here as the membership test.
          getColumnModel().getColumnIndex(available[i]);
          item.setSelected(true);
        } catch (IllegalArgumentException e) {
          item.setSelected(false);
        }
        item.addActionListener(listener);
        _availableColumns.add(item);
      }
      _columnsPopupBuild = true;
    } else {
      // synchronize the component state (checked/unchecked)
      Component comp;
      JCheckBoxMenuItem item;
      int cnt = 0;
      int numberOfComponents = _availableColumns.getComponentCount();
      for (int i = 0; i < numberOfComponents; i++) {
        comp = _availableColumns.getComponent(i);
        if (comp instanceof JCheckBoxMenuItem) {
          item = (JCheckBoxMenuItem) comp;
          // convertColumnIndexToView returns -1 for a model column that is not shown.
          if (convertColumnIndexToView(cnt) >= 0) {
            item.setSelected(true);
          } else {
            item.setSelected(false);
          }
          cnt++;
        }
      }
    }
    _availableColumns.show(getTableHeader(), p.x, p.y);
  }
}
