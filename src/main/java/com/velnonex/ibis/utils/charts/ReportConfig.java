/*
 * Holds the settings of one chart or table report and moves them to and from an
 * IBISPropertyHandler property set. read, called by the property constructor, fills the fields
 * from fixed property keys with defaults, builds the nested data, table-style and marker configs
 * from the same set, and generates a fresh id from the name. store writes the same keys back,
 * first copying each translatable text's default-language value into its plain field. Static
 * helpers sort a report-type key into a major type, a display group, a group-by kind and marker
 * support. clone shares every nested object except the data config, and copyWithNewID also gives
 * the copy a new id.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.List;

/**
 * The class ReportConfig stores the configuration of a chart in a
 * property set.
 *
 * @see IBISPropertyHandler
 */
public class ReportConfig      implements Comparable, Cloneable
{
    /**
     * Shared tracer for all instances; read logs portal roles at log level and folder roles at
     * debug level.
     */
    static final IBISTracer Tracer = IBISTracer.getTracer( ReportConfig.class );

    // Default width and height of the image

    public static final int DEFAULT_WIDTH = 600;
    /**
     * Height that read uses when no Height property exists; the no-argument constructor uses it
     * plus 100, giving 350.
     */
    public static final int DEFAULT_HEIGHT = 250;

    public static final int FACTOR_ONE = 1;
    public static final int FACTOR_MILLION = 1000000;

    /**
     * Key under which the dial units are kept as a map property; read looks only for this map and
     * store always writes it.
     */
    private static final String PROPERTY_DIAL_UNITS = "DialUnits";

    /**
     * Key of the string-list property holding the portal process roles, used by both read and
     * store.
     */
    public static final String PROPERTY_PORTAL_PROCESS_ROLES = "PortalProcessRoles";

    /**
     * Key of the second string-list property, holding the report folder's roles, which read and
     * store handle like the portal roles.
     */
    public static final String PROPERTY_REPORT_FOLDER_PORTAL_PROCESS_ROLES = "ReportFolderPortalProcessRoles";

    // Names of some configuration parameters

    public static final String PROPERTY_PARENT_ID = "ParentID";

    // Keys of the available chart types

    public static final String REPORT_TYPE_BARCHART = "Barchart";
    /**
     * These keys are the values of the ChartType property, and the static helpers compare against
     * them with case-sensitive equals; read falls back to Barchart when the property is absent.
     */
    public static final String REPORT_TYPE_BARCHART3D = "Barchart3D";
    public static final String REPORT_TYPE_STACKED_BARCHART = "StackedBarchart";
    public static final String REPORT_TYPE_STACKED_BARCHART3D = "StackedBarchart3D";
    public static final String REPORT_TYPE_TIME_SERIE_BARCHART = "TimeSerieBarchart";
    public static final String REPORT_TYPE_AREACHART = "Areachart";
    public static final String REPORT_TYPE_STACKED_AREACHART = "StackedAreachart";
    public static final String REPORT_TYPE_TIME_SERIE_AREACHART = "TimeSerieAreachart";
    public static final String REPORT_TYPE_DIALCHART = "Dialchart";
    public static final String REPORT_TYPE_PIE = "Pie";
    public static final String REPORT_TYPE_PIE3D = "Pie3D";
    public static final String REPORT_TYPE_RING = "Ring";
    public static final String REPORT_TYPE_LINE_CHART = "Line";
    public static final String REPORT_TYPE_TIME_SERIE_CHART = "TimeSerie";
    public static final String REPORT_TYPE_GANTT = "Gantt";
    public static final String REPORT_TYPE_TABLE = "Table";
    /**
     * Only this key and Table map to the TABLE major type and to the Table group.
     */
    public static final String REPORT_TYPE_TIME_SERIE_TABLE = "TimeSerieTable";

    /**
     * Group keys returned by getReportTypeGroup; Barchart, Areachart, Dialchart and Table are the
     * same strings as the type keys of those names, while Linechart and Piechart match no type
     * key.
     */
    public static final String REPORT_TYPE_GROUP_BARCHART = "Barchart";
    public static final String REPORT_TYPE_GROUP_AREACHART = "Areachart";
    public static final String REPORT_TYPE_GROUP_LINECHART = "Linechart";
    public static final String REPORT_TYPE_GROUP_PIECHART = "Piechart";
    public static final String REPORT_TYPE_GROUP_DIALCHART = "Dialchart";
    public static final String REPORT_TYPE_GROUP_TABLE = "Table";


