// Stand-in for CDT's build variable implementation: a named value of one of the ICdtVariable types.
package org.eclipse.cdt.core.cdtvariables;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CdtVariable implements ICdtVariable {

    private final String name;
    private final int type;
    private final String value;

    public CdtVariable(String name, int type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /** The variables stored in the node under keys prefix + name, as type|value. */
    public static List<ICdtVariable> read(Preferences node, String prefix) {
        List<ICdtVariable> variables = new ArrayList<ICdtVariable>();
        try {
            for (String key : node.keys()) {
                String name = key.startsWith(prefix) ? key.substring(prefix.length()) : ".";
                if (!name.contains(".")) {
                    String[] typeAndValue = node.get(key, "").split("\\|", 2);
                    variables.add(new CdtVariable(name, Integer.parseInt(typeAndValue[0]), typeAndValue[1]));
                }
            }
        } catch (BackingStoreException x) {
            // no variables
        }
        return variables;
    }

    /** Stores a variable in the node under key prefix + name, as type|value, and saves the node. */
    public static void store(Preferences node, String prefix, String name, int type, String value) {
        node.put(prefix + name, type + "|" + value);
        try {
            node.flush();
        } catch (BackingStoreException x) {
            throw new IllegalStateException(x);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getValueType() {
        return type;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public String[] getStringListValue() {
        return value.split(java.io.File.pathSeparator);
    }
}
