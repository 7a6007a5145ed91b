/*
 * Gathers the outcome of one configuration operation so that a caller can later place it into a
 * larger response document. It holds a copy of the request element, a list of copied content
 * elements, a success flag that starts true, and optional raw bytes. Errors come in through
 * setError, which clears the flag and stores an ErrorMessage element like any other content.
 * setResponseContent and setResponseRequest then attach the stored elements under parents that the
 * caller chooses.
 */
package com.velnonex.ibis.plugins.configuration.model;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates the response xml for the configuration handler module.<br/>
 * The response for a single {@link ISConfigurationProcessor#process()} is wrapped in a ISConfigurationResponse, 
 * which is added to the {@link ISConfigurationResponses} 
 * @see {@link ISConfigurationResponses}
 */
public class ISConfigurationResponse {

   
   private final List<Element> responseContent = new ArrayList<Element>();

   private final Element requestElement;

   private boolean isSuccess = true;
   
   private byte[] bytesToWrite = null;

   public ISConfigurationResponse(final Element request) {
      // The copy is detached from the caller's document, so it can later be added under another
      // parent.
      requestElement = request.createCopy();
   }

   public boolean hasResponseContent() {
      return !responseContent.isEmpty();
   }

   public void addResponseContent(final Document document) {
      if (document != null) {
         addResponseContent(document.getRootElement());
      }
   }

   public void addResponseContent(final Element content) {
      if (content != null) {
         // Copying detaches the element, because dom4j refuses to add an element that already has
         // a parent.
         responseContent.add(content.createCopy());
      }
   }

   public void setResponseContent(final Element parentElement) {
      for (final Element content : responseContent) {
         // The stored elements themselves are added, not copies, so after this call they belong to
         // parentElement.
         parentElement.add(content);
      }
   }
   
   public void setResponseRequest(final Element parentElement) {
      if (requestElement != null) {
         parentElement.add(requestElement);
      }
   }

   public void setError(Exception exception) {
      // Once cleared, the flag is never set back to true, so a single error marks the whole
      // response as failed.
      isSuccess = false;
      setErrorMessage(exception);
   }

   private void setErrorMessage(final Exception exception) {
      final Element errorElement = createErrorMessageElement(exception);
      addResponseContent(errorElement);
   }
   
	private Element createErrorMessageElement(Exception exception) {
		final Element errorElement = DocumentHelper.createElement("ErrorMessage");
		setErrorMessageText(errorElement, exception);
		setErrorCauseAttribute(errorElement, exception);
		return errorElement;
	}
   
	private void setErrorMessageText(Element errorElement, Exception exception) {
		// VelnonexException messages are formatted through parseAndFormatMessageForLog. Other
		// exceptions add text only when their message is set, otherwise the element stays empty.
		if (exception instanceof VelnonexException) {
			final VelnonexException velnonexException = (VelnonexException) exception;
			errorElement.setText(velnonexException.parseAndFormatMessageForLog(velnonexException.getMessage()));
		} else if (StringUtil.isSet(exception.getMessage())) {
			errorElement.setText(exception.getMessage());
		}
	}
	
	private void setErrorCauseAttribute(Element errorElement, Exception exception) {
		// For example, an exception whose cause has the message "x" yields <ErrorMessage
		// cause="x">, while a cause with an empty or unset message adds no attribute.
		if (null != exception.getCause() && StringUtil.isSet(exception.getCause().getMessage())) {
			errorElement.addAttribute("cause",
					exception.getCause().getMessage());
		}
	}
   
   public boolean hasBytes() {
      return bytesToWrite!=null;
   }
   public byte[] getBytes() {
      return bytesToWrite;
   }
   public void setBytes( byte[] bytes ) {
      this.bytesToWrite = bytes;
   }

   public boolean isSuccess() {
      return isSuccess;
   }
}
