/*
 * Thin subclass of FreeHEP's EMFGraphics2D that only passes the target stream and picture size to
 * it; all drawing and file writing is inherited.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Graphics that write what is painted on them as an Enhanced Metafile (EMF) to a stream, between
 * startExport and endExport; FreeHEP's EMF writer does the work.
 */
public class EmfWriterGraphics extends EMFGraphics2D {

	public EmfWriterGraphics(OutputStream stream, Dimension size) {
		super(stream, size);
	}
}
