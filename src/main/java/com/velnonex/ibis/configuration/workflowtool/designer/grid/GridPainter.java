/*
 * Paints a diagram surface's background and optional grid through two shared instances, "server"
 * and "local", each built on first request from workspace properties. The colors, grid flag, grid
 * size and virtual print area live in one settings object per instance. Every setter except
 * setGridPaintingEnabled discards the cached pattern tile, so the next drawGrid rebuilds it from
 * the new settings. drawGrid works only within the graphics clip. Without a print area it tiles
 * the cached square pattern image; with one it darkens the clip, refills the print area in the
 * normal background and draws grid lines directly.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.grid;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

public class GridPainter implements I_GridPainter {

	/**
	 * Each instance is created once by its getter and then shared, so a setter called through one
	 * caller changes what every other user of that instance paints.
	 */
	private static GridPainter SERVER_INSTANCE = null;
	private static GridPainter LOCAL_INSTANCE = null;

	/**
	 * Reassigned at the start of every drawGrid call to the clip of the Graphics being painted.
	 */
	private Rectangle clip;

	private GridPainterSettings gridPainterSettings;

	/**
	 * Square tile of background plus grid lines, reused across paints; null means it has to be
	 * redrawn on the next unbuffered-print-area-free paint, which the setters force by nulling it.
	 */
	private BufferedImage gridPatternImage;

	private boolean bufferedGridPainting = true;
	/**
	 * Master switch on top of showGrid: lines are drawn only when both are true. It does not flush
	 * the tile, because the tile does not depend on it.
	 */
	private boolean gridPaintingEnabled = true;

	private GridPainter(GridPainterSettings gridPainterSettings) {
		this.clip = new Rectangle();
		this.gridPainterSettings = gridPainterSettings;
		gridPatternImage = null;
	}

	/**
	 * Synchronized so two first callers cannot create two instances; reads the server-specific
	 * colors, grid flag and size, but the print area keys are shared with the local instance.
	 */
	public synchronized static GridPainter getServerInstance() {
		if (SERVER_INSTANCE == null) {
			GridPainterSettings serverGridPainterSettings = new GridPainterSettings();
			serverGridPainterSettings.backgroundColor = WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ServerBackgroundColor);
			serverGridPainterSettings.gridColor = WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ServerGridColor);
			serverGridPainterSettings.showGrid = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ServerShowGrid);
			serverGridPainterSettings.gridSize = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.ServerGridSize);

			serverGridPainterSettings.virtualPrintAreaShow = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Show);
			serverGridPainterSettings.virtualPrintAreaWidth = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Width);
			serverGridPainterSettings.virtualPrintAreaHeight = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Height);

			SERVER_INSTANCE = new GridPainter(serverGridPainterSettings);
		}
		return SERVER_INSTANCE;
	}
	
	/**
	 * Same construction as the server instance with the local property keys; both start from the
	 * same print area properties, but later setters change only this instance's copy.
	 */
	public synchronized static GridPainter getLocalInstance() {
		if (LOCAL_INSTANCE == null) {
			GridPainterSettings localGridPainterSettings = new GridPainterSettings();
			localGridPainterSettings.backgroundColor = WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.LocalBackgroundColor);
			localGridPainterSettings.gridColor = WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.LocalGridColor);
			localGridPainterSettings.showGrid = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.LocalShowGrid);
			localGridPainterSettings.gridSize = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.LocalGridSize);

			localGridPainterSettings.virtualPrintAreaShow = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Show);
			localGridPainterSettings.virtualPrintAreaWidth = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Width);
			localGridPainterSettings.virtualPrintAreaHeight = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Height);

			LOCAL_INSTANCE = new GridPainter(localGridPainterSettings);
		}
		return LOCAL_INSTANCE;
	}

	/**
	 * Each settings setter clears the tile because the background color, grid color, grid flag,
	 * size and print area are baked into it or decide whether it is used.
	 */
	public void setBackgroundColor(Color serverBackgroundColor) {
		gridPainterSettings.backgroundColor = serverBackgroundColor;
		gridPatternImage = null; // flush image cache
	}

	public void setGridColor(Color serverGridColor) {
		gridPainterSettings.gridColor = serverGridColor;
		gridPatternImage = null; // flush image cache
	}

	public void setShowGrid(boolean serverShowGrid) {
		gridPainterSettings.showGrid = serverShowGrid;
		gridPatternImage = null; // flush image cache
	}

	public void setGridSize(int serverGridSize) {
		gridPainterSettings.gridSize = serverGridSize;
		gridPatternImage = null; // flush image cache
	}

	public void setGridPaintingEnabled(boolean enabled) {
		gridPaintingEnabled  = enabled;
	}

	public void setShowVirtualPrintArea(boolean showVirtualPrintArea) {
		gridPainterSettings.virtualPrintAreaShow = showVirtualPrintArea;
		gridPatternImage = null; // flush image cache
	}

	public void setVirtualPrintAreaWidth(int virtualPrintAreaWidth) {
		gridPainterSettings.virtualPrintAreaWidth = virtualPrintAreaWidth;
		gridPatternImage = null; // flush image cache
	}

	public void setVirtualPrintAreaHeight(int virtualPrintAreaHeight) {
		gridPainterSettings.virtualPrintAreaHeight = virtualPrintAreaHeight;
		gridPatternImage = null; // flush image cache
	}

	/**
	 * Fills the clip with the background and overlays grid lines, taking one of two paths
	 * depending on whether the virtual print area is shown.
	 */
	public void drawGrid(Graphics g, DrawSurface drawSurface) {
		int xMax = drawSurface.getWidth();
		int yMax = drawSurface.getHeight();

		// determine the graphic's clipping rectangle
		if ((this.clip = g.getClipBounds()) == null) {
			// getClipBounds gives null when no clip is set, in which case the whole surface is
			// treated as dirty.
			this.clip = new Rectangle(0, 0, xMax, yMax);
		}

		Graphics2D g2d = (Graphics2D)g;

		// Without a print area the grid is a repeating tile; with one, the print area must be
		// painted differently, so lines are drawn one by one.
		if (!gridPainterSettings.virtualPrintAreaShow) {
			// no virtual print area
			if (gridPaintingEnabled  &&  gridPainterSettings.showGrid) {
				// draw grid in buffered image pattern
				int maxGridDim = 200; // desired dimension
				// The tile side is the largest multiple of gridSize not above 200, or gridSize
				// itself when that is larger, so tiles join without breaking the line spacing;
				// gridSize 15 gives 200/15 = 13, 13*15 = 195, and gridSize 250 gives 250. gridSize
				// must be greater than zero here.
				int gridPatternDim = ((gridPainterSettings.gridSize >= maxGridDim) ?
						gridPainterSettings.gridSize :
							(maxGridDim/gridPainterSettings.gridSize) * gridPainterSettings.gridSize);
				// The side is recomputed each call, but the image is only rebuilt when null, so it
				// stays in step only because setGridSize clears it.
				if (gridPatternImage == null) {
					// draw a grid pattern
					gridPatternImage = (BufferedImage) drawSurface.createImage(gridPatternDim, gridPatternDim);
					Graphics2D g2 = gridPatternImage.createGraphics();

					g2.setColor(gridPainterSettings.backgroundColor);
					g2.fillRect(0, 0, gridPatternDim, gridPatternDim);

					g2.setPaint(gridPainterSettings.gridColor);
					g2.setStroke(gridPainterSettings.gridStroke);
					// Lines go at x-1 so the last one sits on the tile's final pixel column; for
					// gridSize 15 and side 195 they fall at 14, 29, ... 194, and the next tile
					// repeats the same spacing.
					for (int x=gridPainterSettings.gridSize; x <= gridPatternDim; x+=gridPainterSettings.gridSize) {
						g2.drawLine(x-1, 0, x-1, gridPatternDim-1);
					}
					for (int y=gridPainterSettings.gridSize; y <= gridPatternDim; y+=gridPainterSettings.gridSize) {
						g2.drawLine(0, y-1, gridPatternDim-1, y-1);
					}
					g2.dispose();
				}
				// Tile indices covering the clip; clip.x 250, width 300 and side 195 give columns
				// 1 to 550/195 = 2, tiles at 195 and 390 covering 195..585. The inclusive upper
				// bound can draw one extra tile that the clip cuts off.
				int fromC = clip.x / gridPatternDim;
				int toC = (clip.x + clip.width) / gridPatternDim;
				int fromR = clip.y / gridPatternDim;
				int toR = (clip.y + clip.height) / gridPatternDim;
				for (int c=fromC;  c<=toC;  ++c) {
					for (int r=fromR;  r<=toR;  ++r) {
						// The surface is passed as the image observer.
						g2d.drawImage(gridPatternImage, c * gridPatternDim, r * gridPatternDim, drawSurface);
					}
				}
			}
			else {
				// draw only background color
				Color oldColor = g2d.getColor();
				// The caller's color is saved and restored so this method leaves the Graphics
				// color as it found it.
				g2d.setColor(gridPainterSettings.backgroundColor);
				g2d.fillRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
				g2d.setColor(oldColor);
			}
		}
		else {
			Color oldColor = g2d.getColor();
			// Outside the print area the background is shown slightly darker, using
			// GfxUtil.changeBrightness with -10 on the normal background color.
			g2d.setColor(GfxUtil.changeBrightness(gridPainterSettings.backgroundColor, -10));
			g2d.fillRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);

			Rectangle virtualRect = new Rectangle(0, 0, gridPainterSettings.virtualPrintAreaWidth, gridPainterSettings.virtualPrintAreaHeight);
			// The print area is defined in model coordinates from the origin and converted through
			// the surface's scaler, so it follows zoom.
			Rectangle virtualScreenRect = drawSurface.getScaler().toScreen(virtualRect);

			// The print area is only refilled when it overlaps the clip.
			if (this.clip.intersects(virtualScreenRect)) {
				// repaint only virtual area with normal background color
				g2d.setColor(gridPainterSettings.backgroundColor);
				g2d.fill(virtualScreenRect);
			}

			if (gridPaintingEnabled  &&  gridPainterSettings.showGrid) {
				// with no buffered grid patter use "manual" grid painting:

				g2d.setColor(gridPainterSettings.gridColor);
				Stroke oldStroke = g2d.getStroke();
				g2d.setStroke(gridPainterSettings.gridStroke);
				Insets lInsets = drawSurface. getInsets();
				// Starts at the multiple of gridSize at or left of the clip, but never below
				// gridSize, so no line is drawn at x = 0; endX is one step past the clip's right
				// edge, capped at the surface width. With gridSize 20, clip.x 45, width 100:
				// startX = max(20, 40) = 40, endX = min(xMax, 20 + 140) = 160, giving lines at 40
				// through 140.
				int startX = Math.max(gridPainterSettings.gridSize, clip.x / gridPainterSettings.gridSize * gridPainterSettings.gridSize);
				int endX = Math.min(xMax, gridPainterSettings.gridSize + (this.clip.x+this.clip.width) / gridPainterSettings.gridSize * gridPainterSettings.gridSize);
				for (int cntX=startX; cntX<endX; cntX+=gridPainterSettings.gridSize) {
					// Each vertical line spans the whole inset height, not just the clip; the clip
					// limits what actually reaches the screen.
					g2d.drawLine(cntX, lInsets.top, cntX, yMax-lInsets.bottom + (1));
				}
				int startY = Math.max(gridPainterSettings.gridSize, clip.y / gridPainterSettings.gridSize * gridPainterSettings.gridSize);
				int endY = Math.min(yMax, gridPainterSettings.gridSize + (clip.y+this.clip.height) / gridPainterSettings.gridSize * gridPainterSettings.gridSize);
				for (int cntY=startY; cntY<endY; cntY+=gridPainterSettings.gridSize) {
					g2d.drawLine(lInsets.left, cntY, xMax-lInsets.right + (1), cntY);
				}
				// Restores the caller's stroke; the color is restored after the branch.
				g2d.setStroke(oldStroke);
			}

			g2d.setColor(oldColor);
		}
	}

	/**
	 * Mutable holder with one copy per instance; fields are written directly by the getters and
	 * setters.
	 */
	private static class GridPainterSettings {
		public Color backgroundColor;
		public Color gridColor;
		public Stroke gridStroke;
		public boolean showGrid;
		public int gridSize;

		public boolean virtualPrintAreaShow;
		public int virtualPrintAreaWidth;
		public int virtualPrintAreaHeight;

		public GridPainterSettings() {
			// A 1-pixel butt-capped dashed stroke with 1 on and 3 off, so grid lines appear
			// dotted.
			gridStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 1.0f, new float[] {1.0f, 3.0f}, 0);
		}
	}

}