    /**
     * Gives TABLE only for Table and TimeSerieTable; every other string, including Gantt or a
     * misspelt key, yields CHART. reportType must be non-null, because equals is called on it.
     */
    public static ReportMajorType getMajorType( String reportType )
    {
        return (reportType.equals( REPORT_TYPE_TABLE ) || reportType.equals( REPORT_TYPE_TIME_SERIE_TABLE )) ?
                ReportMajorType.TABLE : ReportMajorType.CHART;
    }

    /**
     * Tests the report's type against each family in turn and returns the first match, e.g.
     * StackedBarchart3D passes the first test and yields Barchart. getReportType() is called
     * afresh in each test, so the report's type must be non-null.
     */
    public static String getReportTypeGroup( ReportConfig reportConfig )
    {
        if (reportConfig.getReportType().equals( REPORT_TYPE_BARCHART )
                || reportConfig.getReportType().equals( REPORT_TYPE_BARCHART3D )
                || reportConfig.getReportType().equals( REPORT_TYPE_STACKED_BARCHART )
                || reportConfig.getReportType().equals( REPORT_TYPE_STACKED_BARCHART3D )
                || reportConfig.getReportType().equals( REPORT_TYPE_TIME_SERIE_BARCHART )) {

            return REPORT_TYPE_GROUP_BARCHART;
        } else
        if (reportConfig.getReportType().equals( REPORT_TYPE_AREACHART )
                || reportConfig.getReportType().equals( REPORT_TYPE_STACKED_AREACHART )
                || reportConfig.getReportType().equals( REPORT_TYPE_TIME_SERIE_AREACHART )) {

            return REPORT_TYPE_GROUP_AREACHART;
        } else
        if (reportConfig.getReportType().equals( REPORT_TYPE_LINE_CHART )
                || reportConfig.getReportType().equals( REPORT_TYPE_TIME_SERIE_CHART )) {

            // Line and TimeSerie both give Linechart, a group key that is not itself a type key.
            return REPORT_TYPE_GROUP_LINECHART;
        } else
        if (reportConfig.getReportType().equals( REPORT_TYPE_PIE )
                || reportConfig.getReportType().equals( REPORT_TYPE_PIE3D )
                || reportConfig.getReportType().equals( REPORT_TYPE_RING )) {

            // Pie, Pie3D and Ring share the Piechart group.
            return REPORT_TYPE_GROUP_PIECHART;
        } else
        if (reportConfig.getReportType().equals( REPORT_TYPE_DIALCHART )) {

            return REPORT_TYPE_GROUP_DIALCHART;
        } else
        if (reportConfig.getReportType().equals( REPORT_TYPE_TABLE )
                || reportConfig.getReportType().equals( REPORT_TYPE_TIME_SERIE_TABLE )) {

            return REPORT_TYPE_GROUP_TABLE;
        }

        // Reached for Gantt and for any unknown key, so callers get an empty string rather than
        // null.
        return "";
    }

    /**
     * Returns timeserie for the four time-series types, TimeSerie, TimeSerieBarchart,
     * TimeSerieAreachart and TimeSerieTable, and category for all others, e.g. Barchart gives
     * category. The result constants are declared further down, which Java allows because the
     * reference is inside a method body.
     */
    public static String getGroupByConfigType( String reportType )
    {
        return (reportType.equals( REPORT_TYPE_TIME_SERIE_CHART )
                || reportType.equals( REPORT_TYPE_TIME_SERIE_BARCHART )
                || reportType.equals( REPORT_TYPE_TIME_SERIE_AREACHART )
                || reportType.equals( REPORT_TYPE_TIME_SERIE_TABLE )) ? GROUPBY_CONFIG_TYPE_TIMESERIE
                : GROUPBY_CONFIG_TYPE_CATEGORY;
    }


    /**
     * The two values getGroupByConfigType can return.
     */
    public static final String GROUPBY_CONFIG_TYPE_CATEGORY = "category";
    public static final String GROUPBY_CONFIG_TYPE_TIMESERIE = "timeserie";


    /**
     * Orientation values; read and the no-argument constructor default to Vertical, and
     * setOrientation stores any string as given.
     */
    public static final String ORIENTATION_VERTICAL = "Vertical";
    public static final String ORIENTATION_HORIZONTAL = "Horizontal";

    /**
     * LegendAnchor values; both read and the no-argument constructor default to Bottom.
     */
    public static final String LEGEND_ANCHOR_TOP = "Top";
    public static final String LEGEND_ANCHOR_RIGHT = "Right";
    public static final String LEGEND_ANCHOR_LEFT = "Left";
    public static final String LEGEND_ANCHOR_BOTTOM = "Bottom";

    public static final String WORKFLOW_LOG_VIEW = "Workflow log";
    public static final String SYSTEM_LOG_VIEW = "System statistic log";
    public static final String MODULE_LOG_VIEW = "Module log";

