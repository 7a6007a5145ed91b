/*
 * Keeps the order of wizard panels as a chain stored in two maps, one for forward links and one
 * for backward links, divided into ordered sequence groups that each have a first panel. Next and
 * previous lookups first follow the chain. When the chain runs out and more than one group exists,
 * they cross into the following group's first panel, or into the last panel of an earlier group
 * found by walking forward from that group's first panel. A link is only stored when both panels
 * are in availablePanels, so panels must be registered through addToAvailable first. Changes that
 * alter a link or a group's first panel call the navigator's wizardSequenceChanged.
 */
package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WizardSequenceManager {

  private static final IBISTracer Tracer = IBISTracer.getTracer(WizardSequenceManager.class);
  /**
   * The group added in the constructor, so it sits at index 0; setFirst makes the wizard's first
   * panel its first panel.
   */
  private static final String FIRST_SEQUENCE_GROUP = "defaultSequenceGroup";

  private final Wizard wizard;

  /**
   * Forward links from a panel to the panel that follows it, with previousPanels holding the same
   * links in reverse; a panel with no link has no key, because Hashtable rejects null values.
   */
  private final Map<String, String> nextPanels;
  private final Map<String, String> previousPanels;
  /**
   * Map each group to its first panel, and the reverse; the reverse map lets
   * getSequenceGroupOfPanel identify a group from the start of a chain.
   */
  private final Map<String, String> sequenceGroupToFirstSequenceGroupPanelMap;
  private final Map<String, String> firstSequenceGroupPanelToSequenceGroupMap;
  private final List<String> sequenceGroups;
  private final List<String> availablePanels;
  private String first;
  private String current;

  public WizardSequenceManager(Wizard wizard) {
    this.wizard = wizard;
    this.sequenceGroups = new ArrayList<>();
    this.sequenceGroups.add(FIRST_SEQUENCE_GROUP);
    this.sequenceGroupToFirstSequenceGroupPanelMap = new HashMap<>();
    this.firstSequenceGroupPanelToSequenceGroupMap = new HashMap<>();
    this.nextPanels = new Hashtable<>();
    this.previousPanels = new Hashtable<>();
    this.availablePanels = new ArrayList<>();
  }

  /**
   * List order defines the order in which groups are crossed, and duplicate names are ignored;
   * adding a group does not notify the navigator.
   */
  public void addSequenceGroup(String groupName) {
    if (!sequenceGroups.contains(groupName)) {
      sequenceGroups.add(groupName);
    }
  }

  /**
   * Notifies only when either mapping is new or has changed, so repeating the same call twice
   * fires one notification.
   */
  public void setFirstPanelOfSequenceGroup(String groupName, String firstPanelOfGroup) {
    String oldFirstPanelOfGroup = sequenceGroupToFirstSequenceGroupPanelMap.put(groupName, firstPanelOfGroup);
    String oldGroupName = firstSequenceGroupPanelToSequenceGroupMap.put(firstPanelOfGroup, groupName);
    if (oldFirstPanelOfGroup == null || oldGroupName == null || !oldFirstPanelOfGroup.equals(firstPanelOfGroup) || !oldGroupName.equals(groupName)) {
      wizard.getNavigator().wizardSequenceChanged();
    }
  }

  /**
   * Returns "" when the group is unknown or is the last one.
   */
  public String getNextSequenceGroup(String sequenceGroup) {
    int indexOfCurrent = sequenceGroups.indexOf(sequenceGroup);
    if (indexOfCurrent > -1 && sequenceGroups.size() > indexOfCurrent + 1) {
      return sequenceGroups.get(indexOfCurrent + 1);
    }
    return "";
  }

  /**
   * Returns "" for the first group (index 0) or an unknown one (index -1).
   */
  public String getPreviousSequenceGroup(String sequenceGroup) {
    int indexOfCurrent = sequenceGroups.indexOf(sequenceGroup);
    if (indexOfCurrent > 0) {
      return sequenceGroups.get(indexOfCurrent - 1);
    }
    return "";
  }

  /**
   * Walks backward links to the start of the chain and looks up which group starts there. For
   * A→B→C with A the first panel of group g2, asking about C walks C, B, A and returns g2. The
   * result is "" when the chain start is not a registered first panel.
   */
  public String getSequenceGroupOfPanel(String panelIdentifier) {
    if (sequenceGroups.size() == 1) {
      return FIRST_SEQUENCE_GROUP;
    }

    String firstSeqGroupPanel = panelIdentifier;
    String prevPanel = previousPanels.get(panelIdentifier);
    while (StringUtil.isSet(prevPanel)) {
      firstSeqGroupPanel = prevPanel;
      prevPanel = previousPanels.get(prevPanel);
    }

    String sequenceGroupName = firstSequenceGroupPanelToSequenceGroupMap.get(firstSeqGroupPanel);
    if (StringUtil.isNotSet(sequenceGroupName) && Tracer.isDebugEnabled()) {
      Tracer.debug("getSequenceGroupOfPanel(): could not get SequenceGroup of panel " + panelIdentifier);
      Tracer.debug("prevPanelMap: " + previousPanels);
      Tracer.debug("nextPanelMap: " + nextPanels);
      Tracer.debug("firstSeqGroupPanelToSeqGroupMap: " + firstSequenceGroupPanelToSequenceGroupMap);
    }
    return Objects.requireNonNullElse(sequenceGroupName, "");
  }

  public String getFirst() {
    return first;
  }

  public void setFirst(String first) {
    this.first = first;
    setFirstPanelOfSequenceGroup(FIRST_SEQUENCE_GROUP, first);
  }

  /**
   * Requires setFirst to have been called, since it dereferences first.
   */
  public boolean isFirst(String panelIdentifier) {
    return getFirst().equals(panelIdentifier);
  }

  /**
   * Unlike isLastInSequenceGroup, this looks across groups, so the end of one group's chain is not
   * last while a later group has a first panel.
   */
  public boolean isLast(String panelIdentifier) {
    return StringUtil.isNotSet(getNext(panelIdentifier));
  }

  public boolean isLastInSequenceGroup(String panelIdentifier) {
    return StringUtil.isNotSet(nextPanels.get(panelIdentifier));
  }

  public String getCurrent() {
    return current;
  }

  public void setCurrent(String current) {
    this.current = current;
  }

  /**
   * The group search runs only when there is no direct link and more than one group exists; a null
   * result becomes "".
   */
  public String getNext(String panelIdentifier) {
    String nextPanel = nextPanels.get(panelIdentifier);
    if (StringUtil.isNotSet(nextPanel) && sequenceGroups.size() > 1) {
      nextPanel = findNextPanel(panelIdentifier);
    }
    return Objects.requireNonNullElse(nextPanel, "");
  }

  /**
   * Skips forward over groups without a first panel. With groups [default, g2, g3], g2 unset and
   * g3 starting at P, the end of default's chain leads to P. The loop ends when
   * getNextSequenceGroup returns "".
   */
  private String findNextPanel(String panelIdentifier) {
    String sequenceGroup = getSequenceGroupOfPanel(panelIdentifier);
    if (StringUtil.isNotSet(sequenceGroup)) {
      return "";
    }
    String nextPanel = "";
    while (StringUtil.isNotSet(nextPanel) && StringUtil.isSet(sequenceGroup)) {
      sequenceGroup = getNextSequenceGroup(sequenceGroup);
      if (StringUtil.isSet(sequenceGroup)) {
        nextPanel = sequenceGroupToFirstSequenceGroupPanelMap.get(sequenceGroup);
      }
    }
    return nextPanel;
  }

  /**
   * Returns early when the link is unchanged or was and stays empty, so no relinking and no
   * notification happens.
   */
  public void setNext(String name, String link) {
    Tracer.debug("setNext(name=" + name + ", next=" + link + ")");
    String oldLink = nextPanels.get(name);
    if ((StringUtil.isSet(oldLink) && oldLink.equals(link)) || (StringUtil.isNotSet(oldLink) && StringUtil.isNotSet(link))) {
      return;
    }
    setNextWizardPanel(name, link, oldLink);
    wizard.getNavigator().wizardSequenceChanged();
  }

  /**
   * The order matters: the target is registered first so the availability check can pass, the old
   * target loses its back-link, and the new target is detached from its former predecessor. For
   * A→B and C→D, setNext(A, D) leaves A→D, with B having no predecessor and C no successor.
   */
  private void setNextWizardPanel(String name, String newLink, String oldLink) {
    addWizardPanel(newLink);
    removeFromPreviousPanels(oldLink);
    removeFromNextPanel(name, newLink);

    if (availablePanels.contains(name) && availablePanels.contains(newLink)) {
      nextPanels.put(name, newLink);
      previousPanels.put(newLink, name);
    }
  }

  private void addWizardPanel(String link) {
    // Add link to wizard so that we are able to find the ui element specified by the link.
    // In other words: if the panel are not added here, the links to them are invalid.
    if (StringUtil.isSet(link) && !availablePanels.contains(link)) {
      String message = String.format("setNext: panel '%s' has not been registered along with the corresponding class; trying to load class '%s'.", link, link);
      Tracer.debug(message);

      try {
        // The link is treated as a class name built with its no-argument constructor. A failure is
        // logged and swallowed, so the link stays unregistered and is not stored.
        Component comp = (Component) Class.forName(link).getDeclaredConstructor().newInstance();
        wizard.addPanel(link, comp);
      }
      catch (Exception e) {
        String allPanels = StringUtils.join(availablePanels, ",");
        String infoMessage = String.format("Panel '%s' could not be set as next panel in the wizard; the corresponding class has not been registered via 'addPanel()' (registered panels: %s) and loading class '%s' failed.", link, allPanels, link);
        Tracer.info(infoMessage, e);
      }
    }
  }

  private void removeFromPreviousPanels(String link) {
    if (StringUtil.isSet(link)) {
      previousPanels.remove(link);
    }
  }

  private void removeFromNextPanel(String name, String link) {
    if (StringUtil.isSet(link)) {
      // Detaching the previous owner of link keeps the two maps consistent, so no two panels point
      // to the same next panel.
      String oldPrevPanel = previousPanels.remove(link);
      if (StringUtil.isSet(oldPrevPanel)) {
        nextPanels.remove(oldPrevPanel);
      }
    }
    nextPanels.remove(name);
  }

  /**
   * Mirrors getNext, using findPreviousPanel across groups.
   */
  public String getPrevious(String panelIdentifier) {
    String previousPanel = previousPanels.get(panelIdentifier);
    if (StringUtil.isNotSet(previousPanel) && sequenceGroups.size() > 1) {
      previousPanel = findPreviousPanel(panelIdentifier);
    }
    return Objects.requireNonNullElse(previousPanel, "");
  }

  /**
   * Stops at the default group, since no group comes before it.
   */
  private String findPreviousPanel(String panelIdentifier) {
    String previousPanel = "";
    String sequenceGroup = getSequenceGroupOfPanel(panelIdentifier);
    while (StringUtil.isNotSet(previousPanel) && StringUtil.isSet(sequenceGroup) && !sequenceGroup.equals(FIRST_SEQUENCE_GROUP)) {
      sequenceGroup = getPreviousSequenceGroup(sequenceGroup);
      if (StringUtil.isSet(sequenceGroup)) {
        previousPanel = findPreviousPanelInSequenceGroup(sequenceGroup);
      }
    }
    return previousPanel;
  }

  /**
   * Starts at the group's first panel and follows forward links to the chain's end, so the result
   * is the group's last panel; it is null when the group has no first panel.
   */
  private String findPreviousPanelInSequenceGroup(String sequenceGroup) {
    String lastPanelOfSequenceGroup = sequenceGroupToFirstSequenceGroupPanelMap.get(sequenceGroup);
    if (lastPanelOfSequenceGroup != null) {
      String nextPanelInLoop = nextPanels.get(lastPanelOfSequenceGroup);
      while (StringUtil.isSet(nextPanelInLoop)) {
        lastPanelOfSequenceGroup = nextPanelInLoop;
        nextPanelInLoop = nextPanels.get(nextPanelInLoop);
      }
    }
    return lastPanelOfSequenceGroup;
  }

  /**
   * No duplicate check is made here.
   */
  void addToAvailable(String name) {
    availablePanels.add(name);
  }

  /**
   * Cuts the chain after panelName. For A→B→C, setNextFinish(A) removes B's and C's links, then
   * setNext(A, "") drops A→B and notifies the navigator.
   */
  public void setNextFinish(String panelName) {
    Tracer.debug("setNextFinish panel: " + panelName);
    String nextPanel = nextPanels.get(panelName);
    String nextAfterNextPanel;
    while (StringUtil.isSet(nextPanel)) {
      previousPanels.remove(nextPanel);
      nextAfterNextPanel = nextPanels.get(nextPanel);
      nextPanels.remove(nextPanel);
      nextPanel = nextAfterNextPanel;
    }
    setNext(panelName, "");
  }

}
