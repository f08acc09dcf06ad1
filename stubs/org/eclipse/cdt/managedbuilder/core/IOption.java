// Stand-in for CDT's build option.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

    int BOOLEAN = 0;
    int ENUMERATED = 1;
    int STRING = 2;
    int STRING_LIST = 3;

    int BROWSE_NONE = 0;
    int BROWSE_FILE = 1;
    int BROWSE_DIR = 2;

    String getId() throws BuildException;

    String getName() throws BuildException;

    IOptionCategory getCategory() throws BuildException;

    IHoldsOptions getOptionHolder() throws BuildException;

    IOptionApplicability getApplicabilityCalculator();

    String getCommand() throws BuildException;

    int getValueType() throws BuildException;

    int getBasicValueType() throws BuildException;

    int getBrowseType() throws BuildException;

    /** A Boolean, a String (an enumerated option's enum id), or a List of String. */
    Object getValue() throws BuildException;

    /** The names of an enumerated option's values. */
    String[] getApplicableValues() throws BuildException;

    String getEnumeratedId(String name) throws BuildException;

    String getEnumCommand(String id) throws BuildException;

    String getEnumName(String id) throws BuildException;
}