    /**
     * True for eight types: Barchart, Barchart3D, both stacked bar charts, TimeSerieBarchart,
     * Line, TimeSerie and Dialchart. Area charts, pies, Ring, Gantt, tables and unknown keys
     * return false.
     */
    public static boolean supportsMarkers( String reportType )
    {
        return reportType.equals( REPORT_TYPE_BARCHART )
               || reportType.equals( REPORT_TYPE_BARCHART3D )
               || reportType.equals( REPORT_TYPE_LINE_CHART )
               || reportType.equals( REPORT_TYPE_STACKED_BARCHART )
               || reportType.equals( REPORT_TYPE_STACKED_BARCHART3D )
               || reportType.equals( REPORT_TYPE_TIME_SERIE_BARCHART )
               || reportType.equals( REPORT_TYPE_DIALCHART )
               || reportType.equals( REPORT_TYPE_TIME_SERIE_CHART );
    }

    /**
     * The position of the report in the list.
     */
    private int myPosition;

    /**
     * The name of the report.
     */
    protected String myName;
    /**
     * Translations of the name. read sets its default-language text to the plain name, and store
     * copies that text back into myName when present, so the pair agree after each read or store.
     */
    protected TranslatableText myTranslatableName;

    /**
     * The description of the report.
     */
    protected String myDescription;
    /**
     * Kept in step with myDescription in the same way as the name pair.
     */
    protected TranslatableText myTranslatableDescription;

    /**
     * The type of the report.
     */
    protected String myReportType;

    /**
     * The title of the group column.
     */
    protected String myGroupTitle;
    /**
     * Kept in step with myGroupTitle in the same way as the name pair.
     */
    protected TranslatableText myTranslatableGroupTitle;

    /**
     * The title of the data column.
     */
    protected String myDataTitle;
    /**
     * Kept in step with myDataTitle in the same way as the name pair.
     */
    protected TranslatableText myTranslatableDataTitle;

    /**
     * The title of the report.
     */
    protected String myTitle;
    /**
     * Kept in step with myTitle in the same way as the name pair.
     */
    protected TranslatableText myTranslatableTitle;

    /**
     * The orientation of the report.
     */
    protected String myOrientation;

    /**
     * External Link Settings
     */
    protected boolean myExtLinkEnabled;
    /**
     * Link label, read only from the ExtLinkName map property; unlike the titles it has no
     * plain-string partner, and it becomes empty text when the map is missing.
     */
    protected TranslatableText myExtLinkName;
    /**
     * URL of the external link; read fetches it without a default value.
     */
    protected String myExtLinkURL;

    /**
     * Toggle visibility in management cockpit
     */
    private boolean myVisibleInManagementCockpit;

    /**
     * Show an legend on the report.
     */
    private boolean myVisibleLegend;

    /**
     * Antialias the graphics of the report.
     */
    private boolean myEnableAntialiasing;
    /**
     * Show the data as a table with the report.
     */
    private boolean myShowDataTable;

    /**
     * The position of the legend.
     */
    private String myLegendAnchor;

    /**
     * The width of the report image.
     */
    private int myWidth;

    /**
     * The height of the report image.
     */
    private int myHeight;

    /**
     * Roles read from and stored under PROPERTY_PORTAL_PROCESS_ROLES; the getter and setter pass
     * the list itself, and clone shares it between copies.
     */
    private List<String> myPortalProcessRoles;

    /**
     * Folder roles, handled the same way as myPortalProcessRoles, including sharing by the
     * accessors and by clone.
     */
    private List<String> myReportFolderPortalProcessRoles;

    /**
     * Folder in which the report is stored.
     */
    protected String myReportFolder;

    /**
     * Id of the report.
     */
    protected String myId = new UID().toString();

    /**
     * Owner of the report.
     */
    protected String myOwner;

    /**
     * Id of the parent report.
     */
    protected String myParentID;

    /**
     * Table designer config
     */
    protected TableStyle myTableStyle;


    /**
     * Marker config
     */
    protected MarkerConfig myMarkerConfig;

    /**
     *  Units for the text to be displayed on the dial
     */
    protected TranslatableText myDialUnits = new TranslatableText( "%" );

    /**
     * Configuration of the datasource.
     */
    protected ReportDataConfig myDataConfig;

    /**
     * Coarse split used by getMajorType: tables against every kind of chart.
     */
    public enum ReportMajorType { CHART, TABLE };

    /**
     * Applies the static getMajorType to this report's current type key, so the type must be
     * non-null.
     */
    public ReportMajorType getMajorType()
    {
        return getMajorType( this.myReportType );
    }

