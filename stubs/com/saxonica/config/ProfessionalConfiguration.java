// Stand-in for Saxon-PE's com.saxonica.config.ProfessionalConfiguration, which no package registry serves: a Saxon-HE
// Configuration that also binds Java extension functions (java:class.Name URIs) through its JavaExtensionLibrary and,
// as Saxon-PE does, takes dom4j nodes (DOM4JObjectModel).
package com.saxonica.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.option.dom4j.DOM4JObjectModel;

public class ProfessionalConfiguration extends Configuration {
    private final JavaExtensionLibrary javaLibrary = new JavaExtensionLibrary(this);

    /**
     * No license is looked for or checked here, whereas Saxon-PE needs a valid license to enable
     * its features.
     */
    public ProfessionalConfiguration() {
        registerExternalObjectModel(new DOM4JObjectModel());
    }

    /** The library that binds functions of the given URI scheme ("java"), or null. */
    public FunctionLibrary getExtensionBinder(String scheme) {
        return "java".equals(scheme) ? javaLibrary : null;
    }

    @Override
    public void addExtensionBinders(FunctionLibraryList list) {
        super.addExtensionBinders(list);
        list.addFunctionLibrary(javaLibrary);
    }
}
