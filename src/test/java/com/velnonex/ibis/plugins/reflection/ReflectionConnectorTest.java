/*
 * Tests four parts of the reflection plugin: running a reflection model through the connector,
 * searching a jar for the classes that implement an interface, turning text into a Byte, and the
 * result list of the search dialog. The class setup points the controller's root directory into a
 * JUnit temporary directory before the first test and clears it after the last one, so every test
 * shares that one throwaway root.
 */
package com.velnonex.ibis.plugins.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.plugins.reflection.search.interfaces.ISearch;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.search.SearchListPanel;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectionConnectorTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setRoot() {
		// Runs once, before any test, so every engine run below finds a root directory already
		// set.
		IBISController.setIBISRootDirectory(dir.resolve("ibis").toString());
	}

	@AfterAll
	static void unsetRoot() {
		// Undoes setRoot, so later test classes in the same JVM don't inherit this class's
		// temporary root.
		IBISController.unsetIBISRootDirectory();
	}

	/** The editor's server class: a model that builds a string in two calls gives the string. */
	@Test
	void runsTheReflectionModelOfTheInput() throws Exception {
		// The model creates a StringBuilder named sb, appends "one" and then ", two" through $sb,
		// and stores toString's result as s. It then asks for s as the result, so the expected
		// text is "one, two".
		String model = "<reflection>"
				+ "<object name=\"sb\" newInstance=\"true\"><java.lang.StringBuilder/></object>"
				+ "<append object=\"$sb\"><param type=\"java.lang.String\"><string>one</string></param></append>"
				+ "<append object=\"$sb\"><param type=\"java.lang.String\"><string>, two</string></param></append>"
				+ "<toString object=\"$sb\" result=\"s\"/>"
				+ "<result value-of=\"$s\"/>"
				+ "</reflection>";
		IBISPropertyHandler ph = new IBISPropertyHandler();
		// With results_only set, the output is expected to hold only the result element, which is
		// what the assertion below compares against.
		ph.setProperty("results_only", true);
		EngineRun r = EngineRun.run(ReflectionConnector.class, ph, model.getBytes(StandardCharsets.UTF_8));
		// The regex strips the XML declaration and the whitespace after it, so the comparison
		// doesn't depend on how the prolog is written.
		assertEquals("<reflection><result value-of=\"$s\"><string>one, two</string></result></reflection>",
				r.text().replaceAll("<\\?xml[^>]*>\\s*", "").trim());

		// An append with no object and no parameter can't be run. The run must fail with a
		// VelnonexException instead of returning an empty result. The same property handler is
		// reused here.
		assertThrows(VelnonexException.class, () -> EngineRun.run(ReflectionConnector.class, ph,
				"<reflection><append/></reflection>".getBytes(StandardCharsets.UTF_8)));
	}

	/** The editor's class search (reflection_class_list): the classes of a jar that implement an interface. */
	@Test
	void classSearchFindsTheImplementationsOfAnInterface() throws Exception {
		// Finds the jar that holds commons-collections' Closure through its code source, so the
		// search runs against a real jar on the test classpath.
		String jar = Path.of(org.apache.commons.collections.Closure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// The argument joins the jar path and the interface name in the form the search parses:
		// here one jar and one interface.
		Vector<String> found = ReflectionServerUtil.getServerClassFileList(jar + ";###org.apache.commons.collections.Closure;");
		// ChainedClosure implements Closure and must be found. ChainedTransformer comes from the
		// same package but is a Transformer, so it must be left out.
		assertTrue(found.contains("org.apache.commons.collections.functors.ChainedClosure"), found.toString());
		assertFalse(found.contains("org.apache.commons.collections.functors.ChainedTransformer"), found.toString());
	}

	/** A byte made from numeric text is that number, as an int made from it is. */
	@Test
	void byteFromNumericTextIsTheNumber() throws Exception {
		// assertEquals compares boxed objects, so the result must be a Byte equal to 12, not an
		// Integer.
		assertEquals((byte) 12, ReflectionUtil.createNewInstance(Byte.class, "12"));
	}

	/**
	 * The class search dialog's list: a late result selected, then a pattern typed that finds fewer
	 * classes; the selection that no longer has its row is gone, so the dialog asks for one again.
	 */
	@Test
	void narrowerSearchDropsASelectionPastItsResults() {
		// A fixed search over four class names. doSearch keeps, in list order, the names that
		// start with the pattern, and getResultList returns that same vector.
		ISearch search = new ISearch() {
			private final Vector<Object> found = new Vector<>();

			public void doSearch(String pattern) {
				// Clearing first makes each pattern's results replace the previous ones instead of
				// adding to them.
				found.clear();
				for (String name : new String[] { "java.lang.String", "java.lang.StringBuffer", "java.lang.StringBuilder", "java.lang.StringJoiner" }) {
					if (name.startsWith(pattern)) {
						found.add(name);
					}
				}
			}

			// Nothing runs in the background, so abort has nothing to stop.
			public void abortSearch() {
			}

			public Vector<Object> getResultList() {
				return found;
			}
		};
		// The panel is driven directly through its key listener, without showing a window.
		SearchListPanel panel = new SearchListPanel(search);
		JTextField pattern = (JTextField) panel.getSearchPatternComponent();
		// "java.lang.Str" matches all four names, which puts StringJoiner at index 3.
		pattern.setText("java.lang.Str");
		// Calling keyReleased by hand starts the search, just as typing would.
		panel.keyReleased(new KeyEvent(pattern, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_R, 'r'));
		panel.getResultList().setSelectedIndex(3);
		assertEquals("java.lang.StringJoiner", panel.getSelectedValue());

		// "java.lang.StringB" matches only StringBuffer and StringBuilder. That leaves two rows,
		// so the old index 3 no longer exists.
		pattern.setText("java.lang.StringB");
		panel.keyReleased(new KeyEvent(pattern, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'B'));
		assertEquals(2, panel.getResultList().getModel().getSize());
		// Both the value and the index must be cleared: null and -1.
		assertEquals(null, panel.getSelectedValue());
		assertEquals(-1, panel.getSelectedItem());
	}
}
