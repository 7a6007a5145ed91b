/*
 * Holds the cell values for one contiguous block of rows, beginning at _start, fetched with a
 * single getData request. The constructor builds the request document. When threading is disabled,
 * it polls and parses at once; otherwise it wraps the same work in _load and submits it through
 * the receiver's execute. After a background load, it adjusts the owning MonitorData's row count
 * on the Swing event thread and notifies the receiver with a DataReadyEvent. Until _data is
 * filled, getValueAt returns null.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.monitor.table.renderer.ColorLevelCell;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.List;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

class MonitorDataChain {
   
   static IBISTracer Tracer = IBISTracer.getTracer(MonitorDataChain.class);

   /**
    * Indexed by local row (global row minus _start), with columns in server order; it stays null
    * until a load parses at least one row.
    */
   private Object[][] _data = null;

   private String[] _columnTypes = null;

   private int _start;
   private int _size;
   private String _id;
   private MonitorCommunicator _communicator;
   private Document _dataRequest;
   private MonitorHelper _monitorHelper;
   private DataReceiver _receiver;
   private MonitorData _monitorData;

   /**
    * Set only in threaded mode; while it is null, getValueAt never re-submits a load.
    */
   private Runnable _load;
   /**
    * Assigned by load(); getValueAt re-submits only while it is still null.
    */
   private Future _future;

   /**
    * Set when a background load fails, which stops getValueAt from re-submitting.
    */
   private boolean _error = false;

   public MonitorDataChain(MonitorCommunicator communicator,
         String id, int start, int size, String[] columnTypes, MonitorHelper monitorHelper,
         DataReceiver receiver, MonitorData monitorData) throws VelnonexException {
      _communicator = communicator;
      _columnTypes = columnTypes;
      _id = id;
      _start = start;
      _size = size;
      _monitorHelper = monitorHelper;
      // Built once here; pollData fills in the root attributes on each poll.
      _dataRequest = DocumentHelper.createDocument(
            DocumentHelper.createElement(MonitorHelper.REQUEST));
      _receiver = receiver;
      _monitorData = monitorData;

      // Synchronous path: a failed poll propagates out of the constructor as VelnonexException.
      if (MonitorTableModel.isThreadingDisabled()) {
         Document dataDocument = pollData();
         parseData(dataDocument.getRootElement().elements());
      } else {
         _load = () -> {
            try {
               Document dataDocument1 = pollData();
               parseData(dataDocument1.getRootElement().elements());
               
               // row count management
               SwingUtilities.invokeLater(() -> {
                  // This block runs on the Swing event thread, so the row-count change and the
                  // ready notification happen on the thread that reads the table model.
                  if(Tracer.isDebugEnabled()) {
                     Tracer.debug(MonitorData.ROW_COUNT_MANAGE_DEBUG_PREFIX
                           + " currentRowCount: " + _monitorData.getSize()
                           + " thisChainSize:" + _size + " loadedChainSize:" + getLoadedRowCount());
                  }

                  // Only a chain smaller than MonitorPane.CHAIN_SIZE can reveal surplus rows. For
                  // example, with _size 30 and 45 rows loaded, the global count grows by 15.
                  if((_size < MonitorPane.CHAIN_SIZE) && (getLoadedRowCount() != _size) && (getLoadedRowCount() > _size)) {
                     // more rows arrived than expected: grow the global row count by the surplus
                     int newGlobalRowCount = _monitorData.getSize() + (getLoadedRowCount() - _size);
                     if(Tracer.isDebugEnabled()) {
                        Tracer.debug(MonitorData.ROW_COUNT_MANAGE_DEBUG_PREFIX + " Increase global rowCount: currentRowCount: "
                              + _monitorData.getSize()
                              + " thisChainSize:" + _size + " loadedChainSize:" + getLoadedRowCount()
                              + " newGlobalRowCount:" + newGlobalRowCount
                        );
                     }
                     _monitorData.setSize(newGlobalRowCount);
                  }
                  // Uses the constructor arguments, so the event reports the requested range, not
                  // the number of rows loaded.
                  _receiver.ready(new DataReadyEvent(start, size));
               });
            } catch (VelnonexException e) {
               // The failure is logged and shown to the user; _data stays null, so the chain's
               // cells keep returning null.
               _error = true;
               Tracer.debug(e);
               InstantMessagingDialog.addToolsetException("Monitoring", e);
            }
         };
         load();
      }
   }

   private void load() {
      _future = _receiver.execute(_load);
   }
   
   /**
    * Asks for MonitorPane.CHAIN_SIZE rows from _start rather than this chain's possibly smaller
    * _size. This is how a partial last chain can receive more rows than expected.
    */
   private Document pollData() throws VelnonexException {
      boolean addCompareDeployRemoteProcessEngine = false;
      Element data = _dataRequest.getRootElement();
      data.addAttribute(MonitorHelper.ATTRIBUTE_ID, _id);
      data.addAttribute(MonitorHelper.ATTRIBUTE_START, Integer.toString(_start));
      data.addAttribute(MonitorHelper.ATTRIBUTE_AMOUNT, Integer.toString(MonitorPane.CHAIN_SIZE));
      data.addAttribute(MonitorHelper.ATTRIBUTE_TYPE, MonitorHelper.CALL_TYPE_GETDATA);
      data.addAttribute(MonitorHelper.ATTRIBUTE_TOOLSETID, CurrentUser.getClientUID());

      if(Tracer.isDebugEnabled()) {
         Element root = _dataRequest.getRootElement();
         Tracer.debug("pollData() --> type: " + root.attributeValue("type") + "  size: "
               + root.attributeValue("size") + "  id: " + root.attributeValue("id") + "  start: "
               + root.attributeValue("start") + "  amount: " + root.attributeValue("amount"));
      }

      // The extra flag is passed to poll only for communicators whose type is connectionLog.
      if(StringUtil.isSet(_communicator.getType()) && "connectionLog".equals(_communicator.getType())) {
         addCompareDeployRemoteProcessEngine = true;
      }
      return _communicator.poll(XmlUtil.serializeCompactUTF8(_dataRequest), addCompareDeployRemoteProcessEngine);
   }

   public int getLoadedRowCount() {
      return _data == null ? 0 : _data.length;
   }

   /**
    * Takes a global row index and subtracts _start to reach the local array.
    */
   public Object getValueAt(int row, int col){
      Object o;
      if (_data == null) {
         // Re-submits the load on access only when a load routine exists, no Future was recorded
         // and no failure occurred.
         if (_future == null && !_error && _load != null) {
            load();
         }
         o = null;
      } else {
         // If fewer rows arrived than expected, this throws ArrayIndexOutOfBoundsException, which
         // MonitorData.getValueAt catches.
         o = _data[row - _start][col];
      }
      return o;
   }

   /**
    * The first row fixes the column count for all rows, and extra column elements in later rows
    * are ignored. An empty list leaves _data null, so getLoadedRowCount reports 0.
    */
   private void parseData(List rows) {
      List columns;
      Element row, column;
      int rowCount = rows.size();
      int columnCount = 0;
      for (int i = 0; i < rowCount; i++) {
         row = (Element) rows.get(i);
         columns = row.elements();
         if (i == 0) {
            columnCount = columns.size();
            _data = new Object[rowCount][columnCount];
         }
         for (int j = 0; j < columnCount; j++) {
            column = (Element) columns.get(j);
            String level = column.attributeValue(MonitorHelper.ATTRIBUTE_LEVEL);
            String value = column.getText();
            // Empty text skips type conversion and is stored as an empty string.
            if (_columnTypes[j] != null && value.length() > 0) {
               value = _monitorHelper.parseType(value, _columnTypes[j]);
            }
            // A level attribute wraps the cell in a ColorLevelCell carrying the parsed integer
            // level.
            if (level != null) {
               _data[i][j] = new ColorLevelCell(value, Integer.parseInt(level));
            } else {
               _data[i][j] = value;
            }
         }
      }
   }
}
