// Stand-in for CDT's build tool: a tool definition of buildDefinitions.xml, on its own (an extension tool) or of a
// configuration, whose option values and extra flags it reads and writes in the project's settings, under
// <configuration>.<kind>[@<resource path>].<option key> (and .flags), lists separated by new lines.
package org.eclipse.cdt.managedbuilder.core;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.options.ToolArgumentParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;

public class Tool implements ITool {

    private final Element definition;
    private final Configuration configuration;
    private final ISAFamily isaFamily;
    private final Version version;
    private final Option[] options;
    private boolean root;

    Tool(Element definition, Configuration configuration, ISAFamily isaFamily, Version version) {
        this.definition = definition;
        this.configuration = configuration;
        this.isaFamily = isaFamily;
        this.version = version;
        List<Option> list = new ArrayList<Option>();
        for (Element option : DeviceModelLoader.children(definition, "option")) {
            list.add(new Option(option, this));
        }
        this.options = list.toArray(new Option[0]);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getKind() {
        return definition.getAttribute("kind");
    }

    public String getOutputExtension() {
        return definition.getAttribute("output");
    }

    /** The tool this tool's kind derives from. */
    public Tool getRootSuperClass() {
        Tool rootTool = new Tool(definition, null, null, version);
        rootTool.root = true;
        return rootTool;
    }

    @Override
    public String getId() {
        if (root) {
            return "com.ti.ccstudio.buildDefinitions.base" + Character.toUpperCase(getKind().charAt(0)) + getKind().substring(1) + "Tool";
        }
        String toolChain = version.toolChain != null ? version.toolChain.name() : "TI";
        String base = "TI".equals(toolChain) && isaFamily != null ? isaFamily.getId() + '_'
            + com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, version) : toolChain;
        return "com.ti.ccstudio.buildDefinitions." + base + '.' + getKind() + "ID" + (configuration != null ? '.' + configuration.getName() : "");
    }

    @Override
    public String getName() {
        return definition.getAttribute("name").replace("${FAMILY}", isaFamily != null ? isaFamily.getName() : "").trim();
    }

    @Override
    public IOption[] getOptions() {
        return options;
    }

    public Option getOption(String key) {
        for (Option option : options) {
            if (option.getKey().equals(key)) {
                return option;
            }
        }
        return null;
    }

    @Override
    public boolean buildsFileType(String extension) {
        return extension != null && Arrays.asList(definition.getAttribute("inputs").split(",")).contains(extension);
    }

    /** The flags that compile a file of that extension: an Energia sketch (ino, pde) as C++ with Energia.h included first. */
    public String getInputFlags(String extension) {
        return "ino".equals(extension) || "pde".equals(extension) ? definition.getAttribute("sketchFlags") : "";
    }

    /** The program in the installed compiler's bin folder, or else its bare name. */
    @Override
    public String getToolCommand() {
        String command = definition.getAttribute("command");
        String program = isaFamily != null && version != null ? isaFamily.getBuildToolName(command, version) : null;
        CodegenToolDescriptor codegenTool = configuration != null ? configuration.getCodegenTool() : null;
        if (program != null && codegenTool != null) {
            return codegenTool.getCommand(command).toOSString();
        }
        return program != null ? program : command;
    }

    @Override
    public String getCommandLinePattern() {
        return definition.getAttribute("pattern");
    }

    @Override
    public String getToolCommandFlagsString(IPath inputFile, IPath outputFile) {
        StringBuilder sb = new StringBuilder();
        for (Option option : options) {
            String flags = option.toFlags(getValue(option.getKey(), inputFile));
            if (!flags.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(flags);
            }
        }
        for (IPath level : levels(inputFile)) {
            String flags = configuration.getSettings().get(key(level, "flags"));
            if (flags != null && !flags.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(flags);
            }
        }
        return configuration != null ? configuration.expand(sb.toString()) : sb.toString();
    }

    /** The configuration (null) and then each folder down to the resource: the levels that can hold settings. */
    private List<IPath> levels(IPath resource) {
        List<IPath> levels = new ArrayList<IPath>();
        if (configuration != null) {
            levels.add(null);
            for (int i = 1; resource != null && i <= resource.segmentCount(); i++) {
                levels.add(resource.uptoSegment(i));
            }
        }
        return levels;
    }

    private String key(IPath level, String name) {
        return getKind() + (level != null ? "@" + level : "") + '.' + name;
    }

    /** The stored value of the option that applies to the resource (null: the configuration), or null. */
    String getValue(String optionKey, IPath resource) {
        String value = null;
        for (IPath level : levels(resource)) {
            String stored = configuration.getSettings().get(key(level, optionKey));
            value = stored != null ? stored : value;
        }
        return value;
    }

    public void setValue(String optionKey, IPath resource, String value) {
        configuration.getSettings().put(key(resource, optionKey), value);
    }

    /** Sets the option's value at the resource (null: the configuration); a list grows, at its front with prepend. */
    public void addValue(Option option, IPath resource, String value, boolean prepend) {
        String old = getValue(option.getKey(), resource);
        if (option.getValueType() == IOption.STRING_LIST && old != null && !old.isEmpty()) {
            value = prepend ? value + '\n' + old : old + '\n' + value;
        }
        setValue(option.getKey(), resource, value);
    }

    /**
     * Applies an option string to the configuration, or to the resource (a file or folder) with settings of its own:
     * flags that match an option's command set it (lists grow, at their front with prepend); the others are kept as
     * extra flags.
     */
    public void applyOptions(String line, boolean prepend, IPath resource) {
        List<String> extra = new ArrayList<String>();
        LinkedList<String> tokens = new LinkedList<String>(Arrays.asList(ToolArgumentParser.tokenize(line)));
        while (!tokens.isEmpty()) {
            String token = tokens.removeFirst();
            Option best = null;
            String value = null;
            for (Option option : options) {
                String v = option.match(token, tokens.isEmpty() ? null : tokens.getFirst());
                if (v != null && (best == null || option.getCommand().length() > best.getCommand().length())) {
                    best = option;
                    value = v;
                }
            }
            if (best == null) {
                extra.add(token);
                continue;
            }
            if (best.consumesNext(token, tokens.isEmpty() ? null : tokens.getFirst())) {
                tokens.removeFirst();
            }
            addValue(best, resource, value, prepend);
        }
        if (!extra.isEmpty()) {
            String old = configuration.getSettings().get(key(resource, "flags"));
            String flags = String.join(" ", extra);
            setValue("flags", resource, old == null || old.isEmpty() ? flags : prepend ? flags + ' ' + old : old + ' ' + flags);
        }
    }

    /** Stores the definitions' default value of each option that has one. */
    public void applyDefaults() {
        for (Option option : options) {
            if (!option.getDefault().isEmpty()) {
                setValue(option.getKey(), null, option.getDefault().replace('|', '\n'));
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
