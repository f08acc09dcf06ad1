// Stand-in for TI's configuration settings base: only the reference to a configuration of another project.
package com.ti.common.project.core.internal.settings;

public abstract class AConfigurationSettings {

    public static class ConfigurationReference {
        public final String configurationName;

        /** A reference to the named configuration; an empty name refers to the active one. */
        public ConfigurationReference(String configurationName) {
            this.configurationName = configurationName;
        }

        @Override
        public String toString() {
            return configurationName.isEmpty() ? "[Active]" : configurationName;
        }
    }
}
