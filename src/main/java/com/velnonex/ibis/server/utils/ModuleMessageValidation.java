package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.Validator;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.validation.Schema;

/**
 * With method {@link #doInputMessageValidation(String, String, String)} validation will run, if the input message of a
 * module is conform to a specific XSD
 *
 * With method {@link #doOutputMessageValidation(String, String, String)} validation will run, if the output message of a
 * module is conform to a other specific XSD
 *
 */

public class ModuleMessageValidation {

   /**
    * Tracer of this class
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleMessageValidation.class);

   /**
    * do a validation of module input message
    *
    * @param moduleNameAndId The name and the id of the runtime object, that belongs to this informations
    * @param inputFileDirName The name of the XML document contains the module input messages
    * @param schemaForInputMessageCheck The schema (XSD) for validation
    * @throws VelnonexException
    */
   public static void doInputMessageValidation(final String moduleNameAndId,
                                               final String inputFileDirName,
                                               final String schemaForInputMessageCheck) throws VelnonexException {
      // moduleNameAndId is used only in this trace.
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("doInputMessageValidation(" +
               "moduleNameAndId=" + moduleNameAndId +
               ", inputFileDirName=" + inputFileDirName +
               ", schemaForInputMessageCheck=" + schemaForInputMessageCheck + ")");
      }
      try {
         validate(inputFileDirName, schemaForInputMessageCheck);
      }
      catch (Exception e) {
         // Every failure, including read and schema errors, becomes this one key, so callers can
         // tell input from output validation only.
         throw new VelnonexException("XsdException.ErrorModuleInputValidation", e);
      }
   }

   /**
    * do a validation of module output message
    *
    * @param moduleNameAndId The name and the id of the runtime object, that belongs to this informations
    * @param outputFileDirName The name of the XML document contains the module output messages
    * @param schemaForOutputMessageCheck The schema (XSD) for validation
    * @throws VelnonexException
    */
   public static void doOutputMessageValidation(final String moduleNameAndId,
                                                final String outputFileDirName,
                                                final String schemaForOutputMessageCheck) throws VelnonexException {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("doOutputMessageValidation(" +
               "moduleNameAndId=" + moduleNameAndId +
               ", outputFileDirName=" + outputFileDirName +
               ", schemaForOutputMessageCheck=" + schemaForOutputMessageCheck + ")");
      }
      try {
         validate(outputFileDirName, schemaForOutputMessageCheck);
      }
      catch (Exception e) {
         throw new VelnonexException("XsdException.ErrorModuleOutputValidation", e);
      }
   }

   /**
    * used for both, input and output message validation
    *
    * @param fileDirName
    * @param schemaForOutputMessageCheck
    * @throws VelnonexException
    */
   private static void validate(final String fileDirName,
                                final String schemaForOutputMessageCheck)
          throws VelnonexException {
      final long startTime = System.currentTimeMillis();
      InputStream fis;
      try {
         // A read failure becomes CouldNotReadContentOfXMLDocument, which the calling method then
         // wraps again.
         fis = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(fileDirName);
      }
      catch (final IOException e) {
         throw new VelnonexException("CouldNotReadContentOfXMLDocument", e);
      }
      try {
         final String externalLocationURL = "inubitrepository://" + Misc.replace(schemaForOutputMessageCheck,
                                                                                 " ",
                                                                                 "%20");
         final Schema schema = Validator.getSchemaFromURI(externalLocationURL);
         final ByteArrayOutputStream validationErrors = new ByteArrayOutputStream();
         Validator.validate(fis, validationErrors, schema, true);
      }
      finally {
         if (fis != null) {
            try {
               fis.close();
            }
            catch (final IOException e) {
               Tracer.debug("Could not close input stream of " + fileDirName);
            }
         }
      }
      // Reached only when Validator.validate returns without throwing.
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("Validation process success in " + (System.currentTimeMillis() - startTime) + " ms");
      }
   }

}
