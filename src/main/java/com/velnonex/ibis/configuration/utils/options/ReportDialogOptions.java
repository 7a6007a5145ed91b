/*
 * Declares the saved layout of the report dialog as shared static properties, each tied to a
 * string key. They cover the dialog bounds (300, 300, 800, 600), the divider between the list and
 * the details (150), the widths of the overview table's three columns and the widths of the detail
 * table's four columns. No code here reads or writes them; the class only fixes each key and its
 * default. Some keys keep spellings such as DeviderLocation and DetailColum. Changing a key string
 * ties the property to a different name.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class ReportDialogOptions {

	/**
	 * The private constructor stops the class from being instantiated, so it serves only as a
	 * holder of constants.
	 */
	private ReportDialogOptions() {}
	
	/**
	 *  the ReportDialogBounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty("ReportDialog.Bounds", 300, 300, 800, 600);
	
	/**
	 *  List and Details Devider Location
	 */
	public static final IntegerProperty ListAndDetailsDividerLocation = new IntegerProperty("ReportDialog.DeviderLocation", Integer.valueOf(150));
	
	/**
	 * Overview-Column Type Width
	 */
	public static final IntegerProperty OverviewColumnWidthType = new IntegerProperty("ReportDialog.OverviewColumnTypeWidth", Integer.valueOf(100));
	
	/**
	 *  Overview-Column File Width
	 */
	public static final IntegerProperty OverviewColumnWidthFile = new IntegerProperty("ReportDialog.OverviewColumnFileWidth", Integer.valueOf(400));
	
	/**
	 * Overview-Column Date Width
	 */
	public static final IntegerProperty OverviewColumnWidthDate = new IntegerProperty("ReportDialog.OverviewColumnDateWidth", Integer.valueOf(100));
	
	/**
	 *  Detail-Column Type Width
	 */
	public static final IntegerProperty DetailColumnWidthType = new IntegerProperty("ReportDialog.DetailColumTypeWidth", Integer.valueOf(100));
	
	/**
	 *  Detail-Column Descripton Width
	 */
	public static final IntegerProperty DetailColumnWidthDescription = new IntegerProperty("ReportDialog.DetailColumDescWidth", Integer.valueOf(300));

	/**
	 *  Detail-Column Link Width
	 */
	public static final IntegerProperty DetailColumnWidthLink = new IntegerProperty("ReportDialog.DetailColumLinkWidth", Integer.valueOf(100));

	/**
	 *  Detail-Column Date Width
	 */
	public static final IntegerProperty DetailColumnWidthDate = new IntegerProperty("ReportDialog.DetailColumDateWidth", Integer.valueOf(100));
}