    /**
     * Constructor of ReportConfig.
     */
    public ReportConfig()
    {
        // Defaults for a new report: folder "/", owner root, empty texts, Barchart, position 1,
        // vertical orientation, legend shown at the bottom and antialiasing on. myId keeps the raw
        // UID from its initializer, not a createID value. Height is DEFAULT_HEIGHT + 100 = 350,
        // while read falls back to 250.
        myPortalProcessRoles = new ArrayList<String>();
        this.myReportFolderPortalProcessRoles = new ArrayList<String>();
        myReportFolder = "/";
        myOwner = "root";
        myDescription = "";
        myTranslatableDescription = new TranslatableText( "" );
        myName = "";
        myTranslatableName = new TranslatableText( "" );
        myParentID = null;
        myTitle = "";
        myTranslatableTitle = new TranslatableText( "" );
        myDataConfig = new ReportDataConfig();
        myTableStyle = new TableStyle();
        myMarkerConfig = new MarkerConfig();

        myReportType = REPORT_TYPE_BARCHART;
        myPosition = 1;
        myGroupTitle = "";
        myTranslatableGroupTitle = new TranslatableText( "" );
        myDataTitle = "";
        myTranslatableDataTitle = new TranslatableText( "" );
        myOrientation = ORIENTATION_VERTICAL;
        myExtLinkEnabled = false;
        myExtLinkName = new TranslatableText( "" );
        myExtLinkURL = "";
        myVisibleLegend = true;
        myEnableAntialiasing = true;
        myShowDataTable = false;
        myLegendAnchor = LEGEND_ANCHOR_BOTTOM;
        myWidth = DEFAULT_WIDTH;
        myHeight = DEFAULT_HEIGHT + 100;
    }

    /**
     * Constructor of ReportConfig. Reads the configuration from the
     * given property set.
     *
     * @param props
     *            a property set, containing the configuration of the report
     */
    public ReportConfig( IBISPropertyHandler props )
    {
        // Field initializers for myId and myDialUnits run first and read then replaces both;
        // myPosition keeps Java's default 0 here because read never sets it.
        read( props );
    }

    public MarkerConfig getMarkerConfig()
    {
        return myMarkerConfig;
    }

    public void setMarkerConfig( MarkerConfig markerConfig )
    {
        myMarkerConfig = markerConfig;
    }

    public TableStyle getTableStyle()
    {
        return myTableStyle;
    }

    public void setTableStyle( TableStyle style )
    {
        myTableStyle = style;
    }

    /**
     * Units text shown on dial charts; it is "%" both from the field initializer and in read when
     * the property is missing.
     */
    public TranslatableText getDialUnits()
    {
        return myDialUnits;
    }

    public void setDialUnits( TranslatableText dialUnits )
    {
        myDialUnits = dialUnits;
    }

