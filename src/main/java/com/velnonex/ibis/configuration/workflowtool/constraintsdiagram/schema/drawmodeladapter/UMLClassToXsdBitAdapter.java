package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdAll;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdChoice;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSequence;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting.ConstraintsDiagramLayouter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.TopLevelObjectsContext;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.TopLevelObjectsContextFactory;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConverterOptions;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAdaptUMLToXsdEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.I_UMLElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UMLClassToXsdBitAdapter extends UMLConnectionLineToXsdAdapter
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(UMLClassToXsdBitAdapter.class);

	public UMLClassToXsdBitAdapter(UMLToXsdAdapterContext context)
	{
		super(context);
	}

	/**
	 * Adapts a UML class diagram starting at <code>drawElement</code> to the given xsd bit
	 * 
	 * @param drawElement class drawElement to adapt
	 * @param xsdBit xsd bit to adapt the UML class diagram to
	 * @return undoable edit for the changes
	 */
	public UndoableAdaptUMLToXsdEdit adaptDrawElementToXsdBit(ClassDrawElement drawElement, XsdBit xsdBit)
	{		
		// The position is read before any mapping, so that the layouter can later move the
		// laid-out group back to where this element was.
		double initialDrawElementXPos = drawElement.getX();
		double initialDrawElementYPos = drawElement.getY();
		
		Collection<DrawElement> initialModules = new HashSet<>();
		
		// This collects the pre-adaption set before the tracker is cleared and the mapping runs.
		// Anything in it that the mapping does not mark as used is deleted further down.
		addWithDependentDrawElementsToCollection(drawElement, initialModules);
		
		// The tracker is cleared so that the created and used sets reflect only this adaption run.
		context.clearDrawObjectTracker();
		
		// fill topLevelObjectsContext
		initTopLevelObjectsContextFromXsdDocument();
		
		// The returned element is ignored. A nameless element or an unsupported bit type yields
		// null, and the given element is then never marked used.
		mapXsdBitToDrawElement(xsdBit, drawElement);
		
		UndoableAdaptUMLToXsdEdit undoableEdit = new UndoableAdaptUMLToXsdEdit(context.getDrawSurface());
		undoableEdit.setCreatedDrawElements(context.getDrawObjectTracker().getCreatedDrawElements());
		// Created elements are recorded before removal so the edit holds both sides. Only members
		// of initialModules can be deleted; elements outside that dependent set are always kept.
		undoableEdit.setDeletedDrawElements(removeUnusedDrawElements(initialModules, context.getDrawObjectTracker().getUsedDrawElements()));
				
		if (!context.getDrawObjectTracker().getCreatedClassDrawElements().isEmpty())
		{
			// layout diagram if new draw elements have been added
			Tracer.debug("adaptDrawElementToXsdBit() draw elements have been added");
			
			initDrawElementSizes(context.getDrawObjectTracker().getCreatedClassDrawElements());
			
			// layouts and moves the layouted modules to the initial location of the given draw element
			Collection<DrawElement> drawElementsToLayout = getDrawElementsToLayout(context.getDrawObjectTracker().getCreatedDrawElements());
			// The existing element joins the layout set so that it acts as the anchor that
			// layoutAndMove places at the saved position.
			drawElementsToLayout.add(drawElement);
			ConstraintsDiagramLayouter layouter = new ConstraintsDiagramLayouter();
			try
			{
				layouter.layoutAndMove(context.getDrawSurface(), drawElementsToLayout, drawElement,
					initialDrawElementXPos, initialDrawElementYPos);
			}
			catch (Exception e)
			{
				Tracer.error("error layouting diagram", e);
				InstantMessagingDialog.addToolsetException("Could not layout the diagram.", e);
			}
		}
		
		undoableEdit.end();
		
		// The tracker is cleared again so it holds no references from this run. The property
		// refresh below does not depend on it.
		context.clearDrawObjectTracker();

		// This runs after layout and deletion, so it refreshes every surviving class, including
		// those the mapping never visited.
		updateAllClassDrawElementsPropertiesFromXsdBits();
		context.getDrawSurface().modelChanged(context.getDrawModel());
		
		return undoableEdit;
	}
		
	
	/**
	 * Returns the relevant draw elements for layouting out of <code>createdDrawElements</code>
	 * 
	 * @param createdDrawElements
	 */
	protected Collection<DrawElement> getDrawElementsToLayout(Set<DrawElement> createdDrawElements)
	{
		// The result must be a mutable list because the caller adds the anchor element to it.
		List<DrawElement> drawElementsToLayout = new ArrayList<>();
		for (DrawElement createdDrawElement : createdDrawElements)
		{
			if (createdDrawElement instanceof ClassDrawElement)
			{
				drawElementsToLayout.add(createdDrawElement);
			}
			else if (createdDrawElement instanceof ConnectionLine)
			{
				ConnectionLine createdConnectionLine = (ConnectionLine) createdDrawElement;
				// A line with a pre-existing end is left out, so the layouter is never handed an
				// element outside the layout set.
				if (createdDrawElements.contains(createdConnectionLine.getSource()) && createdDrawElements.contains(createdConnectionLine.getTarget()))
				{
					// only add createdLine if source and target are contained in the created elements
					drawElementsToLayout.add(createdDrawElement);
				}
			}
		}
		return drawElementsToLayout;
	}
	
	/**
	 * Determines which ClassDrawElement is related through composition and external helper classes
	 */
	private void addWithDependentDrawElementsToCollection(
			ClassDrawElement sourceDrawElement, Collection<DrawElement> collectionToAddTo)
	{
		collectionToAddTo.add(sourceDrawElement);
		for (ConnectionLine line : context.getDrawModel().getConnectionLines())
		{
			if (UMLUtil.isAssociationConnectionLine(line))
			{
				UMLAssociation umlAssociation = UMLUtil.getUMLAssociation(line);
				if (line.getSource() == sourceDrawElement)
				{
					collectionToAddTo.add(line);
					if (line.getTarget() instanceof ClassDrawElement && !collectionToAddTo.contains(line.getTarget()))
					{
						if (umlAssociation.isTypeComposition())
						{
							addWithDependentDrawElementsToCollection(
									((ClassDrawElement) line.getTarget()), collectionToAddTo);
						}
						else if (umlAssociation.isTypeAssociation())
						{
							UMLClass lineTargetUMLClass = UMLUtil.getUMLClass(line.getTarget());
							if (XsdUMLUtil.umlClassRepresentsExternalBit(lineTargetUMLClass))
							{
								addWithDependentDrawElementsToCollection(
										((ClassDrawElement) line.getTarget()), collectionToAddTo);
							}
						}
					}
				}
			}
			else if (UMLUtil.isGeneralizationConnectionLine(line))
			{
				if (line.getSource() == sourceDrawElement)
				{
					collectionToAddTo.add(line);
					if (line.getTarget() instanceof ClassDrawElement && !collectionToAddTo.contains(line.getTarget()))
					{
						UMLClass lineTargetUMLClass = UMLUtil.getUMLClass(line.getTarget());
						if (XsdUMLUtil.umlClassRepresentsExternalBit(lineTargetUMLClass))
						{
							addWithDependentDrawElementsToCollection(
									((ClassDrawElement) line.getTarget()), collectionToAddTo);
						}
					}
				}
			}
		}
	}
	
	/**
	 * iterates over all the <code>drawElements</code> in the <code>drawModel</code> and updates the UMLRepresentation<br>
	 * This is necessary when a drawElement is never accessed by the conversion and mapping from xsd bit and therefore
	 * has no updateFromXsdBit init when visible.
	 */
	protected void updateAllClassDrawElementsPropertiesFromXsdBits()
	{
		for (DrawElement drawElement : context.getDrawModel().getDrawElements())
		{
			// This assumes every draw element in the model carries a
			// ConstraintsDiagramDrawElementValue or null; any other value type fails the cast.
			ConstraintsDiagramDrawElementValue drawElementValue = 
				(ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue();
			if (drawElementValue != null)
			{
				I_UMLElement classDiagramElement = drawElementValue.getUMLElement();
				// instanceof already excludes null, so only BaseXsdUMLClass values are refreshed.
				if (classDiagramElement != null && classDiagramElement instanceof BaseXsdUMLClass)
				{
					BaseXsdUMLClass xsdUMLClass = (BaseXsdUMLClass) classDiagramElement;
					xsdUMLClass.updateFromXsdBit();
				}
			}
		}
	}

	/**
	 * Sets all drawElements given in <code>drawElements</code> to their preferred size
	 * 
	 * @param drawElements
	 */
	protected void initDrawElementSizes(Set<ClassDrawElement> drawElements)
	{
		for (DrawElement drawElement : drawElements)
		{
			ConstraintsDiagramDrawElementValue drawElementValue = 
					(ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue();
			
			drawElementValue.getUMLElement();
			
			context.getDrawSurface().setToPreferredSize((ClassDrawElement)drawElement);
		}
	}
	
	/**
	 * removes drawElements which are neither created or used by the adaption from the drawModel
	 * 
	 * @param initialDrawElementsList
	 * @param usedDrawElements drawElements used by the adaption, which are kept
	 * @return set of really deleted draw elements
	 */
	protected Set<DrawElement> removeUnusedDrawElements(Collection<DrawElement> initialDrawElementsList,
			Set<DrawElement> usedDrawElements)
	{
		Set<DrawElement> deletedDrawElements = new HashSet<>();
		
		Iterator<DrawElement> iterator = initialDrawElementsList.iterator();
		while (iterator.hasNext())
		{
			DrawElement drawElement = iterator.next();
			// Elements that are not eligible, such as lines touching non-class elements, are never
			// deleted, even if unused.
			if (isDrawElementElectableForDeletion(drawElement))
			{
				// Removal happens in the draw model only; the collection passed in is left
				// unchanged.
				if (!usedDrawElements.contains(drawElement))
				{
					Tracer.debug("removeUnusedDrawElements() removing drawElement \"" + drawElement + "\"");
					deletedDrawElements.add(drawElement);
					context.getDrawModel().remove(drawElement);
				}
			}
		}
		
		return deletedDrawElements;
	}
	
	
	/**
	 * returns <code>true</code> if the <code>drawElement</code> is a ClassDrawElement
	 * or a connection line between ClassDrawElements;<br>
	 * otherwise <code>false</code>
	 * 
	 * @param drawElement 
	 */
	protected boolean isDrawElementElectableForDeletion(DrawElement drawElement)
	{
		if (drawElement instanceof ClassDrawElement)
		{
			return true;
		}
		else if (drawElement instanceof ConnectionLine)
		{
			return UMLUtil.connectionLineIsBetweenClassDrawElements(
					(ConnectionLine)drawElement);
		}
		
		return false;
	}
	
	/**
	 * maps <code>xsdBit</code> to <code>drawElement</code> depending on the real type of the bit that is<br>
	 * mapped as XsdElement, XsdComplexType or XsdSimpleType.
	 * 
	 * @param xsdBit xsd element, complexType or simpleType
	 * @param drawElement the draw element the xsdBit is mapped to
	 * @return added or used drawElement
	 */
	ClassDrawElement mapXsdBitToDrawElement(XsdBit xsdBit, ClassDrawElement drawElement)
	{
		// Other XsdBit kinds return null without marking anything used.
		if (xsdBit instanceof XsdElement)
		{
			return mapXsdElementToDrawElement((XsdElement)xsdBit, drawElement);
		}
		else if (xsdBit instanceof XsdComplexType)
		{
			return mapXsdComplexTypeToDrawElement((XsdComplexType)xsdBit, drawElement);
		}
		else if (xsdBit instanceof XsdSimpleType)
		{
			return mapXsdSimpleTypeToDrawElement((XsdSimpleType)xsdBit, drawElement);
		}
		
		return null;
	}
	
	/**
	 * Maps an XsdElement to a draw element.<br>
	 * A named type of the element is mapped as association, an anonymous complex or simple type
	 * is mapped to the same draw element.
	 * 
	 * @param xsdElement
	 * @return the used or created draw element, or <code>null</code> if the element has no name
	 */
	protected ClassDrawElement mapXsdElementToDrawElement(XsdElement xsdElement, ClassDrawElement drawElement)
	{
		ClassDrawElement drawElementForXsdElement = drawElement;
		Tracer.debug("mapXsdElementToDrawElement: xsdElement " + BaseUMLToXsdAdapter.getXsdBitNameForDebug(xsdElement));
		// The name check comes before the given element is considered, so a nameless element
		// returns null even when drawElement is non-null.
		if (StringUtil.isNotSet(xsdElement.getName()))
		{
			// no name - is not mappable; no module exists
			Tracer.debug("mapXsdElementToDrawElement: xsdElement has no name - it is not mapped to a drawElement");
			return null;
		}
		
		if (drawElementForXsdElement == null)
		{
			// creates the draw element with the values from xsdBit
			drawElementForXsdElement = context.getXsdDrawObjectsFactory().createDrawElementForXsdBit(xsdElement);
		}
		// symbolizes, that a draw element is used during adaption
		context.getDrawObjectTracker().addUsedClassDrawElement(drawElementForXsdElement);

		// evaluate the type of the drawElement
		XsdType xsdElementType = null;
		// If the type cannot be resolved, the error is only logged. The element still counts as
		// used, but no type is mapped.
		try
		{
			xsdElementType = xsdElement.getType();
		}
		catch (XsdException e1)
		{
			Tracer.debug("type of element '" + BaseUMLToXsdAdapter.getXsdBitNameForDebug(xsdElement) + "' not found");
		}
		if (xsdElementType != null)
		{
			// A named type becomes a separate association target. An anonymous type is merged into
			// this same draw element.
			if (StringUtil.isSet(xsdElement.getType().getName()))
			{
				mapAssociationFromXsdElementToXsdType(drawElementForXsdElement, xsdElement.getType());
			}
			else
			{
				if (xsdElement.getType().isComplexType())
				{
					mapXsdComplexTypeToDrawElement(((XsdComplexType)xsdElement.getType()), drawElementForXsdElement);
				}
				else if (xsdElement.getType() instanceof XsdSimpleType)
				{
					mapXsdSimpleTypeToDrawElement(((XsdSimpleType)xsdElement.getType()), drawElementForXsdElement);
				}
			}
		}
		
		return drawElementForXsdElement;
	}
	
	/**
	 * Maps a complex type to a draw element.
	 * 
	 * @param xsdComplexType
	 * @return the used or created draw element, or <code>null</code> if none is given and the type has no name
	 */
	protected ClassDrawElement mapXsdComplexTypeToDrawElement(XsdComplexType xsdComplexType,
			ClassDrawElement drawElement)
	{
		ClassDrawElement drawElementForXsdComplexType = drawElement;
		Tracer.debug("mapXsdComplexTypeToDrawElement: xsdComplexType " + BaseUMLToXsdAdapter.getXsdBitNameForDebug(xsdComplexType));
		if (drawElementForXsdComplexType == null)
		{
			// The name is required only when a new element must be created, which lets an
			// anonymous type be mapped into an element's existing box.
			if (StringUtil.isNotSet(xsdComplexType.getName()))
			{
				// no name - is not mappable; no module exists
				Tracer.debug("mapXsdComplexTypeToDrawElement: no drawElement given and xsdComplexType has no name - type is not mapped to a drawElement");
				return null;
			}
			
			// creates the draw element with the values from xsdBit
			drawElementForXsdComplexType = 
				context.getXsdDrawObjectsFactory().createDrawElementForXsdBit(xsdComplexType);
		}
		// symbolizes, that a draw element is used during adaption
		context.getDrawObjectTracker().addUsedClassDrawElement(drawElementForXsdComplexType);
		
		// A type without content still counts as used, but gets no generalization or composition.
		if (xsdComplexType.getContent() != null)
		{
			mapXsdContentToDrawElement(xsdComplexType.getContent(), drawElementForXsdComplexType);
		}
		
		return drawElementForXsdComplexType;
	}
	
	
	
	/**
	 * Maps a simple type to a draw element.
	 * 
	 * @param xsdSimpleType
	 * @return the used or created draw element, or <code>null</code> if none is given and the type has no name
	 */
	protected ClassDrawElement mapXsdSimpleTypeToDrawElement(XsdSimpleType xsdSimpleType, ClassDrawElement drawElement)
	{
		ClassDrawElement drawElementForXsdSimpleType = drawElement;
		Tracer.debug("mapXsdSimpleTypeToDrawElement: xsdSimpleType " + BaseUMLToXsdAdapter.getXsdBitNameForDebug(xsdSimpleType));
		if (drawElementForXsdSimpleType == null)
		{
			if (StringUtil.isNotSet(xsdSimpleType.getName()))
			{
				// no name - is not mappable; no module exists
				Tracer.debug("mapXsdSimpleTypeToDrawElement: no drawElement given and xsdSimpleType has no name - type is not mapped to a drawElement");
				return null;
			}
			
			// creates the draw element with the values from xsdBit
			drawElementForXsdSimpleType = 
				context.getXsdDrawObjectsFactory().createDrawElementForXsdBit(xsdSimpleType);
		}
		context.getDrawObjectTracker().addUsedClassDrawElement(drawElementForXsdSimpleType);
		
		// Only the restriction base is used, to draw a generalization. Facets of the simple type
		// produce no diagram objects.
		if (xsdSimpleType.getRestriction() != null)
		{
			// we only want to know the baseType to resolve a possible generalization
			mapGeneralizationToBaseXsdType(drawElementForXsdSimpleType, 
					xsdSimpleType.getRestriction().getBase());
		}
		else
		{
			Tracer.debug("mapXsdSimpleTypeToDrawElement: simple type has no restriction: \n" + xsdSimpleType.getXmlDefinition().asXML());
		}
		
		return drawElementForXsdSimpleType;
	}
	
	
	/**
	 * Maps the base type and the composition of <code>xsdContent</code> to <code>drawElement</code>
	 * 
	 * @param xsdContent
	 * @param drawElement
	 */
	protected void mapXsdContentToDrawElement(XsdContent xsdContent, ClassDrawElement drawElement)
	{
		XsdType baseType = null;
		// Generalization is mapped before composition. A content without derivation maps nothing.
		if (xsdContent.getDerivation() != null)
		{
			baseType = xsdContent.getDerivation().getBase();
		}
		
		if (baseType != null)
		{
			mapGeneralizationToBaseXsdType(drawElement, baseType);
		}
		
		if (xsdContent.getDerivation() != null && xsdContent.getDerivation().getComposition() != null)
		{
			mapXsdComposition(xsdContent.getDerivation().getComposition(), drawElement);
		}
	}

	/**
	 * Maps the elements of <code>composition</code> and of its nested choice, all and sequence groups
	 */
	protected void mapXsdComposition(XsdComposition composition, ClassDrawElement drawElementForXsdComplexType)
	{
		// Only elements and choice, all and sequence groups are handled; other child kinds are
		// skipped. Group children are cast to XsdElement, so they are expected to be elements, not
		// nested groups.
		List<XsdBit> children = composition.getChildren();
		for (XsdBit xsdBit : children)
		{
			if (xsdBit instanceof XsdElement)
			{
				XsdElement xsdElement = (XsdElement) xsdBit;
				mapComposition(drawElementForXsdComplexType, xsdElement);				
			}
			else if (xsdBit instanceof XsdChoice)
			{
				for (XsdBit choiceBit : ((XsdChoice)xsdBit).getChildren())
				{
					mapComposition(drawElementForXsdComplexType, (XsdElement)choiceBit);
				}
			}
			else if (xsdBit instanceof XsdAll)
			{
				for (XsdBit allBit : ((XsdAll)xsdBit).getChildren())
				{
					mapComposition(drawElementForXsdComplexType, (XsdElement)allBit);
				}
			}
			else if (xsdBit instanceof XsdSequence)
			{
				for (XsdBit sequenceBit : ((XsdSequence)xsdBit).getChildren())
				{
					mapComposition(drawElementForXsdComplexType, (XsdElement)sequenceBit);
				}
			}
		}
	}

	/**
	 * References become aggregations to the referenced element, and named types become
	 * aggregations to the type. Anonymous types become a composition to the element itself. An
	 * element whose type cannot be resolved maps to nothing.
	 */
	private void mapComposition(ClassDrawElement drawElementForXsdComplexType, XsdElement xsdBit)
	{
		XsdElement xsdElement = xsdBit;
		if (xsdElement.isReference())
		{
			mapAggregationToXsdElement(drawElementForXsdComplexType, (XsdElementReference) xsdElement);
		}
		else
		{
			XsdType xsdElementType = null;
			try
			{
				xsdElementType = xsdElement.getType();
			}
			catch (XsdException e)
			{
				Tracer.debug("type of element '" + BaseUMLToXsdAdapter.getXsdBitNameForDebug(xsdElement) + "' not found");
			}
			if (xsdElementType != null)
			{
				if (xsdElement.getType().isComplexType())
				{
					XsdComplexType xsdComplexType = (XsdComplexType) xsdElement.getType();
					if (StringUtil.isSet(xsdComplexType.getName()))
					{
						mapAggregationToXsdType(drawElementForXsdComplexType, xsdElement, xsdComplexType);
					}
					else
					{
						mapCompositionToXsdElement(drawElementForXsdComplexType, xsdElement);
					}
				}
				else if (xsdElement.getType() instanceof XsdSimpleType)
				{
					XsdSimpleType xsdSimpleType = (XsdSimpleType) xsdElement.getType();
					if (StringUtil.isSet(xsdSimpleType.getName()))
					{
						mapAggregationToXsdType(drawElementForXsdComplexType, xsdElement, xsdSimpleType);
					}
					else
					{
						mapCompositionToXsdElement(drawElementForXsdComplexType, xsdElement);
					}
				}
			}
		}
	}
	
	/**
	 * Initializes the topLevelObjectsContext (reuses or creates the draw elements) with the
	 * top level objects defined in <code>context.getXsdDocument()</code>
	 */
	protected void initTopLevelObjectsContextFromXsdDocument()
	{
		// Existing top-level draw elements are reused by name so that their placement survives. A
		// new draw element is created only for names the draw model does not yet contain.
		TopLevelObjectsContext topLevelObjectsContext = context.getTopLevelObjectsContext();
		XsdDocument xsdDocument = context.getXsdDocument();
		DrawModel drawModelToMapTo = context.getDrawModel();
		XsdDrawElementFactory factory = context.getXsdDrawObjectsFactory();
		
		// The context is cleared first so that bits no longer defined in the document leave no
		// stale entries.
		topLevelObjectsContext.clear();
		
		// collects the top level objects already present in the draw model
		TopLevelObjectsContext existingTopLevelModules = TopLevelObjectsContextFactory.initFromDrawModel(drawModelToMapTo, 
				ConverterOptions.XSD_MODE_OPTIONS.isMapCompositionTargetsToTopLevelObjects());
		
		
		/*
		 * STEP 1: Elements
		 */
		// extract top level elements from the xsd document and add them to the context
		for (XsdElement topLevelXsdElement : 
				xsdDocument.getDefinedBits().getElements().values())
		{
			// Elements, complex types and simple types are looked up and stored under separate
			// keys, so an element and a type with the same name do not collide.
			ClassDrawElement module = existingTopLevelModules.getTopLevelElementDrawElement(topLevelXsdElement.getName());
			if (module != null)
			{
				// the use of an already existing draw element from the draw model
				ConstraintsDiagramDrawElementValue drawElementValue = 
						(ConstraintsDiagramDrawElementValue)module.getDrawElementValue();

				// The reused draw element may carry a UML value of a different kind, so it is made
				// to represent this element before it is registered.
				XsdUMLUtil.ensureDrawElementValueHasXsdElementUMLClass(drawElementValue, topLevelXsdElement);
			}
			else
			{
				Tracer.debug("creating module for top level element " + BaseUMLToXsdAdapter.getXsdBitNameForDebug(topLevelXsdElement));
				module = factory.createDrawElementForXsdBit(topLevelXsdElement);
			}
			topLevelObjectsContext.putTopLevelElementDrawElement(topLevelXsdElement.getName(), module);
		}
		
		
		/*
		 * STEP 2: ComplexTypes
		 */
		for (XsdComplexType topLevelXsdComplexType : 
					xsdDocument.getDefinedBits().getComplexTypes().values())
		{
			ClassDrawElement module = 
				existingTopLevelModules.getTopLevelComplexTypeDrawElement(topLevelXsdComplexType.getName());
			if (module != null)
			{
				// the use of an already existing draw element from the draw model
				ConstraintsDiagramDrawElementValue drawElementValue = 
						(ConstraintsDiagramDrawElementValue)module.getDrawElementValue();
				
				XsdUMLUtil.ensureDrawElementValueHasXsdComplexTypeUMLClass(drawElementValue, topLevelXsdComplexType);
			}
			else
			{
				Tracer.debug("creating module for top level complex type " + BaseUMLToXsdAdapter.getXsdBitNameForDebug(topLevelXsdComplexType));
				module = factory.createDrawElementForXsdBit(topLevelXsdComplexType);
			}
			topLevelObjectsContext.putTopLevelComplexTypeDrawElement(topLevelXsdComplexType.getName(), module);
		}
		
		
		/*
		 * STEP 3: SimpleTypes
		 */
		for (XsdSimpleType topLevelXsdSimpleType : 
					xsdDocument.getDefinedBits().getSimpleTypes().values())
		{
			ClassDrawElement module = 
					existingTopLevelModules.getTopLevelSimpleTypeDrawElement(topLevelXsdSimpleType.getName());
			if (module != null)
			{
				// the use of an already existing draw element from the draw model
				ConstraintsDiagramDrawElementValue drawElementValue = 
						(ConstraintsDiagramDrawElementValue)module.getDrawElementValue();
				
				XsdUMLUtil.ensureDrawElementValueHasXsdSimpleTypeUMLClass(drawElementValue, topLevelXsdSimpleType);
			}
			else
			{
				Tracer.debug("creating module for top level simple type " + BaseUMLToXsdAdapter.getXsdBitNameForDebug(topLevelXsdSimpleType));
				module = factory.createDrawElementForXsdBit(topLevelXsdSimpleType);
			}
			topLevelObjectsContext.putTopLevelSimpleTypeDrawElement(topLevelXsdSimpleType.getName(), module);
		}
	}
	
	
}
