/*
 * Command-line tool that takes a source root and an output directory, parses the Java source of
 * each class in XPathExtensionFunctionsInfoManager.STANDARD_EXTENSION_CLASSES with QDox, and
 * writes the resulting JavaClass model, stripped of method bodies and annotations, as an object
 * file named after the class with a .methodsinfo extension. main delegates to processCommandLine,
 * which requires both options before calling buildInfoFilesForStandardExtensionFunctions. Any
 * exception is printed, traced and ends the process with exit code 1. Both the source and output
 * paths are built from the class's package name.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.thoughtworks.qdox.JavaDocBuilder;
import com.thoughtworks.qdox.model.Annotation;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaMethod;
import com.thoughtworks.qdox.model.JavaSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Tool used to create the <Class>.methodsinfo files for the standard XPath extension function classes in package <code>com.velnonex.ibis.xsltext</code>
 */
public class XPathExtensionFunctionsInfoFileBuilder {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(XPathExtensionFunctionsInfoFileBuilder.class); 
	
	public static void main(String[] args) {
		try {
			processCommandLine(args);
		}
		catch (Exception t) {
			System.err.println(t.getMessage());
			TRACER.error(t);
			System.exit(1);
		}
	}
	
	static void processCommandLine(String[] args) throws ParseException, IOException {
		// Environment and debug tracing are set up before the options are parsed, so errors during
		// parsing and building are traced.
		DefaultEnvironment.init();
		IBISTracer.setDefaultDebug();
		
		Options options = new Options();
		options.addOption("srcdir", true, "Path to the root directory of source files");
		options.addOption("outputdir", true, "Path to the output directory for the methodsinfo files. Will create necessary package directories automatically");
		
		final CommandLineParser parser = new PosixParser();
		final CommandLine line = parser.parse(options, args);
		
		String srcDir = readParam(line, "srcdir");
		String outputDir = readParam(line, "outputdir");
		
		buildInfoFilesForStandardExtensionFunctions(srcDir, outputDir);
	}
	
	
	private static String readParam(CommandLine line, String paramName) {
		// A missing option and an option with an empty value both raise IllegalArgumentException,
		// which main reports as its message before exiting with code 1.
		if (!line.hasOption(paramName)) {
			throw new IllegalArgumentException("missing parameter '" + paramName + "'");
		}
		String value = line.getOptionValue(paramName);
		if (StringUtil.isNotSet(value)) {
			throw new IllegalArgumentException("parameter '" + paramName + "' is empty");
		}
		return value;
	}
	
	
	/**
	 * Parses and stores the source classes indicated by the <code>XPathExtensionFunctionsInfoManager.STANDARD_EXTENSION_CLASSES</code> 
	 * to the given output directory.
	 * 
	 * @param srcDir  the root directory of the java sources
	 * @param outputDir  the target directory for the generated .methodsinfo files
	 * @throws IOException if a source file cannot be read or an info file cannot be written
	 */
	public static void buildInfoFilesForStandardExtensionFunctions(String srcDir, String outputDir) throws IOException {
		// Exceptions are rethrown, so processing stops at the first class whose source cannot be
		// read or whose file cannot be written; files already written stay in place.
		for (Class<?> clazz : XPathExtensionFunctionsInfoManager.STANDARD_EXTENSION_CLASSES) {
			File sourceFile = getSourceFile(srcDir, clazz);
			TRACER.debug("reading source file " + sourceFile.getAbsolutePath());

			// A fresh builder per class keeps each parse separate, so getClasses returns only the
			// classes of this one source file.
			JavaDocBuilder builder = new JavaDocBuilder();

			JavaSource testClassSource;
			try {
				testClassSource = builder.addSource(sourceFile);
			} catch (IOException e) {
				TRACER.error("error reading src file " + sourceFile.getAbsolutePath(), e);
				throw e;
			}
			
			// Only the first class declared in the source file is stored, so the extension class
			// must be declared first in its file.
			JavaClass testClassJavaClass = testClassSource.getClasses()[0];

			// 'clean' java method code
			removeMethodSources(testClassJavaClass);
			removeMethodAnnotations(testClassJavaClass);

			File outFile = getOutputFile(outputDir, clazz);

			try {
				// Creates the package directories under outputDir before writing, because the
				// output path mirrors the package.
				new File(outFile.getParent()).mkdirs();
				FileUtil.writeObjectToFile(testClassJavaClass, outFile.getAbsolutePath());
			} catch (IOException e) {
				TRACER.error("error writing methodinfo file " + outFile.getAbsolutePath(), e);
				throw e;
			}
		}
	}
	
	static File getSourceFile(String srcDir, Class<?> clazz) {
		Class<?> clazzToUse = getClassToUse(clazz);
		// With srcDir "src" and class com.velnonex.ibis.xsltext.Misc this resolves to
		// src/com/velnonex/ibis/xsltext/Misc.java.
		File srcPackageDir = new File(srcDir, getPackagePath(clazzToUse));
		return new File(srcPackageDir, clazzToUse.getSimpleName() + ".java");
	}
	
	/**
	 * The path mirrors the package, e.g. outputDir/com/velnonex/ibis/xsltext/Misc.methodsinfo. That
	 * matches where the manager looks the file up as a resource next to the class.
	 */
	public static File getOutputFile(String outputDir, Class<?> clazz) {
		Class<?> clazzToUse = getClassToUse(clazz);
		File outputPackageDir = new File(outputDir, getPackagePath(clazzToUse));
		return new File(outputPackageDir, clazzToUse.getSimpleName() + ".methodsinfo");
	}
	
	private static String getPackagePath(Class<?> clazz) {
		return clazz.getPackage().getName().replace('.', File.separatorChar);
	}
	
	private static Class<?> getClassToUse(Class<?> clazz) {
        Class<?> clazzToUse = clazz;
        // Array types are unwrapped to their component type, so Misc[][] resolves to Misc;
        // otherwise getSimpleName would give "Misc[][]".
        while(clazzToUse.isArray()) {
        	clazzToUse = clazzToUse.getComponentType();
        }
        return clazzToUse;
    }
	
	
	private static void removeMethodSources(JavaClass javaClass) {
		for (JavaMethod javaMethod : javaClass.getMethods()) {
			// Nulls each method's source code in place on the parsed model that is written out
			// afterwards.
			javaMethod.setSourceCode(null);
		}
	}
	
	private static void removeMethodAnnotations(JavaClass javaClass) {
		for (JavaMethod javaMethod : javaClass.getMethods()) {
			// Replaces each method's annotations with an empty array rather than null.
			javaMethod.setAnnotations(new Annotation[0]);
		}
	}
	
}