    /**
     * Reads the configuration of the report from the given property set.
     *
     * @param props
     *            a property set, containing the configuration of the report
     */
    protected void read( IBISPropertyHandler props )
    {
        Tracer.debug( "read(IBISPropertyHandler)");

        IBISProperty p;

        // props.get returns the raw stored object, which counts as roles only when it is a
        // StringListProperty; any other value leaves the list empty.
        Object o = props.get( PROPERTY_PORTAL_PROCESS_ROLES );
        // A new list replaces the old one, so a repeated read keeps no roles from an earlier set
        // and an absent key gives an empty list, not null.
        this.myPortalProcessRoles = new ArrayList<String>();
        if (o instanceof StringListProperty) {

            StringListProperty roleList = (StringListProperty) o;
            String[] arr = roleList.toArray();
            for (String role : arr) {
                Tracer.log( "Role:" + role );
                myPortalProcessRoles.add( role );
            }
        }

        // Folder roles are read the same way as the portal roles, into a new list as well.
        o = props.get( PROPERTY_REPORT_FOLDER_PORTAL_PROCESS_ROLES );
        this.myReportFolderPortalProcessRoles = new ArrayList<String>();
        if (o instanceof StringListProperty) {

            StringListProperty roleList = (StringListProperty) o;
            String[] arr = roleList.toArray();
            for (String role : arr) {
                Tracer.debug( "ReportFolderRole:" + role );
                myReportFolderPortalProcessRoles.add( role );
            }
        }

        // Plain keys fall back to the same values the no-argument constructor sets: folder "/",
        // owner root and an empty description.
        myReportFolder = props.getProperty( "ChartFolder", "/" );
        myOwner = props.getProperty( "Owner", "root" );
        myDescription = props.getProperty( "Description", "" );

        // A stored map property holds the translations and is cast to MapProperty, so any other
        // property type under this key throws ClassCastException. Without it, the translatable
        // text is built from the plain description.
        p = props.get( "TranslatableDescription" );
        if( p != null ) {
            myTranslatableDescription = new TranslatableText( (MapProperty) p );

        } else {
            myTranslatableDescription = new TranslatableText( myDescription );
        }
        // The plain Description value always overwrites the default-language entry, so on read the
        // plain key wins; store works the other way round.
        myTranslatableDescription.setDefaultLanguageText( myDescription );

        myName = props.getProperty( "Name", "" );

        p = props.get( "TranslatableName" );
        if( p != null ) {
            myTranslatableName = new TranslatableText( (MapProperty) p );

        } else {
            myTranslatableName = new TranslatableText( myName );
        }
        myTranslatableName.setDefaultLanguageText( myName );

        // Must run after the name is read, because createID builds the id from myName. No id is
        // read from the set, so each read produces a new id.
        myId = this.createID();

        // Parent id stays null when the key is absent, and getParentID then returns null.
        myParentID = props.getProperty( PROPERTY_PARENT_ID, null );
        // The nested configs read their own keys from the same property set.
        myDataConfig = new ReportDataConfig( props );
        myTableStyle = new TableStyle( props );
        myMarkerConfig = new MarkerConfig( props );

        // Unknown type strings are kept as given; the static helpers then treat them as charts in
        // the category group, with no markers and an empty display group.
        myReportType = props.getProperty( "ChartType", REPORT_TYPE_BARCHART );
        myTitle = props.getProperty( "Title", "" );

        p = props.get( "TranslatableTitle" );
        if( p != null ) {
            myTranslatableTitle = new TranslatableText( (MapProperty) p );

        } else {
            myTranslatableTitle = new TranslatableText( myTitle );
        }
        // Title, group title and data title repeat the description pattern: map if present, plain
        // fallback, then the plain value set as default-language text.
        myTranslatableTitle.setDefaultLanguageText( myTitle );

        myGroupTitle = props.getProperty( "GroupTitle", "" );
        p = props.get( "TranslatableGroupTitle" );
        if( p != null ) {
            myTranslatableGroupTitle = new TranslatableText( (MapProperty) p );

        } else {
            myTranslatableGroupTitle = new TranslatableText( myGroupTitle );
        }
        myTranslatableGroupTitle.setDefaultLanguageText( myGroupTitle );

        myDataTitle = props.getProperty( "DataTitle", "" );
        p = props.get( "TranslatableDataTitle" );
        if( p != null ) {
            myTranslatableDataTitle = new TranslatableText( (MapProperty) p );

        } else {
            myTranslatableDataTitle = new TranslatableText( myDataTitle );
        }
        myTranslatableDataTitle.setDefaultLanguageText( myDataTitle );

        myOrientation = props.getProperty( "Orientation",
                ORIENTATION_VERTICAL );
        myExtLinkEnabled = props.getBoolProperty( "ExtLinkEnabled", false );
        // Without the ExtLinkName map the label becomes empty text; no plain ExtLinkName string is
        // consulted.
        p = props.get( "ExtLinkName" );
        if( p != null ) {
            myExtLinkName = new TranslatableText( (MapProperty) p );

        } else {
            myExtLinkName = new TranslatableText( "" );
        }
        myExtLinkURL = props.getProperty( "ExtLinkURL" );
        // Cockpit visibility defaults to true when the key is absent.
        myVisibleInManagementCockpit = props.getBoolProperty( "VisibleInManagementCockpit", true );
        myVisibleLegend = props.getBoolProperty( "VisibleLegend", true );
        myLegendAnchor = props.getProperty( "LegendAnchor", LEGEND_ANCHOR_BOTTOM );
        myEnableAntialiasing = props.getBoolProperty( "EnableAntialiasing", true );
        myShowDataTable = props.getBoolProperty( "ShowDataTable", false );
        // Width and height fall back to 600 and 250 when absent.
        myWidth = props.getIntProperty( "Width", DEFAULT_WIDTH );
        myHeight = props.getIntProperty( "Height", DEFAULT_HEIGHT );

        // Dial units come only from the map property; without it the text is "%".
        p = props.get( PROPERTY_DIAL_UNITS );
        if( p != null ) {
            myDialUnits = new TranslatableText( (MapProperty) p );
        } else {
            myDialUnits = new TranslatableText( "%" );
        }
    }

