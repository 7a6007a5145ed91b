package com.velnonex.ibis.configuration.workflowtool.links;

import com.velnonex.ibis.utils.DeepCopy;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The list is created on the first add; until then it is null and counts as empty.
 */
public class LinkDataContainer implements Cloneable, Serializable {

    private ArrayList<LinkData> linkDatas;

    /**
     * Returns whether there is at least one element in the list linkDatas.
     *
     * @return A boolean value that indicates whether there is at least one 
     * element in the list linkDatas.
     */
    public boolean hasLinkDatas() {
        return linkDatas != null && !linkDatas.isEmpty();
    }
    
    /**
     * Returns the size of linkDatas.
     *
     * @return The size of linkDatas or 0.
     */
    public int getLinkDataCount() {
        return hasLinkDatas() ? linkDatas.size() : 0;
    }

    /**
     * A null argument is ignored. Duplicates are not checked and are appended.
     */
    public void addLinkData(LinkData linkData) {
        if (linkData != null) {
            if (linkDatas == null) {
                linkDatas = new ArrayList<>();
            }
            linkDatas.add(linkData);
        }
    }

    /**
     * Returns the internal list itself, or null if nothing was ever added.
     */
    public ArrayList<LinkData> getLinkDatas() {
        return linkDatas;
    }

    @Override
    public Object clone() {
        LinkDataContainer clone = new LinkDataContainer();
        clone.linkDatas = linkDatas == null ? null : DeepCopy.copy(linkDatas);
        return clone;
    }

}
