package com.velnonex.ibis.plugins.openoffice.api;

import com.sun.star.lib.uno.adapter.ByteArrayToXInputStreamAdapter;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.container.XNamed;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.document.XEmbeddedObjectSupplier2;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.graphic.XGraphic;
import com.sun.star.graphic.XGraphicProvider;
import com.sun.star.lang.XComponent;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableRows;
import com.sun.star.text.XBookmarksSupplier;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XRefreshable;
import com.sun.star.view.XPrintable;
import com.sun.star.view.XSelectionSupplier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a Writer document loaded through OOSession. Nearly every insert works at the end of one
 * shared view cursor, so callers position it with the moveCursorTo methods first.
 */
public class OOWriterDocument extends OODocument
{
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(OOWriterDocument.class);

	/**
	 * Sentinel for insertHeadline: a fontSize equal to this picks the following text's size from
	 * the headline level.
	 */
	public static int AUTO_FONT_SIZE = -1;

	/**
	 * CLSID of the OOo Math embedded object
	 */
	private static String OOO_MATH_CLSID = "078B7ABA-54FC-457F-8551-6147e776a997";


	//The Writer document
	private XTextDocument doc;

	//Used for copy and paste commands
	private final XDispatchProvider dispatchProvider;
	private final XDispatchHelper dispatchHelper;

	//Used to add and remove "user" fields
	private XTextFieldsSupplier textFieldsSupplier;

	//Used to navigate over named Fields
	private XNameAccess namedFieldMasters;

	//A name->XTextContent map of the available bookmarks
	private final XBookmarksSupplier bookmarksSupplier;
	private final XNameAccess namedBookmarks;

	//The cursor used to move over the doc and insert items
	private final XTextViewCursor viewCursor;

	private final XNameAccess namedTables;


	/**
	 * Passes a null stream to the two-argument constructor.
	 */
	public OOWriterDocument(OOSession session)
			throws com.sun.star.uno.Exception, IOException, OOException {
		this(session, null);
	}

	public OOWriterDocument(OOSession session, InputStream is)
	throws com.sun.star.uno.Exception, IOException, OOException
	{
		this.session=session;

		// The factory URL selects Writer. Any other loaded type is rejected just below.
		openDocument(is, "private:factory/swriter");

		//Check that a writer file was loaded
		doc = UnoRuntime.queryInterface(
				XTextDocument.class, component);
		if (doc == null) {
			close();
			throw new OOException("Unsupported document type.");
		}

		//Setup copy and paste items
		try
		{
			// Copy and paste are done as dispatch commands, which need both a DispatchHelper and
			// the frame's dispatch provider.
			Object oDispatch = session.getXMultiServiceFactory().
			createInstance("com.sun.star.frame.DispatchHelper");
			assert oDispatch != null;
			dispatchHelper  =
				UnoRuntime.queryInterface(
						XDispatchHelper.class, oDispatch);
		}
		catch (com.sun.star.uno.Exception e)
		{
			throw new OOException(e);
		}
		dispatchProvider =
			UnoRuntime.queryInterface(
					com.sun.star.frame.XDispatchProvider.class,
					doc.getCurrentController().getFrame());
		assert(dispatchProvider != null);


		//Added user fields setup
		textFieldsSupplier =
			UnoRuntime.queryInterface(
					XTextFieldsSupplier.class, doc);
		assert (textFieldsSupplier != null);
		namedFieldMasters = textFieldsSupplier.getTextFieldMasters();
		assert (namedFieldMasters != null);

		//Bookmarks setup
		///A name->XTextContent map of the available bookmarks
		bookmarksSupplier =
			UnoRuntime.queryInterface(
					XBookmarksSupplier.class, doc);
		assert (bookmarksSupplier != null);
		namedBookmarks = bookmarksSupplier.getBookmarks();
		assert (namedBookmarks != null);

		//Table setup
		namedTables =
			UnoRuntime.queryInterface(
					XTextTablesSupplier.class, doc).getTextTables();
		assert(namedTables != null);
		
		//The cursor used to move over the doc and insert items
		XTextViewCursorSupplier viewCursorSupplier =
			UnoRuntime.queryInterface(
					XTextViewCursorSupplier.class, doc.getCurrentController());
		// The view cursor comes from the current controller, so the document must have a view. The
		// insert and move methods all act on this cursor.
		viewCursor = viewCursorSupplier.getViewCursor();
	}
	
	/**
	 * Inserts a line break.
	 */
	public void insertLineBreak() throws OOException {
		insertSpecialChar(com.sun.star.text.ControlCharacter.LINE_BREAK);
	}

	/**
	 * Inserts a paragraph break.
	 */
	public void insertParagraphBreak() throws OOException {
		insertSpecialChar(com.sun.star.text.ControlCharacter.PARAGRAPH_BREAK);
	}

