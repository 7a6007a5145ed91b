/*
 * Panel whose width or height attribute of 100% in its XML element makes it report
 * Integer.MAX_VALUE for that dimension of its preferred size, so it asks for all available space.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.dom4j.Element;

public class XulPanel extends JPanel implements XulGroup{

    private boolean wExtend;
    private boolean hExtend;

    public XulPanel(Element element){
        wExtend = element.attributeValue("width", "").equals("100%");
        hExtend = element.attributeValue("height", "").equals("100%");
    }


    public Dimension getPreferredSize(){
        Dimension d = super.getPreferredSize();
        if(wExtend){
            d.width = Integer.MAX_VALUE;
        }
        if(hExtend){
            d.height = Integer.MAX_VALUE;
        }
        return d;
    }

}
