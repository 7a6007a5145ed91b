// Stand-in for the maker's de.virtimo.saxon.ee.SaxonEnterpriseActivator, which no registry serves. It activated a
// Saxon-EE licence; with the Saxon-HE hand-on there is no licence to activate, so it only checks that it is given a
// configuration of the PE/EE stand-ins (which carry the Java extension binding the callers then set up).
package de.virtimo.saxon.ee;

import com.saxonica.config.ProfessionalConfiguration;
import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Processor;

public final class SaxonEnterpriseActivator {
    private SaxonEnterpriseActivator() {
    }

    public static void activate(Configuration configuration) {
        if (!(configuration instanceof ProfessionalConfiguration)) {
            throw new IllegalArgumentException("Saxon enterprise stand-in: expected a ProfessionalConfiguration or EnterpriseConfiguration, got "
                    + (configuration == null ? "null" : configuration.getClass().getName()));
        }
    }

    public static void activate(Processor processor) {
        activate(processor.getUnderlyingConfiguration());
    }
}
