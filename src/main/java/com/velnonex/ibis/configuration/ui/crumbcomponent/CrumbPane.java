/*
 * Adds name-based calls on top of AbstractCrumbPane: each name becomes a crumb with the default
 * mouse and key listeners, and lookups and removals match crumb text ignoring case.
 */
package com.velnonex.ibis.configuration.ui.crumbcomponent;

import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CrumbPane extends AbstractCrumbPane {

	public CrumbPane(boolean autoSort){
		super(autoSort);
	}

    public void addCrumbs(List<String> crumbNames) {
        // A null list is ignored, and each name that StringUtil.isSet rejects is skipped on its
        // own.
        if(null!=crumbNames){
            for (String crumbName : crumbNames) {
                    addCrumb(crumbName);
            }
        }
    }

    public void addCrumb(final String crumbName) {
        if (StringUtil.isSet(crumbName)) {
            final Crumb crumb = createCrumb(crumbName);
            crumb.addMouseListener(getDefaultMouseListener(crumb));
            crumb.addKeyListener(getDefaultKeyListener(crumb));
            addCrumb(crumb);
        }
    }

    public void removeCrumb(String crumbName) {
        if (StringUtil.isSet(crumbName)) {
            // Does not stop at the first hit, so every crumb whose text matches, such as "Foo" and
            // "FOO", is removed.
            for (Crumb crumb : getCrumbs()) {
                if (crumb.getText().equalsIgnoreCase(crumbName)) {
                    removeCrumb(crumb);
                }
            }
        }
    }

    public boolean containsCrumb(String name) {
        // A null name or an empty pane yields false.
        for (final Crumb crumb : getCrumbs()) {
            if (crumb.getText().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

	public ArrayList<String> getCrumbNames(){
		ArrayList<String> result = new ArrayList<String>();
		for(Crumb crumb: getCrumbs()){
			result.add(crumb.getText());
		}
		return result;
	}
}
