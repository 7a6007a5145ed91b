package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XsltErrorDisplayCheck;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Frame;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.tree.TreePath;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.InvalidXPathException;
import org.dom4j.io.SAXContentHandler;

/**
 * {@link AbstractXsltDebugger} gives a place to run the xslt transformation.
 * 
 */
public abstract class AbstractXsltDebugger implements XsltDebugger {

	/** Class spez. static {@link IBISTracer}. */
	private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractXsltDebugger.class);
	/**
	 * Optional property name to give the factory another implementation. The
	 * name of the property holds the registered factory class name as value.
	 */
	public static final String PROPERTY_NAME_TRANSFORMER = "xslt.transformer";
	/**
	 * When false, an interrupt during sleep() aborts the run with TransformerStopException; when
	 * true it only cuts the pause short.
	 */
	protected boolean _isDebug = false;
	/**
	 * Pause in milliseconds passed to Thread.sleep by sleep(). Long.MAX_VALUE also makes
	 * doMarkXPath refresh the result panel and select the current nodes.
	 */
	protected long _debugMarker;
	protected int _lastOutputPosition;
	protected XmlPanelWithVariables _sourceXmlPanel;
	protected XmlPanelWithVariables _resultPanel;
	protected XsltPanel _scriptXmlPanel;
	protected String _scriptPath;
	protected String _sourcePath;
	private final XsltTransformer _xsltTransformer = new XsltTransformer();
	private final EventListenerList _transformationListeners = new EventListenerList();
	protected Properties _properties;
	protected SAXContentHandler _contentHandler;
	protected ByteArrayOutputStream _explainOutput;
	protected String _verboseOutput = "";
	protected long _executionTime;
	/**
	 * Script nodes hit during a run, keyed by path. doCalcExecutionTime merges their times and
	 * then empties this map together with _commandExecutionTimes.
	 */
	protected HashMap<String, XmlTreeNode> _executedNodes = new HashMap<String, XmlTreeNode>();
	protected CommandExecutionTimes _commandExecutionTimes = new CommandExecutionTimes();

	/**
	 * The test execution is running.
	 */
	protected boolean myTestExecutionIsRunning = false;

	/**
	 * The test execution has been canceled manually.
	 */
	protected boolean myTestExecutionManuallyCanceled = false;
	/**
	 * Per-instance monitor that TestXSLTThread.run holds for the whole transformation, so two runs
	 * of the same debugger never overlap.
	 */
	private Object showProgress = new Object();

	/** Number format used to display execution times. */
	private static final NumberFormat __numberFormat = NumberFormat.getInstance();
	static {
		// Times up to 10 ms are shown with at most three fraction digits in the default locale,
		// e.g. 2.5 or 0.123.
		__numberFormat.setMaximumFractionDigits(3);
	}

	/** @see XsltDebugger#setXsltProperties(Properties) */
	@Override
	public void setXsltProperties(Properties properties) {
		_properties = properties;
	}// end method

	@Override
	public void addTransformationListener(XsltTransformationListener listener) {
		_transformationListeners.add(XsltTransformationListener.class, listener);
	}

	@Override
	public void removeTransformationChangeListener(XsltTransformationListener listener) {
		_transformationListeners.remove(XsltTransformationListener.class, listener);
	}

	/**
	 * {@link TreeNodeTail} holds the add info to the {@link XmlTreeNode} used
	 * to visualize the xslt execution time in the script panel.
	 */
	static class TreeNodeTail {
		/** The counter value. */
		public int counter = 0;
		/** The nanoseconds the node needs to execute. */
		public long time = 0;
		/** How much of the whole time the node is executed in percent. */
		public int percent = 0;

		/** Creates a String representing the node value. */
		@Override
		public String toString() {
			// Example: counter 3 and time 2500000 ns give "  3x, 2.5 millis, 40%" in an English
			// locale; with time 0 only "  3x" is shown.
			StringBuilder buffer = new StringBuilder("  ").append(counter).append('x');
			if (time > 0) {
				buffer.append(", ");
				double millis = ((double) time) / 1000000;
				// Above 10 ms the fraction is cut off, so 12345678 ns shows as 12.
				if (millis > 10) {
					buffer.append((long) millis);
				}// fi
				else {
					buffer.append(__numberFormat.format(millis));
				}// else
				buffer.append(" millis, ").append(percent).append('%');
			}// fi
			return buffer.toString();
		}// end method toString()
	}// end class TreeNodeTail

	/**
	 * Helper class to record the moment a command execution starts and stops.
	 */
	static class CommandExecutionTimes {

		/**
		 * Start nanoTime per command object; entries stay until clear().
		 */
		private final HashMap<Object, Long> _onWork = new HashMap<Object, Long>();
		/**
		 * Summed nanoseconds per script path, so a template run three times for 2 ms each holds
		 * 6000000.
		 */
		private final HashMap<String, Long> _timePerPath = new HashMap<String, Long>();
		private final HashMap<Object, String> _pathForObject = new HashMap<Object, String>();

		/**
		 * Records the event when a part of command starts.
		 * 
		 * @param command
		 *            the command whose execution starts.
		 * @param path
		 *            the path to the XmlTreeNode (in the script panel) that
		 *            created this command.
		 */
		public void setStart(Object command, String path) {
			// Starting the same command again replaces its start time and path.
			_onWork.put(command, System.nanoTime());
			_pathForObject.put(command, path);
		}// end method

		/**
		 * Records the event when a part of command ends.
		 * 
		 * @param command
		 *            the command whose execution ends.
		 */
		public void setStop(Object command) {
			Long onwork = _onWork.get(command);
			// A stop without a matching start is ignored, and a path seen for the first time
			// starts from zero.
			if (onwork != null) {
				long commandTime = System.nanoTime() - onwork;
				String path = _pathForObject.get(command);
				Long fullCommandTime = _timePerPath.get(path);
				if (fullCommandTime == null) {
					fullCommandTime = 0L;
				}// fi
				fullCommandTime += commandTime;
				_timePerPath.put(path, fullCommandTime);
			}// fi

		}// end method

		/**
		 * Clears the internal stored values.
		 */
		public void clear() {
			_onWork.clear();
			_timePerPath.clear();
			_pathForObject.clear();
		}// end method

		/**
		 * Gives the accumulated time in nanoseconds used by the command on the
		 * given path.
		 * 
		 * @param path
		 *            that represents the script XmlTreeNode which command has
		 *            to be treated.
		 * @return the accumulated time in nanoseconds or <code>null</code>if
		 *         the path is not found.
		 */
		public Long getTimePerPath(String path) {
			return _timePerPath.get(path);
		}// end method
	}// end class CommandExecutionTimes

	/**
	 * Switches the script panel to the mapper view and the source and result
	 * panels to the tree view.
	 */
	protected void initView() {
		try {
			// Must be called off the event dispatch thread: invokeAndWait throws an Error there,
			// which this catch does not handle.
			SwingUtilities.invokeAndWait(() -> {
				_lastOutputPosition  = 0;
				if (_scriptXmlPanel.getView() != "mapper") {
					_scriptXmlPanel.setView("mapper");
				}// fi

				if (_sourceXmlPanel.getXmlPanel().getView() != "tree") {
					_sourceXmlPanel.getXmlPanel().setView("tree");
				}// fi

				if (_resultPanel.getXmlPanel().getView() != "tree") {
					_resultPanel.getXmlPanel().setView("tree");
				}// fi
			});
		}// end try
		catch (Exception e) {
			trace(e);
		}// end catch
	}// end method

	/**
	 * @see com.velnonex.ibis.configuration.xslt.XsltDebugger#transformUI()
	 */
	@Override
	public void transformUI() {
		// Counters are reset on the calling thread before the worker starts, so the run counts
		// from zero.
		_scriptXmlPanel.getMapperComponent().getXmlTree().resetCounter();
		_sourceXmlPanel.getXmlPanel().getTreeComponent().resetCounter();
		// Runs transform() on a worker thread; transform() waits on the progress dialog and reads
		// its result.
		new SwingWorker(true) {

			@Override
			public Object construct() {
				AbstractXsltDebugger.this.transform();
				return null;
			}// end method construct()
		}.start();
	}// end method

	/**
	 * @see com.velnonex.ibis.configuration.xslt.XsltDebugger#transformUI(Frame)
	 */
	@Override
	public void transformUI(Frame parentComponent) {
		_scriptXmlPanel.getMapperComponent().getXmlTree().resetCounter();
		_sourceXmlPanel.getXmlPanel().getTreeComponent().resetCounter();
		new SwingWorker(true) {

			@Override
			public Object construct() {
				AbstractXsltDebugger.this.transform(parentComponent);
				return null;
			}// end method construct()
		}.start();
	}// end method

	/**
	 * Return the translation of the string that depends on the default locale.
	 * 
	 * @param keyString
	 *            the string to be translated.
	 * @return translated string value used by locale.
	 */
	public static String getLangString(String keyString) {
		return IBISConfigurationSuite.getLangString(keyString);
	}// end getLangString

	/**
	 * Return the dialog position for the test connection.
	 * 
	 * @return the position where to display the the test connection dialogue.
	 */
	protected static Point getTestDialogPosition() {
		Point dialogPosition = BasePanel.myIBISConfigurationSuite.getMainPosition();
		// The dialog is placed 200 pixels right of and below the main position.
		dialogPosition.translate(200, 200);
		return dialogPosition;
	}// end method

	/**
	 * @see com.velnonex.ibis.configuration.xslt.XsltDebugger#transform()
	 */
	@Override
	public void transform() {

		// enable the display of xslt errors
		XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);

		TestXSLTThread testWorkerThread = new TestXSLTThread(_scriptXmlPanel, _xsltTransformer, _sourceXmlPanel,
				_resultPanel, _scriptPath, _sourcePath);

		XSLTTestExecutionWaitDialog progressDialog = new XSLTTestExecutionWaitDialog(
				BasePanel.myIBISConfigurationSuite.getParentFrame(), testWorkerThread);

		//set up the XSLTTestExecutionWaitDialog
		progressDialog.setWorkerName(getLangString("CancelWindow.execute"));
		progressDialog.setWorkerInfo(getLangString("CancelWindow.XsltRun") + " . . .             ");
		progressDialog.setCancelable(true);
		progressDialog.setDisplayError(false);
		progressDialog.setLocation(getTestDialogPosition());

		//show the Progress Dialog
		progressDialog.show();

		// check if the process has been canceled
		if (progressDialog.isCanceled()) {
			this.myTestExecutionManuallyCanceled = true;
			try {
				// The interrupt ends a pending sleep(); outside debug mode that aborts the
				// transformation with TransformerStopException.
				testWorkerThread.interrupt();
			}// end try
			catch (Exception e) {
				TRACER.debugf("Worker Thread has been interrupt due to cancel.");
			}// end catch
		}// end if
		else {
			this.myTestExecutionManuallyCanceled = false;
			if (testWorkerThread.exceptionOccured()) {
				Exception ex = testWorkerThread.getException();
				TRACER.debugf("Exception Occurred in Worker Thread.", ex);
			} // end if
		}// end else
	}// end method transform

	/**
	 * @see com.velnonex.ibis.configuration.xslt.XsltDebugger#transform(Frame)
	 */
	@Override
	public void transform(Frame parentComponent) {

		// enable the display of xslt errors
		XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);

		TestXSLTThread testWorkerThread = new TestXSLTThread(_scriptXmlPanel, _xsltTransformer, _sourceXmlPanel,
				_resultPanel, _scriptPath, _sourcePath);

		// Same steps as transform(), except that the dialog is owned by the given frame.
		XSLTTestExecutionWaitDialog progressDialog = new XSLTTestExecutionWaitDialog(parentComponent, testWorkerThread);

		//set up the XSLTTestExecutionWaitDialog
		progressDialog.setWorkerName(getLangString("CancelWindow.execute"));
		progressDialog.setWorkerInfo(getLangString("CancelWindow.XsltRun") + " . . .             ");
		progressDialog.setCancelable(true);
		progressDialog.setDisplayError(false);
		progressDialog.setLocation(getTestDialogPosition());

		//show the Progress Dialog
		progressDialog.show();

		// check if the process has been canceled
		if (progressDialog.isCanceled()) {
			this.myTestExecutionManuallyCanceled = true;
			try {
				testWorkerThread.interrupt();
			}// end try
			catch (Exception e) {
				TRACER.debugf("Worker Thread has been interrupt due to cancel.");
			}// end catch
		}// end if
		else {
			this.myTestExecutionManuallyCanceled = false;
			if (testWorkerThread.exceptionOccured()) {
				Exception ex = testWorkerThread.getException();
				TRACER.debugf("Exception Occurred in Worker Thread.", ex);
			} // end if
		}// end else
	}// end method transform

	/**
	 * Explain document contains the transformation process of the
	 * document.
	 * 
	 * @return explainDocument created in process of transforming or
	 *         <code>null</code>
	 */
	Document getExplain() {
		Document result = null;
		try {
			if (_explainOutput != null) {
				// Any parse failure returns null, the same as when no explain output was captured.
				result = XmlUtil.getDocument(_explainOutput.toByteArray());
			}// fi
		}// end try
		catch (Exception e) {
		}// end catch
		return result;
	}// end method

	/** Get some values for the transformation factory. */
	protected TransformerFactory getFactory(String transformerFactory, Properties properties) {
		TransformerFactory factory;
		try {
			// The enterprise name and the legacy processor names are served by XsltUtil instead of
			// being loaded by class name.
			if ("com.saxonica.config.EnterpriseTransformerFactory".equals(transformerFactory)
					|| XsltTransformer.isLegacyProcessor(transformerFactory)) {
				factory = XsltUtil.getEnterpriseTransformerFactory();
			}// fi
			else {
				factory = (TransformerFactory) Class.forName(transformerFactory).newInstance();
			}// else
		}// end try
		catch (Exception e) {
			// An unknown class name, a failed instantiation or a wrong type all fall back to the
			// default factory.
			factory = XMLProcessorUtil.getTransformerFactory();
		}// end catch

		if (properties != null) {
			for (Enumeration<?> e = properties.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				// Only keys with the prefix plus a dot are passed on, e.g.
				// xslt.transformer.foo=TRUE sets attribute foo to Boolean.TRUE. The bare
				// xslt.transformer key names the factory and is never an attribute.
				if (name.startsWith(PROPERTY_NAME_TRANSFORMER + '.')) {
					String attribute = name.substring(PROPERTY_NAME_TRANSFORMER.length() + 1);
					Object attributeValue = properties.getProperty(name);
					if ("true".equalsIgnoreCase(attributeValue.toString())) {
						attributeValue = Boolean.TRUE;
					}// fi
					else if ("false".equalsIgnoreCase(attributeValue.toString())) {
						attributeValue = Boolean.FALSE;
					}// fi
					// Values other than true or false stay Strings.
					// TransformerFactory.setAttribute throws IllegalArgumentException for
					// unsupported attributes, and that is not caught here.
					factory.setAttribute(attribute, attributeValue);
				}// fi
			}// for
		}// fi
		return factory;
	}// end method

	/**
	 * Creates a new instance.
	 * 
	 * @param sourceXmlPanel
	 * @param scriptXmlPanel
	 * @param resultPanel
	 */
	public AbstractXsltDebugger(XmlPanelWithVariables sourceXmlPanel, XsltPanel scriptXmlPanel, XmlPanelWithVariables resultPanel) {
		_sourceXmlPanel = sourceXmlPanel;
		_scriptXmlPanel = scriptXmlPanel;
		_resultPanel = resultPanel;
	}// end method

	/**
	 * Output result.
	 */
	protected void resultOutput() {
		// invokeAndWait cannot be called on the event dispatch thread, hence the direct call
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			doResultOutput();
		}//fi
		else {
			try {
				SwingUtilities.invokeAndWait(this::doResultOutput);
			}//end try
			catch (Exception e) {
				trace(e);
			}//end catch
		}//else
	}//end method

	/**
	 * Do the output in the debugger result panel.
	 */
	protected void doResultOutput() {
		//update the result panel with the currently executed part of the sheet
		SwingUtilities.invokeLater(() -> {
			// The update is always deferred with invokeLater, even on the event dispatch thread,
			// so it runs after the current event; callers that wait only wait for it to be queued.
			_resultPanel.getXmlPanel().setDocument(_contentHandler.getDocument());
			XmlTree tree = _resultPanel.getXmlPanel().getTreeComponent();
			tree.expandAll();
			// Scrolls to the last row so the most recently written output stays visible.
			tree.scrollRowToVisible(tree.getRowCount() - 1);
		});
	}//end method

	/**
	 * rethrow a throwable to cut the call stack
	 * @param t
	 * 
	 */
	private void trace(Throwable t) {
		// Logs and then rethrows unchecked, so every caller's catch block ends by throwing a
		// RuntimeException.
		XsltTransformer.TRACER.debug(AbstractXsltDebugger.class.getSimpleName(), t);
		throw new RuntimeException(t);
	}//end method

	/**
	 * mark the relevant elements if this is a new command
	 * 
	 * @param scriptTree
	 * 
	 * @param scriptPath
	 * 
	 * @param sourceTree
	 * 
	 * @param sourcePath
	 * 
	 */
	protected void markXPath(XmlTree scriptTree, String scriptPath, XmlTree sourceTree, String sourcePath) {
		// Same thread rule as resultOutput: wait on the event dispatch thread from elsewhere, call
		// directly when already on it.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					doMarkXPath(scriptTree, scriptPath, sourceTree, sourcePath);
				});
			}// end try
			catch (InterruptedException e) {
				trace(e.getCause());
			}// end catch
			catch (InvocationTargetException e) {
				trace(e.getCause());
			}// end catch
		}// fi
		else {
			doMarkXPath(scriptTree, scriptPath, sourceTree, sourcePath);
		}//else
	}//end method

	/**
	 * Do mark the relevant elements if this is a new command.
	 * 
	 * @param scriptTree
	 * @param scriptPath
	 * @param sourceTree
	 * @param sourcePath
	 */
	protected void doMarkXPath(XmlTree scriptTree, String scriptPath, XmlTree sourceTree, String sourcePath) {
		// Only the first match is used, and a node with an empty label is skipped entirely.
		TreePath[] selectedScriptPaths = scriptTree.searchXPath(null, scriptPath, true);
		if (selectedScriptPaths.length > 0 && !selectedScriptPaths[0].getLastPathComponent().toString().isEmpty()) {
			//increment counter on script panel for all commands
			XmlTreeNode scriptNode = (XmlTreeNode) selectedScriptPaths[0].getLastPathComponent();
			incrementCounter(scriptNode);

			//increment the counter on the source panel for xsl commands
			TreePath[] selectedSourcePaths = null;
			// An invalid source XPath leaves selectedSourcePaths null, so only the script counter
			// moves.
			try {
				selectedSourcePaths =
							sourceTree.searchXPath(null, sourcePath, true);
			}// end try
			catch (InvalidXPathException e1) {
			}//end catch
			if (selectedSourcePaths != null
					&& selectedSourcePaths.length > 0
					&& !selectedSourcePaths[0].getLastPathComponent().toString().isEmpty()) {
				XmlTreeNode sourceNode = (XmlTreeNode) selectedSourcePaths[0].getLastPathComponent();
				// The source counter grows only when the script node is in the XSL namespace.
				if (XsltUtil.isXslNamespace(scriptNode.getXmlNode())) {
					incrementCounter(sourceNode);
				}// fi
			}// fi

			// Refresh and selection happen only when _debugMarker is Long.MAX_VALUE; other runs
			// update counters without redrawing the result.
			if (_debugMarker == Long.MAX_VALUE) {
				resultOutput();

				if (selectedSourcePaths != null && selectedSourcePaths.length > 0) {
					sourceTree.selectAndScrollTo(selectedSourcePaths[0]); 
				}// fi
				if (selectedScriptPaths.length > 0) {
					scriptTree.selectAndScrollTo(selectedScriptPaths[0]);
				}// fi
			}// fi
		}// fi
	}// end method

	private void incrementCounter(XmlTreeNode node) {
		// Tails are created lazily, so a node that never executed keeps a null tail.
		TreeNodeTail tail = (TreeNodeTail) node.getTail();
		if (tail == null) {
			node.setTail(tail = new TreeNodeTail());
		}// fi
		tail.counter++;
	}// end method

	/**
	 * Dialog showing the progress of the xslt test execution.
	 */
	private class XSLTTestExecutionWaitDialog extends WorkerDialog {
		/**
		 * @param owner
		 * @param worker
		 */
		public XSLTTestExecutionWaitDialog(Frame owner, IBISWorkerThread worker) {
			super(owner, worker, true);
		}// end constructor

		/**
		 * Cancel the Dialog, waiting until the test execution has stopped.
		 */
		@Override
		public void dispose() {
			// Sets the flag first, then polls every second until the worker clears
			// myTestExecutionIsRunning; only after that is the dialog closed. An interrupt is
			// logged and the loop keeps waiting.
			AbstractXsltDebugger.this.myTestExecutionManuallyCanceled = true;
			Object synchronizedObject = new Object();
			while (AbstractXsltDebugger.this.myTestExecutionIsRunning == true) {
				synchronized (synchronizedObject) {
					try {
						synchronizedObject.wait(1000);
					}// end try
					catch (InterruptedException e) {
						TRACER.errorf(" Stop process immediately failed");
					}// end catch
				}// end synchronized (synchronizedObject)
			}// end while (myTestExecutionIsRunning == true)
			super.dispose();
		}// end method dispose
	}// end class XSLTTestExecutionWaitDialog

	/**
	 * Helper method to save the calculated time of execution of the commands.
	 * They are organized per script XmlTreeNode shown in the panel.
	 */
	private void doCalcExecutionTime() {
		// Only nodes whose path has a recorded time get a tail update.
		for (Map.Entry<String, XmlTreeNode> entry : _executedNodes.entrySet()) {
			Long time = _commandExecutionTimes.getTimePerPath(entry.getKey());
			if (time != null) {
				XmlTreeNode node = entry.getValue();
				//add the counter by created command
				TreeNodeTail tail = (TreeNodeTail) node.getTail();
				if (tail == null) {
					node.setTail(tail = new TreeNodeTail());
				}// fi
				// Time accumulates over runs, while percent reflects only this run, e.g. 3 ms of a
				// 12 ms run gives 25.
				tail.time += time;
				// With _executionTime 0 the double division yields Infinity, and the cast gives
				// Integer.MAX_VALUE; a time of 0 then yields NaN, which casts to 0.
				tail.percent = (int) (time * 100.0 / _executionTime);
				// nodeChanged repaints the tail and must run on the event dispatch thread, which
				// calcExecutionTime ensures.
				_scriptXmlPanel.getMapperComponent().getXmlTree().getTreeModel().nodeChanged(node);
			}// fi
		}// for
		_executedNodes.clear();
		_commandExecutionTimes.clear();
	}// end method

	/**
	 * Helper method to save the calculated time of execution of the commands.
	 * They are organized per script XmlTreeNode shown in the panel.
	 * 
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 */
	private void calcExecutionTime() throws InvocationTargetException, InterruptedException {
		if (SwingUtilities.isEventDispatchThread()) {
			doCalcExecutionTime();
		}//fi
		else {
			SwingUtilities.invokeAndWait(this::doCalcExecutionTime);
		}//else
	}// end method

	/**
	 * Sleep.
	 */
	protected void sleep() {
		try {
			// Blocks for _debugMarker milliseconds; Long.MAX_VALUE waits until an interrupt.
			Thread.sleep(_debugMarker);
		}// end try
		catch (InterruptedException e) {
			// In debug mode an interrupt only ends the pause and the transformation continues.
			if (!_isDebug) {
				throw new TransformerStopException(Thread.currentThread());
			}// fi
		}// end catch
	}// end method

	/**
	 * Thread to test Xslt Panel.
	 */
	protected class TestXSLTThread extends IBISWorkerThread {

		private XsltPanel scriptXmlPanelT;
		private XsltTransformer xsltTransformerT;
		private XmlPanelWithVariables sourceXmlPanelT;
		private XmlPanelWithVariables resultPanelT;
		private String scriptPathT;
		private String sourcePathT;

		/**
		 * Set up values for the worker thread.
		 */
		public TestXSLTThread(XsltPanel scriptXmlPanel, XsltTransformer xsltTransformer, XmlPanelWithVariables sourceXmlPanel,
				XmlPanelWithVariables resultPanel, String scriptPath, String sourcePath) {
			this.scriptXmlPanelT = scriptXmlPanel;
			this.xsltTransformerT = xsltTransformer;
			this.sourceXmlPanelT = sourceXmlPanel;
			this.resultPanelT = resultPanel;
			this.scriptPathT = scriptPath;
			this.sourcePathT = sourcePath;
		}// end constructor

		/**
		 * test the current Xslt.
		 */
		private void xsltTransform(XsltPanel scriptXmlPanelT, XsltTransformer xsltTransformerT, XmlPanelWithVariables sourceXmlPanelT,
				XmlPanelWithVariables resultPanelT, String scriptPathT, String sourcePathT) {

			Document scriptDocument = scriptXmlPanelT.getDocument();
			// Without a script document nothing runs and no completion event is fired.
			if (scriptDocument == null) {
				// no script document loaded
				return;
			}// fi

			//get the forwarded error messages
			ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			PrintStream original = System.err;
			// System.err is process-wide, so output from other threads during the run is captured
			// too; the finally block restores it.
			System.setErr(new PrintStream(errorStream));
			try {
				// The start event carries the previous run's duration.
				fireTransformation(new XsltDebuggerEvent(xsltTransformerT.getLastDuration()));
				xsltTransformerT.transform(getTransformerFactory(), scriptDocument, sourceXmlPanelT, AbstractXsltDebugger.this,
						resultPanelT);
				// Execution times are merged only after a transform that did not throw.
				calcExecutionTime();
			}// end try
			catch (TransformerException e) {
				XsltTransformer.TRACER.log(e);
				try {
					//search the xpath to select
					scriptXmlPanelT.getMapperComponent().getXmlTree().searchXPath(null, scriptPathT, true);
				}// end try
				catch (Exception e1) {
				}// end catch
				try {
					//search the xpath to select
					sourceXmlPanelT.getXmlPanel().getTreeComponent().searchXPath(null, sourcePathT, true);
				}// end try
				catch (Exception e1) {
				}// end catch

				// When there is an xslt transform exception but not a user initiated stop
				if (e.getCause() instanceof TransformerStopException) {
					// do nothing, its just a manual debug session stop
				}// fi
				else {
					//display the error message dialog
					TransformerException adaptedException = e;
					String errorStreamString = errorStream.toString();
					// An error raised through ErrorFromMiscThrowVelnonexException is unwrapped so
					// the dialog shows the nested key and short message.
					if (e.getCause() instanceof VelnonexException) {
						if (((VelnonexException) e.getCause()).getErrorKey().equals("ErrorFromMiscThrowVelnonexException")) {
							if (((VelnonexException) e.getCause()).getNestedException() instanceof VelnonexException) {
								VelnonexException exceptionFromMiscThrowVelnonexEx = (VelnonexException) ((VelnonexException) e.getCause())
										.getNestedException();
								String errorMsg = exceptionFromMiscThrowVelnonexEx.getErrorKey() + ": "
										+ exceptionFromMiscThrowVelnonexEx.getShortMessage();
								adaptedException = new TransformerException(errorMsg, e.getLocator());
								// The nested message replaces the captured stderr text.
								errorStreamString = "";
							}// fi
						}// fi
					}// fi
					IBISMessage.getInstance().showError(null, BasePanel.getLangString("XsltErrorInScrip"),
							adaptedException.getMessageAndLocation() + "\n\n" + errorStreamString);
				}// end else
			}// end catch
			catch (TransformerStopException e) {
			}// end catch
			catch (InterruptedException e) {
				TRACER.debugf("XSLT Transform has been interrupted or process has been cancelled manually.");
			}// end catch
			catch (Error | Exception t) {
				//log the error message and display in the information dialog
				XsltTransformer.TRACER.log(t);
				IBISMessage.getInstance().showError(null, BasePanel.getLangString("XsltErrorInScrip"),
						t.toString() + "\n\n" + errorStream.toString());
			}// end catch
			finally {
				System.setErr(original);
			}// end finally
			// The completion event is fired after every handled outcome, whether it succeeded,
			// failed or was stopped.
			fireTransformation(new XsltDebuggerEvent(xsltTransformerT.getLastDuration(), xsltTransformerT.getSize(), true));
		}// end method xsltTransform

		private void fireTransformation(XsltDebuggerEvent event) {
			// The list is read now on the worker thread. It alternates class and listener entries,
			// and the isInstance filter keeps only the listeners.
			Object[] listeners = _transformationListeners.getListenerList();
			SwingUtilities.invokeLater(() -> {
				Arrays.stream(listeners).filter(XsltTransformationListener.class::isInstance).forEach(
						listener -> ((XsltTransformationListener) listener).transformationEventOccured(event));
			});
		}//end method

		/**
		 * Runs the transformation unless an exception has already been recorded.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The check and the run happen under the monitor, so a recorded exception blocks any
			// later run of this thread object.
			synchronized (showProgress) {
				if (!exceptionOccured()) {
					myTestExecutionManuallyCanceled = false;
					try {
						xsltTransform(scriptXmlPanelT, xsltTransformerT, sourceXmlPanelT, resultPanelT, scriptPathT, sourcePathT);
						// notify is legal here because the monitor is held.
						myTestExecutionIsRunning = false;
						//wake up a thread waiting for the run to finish
						showProgress.notify();
					}// end try
					catch (OutOfMemoryError ex) {
						TRACER.debugf("OutOfMemoryError exception caught ...");
						// OutOfMemoryError is recorded as an VelnonexException, so transform() can
						// log it through getException().
						setException(new VelnonexException("OutOfMemoryError"));
					}// end catch
					catch (Exception ex) {
						TRACER.debugf("Exception caught in testWorkflow ...", ex);
						setException(ex);
					}// end catch
					finally {
						myTestExecutionIsRunning = false;
					}// end finally
				}// end if (!exceptionOccured())
			}// end synchronized
		}// end method run
	}// end class TestXSLTThread

}//end class AbstractXsltDebugger
