/*
 * Holds the collaborators that one pass shares: the draw surface, the draw model, the XSD
 * document, a top level lookup context, and a connection line accessor and draw element factory
 * over the same model, plus the two adapters. Each getter returns the same instance every time, so
 * every adapter built with this context reads and writes the same lookup context and tracker.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.TopLevelObjectsContext;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdConnectionLineAccessor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;

/**
 * context used for UMLDrawModelToXsdDocumentAdapter and derived classes
 */
public class UMLToXsdAdapterContext
{
	private final ConstraintsDiagramDrawSurface drawSurface;
    private final DrawModel drawModel;
    private final XsdDocument xsdDocument;
    private final XsdConnectionLineAccessor xsdConnectionLineAccessor;
    /**
     * The factory owns the draw object tracker; the tracker methods below only delegate to it.
     */
    private final XsdDrawElementFactory xsdDrawObjectsFactory;
    private final TopLevelObjectsContext topLevelObjectsContext;

	private final UMLDrawModelToXsdDocumentAdapter umlDrawModelToXsdDocumentAdapter;
	private final UMLClassToXsdBitAdapter umlToXsdBitClassAdapter;

	/**
     * @param drawSurface the drawSurface which the UMLDrawElements belong to
	 * @param constraintsDiagramDrawModel the diagram that shall be adapted to xsdDocument
     * @param xsdDocument the document that shall be adapted to constraintsDiagramDrawModel
     */
    public UMLToXsdAdapterContext(ConstraintsDiagramDrawSurface drawSurface, DrawModel constraintsDiagramDrawModel, XsdDocument xsdDocument)
    {
		this.topLevelObjectsContext = new TopLevelObjectsContext();
		this.drawSurface = drawSurface;
        this.drawModel = constraintsDiagramDrawModel;
        this.xsdDocument = xsdDocument;
        this.xsdConnectionLineAccessor = new XsdConnectionLineAccessor(drawModel);
        this.xsdDrawObjectsFactory = new XsdDrawElementFactory(drawModel);
		// The adapters are built last, after all other fields are assigned, because each receives
		// this context while it is still being constructed. They are two separate instances that
		// share this state.
		umlToXsdBitClassAdapter = new UMLClassToXsdBitAdapter(this);
		umlDrawModelToXsdDocumentAdapter = new UMLDrawModelToXsdDocumentAdapter(this);
    }

	public UMLDrawModelToXsdDocumentAdapter getUMLDrawModelToXsdDocumentAdapter()
	{
		return umlDrawModelToXsdDocumentAdapter;
	}

	public UMLClassToXsdBitAdapter getUMLToXsdBitClassAdapter()
	{
		return umlToXsdBitClassAdapter;
	}

	public ConstraintsDiagramDrawSurface getDrawSurface()
	{
		return drawSurface;
	}

	public DrawModel getDrawModel()
	{
		return drawModel;
	}

    public XsdDocument getXsdDocument()
    {
       return xsdDocument;
    }

    public XsdDrawElementFactory getXsdDrawObjectsFactory()
    {
		return xsdDrawObjectsFactory;
    }

    public TopLevelObjectsContext getTopLevelObjectsContext()
	{
		return topLevelObjectsContext;
	}

	public XsdConnectionLineAccessor getXsdConnectionLineAccessor()
    {
       return xsdConnectionLineAccessor;
    }

	/**
	 * Returns the factory's tracker of created and used draw objects. clearDrawObjectTracker
	 * resets that same record, so a clear seen through one adapter is seen by all.
	 */
	public DrawObjectTracker getDrawObjectTracker()
	{
		return xsdDrawObjectsFactory.getDrawObjectTracker();
	}

	public void clearDrawObjectTracker()
	{
		xsdDrawObjectsFactory.clearDrawObjectTracker();
	}
}
