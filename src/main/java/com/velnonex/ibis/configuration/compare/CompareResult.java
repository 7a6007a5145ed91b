/*
 * Holds one row of a comparison: the local and remote values, whether they match, and optional
 * child rows, so a top-level row can own its detail rows. The tags default to HEAD. Rows that need
 * an action button in the table set createButton, which is read back through isButtonCreated.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.List;

public class CompareResult implements Serializable {

    /**
     * Serial Version UId
     */
    private static final long serialVersionUID = 1L;
    /**
     * Values start empty so a one-sided row can leave the missing side blank without null checks.
     */
    private String localResult = "";
    private String remoteResult = "";
    /**
     * Label of a detail row; it stays null unless it is set.
     */
    private String compareName;
    private boolean isSimilar;
    /**
     * Nested detail rows, null until a setter supplies a list.
     */
    private List<CompareResult> compareResults;
    private String compareType;
    private boolean checked;
    private boolean createButton;
    private String serverPropertyName;
    /**
     * Names the version each side came from; HEAD stands for the current version when no tag is
     * given.
     */
    private String sourceTag = "HEAD";
    private String targetTag = "HEAD";

    public String getTargetTag() {
        return targetTag;
    }

    public void setTargetTag(String targetTag) {
        this.targetTag = targetTag;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public String getLocalResult() {
        return localResult;
    }

    public void setLocalResult(String localResult) {
        this.localResult = localResult;
    }

    public String getRemoteResult() {
        return remoteResult;
    }

    public void setRemoteResult(String remoteResult) {
        this.remoteResult = remoteResult;
    }

    public String getCompareName() {
        return compareName;
    }

    public void setCompareName(String compareName) {
        this.compareName = compareName;
    }

    public boolean isSimilar() {
        return isSimilar;
    }

    public void setSimilar(boolean similar) {
        isSimilar = similar;
    }

    public List<CompareResult> getCompareResults() {
        return compareResults;
    }

    public void setCompareResults(List<CompareResult> compareResults) {
        this.compareResults = compareResults;
    }

    public String getCompareType() {
        // Returns an empty string instead of an unset value, so callers can compare the result
        // without a null check.
        return StringUtil.isSet(compareType) ? compareType : "";
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCreateButton(boolean createButton) {
        this.createButton = createButton;
    }

    public boolean isButtonCreated() {
        return this.createButton;
    }

    public String getServerPropertyName() {
        return this.serverPropertyName;
    }

    public void setServerPropertyName(String serverPropertyName) {
        this.serverPropertyName = serverPropertyName;
    }
}
