package com.velnonex.ibis.server.backup.model.module;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.cache.ModelDataCacheFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * offers the ability to write a specific ibis module
 *
 */
public class ModuleWriter
{

	/**
	 * the Tracer to be used for Logging
	 */
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	
	/**
	 * Shared by all instances and only ever appended to in this class, so the report accumulates
	 * across modules and runs.
	 */
	public static StringBuilder moduleWriterReport = new StringBuilder();
	
	private final ModelDataFacade mdf;

	private final File moduleDir;

	private final ArchiveSettings archiveSettings;

	public ModuleWriter(ExecutionContext execCtx, ArchiveSettings archiveSettings, File moduleDir)
	{
		this.mdf = execCtx.getDataFacade().getModelDataFacade();
		this.moduleDir = moduleDir;
		this.archiveSettings = archiveSettings;
	}

	public void write(ModuleName moduleName) throws IOException, VelnonexException, SQLException
	{
		if(Tracer.isDebugEnabled()) Tracer.debug("backupUsers: write module=" + moduleName.getName());
		
        // The module directory must exist before the head properties and history are written,
        // because both write into it.
        File moduleNameXmlFile = writeModuleFile(moduleName);
        File moduleNameDir = createModuleDirectory(moduleName);
        
        if (archiveSettings.isOptimizeMemory()) {
        	writeHeadPropertiesFromCacheDB(moduleName, moduleNameXmlFile, moduleNameDir);
        } else {
        	 writeHeadProperties(moduleName, moduleNameXmlFile, moduleNameDir);
        }
        
        writeModuleHistory(moduleName, moduleNameDir);
        moduleWriterReport.append("<p>Writing files to the file system</p>");
	}

	protected File writeModuleFile(ModuleName moduleName) throws IOException
	{
		//write module file
		FileOutputStream fos = null;
		File moduleNameXmlFile = new File(moduleDir, moduleName.getNameLowerCase() + ".xml");
		try {
			// The file is created before the properties are looked up, so an empty file remains
			// when they are missing.
			fos = new FileOutputStream(moduleNameXmlFile);
			IBISPropertyHandler ph = mdf.getModuleProperties(moduleName);
			if(ph == null) {
				moduleWriterReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Missing module properties for moduleName=" + moduleName.getName() + "</p>");
				Tracer.error("Missing module properties for moduleName=" + moduleName.getName());
			}
			else {
				ph.writeAsXml(fos);
			}
		}
		finally {
			IBISPluginStreamUtils.close(fos);
		}
		return moduleNameXmlFile;
	}

	protected void writeModuleHistory(ModuleName moduleName, File moduleNameDir) throws IOException, VelnonexException
	{
		if(Tracer.isDebugEnabled()) Tracer.debug("backupUsers: write module history for module=" + moduleName.getName());
		// Without a history, no version.xml and no version files are written for this module.
		VersionHistory vh = mdf.getModuleVersionHistory(moduleName, false);
		if(vh == null) {
			moduleWriterReport.append("<p><b><font color=#F09809>WARNING: </font></b>Missing module version history for module=" + moduleName.getName() + "</p>");
			Tracer.warn("Missing module version history for module=" + moduleName.getName());
			return;
		}
		writeVersionHistory(vh, moduleNameDir);

		//begin export of versions
		writeVersions(moduleName, moduleNameDir, vh, archiveSettings.getNoOfVersionsToBeIncluded());
		moduleWriterReport.append("<p>Writing module history for module - " + moduleName.getName() + "</p>");
	}

