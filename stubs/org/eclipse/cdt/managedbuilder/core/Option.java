// Stand-in for CDT's build option: an option definition of buildDefinitions.xml, held by a tool.
package org.eclipse.cdt.managedbuilder.core;

import com.ti.ccstudio.devicemodel.DeviceModelLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class Option implements IOption {

    private static final List<String> TYPES = Arrays.asList("boolean", "enumerated", "string", "stringList");

    private final Element definition;
    private final Tool tool;

    Option(Element definition, Tool tool) {
        this.definition = definition;
        this.tool = tool;
    }

    public String getKey() {
        return definition.getAttribute("key");
    }

    public String getDefault() {
        return definition.getAttribute("default");
    }

    @Override
    public String getId() {
        return tool.getId() + '.' + getKey();
    }

    @Override
    public String getName() {
        return definition.getAttribute("name");
    }

    @Override
    public IOptionCategory getCategory() {
        return () -> definition.getAttribute("category");
    }

    @Override
    public IHoldsOptions getOptionHolder() {
        return tool;
    }

    @Override
    public IOptionApplicability getApplicabilityCalculator() {
        return null;
    }

    @Override
    public String getCommand() {
        return definition.getAttribute("command");
    }

    @Override
    public int getValueType() {
        return TYPES.indexOf(definition.getAttribute("type"));
    }

    @Override
    public int getBasicValueType() {
        return getValueType();
    }

    @Override
    public int getBrowseType() {
        String browse = definition.getAttribute("browse");
        return browse.equals("file") ? BROWSE_FILE : browse.equals("dir") ? BROWSE_DIR : BROWSE_NONE;
    }

    @Override
    public Object getValue() {
        return toValue(tool.getValue(getKey(), null));
    }

    private Object toValue(String stored) {
        switch (getValueType()) {
            case BOOLEAN: return Boolean.valueOf(stored);
            case STRING_LIST: return stored == null || stored.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(stored.split("\n")));
            default: return stored != null ? stored : "";
        }
    }

    private List<Element> enums() {
        return DeviceModelLoader.children(definition, "enum");
    }

    @Override
    public String[] getApplicableValues() {
        // This gives each enum's id where CDT gives display names. Because getEnumeratedId and
        // getEnumName also just return their argument, names and ids are the same strings in this
        // stub, unlike CDT, which maps between them.
        List<String> names = new ArrayList<String>();
        for (Element e : enums()) {
            names.add(e.getAttribute("id"));
        }
        return names.toArray(new String[0]);
    }

    @Override
    public String getEnumeratedId(String name) {
        return name;
    }

    @Override
    public String getEnumCommand(String id) {
        for (Element e : enums()) {
            if (e.getAttribute("id").equals(id)) {
                return e.getAttribute("command");
            }
        }
        return "";
    }

    @Override
    public String getEnumName(String id) {
        return id;
    }

    /** The flags for a stored value. */
    @SuppressWarnings("unchecked")
    String toFlags(String stored) {
        Object value = toValue(stored);
        switch (getValueType()) {
            case BOOLEAN: return (Boolean) value ? getCommand() : "";
            case ENUMERATED: return getEnumCommand((String) value);
            case STRING: return ((String) value).isEmpty() ? "" : getCommand() + quote((String) value);
            default:
                StringBuilder sb = new StringBuilder();
                for (String entry : (List<String>) value) {
                    sb.append(sb.length() > 0 ? " " : "").append(getCommand()).append(quote(entry));
                }
                return sb.toString();
        }
    }

    private static String quote(String s) {
        return s.contains(" ") ? '"' + s + '"' : s;
    }

    /** The value to store if the flag (or the flag and the next token) sets this option, else null. */
    String match(String token, String next) {
        String command = getCommand();
        switch (getValueType()) {
            case BOOLEAN: return token.equals(command) ? "true" : null;
            case ENUMERATED:
                for (Element e : enums()) {
                    String enumCommand = e.getAttribute("command");
                    if (!enumCommand.isEmpty() && (token.equals(enumCommand) || (token + ' ' + next).equals(enumCommand))) {
                        return e.getAttribute("id");
                    }
                }
                return null;
            default:
                if (command.isEmpty() || !token.startsWith(command)) {
                    return null;
                }
                String value = consumesNext(token, next) ? next : token.substring(command.length());
                return value.isEmpty() ? null : unquote(value);
        }
    }

    /** Whether a flag that sets this option takes the next token: a bare string command with its value after a blank. */
    boolean consumesNext(String token, String next) {
        if (getValueType() == ENUMERATED) {
            String id = match(token, next);
            return id != null && !getEnumCommand(id).equals(token);
        }
        return getValueType() >= STRING && token.equals(getCommand()) && next != null && !next.startsWith("-");
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
