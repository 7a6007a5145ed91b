/*
 * Draws a constraints-diagram class element as a UML class box. getUserComponent clears one shared
 * ClassRendererComponent and then fills it from the UMLClass held in the element's value:
 * stereotypes, the name styled for abstract, static or error, constraints, attributes and
 * operations. It also sets flags for the XSD mapping and for choice, sequence or all composition.
 * The component's paint stacks these compartments from top to bottom by moving the Graphics
 * origin, and getPreferredSize adds up the same compartment heights with the same 18-pixel minimum
 * for the name and attribute compartments.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.utils.xsd.XsdAll;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdChoice;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdSequence;
import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdComplexTypeUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLOperation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineTextPainter;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ClassDrawElementRenderer extends DefaultDrawElementRenderer {

	
	/**
	 * These three 11-point Dialog fonts are the only fonts used; ITALIC_FONT replaces the base
	 * font when a class or operation is abstract.
	 */
	private static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 11);
	private static final Font BOLD_FONT = new Font("Dialog", Font.BOLD, 11);
	private static final Font ITALIC_FONT = new Font("Dialog", Font.ITALIC, 11);
	
	
	/**
	 * Because paintComponent() is called
	 * quite often, we always use the same Component
	 * for drawing.
	 */
	private ClassRendererComponent reusedComponent = null;
	
	
	/**
	 * Constructor
	 */
	public ClassDrawElementRenderer() {
		reusedComponent = new ClassRendererComponent();
	}
	
	
	///////////////////// methods from DefaultDrawElementRenderer  //////////////////////////////
	
	/**
	 * Renders the element and additionally the external document marker.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The external-document marker is painted after the regular rendering, so it appears on
		// top of the class box.
		ExternalDocumentPainter.paint(g, getDrawElement(), this);
	}

	/**
	 * Paints the class component.
	 */
	public void paintDrawElement(Graphics2D g) {
		paintUserComponent(g);
	}

	/**
	 * Return the correct Dimension for this component.
	 */
	public Dimension getPreferredSize() {
		// getUserComponent refills the shared component first, so the size returned is measured
		// from the current element's content.
		ClassRendererComponent comp = (ClassRendererComponent) getUserComponent();
		return comp.getPreferredSize();
	}


	public Component getUserComponent(){
		updateUserComponentBounds(reusedComponent);
		// The component is shared across calls, so reset must clear the text and flags left by the
		// previous element; without it a stale stereotype or colour flag would carry over.
		reusedComponent.reset();
		ConstraintsDiagramDrawElementValue constraintsDrawElementValue = 
				(ConstraintsDiagramDrawElementValue)  getDrawElement().getDrawElementValue();
		if(constraintsDrawElementValue!=null){
			// The cast result may be null; it is checked before use further down, while the two
			// instanceof checks below do not depend on it.
			UMLClass resourceClass = (UMLClass) constraintsDrawElementValue.getUMLElement();
			
			// Each if/else chain sets at most one of the choice, sequence or all flags for the
			// composition it finds.
			if (constraintsDrawElementValue.getUMLElement() instanceof XsdComplexTypeUMLClass) {
				XsdComposition composition = ((XsdComplexTypeUMLClass) constraintsDrawElementValue.getUMLElement()).getXsdComplexType().getComposition();
				if (composition instanceof XsdChoice) {
					reusedComponent.setMarkAsChoiceType(true);
				} else if (composition instanceof XsdSequence) {
					reusedComponent.setMarkAsSequenceType(true);
				} else if (composition instanceof XsdAll) {
					reusedComponent.setMarkAsAllType(true);
				}
			}

			if (constraintsDrawElementValue.getUMLElement() instanceof XsdElementUMLClass) {
				// When no complex type is available (null), none of the composition flags is set
				// from this branch.
				XsdComplexType complexType = ((XsdElementUMLClass) constraintsDrawElementValue.getUMLElement()).getSelfOrInlineXsdComplexType();
				if (complexType != null && complexType.getComposition() instanceof XsdChoice) {
					reusedComponent.setMarkAsChoiceType(true);
				} else if (complexType != null && complexType.getComposition() instanceof XsdSequence) {
					reusedComponent.setMarkAsSequenceType(true);
				} else if (complexType != null && complexType.getComposition() instanceof XsdAll) {
					reusedComponent.setMarkAsAllType(true);
				}
			}

			if(resourceClass!=null){
				List<UMLStereotype> stereotypes = resourceClass.getStereotypes();
				if(stereotypes!=null && !stereotypes.isEmpty()){
					String[] stereotypesArray = new String[stereotypes.size()];
					
					for (int i = 0; i < stereotypes.size(); i++) {
						UMLStereotype stereotype = stereotypes.get(i);
						stereotypesArray[i] = stereotype.getName();
						
						// The colour flags come from the stereotypes only when the surface has an
						// XSD mapping; without one the stereotypes are still listed. Names match
						// without regard to case, so "ComplexType" counts as "complexType".
						if (drawSurfaceHasXsdMapping()) {
							reusedComponent.setMarkAsXsdBit(true);

							if (stereotype.getName().equalsIgnoreCase("external")) {
								reusedComponent.setMarkAsExternal(true);
							}
							if (stereotype.getName().equalsIgnoreCase("complexType")) {
								reusedComponent.setMarkAsHavingComplexContent(true);
							}
							if (stereotype.getName().equalsIgnoreCase("element")) {
								reusedComponent.setMarkAsElement(true);
							}
						}
					}
					// For stereotypes "element" and "external", the text becomes "<<element,
					// external>>".
					reusedComponent.setClassStereotypes(new StringBuffer("<<")
							.append(StringUtil.implode(", ", stereotypesArray))
							.append(">>").toString());
				}
				
				// The name is read in the draw surface's language; if it is not set, the name
				// painter keeps the null from reset.
				String className = resourceClass.getTranslatableName().getText(getDrawSurface().getLanguage());
				if(StringUtil.isSet(className)){
					boolean isError = false;
					// The error state applies only to BaseXsdUMLClass instances; it turns the name
					// red in styleClassOrOperationName.
					if (resourceClass instanceof BaseXsdUMLClass) {
						BaseXsdUMLClass xsdUMLClass = (BaseXsdUMLClass) resourceClass;
						if (xsdUMLClass.isElementTypeOrBaseTypeNotFound()) {
							isError = true;
						}
					}
					reusedComponent.setClassName(
							className, 
							styleClassOrOperationName(
								className,
								BOLD_FONT,
								resourceClass.isModifierAbstract(), 
								resourceClass.isModifierStatic(),
								isError)
					);
				}
				
				// Set every time, even when it is null, so that a class without constraints shows
				// no constraints compartment.
				reusedComponent.setConstraints(resourceClass.getConstraints());
				
				List<UMLAttribute> attributes = resourceClass.getAttributes();
				if(attributes!=null && !attributes.isEmpty()){
					String[] attributeStrings = new String[attributes.size()];
					AttributedString[] styledAttributeStrings = new AttributedString[attributes.size()];
					
					for (int i = 0; i < attributes.size(); i++) {
						UMLAttribute attribute = attributes.get(i);
						// show visibility if there isn't a XSD mapping (drawsurface has xsd mapping)
						boolean showAttributeVisibility = drawSurfaceHasXsdMapping() ? false : true;
						String umlAttributeString = attribute.toString(showAttributeVisibility, getDrawSurface().getLanguage());
						// An AttributedString with zero length rejects addAttribute, so the single
						// space also keeps styleAttributeName from failing.
						if (StringUtil.isNotSet(umlAttributeString)) {umlAttributeString = " ";}// necessary for empty UML-Attributes
						attributeStrings[i] = umlAttributeString;
						
						styledAttributeStrings[i] = styleAttributeName(attribute, umlAttributeString);

						// An element directly inside a choice or sequence that is itself nested in
						// a choice or sequence gets a background matching xsdChoiceBackgroundColor
						// or xsdSequenceBackgroundColor.
						if (attribute instanceof XsdElementUMLAttribute) {
							XsdBit bit = ((XsdElementUMLAttribute) attribute).getXsdElement().getParent();
							if (bit instanceof XsdChoice && (bit.getParent() instanceof XsdChoice || bit.getParent() instanceof XsdSequence)) {
								styledAttributeStrings[i].addAttribute(TextAttribute.BACKGROUND, new Color(175,251,201));
							} else if (bit instanceof XsdSequence && (bit.getParent() instanceof XsdChoice || bit.getParent() instanceof XsdSequence)) {
								styledAttributeStrings[i].addAttribute(TextAttribute.BACKGROUND, new Color(203,239,251));
							}
						}
					}
					// The plain and styled arrays are filled index for index and have the same
					// length.
					reusedComponent.setAttributes(attributeStrings, styledAttributeStrings);
				}

				List<UMLOperation> operations = resourceClass.getOperations();
				if(operations!=null && !operations.isEmpty()){
					String[] operationValues = new String[operations.size()];
					AttributedString[] styledOperationValues = new AttributedString[operations.size()];
					
					for (int i = 0; i < operations.size(); i++) {
						UMLOperation operation = operations.get(i);
						String operationValue = operation.toString();
						operationValues[i] = operationValue;
						
						// Operations use the plain font and are never flagged as errors; only
						// abstract and static affect their style.
						styledOperationValues[i] = styleClassOrOperationName(
								operationValue, 
								PLAIN_FONT,
								operation.isModifierAbstract(), 
								operation.isModifierStatic(),
								false);
					}
					reusedComponent.setOperations(operationValues, styledOperationValues);
				}
				
			}
		}
		return reusedComponent;
	}

	
	/**
	 * Any surface that is not a ConstraintsDiagramDrawSurface counts as having no XSD mapping.
	 */
	private boolean drawSurfaceHasXsdMapping() {
		return getDrawSurface() instanceof ConstraintsDiagramDrawSurface &&
			((ConstraintsDiagramDrawSurface)getDrawSurface()).hasXsdMapping();
	}
	
	/**
	 * Component that paints a class with its stereotypes, name, constraints,
	 * attributes and operations.
	 */
	@SuppressWarnings("serial")
	public class ClassRendererComponent extends JComponent {
		
		/**
		 * Used both as the inset of the text from the border and as the extra height added to the
		 * name and attribute compartments.
		 */
		private int BORDER_PADDING = 3;
		
		private MultilineTextPainter classStereotypes;
		private MultilineTextPainter className;
		private MultilineTextPainter classConstraints;
		private MultilineTextPainter classAttributes;
		private MultilineTextPainter classOperations;
		
		/**
		 * getClassNameBackgroundColor and getOthersBackgroundColor choose among these colours
		 * according to the mark flags.
		 */
		private ChangeableColor defaultClassNameBackgroundColor = new ChangeableColor(new Color(230, 230, 230));
		private ChangeableColor defaultOthersBackgroundColor = new ChangeableColor(new Color(248, 248, 248));
		
		private ChangeableColor simpleContentBackgroundColor = new ChangeableColor(new Color(255, 255, 242));
		/**
		 * Starts with the same colour as the default lower background, so complex-content XSD
		 * classes look like classes without XSD under that setting.
		 */
		private ChangeableColor complexContentBackgroundColor = new ChangeableColor(defaultOthersBackgroundColor.getColor());
		private ChangeableColor xsdElementBackgroundColor = new ChangeableColor(new Color(191, 202, 221));
		private ChangeableColor xsdTypeBackgroundColor = new ChangeableColor(new Color(219, 236, 238));

		/**
		 * The choice, sequence and all colours fill only the attribute compartment, and only when
		 * the matching mark flag is set.
		 */
		private ChangeableColor xsdChoiceBackgroundColor = new ChangeableColor(new Color(175,251,201));
		private ChangeableColor xsdSequenceBackgroundColor = new ChangeableColor(new Color(203,239,251));
		private ChangeableColor xsdAllBackgroundColor = new ChangeableColor(new Color(251,203,191));

		/**
		 * These flags are cleared by reset and set again by getUserComponent before each use.
		 */
		private boolean markAsXsdBit;
		private boolean markAsExternal;
		private boolean markAsHavingComplexContent;
		private boolean markAsElement;
		private boolean markAsChoiceType;
		private boolean markAsSequenceType;
		private boolean markAsAllType;

		/**
		 * Constructor
		 */
		public ClassRendererComponent() {
			setLayout(null);
			// The component is not opaque; paint fills its own backgrounds.
			setOpaque(false);
			
			classStereotypes = new MultilineTextPainter();
			// The stereotype and name lines are centred; constraints, attributes and operations
			// are left-aligned.
			classStereotypes.setHorizontalAlignment(SwingConstants.CENTER);
			
			className = new MultilineTextPainter();
			className.setHorizontalAlignment(SwingConstants.CENTER);
			
			classConstraints = new MultilineTextPainter();
			classConstraints.setHorizontalAlignment(SwingConstants.LEFT);
			
			classAttributes = new MultilineTextPainter();
			classAttributes.setHorizontalAlignment(SwingConstants.LEFT);
			
			classOperations = new MultilineTextPainter();
			classOperations.setHorizontalAlignment(SwingConstants.LEFT);

		}

		/**
		 * Resets the content.
		 */
		public void reset() {
			// Passing null hides each compartment until getUserComponent sets it again.
			setClassStereotypes(null);
			setClassName(null, null);
			setConstraints(null);
			setAttributes(null, null);
			setOperations(null, null);
			setMarkAsXsdBit(false);
			setMarkAsExternal(false);
			setMarkAsHavingComplexContent(false);
			setMarkAsElement(false);
			setMarkAsChoiceType(false);
			setMarkAsAllType(false);
			setMarkAsSequenceType(false);
		}
		
		/**
		 * Set the markAsXsdBit.
		 */
		public void setMarkAsXsdBit(boolean markAsXsdBit) {
			this.markAsXsdBit = markAsXsdBit;
		}

		/**
		 * Set the markAsExternal.
		 */
		public void setMarkAsExternal(boolean markAsExternal) {
			this.markAsExternal = markAsExternal;
		}

		/**
		 * Set the markAsHavingComplexContent.
		 */
		public void setMarkAsHavingComplexContent(boolean markAsHavingComplexContent) {
			this.markAsHavingComplexContent = markAsHavingComplexContent;
		}
		
		/**
		 * Set the markAsElement.
		 */
		public void setMarkAsElement(boolean markAsElement) {
			this.markAsElement = markAsElement;
		}
		
		/**
		 * Set the markAsChoiceType.
		 */
		public void setMarkAsChoiceType(boolean markAsChoiceType) {
			this.markAsChoiceType = markAsChoiceType;
		}

		/**
		 * Set the markAsSequenceType.
		 */
		public void setMarkAsSequenceType(boolean markAsSequenceType) {
			this.markAsSequenceType = markAsSequenceType;
		}

		/**
		 * Set the markAsAllType.
		 */
		public void setMarkAsAllType(boolean markAsAllType) {
			this.markAsAllType = markAsAllType;
		}
		
		
		/**
		 * Set the <code>String</code> to display as stereotype of the class. 
		 * Set to <code>null</code> to hide this part of the component.
		 */
		public void setClassStereotypes(String stereotypes) {
			classStereotypes.setText(stereotypes, PLAIN_FONT);
		}
		
		/**
		 * Set the <code>String</code> to display as class name. Set to
		 * <code>null</code> to hide this part of the component.
		 */
		public void setClassName(String name, AttributedString styledName) {
			className.setText(name, styledName);
		}
		
		
		public void setConstraints(String constraints) {
			classConstraints.setText(constraints, PLAIN_FONT);
		}
		
		
		/**
		 * Set the <code>String[]</code> to display as attributes of the
		 * class. Set to <code>null</code> to hide this part of the component.
		 */
		public void setAttributes(String[] attributes, AttributedString[] styledAttributes) {
			classAttributes.setText(attributes, styledAttributes);
		}
		
		/**
		 * Set the <code>String[]</code> to display as operations of the class.
		 * Set to <code>null</code> to hide this part of the component.
		 */
		public void setOperations(String[] operations, AttributedString[] styledOperations) {
			classOperations.setText(operations, styledOperations);
		}
		
		private ChangeableColor getClassNameBackgroundColor() {
			// Outside XSD mode the default is used; in XSD mode elements and types get different
			// name colours.
			if (!markAsXsdBit) {
				return defaultClassNameBackgroundColor;
			} else if (markAsElement) {
				return xsdElementBackgroundColor;
			} else {
				return xsdTypeBackgroundColor;
			}
		}
		
		private ChangeableColor getOthersBackgroundColor() {
			// In XSD mode the area below the name shows whether the class has complex or simple
			// content.
			if (!markAsXsdBit) {
				return defaultOthersBackgroundColor;
			} else if (markAsHavingComplexContent) {
				return complexContentBackgroundColor;
			} else {
				return simpleContentBackgroundColor;
			}
		}
		
		public Dimension getPreferredSize() {
			// Text is measured with the draw surface's Graphics so the font metrics match the
			// surface.
			Graphics2D g2 = (Graphics2D) getDrawSurface().getGraphics();

			int preferredWidth = 0;
			int preferredHeight = 0;
			
			// Each compartment is measured with unlimited width, so no line wraps; the widest
			// compartment sets the width and the heights are added up.
			Dimension classStereotypesDimension = classStereotypes.getDimension(g2, Integer.MAX_VALUE);
			Dimension classNameDimension = className.getDimension(g2, Integer.MAX_VALUE);
			Dimension classConstraintsDimension = classConstraints.getDimension(g2, Integer.MAX_VALUE);
			Dimension classAttributesDimension = classAttributes.getDimension(g2, Integer.MAX_VALUE);
			Dimension classOperationsDimension = classOperations.getDimension(g2, Integer.MAX_VALUE);

			preferredWidth = Math.max(preferredWidth, classStereotypesDimension.width);
			preferredHeight += classStereotypesDimension.height;
			
			preferredWidth = Math.max(preferredWidth, classNameDimension.width);
			// The name compartment gets padding and at least 18 pixels: a 13-pixel name gives
			// max(16, 18) = 18, and a 30-pixel name gives 33.
			preferredHeight += Math.max(classNameDimension.height + BORDER_PADDING, 18);
					
			preferredWidth = Math.max(preferredWidth, classConstraintsDimension.width);
			preferredHeight += classConstraintsDimension.height;

			preferredWidth = Math.max(preferredWidth, classAttributesDimension.width);
			// The attribute compartment has the same minimum, so even an empty one takes 18
			// pixels, just as paint reserves.
			preferredHeight += Math.max(classAttributesDimension.height + BORDER_PADDING, 18);
			
			preferredWidth = Math.max(preferredWidth, classOperationsDimension.width);
			preferredHeight += classOperationsDimension.height;
			
			// This adds 9 pixels to each dimension for the border and padding.
			preferredWidth += 3*BORDER_PADDING; // including border and padding
			preferredHeight += 3*BORDER_PADDING; // including border and padding
			return new Dimension(preferredWidth, preferredHeight);
		}
		
		
		public void paint(Graphics g) {
			// paint measures at the actual inner width (width minus 6), so the measured heights
			// match the wrapped text it draws. The running height tracks how far the origin has
			// moved down, so it can be reset at the end.
			final int width = getWidth();
			int height = 0;
			final int textWidth = width - 2*BORDER_PADDING;
			
			Graphics2D g2 = (Graphics2D) g;
			
			Dimension classStereotypesDimension = classStereotypes.getDimension(g2, textWidth);
			Dimension classNameDimension = className.getDimension(g2, textWidth);
			Dimension classConstraintsDimension = classConstraints.getDimension(g2, textWidth);			
			Dimension classAttributesDimension = classAttributes.getDimension(g2, textWidth);
			
			g.setColor(getClassNameBackgroundColor().getColor(getDrawSurface(), getDrawElement()));
			// The whole box is first filled with the name colour; the area below the name is
			// painted over later.
			g.fillRect(0, 0, width, getHeight());
			
			g.setColor(markAsExternal ? Color.darkGray : Color.black);
			// All painting until the final translate uses an origin moved in by the padding on
			// both axes.
			g.translate(BORDER_PADDING, BORDER_PADDING);
			
			// stereotype
			if (classStereotypes.hasText()) {
				classStereotypes.paint(g2, textWidth);
				height += classStereotypesDimension.height;
				
				// The origin is moved down past each compartment after it is painted, so the next
				// one starts below it.
				g.translate(0, +classStereotypesDimension.height);
			}

			// name
			className.paint(g2, textWidth);
			// Uses the same padding and 18-pixel minimum as getPreferredSize, so the preferred
			// size and the painted layout agree.
			int classNameHeight = Math.max(classNameDimension.height + BORDER_PADDING, 18);
			height += classNameHeight;
			g.translate(0, +classNameHeight);
			// In the shifted coordinates (-padding, -padding) is the left edge at the current row,
			// so the separator runs the full width, from x 0 to width-1.
			g.drawLine(-BORDER_PADDING, -BORDER_PADDING, -BORDER_PADDING + width - 1, -BORDER_PADDING);
			
			// background below the name
			g.setColor(getOthersBackgroundColor().getColor(getDrawSurface(), getDrawElement()));
			// The fill starts one pixel below the separator and covers the rest of the box: with
			// height 80 and a name compartment of 18, it covers rows 19 to 79.
			g.fillRect(-BORDER_PADDING, -BORDER_PADDING+1, width, getHeight()-height-1);
			
			// These fills cover only the attribute compartment plus padding; if more than one flag
			// is set, the fill drawn last (all) is the one that shows.
			if (markAsChoiceType) {
				g.setColor(xsdChoiceBackgroundColor.getColor());
				g.fillRect(-BORDER_PADDING, -BORDER_PADDING+1, width, classAttributesDimension.height+BORDER_PADDING);
			}
			if (markAsSequenceType) {
				g.setColor(xsdSequenceBackgroundColor.getColor());
				g.fillRect(-BORDER_PADDING, -BORDER_PADDING+1, width, classAttributesDimension.height+BORDER_PADDING);
			}
			if (markAsAllType) {
				g.setColor(xsdAllBackgroundColor.getColor());
				g.fillRect(-BORDER_PADDING, -BORDER_PADDING+1, width, classAttributesDimension.height+BORDER_PADDING);
			}
			
			// constraints
			g.setColor(markAsExternal ? Color.darkGray : Color.black);
			// The constraints compartment and the separator below it appear only when there is
			// constraints text.
			if (classConstraints.hasText()) {
				classConstraints.paint(g2, textWidth);
				height += classConstraintsDimension.height;
				
				g.translate(0, +classConstraintsDimension.height);
				g.drawLine(-BORDER_PADDING, -BORDER_PADDING, -BORDER_PADDING + width - 1, -BORDER_PADDING);
			}
			
			// attributes
			classAttributes.paint(g2, textWidth);
			int classAttributesHeight = Math.max(classAttributesDimension.height + BORDER_PADDING, 18);
			height += classAttributesHeight;
			g.translate(0, +classAttributesHeight);
			
			g.drawLine(-BORDER_PADDING, -BORDER_PADDING, -BORDER_PADDING + width - 1, -BORDER_PADDING);
			
			// operations
			classOperations.paint(g2, textWidth);
			
			// Undoes the total shift: horizontally the padding, vertically the padding plus the
			// summed compartment heights, which puts the origin back at the component's corner.
			g.translate(-BORDER_PADDING, -(height+BORDER_PADDING));
			
			// border
			g.setColor(markAsExternal ? Color.darkGray : Color.black);
			// The border is drawn last, in the component's own coordinates, so it lies on top of
			// every fill.
			g.drawRect(0, 0, getWidth()-1, getHeight()-1);
		}
	}
	
	/**
	 * The value must not be empty, because addAttribute fails on a zero-length AttributedString;
	 * the class name is guarded by isSet. A later FONT attribute replaces the earlier one over the
	 * whole range, so an abstract class name shows in italic instead of bold.
	 */
	private static AttributedString styleClassOrOperationName(String value, Font defaultFont,
			boolean isAbstract, boolean isStatic, boolean isError) {
		
		AttributedString attributedName = new AttributedString(value);
		attributedName.addAttribute(TextAttribute.FONT, defaultFont);
		if (isAbstract) {
			attributedName.addAttribute(TextAttribute.FONT, ITALIC_FONT);
		}
		if (isStatic) {
			attributedName.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		}
		if (isError) {
			attributedName.addAttribute(TextAttribute.FOREGROUND, Color.RED);
		}
		return attributedName;
	}
	
	/**
	 * An XSD attribute whose type was not found is shown in red with demibold weight; every other
	 * attribute stays in the plain font.
	 */
	private AttributedString styleAttributeName(UMLAttribute umlAttribute, String umlAttributeString) {
		AttributedString attributedName = new AttributedString(umlAttributeString);
		attributedName.addAttribute(TextAttribute.FONT, PLAIN_FONT);
		
		if (umlAttribute instanceof BaseXsdUMLAttribute) {
			BaseXsdUMLAttribute xsdUMLAttribute = (BaseXsdUMLAttribute) umlAttribute;
			if (xsdUMLAttribute.isTypeNotFound()) {
				attributedName.addAttribute(TextAttribute.FOREGROUND, Color.RED);
				attributedName.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_DEMIBOLD);
			}
		}
		return attributedName;
	}
}
