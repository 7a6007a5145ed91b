// Stand-in for Saxon-EE's com.saxonica.config.EnterpriseConfiguration, which no package registry serves: the
// Saxon-HE configuration of ProfessionalConfiguration (no EE-only features).
package com.saxonica.config;

public class EnterpriseConfiguration extends ProfessionalConfiguration {
}
