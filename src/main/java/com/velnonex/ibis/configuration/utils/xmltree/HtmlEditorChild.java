/*
 * Adapts a rich text HTML component to the XmlPanelChild contract so that an XML panel can show
 * and edit content in it. Data comes in through setData, which serializes XML-family documents to
 * text and turns any other data into text with toString. Data goes out through getData, which
 * reparses the component's HTML markup into a dom4j document for XML-family types and otherwise
 * returns the plain text. Search is not supported, undo edits are forwarded to a supplied
 * UndoableEditSupport, and whether the editor can show content depends on both the offered mime
 * types and the mimeCompatibility flag.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.components.IBISHTMLComponent;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * This Child implements an HTML editor that allows rich text editing, it will
 * accept {@link Document} objects and show those as formatted text.
 */
public class HtmlEditorChild extends IBISHTMLComponent implements XmlPanelChild {

   /*                                                                       */
   /* Members                                                               */
   /*                                                                       */

   private UndoableEditListener _undoableEditListener;

	/**
	 * When false, isViewable rejects every mime type set, whatever types it contains.
	 */
	private boolean mimeCompatibility = true;

     /*                                                                       */
     /* XmlPanelChild Implementation                                          */
     /*                                                                       */

   /**
    * Currently no support
    */
	@Override
   public Object search(Object what, String searchKey) {
		return null;
	}
	/**
	 * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#isSearchCountAvailable()
	 */
	@Override
    public boolean isSearchCountAvailable() {
	    return false;
    }
    /**
     * always <code>null</code>
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#searchFrom(java.lang.Object, java.lang.Object, java.lang.String)
     */
	@Override
    public Object searchFrom(Object before, Object what, String searchKey) {
	    return null;
    }
    /**
     * always <code>null</code>
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#next()
     */
	@Override
    public Object next() {
	    return null;
    }
    /**
     * always <code>null</code>
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#previous()
     */
	@Override
    public Object previous() {
	    return null;
    }
	   /**
      * {@inheritDoc}
      * for XML mime types the document is serialized and shown as text,
      * any other data is converted to text with <code>toString()</code>
      *
      */
	    @Override
      public void setData(Object data, String mimeType) {
			// Only the four XML-family types take the document path; HTML, plain text and any
			// other type fall through to toString. The mime type must not be null, because equals
			// is called on it.
			if(mimeType.equals(MimeTypes.XML) || mimeType.equals(MimeTypes.XSLT) || mimeType.equals(MimeTypes.XMLSCHEMA) ||
				mimeType.equals(MimeTypes.WSDL)){

				Document document;
				// Anything that is not a NamespaceAware wrapper must be a dom4j Document, or this
				// cast throws ClassCastException.
				if (data instanceof NamespaceAware) {
					document = ((NamespaceAware)data).getDocument();
				} else
					document = (Document) data;

				// A null document, or one without a root element, leaves both the text and the
				// caret untouched.
				if ((document != null) && (document.getRootElement() != null)) {
		      		ByteArrayOutputStream os = new ByteArrayOutputStream();
		      		try {
		      			XmlUtil.documentToOutputStream(document, os);
			      		setText(os.toString());
		      		} catch(Exception e) {
		      			// serialization failed, the previous text stays
		      		}
		      		// Runs even after a failed serialization, and moves the view back to the start
		      		// of whatever text is shown.
		      		setCaretPosition(0);
				}
			} else {
				// Non-XML data must be non-null, because toString is called on it.
				setText(data.toString());
			}
	   }

	   /**
         * returns the data that is represented in the Editor.
         * @param mimeType the requested mime type
         * @return a {@link Document} for XML mime types, otherwise the text as String
         */
	   @Override
      public Object getData(String mimeType) {
		   Document document = null;

		   // Uses the same four XML-family types as setData, so a round trip through setData and
		   // getData with one of these types yields a Document.
		   if (mimeType.equals(MimeTypes.XML) || mimeType.equals(MimeTypes.XSLT) || mimeType.equals(MimeTypes.XMLSCHEMA) ||
				mimeType.equals(MimeTypes.WSDL)) {

			// Text that is empty or holds only a prolog yields a new empty Document and is not
			// parsed.
			if( XmlUtil.stringContainsJustXMLPrologOrWhitespace(getText()))
				document = DocumentHelper.createDocument();
			else {
				byte[] bytes;
				try {
					// The HTML markup, not the visible text, is what gets parsed into the
					// document.
					String html = getHTML();
					bytes = html.getBytes();
				} catch (Throwable t) {
					// A failure while reading the markup is shown to the user and then rethrown
					// unchecked.
					IBISMessage.getInstance().showErrorDeep(t);
					throw new RuntimeException(t);
				}
				NamespaceAware namespaceAwareDocument = new NamespaceAware();

				namespaceAwareDocument.parse( new ByteArrayInputStream(bytes));
				document = namespaceAwareDocument.getDocument();
			}
		} else {
		    // Non-XML requests get the visible plain text, not the HTML markup.
		    return getText();
		}
		return document;
	}

	   /**
      * clears the text
      */
	   @Override
      public void removeData() {
	     setText("");
	   }

	   /**
      * always an empty String
      * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getInitData(java.lang.String)
      */
	    @Override
      public Object getInitData(String mimeType) {
        return "";
	      }

      @Override
      public String getPreferredMimeType() {
	      return MimeTypes.HTML;
      }

      @Override
   public Component getComponent() {
	      return this;
     }

	   @Override
      public void setUndoSupport(final UndoableEditSupport undoableEditSupport) {
	       // A null support is ignored, and no listener is registered.
	       if (undoableEditSupport != null) {
	            _undoableEditListener = new UndoableEditListener() {
	               @Override
               public void undoableEditHappened(UndoableEditEvent evt) {
	                  // Each edit on the component's text document is reposted to the supplied
	                  // support, so undo history there includes this editor's changes.
	                  undoableEditSupport.postEdit(evt.getEdit());
	                  }
	            };
	            getDocument().addUndoableEditListener(_undoableEditListener);
	         }
	      }

     /**
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#isViewable(MimeTypes)
     */
    @Override
        public boolean isViewable(MimeTypes mimeTypes) {
		// Example: a set that prefers text/xml and also has text/plain added is viewable, while a
		// set holding only text/xml is not.
		return (mimeTypes.containsMimeType(MimeTypes.HTML) ||
				mimeTypes.containsMimeType(MimeTypes.TEXT)) && mimeCompatibility;
	}

    @Override
    public void setHeader(JScrollPane scrollpane) {
        // The component's own toolbar becomes the scroll pane's column header and stays fixed
        // above the scrolled editor.
        scrollpane.setColumnHeaderView(getToolBar());
    }

    @Override
	public JButton[] getToolBarComponents(){
        return null;
	}

	public void setMimeCompatibility(boolean mimeCompatibility) {
		this.mimeCompatibility = mimeCompatibility;
	}
	public boolean getMimeCompatibility() {
		return mimeCompatibility;
	}

}
