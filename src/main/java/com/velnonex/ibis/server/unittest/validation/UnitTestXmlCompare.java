/*
 * Compares two dom4j documents with XMLUnit after removing whitespace-only text between elements,
 * and returns the diff for the caller to inspect. The second document is the expected control and
 * the first is the tested side. Elements are matched by name, and similar differences are not
 * counted as different. When the whitespace settings turn off checking of element text, attribute
 * text or both, an extra evaluator treats values that differ only in leading or trailing
 * whitespace as equal.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.server.unittest.model.NoWhitespaceCheck;
import com.velnonex.ibis.server.unittest.model.WhitespaceCheck;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonResult;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.DifferenceEvaluator;
import org.xmlunit.diff.DifferenceEvaluators;
import org.xmlunit.diff.ElementSelector;
import org.xmlunit.diff.ElementSelectors;

public class UnitTestXmlCompare {

    public Diff compareXML( Document inputDocument, Document compareDocument, WhitespaceCheck whitespaceCheck ) {

        // Both documents are changed in place before they are serialized, so afterwards callers
        // see them without the whitespace-only text nodes.
        stripWhitespaceBetweenElements( inputDocument.getRootElement() );
        stripWhitespaceBetweenElements( compareDocument.getRootElement() );

        DiffBuilder diffBuilder = DiffBuilder.compare( compareDocument.asXML() ).withTest( inputDocument.asXML() )
                .withNodeMatcher( new DefaultNodeMatcher( new ElementSelector[] { ElementSelectors.byName } ) ).checkForSimilar();

        // The extra evaluator is added only for a whitespace setting that is not NoWhitespaceCheck
        // and has at least one check turned off. With both checks on, the default evaluation alone
        // decides.
        if( !(whitespaceCheck instanceof NoWhitespaceCheck)
                && (!whitespaceCheck.isCheckElementText() || !whitespaceCheck.isCheckAttributeText()) ) {

            DifferenceEvaluator differenceEvaluator = getDifferenceEvaluator( whitespaceCheck );

            // The default evaluator runs first, and the trimming evaluator may then turn its
            // DIFFERENT outcome into EQUAL.
            return diffBuilder
                    .withDifferenceEvaluator( DifferenceEvaluators.chain( DifferenceEvaluators.Default, differenceEvaluator ) ).build();
        }

        return diffBuilder.build();
    }

    private DifferenceEvaluator getDifferenceEvaluator( WhitespaceCheck whitespaceCheck ) {
        DifferenceEvaluator differenceEvaluator = null;

        // The caller guarantees that at least one check is off, so one of these branches matches;
        // null would come back only for settings with both checks on.
        if( !whitespaceCheck.isCheckElementText() && !whitespaceCheck.isCheckAttributeText() ) {
            differenceEvaluator = createDifferenceEvaluatorForTextAndAttrValue();
        } else if( !whitespaceCheck.isCheckElementText() ) {
            differenceEvaluator = createDifferenceEvaluator( ComparisonType.TEXT_VALUE );
        } else if( !whitespaceCheck.isCheckAttributeText() ) {
            differenceEvaluator = createDifferenceEvaluator( ComparisonType.ATTR_VALUE );
        }
        return differenceEvaluator;
    }

    private DifferenceEvaluator createDifferenceEvaluator( ComparisonType comparisonType ) {
        return (comparison, outcome) -> {
            // Only DIFFERENT outcomes of the chosen comparison type are revisited; similar, equal
            // and other-type outcomes pass through unchanged.
            if( outcome == ComparisonResult.DIFFERENT && comparison.getType() == comparisonType ) {
                ComparisonResult equal = trimAndCompareValues( comparison );
                if( equal != null ) {
                    return equal;
                }
            }

            return outcome;
        };
    }

    private DifferenceEvaluator createDifferenceEvaluatorForTextAndAttrValue() {
        return (comparison, outcome) -> {
            if( outcome == ComparisonResult.DIFFERENT && comparison.getType() == ComparisonType.TEXT_VALUE ) {
                ComparisonResult equal = trimAndCompareValues( comparison );
                if( equal != null ) {
                    return equal;
                }
            }

            if( outcome == ComparisonResult.DIFFERENT && comparison.getType() == ComparisonType.ATTR_VALUE ) {
                ComparisonResult equal = trimAndCompareValues( comparison );
                if( equal != null ) {
                    return equal;
                }
            }
            return outcome;
        };
    }

    private ComparisonResult trimAndCompareValues( Comparison comparison ) {
        // Example: control " abc " and test "abc" both trim to abc and give EQUAL, while "abc" and
        // "abd" give null, so the original outcome stands.
        String controlValue = comparison.getControlDetails().getValue().toString().trim();
        String testValue = comparison.getTestDetails().getValue().toString().trim();

        if( controlValue.equals( testValue ) ) {
            return ComparisonResult.EQUAL;
        }
        return null;
    }

    /**
     * Removes whitespace-only text nodes between elements in a DOM4J document.
     *
     * @param element The parent element whose child text nodes are checked.
     */
    private void stripWhitespaceBetweenElements( Element element ) {

        // The iterator's remove drops nodes during the walk without breaking the iteration. Text
        // made only of whitespace, such as line breaks and indentation, is removed at every depth,
        // while text with content is kept.
        Iterator<Node> iterator = element.nodeIterator();

        while( iterator.hasNext() ) {
            Node node = iterator.next();

            if( node.getNodeType() == Node.TEXT_NODE && node.getText().trim().isEmpty() ) {
                iterator.remove();
            }
            // Recursively process child elements
            else if( node instanceof Element ) {
                stripWhitespaceBetweenElements( (Element) node );
            }
        }
    }
}
