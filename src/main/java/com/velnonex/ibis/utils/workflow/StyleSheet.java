/*
 * Holds the display attributes of one workflow diagram element: position, size, colors, line,
 * font, label placement, arrow types, transition label offsets, bend points and named generic
 * colors. Most number attributes start at -1 (the value of NOT_SET) to mark that nothing was set,
 * while colors and the label delta start as null. Position, dimension, junctures and generic
 * colors are mutable objects handed out directly, so callers change them in place rather than
 * through setters.
 */
package com.velnonex.ibis.utils.workflow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class StyleSheet implements Serializable{

	/**
	 * Marker for an unset number attribute; the int, float and double fields below start at this
	 * same value, -1.
	 */
	public static final int NOT_SET = -1;
	public static final Dimension DEFAULT_DIMENSION = new Dimension(0,0);
	public static final Point DEFAULT_POSITION = new Point(0,0);

	/**
	 * Cloned so that changing the returned position or dimension in place never alters the shared
	 * static defaults.
	 */
	private Point _Position = (Point) DEFAULT_POSITION.clone();
	private Dimension _Dimension = (Dimension) DEFAULT_DIMENSION.clone();
	private Color _BgCol;
	private Color _BdCol;
	private Point ptDelta;
	private int iLineType = -1;
	private float fLineSize = -1;
	private int iLayer = -1;

	//fontattributes
	private int iFontSize = -1;
	private int iFontStyle = -1;
	private Color _FontColor;

	//labelpositions
	private int labelHorizontalAlignment = -1;
	private int labelVerticalAlignment = -1;

	//for transitions
	private double dTransitionPos = -1;
	/**
	 * Both connection-line percentages start at -1, so callers can tell an unset value from a real
	 * 0.
	 */
	private double dSourcePercentOnConnecctionLine = -1;
	private double dTargetPercentOnConnecctionLine = -1;

	//DefaultArrowTypes
	public static final int DEFAULT_SOURCE_ARROW = 0;
	public static final int DEFAULT_TARGET_ARROW = 1;
	/**
	 * Starts at DEFAULT_SOURCE_ARROW (0), as the target arrow starts at DEFAULT_TARGET_ARROW (1),
	 * so arrows have a type even when none is set.
	 */
	private int iSourceArrowType = 0;
	private int iTargetArrowType = 1;


	/**
	 * Created only on the first call to getJunctures, so it stays null until then.
	 */
	private Collection<Point> _Junctures;

    // BgFillStyle, BgFillColor1, BgFillColor2
    private int backgroundFillStyle = -1;
    private Color backgroundFillColor1;
    private Color backgroundFillColor2;


    /**
     * a Hashtable containing generic colors, keyed by name
     */
    private Hashtable<String, Color> _genericColors;


    /**
     * False both while the table was never created and once it has been created but holds no
     * entries.
     */
    public boolean hasGenericColors() {
    	return this._genericColors != null && !this._genericColors.isEmpty();
    }

    public Hashtable<String, Color> getGenericColors() {
    	return this._genericColors;
    }


    /**
     * Creates the table on first use; as a Hashtable it throws NullPointerException for a null key
     * or a null color.
     */
    public void setGenericColor(String sGenericColorKey, Color genericColor) {
    	if (_genericColors == null) {
    		_genericColors = new Hashtable<String, Color>();
    	}

    	this._genericColors.put(sGenericColorKey, genericColor);
    }


    /**
     * Returns null when no generic color was ever set, and also when the key is unknown.
     */
    public Color getGenericColor(String sGenericColorKey) {
    	return this._genericColors == null ? null : this._genericColors.get(sGenericColorKey);
    }


    // end GenericColors


	public Color getBackgroundColor() {
		return this._BgCol;
	}

	public void setBackgroundColor(Color pCol) {
		this._BgCol = pCol;
	}

    public int getBackgroundFillStyle() {
        return this.backgroundFillStyle;
    }
    
    public void setBackgroundFillStyle(int pStyle) {
        this.backgroundFillStyle = pStyle;
    }

    public Color getBackgroundFillColor1() {
        return this.backgroundFillColor1;
    }
    
    public void setBackgroundFillColor1(Color pCol) {
        this.backgroundFillColor1 = pCol;
    }

    public Color getBackgroundFillColor2() {
        return this.backgroundFillColor2;
    }
    
    public void setBackgroundFillColor2(Color pCol) {
        this.backgroundFillColor2 = pCol;
    }


	public Color getBorderColor() {
		return this._BdCol;
	}

	public void setBorderColor(Color pCol) {
		this._BdCol = pCol;
	}

        public float getLineThickness(){
            return this.fLineSize;
        }

        public void setLineThickness(float f){
            this.fLineSize = f;
        }

        public int getLineType(){
            return this.iLineType;
        }

        public void setLineType(int i){
            this.iLineType = i;
        }

	/**
	 * There is no setter; callers resize by changing the returned object, which is the stored
	 * instance itself.
	 */
	public Dimension getDimension(){
            return this._Dimension;
        }

	/**
	 * Same as the dimension: the stored point is returned, so a move is done in place on it.
	 */
	public Point getPosition(){
            return this._Position;
        }

	public void setLayer(int iLayer){
            this.iLayer = iLayer;
        }

	public int getLayer(){
            return this.iLayer;
        }


	//Fonts

	public int getFontSize(){
		return this.iFontSize;
	}

	public void setFontSize(int i){
		this.iFontSize = i;
	}

	public int getFontStyle(){
		return this.iFontStyle;
	}

	public void setFontStyle(int iStyle){
		this.iFontStyle = iStyle;
	}

	public Color getFontColor(){
		return this._FontColor;
	}

	public void setFontColor(Color col){
		this._FontColor = col;
	}

	//Label alignment
	public void setLabelHorizontalAlignment(int iHorizontalAlignment) {
		this.labelHorizontalAlignment = iHorizontalAlignment;
	}

	public int getLabelHorizontalAlignment() {
		return this.labelHorizontalAlignment;
	}

        public void setLabelVerticalAlignment(int iVerticalAlignment){
		this.labelVerticalAlignment = iVerticalAlignment;
	}

	public int getLabelVerticalAlignment(){
		return this.labelVerticalAlignment;
	}

	//TransitionLabels
	public void setTransitionLabelPos(double dTransPos){
		this.dTransitionPos = dTransPos;
	}

	public double getTransitionLabelPos(){
		return this.dTransitionPos;
	}

	public Point getLabelDelta(){
		return this.ptDelta;
	}

	public void setLabelDelta(Point p){
		this.ptDelta = p;
	}

	public int getSourceArrowType(){
		return this.iSourceArrowType;
	}

	public int getTargetArrowType(){
		return this.iTargetArrowType;
	}

	public void setSourceArrowType(int iType){
		this.iSourceArrowType = iType;
	}

	public void setTargetArrowType(int iType){
		this.iTargetArrowType = iType;
	}


	/**
	 * Creates an empty list on the first call and returns the live collection, so callers add or
	 * remove bend points directly.
	 */
	public Collection<Point> getJunctures(){
		if(this._Junctures == null){
			this._Junctures = new ArrayList<Point>();
		}

		return this._Junctures;
	}

	public double getPercentOnSourceConnectionLine() {
		return this.dSourcePercentOnConnecctionLine;
	}

	public void setPercentOnSourceConnectionLine(double dPercent){
		this.dSourcePercentOnConnecctionLine = dPercent;
	}

	public double getPercentOnTargetConnectionLine() {
		return this.dTargetPercentOnConnecctionLine;
	}


	public void setPercentOnTargetConnectionLine(double dPercent){
		this.dTargetPercentOnConnecctionLine = dPercent;
	}


	/**
	 * Reports only position and dimension; colors, fonts and other attributes are left out.
	 */
	public String toString()
    {

   	StringBuffer buf = new StringBuffer("StyleSheet ");
   	buf.append("Position:");
   	buf.append(getPosition());
   	buf.append(" Dimension:");
   	buf.append(getDimension());

   	return buf.toString();
    }
}
