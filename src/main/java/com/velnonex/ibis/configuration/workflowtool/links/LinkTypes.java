/*
 * Maps link counts to one of a set of integer link-type codes, and each code to a 16x16 SVG
 * painter. The painters are created once, when the class loads, and stored in a map keyed by the
 * code's decimal string. getTypeOfExistingLinks picks a code by testing the counter against
 * workflow types in a fixed order, and getSvgPainter turns that code into its icon.
 */
package com.velnonex.ibis.configuration.workflowtool.links;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.util.HashMap;

public class LinkTypes {

    /**
     * Every code except LINKS_NONE has a painter registered in the static block below; the values
     * are not contiguous, so a new code needs its own map entry.
     */
    public final static int
            LINKS_NONE = 0,
            LINKS_BPD = 1,
            LINKS_BPD_MULTI = 2,
            LINKS_RD = 3,
            LINKS_RD_MULTI = 4,
            LINKS_TWF = 5,
            LINKS_TWF_MULTI = 6,
            LINKS_SYSTEMDIAGRAM = 9,
            LINKS_SYSTEMDIAGRAM_MULTI = 10,
            LINKS_ORGANIGRAM = 11,
            LINKS_ORGANIGRAM_MULTI = 12,
            LINKS_PROCESSMAP = 15,
            LINKS_PROCESSMAP_MULTI = 16,
            LINKS_MIXED = 17;

    /**
     * Keys are Integer.toString of a code, so every lookup must convert the same way; for example
     * LINKS_TWF is stored under "5".
     */
    private static final HashMap<String, SvgPainter> workflowLinkSvgPainter;


    static {
        workflowLinkSvgPainter = new HashMap<>();
        workflowLinkSvgPainter.put(Integer.toString(LINKS_BPD),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_bpd_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_BPD_MULTI),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_bpd_multi_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_RD),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_bod_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_RD_MULTI),
        		SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_bod_multi_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_TWF),
        		SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_technical-workflow_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_TWF_MULTI),
        		SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_technical-workflow_multi_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_SYSTEMDIAGRAM),
        		SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_system-diagram_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_SYSTEMDIAGRAM_MULTI),
        		SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_system-diagram_multi_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_ORGANIGRAM),
        		SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_org_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_ORGANIGRAM_MULTI),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_org_multi_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_PROCESSMAP),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_process-map_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_PROCESSMAP_MULTI),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_process-map_multi_16.svg"));
        workflowLinkSvgPainter.put(Integer.toString(LINKS_MIXED),
                SvgUtil.createSvgPainterWithWarning("16x16/colored/workflow-link_mixed_16.svg"));
    }

    /**
     * LINKS_NONE short-circuits to null; any other code missing from the map, such as 7, also
     * yields null because "7" has no entry.
     */
    public static SvgPainter getSvgPainter(int workflowLinkType) {
        return workflowLinkType == LINKS_NONE ? null : workflowLinkSvgPainter.get(Integer.toString(workflowLinkType));
    }

    public static SvgPainter getSvgPainter(WorkflowLinksCounter wflc) {
        return getSvgPainter(getTypeOfExistingLinks(wflc));
    }

    /**
     * The checks run in a fixed order and the first one that holds decides. For example, if both
     * isSingleLink("bpd") and isMultipleLink("technical") were true, the result is LINKS_BPD. A
     * null or empty counter returns LINKS_NONE before any type is tested.
     */
    public static int getTypeOfExistingLinks(WorkflowLinksCounter wflc) {
        if (wflc == null || wflc.isEmpty()) {
            return LINKS_NONE;
        } 
        
        if (wflc.isSingleLink("bpd")) {
            return LINKS_BPD;
        } else if (wflc.isMultipleLink("bpd")) {
            return LINKS_BPD_MULTI;
        } else if (wflc.isSingleLink("constraintsdiagram")) {
            return LINKS_RD;
        } else if (wflc.isMultipleLink("constraintsdiagram")) {
            return LINKS_RD_MULTI;
        } else if (wflc.isSingleLink("technical")) {
            return LINKS_TWF;
        } else if (wflc.isMultipleLink("technical")) {
            return LINKS_TWF_MULTI;
        } else if (wflc.isSingleLink("systemdiagram")) {
            return LINKS_SYSTEMDIAGRAM;
        } else if (wflc.isMultipleLink("systemdiagram")) {
            return LINKS_SYSTEMDIAGRAM_MULTI;
        } else if (wflc.isSingleLink("organigram")) {
            return LINKS_ORGANIGRAM;
        } else if (wflc.isMultipleLink("organigram")) {
            return LINKS_ORGANIGRAM_MULTI;
        } else if (wflc.isSingleLink("processmap")) {
            return LINKS_PROCESSMAP;
        } else if (wflc.isMultipleLink("processmap")) {
            return LINKS_PROCESSMAP_MULTI;
        } else if (!wflc.isEmpty()) {
            return LINKS_MIXED;
        }
        return LINKS_NONE;
    }

}
