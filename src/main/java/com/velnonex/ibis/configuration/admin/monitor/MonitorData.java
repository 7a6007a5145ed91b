/*
 * Serves table cells for one monitor view by splitting the rows into chains of _chainSize rows.
 * Each chain is loaded as a MonitorDataChain on first access and held through a SoftReference in
 * _chains. getValueAt maps a row to its chain and builds the chain when its slot is empty or its
 * referent was collected. Before adding a new chain index to a full _queue, it drops one index, so
 * _queue holds no more than _chainQuantity entries. setSize must run whenever the row count
 * changes, so _chains has a slot for every chain that can be reached. The remaining fields are
 * only carried here and handed back unchanged by their getters.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class MonitorData {
   private static final IBISTracer Tracer = IBISTracer.getTracer(MonitorData.class);

   /**
    * Shared with MonitorDataChain, so debug lines about row-count changes from both classes carry
    * the same prefix.
    */
   public static final String ROW_COUNT_MANAGE_DEBUG_PREFIX = "RowCountManage:";

   private final MonitorCommunicator _communicator;

   /**
    * Handed to every chain, which converts non-empty cell text through MonitorHelper.parseType; a
    * null entry leaves that column as received.
    */
   private String[] _columnTypes = null;

   private final MonitorHelper _monitorHelper;

   private final DataReceiver _receiver;

   private final String _id;

   /** size of the datachain */
   private final int _chainSize;

   /** amount of chains to hold */
   private final int _chainQuantity;

   /** size of the table */
   private int _size;

   /** latest added chain */
   private int _lastAdded = 0;

   /** priority queue of chains */
   private final LinkedList<Integer> _queue = new LinkedList<Integer>();

   /** chaindata */
   private final ArrayList<SoftReference<MonitorDataChain>> _chains;

   private boolean nonISLogDB;
   private IBISPropertyHandler dbPropertyHandler;
   private String table;
   private Map<String, List<String>> requestDocuments;

   private Long rowsLimit;

   public MonitorData(MonitorCommunicator communicator, String id, String[] columnTypes, int rowSize, int chainSize,
         int chainQuantity, MonitorHelper monitorHelper, DataReceiver receiver, boolean nonISLogDB,
         IBISPropertyHandler dbPropertyHandler, String table, Map<String, List<String>> requestDocuments,
         Long rowsLimit) {
      _communicator = communicator;
      _id = id;
      _columnTypes = columnTypes;
      _chainSize = chainSize;
      _chainQuantity = chainQuantity;
      _chains = new ArrayList<SoftReference<MonitorDataChain>>();
      _monitorHelper = monitorHelper;
      _receiver = receiver;
      this.nonISLogDB = nonISLogDB;
      this.dbPropertyHandler = dbPropertyHandler;
      this.table = table;
      this.requestDocuments = requestDocuments;
      this.rowsLimit = rowsLimit;
      // Runs after _chainSize is assigned, because ensureChainSize divides by it.
      setSize(rowSize);
   }

   public void setSize(int size) {
      _size = size;
      ensureChainSize(_size);
   }

   public int getSize() {
      return _size;
   }
   
   /**
    * ArrayList.set needs an existing element at the index, and ensureCapacity adds none, so the
    * loop appends null slots. Slots are only ever added here, never removed when the size shrinks.
    */
   private void ensureChainSize(int size) {
      int chainsNeeded = (size / _chainSize) + 1;
      
      _chains.ensureCapacity(chainsNeeded);
      if(chainsNeeded >= _chains.size()) {
         for(int i = _chains.size(); i <= size; i++) {
            _chains.add(null);
         }
      }
      
   }

   public boolean isNonISLogDB() {
      return nonISLogDB;
   }

   public IBISPropertyHandler getDbPropertyHandler() {
      return dbPropertyHandler;
   }

   public String getTable() {
      return table;
   }

   public Map<String, List<String>> getRequestDocuments() {
      return requestDocuments;
   }

   public Long getRowsLimit() {
      return rowsLimit;
   }

   public Object getValueAt(int rowIndex, int columnIndex) throws VelnonexException {
      try {
         // Example: with _chainSize 100, row 250 falls in chain 2, which starts at row 200.
         int chainIndex = rowIndex / _chainSize;
         SoftReference<MonitorDataChain> softReference = _chains.get(chainIndex);
         MonitorDataChain chain;
         // A null slot means the chain was never loaded or was evicted; a reference with a null
         // referent means the garbage collector reclaimed it. Both cases rebuild the chain.
         if(softReference != null && softReference.get() != null) {
            chain = softReference.get();
         } else {
            int start = chainIndex * _chainSize;
            int thisChainSize = _chainSize;
            // The last chain may be partial: with _size 230 and start 200, it covers 30 rows.
            if(_size - start < _chainSize) {
               thisChainSize = _size - start;
            }

            if(Tracer.isDebugEnabled()) {
               Tracer.debug(ROW_COUNT_MANAGE_DEBUG_PREFIX + "size:" + _size + " start:" + start);
            }
            
            // The constructor starts the fetch; in threaded mode, the new chain returns null from
            // getValueAt until its rows arrive.
            chain = new MonitorDataChain(_communicator, _id, start, thisChainSize, _columnTypes, _monitorHelper,
                  _receiver, this);
            
            _chains.set(chainIndex, new SoftReference<MonitorDataChain>(chain));
            
            // swap out as needed
            if (_queue.size() == _chainQuantity) {
               // Eviction drops the chain at the end opposite the scroll direction. With
               // _chainQuantity 3 and chains 0, 1, 2 loaded in order, the queue is [2, 1, 0].
               // Loading 3 evicts 0 and gives [3, 2, 1]; jumping back to 0 evicts 3 and gives [2,
               // 1, 0].
               int index;
               // get the lowest priority
               // if we are adding a lower prio
               if (chainIndex < _lastAdded) {
                  // remove first
                  index = _queue.removeFirst().intValue();
               } else {
                  // remove last
                  index = _queue.removeLast().intValue();
               }
               // Only the slot is cleared, so the evicted chain is rebuilt on its next access.
               _chains.set(index, null);
            }
            
            // A downward move adds at the front and an upward move adds at the back. The newest
            // chain therefore sits at the end that the next eviction in the same direction leaves
            // alone.
            if (chainIndex < _lastAdded) {
               _queue.addLast(new Integer(chainIndex));
            } else {
               _queue.addFirst(new Integer(chainIndex));
            }
            // Sets the reference point for the next direction check; an equal index counts as
            // moving down.
            _lastAdded = chainIndex;
         }
         // The row index stays global here; the chain subtracts its own start.
         return chain.getValueAt(rowIndex, columnIndex);
      } catch (ArrayIndexOutOfBoundsException ex) {
         // this is thrown when the table is resized, but the buffer
         // still contains the old size of the elements
         // workaround: return the empty string and shrink the table size
         if(columnIndex == 0) {
            // Only column 0 decrements, so one missing row is not subtracted once per column.
            _size--;
         }
         return "";
      }
   }

}