    /**
     * Stores the configuration of the report in the given property set.
     *
     * @param props
     *            a property set, where the configuration of the report is
     *            stored
     */
    public void store( IBISPropertyHandler props )
    {
        // Writes the keys read uses; myPosition and myId are not written, so neither survives a
        // store and read cycle.
        props.setProperty( "ChartFolder", myReportFolder );
        // A default-language text in the translatable description replaces the plain value before
        // writing, e.g. plain "old" with default-language "new" stores "new" under both keys;
        // without such text the plain value is written unchanged.
        if( myTranslatableDescription.hasDefaultLanguageText() ) {
            myDescription = myTranslatableDescription.getDefaultLanguageText();
        }
        props.setProperty( "Description", myDescription );
        props.setProperty( myTranslatableDescription.asMapProperty( "TranslatableDescription" ) );

        // myParentID is written as it is, including null.
        props.setProperty( PROPERTY_PARENT_ID, myParentID );

        // Roles are copied one by one into an array because the list property takes a String
        // array; an empty list stores an empty array. The list must be non-null, since its size is
        // read.
        StringListProperty roles = new StringListProperty();
        roles.setName( PROPERTY_PORTAL_PROCESS_ROLES );

        String[] l = new String[this.myPortalProcessRoles.size()];
        for (int i=0; i<this.myPortalProcessRoles.size(); i++) {
            l[i] = this.myPortalProcessRoles.get( i );
        }
        roles.setValue( l );
        props.setProperty( roles );

        roles = new StringListProperty();
        roles.setName( PROPERTY_REPORT_FOLDER_PORTAL_PROCESS_ROLES );

        l = new String[this.myReportFolderPortalProcessRoles.size()];
        for (int i=0; i<this.myReportFolderPortalProcessRoles.size(); i++) {
            l[i] = this.myReportFolderPortalProcessRoles.get( i );
        }
        roles.setValue( l );
        props.setProperty( roles );

        // Nested configs write their own keys into the same set, matching the constructor calls in
        // read.
        myDataConfig.store( props );
        myTableStyle.store( props );
        myMarkerConfig.store(props);

        props.setProperty( "ChartType", myReportType );
        // Name, title, group title and data title repeat the description step: the
        // default-language text, if present, replaces the plain field before both keys are
        // written.
        if( myTranslatableName.hasDefaultLanguageText() ) {
            myName = myTranslatableName.getDefaultLanguageText();
        }
        props.setProperty( "Name", myName );
        props.setProperty( myTranslatableName.asMapProperty( "TranslatableName" ) );
        props.setProperty( "Owner", myOwner );
        if( myTranslatableTitle.hasDefaultLanguageText() ) {
            myTitle = myTranslatableTitle.getDefaultLanguageText();
        }
        props.setProperty( "Title", myTitle );
        props.setProperty( myTranslatableTitle.asMapProperty( "TranslatableTitle" ) );

        if( myTranslatableGroupTitle.hasDefaultLanguageText() ) {
            myGroupTitle = myTranslatableGroupTitle.getDefaultLanguageText();
        }
        props.setProperty( "GroupTitle", myGroupTitle );
        props.setProperty( myTranslatableGroupTitle.asMapProperty( "TranslatableGroupTitle" ));

        if( myTranslatableDataTitle.hasDefaultLanguageText() ) {
            myDataTitle = myTranslatableDataTitle.getDefaultLanguageText();
        }
        props.setProperty( "DataTitle", myDataTitle );
        props.setProperty( myTranslatableDataTitle.asMapProperty( "TranslatableDataTitle" ) );
        props.setProperty( "Orientation", myOrientation );
        props.setProperty( "VisibleInManagementCockpit", myVisibleInManagementCockpit );
        props.setProperty( "VisibleLegend", myVisibleLegend );
        props.setProperty( "LegendAnchor", myLegendAnchor );
        props.setProperty( "EnableAntialiasing", myEnableAntialiasing );
        props.setProperty( "ShowDataTable", myShowDataTable );
        props.setProperty( "Width", myWidth );
        props.setProperty( "Height", myHeight );
        props.setProperty( "ExtLinkEnabled", myExtLinkEnabled );
        props.setProperty( myExtLinkName.asMapProperty( "ExtLinkName" ) );
        props.setProperty( "ExtLinkURL", myExtLinkURL );
        // Dial units are always written as a map, which is the only form read looks for.
        props.setProperty( myDialUnits.asMapProperty( PROPERTY_DIAL_UNITS ) );
    }

    /**
     * Create a new configuration by copying this one. The data
     * configuration is copied as well.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Clone this configuration
        ReportConfig repCfg = (ReportConfig) super.clone();

        // Clone the data configuration
        repCfg.myDataConfig = (ReportDataConfig) this.myDataConfig.clone();

        // Only the data config is copied deeply; the role lists, table style, marker config and
        // translatable texts are shared by original and clone, so changing one through the copy
        // changes the other. myId is copied unchanged.
        return repCfg;
    }


    /**
     * Clones the report and gives the copy an id generated from its own name, so the two can be
     * stored side by side. If cloning throws, the exception is logged and null is returned.
     */
    public ReportConfig copyWithNewID()
    {
        try
        {
            ReportConfig copy = (ReportConfig)clone();
            copy.myId = copy.createID();
            return copy;
        }
        catch( CloneNotSupportedException ex )
        {
            Tracer.log( ex );
            return null;
        }
    }

