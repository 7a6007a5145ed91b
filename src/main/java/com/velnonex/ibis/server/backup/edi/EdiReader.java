/*
 * Opens the files of an EDI backup for restore, resolving each path through the
 * EdiDirectoryStructure it was given, so the same reader serves both layouts. Rule, qualifier and
 * schema reads return a FileInputStream that the caller must close, or throw IOException when the
 * file is absent. Rule names come from listing the rule directory, and the IDs are parsed into a
 * dom4j document.
 */
package com.velnonex.ibis.server.backup.edi;

import com.google.common.collect.Lists;
import com.velnonex.ibis.server.backup.utils.filefilter.EdiFileFilters;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class EdiReader {

	private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final EdiDirectoryStructure ediDirStructure;

    public EdiReader(EdiDirectoryStructure ediDirStructure) {
        this.ediDirStructure = ediDirStructure;
    }

    /**
     * isFile is false both for a missing path and for a directory, and both cases end in the
     * IOException that EdiRestore treats as fatal for rules.
     */
    public InputStream readRule(final String ruleFileName) throws IOException {
        File ruleFile = new File(ediDirStructure.getRuleDir(), ruleFileName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Probing EDI rule file=" + ruleFile.getAbsolutePath());
        }
        if (ruleFile.isFile()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Opening EDI rule file=" + ruleFile.getAbsolutePath());
            }
            return new FileInputStream(ruleFile);
        }
        throw new IOException("Illegal rule file=" + ruleFileName);
    }

    /**
     * The IOException here only signals that no qualifier file exists, and EdiRestore swallows it.
     */
    public InputStream readQualifier(final String ruleFileName) throws IOException {
        File qualifierFile = new File(ediDirStructure.getQualifierDir(), ruleFileName);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Probing EDI qualifier file=" + qualifierFile.getAbsolutePath());
        }
        if (qualifierFile.exists() && qualifierFile.isFile()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Opening EDI qualifier file=" + qualifierFile.getAbsolutePath());
            }
            return new FileInputStream(qualifierFile);
        }

        throw new IOException("No qualifier file found for rule=" + ruleFileName);
    }

    /**
     * The name passed in is a full schema key such as ORDERS-shortTags.xsd, not the rule file
     * name.
     */
    public InputStream readSchema(String schemaFileName) throws IOException {
        File schemaFile = new File(ediDirStructure.getSchemaDir(), schemaFileName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Probing EDI schema file=" + schemaFile.getAbsolutePath());
        }
        if (schemaFile.exists() && schemaFile.isFile()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Opening EDI schema file=" + schemaFile.getAbsolutePath());
            }
            return new FileInputStream(schemaFile);
        }

        throw new IOException("No schema file found for rule=" + schemaFileName);
    }

    /**
     * File.list returns null when the directory is missing or cannot be listed. That null becomes
     * an empty list, so restore goes straight to the IDs.
     */
    public List<String> getAllRuleNames() {
        File ruleDir = ediDirStructure.getRuleDir();
        String[] ruleNames = ruleDir.list(EdiFileFilters.ALL_RULES_WITHOUT_METADATA_FILES);

        if (ruleNames != null) {
            return Lists.newArrayList(ruleNames);
        }

        return new ArrayList<String>();
    }
    
	/**
	 * Under the default layout, a missing ID file throws VelnonexException from the lookup. An
	 * existing file that cannot be read yields an empty document, which restores an empty ID map.
	 */
	public Document readIds() throws VelnonexException, FileNotFoundException{
        File ediIdFile = ediDirStructure.getEdiIdFile();
        
        if (!ediIdFile.canRead()) {
            return DocumentHelper.createDocument();
        }

        return XmlUtil.getDocument(ediIdFile);
	}


}
