/*
 * Paints an ImageDrawElement centred in the renderer. The image comes from ImageServer by the
 * element's image name; if none is returned, a white box with a black border and a diagonal cross
 * is drawn instead.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * draw the image in the center of the diagram element
 *
 */
public class ImageDrawElementRenderer extends DefaultDrawElementRenderer {

	@Override
	public void paintDrawElement(Graphics2D g) {
		if (getDrawElement() instanceof ImageDrawElement) {

			ImageDrawElement imageDrawElement = (ImageDrawElement) getDrawElement();
			int drawElementWidth = (int) imageDrawElement.getWidth();
			int drawElementHeight = (int) imageDrawElement.getHeight();
			// Centring example: a renderer 60 wide and an element 40 wide give x = (60 - 40) / 2 =
			// 10.
			int x = (getWidth() - drawElementWidth)/2;
			int y = (getHeight() - drawElementHeight)/2;

			Image image = ImageServer.getInstance().getImage(imageDrawElement.getImageName());
			
			if (image == null) {
				g.setColor(Color.white);
				g.fillRect(x, y, drawElementWidth, drawElementHeight);
				g.setColor(Color.black);
				g.drawRect(x, y, drawElementWidth, drawElementHeight);
				g.drawLine(x, y, x+drawElementWidth, y+drawElementHeight);
				g.drawLine(x+drawElementWidth, y, x, y+drawElementHeight);
			} else {
				// Drawn at the image's natural size from the centred corner, not scaled to the
				// element's width and height.
				g.drawImage(image, x, y, this);
			}
		}
	}
}