    /* Getter and Setter */

    public boolean isShowDataTable()
    {
        return myShowDataTable;
    }

    public void setShowDataTable( boolean showDataTable )
    {
        myShowDataTable = showDataTable;
    }

    public boolean isVisibleLegend()
    {
        return myVisibleLegend;
    }

    public void setVisibleLegend( boolean visibleLegend )
    {
        myVisibleLegend = visibleLegend;
    }

    public String getLegendAnchor()
    {
        return myLegendAnchor;
    }

    public void setLegendAnchor( String legendAnchor )
    {
        myLegendAnchor = legendAnchor;
    }

    public String getReportType()
    {
        return myReportType;
    }

    /**
     * Stores any string, with no check against the type keys.
     */
    public void setReportType( String chartType )
    {
        myReportType = chartType;
    }

    public String getDataTitle()
    {
        return myDataTitle;
    }

    public void setDataTitle( String dataTitle )
    {
        myDataTitle = dataTitle;
    }

    public TranslatableText getTranslatableDataTitle()
    {
        return this.myTranslatableDataTitle;
    }

    public void setTranslatableDataTitle( TranslatableText dataTitle )
    {
        this.myTranslatableDataTitle = dataTitle;
    }

    public String getGroupTitle()
    {
        return myGroupTitle;
    }

    public void setGroupTitle( String groupTitle )
    {
        myGroupTitle = groupTitle;
    }

    public TranslatableText getTranslatableGroupTitle()
    {
        return this.myTranslatableGroupTitle;
    }

    public void setTranslatableGroupTitle( TranslatableText groupTitle )
    {
        this.myTranslatableGroupTitle = groupTitle;
    }

    public int getHeight()
    {
        return myHeight;
    }

    public void setHeight( int height )
    {
        myHeight = height;
    }

    public String getOrientation()
    {
        return myOrientation;
    }

    public void setOrientation( String orientation )
    {
        myOrientation = orientation;
    }

    public int getPosition()
    {
        return myPosition;
    }

    public void setPosition( int position )
    {
        this.myPosition = position;
    }

    public boolean isAntialiasing()
    {
        return myEnableAntialiasing;
    }

    public void setAntialiasing( boolean antialiasing )
    {
        this.myEnableAntialiasing = antialiasing;
    }

    public int getWidth()
    {
        return myWidth;
    }

    public void setWidth( int width )
    {
        myWidth = width;
    }

    /**
     * Returns the live list, so changes made through it are written by the next store.
     */
    public List<String> getPortalProcessRoles()
    {
        return myPortalProcessRoles;
    }

    /**
     * Keeps the caller's list itself, so later changes by the caller show up here; store needs it
     * non-null, since it reads the list's size.
     */
    public void setPortalProcessRoles( List<String> myUserRoles )
    {
        Tracer.log( "setPortalProcessRoles");

        this.myPortalProcessRoles = myUserRoles;
    }

    public List<String> getReportFolderPortalProcessRoles()
    {
        return myReportFolderPortalProcessRoles;
    }

    public void setReportFolderPortalProcessRoles(List<String> myReportFolderUserRoles)
    {
        this.myReportFolderPortalProcessRoles = myReportFolderUserRoles;
    }

    public String getReportFolder()
    {
        return myReportFolder;
    }

    public void setReportFolder( String chartFolder )
    {
        myReportFolder = chartFolder;
    }

    /**
     * Stored as given; getID lowercases on every call, so setID("ABC") followed by getID() gives
     * "abc".
     */
    public void setID( String id )
    {
        myId = id;
    }

    public String getID()
    {
        return myId.toLowerCase();
    }

    public String getDescription()
    {
        return myDescription;
    }

    public void setDescription( String description )
    {
        this.myDescription = description;
    }

    public TranslatableText getTranslatableDescription()
    {
        return this.myTranslatableDescription;
    }

    public void setTranslatableDescription( TranslatableText desc )
    {
        this.myTranslatableDescription = desc;
    }

    public String getName()
    {
        return myName;
    }

    public void setName( String name )
    {
        this.myName = name;
    }

    public TranslatableText getTranslatableName()
    {
        return this.myTranslatableName;
    }

    public void setTranslatableName( TranslatableText name )
    {
        this.myTranslatableName = name;
    }

    public String getOwner()
    {
        return myOwner;
    }

    public void setOwner( String owner )
    {
        this.myOwner = owner;
    }

