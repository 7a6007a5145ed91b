/*
 * Renders the current form task's result as HTML into the user's temporary directory and opens
 * that file in the browser. perform first builds a preview transformer and stops with an error
 * message if none is available. It then runs the XulCreator transformation and takes its XML
 * result from the result panel. That result is transformed to HTML, written to form.html, and the
 * browser application profile is started on the file.
 */
package com.velnonex.ibis.configuration.tasklist.actions;

import com.velnonex.ibis.configuration.form.XulCreator;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Optional;

import javax.swing.Icon;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.io.DocumentSource;

/**
 * Show the form output in the web browser.
 *
 */
public abstract class TaskShowFormPreviewInBrowserAction extends AbstractToolsetAction {

	private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf37e'), 16, 16);
	
	protected TaskShowFormPreviewInBrowserAction() {
		super(BasePanel.getLangString("FormPreviewHTML"), ICON);
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canUseAction()
	 */
	@Override
	public boolean canUseAction() {
		// Usable only for form or web application tasks, and only when the base conditions allow
		// it.
		return super.canUseAction() && isSuitableTask();
	}

	private boolean isSuitableTask() {
		TaskGeneratorModel model = getTaskGeneratorModel();
        return model.isFormTask() || model.isWebAppTask();
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
	    // An empty result means no client connection or a build failure that was already reported.
	    // The extra message tells the user why nothing opens.
	    Optional<Transformer> optionalTransformer = new PreviewTransformerBuilder(getXulCreator(), getTaskGeneratorModel()).build();
	    if (optionalTransformer.isEmpty()) {
	        IBISMessage.getInstance().showError(getXulCreator(), "Transformer not initialized!");
	        return;
	    }
	    
		try {
			String localeFilePath = getLocaleFilePath();
			String resultString = transformTaskContent(optionalTransformer.get(), localeFilePath);
			IBISFileHandler.writeStringToFile(localeFilePath, resultString);
			ApplicationProfileHelper.runProfileUI("Browser", new File(localeFilePath), true);
        } catch (UnsupportedEncodingException | TransformerException | MalformedURLException e1) {
        	IBISMessage.getInstance().showErrorStackTrace(e1);
        }
	}
	
	private String transformTaskContent(Transformer formToHtmlTransformer, String localeFilePath) throws TransformerException, UnsupportedEncodingException, MalformedURLException {
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(resultStream);
		// The file URL of form.html becomes the result's system id, so relative URIs in the output
		// resolve against that file's location.
		String systemId = new File(localeFilePath).toURI().toURL().toExternalForm();
		result.setSystemId(systemId);
		
		// Passing false refreshes the XulCreator's result, which the next line reads as a dom4j
		// Document of type text/xml.
		getXulCreator().transform(false, ComponentUtils.getTopParentFrame(getXulCreator()));
		Document taskResultXML = (Document) getXulCreator().getResultPanel().getData("text/xml");
		Source source = new DocumentSource(taskResultXML);
		// The action URL is the local file path of the generated page itself.
		formToHtmlTransformer.setParameter("actionURL", localeFilePath);
		// transform the task result into HTML
		formToHtmlTransformer.transform(source, result);
		// The bytes are decoded with the server encoding.
		return resultStream.toString(ServerConfiguration.getServerEncoding());
	}

	/**
	 * The path is made canonical when possible. If resolving it fails with an IOException, the
	 * absolute path is used instead.
	 */
	private String getLocaleFilePath() {
		String localeFilePath = WorkSpace.getDirectoryUserTmp() + "form.html";
		try {
			return new File(localeFilePath).getCanonicalPath();
		} catch (IOException e) {
			return new File(localeFilePath).getAbsolutePath();
		}
	}

	
	protected abstract TaskGeneratorModel getTaskGeneratorModel();
	
	protected abstract XulCreator getXulCreator();
}
