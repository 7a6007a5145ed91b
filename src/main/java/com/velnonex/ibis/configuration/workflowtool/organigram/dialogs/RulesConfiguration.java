/*
 * Loads the organigram's rules and rule sets from a property handler, keeps them as RuleData and
 * RuleSetData lists, and turns them back into ListProperty trees for saving. Each rule becomes a
 * MapProperty named after the rule, with an id attribute and XPath and Comment entries. Each rule
 * set stores its rules only by name and is linked back to the loaded RuleData objects through
 * getRuleDataByName. Deletion and rename notifications are passed on to every rule set so their
 * member lists follow the rule list.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RulesConfiguration {

    private ArrayList<RuleData> rules = new ArrayList<>();
    private ArrayList<RuleSetData> ruleSets = new ArrayList<>();

    public static final String PROPERTYNAME_RULES = "Rules";
    public static final String PROPERTYNAME_RULESETS = "RuleSets";

    /**
     * Rules must be read before rule sets, because createRuleSetData resolves member names against
     * the rules list; a null handler or a missing property leaves the corresponding list empty.
     */
    public RulesConfiguration(IBISPropertyHandler ph) {
        if (ph != null) {
            if (ph.containsProperty(PROPERTYNAME_RULES)) {
                ListProperty rulesProperty = (ListProperty) ph.get(PROPERTYNAME_RULES);
                IBISProperty[] ruleProperties = rulesProperty.getPropertyArray();
                for (IBISProperty ruleProperty : ruleProperties) {
                    rules.add(createRuleData((MapProperty) ruleProperty));
                }
            }

            if (ph.containsProperty(PROPERTYNAME_RULESETS)) {
                ListProperty ruleSetsProperty = (ListProperty) ph.get(PROPERTYNAME_RULESETS);
                IBISProperty[] ruleSentencesProperties = ruleSetsProperty.getPropertyArray();
                for (IBISProperty ruleSetProperty : ruleSentencesProperties) {
                    ruleSets.add(createRuleSetData((MapProperty) ruleSetProperty));
                }
            }
        }
    }

    public ArrayList<RuleData> getRules() {
        return rules;
    }

    public Vector<String> getRuleNames() {
        Vector<String> result = new Vector<>();
        for (RuleData ruleData : rules) {
            result.add(ruleData.getName());
        }
        return result;
    }

    /**
     * Builds a fresh property tree on each call from the current rules, in list order.
     */
    public ListProperty getRulesProperty() {
        ListProperty result = new ListProperty(PROPERTYNAME_RULES);
        for (RuleData ruleData : rules) {
            result.addProperty(createRuleDataProperty(ruleData));
        }
        return result;
    }

    private MapProperty createRuleDataProperty(RuleData ruleData) {
        MapProperty result = new MapProperty(ruleData.getName());
        result.setAttribute("id", ruleData.getId());
        result.setProperty(new StringProperty("XPath", ruleData.getXpath()));
        result.setProperty(new StringProperty("Comment", ruleData.getComment()));
        return result;
    }

    /**
     * A missing or unset id attribute is replaced by a new guid, so every loaded rule has an id;
     * the XPath and Comment entries are read as string values.
     */
    private RuleData createRuleData(MapProperty ruleDataProperty) {
        String id = ruleDataProperty.getAttribute("id");
        if (StringUtil.isNotSet(id))
            id = Misc.guid();
        String name = ruleDataProperty.getName();
        String xpath = ruleDataProperty.get("XPath").getStringValue();
        String comment = ruleDataProperty.get("Comment").getStringValue();
        return new RuleData(id, name, xpath, comment);
    }

    /**
     * Compares names with equals and returns the first match, so with duplicate names the later
     * rules are never found; returns null when no rule has that name.
     */
    public RuleData getRuleDataByName(String ruleName) {
        for (RuleData ruleData : rules) {
            if (ruleData.getName().equals(ruleName)) {
                return ruleData;
            }
        }
        return null;
    }

    /**
     * Keeps the order of the given names and skips names with no rule: for the names ["A", "X"]
     * where only A exists, the result is [A].
     */
    public ArrayList<RuleData> getRuleDatasByNames(ArrayList<String> ruleDataNames) {

        ArrayList<RuleData> result = new ArrayList<>();

        for (String ruleDataName : ruleDataNames) {
            RuleData ruleData = getRuleDataByName(ruleDataName);
            if (ruleData != null) {
                result.add(ruleData);
            }
        }

        return result;
    }

    public ArrayList<RuleSetData> getRuleSets() {
        return ruleSets;
    }

    public ListProperty getRuleSetsProperty() {
        ListProperty ruleSetsProperty = new ListProperty(PROPERTYNAME_RULESETS);
        for (RuleSetData ruleSetData : ruleSets) {
            ruleSetsProperty.addProperty(createRuleSetDataProperty(ruleSetData));
        }
        return ruleSetsProperty;
    }

    public MapProperty createRuleSetDataProperty(RuleSetData ruleSetData) {

        MapProperty ruleSetProperty = new MapProperty(ruleSetData.getName());
        ruleSetProperty.setAttribute("id", ruleSetData.getId());

        // Members are written as StringProperty entries whose name is the rule name and whose
        // value is empty; only the name is read back on load.
        ListProperty rulesProperty = new ListProperty("Rules");
        for (RuleData rule : ruleSetData.getRules()) {
            rulesProperty.addProperty(new StringProperty(rule.getName(), ""));
        }
        ruleSetProperty.setProperty(rulesProperty);

        ruleSetProperty.setProperty(new StringProperty("Comment", ruleSetData.getComment()));

        return ruleSetProperty;
    }

    public RuleSetData createRuleSetData(MapProperty ruleSetDataProperty) {
        String id = ruleSetDataProperty.getAttribute("id");
        if (StringUtil.isNotSet(id))
            id = Misc.guid();
        String name = ruleSetDataProperty.getName();

        // Names that match no loaded rule are dropped: a set listing A and B, with only A in the
        // rules list, gets the single member A.
        ArrayList<RuleData> assignedRules = new ArrayList<>();
        ListProperty rulesProperty = (ListProperty) ruleSetDataProperty.get("Rules");
        for (IBISProperty ruleProperty : rulesProperty.getPropertyArray()) {
            RuleData assignedRule = getRuleDataByName(ruleProperty.getName());
            if (assignedRule != null) {
                assignedRules.add(assignedRule);
            }
        }

        String comment = ruleSetDataProperty.get("Comment").getStringValue();
        return new RuleSetData(id, name, assignedRules, comment);
    }

    /**
     * Passes the deleted rules to each rule set, which removes them from its member list; the
     * rules list held here is left as is.
     */
    public void rulesDeleted(List<RuleData> rules) {
        for (RuleSetData ruleSet : ruleSets) {
            ruleSet.rulesDeleted(rules);
        }
    }

    public void ruleRenamed(RuleData ruleData, String oldName, String newName) {
        for (RuleSetData ruleSetData : ruleSets) {
            ruleSetData.ruleRenamed(ruleData, oldName, newName);
        }
    }
}
