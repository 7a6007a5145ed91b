package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.utils.MetadataManagerHelper;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Utility class that can paint an icon that represents an external
 * document attached to a draw element.
 */
public class ExternalDocumentPainter {

	private static final SvgPainter EXTERNAL_DOCUMENT_RENDERER = SvgUtil.createSvgPainter("10x10/modeling-area_workflow-documents_10.svg");

	/**
	 * paints the external document symbol at the bottom of the bounds
	 * the given draw element occupies (if the element has an external
	 * document attached to it).
	 * If not, nothing is painted.
	 * @param aGraphics              the Graphics or Graphics2D to paint on (other types of Graphics
	 *                               than Graphics2D are ignored)
	 * @param aDrawElement           the draw element to check for external documents
	 * @param aDrawElementRenderer   the draw element renderer to retrieve additional
	 *                               data from
	 */
	public static void paint(Graphics aGraphics, DrawElement aDrawElement,
			DefaultDrawElementRenderer aDrawElementRenderer) {
		// Other Graphics types are skipped, because the painting below translates by doubles,
		// which needs Graphics2D.
		if (aGraphics instanceof Graphics2D) {
			paint((Graphics2D) aGraphics, aDrawElement, aDrawElementRenderer);
		}
	}

	/**
	 * paints the external document symbol at the bottom of the bounds
	 * the given draw element occupies (if the element has an external
	 * document attached to it).
	 * If not, nothing is painted.
	 * @param aGraphics             the Graphics2D to paint on
	 * @param aDrawElement          the draw element to check for external documents
	 * @param aDrawElementRenderer   the draw element renderer to retrieve additional
	 *                              data from
	 */
	public static void paint(Graphics2D aGraphics, DrawElement aDrawElement, DefaultDrawElementRenderer aDrawElementRenderer) {
		if (aDrawElement != null) {
			DrawElementValue drawElementValue = aDrawElement.getDrawElementValue();
			if (drawElementValue == null) {
				return;
			}
			// Default metadata is applied before the existence check, so the check sees the
			// element's metadata with defaults filled in.
			MetadataManagerHelper.applyDefaultMetadata(aDrawElement, drawElementValue, drawElementValue.getMetadata());
			// Stays null when the renderer has no draw surface; existsExternalDocument then
			// receives null as the language.
			String langString = null;
			if(aDrawElementRenderer.getDrawSurface() != null) {
				langString = aDrawElementRenderer.getDrawSurface().getLanguage();
			}
			if (drawElementValue.existsExternalDocument(langString)) {
				// Moves the origin to the element's bottom edge, shifted right by half the
				// expansion. For example, expansion 8 and height 40 paint the icon from (4, 40).
				double tx = aDrawElementRenderer.getExpansion() / 2;
				double ty = aDrawElement.getBounds().height;
				aGraphics.translate(tx, ty);
				EXTERNAL_DOCUMENT_RENDERER.paint(aGraphics, EXTERNAL_DOCUMENT_RENDERER.getWidth(), EXTERNAL_DOCUMENT_RENDERER.getHeight());
				// Reverses the translation so later painting on the same Graphics keeps its
				// original origin.
				aGraphics.translate(-tx, -ty);
			}
		}
	}
}
