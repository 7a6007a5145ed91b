package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This ImportZipValidation class helps to validate the import zip file and 
 * identify the Import type related the zip file
 */
public class ImportZipValidation {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ImportZipValidation.class);

	public static final String DIAGRAMZIP = "DIAGRAM";
	public static final String MODULEZIP = "MODULE";
	public static final String REPOSITORYZIP = "REPOSITORY";
	public static final String BACKUPZIP = "BACKUP";
	public static final String USERZIP = "USER";
	public static final String USERGROUPZIP = "USERGROUP";
	public static final String VALIDZIP = "VALID";
	public static final String INVALIDZIP = "INVALID";

	/**
	 * Validate and identify the Import selected zip file based on the entry content
	 * @param importFile the zip file to check
	 * @return the identified import type or null if none matched
	 * @throws IOException
	 */
	public String validateZip(File importFile) throws IOException{
		Tracer.info("Validating and identifying the import type from zip file");

		String zipType = null;
		// The type is decided in two passes. The second pass overrides the first, so BACKUP or
		// USER wins over every other type. The result is null when no entry matches.
		try(ZipFile zipFile = new ZipFile(importFile)){
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				Tracer.info("Entry name :  " + entry);
				//check for diagram zip 
				if(checkDiagramZipEntry(entry)){
					// continue instead of break: a later entry can still change a DIAGRAM result
					// to MODULE, REPOSITORY or USERGROUP.
					zipType = ImportZipValidation.DIAGRAMZIP;
					continue;
				}
				//check for module zip   
				else if(entry.getName().equals("workflow/") && !hasFilesInDirectory(importFile,entry.getName() )){
					zipType = ImportZipValidation.MODULEZIP;
					break;
				}
				//check for repository zip 
				else if(entry.getName().endsWith(".dat")) {
					zipType = ImportZipValidation.REPOSITORYZIP;
					break;
				}
				//check for user group zip
				else if(entry.getName().contains("user.xml")){
					zipType = ImportZipValidation.USERGROUPZIP;
					break;
				}
			}
			
			// The first entry matching either check decides, in zip entry order.
			Enumeration<? extends ZipEntry> zipentries = zipFile.entries();
			while(zipentries.hasMoreElements()){
				ZipEntry entry = zipentries.nextElement();
				//check for backup zip
				if(entry.getName().contains("adminEntities.txt")){
					zipType = ImportZipValidation.BACKUPZIP;
					break;
				}
				//check for user zip
				else 	if (entry.getName().equals("profile.xml")){
					zipType = ImportZipValidation.USERZIP;
					break;
				}
			}
		}
		Tracer.info("Import type : " + zipType );
		return zipType;
	}

	//Verify zipFile contain directory with files
	private boolean hasFilesInDirectory(File importFile, String entryName) throws IOException {

		Tracer.info("Checking zip file has files in directory");
		boolean result = false;
		try(ZipFile zipFile = new ZipFile(importFile)){
			result = Collections.list(zipFile.entries()).stream().anyMatch(entry-> !entry.isDirectory() && entry.getName().startsWith(entryName));
		}
		Tracer.debug( "Is zip file have files in directory : " + result);
		return result ;
	}

	//check for diagram zip
	private boolean checkDiagramZipEntry(ZipEntry entry){
		return (entry.getName().contains("module/") || entry.getName().contains("archive.properties")
				|| entry.getName().contains("Repository.zip") || entry.getName().contains("workflow/workflow.xml") || entry.getName().contains("usertags.xml")); 
	}

	/**
	 * Only files ending in .xml, .dat, .xsl or .xslt are accepted, case-sensitively. Directories
	 * are skipped, and a zip with no files is valid.
	 */
	public boolean validateRepositoryZip(File selectedFile) throws IOException{
		Tracer.info("Validating the Repository zip file");
		boolean validzip = true;
		try(ZipFile zipFile = new ZipFile(selectedFile)){
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				if(!entry.isDirectory()){
					if(!(entry.getName().endsWith(".xml") || entry.getName().endsWith(".dat") || entry.getName().endsWith(".xsl") || entry.getName().endsWith(".xslt"))){
						validzip = false;
						break;
					}
				}
			}
		}
		Tracer.info("Is zip file is valid : " + validzip);
		return validzip;
	}

	/**
	 * Validate User zip file and check for backup or user file
	 * @param affectedReportFile the zip file to check
	 * @return BACKUP, VALID or INVALID
	 * @throws IOException
	 */
	public String validateUserZip(File affectedReportFile) throws IOException {
		Tracer.info("Validating the User zip file");
		String zipType = ImportZipValidation.INVALIDZIP;
		// The first matching entry decides. "user.xml" must be a root-level name, while
		// "adminEntities.txt" may appear anywhere in a path.
		try(ZipFile zipFile = new ZipFile(affectedReportFile)){
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				//check for backup zip
				if(entry.getName().contains("adminEntities.txt")){
					zipType = ImportZipValidation.BACKUPZIP;
					break;
				}
				else if(entry.getName().equals("user.xml")){
					zipType = ImportZipValidation.VALIDZIP;
					break;
				}
			}
		}
		Tracer.info("Import type : " + zipType );
		return zipType;
	}
}
