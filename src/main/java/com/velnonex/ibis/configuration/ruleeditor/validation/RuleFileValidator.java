/*
 * Wraps schema validation of a rule document. Each constructor records where the schema comes
 * from, either a local file or a repository path, and then builds a ValidatorWorkerThread over a
 * clone of the document. validateDocumentAgainstSchema starts that worker, waits for it with join,
 * and returns the worker's verdict; when no worker could be built it returns false.
 */
package com.velnonex.ibis.configuration.ruleeditor.validation;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;

import org.dom4j.Document;

public class RuleFileValidator {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer( RuleFileValidator.class );
	
	/**
	 * Stays null when the document given at construction was null, and
	 * validateDocumentAgainstSchema then answers false.
	 */
	private ValidatorWorkerThread validationThread = null;
	private File schemaFile = null;
	private String repositorySchemaFilePath = null;
	
	public RuleFileValidator( Document ruleDocument, File schemaFile ){
		// The schema source must be stored before createValidatorThread runs, because that method
		// reads it to choose the worker's constructor.
		this.schemaFile = schemaFile;
		this.validationThread = this.createValidatorThread(ruleDocument);
	}
	
	
	public RuleFileValidator( Document ruleDocument, String repositorySchemaFilePath ){
		this.repositorySchemaFilePath = repositorySchemaFilePath;
		this.validationThread = this.createValidatorThread(ruleDocument);
	}
	
	
	private ValidatorWorkerThread createValidatorThread(Document ruleDocument){
		if( Tracer.isInfoEnabled() ){
			Tracer.info("createValidatorThread()");
		}
		
		if( ruleDocument == null ){
			if( Tracer.isDebugEnabled() ){
				Tracer.debug( "createValidatorThread(): given rule document is NULL!" );
			}
			return null;
		}
		
		// The worker gets a clone, so later edits to the caller's document do not change what is
		// validated.
		Document doc = (Document) ruleDocument.clone();
		
		// A schema file takes precedence over a repository path; with neither set, no worker is
		// created.
		if( this.schemaFile != null ){
			return new ValidatorWorkerThread(doc, this.schemaFile);
		}else if( this.repositorySchemaFilePath != null ){
			return new ValidatorWorkerThread(doc, this.repositorySchemaFilePath );
		}
		
		return null;
	}
	
	
	public ValidatorWorkerThread getValidationThread(){
		return this.validationThread;
	}
	
	
	/** Validates given rule file against XML schema.
	 * 
	 * @return <code>true</code> if document is valid, <code>false</code> if invalid or in case of errors during validation.
	 */
	public boolean validateDocumentAgainstSchema(){
		if( Tracer.isInfoEnabled() ){
			Tracer.info("validateDocumentAgainstSchema()");
		}
		
		ValidatorWorkerThread validationThread = this.getValidationThread();
		if( validationThread == null ){
			if( Tracer.isDebugEnabled() ){
				Tracer.debug( "validateDocumentAgainstSchema(): validator thread is NULL" );
			}
			
			return false;
		}
		
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "validateDocumentAgainstSchema(): start validator thread..." );
		}
		
		try {
			validationThread.start();
			// join blocks until run has finished, so isValid below reads the final result; after
			// an interrupt, the worker's value at that moment is read instead.
			validationThread.join();
		} catch (InterruptedException e1) {
			Tracer.error(e1);
		}
		
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "validateDocumentAgainstSchema(): validator thread finished." );
		}
		
		return validationThread.isValid();
	}
	
}
