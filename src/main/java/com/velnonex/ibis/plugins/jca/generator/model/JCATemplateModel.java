/*
 * Turns a wizard tree document into a reflection template whose root is "jca", made of a fixed
 * chain of steps. The chain builds an InteractionSpec and calls its setters, gets a RecordFactory
 * from $cf, and creates a record from it. It then calls $ix.execute(iSpec, iRec) and returns $rec
 * as the result. At run time JCAExecutor supplies "cf" and "ix". The other references are created
 * by earlier steps: names are stored without "$" and used with it.
 */
package com.velnonex.ibis.plugins.jca.generator.model;

import com.velnonex.ibis.plugins.reflection.generator.model.ReflectionTemplateModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JCATemplateModel extends ReflectionTemplateModel {

  private static final IBISTracer Tracer = IBISTracer.getTracer( JCATemplateModel.class );

  public static final String JCA_ELEMENT_ROOT = "jca";

  private static final String ELEMENT_PARAM = "param";
  private static final String ATTRIBUTE_TYPE = "type";
  private static final String ATTRIBUTE_OBJECT = "object";

  public JCATemplateModel( String treeDocument ) throws VelnonexException {
    super( treeDocument );
  }

  @SuppressWarnings("unchecked")
  private void addParam( Element element, String type, String object ) {
    Element paramSpec = element.addElement( ELEMENT_PARAM );
    paramSpec.addAttribute( ATTRIBUTE_TYPE, type );
    paramSpec.addAttribute( ATTRIBUTE_OBJECT, object );
  }

  @SuppressWarnings("unchecked")
  private void addParamValue( Element element, String type, String value ) {
    Element paramSpec, valueElement;
    paramSpec = element.addElement( ELEMENT_PARAM );
    paramSpec.addAttribute( ATTRIBUTE_TYPE, type );
    valueElement = DocumentHelper.createElement( type );
    valueElement.addText( value );
    paramSpec.add( valueElement);
  }

  /**
   * The record element's name selects the factory method, and its name attribute (empty if
   * missing) is the single String argument. For example, <MappedRecord name="Req"/> becomes
   * createMappedRecord("Req") on $rf, stored as iRec.
   */
  private void addRecordMethod( Element recordTypeNode, String rfRef, String recordReference ) {
    Element methodElement;
    String recordType;
    String recordName;

    recordType = recordTypeNode.getQName().getName();
    recordName = recordTypeNode.attributeValue( "name", "" );

    methodElement = addMethod( "create" + recordType, rfRef, recordReference );
    addParamValue( methodElement, "java.lang.String", recordName );
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void initModel( String templateDocument ) throws VelnonexException {
    Document treeDoc;
    Element rootElement;
    Element methodElement;
    Element interactionSpecNode;
    Element interactionSpecClassNode;
    Element recordNode;
    Element recordTypeNode;
    List<Element> interactionSpecElements;
    List<Element> setMethods;
    String iSpecRef;

    if( templateDocument == null || templateDocument.equals( "" ) ) {
      throw new VelnonexException( "ErrorOnNullDocument" );
    }

    // The template is rebuilt from a fresh root, so each call replaces any earlier template.
    this.templateDocument = DocumentHelper.createElement( JCA_ELEMENT_ROOT );

    treeDoc = XmlUtil.getDocument( new StringReader( templateDocument ) );
    rootElement = treeDoc.getRootElement();

    this.templateDocument.addComment( "References:" );
    this.templateDocument.addComment( "cf - javax.resource.cci.ConnectionFactory class instance from JCA Connector" );
    this.templateDocument.addComment( "ix - javax.resource.cci.Interaction class instance to execute JCA call on" );

    interactionSpecNode = rootElement.element( "InteractionSpec" );
    interactionSpecElements = interactionSpecNode.elements();
    // Only the first child counts: its element name is the InteractionSpec class to construct, and
    // its own children are the setter calls.
    interactionSpecClassNode = interactionSpecElements.get(0);
                                            
    addConstructor( interactionSpecClassNode.getQName().getName(), "iSpec");
    iSpecRef = "$iSpec";

    setMethods = interactionSpecClassNode.elements();
    // add steps: iSpec.set*(...)
    for( Element setMethod : setMethods ) {
      // An empty result name means the setter's return value is not stored as a reference.
      addMethod( setMethod, iSpecRef, "" );
    }

    // add steps: rf = cf.getRecordFactory()
    addMethod( "getRecordFactory", "$cf", "rf" );

    recordNode = rootElement.element( "Record" );
    recordTypeNode = recordNode.elements().get(0);
    // add steps: iRec = rf.create[RecordType]( <recordName> )
    addRecordMethod( recordTypeNode, "$rf", "iRec" );

    // add step: rec = ix.execute( <InteractionSpec> iSpec, <Record> iRec )
    methodElement = addMethod( "execute", "$ix", "rec" );
    addParam( methodElement, "javax.resource.cci.InteractionSpec", iSpecRef );
    addParam( methodElement, "javax.resource.cci.Record", "$iRec" );

    // set result document
    addResult( "$rec" );
  }
}
