// Stand-in for CDT's configuration description (no members are called).
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
}
