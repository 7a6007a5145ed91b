package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.kitfox.svg.Group;
import com.kitfox.svg.Path;
import com.kitfox.svg.Polygon;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.animation.AnimationElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Renders one SVG diagram and can recolour elements or lay a grey overlay on it. Errors are
 * logged, not thrown; without a loaded diagram, setters do nothing and both sizes are 0.
 */
public class SvgPainter {

    /**
     * Identifier to set a property for all paths
     */
    public static final String ALL_PATHS = "*";

    /**
     * Id under which the overlay group is registered and looked up.
     */
    public static final String DEACTIVE_ELEMENT_ID = "active";

    private static final IBISTracer Tracer = IBISTracer.getTracer(SvgPainter.class);

    /**
     * Root attribute names checked before the int-sized paint sets the size.
     */
    public static final String SVG_PREVIEW_WIDTH = "width";
    public static final String SVG_PREVIEW_HEIGHT = "height";

    protected SVGDiagram diagram;

    /**
     * Creates a new instance of the {@link SvgPainter}.
     * 
     * @param svgURL the URL of the SVG file that this {@link SvgPainter}
     *        shall render.
     */
    public SvgPainter(final URL svgURL) {
        setImage(svgURL);
    }

    public SvgPainter() {
        // Does nothing
    }

