/*
 * Gathers the client-wide user settings as static typed properties: tracing, main window position
 * and size, look and feel, the last login, the EJB naming entries, the event intervals, the
 * remembered server URLs, language, the SOAP timeout, artifact autosave, background images, font
 * type and size, and the advanced login flag. Many of them take two more string keys after the
 * default, such as ClientConfigurationTraceIsActive and its Desc counterpart. Class initialization
 * builds the EJB list and both font select models through private helpers, and the static block
 * adds a range check to the autosave interval. getAllOptionNames then reports the names of all
 * these properties.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.utils.property.IntegerRangePropertyValidator;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DirectoryProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.ExternalFileProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.UIManager;

public final class SystemUserOptions {

	private SystemUserOptions() {

	}
	
	/**
	 * @return a List of all option names
	 */
	public static List<String> getAllOptionNames() {
		// The 30 declared properties are listed by hand, so a new option appears in the result
		// only if it is added here too. List.of rejects null elements. None can occur once class
		// initialization has finished, because every listed field is assigned a new object during
		// it.
		List<IBISProperty> systemOptions = List.of(TraceUniqueFile, TraceIsActive, TraceOnStdOut, TracingLevel,
				TracingMaxFileSize, TracingMaxBackupIndex, XPos, YPos, Width, Height, LookAndFeel, LastLogin,
				LastPassword, EJBUrlKey, EJBProperties, EventRetryInterval, EventPointWaitInterval, RememberServerURLs,
				ServerURLs, SystemLanguage, Language, SoapTimeout, ArtifactsAutoSave, ArtifactsAutoSaveInterval, DefaultFontSize, DefaultFontType, BackgroundImage, 
				LoginBackgroundImages, LoginBackgroundImageRefreshInterval, ShowAdvancedLoginDialogOnStartup);
		// Maps each property to its name, in the order of the list above. Stream.toList returns an
		// unmodifiable list, and a new one is built on every call.
		return systemOptions.stream().map(IBISProperty::getName).toList();
	}

	/**
	 * Trace-Unique-File
	 */
	public final static BooleanProperty TraceUniqueFile = new BooleanProperty("Unique_Trace_File_Name",
			Boolean.valueOf(false), "ClientConfigurationTraceUniqueFile", "ClientConfigurationTraceUniqueFileDesc");

	/**
	 * Looks if Tracing is active
	 */
	public static final BooleanProperty TraceIsActive = new BooleanProperty("Trace_Is_Active", Boolean.valueOf(false),
			"ClientConfigurationTraceIsActive", "ClientConfigurationTraceIsActiveDesc");

	/**
	 * Looks if the Tracing should be at StdOut
	 */
	public final static BooleanProperty TraceOnStdOut = new BooleanProperty("Trace_On_Stdout", Boolean.valueOf(false),
			"ClientConfigurationTraceOnStdOut", "ClientConfigurationTraceOnStdOutDesc");

	/**
	 * Tracing Level
	 */
	public final static SelectProperty TracingLevel = new SelectProperty("TracingLevel",
			ServerConfiguration.getTraceLevelSelect(), "ServerTraceLevel", "ServerTraceLevelDesc");

	/**
	 * Tracing Max File Size
	 */
	public final static FileSizeProperty TracingMaxFileSize = new FileSizeProperty("TracingMaxFileSize", "8MB",
			"MaxSizeTraceLogs", "MaxSizeTraceLogsDesc");

	/**
	 * Tracing Max Backup File Index
	 */
	public final static IntegerProperty TracingMaxBackupIndex = new IntegerProperty("TracingMaxBackupIndex",
			Integer.valueOf(2), "NumberBackupTraceLogs", "NumberBackupTraceLogsDesc");
	// MainFrame-Group

	/**
	 * X-Pos
	 */
	public final static DoubleProperty XPos = new DoubleProperty("xpos", Double.valueOf(0.0));

	/**
	 * Y-Pos
	 */
	public final static DoubleProperty YPos = new DoubleProperty("ypos", Double.valueOf(0.0));

	/**
	 * Width
	 */
	public final static IntegerProperty Width = new IntegerProperty("width", Integer.valueOf(1024));

	/**
	 * Height
	 */
	public final static IntegerProperty Height = new IntegerProperty("height", Integer.valueOf(700));

	/**
	 * Looks and Feel
	 */
	public final static StringProperty LookAndFeel = new StringProperty("LookAndFeel",
			UIManager.getSystemLookAndFeelClassName());

	/**
	 * Last login name
	 */
	public final static StringProperty LastLogin = new StringProperty("Last_Login_Name", "");

	/**
	 * Last password
	 */
	public final static StringProperty LastPassword = new StringProperty("Last_Login_Password");

	/**
	 * EJB - Url - Key
	 */
	public final static StringProperty EJBUrlKey = new StringProperty("EJB_URL_Key", "java.naming.provider.url");

	/**
	 * EJB-Propertylist: List of Property-Objects
	 */
	public final static ListProperty EJBProperties = getEJBProperties();

	/**
	 * Runs once, while EJBProperties is initialized. It adds three named string entries: the
	 * initial naming context factory, the URL package prefixes and the ejb-name, with default
	 * values.
	 */
	private static ListProperty getEJBProperties() {
		ListProperty list = new ListProperty("EJBProperties");
		list.addProperty(new StringProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory"));
		list.addProperty(
				new StringProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces"));
		list.addProperty(new StringProperty("ejb-name", "IBISEJBClient"));
		return list;
	}

	/**
	 * Interval for the retry of the event system
	 */
	public static final IntegerProperty EventRetryInterval = new IntegerProperty("Event_Retry_Interval",
			Integer.valueOf(30000), "ClientConfigurationWorkBenchAutoRefresh",
			"ClientConfigurationWorkBenchAutoRefreshDesc");

	/**
	 * Wait interval of the event system
	 */
	public static final IntegerProperty EventPointWaitInterval = new IntegerProperty("Point_Wait_Intervall", Integer.valueOf(100));

	/**
	 * Integer setting with a default of 5 and the label keys of the URL cache. The remembered URLs
	 * themselves live in the separate ServerURLs property.
	 */
	public static final IntegerProperty RememberServerURLs = new IntegerProperty("RememberServerURLs",
			Integer.valueOf(5), "ClientConfigurationUrlCache", "ClientConfigurationUrlCacheDesc");

	/**
	 * Declared with a key only. Unlike EJBProperties, no entries are added to it here.
	 */
	public static final ListProperty ServerURLs = new ListProperty("ServerURLs");

	// Language-Group

	public static final StringProperty SystemLanguage = new StringProperty("SystemLanguage", Locale.getDefault().getLanguage());

	/**
	 * Defaults to the English language code. SystemLanguage takes the language of the JVM default
	 * locale when the class loads, so the two can differ.
	 */
	public static final StringProperty Language = new StringProperty("Language", Locale.ENGLISH.getLanguage());

	/**
	 * The default is given as 300L, the same number as the autosave interval; the unit comes from
	 * TimePeriodProperty, not from this line.
	 */
	public static final TimePeriodProperty SoapTimeout = new TimePeriodProperty("SoapTimeout", 300L,
			"ClientConfigurationTimeout", "ClientConfigurationTimeoutDesc"); 
	
	// Artifact autosave

	/**
	 * User option for Auto-saving opened artifacts.
	 */
	public static final BooleanProperty ArtifactsAutoSave = new BooleanProperty("ArtifactsAutoSave", Boolean.FALSE,
			"ClientConfigurationArtifactsAutoSave", "ClientConfigurationArtifactsAutoSaveDesc");
	
	/**
	 * User option for the interval between automatic saving of opened artifacts.
	 */
	public static final TimePeriodProperty ArtifactsAutoSaveInterval = new TimePeriodProperty("ArtifactsAutoSaveInterval", 300L,
			"ClientConfigurationArtifactsAutoSaveInterval", "ClientConfigurationArtifactsAutoSaveIntervalDesc");

	static {
		// Gives the autosave interval a range check bounded by 1 and 1000. Static initializers run
		// in textual order, so the field above is already assigned when this block runs.
		ArtifactsAutoSaveInterval.setPropertyValidator(new IntegerRangePropertyValidator(1, 1000));
	}
	
	//--------- Background images of the client --------------
	
	public static final ExternalFileProperty BackgroundImage = new ExternalFileProperty("BackgroundImage", "Default image",
			"BackgroundImage", "BackgroundImageDesc");
	
	/**
	 * Directory setting for the login screen backgrounds, with a text default instead of a path.
	 * The rotation property below stores its value under the key
	 * LoginBackgroundImageRotationDelay, which differs from its field name.
	 */
	public static final DirectoryProperty LoginBackgroundImages = new DirectoryProperty("LoginBackgroundImages", "Default images",
			"LoginBackgroundImages", "LoginBackgroundImagesDesc");
	
	public static final TimePeriodProperty LoginBackgroundImageRefreshInterval = new TimePeriodProperty("LoginBackgroundImageRotationDelay", 12L,
			"LoginBackgroundImageRotationDelay", "LoginBackgroundImageRotationDelayDesc");

	
	/**
	 * getAvailableFonts runs here, during class initialization, and queries a new FontManager. An
	 * exception thrown there would make initialization of the whole class fail.
	 */
	public static final SelectProperty DefaultFontType = new SelectProperty("FontType",
			getAvailableFonts(), "ClientConfiguration.Font.Type", "ClientConfiguration.Font.Type.Description");

	public static final SelectProperty DefaultFontSize = new SelectProperty("FontSize",
			getFontSizes(), "ClientConfiguration.Font.Size", "ClientConfiguration.Font.Size.Description");

	/**
	 * Sets the selected item to Lato before any item is added. It then passes each font name twice
	 * to addItem, once as the key and once as the shown value.
	 */
	private static SelectPropertyModel getAvailableFonts() {
		SelectPropertyModel selectPropertyModel = new SelectPropertyModel();
		selectPropertyModel.setSelectedItem("Lato");
		FontManager fontManager = new FontManager();
		fontManager.getAllAvailableFonts().forEach(i -> selectPropertyModel.addItem(i, i));
		return selectPropertyModel;
	}

	/**
	 * Offers 13 fixed sizes from 8 to 96 and preselects 14, which is one of them. String.valueOf
	 * turns each size into text, so the items and the selection are both strings.
	 */
	private static SelectPropertyModel getFontSizes() {
		SelectPropertyModel selectPropertyModel = new SelectPropertyModel();
		selectPropertyModel.setSelectedItem("14");
		Stream.of(8, 10, 12, 14, 16, 18, 20, 24, 32, 48, 64, 72, 96).forEach(i -> selectPropertyModel.addItem(String.valueOf(i), String.valueOf(i)));
		return selectPropertyModel;
	}
	
	/**
	 * Although declared after the helper methods, it is still assigned during class
	 * initialization, so it is set before any outside call to getAllOptionNames.
	 */
	public static final BooleanProperty ShowAdvancedLoginDialogOnStartup = new BooleanProperty("ShowAdvancedLoginDialogOnStartup", Boolean.FALSE);
}
