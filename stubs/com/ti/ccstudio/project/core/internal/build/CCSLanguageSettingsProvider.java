// Stand-in for CCS's language settings provider (CDT scanner discovery, which the stand-ins do not run):
// disable() only records the switch.
package com.ti.ccstudio.project.core.internal.build;

public class CCSLanguageSettingsProvider {

    private static boolean enabled = true;

    public static void disable() {
        enabled = false;
    }
}