	protected void writeVersions(ModuleName moduleName, File moduleNameDir, VersionHistory vh, int noOfVersionsToBeIncluded) throws IOException, VelnonexException
	{
		try
		{
			List<Version> versions = vh.getVersions();
			int noOfVersions = versions.size();
			// Only the newest N versions are kept when N is positive and smaller than the total.
			// For example, 10 versions with N=3 gives subList(7, 10). When N is zero or negative,
			// or N is at least the total, every version is processed.
			if(noOfVersionsToBeIncluded > 0 && (noOfVersions - noOfVersionsToBeIncluded > 0))
			{
				for(Version version : versions.subList(noOfVersions - noOfVersionsToBeIncluded, versions.size()))
				{
					writeIndividualVersionInformation(moduleName, moduleNameDir, vh, version);
				}
			}
			else
				for(Version version : versions)
				{					
					writeIndividualVersionInformation(moduleName, moduleNameDir, vh, version);
				}
			
		}
		catch(NumberFormatException ex)
		{
			moduleWriterReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Failed to parse last version number for module =" + moduleName.getName() + "</p>");
			Tracer.error("Failed to parse last version number for module=" + moduleName.getName(), ex);
			throw new VelnonexException("BackupConnectorInvalidLastModuleVersion", ex, moduleName.getName());
		}
	}

	private void writeIndividualVersionInformation(ModuleName moduleName, File moduleNameDir, VersionHistory vh,
			Version version) throws IOException {
		try
		{
			if(Tracer.isDebugEnabled()) Tracer.debug("Write module version data for version " + version.getVersion());
			// Because && binds tighter than ||, this reads as: history, or offline, or this is the
			// last version. So with history or offline backup set, every included version gets its
			// properties and data written. Otherwise only the last version does.
			if(archiveSettings.isHistoryData() || archiveSettings.isOfflineBackup() || (vh.getLastVersion().equals(version.getVersion())) && !archiveSettings.isHistoryData())
			{
				if (archiveSettings.isOptimizeMemory()) {
					writeVersionPropertiesFromCacheDB(moduleName, moduleNameDir, version);
				} else {
					writeVersionProperties(moduleName, moduleNameDir, version);
				}
				writeVersionData(moduleName, moduleNameDir, version);
				
			}
			// This is appended for every version, including those skipped by the condition above.
			moduleWriterReport.append("<p>Write module version data for version: " + version + "</p>");
		} 	catch (VelnonexException | SQLException ex)
		{
			moduleWriterReport.append("<p><b><font color=#F09809>WARNING: </font></b>Failed to write module data for version " + version + "</p>");
			Tracer.warn(ex);
		}
	}

