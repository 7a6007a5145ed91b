/*
 * Paints a RepositoryImage using the path read from its DrawElementValue. For a path that
 * ChooseRepositoryImageAction.isSVG accepts, an SVG painter from ImageServer draws the image
 * scaled to the element, centred in the renderer, or a dark grey outline is drawn if no painter is
 * found. Any other path is loaded as a raster image and scaled to the element; if none is
 * returned, a shared placeholder icon is painted instead. paintComponent adds
 * ExternalDocumentPainter output after the base painting.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ChooseRepositoryImageAction;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Draws the image that is referenced in the image path of the {@link RepositoryImage} diagram element
 * 
 */
public class RepositoryImageRenderer extends DefaultDrawElementRenderer
{

    @Override
    public void paintDrawElement(Graphics2D g)
    {
        if (getDrawElement() instanceof RepositoryImage)
        {

            RepositoryImage repositoryImage = (RepositoryImage) getDrawElement();
            DrawElementValue repositoryImageDrawElementValue = repositoryImage.getDrawElementValue();
            String imagePathInRepository = repositoryImage.getRepositoryImagePath(repositoryImageDrawElementValue);
            int drawElementWidth = (int) repositoryImage.getWidth();
            int drawElementHeight = (int) repositoryImage.getHeight();
            // Centres the element in the renderer; for example, a height of 50 with an element 40
            // high gives y = 5.
            int x = (getWidth() - drawElementWidth)/2;
            int y = (getHeight() - drawElementHeight)/2;
            Image image = null; 

            if( ChooseRepositoryImageAction.isSVG(imagePathInRepository) )
			{
            	SvgPainter svgPainterFromImagePath = ImageServer.getInstance().getSvgPainter(imagePathInRepository);
            	if( null!=svgPainterFromImagePath )
            	{
            		// The painter draws from the origin, so the Graphics is moved to the centred
            		// corner and moved back afterwards.
            		g.translate(x, y);
                    svgPainterFromImagePath.paint( g, drawElementWidth, drawElementHeight );
                    g.translate(-x, -y);
                    // Returns early so the raster code below never runs for SVG paths.
                    return;
            	}
            	else
            	{
            		// No painter for the SVG path: only an outline of the element's size is drawn,
            		// with no placeholder icon.
            		g.setColor(Color.darkGray);
                    g.drawRect(x, y, drawElementWidth, drawElementHeight);
                    return;
            	}
			}
            else
            {
            	image = ImageServer.getInstance().getRepositoryImage(imagePathInRepository);
            }
                        
            // Reached only for non-SVG paths; a null image there leads to the placeholder.
            if (image == null) 
            {
            	// The placeholder is positioned at the getExpansion offset, not at the centred x
            	// and y used by the other branches.
            	drawImageSVG(g, drawElementWidth, drawElementHeight);            	
            }
            else
            {
            	// Unlike ImageDrawElementRenderer, the raster image is scaled to the element's
            	// width and height.
            	g.drawImage(image, x, y, drawElementWidth, drawElementHeight, this);
            }
        }
    }

    /**
     * Static, so the placeholder painter is created once when the class loads and shared by all
     * renderers.
     */
    private static SvgPainter svgPainter = SvgUtil.createSvgPainter( "40x40/colored/image_40x40.svg" );
    
    private void drawImageSVG(Graphics2D g, int width, int height) 
    {
		int originX = getExpansion();
    	int originY = getExpansion();
		g.translate(originX, originY);
		svgPainter.paint( g, width, height );
		g.translate(-originX, -originY);
	}

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // External document markers are painted after the base renderer, so they appear on top.
        ExternalDocumentPainter.paint(g, getDrawElement(), this);
    }

}
