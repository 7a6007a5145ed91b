/*
 * Collects the results of one comparison run, grouped by area. Library and license rows are flat
 * lists, server configuration and key manager rows are maps of maps of lists, EDI rule rows are a
 * map of lists, and report rows are a list of row lists. The comparing user and the scope are kept
 * alongside. Getters hand out the stored collections themselves, so callers can fill them in
 * place.
 */
package com.velnonex.ibis.configuration.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareResultDO {
    private List<CompareResult> libraryCompareResults;
    private List<CompareResult> licenseCompareResults;
    private Map<String,Map<String,List<CompareResult>>> serverConfCompareResults;
    private Map<String,List<CompareResult>> ediRuleCompareResults;
    private Map<String, Map<String,List<CompareResult>>> keyManagerCompareResults;
    /**
     * The outer list holds separate row lists, and each one is kept as its own group.
     */
    private List<List<CompareResult>> reportCompareResults;
    /**
     * Plain strings that stay null until they are set; the constructor does not touch them.
     */
    private String compareUser;
    private String scope;

    /**
     * Creating every collection here lets callers add to them right away without null checks,
     * until a setter replaces one.
     */
    public CompareResultDO() {
        libraryCompareResults = new ArrayList<>();
        licenseCompareResults = new ArrayList<>();
        serverConfCompareResults = new HashMap<>();
        ediRuleCompareResults = new HashMap<>();
        keyManagerCompareResults = new HashMap<>();
        reportCompareResults = new ArrayList<>();
    }

    public List<CompareResult> getLibraryCompareResults() {
        return this.libraryCompareResults;
    }

    public void setLibraryCompareResults(List<CompareResult> libraryCompareResults) {
        this.libraryCompareResults = libraryCompareResults;
    }

    public List<CompareResult> getLicenseCompareResults() {
        return this.licenseCompareResults;
    }

    public void setLicenseCompareResults(List<CompareResult> licenseCompareResults) {
        this.licenseCompareResults = licenseCompareResults;
    }

    public Map<String,Map<String,List<CompareResult>>> getServerConfCompareResults() {
        return  this.serverConfCompareResults;
    }

    public void setServerConfCompareResults(Map<String,Map<String,List<CompareResult>>> serverConfCompareResults) {
        this.serverConfCompareResults = serverConfCompareResults;
    }

    public Map<String,List<CompareResult>> getEdiRuleCompareResults() {
        return this.ediRuleCompareResults;
    }

    public void setEdiRuleCompareResults(Map<String,List<CompareResult>> ediRuleCompareResults) {
        this.ediRuleCompareResults = ediRuleCompareResults;
    }

    public Map<String, Map<String,List<CompareResult>>> getKeyManagerCompareResults() {
        return this.keyManagerCompareResults;
    }

    public void setKeyManagerCompareResults(Map<String, Map<String,List<CompareResult>>> keyManagerCompareResults) {
        this.keyManagerCompareResults = keyManagerCompareResults;
    }

    public List<List<CompareResult>> getReportCompareResults() {
        return this.reportCompareResults;
    }

    public void setReportCompareResults(List<List<CompareResult>> reportCompareResults) {
        this.reportCompareResults = reportCompareResults;
    }

    public String getCompareUser() {
        return compareUser;
    }

    public void setCompareUser(String compareUser) {
        this.compareUser = compareUser;
    }

    public String getScope() {
        return this.scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

}
