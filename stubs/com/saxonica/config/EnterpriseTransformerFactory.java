// Stand-in for Saxon-EE's com.saxonica.config.EnterpriseTransformerFactory, which no package registry serves: Saxon-HE's
// JAXP TransformerFactory on an EnterpriseConfiguration.
package com.saxonica.config;

import net.sf.saxon.TransformerFactoryImpl;

public class EnterpriseTransformerFactory extends TransformerFactoryImpl {

    public EnterpriseTransformerFactory() {
        super(new EnterpriseConfiguration());
    }

    public EnterpriseTransformerFactory(EnterpriseConfiguration configuration) {
        super(configuration);
    }
}