    /**
     * Creates a new instance of the {@link SvgPainter}.
     * 
     * @param svgBytes the content of the SVG that this
     *        {@link SvgPainter} shall render.
     */
    public SvgPainter(final byte[] svgBytes) {
        // Null bytes leave no diagram loaded.
        if (svgBytes != null) {
            try {
                // The diagram is loaded from a file URL, so the bytes go to a temp file kept until
                // the JVM exits.
                String tmpSvgFilePath = WorkSpace.getDirectoryUserTmp() + "TMPSVG_" + System.currentTimeMillis() + ".svg";
                IBISFileHandler.writeBytesToFile(tmpSvgFilePath, svgBytes);
                File tmpSvgFile = new File(tmpSvgFilePath);
                tmpSvgFile.deleteOnExit();
                setImage(tmpSvgFile.toURI().toURL());
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }
    }

    /**
     * Creates a new instance of the {@link SvgPainter}.
     * 
     * @param svgFile the SVG file that this
     *        {@link SvgPainter} shall render.
     */
    public SvgPainter(final File svgFile) {
        // A null or unreadable file leaves no diagram loaded.
        if ((svgFile != null) && svgFile.canRead()) {
            try {
                setImage(svgFile.toURI().toURL());
            } catch (Exception ex) {
                Tracer.error(ex);
            }
        }
    }

    /**
     * Sets the image that this {@link SvgPainter} shall render.
     * 
     * @param imageURL the URL of the image that this {@link
     *        SvgPainter} shall render.
     */
    public void setImage(final URL imageURL) {
        setImage(imageURL, false);
    }

    /**
     * Sets the image that this {@link SvgPainter} shall render.
     * 
     * @param imageURL the URL of the image that this {@link
     *        SvgPainter} shall render.
     * @param resetCache flag that indicates that the image cache
     *        of the underlying svg implementation shall be reset or not.
     */
    public void setImage(final URL imageURL, final boolean resetCache) {
        try {
            // Each call uses a new SVGUniverse, so painters never share a diagram.
            SVGUniverse universe = new SVGUniverse();
            if (resetCache) {
                universe.clear();
            }
            String extImageURL = imageURL.toExternalForm();
            URI extImageURI = new URI(extImageURL);
            // A null result replaces the previous diagram; an exception before this line keeps the
            // previous one.
            diagram = universe.getDiagram(extImageURI);
            if (diagram != null) {
                diagram.setIgnoringClipHeuristic(true);
            }
        } catch (Exception ex) {
            Tracer.error("Could not create the svg url.", ex);
        }
    }

    /**
     * Sets the fill color for the identified element.
     * 
     * @param elementName The identifier of the path the color should be set to.
     * @param color The new color that shall be set.
     */
    public void setFillColor(String elementName, Color color) {
        setColor(elementName, "fill", color);
        // Opacity is alpha over 255: alpha 128 gives "0.5019608".
        if (ALL_PATHS.equals(elementName)) {
            setValueForAllElements("fill-opacity", String.valueOf(color.getAlpha() / 255f));
        } else {
            setValue(elementName, "fill-opacity", String.valueOf(color.getAlpha() / 255f));
        }
    }

    /**
     * Sets the border color for the identified element.
     * 
     * @param elementName The identifier of the path.
     * @param color The new border color.
     */
    public void setBorderColor(String elementName, Color color) {
        setColor(elementName, "stroke", color);
    }

    /**
     * Sets the specified color to the specified identifier.
     * The actual color belongs to an attribute style named <code>styleName</code>.
     * 
     * @param elementName The identifier.
     * @param styleName The style name (for example <code>fill</code>, <code>stroke</code>
     * @param color The new color.
     */
    public void setColor(String elementName, String styleName, Color color) {
        if (ALL_PATHS.equals(elementName)) {
            // Alpha is masked off: red gives "#ff0000".
            setValueForAllElements(styleName, String.format("#%06x", color.getRGB() & 0xffffff));
        } else {
            setValue(elementName, styleName, String.format("#%06x", color.getRGB() & 0xffffff));
        }
    }

    /**
     * Walks the whole tree from the root and sets the value only on Path elements.
     */
    private void setValueForAllElements(String styleName, String value) {
        if (diagram == null) {
            return;
        }
        if (diagram.getRoot() == null) {
            return;
        }
        List children = diagram.getRoot().getChildren(null);
        for (Iterator it = children.iterator(); it.hasNext();) {
            SVGElement el = (SVGElement) it.next();
            setValueRecursive(el, styleName, value);
        }
    }

    @SuppressWarnings("rawtypes")
    private void setValueRecursive(SVGElement id, String styleName, String value) {
        if (id instanceof Path) {
            try {
                if (!id.hasAttribute(styleName, AnimationElement.AT_CSS)) {
                    id.addAttribute(styleName, AnimationElement.AT_CSS, value);
                } else {
                    id.setAttribute(styleName, AnimationElement.AT_CSS, value);
                }
            } catch (SVGElementException e) {
                Tracer.error("Could not set the css attribute (" + id.getId() + "/" + styleName + ") to the value:"
                        + value);
            }
        }
        for (Object el : id.getChildren(null)) {
            setValueRecursive((SVGElement) el, styleName, value);
        }
    }

    /**
     * Modifies a single attribute within the SVG File
     * 
     * @param elementName Target to modify the attribute
     * @param cssAttributeName Attribute-Name
     * @param value Attribute-Value
     */
    public void setValue(String elementName, String cssAttributeName, String value) {
        if (diagram == null) {
            return;
        }
        SVGElement svgElement = diagram.getElement(elementName);

        if (svgElement != null) {
            try {
                // Adds the CSS attribute when missing, otherwise overwrites it.
                if (!svgElement.hasAttribute(cssAttributeName, AnimationElement.AT_CSS)) {
                    svgElement.addAttribute(cssAttributeName, AnimationElement.AT_CSS, value);
                } else {
                    svgElement.setAttribute(cssAttributeName, AnimationElement.AT_CSS, value);
                }
            } catch (SVGElementException e) {
                Tracer.error("Could not set the css attribute (" + elementName + "/" + cssAttributeName + ") to the value:"
                        + value);
            }
        } else {
            // An unknown element id is logged, not thrown.
            Tracer.error("Could not find the element with the name:" + elementName + " in the current SVG.");
        }
    }

    /**
     * Returns the width of the SVG that this {@link SvgPainter}
     * shall render.
     * @return The width of the SVG that this {@link SvgPainter}
     *         shall render.
     */
    public float getWidth() {
        if (diagram == null) {
            return 0f;
        }
        if (diagram.getRoot() == null) {
            return 0f;
        }
        return diagram.getRoot().getDeviceWidth();
    }

    /**
     * Returns the height of the SVG that this {@link SvgPainter}
     * shall render.
     * @return The height of the SVG that this {@link SvgPainter}
     *         shall render.
     */
    public float getHeight() {
        if (diagram == null) {
            return 0f;
        }
        if (diagram.getRoot() == null) {
            return 0f;
        }
        return diagram.getRoot().getDeviceHeight();
    }

    /**
     * Paints the SVG that this {@link SvgPainter} shall render in
     * its original size.
     * 
     * @param g the {@link Graphics2D} instance the the
     *        {@link SvgPainter} shall paint to.
     */
    public void paint(final Graphics2D g) {
        // Fractional sizes are truncated by the int cast: 15.7 becomes 15.
        paint(g, (int) getWidth(), (int) getHeight());
    }

    /**
     * Paints the SVG that this {@link SvgPainter} shall render using 
     * the specified size.
     * 
     * @param g the {@link Graphics2D} instance the the
     *        {@link SvgPainter} shall paint to.
     * @param width the width that the icon shall have.
     * @param height the height that the icon shall have.
     */
    public void paint(final Graphics2D g, final double width, final double height) {
        // Antialiasing is forced on for this render; since render errors are caught, the old hint
        // is always restored.
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        try {
            if (diagram != null) {
                SVGRoot root = diagram.getRoot();
                if (root != null) {
                    // Width and height are updated when present and added when absent.
                    Set presentationAttributesSet = root.getPresentationAttributes();
                    if (presentationAttributesSet.contains(SVG_PREVIEW_WIDTH)) {
                        root.setAttribute("width", AnimationElement.AT_XML, Double.toString(width));
                    } else {
                        root.addAttribute("width", AnimationElement.AT_XML, Double.toString(width));
                    }
                    if (presentationAttributesSet.contains(SVG_PREVIEW_HEIGHT)) {
                        root.setAttribute("height", AnimationElement.AT_XML, Double.toString(height));
                    } else {
                        root.addAttribute("height", AnimationElement.AT_XML, Double.toString(height));
                    }
                    // Rebuilt so the new size applies before rendering.
                    root.build();
                    diagram.render(g);
                }
            }
        } catch (Exception ex) {
            Tracer.error("Could not render the svg.", ex);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

    /**
     * Paints the SVG that this {@link SvgPainter} shall render using 
     * the specified size.
     * 
     * @param g the {@link Graphics2D} instance the the
     *        {@link SvgPainter} shall paint to.
     * @param width the width that the icon shall have.
     * @param height the height that the icon shall have.
     */
    public void paint(final Graphics2D g, final int width, final int height) {
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        try {
            if (diagram != null) {
                SVGRoot root = diagram.getRoot();
                if (root != null) {
                    // Width and height are updated when present and added when absent.
                    Set presentationAttributesSet = root.getPresentationAttributes();
                    if (presentationAttributesSet.contains(SVG_PREVIEW_WIDTH)) {
                        root.setAttribute("width", AnimationElement.AT_XML, Double.toString(width));
                    } else {
                        root.addAttribute("width", AnimationElement.AT_XML, Double.toString(width));
                    }
                    if (presentationAttributesSet.contains(SVG_PREVIEW_HEIGHT)) {
                        root.setAttribute("height", AnimationElement.AT_XML, Double.toString(height));
                    } else {
                        root.addAttribute("height", AnimationElement.AT_XML, Double.toString(height));
                    }

                    root.build();
                    diagram.render(g);
                }
            }
        } catch (Exception ex) {
            Tracer.error("Could not render the svg.", ex);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

    /**
     * Sets the modules status to active or deactive
     * deactive: covers this module with a gray box
     * 
     * @param activeImage 
     */
    public void setIsActive(boolean activeImage) {
        // Any failure, including having no loaded diagram, is only logged.
        try {
            if (activeImage) {
                activate();
            } else {
                deactivate();
            }
        } catch (Exception ex) {
            Tracer.error("failed to set module status.");
        }
    }

    /**
     * Append a new group + polygon to the diagram
     * 
     * @throws SVGException failed to create the layer
     */
    private void deactivate() throws SVGException {
        // check, if the polygon already exists within the tree
        SVGElement el = diagram.getElement(DEACTIVE_ELEMENT_ID);
        // Already deactivated: no second overlay is added.
        if (el != null) {
            return;
        }

        // The outer group carries the id; the inner group holds the polygon at 0.9 opacity.
        Group grOut = new Group();
        Group opGroup = new Group();
        diagram.getRoot().loaderAddChild(null, grOut);
        grOut.loaderAddChild(null, opGroup);
        // Fixed points spanning 0 to 60 by 0 to 40; not scaled to the diagram's size.
        opGroup.loaderAddChild(null, createDeactiveLayer("0,8.889 0,31.111 10.119,40 50.119,40 60,31.111 " +
                "60,8.889 50.119,0 10.396,0"));

        grOut.addAttribute("id", AnimationElement.AT_XML, DEACTIVE_ELEMENT_ID);
        opGroup.addAttribute("opacity", 0, "0.9");
        // Registered so later lookups by id find it, for removal and the duplicate check.
        diagram.setElement(DEACTIVE_ELEMENT_ID, grOut);

        //fix the layer order
        diagram.getRoot().swapChildren(1, 2);

        // Lets the diagram take up the changed tree before the next render.
        diagram.getRoot().updateTime(0.0);
    }

    /**
     * Delete the polygon
     * @throws SVGException 
     */
    private void activate() throws SVGException {
        // check, if the polygon already exists within the tree
        SVGElement el = diagram.getElement(DEACTIVE_ELEMENT_ID);
        if (el == null) {
            return;
        }
        // Removed from the id map and from the root, so a later deactivation can add it again.
        diagram.removeElement(DEACTIVE_ELEMENT_ID);
        diagram.getRoot().removeChild(el);
        diagram.getRoot().updateTime(0.0);
    }

    /**
     * Crates a block and applies the default image
     * 
     * @param defaultPath path for the default image
     * @return SVGElement containing the block
     * @throws SVGElementException 
     */
    private SVGElement createDeactiveLayer(String defaultPath) throws SVGElementException {
        // Light grey fill with a black stroke 2 units wide.
        Polygon pol = new Polygon();
        pol.addAttribute("points", AnimationElement.AT_XML, defaultPath);
        pol.addAttribute("fill", AnimationElement.AT_CSS, "#DDDDDD");
        pol.addAttribute("id", AnimationElement.AT_XML, "myPol");
        pol.addAttribute("stroke", AnimationElement.AT_CSS, "#000000");
        pol.addAttribute("stroke-width", AnimationElement.AT_CSS, "2");
        return pol;
    }

}
