/*
 * Runs script snippets in BSF languages against the form's named Swing components. addComponents
 * declares each named component as a bean in one shared BSFManager, so scripts can refer to it by
 * name. executeScript loads the engine for a language on first use, caches it and runs the script.
 * Components should be declared before scripts that use them run, and terminate shuts down the
 * manager.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

public class XulBsf
{

	public static final String JAVASCRIPT = "javascript";
	public static final String BEANSHELL = "beanshell";
	public static final String JYTHON = "jython";
	public static final String GROOVY = "groovy";

	private BSFManager _bsfManager;
	/**
	 * Engines keyed by language name, so each language is loaded once per instance.
	 */
	private HashMap _engines;

	public XulBsf()
	{
		_bsfManager = new BSFManager();
		_engines = new HashMap();
	}

	private BSFEngine addLanguage(String language)
	{
		if (GROOVY.equals(language))
		{
			// is groovy?
			if (BSFManager.isLanguageRegistered(GROOVY) == false)
			{
				// groovy is not registered with BSF by default
				BSFManager.registerScriptingEngine(GROOVY, "org.codehaus.groovy.bsf.GroovyEngine", new String[] {GROOVY, "gy"} );
			}
		}
		// add the language
		try
		{
			BSFEngine bsfEngine = _bsfManager.loadScriptingEngine(language);
			_engines.put(language, bsfEngine);
			return bsfEngine;
		}
		catch (BSFException e)
		{
			// Thrown outside executeScript's try block, so an unsupported language reaches the
			// caller instead of the error dialog.
			throw new RuntimeException("Language " + language + " is not supported!");
		}
	}

	public void addComponents(ComponentFactory componentFactory)
	{
		try
		{
			// bind all components to the BSF Context
			HashMap components = componentFactory.getNamedComponents();
			for (Iterator i = componentFactory.getNamedComponents().keySet().iterator(); i.hasNext() ;)
			{
				String componentName = (String) i.next();
				JComponent component = (JComponent) components.get(componentName);
				_bsfManager.declareBean(componentName, component, component.getClass());
			}
		}
		catch (BSFException e)
		{
			IBISMessage.getInstance().showError(e);
		}
	}

	public void executeScript (String script, String language)
	{
		BSFEngine bsfEngine = (BSFEngine) _engines.get(language);
		if (bsfEngine == null)
			bsfEngine = addLanguage(language);
		if (bsfEngine != null) {
			try
			{
				// Script errors are shown to the user and not rethrown.
				bsfEngine.exec("internal", -1, -1, script);
			}
			catch (Throwable e)
			{
				IBISMessage.getInstance().showError(e);
			}
		}
	}

	public void terminate()
	{
		_bsfManager.terminate();
	}
}
