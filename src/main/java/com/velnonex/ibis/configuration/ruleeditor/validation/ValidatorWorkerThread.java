/*
 * Runs one schema validation of a dom4j document. The constructor picks the schema source, either
 * a local file or a repository path, and run compiles that schema through the
 * ReadWriteFileLockHandler instance and validates a clone of the document against it. The outcome
 * is left in isValid and getErrorMessage for the caller to read once run has completed. Every
 * early exit and caught exception sets isValid to false and stores a text explaining why.
 */
package com.velnonex.ibis.configuration.ruleeditor.validation;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.plugins.edi.util.ReadWriteFileLockHandler;
import com.velnonex.ibis.plugins.edi.util.ReadWriteFileLockHandlerFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.validation.Schema;

import org.dom4j.Document;

public class ValidatorWorkerThread extends IBISWorkerThread {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer( ValidatorWorkerThread.class );
	
	
	private String fErrorMsg = "";
	private File fSchemaFile = null;
	private String _repositorySchemaPath = null;
	private Document fDocument = null;
	/**
	 * Starts true and is cleared only by run, so reading it before run has finished reports the
	 * document as valid.
	 */
	private boolean isValid = true;

	public ValidatorWorkerThread(Document doc, File schemaFile){
		this.fDocument = doc;
		this.fSchemaFile = schemaFile;
	}
	
	
	public ValidatorWorkerThread(Document doc, String repositorySchemaPath){
		this.fDocument = doc;
		this._repositorySchemaPath = repositorySchemaPath;
	}
	
	
	public boolean isValid() {
		return isValid;
	}
	
	
	public String getErrorMessage(){
		return this.fErrorMsg;
	}
	
	
	@Override
	public void run() {
		if( Tracer.isDebugEnabled() ){
			Tracer.debug("run()");
		}
		
		if( this.fDocument == null ){
			if( Tracer.isDebugEnabled() ){
				Tracer.debug("run(): document is NULL!");
			}
			
			this.fErrorMsg = "Document not set!";
			this.isValid = false;
			return;
		}
		
		// Without a repository path, the schema file must exist as a regular file; a missing path
		// or a directory stops validation here.
		if( this._repositorySchemaPath == null && ( this.fSchemaFile == null || !this.fSchemaFile.isFile() ) ){
			if( Tracer.isDebugEnabled() ){
				Tracer.debug("run(): schema file is not accessible!");
			}
			
			this.fErrorMsg = "Schema file not set!";
			this.isValid = false;
			return;
		}
		
		
		try {
			// Collects the validator's output, which becomes the error message when the document
			// is invalid.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			
			// Each constructor sets only one of the two sources, so exactly one of these branches
			// runs.
			if( this.fSchemaFile != null ){
				FileInputStream fis = new FileInputStream(this.fSchemaFile);
				List<InputStream> is = new ArrayList<InputStream>();
				is.add(fis);

				ReadWriteFileLockHandler instance = ReadWriteFileLockHandlerFactory.getInstance();
				
				//compile schema file
				Schema xsd = instance.compileSchema(is);
		
				//validate -> rule matching to schema... 
				this.isValid = Validator.validate( (Document) this.fDocument.clone(), outStream, xsd);

			}else if( this._repositorySchemaPath != null ){
				InputStream is = null;
				try {
					is = GenericRepositoryAccess.getInstance().getInputStream( this._repositorySchemaPath, null );
				} catch (IOException e) {
					Tracer.error("Can not read schema file from repository.", e);
					// The message carries the exception text and the repository path, so the
					// failing schema can be identified.
					this.fErrorMsg = "Can not read schema file from repository! " + e.getMessage() + " Rule path: " + this._repositorySchemaPath;
					this.isValid = false;
					return;
				}
				
				List<InputStream> isList = new ArrayList<InputStream>();
				isList.add(is);

				ReadWriteFileLockHandler instance = ReadWriteFileLockHandlerFactory.getInstance();
				
				//compile schema file
				Schema xsd = instance.compileSchema(isList);

				//validate -> rule matching to schema... 
				this.isValid = Validator.validate( (Document) this.fDocument.clone(), outStream, xsd);
			}
			
			if( !this.isValid ){
				// The bytes are decoded with the platform default charset, since new
				// String(byte[]) names none.
				this.fErrorMsg = new String( outStream.toByteArray() );
			}
			
		}catch (Exception e) {
			Tracer.error("Schema validation error.", e);
			this.fErrorMsg = "Schema validation error: " + e.getMessage();
			this.isValid = false;
		}
		
	}

}