	protected void writeVersionData(ModuleName moduleName, File moduleNameDir, Version version)
			throws IOException {
		ModuleVersionData vd;
		vd = mdf.getModuleVersionData(moduleName, version.getVersion(), true);
		if(vd == null)
		{
			moduleWriterReport.append("<p><b><font color=#F09809>WARNING: </font></b>Missing module version data for module =" + moduleName.getName() + ",version =" + version.getVersion() + "</p>");
			Tracer.warn("Missing module version data for module=" + moduleName.getName() + ", version=" + version.getVersion());
			return;
		}
		else
		{
			// Each version's data goes to its own file, suffixed with ".@@@." and the version
			// number.
			File versionDataFile = new File(moduleNameDir, "version_data.xml.@@@." + version.getVersion());
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(versionDataFile);
				vd.writeTo(fos);
			}
			finally {
				IBISPluginStreamUtils.close(fos);
			}
		}
	}

	protected void writeVersionProperties(ModuleName moduleName, File moduleNameDir, Version version)
			throws IOException, VelnonexException {
		IBISPropertyHandler ph = mdf.getModulePropertiesForVersion(moduleName, version.getVersion(),false);
		if(ph == null)
		{
			moduleWriterReport.append("<p><b><font color=#F09809>WARNING: </font></b>/b>Missing module properties version for module= " + moduleName.getName() + ",version=" + version.getVersion() + "</p>");
			Tracer.warn("Missing module properties version for module=" + moduleName.getName() + ", version=" + version.getVersion());
			return;
		}
		File versionPropsFile = new File(moduleNameDir, moduleName.getNameLowerCase() + ".xml.@@@." + version.getVersion());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(versionPropsFile);
			ph.writeAsXml(fos);
		}
		finally {
			IBISPluginStreamUtils.close(fos);
		}
	}

	/**
	 * Writes the properties of a specific module version to the file system.
	 * 
	 * In the cache table (ISPN_MODULE_PROPERTIES_VERSION), the properties are saved as follows:
	 * - id: moduleName + versionNumber
	 * - data: XML data of the properties
	 *
	 * @param moduleName the name of the module
	 * @param moduleNameDir the directory where the file will be written
	 * @param version the version of the module
	 */
	protected void writeVersionPropertiesFromCacheDB(ModuleName moduleName, File moduleNameDir, Version version) throws SQLException, IOException {
		Connection connection = ServerComponentRegistry.getInstance().getRuntime().getDataSource().getConnection();
		
        DatabaseMetaData metaData = connection.getMetaData();
        String dbProductName = metaData.getDatabaseProductName();
		
        String xml = "";
        // PostgreSQL folds unquoted identifiers to lower case, so the upper-case table name must
        // be quoted there.
        String sql = "SELECT * FROM " + 
            (dbProductName.contains(DatabaseProductName.POSTGRESQL.toString()) ? "\"ISPN_MODULE_PROPERTIES_VERSION\"" : "ISPN_MODULE_PROPERTIES_VERSION") +
            " WHERE id = ?";
        
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, ModelDataCacheFacade.getCacheKeyWithVersionSuffix(moduleName, version.getVersion()).getName());
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    byte[] blob = resultSet.getBytes("DATA");
                    xml = new String(blob, ServerConfiguration.getServerEncoding());
                    
                    // Uses the same "<name>.xml.@@@.<version>" naming as writeVersionProperties,
                    // so both paths produce the same file.
                    File versionPropsFile = new File(moduleNameDir, moduleName.getNameLowerCase() + ".xml.@@@." + version.getVersion());
                    
                    writeToFile(formatBlobXml(xml), versionPropsFile);
                } else {
                    moduleWriterReport.append("<p><b><font color=#F09809>WARNING: </font></b>/b>Missing module properties version for module= " + moduleName.getName() + ",version=" + version.getVersion() + "</p>");
                    Tracer.warn("Missing module properties version for module=" + moduleName.getName() + ", version =" + version.getVersion());
                }
            }
            
        } finally {
            // The connection is obtained per call and released here whether or not a row was
            // found.
            IBISJDBC.closeQuietly(connection);
        }
	}

	protected void writeVersionHistory(VersionHistory vh, File moduleNameDir) throws IOException
	{
		FileOutputStream fos = null;
		try
		{
			File versionXmlFile = new File(moduleNameDir, "version.xml");
			fos = new FileOutputStream(versionXmlFile);

			if(Tracer.isDebugEnabled()) Tracer.debug("Write version with history = " + archiveSettings.isHistoryData());
			moduleWriterReport.append("<p>Write version with history =" + archiveSettings.isHistoryData() + "</p>");
			// Only the head entry is written when neither history nor offline backup is set.
			// Otherwise the history is written, limited by the same version count used in
			// writeVersions.
			if(!archiveSettings.isHistoryData() && !archiveSettings.isOfflineBackup()) vh.writeHeadTo(fos);
			else
				vh.writeTo(fos , Math.max(0, archiveSettings.getNoOfVersionsToBeIncluded()));
		}
		finally
		{
			IBISPluginStreamUtils.close(fos);
		}
	}

	protected File createModuleDirectory(ModuleName moduleName) throws IOException
	{
		File mNameDirFile = new File(moduleDir, moduleName.getNameLowerCase());
		IOFileUtils.mkdirsWithCheck(mNameDirFile);
		return mNameDirFile;
	}

	protected void writeHeadProperties(ModuleName moduleName, File moduleNameXmlFile, File moduleNameDir) throws IOException
	{
		if(Tracer.isDebugEnabled()) Tracer.debug("Write module properties of head version for module=" + moduleName.getName());
		
		moduleWriterReport.append("<p>Write module properties of head version for module=" + moduleName.getName() + "</p>");
		IBISPropertyHandler ph = mdf.getModuleProperties(moduleName);
		if(ph != null) {
			File mNameVarsFile = new File(moduleNameDir, moduleNameXmlFile.getName());
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mNameVarsFile);
				ph.writeAsXml(fos);
			}
			finally {
				IBISPluginStreamUtils.close(fos);
			}
		}
	}
	
	/**
	 * Writes the properties of the module to the file system.
	 * If this method is used, the OptimizeMemory option mus be enabled.
	 * 
	 * In the cache table (ISPN_MODULE_PROPERTIES), the properties are saved as follows:
	 * - id: moduleName
	 * - data: XML data of the properties
	 * 
	 * @param moduleName modulName
	 * @param moduleNameXmlFile file to write the properties to
	 * @param moduleNameDir directory where the file will be written
	 * @throws IOException
	 * @throws SQLException
	 */
	protected void writeHeadPropertiesFromCacheDB(ModuleName moduleName, File moduleNameXmlFile, File moduleNameDir) throws IOException, SQLException {
	    Tracer.debug("Write module properties of head version for module=" + moduleName.getName());
	    moduleWriterReport.append("<p>Write module properties of head version for module=" + moduleName.getName() + "</p>");
	    
	    Connection connection = ServerComponentRegistry.getInstance().getRuntime().getDataSource().getConnection();
	    
	    DatabaseMetaData metaData = connection.getMetaData();
	    String dbProductName = metaData.getDatabaseProductName();
	    
	    String blobXml = "";
	    
	    // PostgreSQL folds unquoted identifiers to lower case, so the upper-case table name must
	    // be quoted there.
	    String sql = "SELECT * FROM " +
	        (dbProductName.contains(DatabaseProductName.POSTGRESQL.toString()) ? "\"ISPN_MODULE_PROPERTIES\"" : "ISPN_MODULE_PROPERTIES" ) +
	        " WHERE id = ?";
	    
	    try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
	        preparedStatement.setString(1, ModelDataCacheFacade.getCacheKey(moduleName).getName());
	        
	        try (ResultSet resultSet = preparedStatement.executeQuery()) {
	            // When no row matches, no head properties file is written and nothing is reported.
	            if (resultSet.next()) {
	                byte[] blob = resultSet.getBytes("DATA");
	                blobXml = new String(blob, ServerConfiguration.getServerEncoding());
	                
	                // Uses the same file name as the top-level module XML file, but places it
	                // inside the module directory.
	                File mNameVarsFile = new File(moduleNameDir, moduleNameXmlFile.getName());
	                writeToFile(formatBlobXml(blobXml), mNameVarsFile);
	            }
	        }
	    } finally {
	        // The connection is obtained per call and released here whether or not a row was
	        // found.
	        IBISJDBC.closeQuietly(connection);
	    }
	}

	private void writeToFile(String xmlContent, File file) throws IOException {
	    
	    // Any existing file is overwritten.
	    try (FileOutputStream fos = new FileOutputStream(file);
	         OutputStreamWriter writer = new OutputStreamWriter(fos, ServerConfiguration.getServerEncoding())) {
	        writer.write(xmlContent);
	    }
	}

    private String formatBlobXml(String blobXml) {
        return extractXmlContent(blobXml, XML_TAG, PROPERTIES_TAG, PROPERTIES_TAG.length());
	}
    
    private static final String XML_TAG = "<?xml";
    private static final String PROPERTIES_TAG = "</Properties>";
    
	/**
	 * Returns the text from the first "<?xml" through the end of the first "</Properties>", so
	 * anything before or after is dropped. For example, with "<?xml" at index 4 and the end tag at
	 * index 50, the result is substring(4, 63), because the tag is 13 characters long. If either
	 * marker is missing, the result is an empty string.
	 */
	private String extractXmlContent(String blobXml, String startTag, String endTag, int endTagOffset) {
	    int startIndex = blobXml.indexOf(startTag);
	    int endIndex = blobXml.indexOf(endTag);

	    if (startIndex != -1 && endIndex != -1) {
	        return blobXml.substring(startIndex, endIndex + endTagOffset);
	    } else {
	        return "";
	    }
	}
}