    /**
     * Lowercases a non-null parent id as getID does, and returns null unchanged.
     */
    public String getParentID()
    {
        if( myParentID != null ) {
            return myParentID.toLowerCase();
        }

        return myParentID;
    }

    public void setParentID( String parentID )
    {
        this.myParentID = parentID;
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha"; an object that is not a ReportConfig compares as equal (0).
     */
    @Override
    public int compareTo( Object o )
    {
        if( o instanceof ReportConfig ) {
            ReportConfig config = (ReportConfig) o;

            return this.getName().compareTo( config.getName() );

        } else {
            return 0;
        }
    }

    /**
     * Creates a unique id for this report.
     */
    public String createID()
    {
        // Replace umlauts
        String name = StringUtil.replaceUmlauts( this.myName );
        // Each call gives a different id, because a new UID is made every time. Colons,
        // backslashes and slashes in it become underscores; the regex "\\\\" matches a single
        // backslash.
        String id = new UID().toString();

        // replace special characters
        id = id.replaceAll( ":", "_" );
        id = id.replaceAll( "\\\\", "_" );
        id = id.replaceAll( "/", "_" );

        // The result has the form name@report@uid, all lowercased, so a report named "Sales" gets
        // an id starting "sales@report@".
        return (name + "@" + "report" + "@" + id).toLowerCase();
    }



    public ReportDataConfig getDataConfig()
    {
        return myDataConfig;
    }

    /**
     * Replaces the object that clone copies deeply and that store asks to write its keys.
     */
    public void setDataConfig( ReportDataConfig dataConfig )
    {
        myDataConfig = dataConfig;
    }

    public String getTitle()
    {
        return myTitle;
    }

    public void setTitle( String title )
    {
        this.myTitle = title;
    }

    public TranslatableText getTranslatableTitle()
    {
        return this.myTranslatableTitle;
    }

    public void setTranslatableTitle( TranslatableText title )
    {
        this.myTranslatableTitle = title;
    }

    public boolean isExtLinkEnabled()
    {
        return myExtLinkEnabled;
    }

    public void setExtLinkEnabled( boolean myExtLinkEnabled )
    {
        this.myExtLinkEnabled = myExtLinkEnabled;
    }

    public TranslatableText getExtLinkName()
    {
        return myExtLinkName;
    }

    public void setExtLinkName( TranslatableText myExtLinkName )
    {
        this.myExtLinkName = myExtLinkName;
    }

    public String getExtLinkURL()
    {
        return myExtLinkURL;
    }

    public void setExtLinkURL( String myExtLinkURL )
    {
        this.myExtLinkURL = myExtLinkURL;
    }

    @Override
    public String toString()
    {
        // Lists every field, including both the plain and translatable texts; it shows the raw
        // myId, not the lowercased getID value.
        return "ReportConfig{" +
                "myPosition=" + myPosition +
                ", myName='" + myName + '\'' +
                ", myTranslatableName=" + myTranslatableName +
                ", myDescription='" + myDescription + '\'' +
                ", myTranslatableDescription=" + myTranslatableDescription +
                ", myReportType='" + myReportType + '\'' +
                ", myGroupTitle='" + myGroupTitle + '\'' +
                ", myTranslatableGroupTitle=" + myTranslatableGroupTitle +
                ", myDataTitle='" + myDataTitle + '\'' +
                ", myTranslatableDataTitle=" + myTranslatableDataTitle +
                ", myTitle='" + myTitle + '\'' +
                ", myTranslatableTitle=" + myTranslatableTitle +
                ", myOrientation='" + myOrientation + '\'' +
                ", myExtLinkEnabled=" + myExtLinkEnabled +
                ", myExtLinkName=" + myExtLinkName +
                ", myExtLinkURL='" + myExtLinkURL + '\'' +
                ", myVisibleInManagementCockpit=" + myVisibleInManagementCockpit +
                ", myVisibleLegend=" + myVisibleLegend +
                ", myEnableAntialiasing=" + myEnableAntialiasing +
                ", myShowDataTable=" + myShowDataTable +
                ", myLegendAnchor='" + myLegendAnchor + '\'' +
                ", myWidth=" + myWidth +
                ", myHeight=" + myHeight +
                ", myPortalProcessRoles=" + myPortalProcessRoles +
                ", myReportFolderPortalProcessRoles=" + myReportFolderPortalProcessRoles +
                ", myReportFolder='" + myReportFolder + '\'' +
                ", myId='" + myId + '\'' +
                ", myOwner='" + myOwner + '\'' +
                ", myParentID='" + myParentID + '\'' +
                ", myTableStyle=" + myTableStyle +
                ", myMarkerConfig=" + myMarkerConfig +
                ", myDialUnits=" + myDialUnits +
                ", myDataConfig=" + myDataConfig +
                '}';
    }
}
