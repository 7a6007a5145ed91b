/*
 * Groups rules under a named set with its own id and comment. The list holds RuleData objects, and
 * the deletion and rename callbacks keep it in step with changes to those rules.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.xsltext.Misc;

import java.util.ArrayList;
import java.util.List;

public class RuleSetData implements OrganigramRuleData {

    private String id;
    private String name = "";
    /**
     * Holds the rule objects themselves rather than their names; getRules hands out this same
     * list, so edits made through it change the set.
     */
    private ArrayList<RuleData> rules = new ArrayList<>();
    private String comment = "";

    public RuleSetData() {
        id = Misc.guid();
        name = "";
        rules = new ArrayList<>();
        comment = "";
    }

    public RuleSetData(String id, String name, ArrayList<RuleData> rules, String comment) {
        this.id = id;
        this.name = name;
        this.rules = rules;
        this.comment = comment;
    }

    /**
     * RuleData does not override equals, so a deleted rule is matched by object identity; the
     * single remove call drops only its first occurrence.
     */
    public void rulesDeleted(List<RuleData> deletedRules) {
        for (RuleData deletedRule : deletedRules) {
            if (rules.contains(deletedRule)) {
                rules.remove(deletedRule);
            }
        }
    }

    /**
     * Matches members by their current name against oldName and renames each match through
     * setName, which notifies that rule's own listeners.
     */
    public void ruleRenamed(RuleData renamedRuleData, String oldName, String newName) {
        for (RuleData ruleData : rules) {
            if (ruleData.getName().equals(oldName)) {
                ruleData.setName(newName);
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<RuleData> getRules() {
        return rules;
    }

    public ArrayList<String> getRuleNames() {
        ArrayList<String> result = new ArrayList<>();
        // A null list from the constructor or setRules yields an empty result instead of a
        // failure.
        if (rules != null) {
            for (RuleData ruleData : rules) {
                result.add(ruleData.getName());
            }
        }
        return result;
    }

    public void setRules(ArrayList<RuleData> rules) {
        this.rules = rules;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