	/**
	 * Inserts a page break.
	 */
	public void insertPageBreak() throws OOException {
		//Make a new page
		//Essentially make a new paragraph and set it to break on page after
		final XPropertySet cursorProps =
			UnoRuntime.queryInterface(XPropertySet.class, viewCursor);
		try
		{
			// BreakType PAGE_AFTER goes on the paragraph at the cursor, so the paragraph break
			// inserted next starts on a new page.
			cursorProps.setPropertyValue("BreakType", 
					com.sun.star.style.BreakType.PAGE_AFTER);
		}
		catch (com.sun.star.uno.Exception e)
		{
			throw new OOException(e);
		}
		insertSpecialChar(com.sun.star.text.ControlCharacter.PARAGRAPH_BREAK);
	}

	/**
	 * Inserts a string of text.
	 */
	public void insert(String text) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("insert: " + text);
		}
		if (text == null) {
			throw new IllegalArgumentException("text parameter may not be null");
		}
		// The text goes at the end of the view cursor. absorb is false, so any selected text stays
		// in place.
		viewCursor.getText().insertString(viewCursor.getEnd(),text,false);
	}

	/**
	 * Inserts a special character (ControlCharacter).
	 * @param specChar the character to insert
	 */
	private void insertSpecialChar(short specChar)
	throws OOException
	{
		try
		{
			viewCursor.getText().insertControlCharacter(
					viewCursor.getEnd(),specChar,false);
		} catch(com.sun.star.lang.IllegalArgumentException e) { throw new OOException(e); }
	}

	/**
	 * Inserts some kind of TextContent at the end of the view cursor.
	 * @param textContent the content to insert
	 * @throws OOException
	 */
	private void insert(XTextContent textContent) throws OOException {
		assert (textContent!=null);
		try {
			viewCursor.getText().insertTextContent(viewCursor.getEnd(),
					textContent, false);

		} catch(com.sun.star.lang.IllegalArgumentException e) { throw new OOException(e); }
	}


	/**
	 * Inserts an image at the current cursor position.
	 * 
	 * @param url URL that points to the image (jpeg, png, gif, etc).
	 * 
	 * @param size the size the image should get, or null for the image's own size.
	 * 
	 * @throws com.sun.star.io.IOException
	 * @throws VelnonexException 
	 * @throws com.sun.star.uno.Exception 
	 * @throws OOException 
	 */
	public void insertImage(URL url, com.sun.star.awt.Size size)
	throws IOException, com.sun.star.io.IOException,
	VelnonexException, com.sun.star.uno.Exception, OOException {
		//Read the whole image into memory before passing it to OpenOffice
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The whole image is read into a byte array first, so its length can be checked and the
		// bytes can be handed to OpenOffice as an XInputStream.
		IBISPluginStreamUtils.readStream(url.openStream(), bos, true);
		insertImage(new ByteArrayToXInputStreamAdapter(bos.toByteArray()), size);
		
	}
	
	/**
	 * Inserts an image at the current cursor position.
	 * @param is A stream that holds the image data.
	 * @param size the size the image should get, or null for the image's own size.
	 * @throws com.sun.star.io.IOException
	 * @throws VelnonexException 
	 * @throws com.sun.star.uno.Exception 
	 * @throws OOException 
	 */
	public void insertImage(ByteArrayToXInputStreamAdapter is, com.sun.star.awt.Size size)
	throws com.sun.star.io.IOException, VelnonexException,
	com.sun.star.uno.Exception, OOException {
		// Empty image data is rejected before any UNO object is created.
		Tracer.debug("insertImage");
		//check for empty stream
		if(is.getLength()<=0)
			throw new VelnonexException("Image data must be larger than 0.");

		final Object graphicProviderObject =
			session.getXRemoteContext().getServiceManager().createInstanceWithContext(
					"com.sun.star.graphic.GraphicProvider", session.getXRemoteContext());
		XGraphicProvider xGraphicProvider =
			UnoRuntime.queryInterface(XGraphicProvider.class, graphicProviderObject);

		final PropertyValue sourceProps[] = new PropertyValue[1];
		sourceProps[0] = new PropertyValue();
		sourceProps[0].Name = "InputStream";
		sourceProps[0].Value = is;
		// The same source properties feed both queries: one gives the graphic, the other the
		// descriptor that holds SizePixel.
		XGraphic graphic = xGraphicProvider.queryGraphic(sourceProps);
		XPropertySet imagePropertys = xGraphicProvider.queryGraphicDescriptor(sourceProps);
		com.sun.star.awt.Size oSize = (Size) imagePropertys.getPropertyValue(
		"SizePixel");

		//Insert the graphic as a shape so that its size can be set explicitly
		final Object  shape = getXMultiServiceFactory().createInstance("com.sun.star.drawing.GraphicObjectShape");
        final com.sun.star.drawing.XShape shapeResult =
        		UnoRuntime.queryInterface(com.sun.star.drawing.XShape.class, shape);

        if(size!=null){
        	if(Tracer.isDebugEnabled())
        		Tracer.debug("Image width: "+size.Width+" height: "+size.Height);
        	//Check if either of the width or height aren't filled correct
        	if (size.Height==-1) size.Height=oSize.Height*10;
        	if (size.Width==-1) size.Width=oSize.Width*10;
        	shapeResult.setSize(size);
        } else {
        	// With no size given, both sides come from the pixel size times 10. A 200x100 px image
        	// gives a shape of 2000x1000.
        	shapeResult.setSize(new Size(oSize.Width*10, oSize.Height*10));
        }

        final XTextContent textResult = UnoRuntime.queryInterface(XTextContent.class, shape);

        final XPropertySet master = UnoRuntime.queryInterface(XPropertySet.class, textResult);

        // The graphic is set on the shape before it is inserted at the cursor.
        master.setPropertyValue("Graphic", graphic);

        insert(textResult);
	}


	/**
	 * <p>Sets the value of a text field that the user has previously added.</p>
	 * <p>This method will throw an IllegalArgumentException if no field with
	 * the given name exists.</p>
	 * @param name the name of the field
	 * @param value the new value of the field
	 * @throws OOException
	 */
	public void setTextField(String name, String value) throws OOException {
		// getFieldMaster throws IllegalArgumentException for an unknown name before any property
		// is touched.
		XPropertySet fieldProps =
			UnoRuntime.queryInterface(XPropertySet.class, getFieldMaster(name));
		try
		{
			// set content!
			fieldProps.setPropertyValue("Content", value );
		}
		catch (com.sun.star.uno.Exception e)
		{
			throw new OOException(e);
		}
		// Refreshing the text fields makes the fields in the document show the new Content.
		refreshTextFields();
	}

	/**
	 * Returns true if the named text field exists.
	 * @param name the name of the Field
	 * @return true if the named text field exists
	 */
	public boolean hasField (String name) {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		// User field masters are stored under this prefix plus the name the user chose.
		return namedFieldMasters.hasByName("com.sun.star.text.FieldMaster.User."+name);
	}

	/**
	 * Returns the names of all of the text fields added by the user in the
	 * current doc.
	 * @return the names of all of the text fields added by the user in the
	 * current doc.
	 */
	public String[] getFieldNames() {
		String[] allNames = namedFieldMasters.getElementNames();
		int numFields = 0;
		// First pass: strip the user-field prefix and null out every other field master, counting
		// the user ones. For example, the User fields "a" and "b" with one other master between
		// them give a count of 2.
		for (int i=allNames.length-1; i>=0; i--) {
			if (allNames[i].startsWith("com.sun.star.text.FieldMaster.User.")) {
				allNames[i] = allNames[i].replaceAll("com.sun.star.text.FieldMaster.User." , "");
				numFields++;
			}
			else allNames[i]=null;
		}
		// Second pass fills the result from the back with the same backward walk, so names keep
		// the order that getElementNames returned. The example above gives {"a","b"}.
		String[] names = new String[numFields];
		for (int i=allNames.length-1; i>=0; i--) 
			if(allNames[i] != null)
				names[--numFields] = allNames[i];
		
		return names;
	}

	/**
	 * Adds a text field to the current Writer document with the given name and
	 * value at the current cursor.  You must previously have used the
	 * moveCursorTo methods to position the cursor where you want it.
	 * @param name the name of the field
	 * @param value the value of the field
	 * @throws OOException
	 */
	public void insertTextField(String name, String value) throws OOException {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		if (value==null) throw new IllegalArgumentException(
		"value parameter may not be null");

		XDependentTextField depField;
		//Check that the field is unique
		{
			// Names must be unique among user field masters. A duplicate is rejected before any
			// object is created.
			if (namedFieldMasters.hasByName("com.sun.star.text.FieldMaster.User."+name))
				throw new IllegalArgumentException("Field named \""+name+"\" already exists");
		}
		try
		{

			final Object oDepField =
				getXMultiServiceFactory().createInstance(
						"com.sun.star.text.TextField.User");
			assert(oDepField!=null);
			depField = UnoRuntime.queryInterface(
					XDependentTextField.class, oDepField);
			assert (depField!=null);

			final Object oMaster =
				getXMultiServiceFactory().createInstance(
						"com.sun.star.text.FieldMaster.User");
			assert (oMaster != null);
			final XPropertySet master = 
							UnoRuntime.queryInterface(XPropertySet.class, oMaster);
			assert (master != null);

			// Name and Content are set on the master before the field is attached. The field
			// itself is inserted only after the try block succeeds.
			master.setPropertyValue("Name", name);
			master.setPropertyValue("Content", value);

			depField.attachTextFieldMaster(master);
		}
		catch (com.sun.star.uno.Exception e) {
			throw new OOException(e);
		}
		assert(depField!=null);
		insert(depField);
	}

	public void insertHeadline(String value, int size) throws OOException{
		insertHeadline(value, size, AUTO_FONT_SIZE);

	}
	/**
	 * Inserts a headline based on the given parameters.
	 * @param value the text of the headline
	 * @param size the size (only 1 - 5)
	 * @param fontSize the size of the font in points
	 * @throws OOException
	 */
	public void insertHeadline(String value, int size, float fontSize) 
	throws OOException {
		if(Tracer.isDebugEnabled())
			Tracer.debug("insertHeadline size: "+size+" fontSize: "
					+fontSize+" text: "+value);
		if (value == null) throw new IllegalArgumentException(
		"value parameter may not be null");
		try
		{
			//Get the paragraph properties from the cursor
			XPropertySet master =
							UnoRuntime.queryInterface(XPropertySet.class, viewCursor);

			// CharHeight is set on the cursor before the headline text is inserted, so it applies
			// to that text. size must be 1 to 5. Any other value throws
			// ArrayIndexOutOfBoundsException, which is not wrapped in OOException.
			assert (master != null);
			// Set paragraph style!
			master.setPropertyValue("ParaStyleName", "Überschrift "+size);

			//Conversion array for the font size standards
			float[] sizeArray =  {16,14,12,10,8};
			//Set the text size using the sizeArra and the size
			master.setPropertyValue("CharHeight", sizeArray[size-1]);

			insert(value);
			// The paragraph break ends the headline. The second CharHeight below then sets the
			// size for the text typed after it.
			insertParagraphBreak();

			//If requested use auto font size
			if (AUTO_FONT_SIZE == fontSize) {
				// Auto size is one step smaller than the headline. For size 2 the headline is 14
				// pt and the following text is 12 pt.
				float[] sizeArrayTwo =  {14,12,10,8,6};
				fontSize = sizeArrayTwo[size-1];
			}
			//Set the text size
			master.setPropertyValue("CharHeight", fontSize);

		}
		catch (com.sun.star.uno.Exception e) {
			throw new OOException(e);
		}

	}
	
	/**
	 * This Method refreshes all the TOCs 
	 * @throws com.sun.star.lang.WrappedTargetException 
	 */
	public void refreshAllTOCs() throws com.sun.star.lang.WrappedTargetException {
		 // update all indices once again
        XRefreshable xRefresh =UnoRuntime.queryInterface( XRefreshable.class, doc );
        // The whole document is refreshed before each index is updated.
        xRefresh.refresh();
        XDocumentIndexesSupplier indexSup = 
        	UnoRuntime.queryInterface( 
					com.sun.star.text.XDocumentIndexesSupplier.class, doc );

        // The index count is read once. An index that cannot be reached is logged and skipped, and
        // the loop goes on.
        int indexCount=indexSup.getDocumentIndexes().getCount();
        for(int i=0;i<indexCount;i++){
        	try {
        	Object o = indexSup.getDocumentIndexes().getByIndex(i);
			UnoRuntime.queryInterface(
              		com.sun.star.text.XDocumentIndex.class,o).update();
        	}catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
        		//Skip indexes that cannot be reached
        		Tracer.debug("Failed to update TOC: "+i);
        		Tracer.debug(ex);
        	}
        }
	}

	/**
	 * Removes an existing field from the current Writer doc.
	 * @param name the name of the field
	 * @throws OOException
	 */
	public void removeTextField(String name) throws OOException {
		//Returns the TextFieldMaster
		final XPropertySet master = UnoRuntime.queryInterface(
				XPropertySet.class, getFieldMaster(name));

		final XDependentTextField[] depFields;
		try
		{
			//Get the fields that affected by the TextFieldMasters
			depFields =(XDependentTextField[]) master.getPropertyValue(
					"DependentTextFields");
		} catch (com.sun.star.uno.Exception e ){ throw new OOException(e); }

		// Every dependent field and then the field master are disposed. This check runs only when assertions are on.
		assert(depFields.length != 0);
		//Dispose all fields that depend on the field master
		for (int i=0; i<depFields.length; i++)
			depFields[i].dispose();	
		//Dispose the field master so the name is free again
		(UnoRuntime.queryInterface(XComponent.class, master)).dispose();
	}

	/**
	 * Moves the cursor to a named field that the user has previously added.  This
	 * method will place the cursor at the start of the field, not selection the
	 * field (cursor anchor = field anchor start).
	 * @param name the name of the field
	 * @throws OOException
	 */
	public void moveCursorToField(String name) throws OOException{
		moveCursorToField(name, false);
	}

	/**
	 * Moves the cursor to a named field that the user has previously added.  This
	 * method will place the cursor at the start of the field and cause a selection
	 * if <code>selecting</code> is true. (if selecting is true then the cursor
	 * will be in the anchor position, where it was before if there was an previous
	 * selection)
	 * @param name the name of the field
	 * @param selecting true if selecting the range from the old to the new cursor
	 * position
	 * @throws OOException
	 */
	public void moveCursorToField(String name, boolean selecting) throws OOException{
		moveCursorToField(name, false, selecting);
	}

	/**
	 * Moves the cursor to a named field that the user has previously added.  This
	 * method may place the cursor at the start or end of the field.
	 * @param name the name of the field
	 * @param toEnd true if the cursor should be moved to the end of the field
	 * instead of start
	 * @param selecting true if selecting the range from the old to the new cursor
	 * position
	 * @throws OOException
	 */
	public void moveCursorToField(String name, boolean toEnd, boolean selecting)
	throws OOException{
		moveCursorToField(name,0,toEnd,selecting);
	}

	/**
	 * Moves the cursor to a named field that the user has previously added.  This
	 * method may place the cursor at the start or end of the field.
	 * @param name the name of the field
	 * @param fieldNum the number of the field with the name <code>name</code>
	 * @param toEnd true if the cursor should be moved to the end of the field
	 * instead of start
	 * @param selecting true if selecting the range from the old to the new cursor
	 * position
	 * @throws OOException
	 */
	public void moveCursorToField(String name, int fieldNum, boolean toEnd,
			boolean selecting)
	throws OOException{

		//Returns the TextFieldMaster
		final XPropertySet master = UnoRuntime.queryInterface(
				XPropertySet.class, getFieldMaster(name));

		//Array of all of the fields with the name given by name
		XDependentTextField[] depFields;
		try
		{
			//Get the fields that affected by the TextFieldMasters
			depFields =(XDependentTextField[]) master.getPropertyValue(
					"DependentTextFields");
		} catch (com.sun.star.uno.Exception e ){ throw new OOException(e); }
		// fieldNum is 0-based and must be below the number of fields with this name. A negative
		// value throws ArrayIndexOutOfBoundsException below.
		if (depFields.length <= fieldNum)
			throw new IllegalArgumentException("Requested field #"+fieldNum+
					" but there are only "+depFields.length+" named "+name);


		//The correct field should be selected
		//Move the cursor to the start or the end of depField
		setVisualCurorAt(toEnd ?
				depFields[fieldNum].getAnchor().getEnd() :
					depFields[fieldNum].getAnchor().getStart(), selecting);
	}


	/**
	 * Gets the correct text field given the field name
	 * @param name the name of the fieldmaster to get
	 * @throws OOException
	 */
	private Object getFieldMaster(String name) throws OOException {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		// User field masters are stored under this prefix. A missing name throws
		// IllegalArgumentException, not OOException.
		final String fieldName = "com.sun.star.text.FieldMaster.User."+name;
		//Check that the field exists
		if (!namedFieldMasters.hasByName(fieldName))
			throw new IllegalArgumentException("No field named \""+name+"\"");

		try
		{
			final Object oField = namedFieldMasters.getByName(fieldName);
			assert (oField!=null);
			return oField;
		}
		catch (com.sun.star.uno.Exception e) { throw new OOException(e); }
	}

	/**
	 * Updates all of the text fields in the current Writer doc.
	 */
	private void refreshTextFields() {
		XEnumerationAccess xEnumeratedFields = textFieldsSupplier.getTextFields();
		XRefreshable xRefreshable =
			UnoRuntime.queryInterface(XRefreshable.class, xEnumeratedFields);
		xRefreshable.refresh();
	}

	/**
	 * Places the cursor at the location of the named bookmark, but does not
	 * select the bookmark.
	 * @throws OOException if the named bookmark cannot be read.
	 */
	public void moveCursorToBookmark(String name) throws OOException {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		moveCursorToBookmark(name, false);
	}

	/**
	 * Moves the cursor into the location of the named bookmark, causing a
	 * selection if <code>selecting</code> is true. (if selecting is true then the
	 * cursor will be in the anchor position, where it was before if there was an
	 * previous selection)
	 * @throws OOException if the named bookmark cannot be read.
	 */
	public void moveCursorToBookmark(String name, boolean selecting) throws OOException {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		// A missing bookmark throws IllegalArgumentException. getByName errors are wrapped in
		// OOException.
		if (!namedBookmarks.hasByName(name))
			throw new IllegalArgumentException("No bookmark named \""+name+"\"");
		Object oBookmark;
		try
		{
			oBookmark = namedBookmarks.getByName(name);
		}
		catch (com.sun.star.uno.Exception e) {throw new OOException(e);}
		assert(oBookmark!=null);
		XTextContent bookmark = 
		UnoRuntime.queryInterface(XTextContent.class, oBookmark);
		setVisualCurorAt(bookmark.getAnchor(),selecting);
	}

	/**
	 * Returns true if the named bookmark exists.
	 * @param name the name of the bookmark
	 * @return true if the named bookmark exists
	 */
	public boolean hasBookmark(String name) {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		return namedBookmarks.hasByName(name);
	}

	/**
	 * Returns the names of all of the bookmarks in the current doc.
	 * @return the names of all of the bookmarks in the current doc.
	 */
	public String[] getBookmarkNames() {
		return namedBookmarks.getElementNames();
	}

	/**
	 * Adds a bookmark with the given name at the cursor.  You must previously move
	 * cursor to the location you wish the bookmark to appear.
	 * @param name the name of the field
	 * @throws OOException if the bookmark cannot be created or inserted
	 */
	public void insertBookmark(String name) throws OOException {
		if (name==null) throw new IllegalArgumentException(
		"Bookmark name must not be null.");
		// Bookmark names must be unique. A duplicate is rejected before the bookmark is created.
		if (namedBookmarks.hasByName(name))
			throw new IllegalArgumentException("Bookmark named \""+name+"\" already exists");

		Object oBookmark;
		try
		{
			oBookmark = getXMultiServiceFactory().createInstance("com.sun.star.text.Bookmark");
		}
		catch (com.sun.star.uno.Exception e) { throw new OOException(e); }
		assert(oBookmark!=null);
		XNamed namedBookmark =UnoRuntime.queryInterface(XNamed.class, oBookmark);
		assert(namedBookmark!=null);
		// The name is set before the bookmark is inserted at the view cursor.
		namedBookmark.setName(name);
		XTextContent bookmark =UnoRuntime.queryInterface(XTextContent.class, oBookmark);
		assert(bookmark!=null);
		insert(bookmark);
	}

	/**
	 * <p>Removes the bookmarks with the given name.</p>
	 * <p>Removing the bookmark will not cause any deletions, just the loss of
	 * the bookmark at that location.</p>
	 * @param name the name of the bookmark to remove
	 * @throws OOException
	 */
	public void removeBookmark(String name) throws OOException {
		if (name==null) throw new IllegalArgumentException(
		"name parameter may not be null");
		if(!namedBookmarks.hasByName(name))
			throw new IllegalArgumentException("No bookmark named \""+name+"\"");
		Object oBookmark;
		try
		{
			oBookmark = namedBookmarks.getByName(name);
		}
		catch (com.sun.star.uno.Exception e) {throw new OOException(e);}
		assert(oBookmark!=null);
		XTextContent bookmark =
			UnoRuntime.queryInterface(XTextContent.class, oBookmark);
		// Disposing the bookmark content removes only the mark. The text it covered stays.
		bookmark.dispose();
	}

	/**
	 * Places the cursor at the start of the Writer doc without selecting.
	 */
	public void moveCursorToStart() {
		moveCursorToStart(false);
	}

	/**
	 * Moves the cursor to the start of the Writer doc selection if
	 * <code>selecting</code> is true. (if selecting is true then the cursor
	 * will be in the anchor position, where it was before if there was an
	 * previous selection)
	 */
	public void moveCursorToStart(boolean selecting) {
		setVisualCurorAt(doc.getText().getStart(), selecting);
	}

	/**
	 * Moves the cursor to the end of the Writer doc.
	 */
	public void moveCursorToEnd() {
		moveCursorToEnd(false);
	}

	/**
	 * Moves the cursor to the end of the Writer doc selection if
	 * <code>selecting</code> is true. (if selecting is true then the cursor
	 * will be in the anchor position, where it was before)
	 */
	public void moveCursorToEnd(boolean selecting) {
		setVisualCurorAt(doc.getText().getEnd(), selecting);
	}


	/**
	 * Moves the view cursor to some position.
	 * @param cursor the XTextRange that holds the location of the cursor
	 */
	private void setVisualCurorAt(XTextRange cursor, boolean selecting) {
		assert(cursor!=null);
		// With selecting true, the old cursor position becomes the anchor of the selection.
		viewCursor.gotoRange(cursor,selecting);
	}
	
	public void setBackgroundColor(int rgb) throws OOException{
		try{
			XStyleFamiliesSupplier styleSupplier = UnoRuntime.
					queryInterface(XStyleFamiliesSupplier.class, doc);
			XNameAccess styleNameAcc = styleSupplier.getStyleFamilies();
			// Only the page style named "Standard" changes. Pages that use other page styles keep
			// their colour.
			XNameContainer pageStyles = UnoRuntime.queryInterface(XNameContainer.class, styleNameAcc.getByName("PageStyles"));
			XPropertySet standardProps = UnoRuntime.queryInterface(XPropertySet.class, pageStyles.getByName("Standard"));
			standardProps.setPropertyValue("BackColor", rgb);
		}catch(com.sun.star.uno.Exception e){
			throw new OOException(e);
		}
	}
	
	/**
	 * Copies all the text that is selected in the document.
	 */
	public void copy(){
		// The dispatch uses an empty target frame name, search flags 0 and no arguments. It acts
		// on the view's current selection.
		dispatchHelper.executeDispatch(dispatchProvider, ".uno:Copy", "", 0,
    	          new com.sun.star.beans.PropertyValue[]{    });
	}
	
	/**
	 * Pastes text from the clipboard.
	 */
	public void paste(){
		dispatchHelper.executeDispatch(dispatchProvider, ".uno:Paste", "", 0,
    	          new com.sun.star.beans.PropertyValue[]{    });
	}
	
	/**
	 * Inserts a Table of Content at the current cursor position
	 * @throws {@linkplain OOException} 
	 */
	public void insertTOC() throws OOException{
        XPropertySet xIndex;
		try {
			xIndex = UnoRuntime.queryInterface(XPropertySet.class, 
	                   getXMultiServiceFactory().createInstance("com.sun.star.text.ContentIndex"));
			
			
	        // CreateFromOutline builds the entries from the outline (heading) levels.
	        xIndex.setPropertyValue( "CreateFromOutline", true );  

	        
	        XTextContent xIndexContent = UnoRuntime.queryInterface(
	              		XTextContent.class, xIndex );
			doc.getText().insertTextContent(viewCursor.getEnd(),
					xIndexContent, false);
	        
	      //refresh table
	        XDocumentIndex xDocIndex = 
	                        UnoRuntime.queryInterface(com.sun.star.text.XDocumentIndex.class, xIndex);
	        // The index is updated after insertion so it shows entries, not just an empty frame.
	        xDocIndex.update();
	        
		} catch (Exception e) {
			throw new OOException(e);
		}
	}
	
	/**
	 * Prints the content of the document to a printer.
	 * If the Map contains the choosen "Name" the corresponding option will be removed from the map.
	 * @param options a map of options that shall be passed to the printer.
	 * @throws {@linkplain OOException}
	 */
	public void printDoc() throws OOException{
		printDoc(null);
	}

	public void printDoc(Map<String, Object> options) throws OOException{
		    XPrintable xPrintable = UnoRuntime.queryInterface(
		    			XPrintable.class, doc);
		    if (options == null) {
		    	options = new HashMap<String, Object>();
		    }
		    try {
	    		// A "Name" option picks the printer through setPrinter. It is not passed as a
	    		// print property.
	    		if(options.containsKey("Name")){
		    		PropertyValue printOpts[] = new PropertyValue[1];
		    		printOpts[0] = new PropertyValue();	
		    		
		    		printOpts[0].Name ="Name";
		    		printOpts[0].Value =options.get("Name");
		    		xPrintable.setPrinter(printOpts);
		    		// This removes "Name" from the caller's map, so the map no longer holds it
		    		// after the call. It is removed before the array below is sized, so "Name" is
		    		// not passed to print() again.
		    		options.remove("Name");
		    	}
		    	// Every key that remains becomes a print property. For example, {Name=x,
		    	// CopyCount=2} gives setPrinter(Name=x) and then print([CopyCount=2]).
		    	PropertyValue printOpts[] = new PropertyValue[options.size()];
		    	int i = 0;
		    	for(String key : options.keySet()){
		    		printOpts[i] = new PropertyValue();	
		    		
		    		printOpts[i].Name =key;
		    		printOpts[i].Value =options.get(key);
		    		
		    		i++;
		    	}
		    	xPrintable.print(printOpts);
			} catch (Exception ex) {
				throw new OOException(ex);
			}
	}
	
	
	
	
	/**
	 * Inserts an OOo formula object into the document.
	 * 
	 * @param formula
	 * @throws Throwable
	 */
	public void formula(String formula) throws Throwable {
		XTextContent xTextContent =
			UnoRuntime.queryInterface(XTextContent.class,
			getXMultiServiceFactory().createInstance("com.sun.star.text.TextEmbeddedObject"));
		XPropertySet xPropertySet =
			UnoRuntime.queryInterface(XPropertySet.class, xTextContent);

		//"com.sun.star.text.TextEmbeddedObject" allows for services other than
		// math so the CLSID selects the math object
		xPropertySet.setPropertyValue("CLSID", OOO_MATH_CLSID);
		//Set the AnchorType to be character so that the object is inline
		xPropertySet.setPropertyValue("AnchorType",
				com.sun.star.text.TextContentAnchorType.AS_CHARACTER);
		
		//Insert the Object into the TextDocument
		insert(xTextContent);
		
		//Set the formula on the embedded Math object
		XEmbeddedObjectSupplier2 xEmbeddedObjectSupplier =
			UnoRuntime.queryInterface(XEmbeddedObjectSupplier2.class,
			xTextContent);
		// The embedded Math model is fetched only after the object has been inserted into the
		// text. The formula is then set on that model.
		XComponent xEmbeddedObjectModel = xEmbeddedObjectSupplier.getEmbeddedObject(); 
		XPropertySet xFormulaProperties =
				UnoRuntime.queryInterface(XPropertySet.class, xEmbeddedObjectModel); 
		xFormulaProperties.setPropertyValue("Formula", formula);
	}
	
	/**
     * Inserts a document at the end in the document.
     * 
     * @param file
     * @throws OOException
     */
    public void insertDocumentAtEnd(String file) throws OOException{
    	// This is a separate text cursor, so the view cursor and its selection do not move. It is
    	// built on the view cursor's own text, so "end" and "start" refer to that text.
    	XTextCursor cursor = viewCursor.getText().createTextCursor();
    	cursor.gotoEnd(false);
    	insertDocument(file, cursor);
    }
    
    /**
     * Inserts a document at the start in the document.
     * 
     * @param file
     * @throws OOException
     */
    public void insertDocumentAtStart(String file) throws OOException{
    	XTextCursor cursor = viewCursor.getText().createTextCursor();
    	cursor.gotoStart(false);
    	insertDocument(file, cursor);
    }
    
    /** Private helper method
     * Insert loaded Document to the cursors position
     * 
     * @param file
     * @param cursor
     * @throws OOException
     */
    private void insertDocument(String file, XTextCursor cursor) throws OOException{
        XDocumentInsertable xInsertable = UnoRuntime.
      		queryInterface(XDocumentInsertable.class, cursor );
        
        // No merge options are given. file is passed to insertDocumentFromURL as a URL.
        PropertyValue[]  mergeOpts = new PropertyValue[0];
        
        try {
			xInsertable.insertDocumentFromURL(file, mergeOpts );
		} catch (Exception ex) {
			throw new OOException(ex);
		}
    }
     
    /** inserts a row at the wanted tables position
     * 
     * @param tablePosition
     * @param rowPosition
     * @throws OOException
     */
    public void insertRowUnder(int tablePosition, int rowPosition) throws OOException{
    	XTextTable table;
		try {
			table = getTable(tablePosition);
			XTableRows xTableRows = table.getRows();
	    	// One new row is inserted at index rowPosition. The row that was there and those after
	    	// it move down by one.
	    	xTableRows.insertByIndex(rowPosition, 1);
		} catch (Exception e) {
			throw new OOException(e);
		}
    	
    }
    
    /** copy and Paste one row in a table
     * 
     * @param tablePosition
     * @param startCell
     * @throws OOException
     */
    public void copyRow(int tablePosition, String startCell) throws OOException{
    	XTextTable table;
    	try {
			table = getTable(tablePosition);
			XSelectionSupplier selectionSupplier =UnoRuntime.
				queryInterface(XSelectionSupplier.class,doc.getCurrentController());
			
			XCellRange xTableCellRange = UnoRuntime.queryInterface(XCellRange.class, table);
			XCellRange xCellRange = xTableCellRange.getCellRangeByName(startCell);
			// The cell range must be selected before copy() runs, because the dispatched copy acts
			// on the view's current selection. startCell is a cell range name in the table's own
			// naming.
			selectionSupplier.select(xCellRange);
			//ref public void copy() in OOWriterDocument
	    	copy();
	    	//ref public void paste() in OOWriterDocument
	    	paste();
		} catch (Exception e) {
			throw new OOException(e);
		}
    	
    }
    
    /** remove a row at the wanted tables position
     * 
     * @param tablePosition
     * @param rowPosition
     * @throws OOException
     */
    public void removeRow(int tablePosition, int rowPosition) throws OOException{
    	XTextTable table;
    	try {
			 table = getTable(tablePosition);
			 XTableRows xTableRows = table.getRows();
		     xTableRows.removeByIndex(rowPosition, 1);
		} catch (Exception e) {
			throw new OOException(e);
		}
    	
    }
    
    /** Writes Text in a document at a known place
     * 
     * @param tablePosition
     * @param cellPosition
     * @param text
     * @throws OOException
     */
    public void insertTextAtCell(int tablePosition, String cellPosition, String text) throws OOException{
    	XTextTable table;
    	try {
			table= getTable(tablePosition);
			// cellPosition is a cell name. setString replaces the cell's whole text.
			XText xText = UnoRuntime.queryInterface(XText.class, table.getCellByName(cellPosition));
			
			xText.setString(text);
		} catch (Exception e) {
			throw new OOException(e);
		}
    }
    
    /**
     * Gets the Table in the wanted position (how many tables before it)
     * @param tablePosition
     * @return
     * @throws OOException
     */
    private XTextTable getTable(int tablePosition) throws OOException{
    	
    	XTextTablesSupplier xTablesSupplier = UnoRuntime.
    		queryInterface(XTextTablesSupplier.class, doc );
    	XNameAccess xNamedTables = xTablesSupplier.getTextTables();
    	XIndexAccess xIndexedTables =UnoRuntime.
    					queryInterface(XIndexAccess.class , xNamedTables );
    	
    	try {
    		// Table positions are 0-based indexes into the document's table collection. An
    		// out-of-range value fails here and is wrapped in OOException, like the other failures
    		// below.
    		if (tablePosition < 0 || tablePosition >= xIndexedTables.getCount()) {
    			throw new Exception("Could not find a Table at position " +tablePosition+"!");
    		}
    		Object oTable;
    		oTable = xIndexedTables.getByIndex( tablePosition );
    		
    		return UnoRuntime.queryInterface( XTextTable.class, oTable );
    	} catch (Exception e) {
			throw new OOException(e);
		}
       
    }
    
    /**
     * Private helper Method to get the Text to replace the bookmark places
     * @param sBookmarkName
     * @return
     * @throws com.sun.star.container.NoSuchElementException
     * @throws com.sun.star.lang.WrappedTargetException
     */
    private XTextRange getTextRangeViaBookmark( String sBookmarkName ) 
		throws com.sun.star.container.NoSuchElementException,
			com.sun.star.lang.WrappedTargetException {
      XBookmarksSupplier xBookmarksSupplier = UnoRuntime.queryInterface( 
      	XBookmarksSupplier.class, doc ); 
      // A missing bookmark name throws NoSuchElementException straight to the caller, not
      // IllegalArgumentException as in moveCursorToBookmark.
      XNameAccess xNamedBookmarks = xBookmarksSupplier.getBookmarks();
      
      // get the bookmark
      Object bookmark = xNamedBookmarks.getByName( sBookmarkName );
      
      // get the XTextContent InterFace
      XTextContent xBookmarkContent = UnoRuntime.queryInterface(
      		XTextContent.class, bookmark );
      
      // return the text range
      return xBookmarkContent.getAnchor();
   }
    
    /**
     * Replaces a bookmark with given text.
     * @param bookmarkName
     * @param replaceText
     * @throws com.sun.star.container.NoSuchElementException
     * @throws com.sun.star.lang.WrappedTargetException
     */
    public void replaceBookmarkText(String bookmarkName, String replaceText) 
    			throws com.sun.star.container.NoSuchElementException,
				com.sun.star.lang.WrappedTargetException{
    	
      // get the Range of the Bookmarks text
      XTextRange xTextRange = getTextRangeViaBookmark( bookmarkName );
      
      // set the string of the range
      xTextRange.setString( replaceText );
      
   }
    
}
