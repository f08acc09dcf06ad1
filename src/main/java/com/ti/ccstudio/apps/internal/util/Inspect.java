/*
 * Headless command-line app that reports on a code-generation installation and its workspace:
 * discovered code generation tools and products, workspace path and build variables, supported
 * devices and boards, one device's compiler defaults, and the contents and outside dependencies of
 * projects. processArguments turns the command-line flags into the fields below, picks a JSON or
 * XML output builder and lets inspection participants check the arguments. doRun then runs each
 * requested section in a fixed order: product, preferences, devices, device details, projects.
 * Only the device listing goes through the stack-based AOutputBuilder, which buffers text until
 * flush. Every other section prints plain lines directly. doRun depends on the fields and builder
 * that processArguments sets.
 */
package com.ti.ccstudio.apps.internal.util;

import com.ti.ccstudio.apps.internal.AppsPlugin;
import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.apps.internal.project.ProjectBuildApp;
import com.ti.ccstudio.buildDefinitions.GNU.tools.GNUToolDescriptor;
import com.ti.ccstudio.buildDefinitions.TICLANG.tools.TICLANGToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.energia.core.internal.product.Board;
import com.ti.ccstudio.energia.core.internal.product.EnergiaProduct;
import com.ti.ccstudio.energia.core.internal.product.EnergiaProductDiscoveryManager;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.internal.services.AHeadlessProjectInspectionParticipant;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * This class implements the Inspect app.
 */
public class Inspect extends BaseHeadlessApp
{
    /** The app id for this app. */
    public static final String APP_ID = "com.ti.ccstudio.apps.inspect";

    // Application Arguments

    private static final String ARG__PRODUCT = "-ccs.product";
    /**
     * Flag that prints the workspace path variables and the global build variables in doRun.
     */
    private static final String ARG__PREFERENCES = "-ccs.preferences";
    /**
     * Flag that lists devices through the output builder. The group-by, filter and detail flags
     * below only change what this listing shows.
     */
    private static final String ARG__DEVICES = "-ccs.devices";
    /**
     * When set, devices are listed under ISA families and Energia platforms. Otherwise they are
     * listed under targets and Energia boards.
     */
    private static final String ARG__DEVICES__GROUP_BY__FAMILY = "-ccs.devices:groupBy:family";
    /**
     * The value is converted with DeviceFamily.fromString. getFilteredListOfDevices keeps a device
     * only if its ISA family's common type equals the result, and a null result disables the
     * filter.
     */
    private static final String ARG__DEVICES__FILTER_BY__FAMILY = "-ccs.devices:filterBy:family";
    /**
     * The value is converted with DeviceVariant.fromString and compared with each device's common
     * type. As with the family filter, a null result keeps every device.
     */
    private static final String ARG__DEVICES__FILTER_BY__VARIANT = "-ccs.devices:filterBy:variant";
    /**
     * The value is a Java regular expression that must match the whole device id, through
     * String.matches. So "F28.*" keeps every id that starts with F28, while "F28" keeps only a
     * device whose id is exactly F28.
     */
    private static final String ARG__DEVICES__FILTER_BY__ID = "-ccs.devices:filterBy:id";
    /**
     * Switches each listed core and board from a concise one-line entry to a multi-line entry with
     * family, ISA, variant, endianness, toolchain or board file details.
     */
    private static final String ARG__DEVICES__SHOW_BASIC_DETAILS = "-ccs.devices:showBasicDetails";
    /**
     * Takes one device id. doRun looks the id up with Device.getInstance and prints its details
     * and the defaults of each supporting compiler.
     */
    private static final String ARG__DEVICE_DETAILS = "-ccs.deviceDetails";
    /**
     * Takes zero or more project names. No names means every open project in the workspace.
     */
    private static final String ARG__PROJECTS = "-ccs.projects";
    /**
     * Limits each project report to its error markers. Any of the filtering flags below replaces
     * the full report with just the requested sections.
     */
    private static final String ARG__PROJECTS__LIST_ERRORS = "-ccs.projects:listErrors";
    /**
     * Like the errors flag, but also lists warning markers.
     */
    private static final String ARG__PROJECTS__LIST_PROBLEMS = "-ccs.projects:listProblems";
    /**
     * Limits each project report to the build macro variables of every configuration.
     */
    private static final String ARG__PROJECTS__LIST_VARIABLES = "-ccs.projects:listVariables";
    /**
     * Does not filter anything. It only adds per-category option values to the build settings part
     * of the full project report.
     */
    private static final String ARG__PROJECTS__SHOW_BUILD_OPTIONS = "-ccs.projects:showBuildOptions";
    /**
     * Implies project inspection. If no names were given to the projects flag, the names that
     * follow this flag are used instead.
     */
    private static final String ARG__PROJECTS__EXTERNAL_RESOURCES = "-ccs.projects:externalResources";
    /**
     * Also turns on the external resources listing. doIncludeExternalDependency then drops every
     * location that is not a regular file, such as directories.
     */
    private static final String ARG__PROJECTS__EXTERNAL_RESOURCES__NO_DIRS =
        "-ccs.projects:externalResources:noDirs";
    /**
     * Also turns on the external resources listing, but skips the per-configuration preprocessing
     * that finds source dependencies. This avoids running the compiler at all.
     */
    private static final String ARG__PROJECTS__EXTERNAL_RESOURCES__NO_SRC_DEPS =
        "-ccs.projects:externalResources:noSourceDependencies";
    /**
     * Implies project inspection and prints each project's projectSpecApplicability.txt content.
     */
    private static final String ARG__PROJECTS__PROJECTSPEC_APPLICABILITY =
        "-ccs.projects:projectSpecApplicability";

    /**
     * Switches only the device listing to the JSON builder. Device details, product, preference
     * and project output stay plain text.
     */
    private static final String ARG__FORMAT__JSON = "-ccs.format:json";

    // Application Usage and Help

    private static final String[] ARG_USAGE =
    {
        MessageFormat.format("({0} | {1} |", ARG__PRODUCT, ARG__PREFERENCES),
        MessageFormat.format(" {0}", ARG__DEVICES),
        MessageFormat.format(" \t[{0}", ARG__DEVICES__GROUP_BY__FAMILY),
        MessageFormat.format(" \t {0} \"<arg>\"", ARG__DEVICES__FILTER_BY__FAMILY),
        MessageFormat.format(" \t {0} \"<arg>\"", ARG__DEVICES__FILTER_BY__VARIANT),
        MessageFormat.format(" \t {0} \"<arg>\"", ARG__DEVICES__FILTER_BY__ID),
        MessageFormat.format(" \t {0}] |", ARG__DEVICES__SHOW_BASIC_DETAILS),
        MessageFormat.format(" {0} \"<device-id>\" |", ARG__DEVICE_DETAILS),
        MessageFormat.format(" {0} [\"<name>\" ]+", ARG__PROJECTS),
        MessageFormat.format(" \t[{0}] |", ARG__PROJECTS__LIST_ERRORS),
        MessageFormat.format(" \t[{0}] |", ARG__PROJECTS__LIST_PROBLEMS),
        MessageFormat.format(" \t[{0}] |", ARG__PROJECTS__LIST_VARIABLES),
        MessageFormat.format(" \t[{0}] |", ARG__PROJECTS__SHOW_BUILD_OPTIONS),
        MessageFormat.format(" {0} [\"<name>\" ]* |", ARG__PROJECTS__EXTERNAL_RESOURCES),
        MessageFormat.format(" {0} [\"<name>\" ]* |", ARG__PROJECTS__EXTERNAL_RESOURCES__NO_DIRS),
        MessageFormat.format(" {0} [\"<name>\" ]* |", ARG__PROJECTS__EXTERNAL_RESOURCES__NO_SRC_DEPS),
        MessageFormat.format(" {0} [\"<name>\" ]*)", ARG__PROJECTS__PROJECTSPEC_APPLICABILITY),
        MessageFormat.format("[{0}]", ARG__FORMAT__JSON),
    };

    /**
     * A flat token sequence for the help listing: each argument name is followed by its
     * tab-prefixed description. The family and variant filters get one extra element that names
     * every value of the matching enum as a valid argument.
     */
    private static final String[] ARG_LISTING =
    {
        ARG__PRODUCT  , "\t" + UtilAppsMessages.arg_product,
        "\t", ARG__PREFERENCES, "\t" + UtilAppsMessages.arg_preferences,

        "\t", ARG__DEVICES, "\t" + UtilAppsMessages.arg_devices,
        "\t", ARG__DEVICES__GROUP_BY__FAMILY, "\t" + UtilAppsMessages.arg_devicesGroupByFamily,
        "\t", ARG__DEVICES__FILTER_BY__FAMILY + " \"<arg>\"", "\t" + UtilAppsMessages.arg_devicesFilterByFamily,
            "\t" + NLS.bind(UtilAppsMessages.arg_validArguments,
                Arrays.asList(ICommonTypes.DeviceFamily.values())),
        "\t", ARG__DEVICES__FILTER_BY__VARIANT + " \"<arg>\"", "\t" + UtilAppsMessages.arg_devicesFilterByVariant,
            "\t" + NLS.bind(UtilAppsMessages.arg_validArguments,
                Arrays.asList(ICommonTypes.DeviceVariant.values())),
        "\t", ARG__DEVICES__FILTER_BY__ID + " \"<arg>\"", "\t" + UtilAppsMessages.arg_devicesFilterByDeviceId,
        "\t", ARG__FORMAT__JSON, "\t" + UtilAppsMessages.arg_deviceFormatJson,
        "\t", ARG__DEVICES__SHOW_BASIC_DETAILS, "\t" + UtilAppsMessages.arg_devicesShowBasicDetails,
        "\t", ARG__DEVICE_DETAILS + " \"<device-id>\"", "\t" + UtilAppsMessages.arg_deviceDetails,

        "\t", ARG__PROJECTS + " [\"<name>\" ]+", "\t" + UtilAppsMessages.arg_projects,
        "\t", ARG__PROJECTS__LIST_ERRORS, "\t" + UtilAppsMessages.arg_projectsListErrors,
        "\t", ARG__PROJECTS__LIST_PROBLEMS, "\t" + UtilAppsMessages.arg_projectsListProblems,
        "\t", ARG__PROJECTS__LIST_VARIABLES, "\t" + UtilAppsMessages.arg_projectsListVariables,
        "\t", ARG__PROJECTS__SHOW_BUILD_OPTIONS,
            "\t" + UtilAppsMessages.arg_projectsShowBuildOptions,
        "\t", ARG__PROJECTS__EXTERNAL_RESOURCES + " [\"<name>\" ]*", "\t"
            + NLS.bind(UtilAppsMessages.arg_projectsExternalResources, ARG__PROJECTS),
        "\t", ARG__PROJECTS__EXTERNAL_RESOURCES__NO_DIRS + " [\"<name>\" ]*", "\t"
            + NLS.bind(UtilAppsMessages.arg_projectsExternalResourcesNoDirs,
                ARG__PROJECTS__EXTERNAL_RESOURCES),
        "\t", ARG__PROJECTS__EXTERNAL_RESOURCES__NO_SRC_DEPS + " [\"<name>\" ]*", "\t"
            + NLS.bind(UtilAppsMessages.arg_projectsExternalResourcesNoSrcDeps,
                ARG__PROJECTS__EXTERNAL_RESOURCES),
        "\t", ARG__PROJECTS__PROJECTSPEC_APPLICABILITY + " [\"<name>\" ]*", "\t"
            + NLS.bind(UtilAppsMessages.arg_projectsProjectSpecApplicability, ARG__PROJECTS),
    };

    /**
     * Builds nested, indented object/array output; subclasses decide the
     * concrete syntax.
     */
    public static abstract class AOutputBuilder
    {
        /**
         * How an object is rendered.
         */
        public enum ObjectForm
        {
            /**
             * Each attribute goes on its own indented line, and the closing tag or brace starts a
             * new line.
             */
            DEFAULT,
            /**
             * Attributes and the closing tag or brace stay on the same line as the opening,
             * separated by single spaces. Children opened inside it also stay on that line,
             * because append inherits the innermost open object as context.
             */
            CONCISE,
            /**
             * In JSON, uses square brackets, and its direct children are written without a key.
             * The XML builder treats it like DEFAULT and writes an ordinary named element.
             */
            ARRAY,
        }

        /**
         * Name and form of an open object.
         */
        public class ObjectData
        {
            /**
             * Element or key name. When it is null, XML writes no tags at all, and JSON writes a
             * bare brace without a key.
             */
            private final String name;
            /**
             * Decides line breaking in append and the bracket style in the JSON builder.
             */
            private final ObjectForm form;

            private ObjectData(String name, ObjectForm form)
            {
                this.name = name;
                this.form = form;
            }
        }

        /**
         * Objects opened but not yet closed, innermost on top. Its size is the indentation depth
         * used by append, and every startObject must be balanced by one endObject, since endObject
         * pops without checking for an empty stack.
         */
        protected final Stack<ObjectData> stack = new Stack<ObjectData>();
        /**
         * Text accumulated since the last toString or flush. A non-empty buffer is what makes
         * append start a new line.
         */
        protected final StringBuilder buffer = new StringBuilder();

        /**
         * Arrays never take attributes, so null is passed and the subclasses skip the attribute
         * loop.
         */
        public final void startArray(String name)
        {
            startObject(name, null, ObjectForm.ARRAY);
        }

        public final void startObject(String name, Map<String,Object> attributes)
        {
            startObject(name, attributes, ObjectForm.DEFAULT);
        }

        /**
         * The parent is read before the push, so doStartObject sees the enclosing object, and the
         * opening line is indented at the parent's depth. Pushing afterwards makes the new object
         * the context for its attributes' children and for later nested objects.
         */
        public final void startObject(String name, Map<String,Object> attributes, ObjectForm form)
        {
            ObjectData object = new ObjectData(name, form);
            ObjectData parent = !stack.isEmpty() ? stack.peek() : null;
            doStartObject(object, attributes, parent);
            stack.push(object);
        }

        public final void endArray()
        {
            endObject();
        }

        public final void endObject()
        {
            // Popping first means the closing line is indented at the same depth as the opening
            // line, and doEndObject again receives the enclosing object as parent.
            ObjectData object = stack.pop();
            ObjectData parent = !stack.isEmpty() ? stack.peek() : null;
            doEndObject(object, parent);
        }

        /**
         * Prints the buffered output and clears the buffer.
         */
        public final void flush()
        {
            // Goes through toString, so the JSON wrapper and the clearing side effect both apply.
            // No newline is added after the printed text.
            System.out.print(toString());
        }

        /**
         * Returns the buffered output and clears the buffer.
         */
        @Override
        public String toString()
        {
            // Reading clears the buffer, so a second call without appends in between returns an
            // empty string in this base form.
            String string = buffer.toString();
            buffer.setLength(0);
            return string;
        }

        protected abstract void doStartObject(ObjectData object,
                                              Map<String,Object> attributes,
                                              ObjectData parent);

        protected abstract void doEndObject(ObjectData object, ObjectData parent);

        /**
         * Used for text that belongs to the innermost open object rather than to a specific
         * object.
         */
        protected final void append(String string)
        {
            append(string, null);
        }

        /**
         * Appends the string, starting a new indented line unless the context
         * object is concise.
         * 
         * @param string
         * @param context
         */
        protected final void append(String string, ObjectData context)
        {
            // With no explicit context, the innermost open object decides the line breaking. When
            // an object is being opened it is not pushed yet, so its opening text follows its
            // parent's form, which keeps a child of a CONCISE parent on the parent's line.
            if ((context == null) && !stack.isEmpty())
            {
                context = stack.peek();
            }

            // A newline plus TAB indentation for the current depth is added only when the context
            // is not concise and something is already buffered. The first text after a fresh start
            // or a flush therefore never begins with a blank line.
            if (((context == null) || (context.form != ObjectForm.CONCISE)) &&
                (buffer.length() > 0))
            {
                string = '\n' + TAB(stack.size()) + string;
            }

            buffer.append(string);
        }
    }

    /**
     * Writes each object as an XML element with its attributes inside the opening tag. Children
     * are nested elements. For example, a concise core with attributes a and b becomes <core a="1"
     * b="2"></core> on one line under its parent.
     */
    private class XMLOutputBuilder extends AOutputBuilder
    {
        @Override
        protected void doStartObject(ObjectData object,
                                     Map<String,Object> attributes,
                                     ObjectData parent)
        {
            // Unnamed objects produce no text. They are still pushed on the stack, so their
            // children are indented one level deeper.
            if (object.name == null)
            {
                return;
            }

            // The opening tag is left without '>' so the attributes can follow inside it. It uses
            // the parent's context, so it is on a new line unless the parent is concise.
            append(MessageFormat.format("<{0}", object.name));

            if (attributes != null)
            {
                // A concise object separates attributes with a space on the same line. A default
                // object puts each attribute on a new line, one tab deeper than its tag.
                String spacer = (object.form == ObjectForm.CONCISE) ? " " : "\t";
                for (Map.Entry<String,Object> e : attributes.entrySet())
                {
                    // Passing the object as context applies its own form to the attribute lines.
                    // MessageFormat renders each value with its toString, except numbers, which
                    // get locale-specific number formatting.
                    append(MessageFormat.format(spacer + "{0}=\"{1}\"", e.getKey(), e.getValue()), object);
                }
            }

            // Appended straight to the buffer, bypassing append, so '>' always sticks to the last
            // attribute and never starts a new line.
            buffer.append(">");
        }

        @Override
        protected void doEndObject(ObjectData object, ObjectData parent)
        {
            if (object.name == null)
            {
                return;
            }

            // Using the object's own context keeps a concise element closed on its opening line. A
            // default element closes on a new line at its parent's depth.
            append(MessageFormat.format("</{0}>", object.name), object);
        }
    }

    /**
     * Writes objects as JSON members, each followed by a comma that is removed again before a
     * closing bracket and before the final output. A concise core with attributes a and b becomes
     * {"a":"1", "b":"2" }, on one line inside its array.
     */
    private class JSONOutputBuilder extends AOutputBuilder
    {
        @Override
        protected void doStartObject(ObjectData object,
                                     Map<String,Object> attributes,
                                     ObjectData parent)
        {
            // In MessageFormat a single quote starts quoted text, so "'{" formats to a literal "{"
            // instead of an argument placeholder. The array bracket needs no quoting.
            String brace = (object.form == ObjectForm.ARRAY) ? "[" : "'{";

            // Elements of an array, and unnamed objects, get no key, because JSON array elements
            // are bare values.
            if (((parent != null) && (parent.form == ObjectForm.ARRAY)) ||
                (object.name == null))
            {
                // The brace still goes through MessageFormat so the quoting quote is consumed and
                // only the brace is written.
                append(MessageFormat.format(brace, new Object[0]));
            }
            else
            {
                // A named member such as cores becomes "cores":[ or, for an object, "name":{ with
                // the brace unquoted by MessageFormat.
                append(MessageFormat.format("\"{0}\":" + brace, object.name));
            }

            if (attributes != null)
            {
                String spacer = (object.form == ObjectForm.CONCISE) ? " " : "\t";
                for (Map.Entry<String,Object> e : attributes.entrySet())
                {
                    // Every attribute becomes a string member with a trailing comma, whatever the
                    // value's type. For example, a value of 3 is written as "3", not as a number.
                    String attribute = MessageFormat.format("\"{0}\":\"{1}\",", e.getKey(), e.getValue());
                    // Attributes use the object's own context, so they share the opening line in
                    // concise form and get one line each, tab-indented, in default form.
                    append(spacer + attribute, object);
                }
            }
        }

        @Override
        protected void doEndObject(ObjectData object, ObjectData parent)
        {
            // Removes the trailing comma of the last member before closing. For example
            // "a":"1","b":"2", becomes "a":"1","b":"2". An empty object ends in its own brace, so
            // nothing is removed.
            if (buffer.charAt(buffer.length() - 1) == ',')
            {
                buffer.setLength(buffer.length() - 1);
            }

            // A concise object gets a space before its closing brace so it reads { ... } on one
            // line.
            String spacer = (object.form == ObjectForm.CONCISE) ? " " : "";
            String brace = (object.form == ObjectForm.ARRAY) ? "]" : "}";

            // The closing bracket also takes a comma so the next sibling can follow directly. The
            // comma after the last top-level member is removed by toString.
            append(spacer + brace + ",", object);
        }

        @Override
        public String toString()
        {
            // Drops the comma left by the last top-level member, such as the one after the targets
            // array, before the text is wrapped.
            if (buffer.charAt(buffer.length() - 1) == ',')
            {
                buffer.setLength(buffer.length() - 1);
            }

            // Wraps all top-level members, for example both the targets and energia-boards arrays,
            // in one enclosing object so the whole device listing is a single JSON document. The
            // base toString clears the buffer.
            return "{ " + super.toString() + " }";
        }
    }

    // Application Data

    private boolean doInspectProduct;

    /**
     * Each doInspect flag enables one section of doRun, and processArguments returns false if none
     * is set.
     */
    private boolean doInspectPreferences;

    private boolean doInspectDevices;
    private boolean devicesGroupBy_family;
    /**
     * A null value disables the family filter in getFilteredListOfDevices.
     */
    private ICommonTypes.DeviceFamily devicesFilterBy_family;
    /**
     * A null value disables the variant filter.
     */
    private ICommonTypes.DeviceVariant devicesFilterBy_variant;
    /**
     * A regular expression matched against whole device ids. A null value disables the id filter.
     */
    private String devicesFilterBy_id;
    private boolean devicesShowBasicDetails;

    private boolean doInspectDeviceDetails;
    /**
     * Only read when doInspectDeviceDetails is set.
     */
    private String deviceId;

    private boolean doInspectProjects;
    /**
     * Names to inspect. A null or empty set makes getProjectsToInspect take every open project.
     */
    private Set<String> projectNames;
    private boolean projectsListErrors;
    private boolean projectsListProblems;
    private boolean projectsListVariables;
    private boolean projectsShowBuildOptions;
    private boolean projectsExternalResources;
    private boolean projectsExternalResourcesNoDirs;
    private boolean projectsExternalResourcesNoSrcDeps;
    /**
     * The flags from projectsListErrors through projectsProjectSpecApplicability, except
     * projectsShowBuildOptions, each turn off the full project report in inspectProject.
     */
    private boolean projectsProjectSpecApplicability;

    private boolean format_json;
    /**
     * Created by processArguments and used only by the device and board listing methods. All of
     * them write into this one buffer before doRun flushes it.
     */
    private AOutputBuilder out;

    /**
     * Created by processArguments. Each participant first checks the arguments and later may
     * append its own product listing per configuration in listExternalResourceDependencies.
     */
    private Set<AHeadlessProjectInspectionParticipant> participants;

    /**
     * INTERNAL USE ONLY
     */
    @Override
    protected void start()
    {
        printLine();
    }

    /**
     * INTERNAL USE ONLY
     * 
     * @exception CoreException
     */
    @Override
    protected void doRun() throws CoreException
    {
        // Product section: product directory, then code generation tools per ISA family, then
        // products per product type, each printed as version and location.
        if (doInspectProduct)
        {
            printLine(NLS.bind(UtilAppsMessages.lbl_productLocation, PathManager.INSTANCE.getProductDir()));
            printLine();

            printLine(UtilAppsMessages.lbl_codeGenerationTools);
            for (ISAFamily isaFamily : ISAFamily.getInstances())
            {
                // Only families whose build-tool family name equals their own name get a heading.
                // A family that names another family as its build-tool family is skipped here.
                if (!isaFamily.getBuildToolFamilyName().equals(isaFamily.getName()))
                {
                    continue;
                }

                printLine('\t' + isaFamily.getName() + ':');
                Set<CodegenToolDescriptor> tools =
                    CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(isaFamily, false);
                if (tools.isEmpty())
                {
                    printLine(TAB(2) + UtilAppsMessages.tok_none);
                }
                else
                {
                    for (CodegenToolDescriptor tool : tools)
                    {
                        // Each tool shows its display version followed by its install location in
                        // brackets.
                        printLine(TAB(2) +
                            MessageFormat.format("{0} [{1}]", tool.getVersion().toDisplayString(true),
                            tool.getLocation()));
                    }
                }
            }
            printLine();

            printLine(UtilAppsMessages.lbl_products);
            for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes())
            {
                // Product types are headed by id and display name. An empty product set prints the
                // none token instead of an empty list.
                printLine('\t' + MessageFormat.format("{0} [{1}]", productType.getId(), productType.getName()) + ':');
                Set<IProduct> products = ProductDiscoveryManager.INSTANCE.getProducts(productType);
                if (!products.isEmpty())
                {
                    for (IProduct product : products)
                    {
                        printLine(TAB(2) + MessageFormat.format("{0} [{1}]", product.getVersion(), product.getLocation()));
                    }
                }
                else
                {
                    printLine(TAB(2) + UtilAppsMessages.tok_none);
                }
                printLine();
            }

            printLine();
        }

        if (doInspectPreferences)
        {
            // Preferences section: the workspace resource path variables, then the workspace-level
            // build variables from the CDT user variable supplier.
            printLine(UtilAppsMessages.lbl_resourcePathVariables);
            IPathVariableManager pathVariableManager =
                ResourcesPlugin.getWorkspace().getPathVariableManager();

            String[] pathVariableNames = pathVariableManager.getPathVariableNames();
            if (pathVariableNames.length != 0)
            {
                for (String pathVariableName : pathVariableNames)
                {
                    // Only the path part of each variable's URI is kept and wrapped in an Eclipse
                    // Path, so the location prints without a URI scheme.
                    String location = pathVariableManager.getURIValue(pathVariableName).getPath();
                    printLine('\t' + MessageFormat.format("{0} = {1}", pathVariableName, new Path(location)));
                }
            }
            else
            {
                printLine('\t' + UtilAppsMessages.tok_none);
            }
            printLine();

            // The workspace copy of the user variables is listed through listBuildVariables with
            // one tab of indent, sorted case-insensitively.
            printLine(
                UtilAppsMessages.lbl_globalBuildVariables + listBuildVariables(
                    CCorePlugin.getUserVarSupplier().getWorkspaceVariablesCopy().getMacros(), "\t"));
            printLine();
        }

        if (doInspectDevices)
        {
            // Grouping by family lists ISA families and then Energia platforms with their boards.
            // Otherwise targets and then all Energia boards are listed. Each method only writes
            // into the builder.
            if (devicesGroupBy_family)
            {
                listDeviceFamilies();

                listEnergiaPlatforms();
            }
            else
            {
                listTargets();

                listEnergiaBoards();
            }

            // A single flush after both listings prints them together. In JSON form, both arrays
            // therefore end up inside one enclosing object.
            out.flush();
            printLine();
        }

        if (doInspectDeviceDetails)
        {
            // The device details are printed as XML-like lines directly, whatever the JSON flag
            // says. The opening element is written before the id is checked.
            printLine(MessageFormat.format("<device id=\"{0}\">", deviceId));

            Device device = Device.getInstance(deviceId);
            if (device == null)
            {
                // MessageFormat needs doubled single quotes to print one quote around the id and
                // the flag name.
                printError(MessageFormat.format(
                    "Unknown device ID: ''{0}''! Use the ''{1}'' flag to see the list of supported devices.",
                    deviceId, ARG__DEVICES));
                // This returns from doRun itself, so with an unknown device id any requested
                // project inspection is skipped as well.
                return;
            }

            listDeviceDetails(device);

            printLine("</device>");
            printLine();
        }

        if (doInspectProjects)
        {
            // Missing or closed projects only produce warnings, so the loop sees open projects
            // only.
            Set<IProject> projects = getProjectsToInspect(projectNames);
            for (IProject project : projects)
            {
                inspectProject(project);
            }

            printLine();
            return;
        }
    }

    /**
     * INTERNAL USE ONLY
     */
    @Override
    protected void end()
    {
        printLine();
    }

    /**
     * INTERNAL USE ONLY
     */
    @Override
    protected String getAppId()
    {
        return APP_ID;
    }

    /**
     * INTERNAL USE ONLY
     */
    @Override
    protected String[] getArgUsage()
    {
        return ARG_USAGE;
    }

    /**
     * INTERNAL USE ONLY
     */
    @Override
    protected String[] getArgListing()
    {
        return ARG_LISTING;
    }

    /**
     * INTERNAL USE ONLY
     * 
     * @return false if a participant rejects the arguments or nothing is to
     *         be inspected
     */
    @SuppressWarnings("deprecation")
    @Override
    protected boolean processArguments()
    {
        // Each flag is read independently, so several sections can be requested together and run
        // in doRun's fixed order.
        doInspectProduct = getFlagArg(ARG__PRODUCT);

        doInspectPreferences = getFlagArg(ARG__PREFERENCES);

        doInspectDevices = getFlagArg(ARG__DEVICES);
        devicesGroupBy_family = getFlagArg(ARG__DEVICES__GROUP_BY__FAMILY);
        // fromString also receives the null returned when the filter flag is absent. The filter
        // stays off whenever the result is null.
        devicesFilterBy_family = ICommonTypes.DeviceFamily.fromString(getStringArg(ARG__DEVICES__FILTER_BY__FAMILY));
        devicesFilterBy_variant = ICommonTypes.DeviceVariant.fromString(getStringArg(ARG__DEVICES__FILTER_BY__VARIANT));
        devicesFilterBy_id = getStringArg(ARG__DEVICES__FILTER_BY__ID);
        devicesShowBasicDetails = getFlagArg(ARG__DEVICES__SHOW_BASIC_DETAILS);

        doInspectDeviceDetails = getFlagArg(ARG__DEVICE_DETAILS);
        deviceId = getStringArg(ARG__DEVICE_DETAILS);

        doInspectProjects = getFlagArg(ARG__PROJECTS);
        // Names given after the projects flag. It may be null or empty, which later means all open
        // projects.
        projectNames = getSetArg(ARG__PROJECTS);
        projectsListErrors = getFlagArg(ARG__PROJECTS__LIST_ERRORS);
        projectsListProblems = getFlagArg(ARG__PROJECTS__LIST_PROBLEMS);
        projectsListVariables = getFlagArg(ARG__PROJECTS__LIST_VARIABLES);
        projectsShowBuildOptions = getFlagArg(ARG__PROJECTS__SHOW_BUILD_OPTIONS);
        projectsExternalResources = getFlagArg(ARG__PROJECTS__EXTERNAL_RESOURCES);
        if (projectsExternalResources)
        {
            // The assignment inside the condition always sets doInspectProjects to true and
            // evaluates to true. Names already given to the projects flag are kept, and otherwise
            // the names after this flag are used. For example, "-ccs.projects:externalResources A
            // B" inspects A and B.
            projectNames = ((doInspectProjects = true) && (projectNames != null)) ? projectNames :
                getSetArg(ARG__PROJECTS__EXTERNAL_RESOURCES);
        }
        projectsExternalResourcesNoDirs = getFlagArg(ARG__PROJECTS__EXTERNAL_RESOURCES__NO_DIRS);
        // The no-dirs variant also switches on the external resources listing, and its own name
        // list is only used when no earlier flag supplied one.
        if (projectsExternalResourcesNoDirs)
        {
            projectsExternalResources = true;
            projectNames = ((doInspectProjects = true) && (projectNames != null)) ? projectNames :
                getSetArg(ARG__PROJECTS__EXTERNAL_RESOURCES__NO_DIRS);
        }
        projectsExternalResourcesNoSrcDeps = getFlagArg(ARG__PROJECTS__EXTERNAL_RESOURCES__NO_SRC_DEPS);
        // Same pattern as the no-dirs flag: it forces the external resources listing and project
        // inspection, and takes names only if none were given yet.
        if (projectsExternalResourcesNoSrcDeps)
        {
            projectsExternalResources = true;
            projectNames = ((doInspectProjects = true) && (projectNames != null)) ? projectNames :
                getSetArg(ARG__PROJECTS__EXTERNAL_RESOURCES__NO_SRC_DEPS);
        }
        projectsProjectSpecApplicability = getFlagArg(ARG__PROJECTS__PROJECTSPEC_APPLICABILITY);
        // The applicability listing takes names the same way: those of an earlier flag win,
        // otherwise those that follow this flag.
        if (projectsProjectSpecApplicability)
        {
            projectNames = ((doInspectProjects = true) && (projectNames != null)) ? projectNames :
                getSetArg(ARG__PROJECTS__PROJECTSPEC_APPLICABILITY);
        }

        format_json = getFlagArg(ARG__FORMAT__JSON);

        // The builder must exist before doRun, because the device listing methods write into it
        // without null checks.
        out = format_json ? new JSONOutputBuilder() : new XMLOutputBuilder();

        // Create project inspection participants
        participants = CommonProjectCorePlugin.getDefault().createHeadlessProjectInspectionParticipants();
        // The first participant that rejects the arguments stops processing, and the remaining
        // participants are not asked.
        for (AHeadlessProjectInspectionParticipant participant : participants)
        {
            if (!participant.processArguments(getArgs()))
            {
                // error
                return false;
            }
        }

        // The project-related filter flags set doInspectProjects above, so they alone are enough
        // to make the app run.
        if (doInspectProduct || doInspectPreferences ||
            doInspectDevices || doInspectDeviceDetails || doInspectProjects)
        {
            return true;
        }

        return false;
    }

    //////////////////////////////////////////////////////////////////////
    //
    //  Inspection Routines: Devices
    //
    //////////////////////////////////////////////////////////////////////

    private void listDeviceFamilies()
    {
        // Top-level array of families. Families without any matching devices are omitted by
        // generateFamilyContent.
        out.startArray("isa-families");

        for (ISAFamily isaFamily : ISAFamily.getInstances())
        {
            generateFamilyContent(isaFamily);
        }

        out.endArray();
    }

    /**
     * Writes the family with its filtered devices; families without matching
     * devices are skipped.
     * 
     * @param family
     */
    private void generateFamilyContent(ISAFamily family)
    {
        // Filtering happens before anything is written, so a family whose devices are all filtered
        // out leaves no empty element behind.
        Set<Device> devices = getFilteredListOfDevices(Device.getInstances(family));

        if (devices.isEmpty())
        {
            return;
        }

        // A LinkedHashMap keeps the attributes in insertion order, which is the order the builders
        // write them.
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put("name", family.getName());

        out.startObject("isa-family", attributes);

        // Cores are the family's filtered devices. generateDeviceContent names them, because the
        // family grouping does not identify them.
        out.startArray("cores");
        for (Device device : devices)
        {
            generateDeviceContent(device);
        }
        out.endArray();

        out.endObject();
    }

    private void listTargets()
    {
        // Top-level array of targets. Targets without matching devices are skipped, like families.
        out.startArray("targets");

        for (Target target : Target.getInstances())
        {
            generateTargetContent(target);
        }

        out.endArray();
    }

    /**
     * Writes the target with its filtered devices; targets without matching
     * devices are skipped.
     * 
     * @param target
     */
    private void generateTargetContent(Target target)
    {
        Set<Device> devices = getFilteredListOfDevices(target.getDevices());

        if (devices.isEmpty())
        {
            return;
        }

        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put("name", target.getName());
        
        // Only real targets carry a setup item with a file. Path.fromOSString turns its OS path
        // into a slash-separated Eclipse path.
        if (target.isReal())
        {
            String fileName = target.getSetupItem().fileName;
            attributes.put("file", Path.fromOSString(fileName));
        }

        out.startObject("target", attributes);

        out.startArray("cores");
        for (Device device : devices)
        {
            generateDeviceContent(device);
        }
        out.endArray();

        out.endObject();
    }

    private void generateDeviceContent(Device device)
    {
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        // In the family view a core is labelled by device name. In the target view it is labelled
        // by ISA, because the target already names the device set.
        if (devicesGroupBy_family)
        {
            attributes.put("name", device.getName());
        }
        else
        {
            attributes.put("isa", device.getISA().getName());
        }
        attributes.put("id", device.getId());

        if (devicesShowBasicDetails)
        {
            // Putting "isa" again keeps its first position when it already exists from the target
            // view, because LinkedHashMap keeps the original order on replacement. In the family
            // view it is added after the id.
            attributes.put("family", device.getISAFamily().getName());
            attributes.put("isa", device.getISA().getName());
            attributes.put("variant", device.toCommonType());
            
            // In development mode real devices also show the raw ISA of their default core, or
            // "?????" when there is no default core.
            if (Platform.inDevelopmentMode() && device.isReal())
            {
                SystemSetupReader.Cpu cpu = ((RealDevice)device).getDefaultCore();
                attributes.put("variant-raw",   ((cpu != null) ? cpu.isa : "?????"));
            }

            attributes.put("supported-endianness", device.getSupportedEndiannessTypes());
            attributes.put("default-endianness", device.getDefaultEndianness());
            attributes.put("default-toolchain", device.getDefaultToolChain());

            // Detailed cores use the multi-line form. Plain cores use CONCISE so each takes a
            // single line.
            out.startObject("core", attributes, AOutputBuilder.ObjectForm.DEFAULT);
        }
        else
        {
            out.startObject("core", attributes, AOutputBuilder.ObjectForm.CONCISE);
        }

        // Cores have no children, so each is closed right after it is opened.
        out.endObject();
    }

    /**
     * Returns the devices matching the family, variant and id filters.
     * 
     * @param devices
     * @return the matching devices, in their original order
     */
    @SuppressWarnings("deprecation")
    private Set<Device> getFilteredListOfDevices(Set<Device> devices)
    {
        // A LinkedHashSet keeps the devices in the order of the input set.
        Set<Device> devices_filtered = new LinkedHashSet<Device>();
        for (Device device : devices)
        {
            // The three filters combine with AND: a device must pass every filter that is set, and
            // an unset, null filter passes everything.
            if ((devicesFilterBy_family != null) &&
                (devicesFilterBy_family != device.getISAFamily().toCommonType()))
            {
                continue;
            }

            if ((devicesFilterBy_variant != null) &&
                (devicesFilterBy_variant != device.toCommonType()))
            {
                continue;
            }

            // String.matches needs the whole id to match, so a partial pattern needs wildcards. An
            // invalid pattern throws PatternSyntaxException.
            if ((devicesFilterBy_id != null) &&
                !device.getId().matches(devicesFilterBy_id))
            {
                continue;
            }

            devices_filtered.add(device);
        }

        return devices_filtered;
    }

    /**
     * Prints the details of the device and of each compiler supporting it.
     * 
     * @param device
     *            target device
     */
    @SuppressWarnings("deprecation")
    private void listDeviceDetails(Device device)
    {
        // Prints the device properties, then its connections when it is a real device, then one
        // compiler element per supporting tool of its ISA family. Each compiler element ends with
        // the device's default flags for that tool.
        ISA isa = device.getISA();
        ISAFamily isaFamily = device.getISAFamily();

        printLine('\t' + MessageFormat.format("<name>{0}</name>", device.getName()));
        printLine('\t' + MessageFormat.format("<isaFamily>{0}</isaFamily>", isaFamily.getName()));
        printLine('\t' + MessageFormat.format("<isa>{0}</isa>", isa.getName()));
        printLine('\t' + MessageFormat.format("<variant>{0}</variant>", device.toCommonType()));
        printLine('\t' + MessageFormat.format("<outputFormat>{0}</outputFormat>",
            device.getDefaultOutputFormat()));
        printLine('\t' + MessageFormat.format("<supportedEndianness>{0}</supportedEndianness>",
            device.getSupportedEndiannessTypes()));
        printLine('\t' + MessageFormat.format("<defaultEndianness>{0}</defaultEndianness>",
            device.getDefaultEndianness()));
        printLine('\t' + MessageFormat.format("<defaultToolChain>{0}</defaultToolChain>",
            device.getDefaultToolChain()));

        if (device.isReal())
        {
            RealDevice realDevice = (RealDevice) device;
    
            printLine('\t' + MessageFormat.format("<file>{0}</file>",
                realDevice.getSetupItem().fileName));
            
            printLine();
            printLine("\t<connections>");
            // The connections offered are those the ISA supports for this device's setup item.
            Set<SystemSetupWriter.SetupItem> supportedConnections =
                isa.getSupportedConnections(realDevice.getSetupItem());
            for (SystemSetupWriter.SetupItem connection : supportedConnections)
            {
                printLine(TAB(2) + MessageFormat.format(
                    "<connection name=\"{0}\" type=\"{1}\" file=\"{2}\"/>",
                    connection.name, connection.connectionType, connection.fileName));
            }
            printLine("\t</connections>");
        }

        printLine();
        printLine("\t<supportingCompilers>");
        Set<CodegenToolDescriptor> tools =
            CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(isaFamily, false);
        for (CodegenToolDescriptor tool : tools)
        {
            Version toolVersion = tool.getVersion();
            ICommonTypes.ToolChain toolChain = toolVersion.toolChain;
            
            // Tools of the family that this device does not support are skipped, so only compilers
            // that can target it are listed.
            if (!device.isSupportedBy(toolVersion))
            {
                continue;
            }
    
            printLine(TAB(2) + MessageFormat.format(
                "<compiler name=\"{0}\" toolChain=\"{1}\" version=\"{2}\"",
                toolVersion.toDisplayString(true),
                toolVersion.toolChain,
                toolVersion.toDisplayString(false)));
            printLine(TAB(3) + MessageFormat.format(
                "location=\"{0}\"", tool.getLocation()));
            
            // Designate tools based on which toolchain is currently being inspected
            if (toolChain == ICommonTypes.ToolChain.TI)
            {
                // TI tools are named per ISA family and version and shown relative to the bin
                // directory, for example bin/ followed by the family's linker name.
                IPath binDir = new Path("bin");
                printLine(TAB(3) + MessageFormat.format(
                    "cl=\"{0}\" lnk=\"{1}\" ar=\"{2}\" hex=\"{3}\"",
                    binDir.append(isaFamily.getBuildToolName("cl", toolVersion)),
                    binDir.append(isaFamily.getBuildToolName("lnk", toolVersion)),
                    binDir.append(isaFamily.getBuildToolName("ar", toolVersion)),
                    binDir.append(isaFamily.getBuildToolName("hex", toolVersion))));
            }
            else if (toolChain == ICommonTypes.ToolChain.TICLANG)
            {
                // TICLANG and GNU descriptors know their own commands. Each absolute command is
                // shown relative to the tool location through toRelative.
                TICLANGToolDescriptor ticlangTool = (TICLANGToolDescriptor)tool;
                printLine(TAB(3) + MessageFormat.format(
                    "clang=\"{0}\" ar=\"{1}\" hex=\"{2}\" objcopy=\"{3}\"",
                    toRelative(ticlangTool.getClangCommand(), tool.getLocation()),
                    toRelative(ticlangTool.getArCommand(), tool.getLocation()),
                    toRelative(ticlangTool.getHexCommand(), tool.getLocation()),
                    toRelative(ticlangTool.getObjcopyCommand(), tool.getLocation())));
            }
            else if (toolChain == ICommonTypes.ToolChain.GNU)
            {
                GNUToolDescriptor gnuTool = (GNUToolDescriptor)tool;
                printLine(TAB(3) + MessageFormat.format(
                    "gcc=\"{0}\" as=\"{1}\" ld=\"{2}\" ar=\"{3}\"",
                    toRelative(gnuTool.getGccCommand(), tool.getLocation()),
                    toRelative(gnuTool.getAsCommand(), tool.getLocation()),
                    toRelative(gnuTool.getLdCommand(), tool.getLocation()),
                    toRelative(gnuTool.getArCommand(), tool.getLocation())));
            }

            // A partial project context built from the device's default endianness and output
            // format and this tool's version. Every default flag, library and file query below is
            // answered for this context.
            ProjectAttributes context = ProjectAttributes.createPartial(
                device.getDefaultEndianness(), toolVersion, device.getDefaultOutputFormat());

            printLine(TAB(3) + MessageFormat.format("compilerFlags_Debug=\"{0}\"",
                device.getDefaultCompilerBuildOptions(context, "Debug")));
            printLine(TAB(3) + MessageFormat.format("compilerFlags_Release=\"{0}\"",
                device.getDefaultCompilerBuildOptions(context, "Release")));
            printLine(TAB(3) + MessageFormat.format("linkerFlags_Debug=\"{0}\"",
                device.getDefaultLinkerBuildOptions(context, "Debug")));
            printLine(TAB(3) + MessageFormat.format("linkerFlags_Release=\"{0}\"",
                device.getDefaultLinkerBuildOptions(context, "Release")));
            printLine(TAB(3) + MessageFormat.format("hexFlags_Debug=\"{0}\"",
                device.getDefaultHexBuildOptions(context, "Debug")));
            printLine(TAB(3) + MessageFormat.format("hexFlags_Release=\"{0}\"",
                device.getDefaultHexBuildOptions(context, "Release")));
            printLine(TAB(3) + MessageFormat.format("objcopyFlags_Debug=\"{0}\"",
                device.getDefaultObjcopyBuildOptions(context, "Debug")));
            printLine(TAB(3) + MessageFormat.format("objcopyFlags_Release=\"{0}\"",
                device.getDefaultObjcopyBuildOptions(context, "Release")));
            printLine(TAB(3) + MessageFormat.format("optiShareFlags_Debug=\"{0}\"",
                device.getDefaultOptiShareBuildOptions(context, "Debug")));
            printLine(TAB(3) + MessageFormat.format("optiShareFlags_Release=\"{0}\"",
                device.getDefaultOptiShareBuildOptions(context, "Release")));
            printLine(TAB(3) + MessageFormat.format("includeLocation=\"{0}\"",
                device.getIncludeLocation(context)));
            // Whether the tool supports automatic runtime library selection for this family and
            // version is passed on, so the reported library can differ between tool versions.
            printLine(TAB(3) + MessageFormat.format("runtimeLibrary=\"{0}\"",
                device.getDefaultRuntimeSupportLibrary(context,
                    ProjectCoreUtils.supportsAutoRts(isaFamily, toolVersion))));
            // A relative linker command file is anchored at the location the device reports for
            // this tool. An absolute one is printed unchanged.
            printLine(TAB(3) + MessageFormat.format("linkerScript=\"{0}\"",
                toAbsolute(device.getDefaultLinkerCommandFile(context),
                    device.getLinkerCommandFileLocation(context, tool))));
            // The "/>" here closes the compiler element opened above. Files to copy are resolved
            // against the device's include location.
            printLine(TAB(3) + MessageFormat.format("filesToCopy=\"{0}\"/>",
                toAbsolutePaths(device.getFilesToCopyDirective(context),
                        device.getIncludeLocation(context))));
            printLine();
        }
        printLine("\t</supportingCompilers>");
    }

    //////////////////////////////////////////////////////////////////////
    //
    //  Inspection Routines: Energia Platforms
    //
    //////////////////////////////////////////////////////////////////////

    private void listEnergiaPlatforms()
    {
        // Only the highest available Energia version is used. When no product is found, no
        // platform array is written at all, not even an empty one.
        EnergiaProduct energiaProduct = EnergiaProductDiscoveryManager.getEnergiaProduct(
            EnergiaProductDiscoveryManager.getHighestAvailableVersion());
        if (energiaProduct == null)
        {
            return;
        }

        out.startArray("energia-platforms");

        // The name is written out in full because the simple name Platform already refers to the
        // imported Eclipse runtime class.
        for (com.ti.ccstudio.energia.core.internal.product.Platform platform : energiaProduct.getPlatforms())
        {
            generateEnergiaPlatformContent(platform);
        }

        out.endArray();
    }

    /**
     * Writes the platform with its physical boards; platforms without boards
     * are skipped.
     * 
     * @param platform
     */
    private void generateEnergiaPlatformContent(com.ti.ccstudio.energia.core.internal.product.Platform platform)
    {
        // Only physical boards count, so a platform without any is left out entirely.
        Set<Board> boards = platform.getPhysicalBoards();
        if (boards.isEmpty())
        {
            return;
        }

        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put("name", platform.name);

        out.startObject("platform", attributes);

        out.startArray("boards");
        for (Board board : boards)
        {
            generateEnergiaBoardContent(board);
        }
        out.endArray();

        out.endObject();
    }

    private void listEnergiaBoards()
    {
        EnergiaProduct energiaProduct = EnergiaProductDiscoveryManager.getEnergiaProduct(
            EnergiaProductDiscoveryManager.getHighestAvailableVersion());
        if (energiaProduct == null)
        {
            return;
        }

        out.startArray("energia-boards");

        // Unlike the platform view, this lists the product's boards directly without asking
        // whether they are physical.
        for (Board board : energiaProduct.getBoards())
        {
            generateEnergiaBoardContent(board);
        }

        out.endArray();
    }

    private void generateEnergiaBoardContent(Board board)
    {
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put("name", board.name);
        attributes.put("id", board.id);

        if (devicesShowBasicDetails)
        {
            // With basic details, the board shows its variant directory, its device id and the
            // file name of its default connection.
            attributes.put("file", Path.fromOSString(board.getVariantDirectory().getAbsolutePath()));
    
            attributes.put("device-id", board.device.getId());
            SystemSetupWriter.SetupItem connection = board.getDefaultConnection();
            // Only the last segment of the connection file path is shown. "?????" marks a board
            // without a default connection.
            attributes.put("connection", ((connection != null) ? Path.fromOSString(connection.fileName).lastSegment() : "?????"));

            // The board form follows the same rule as cores: detailed boards use multiple lines,
            // plain boards a single line.
            out.startObject("board", attributes, AOutputBuilder.ObjectForm.DEFAULT);
        }
        else
        {
            out.startObject("board", attributes, AOutputBuilder.ObjectForm.CONCISE);
        }

        out.endObject();
    }
    
    //////////////////////////////////////////////////////////////////////
    //
    //  Inspection Routines: Projects
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Returns a set of projects to be inspected. If <code>projectNames</code>
     * is not null and not empty, then the resulting set will include the
     * named projects that exist and are open in the workspace. Otherwise, the
     * resulting set will include any open projects in the workspace.
     * <p>
     * A warning is printed for every named project that is not found and for
     * every considered project that is closed.
     * 
     * @param projectNames
     *            the set of project names to get, or null to get all open
     *            projects in the workspace
     * 
     * @return a set of projects that are open in the workspace
     * 
     * @see #inspectProject(IProject)
     */
    private Set<IProject> getProjectsToInspect(Set<String> projectNames)
    {
        // A LinkedHashSet keeps the order of the names or of the workspace, and a project named
        // twice is inspected once.
        Set<IProject> projects = new LinkedHashSet<IProject>();

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot workspaceRoot = workspace.getRoot();

        if (projectNames == null || projectNames.isEmpty())
        {
            for (IProject project : workspaceRoot.getProjects())
            {
                if (project.isOpen() == false)
                {
                    printWarning(NLS.bind(UtilAppsMessages.msg_projectClosed, project.getName()));
                }
                else
                {
                    projects.add(project);
                }
            }

            return projects;
        }

        for (String projectName : projectNames)
        {
            IResource resource = workspaceRoot.findMember(projectName);
            // findMember takes a path, so a name that resolves to a folder or file rather than a
            // project falls through to the not-found warning.
            if ((resource != null) && (resource instanceof IProject))
            {
                IProject project = (IProject) resource;
                if (project.isOpen() == false)
                {
                    printWarning(NLS.bind(UtilAppsMessages.msg_projectClosed, project.getName()));
                }
                else
                {
                    projects.add(project);
                }

                // A closed project was found, so it skips the not-found warning below.
                continue;
            }

            printWarning(NLS.bind(UtilAppsMessages.msg_projectNotFound, projectName));
        }

        return projects;
    }

    /**
     * Inspects the given project.
     * 
     * @param project
     *            the project to inspect
     * 
     * @exception CoreException
     * 
     * @see #listProjectReferences(IProject)
     * @see #listProjectSettings(IProject)
     * @see #listProjectResources(IProject)
     * @see #listExternalResourceDependencies(IProject)
     * @see #listProjectVariables(IProject)
     * @see #listMarkers(List)
     */
    private void inspectProject(IProject project) throws CoreException
    {
        // Refresh the whole project tree before inspecting it
        project.refreshLocal(IResource.DEPTH_INFINITE, null);

        // The refresh above happens even for projects that are then skipped here without any
        // message.
        if (!ProjectCoreUtils.isCCSProject(project))
        {
            return;
        }

        // Without managed build info the project cannot be read, so an error is printed and
        // nothing else about it is shown.
        IManagedBuildInfo bi = CTIProjectCoreUtils.getBuildInfo(project);
        if (bi == null)
        {
            printError(NLS.bind(ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()));
            return;
        }

        // Waits up to 300000 ms, which is five minutes, for the project to finish loading before
        // giving up with the same error.
        if (!ProjectStateMonitor.INSTANCE.ensureIsLoaded(project, 300000L))
        {
            printError(NLS.bind(ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()));
            return;
        }

        // The core model is updated before any settings are read, so the listings below reflect
        // the loaded project.
        ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project);

        {
            // Header line with name and location, optionally followed by its recorded original
            // name and origin.
            String nameAndPath = NLS.bind(UtilAppsMessages.lbl_project, project.getName(), project.getLocation());

            StringBuilder additionalInfo = new StringBuilder();
            String originalName = CCSProjectSettings.getOriginalName(project);
            if (originalName != null)
            {
                additionalInfo
                    .append(MessageFormat.format("originalName:\"{0}\", ", originalName));
            }

            String origin = CCSProjectSettings.getOrigin(project);
            if (origin != null)
            {
                additionalInfo
                .append(MessageFormat.format("origin:\"{0}\", ", origin));
            }

            // Strips the separator after the last entry. For example, original name A and origin B
            // give ' [originalName:"A", origin:"B"]' after the name and path.
            if (additionalInfo.length() > 0)
            {
                if (additionalInfo.toString().endsWith(", "))
                {
                    additionalInfo.setLength(additionalInfo.length() - 2);
                }
                nameAndPath += MessageFormat.format(" [{0}]", additionalInfo);
            }

            printLine(nameAndPath);
            printLine();
        }

        {
            // Set by any requested filter section. When it stays false the full report below is
            // printed instead.
            boolean isFiltered = false;

            if (projectsExternalResources)
            {
                printLine('\t' + UtilAppsMessages.lbl_externalResourceDependencies
                    + listExternalResourceDependencies(project));
                isFiltered = true;
            }

            if (projectsProjectSpecApplicability)
            {
                printLine('\t' + UtilAppsMessages.lbl_projectSpecApplicability
                        + listProjectSpecApplicability(project));
                isFiltered = true;
            }

            if (projectsListErrors || projectsListProblems)
            {
                List<IMarker> errors = ProjectCoreUtils.findProblemMarkers(project, IMarker.SEVERITY_ERROR);
                printLine('\t' + NLS.bind(UtilAppsMessages.lbl_errorSummary, errors.size())
                    + listMarkers(errors));

                // Warnings are only gathered for the problems flag, and the errors flag alone
                // lists errors only.
                if (projectsListProblems) // else no need to list warnings
                {
                    List<IMarker> warnings = ProjectCoreUtils.findProblemMarkers(project, IMarker.SEVERITY_WARNING);
                    printLine('\t' + NLS.bind(UtilAppsMessages.lbl_warningSummary, warnings.size())
                        + listMarkers(warnings));
                }

                isFiltered = true;
            }

            if (projectsListVariables)
            {
                printLine('\t' + UtilAppsMessages.lbl_variables + listProjectVariables(project));
                isFiltered = true;
            }

            // Full report order: references, settings, resources, external dependencies,
            // variables, applicability, errors, warnings. Note that the full report also runs the
            // preprocessing done by the external dependency listing.
            if (!isFiltered)
            {
                printLine('\t'
                    + NLS.bind(UtilAppsMessages.lbl_references, listProjectReferences(project)));
                printLine('\t' + UtilAppsMessages.lbl_settings + listProjectSettings(project));
                printLine('\t' + UtilAppsMessages.lbl_resources + listProjectResources(project));
                printLine('\t' + UtilAppsMessages.lbl_externalResourceDependencies
                    + listExternalResourceDependencies(project));
                printLine('\t' + UtilAppsMessages.lbl_variables + listProjectVariables(project));
                printLine('\t' + UtilAppsMessages.lbl_projectSpecApplicability
                        + listProjectSpecApplicability(project));

                {
                    List<IMarker> errors = ProjectCoreUtils.findProblemMarkers(project, IMarker.SEVERITY_ERROR);
                    printLine('\t' + NLS.bind(UtilAppsMessages.lbl_errorSummary, errors.size())
                        + listMarkers(errors));
                }

                {
                    List<IMarker> warnings = ProjectCoreUtils.findProblemMarkers(project, IMarker.SEVERITY_WARNING);
                    printLine('\t' + NLS.bind(UtilAppsMessages.lbl_warningSummary, warnings.size())
                        + listMarkers(warnings));
                }
            }
        }

        printLine();
    }

    /**
     * Returns the comma-separated names of the referenced projects.
     * 
     * @param project
     * 
     * @exception CoreException
     */
    private static String listProjectReferences(IProject project) throws CoreException
    {
        // Names are joined with ", " and the final separator is cut, so projects A and B give "A,
        // B". No references gives the none token.
        StringBuilder sb = new StringBuilder();
        for (IProject referencedProject : project.getReferencedProjects())
        {
            sb.append(referencedProject.getName() + ", ");
        }

        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - 2); // remove last comma
        }
        else
        {
            sb.append(UtilAppsMessages.tok_none);
        }

        return sb.toString();
    }

    /**
     * Returns the settings of every build configuration of the project.
     * 
     * @param project
     * 
     * @exception CoreException
     */
    private String listProjectSettings(IProject project) throws CoreException
    {
        StringBuilder sb = new StringBuilder();
        // Each configuration gets a block of labelled lines, two and three TAB levels deep. The
        // active configuration is tagged " [active]" by comparing object identity.
        for (IConfiguration configuration : CTIProjectCoreUtils.getManagedProject(project).getConfigurations())
        {
            CCSConfigurationSettings settings = new CCSConfigurationSettings(configuration);
            // The device can be unknown, in which case the device and variant lines print the
            // unresolved token instead of its name and family.
            Device device = Device.getInstance(settings.getDeviceId());

            // Per-configuration settings
            sb.append('\n' + TAB(2)
                + NLS.bind(
                    UtilAppsMessages.lbl_configuration,
                    configuration.getName() +
                        ((configuration == CTIProjectCoreUtils.getActiveBuildConfiguration(project))
                            ? " [active]" : "")
                    ));
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_buildArtifact
                + configuration.getArtifactName() + '.' + configuration.getArtifactExtension());
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_outputType + settings.getOutputType());
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_device + settings.getDeviceId() +
                MessageFormat.format(" [{0}]", (device != null) ? device.getName() : UtilAppsMessages.tok_unresolved));
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_variant + ((device != null) ? device.toCommonType() +
                MessageFormat.format(" [{0}]", device.getISAFamily()) : UtilAppsMessages.tok_unresolved));
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_endianness + settings.getEndianness());
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_toolVersion
                + settings.getCodegenToolVersion().toDisplayString(true));
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_outputFormat
                + settings.getOutputFormat());
            sb
                .append('\n' + TAB(3) + UtilAppsMessages.tok_cmdFile
                    + settings.getLinkerCommandFile());
            sb.append('\n' + TAB(3) + UtilAppsMessages.tok_rtsLibrary
                + settings.getRuntimeSupportLibrary());
            sb.append('\n' + TAB(3)
                + UtilAppsMessages.tok_references + listConfigurationReferences(configuration));
            sb.append('\n' + TAB(3)
                + UtilAppsMessages.tok_preBuildStep + listBuildStep(configuration, true));
            sb.append('\n' + TAB(3)
                + UtilAppsMessages.tok_postBuildStep + listBuildStep(configuration, false));
            // The user-defined build variables of this configuration's description, listed four
            // TABs deep.
            sb.append('\n' + TAB(3)
                + UtilAppsMessages.tok_buildVariables + listBuildVariables(
                    CCorePlugin.getUserVarSupplier().getMacros(
                        ManagedBuildManager.getDescriptionForConfiguration(configuration)),
                    TAB(4)));
            sb.append('\n' + TAB(3)
                + UtilAppsMessages.tok_buildSettings + listBuildSettings(configuration));
            sb.append("\n");
        }

        // Only empty when the project has no configurations.
        if (sb.length() == 0)
        {
            sb.append(UtilAppsMessages.tok_none);
        }

        return sb.toString();
    }

    /**
     * Returns the sorted buildable files of the project; linked files also
     * show their location.
     * 
     * @param project
     * 
     * @exception CoreException
     */
    private static String listProjectResources(IProject project) throws CoreException
    {
        final Set<IFile> files = new HashSet<IFile>();
        // Files are kept only when buildable. Folders are descended into only when buildable, so
        // files inside a non-buildable folder are never seen.
        project.accept(new IResourceVisitor()
        {
            @Override
            public boolean visit(IResource resource) throws CoreException
            {
                if (resource.getType() == IResource.FILE) // file
                {
                    if (!CTIProjectCoreUtils.isBuildableFile((IFile) resource))
                    {
                        return false;
                    }

                    files.add((IFile) resource);
                    // Files have no children, so returning false after the check loses nothing.
                    return false;
                }

                return CTIProjectCoreUtils.isBuildableResource(resource); // directory
            }
        });

        List<IFile> files_sorted = new LinkedList<IFile>(files);
        // Sorted case-sensitively by project-relative path, because the files were collected in a
        // HashSet with no order.
        Collections.sort(files_sorted, new Comparator<IFile>()
        {
            @Override
            public int compare(IFile o1, IFile o2)
            {
                return o1.getProjectRelativePath().toString()
                    .compareTo(o2.getProjectRelativePath().toString());
            }
        });

        // List the files in sorted order
        StringBuilder sb = new StringBuilder();
        for (IFile file : files_sorted)
        {
            StringBuilder line = new StringBuilder(file.getProjectRelativePath().toString());

            // A file that is linked itself or lies under a linked folder also shows its filesystem
            // location, or the unresolved token when it has none.
            if (file.isLinked(IResource.CHECK_ANCESTORS))
            {
                IPath location = file.getLocation();
                line.append(MessageFormat.format(" [{0}]",
                    (location != null) ? location : UtilAppsMessages.tok_unresolved));
            }

            sb.append('\n' + TAB(2) + line.toString());
        }

        if (sb.length() == 0)
        {
            sb.append(UtilAppsMessages.tok_none);
        }
        else
        {
            // A trailing newline is only added after a real listing, so the none token stays on
            // the label's line.
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the sorted build variables of every build configuration.
     * 
     * @param project
     * 
     * @exception CoreException
     */
    private String listProjectVariables(IProject project) throws CoreException
    {
        StringBuilder sb = new StringBuilder();

        for (IConfiguration configuration : CTIProjectCoreUtils.getManagedProject(project)
            .getConfigurations())
        {
            sb.append('\n' + TAB(2) +
                MessageFormat.format(UtilAppsMessages.lbl_configuration,
                configuration.getName() +
                ((configuration == CTIProjectCoreUtils.getActiveBuildConfiguration(project)) ?
                " [active]" : "")));

            // Gets every build macro visible in the configuration context, not only user-defined
            // ones.
            ICdtVariable[] variables = ManagedBuildManager.getBuildMacroProvider().getVariables(
                    IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration, true);
            List<ICdtVariable> variableList = new LinkedList<ICdtVariable>(Arrays.asList(variables));
            // Sorted by name ignoring case, so "abc" and "ABC" sort together.
            Collections.sort(variableList, new Comparator<ICdtVariable>()
            {
                @Override
                public int compare(ICdtVariable o1, ICdtVariable o2)
                {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            for (ICdtVariable var : variableList)
            {
                // Single values print as name = value and list values in Arrays.toString form. Any
                // other value type is silently left out.
                switch (var.getValueType())
                {
                    case ICdtVariable.VALUE_TEXT:
                    case ICdtVariable.VALUE_PATH_FILE:
                    case ICdtVariable.VALUE_PATH_DIR:
                    case ICdtVariable.VALUE_PATH_ANY:
                        sb.append('\n' + TAB(3) + var.getName() + " = " + var.getStringValue());
                        break;
                    case ICdtVariable.VALUE_TEXT_LIST:
                    case ICdtVariable.VALUE_PATH_FILE_LIST:
                    case ICdtVariable.VALUE_PATH_DIR_LIST:
                    case ICdtVariable.VALUE_PATH_ANY_LIST:
                        sb.append('\n' + TAB(3)
                            + var.getName() + " = " + Arrays.toString(var.getStringListValue()));
                        break;
                }
            }

            sb.append("\n");
        }

        return sb.toString();
    }

    private String listMarkers(List<IMarker> markers)
    {
        StringBuilder sb = new StringBuilder();
        for (IMarker m : markers)
        {
            // Each marker is summarised by the same routine the build app uses, two TABs deep. An
            // empty list still yields a single newline.
            sb.append('\n' + TAB(2) + ProjectBuildApp.composeMarkerSummary(m));
        }

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Returns the resources outside the product directory and the workspace
     * that the project depends on: per configuration the compiler, products,
     * build flag paths, source lookup paths and preprocessor dependencies,
     * followed by the copied and linked resources.
     * 
     * @param project
     * 
     * @exception CoreException
     */
    @SuppressWarnings("unchecked")
    private String listExternalResourceDependencies(IProject project) throws CoreException
    {
        StringBuilder sb = new StringBuilder();

        // The ISA family may be null. The effective compiler is then never looked up and reported
        // as not available.
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(project);

        // Preprocessing jobs of the current configuration. It is drained completely before the
        // next configuration is examined, so jobs never span configurations.
        Queue<Job> preprocessorJobQueue = new LinkedList<Job>();
        {
            // File-to-dependencies cache shared by all configurations, synchronized because the
            // jobs write to it from other threads. A file preprocessed in one configuration is
            // reused in later ones unless it has per-file settings.
            final Map<IFile, Set<IPath>> sourceDependenciesCache =
                Collections.synchronizedMap(new HashMap<IFile, Set<IPath>>());
            for (IConfiguration configuration : CTIProjectCoreUtils.getManagedProject(project)
                .getConfigurations())
            {
                final CCSConfigurationSettings settings = new CCSConfigurationSettings(configuration);
                sb.append('\n' + TAB(2) +
                    MessageFormat.format(UtilAppsMessages.lbl_configuration,
                    configuration.getName() +
                    ((configuration == CTIProjectCoreUtils.getActiveBuildConfiguration(project)) ?
                    " [active]" : "")));

                // <buildComponents>
                {
                    sb.append('\n' + TAB(3) + UtilAppsMessages.lbl_compiler);
                    // The version recorded in the configuration and the one actually resolved may
                    // differ, so both are shown.
                    Version specifiedVersion =
                        ProjectCoreUtils.getCodegenVersion(configuration, false);
                    Version effectiveVersion =
                        ProjectCoreUtils.getCodegenVersion(configuration, true, true);
                    // Stays "<not available>" when no discovered tool matches the effective
                    // version, or when that tool does not support this configuration's build
                    // settings.
                    String effectiveToolVersion = "<not available>";
                    CodegenToolDescriptor effectiveTool = (isaFamily != null) ?
                        CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily,
                            effectiveVersion) : null;
                    if (effectiveTool != null)
                    {
                        if (ProjectCoreUtils.supportsBuildSettings(isaFamily,
                            effectiveTool.getVersion(), configuration))
                        {
                            effectiveToolVersion =
                                effectiveTool.getVersion().toDisplayString(true) +
                                    MessageFormat.format(" [{0}]", effectiveTool.getLocation()
                                        .toString());
                        }
                    }
                    sb.append('\n' + TAB(4) + "specified version: "
                        + specifiedVersion.toDisplayString(true));
                    sb.append('\n' + TAB(4)
                        + "effective version: " + effectiveToolVersion);
                    sb.append("\n");
                }
                // </buildComponents>
                // <products>
                {
                    sb.append('\n' + TAB(3) + UtilAppsMessages.lbl_products);
                    boolean anyProductsListed = false;
                    Set<ProductReference> specifiedProducts =
                        CTIProjectCoreUtils.getProducts(configuration);
                    if (!specifiedProducts.isEmpty())
                    {
                        for (ProductReference specifiedProduct : specifiedProducts)
                        {
                            String productName = "<not available>";
                            String effectiveProductVersion = "<not available>";
                            IProductType specifiedProductType = specifiedProduct.getType();
                            if (specifiedProductType != null)
                            {
                                productName = specifiedProductType.getName();
                                // A product type that cannot be resolved shows "<not available>"
                                // for both name and effective version. A type found with no
                                // matching installed product shows it only for the effective
                                // version.
                                IProduct effectiveProduct =
                                    ProductDiscoveryManager.INSTANCE.getProduct(specifiedProductType,
                                        specifiedProduct.version);
                                if (effectiveProduct != null)
                                {
                                    effectiveProductVersion =
                                        effectiveProduct.getVersion().toDisplayString() +
                                            MessageFormat.format(" [{0}]", effectiveProduct
                                                .getLocation().toString());
                                }
                            }
                            sb.append('\n' + TAB(4) + "product: " + specifiedProduct.typeId
                                + MessageFormat.format(" [{0}]", productName));
                            sb.append('\n' + TAB(4) + "specified version: "
                                + specifiedProduct.version.toDisplayString());
                            sb.append('\n' + TAB(4)
                                + "effective version: " + effectiveProductVersion);
                            sb.append("\n");
                        }
                        anyProductsListed = true;
                    }
                    // <!-- Allow participants to make their own listings of customized products -->
                    for (AHeadlessProjectInspectionParticipant participant : participants)
                    {
                        if (participant.listProducts(configuration, sb))
                        {
                            anyProductsListed = true;
                        }
                    }
                    if (!anyProductsListed)
                    {
                        sb.append(' ' + UtilAppsMessages.tok_none);
                    }
                }
                // </products>
                // <buildFlags>
                {
                    // Absolute external paths named by file or directory options of the enabled
                    // tools. A set merges a path named by several options.
                    final Set<IPath> paths = new HashSet<IPath>();
                    for (ITool tool : configuration.getTools())
                    {
                        if (!CTIProjectCoreUtils.isToolEnabled(tool))
                        {
                            continue;
                        }

                        // The linker is recognised by the id of the root of its superclass chain,
                        // so tools derived from the base linker also count.
                        final boolean isLinkerTool = "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(
                            CTIProjectCoreUtils.getRootSuperClass(tool).getId());

                        try
                        {
                            for (IOption option : tool.getOptions())
                            {
                                // Only options held by the tool itself that browse for a directory
                                // or file are examined. Other option types cannot name a path.
                                if ((option.getOptionHolder() != tool) ||
                                    ((option.getBrowseType() != IOption.BROWSE_DIR) &&
                                     (option.getBrowseType() != IOption.BROWSE_FILE)))
                                {
                                    continue;
                                }

                                if (option.getBasicValueType() == IOption.STRING)
                                {
                                    // Build macros are expanded before the value becomes a path,
                                    // so variable-based settings are checked at their real
                                    // location.
                                    IPath pathValue =
                                        XTIPath.fromOSString(CTIProjectCoreUtils.expandMacros(
                                            (String) option.getValue(), option, tool));

                                    if (doIncludeExternalDependency(pathValue, project))
                                    {
                                        paths.add(pathValue);
                                    }
                                }
                                else if (option.getBasicValueType() == IOption.STRING_LIST)
                                {
                                    Set<IPath> searchPath = null;
                                    // For the linker's library option, the search path entries are
                                    // expanded first so that relative library names can be
                                    // located.
                                    if (isLinkerTool &&
                                        (option == ProjectCoreUtils.getLibraryOption(tool)))
                                    {
                                        IOption optSearchPath =
                                            ProjectCoreUtils.getSearchPathOption(tool);
                                        if (optSearchPath != null)
                                        {
                                            searchPath = new LinkedHashSet<IPath>();
                                            for (String entry :
                                                    (List<String>) optSearchPath.getValue())
                                            {
                                                searchPath.add(
                                                    XTIPath.fromOSString(
                                                        CTIProjectCoreUtils.expandMacros(entry, optSearchPath, tool)));
                                            }
                                        }
                                    }

                                    for (String entry : (List<String>) option.getValue())
                                    {
                                        IPath pathValue =
                                            XTIPath.fromOSString(CTIProjectCoreUtils.expandMacros(entry, option, tool));

                                        // A relative entry is tried against each search path
                                        // directory in order, and the first existing match wins.
                                        // If none exists it stays relative and
                                        // doIncludeExternalDependency rejects it.
                                        if (!pathValue.isAbsolute() && (searchPath != null))
                                        {
                                            for (IPath location : searchPath)
                                            {
                                                IPath testLocation = location.append(pathValue);
                                                if (testLocation.toFile().exists())
                                                {
                                                    pathValue = testLocation;
                                                    break;
                                                }
                                            }
                                        }

                                        if (doIncludeExternalDependency(pathValue, project))
                                        {
                                            paths.add(pathValue);
                                        }
                                    }
                                }
                            }
                        }
                        catch (BuildException bx)
                        {
                            // The error is printed at once, ahead of the returned listing, and the
                            // remaining options of this tool are skipped.
                            printLine(bx.getMessage());
                        }
                    }

                    List<IPath> paths_sorted = new LinkedList<IPath>(paths);
                    Collections.sort(paths_sorted, new Comparator<IPath>()
                    {
                        @Override
                        public int compare(IPath o1, IPath o2)
                        {
                            return o1.toString().compareTo(o2.toString());
                        }
                    });

                    sb.append('\n' + TAB(3)
                        + UtilAppsMessages.lbl_buildFlags);
                    if (!paths_sorted.isEmpty())
                    {
                        for (IPath path : paths_sorted)
                        {
                            sb.append('\n' + TAB(4) + path.toString());
                        }
                    }
                    else
                    {
                        sb.append(' ' + UtilAppsMessages.tok_none);
                    }

                    sb.append("\n");
                }
                // </buildFlags>
                // <sourceLookupPath>
                {
                    Set<IPath> sourceLookupPaths = new HashSet<IPath>();
                    // Source lookup locations are filtered with the same external-location rule as
                    // the build flags.
                    for (IPath location : ProjectCoreUtils.getSourceLookupPath(configuration))
                    {
                        if (doIncludeExternalDependency(location, project))
                        {
                            sourceLookupPaths.add(location);
                        }
                    }

                    List<IPath> paths_sorted = new LinkedList<IPath>(sourceLookupPaths);
                    Collections.sort(paths_sorted, new Comparator<IPath>()
                    {
                        @Override
                        public int compare(IPath o1, IPath o2)
                        {
                            return o1.toString().compareTo(o2.toString());
                        }
                    });

                    sb.append('\n' + TAB(3)
                        + UtilAppsMessages.lbl_sourceLookupPath);
                    if (!paths_sorted.isEmpty())
                    {
                        for (IPath path : paths_sorted)
                        {
                            sb.append('\n' + TAB(4) + path.toString());
                        }
                    }
                    else
                    {
                        sb.append(' ' + UtilAppsMessages.tok_none);
                    }

                    sb.append("\n");
                }
                // </sourceLookupPath>
                // <sourceDependencies>
                {
                    // With the no-source-dependencies flag, this whole part is skipped, including
                    // its heading, and no compiler is started.
                    if (!projectsExternalResourcesNoSrcDeps)
                    {
                        final ITool compilerTool =
                            CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
                        // A toolchain without a compiler tool gets no source dependency heading.
                        if (compilerTool != null)
                        {
                            final Set<IPath> paths =
                                Collections.synchronizedSet(new HashSet<IPath>());

                            // create working directory
                            final File workingDir =
                                CTIProjectCoreUtils.getBuildDirectory(configuration).toFile();
                            // The compiler is run inside the build directory, so it is created
                            // first if it does not exist.
                            if (!workingDir.exists())
                            {
                                workingDir.mkdirs();
                            }

                            // find all source dependencies
                            project.accept(new IResourceVisitor()
                            {
                                @Override
                                public boolean visit(IResource resource) throws CoreException
                                {
                                    // Generated and excluded resources are pruned together with
                                    // everything below them.
                                    if (CTIProjectCoreUtils.isGeneratedResource(resource) ||
                                        CTIProjectCoreUtils.isExcludedFromBuild(resource))
                                    {
                                        return false;
                                    }

                                    if (resource.getType() != IResource.FILE)
                                    {
                                        return true; // directory
                                    }

                                    // Only extensions the compiler builds are preprocessed, and
                                    // .opt files are skipped even though they match.
                                    if (!compilerTool.buildsFileType(resource.getFileExtension()))
                                    {
                                        return false;
                                    }

                                    if ("opt".equals(resource.getFileExtension()))
                                    {
                                        return false; // skip .opt files
                                    }

                                    final IFile sourceFile = (IFile) resource;
                                    final Set<IPath> cachedDependencies =
                                        sourceDependenciesCache.get(sourceFile);

                                    // A file with its own resource info in this configuration may
                                    // have its own flags, so the shared cache is neither read nor
                                    // updated for it.
                                    boolean ignoreCachedDependencies =
                                        (configuration.getResourceInfo(
                                            sourceFile.getProjectRelativePath(), true) != null);

                                    if ((cachedDependencies != null) && !ignoreCachedDependencies)
                                    {
                                        // found it!
                                        paths.addAll(cachedDependencies);
                                        return false;
                                    }

                                    // start processing on new job
                                    if ((cachedDependencies == null) && !ignoreCachedDependencies)
                                    {
                                        // placeholder entry until the job has finished
                                        sourceDependenciesCache.put(
                                            sourceFile, new HashSet<IPath>());
                                    }

                                    // Each source file is preprocessed in its own scheduled Job,
                                    // which adds its findings to the shared synchronized set and
                                    // the cache.
                                    Job j = new Job("")
                                    {
                                        @Override
                                        protected IStatus run(IProgressMonitor monitor)
                                        {
                                            try
                                            {
                                                // The .d file lives under ../.inspect relative to
                                                // the build directory and mirrors the source path.
                                                // For example, src/main.c gives
                                                // ../.inspect/src/main.d.
                                                final IPath dFilePath =
                                                    Path.fromOSString("../.inspect")
                                                        .append(sourceFile.getProjectRelativePath())
                                                        .removeFileExtension().addFileExtension("d");
                                                File dFile = new File(
                                                    workingDir
                                                        , dFilePath.toString()).getCanonicalFile();
                                                dFile.getParentFile().mkdirs();
                                                // Any old .d file is deleted, so a failed compiler
                                                // run leaves no file. Reading it then fails and is
                                                // logged rather than returning old results.
                                                dFile.delete();

                                                List<String> additionalFlags = new LinkedList<String>();

                                                // The TI toolchain writes the dependency file with
                                                // -ppd. Other toolchains use the gcc-style -MM -MF
                                                // pair.
                                                if (ProjectCoreUtils.isUsingTIToolChain(configuration))
                                                {
                                                    additionalFlags.add(
                                                        "-ppd\"" + dFilePath + '"');
                                                }
                                                else
                                                {
                                                    additionalFlags.add(
                                                        "-MM -MF\"" + dFilePath + '"');
                                                }

                                                Set<IPath> sourceLookupPath =
                                                    settings.getProductSourceLookupPath();
                                                // Only absolute product lookup locations that are
                                                // existing directories become include flags.
                                                for (IPath location : sourceLookupPath)
                                                {
                                                    if (location.isAbsolute() &&
                                                        location.toFile().isDirectory())
                                                    {
                                                        additionalFlags.add(
                                                            "-I\"" + location + '"');
                                                    }
                                                }

                                                Set<String> implicitFlags =
                                                    settings.getImplicitCompilerFlags();
                                                for (String implicitFlag : implicitFlags)
                                                {
                                                    additionalFlags.add(implicitFlag);
                                                }

                                                String commandLine =
                                                    ProjectCoreUtils.getCompilerToolCommandLine(
                                                        sourceFile,
                                                        additionalFlags.toArray(
                                                            new String[additionalFlags.size()]),
                                                        configuration,
                                                        true,
                                                        false);
                                                // A null command line means there is nothing to run
                                                // for this file, and it contributes no dependencies.
                                                if (commandLine != null)
                                                {
                                                    String[] command =
                                                        ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);
                                                    Process proc =
                                                        Runtime.getRuntime().exec(
                                                            command, null, workingDir);

                                                    // Both output streams are drained on their own
                                                    // threads, so the process cannot block on a full
                                                    // pipe. Both readers are joined after it exits so
                                                    // their text is complete.
                                                    CTIProjectCoreUtils.StreamReader sr_out =
                                                        new CTIProjectCoreUtils.StreamReader(proc.getInputStream());
                                                    CTIProjectCoreUtils.StreamReader sr_err =
                                                        new CTIProjectCoreUtils.StreamReader(proc.getErrorStream());
                                                    try
                                                    {
                                                        sr_out.start();
                                                        sr_err.start();
                                                        proc.waitFor();
                                                        sr_out.join();
                                                        sr_err.join();
                                                    }
                                                    catch (InterruptedException x)
                                                    {
                                                        // ignore
                                                    }

                                                    String errorMessage = sr_err.getResult();
                                                    // Compiler error output is logged but does not stop
                                                    // the .d file from being read.
                                                    if (errorMessage.length() > 0)
                                                    {
                                                        AppsPlugin.log(errorMessage, null);
                                                    }

                                                    BufferedReader in = null;
                                                    try
                                                    {
                                                        in = new BufferedReader(new FileReader(
                                                            dFile));

                                                        Set<IPath> resourceDependencies =
                                                            new HashSet<IPath>();
                                                        // Parses make-style dependency rules. Text up to the
                                                        // first ": " is the target, and a line ending in "
                                                        // \" continues on the next line.
                                                        boolean continueFromPreviousLine = false;
                                                        String line = in.readLine();
                                                        while (line != null)
                                                        {
                                                            if (!continueFromPreviousLine)
                                                            {
                                                                String[] tokens = line.split(": ", 2);
                                                                // Outside a continuation, a line without ": " is not
                                                                // a rule and is skipped.
                                                                if (tokens.length < 2)
                                                                {
                                                                    line = in.readLine();
                                                                    continue;
                                                                }
                                                                line = tokens[1];
                                                            }

                                                            if (line.endsWith(" \\"))
                                                            {
                                                                line =
                                                                    line.substring(
                                                                        0, line.length() - 2);
                                                                continueFromPreviousLine = true;
                                                            }
                                                            else
                                                            {
                                                                continueFromPreviousLine = false;
                                                            }

                                                            // Each remaining line, trimmed, is taken as one
                                                            // path. For "main.obj: ../main.c \" the path
                                                            // "../main.c" is relative and rejected, while an
                                                            // absolute header on the next line outside the
                                                            // workspace and product directory is kept.
                                                            IPath dependencyPath =
                                                                Path.fromOSString(line.trim());
                                                            if (doIncludeExternalDependency(dependencyPath, project))
                                                            {
                                                                resourceDependencies.add(dependencyPath);
                                                            }

                                                            line = in.readLine();
                                                        }

                                                        // Only files without per-file settings store their
                                                        // result, replacing the placeholder put in place
                                                        // before the job.
                                                        if (!ignoreCachedDependencies)
                                                        {
                                                            sourceDependenciesCache.put(
                                                                sourceFile, resourceDependencies);
                                                        }
                                                        paths.addAll(resourceDependencies);
                                                    }
                                                    catch (Exception x)
                                                    {
                                                        AppsPlugin.log(x);
                                                    }
                                                    finally
                                                    {
                                                        if (in != null)
                                                        {
                                                            in.close();
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception x)
                                            {
                                                AppsPlugin.log(x);
                                            }

                                            // The job always reports OK. Failures only appear in
                                            // the log and as missing dependencies.
                                            return Status.OK_STATUS;
                                        }
                                    };

                                    j.schedule();

                                    preprocessorJobQueue.add(j);
                                    // The file's dependencies are collected by the job, and files
                                    // have no children to visit.
                                    return false; // the job collects the dependencies
                                }
                            });

                            // wait for jobs to complete
                            while (!preprocessorJobQueue.isEmpty())
                            {
                                try
                                {
                                    // remove() takes the job off the queue before joining, so an
                                    // interrupted wait moves on to the next job instead of waiting
                                    // again.
                                    preprocessorJobQueue.remove().join();
                                }
                                catch (InterruptedException e)
                                {
                                    // ignore
                                }
                            }

                            // Dependencies from all jobs are sorted by path string after every job
                            // has finished.
                            List<IPath> paths_sorted = new LinkedList<IPath>(paths);
                            Collections.sort(paths_sorted, new Comparator<IPath>()
                            {
                                @Override
                                public int compare(IPath o1, IPath o2)
                                {
                                    return o1.toString().compareTo(o2.toString());
                                }
                            });

                            sb.append('\n' + TAB(3)
                                + UtilAppsMessages.lbl_sourceDependencies);
                            if (!paths_sorted.isEmpty())
                            {
                                for (IPath path : paths_sorted)
                                {
                                    sb.append('\n' + TAB(4) + path.toString());
                                }
                            }
                            else
                            {
                                sb.append(' ' + UtilAppsMessages.tok_none);
                            }
                            sb.append("\n");
                        }
                    }
                }
                // </sourceDependencies>
            }
        }

        // The copied-resources heading appears only when copiedFileOrigins.txt exists in the
        // project directory. Its lines are copied verbatim, and an empty file gives the none
        // token.
        File copiedFileOriginsFile = new File(project.getLocation().toFile(), "copiedFileOrigins.txt");
        if (copiedFileOriginsFile.isFile())
        {
            sb.append('\n' + TAB(2) + UtilAppsMessages.lbl_copiedResources);
            if (copiedFileOriginsFile.length() > 0)
            {
                BufferedReader r = null;
                try
                {
                    r = new BufferedReader(new FileReader(copiedFileOriginsFile));
                    for (String line = r.readLine(); line != null; line = r.readLine())
                    {
                        sb.append('\n' + TAB(3) + line);
                    }
                    sb.append("\n");
                }
                catch (IOException x)
                {
                    // ignore for now
                }
                finally
                {
                    try
                    {
                        if (r != null)
                        {
                            r.close();
                        }
                    }
                    catch (IOException x)
                    {
                        // ignore
                    }
                }
            }
            else
            {
                sb.append(' ' + UtilAppsMessages.tok_none);
            }
        }

        {
            // Linked resources, and resources under linked folders, whose location is external. A
            // linked folder and the files inside it can therefore both be listed.
            Set<IResource> resources = new HashSet<IResource>();
            project.accept(new IResourceVisitor()
            {
                @Override
                public boolean visit(IResource resource) throws CoreException
                {
                    // Generated and excluded resources are pruned with their subtrees, as in the
                    // source dependency scan.
                    if (CTIProjectCoreUtils.isGeneratedResource(resource) ||
                        CTIProjectCoreUtils.isExcludedFromBuild(resource))
                    {
                        return false;
                    }

                    if (resource.isLinked(IResource.CHECK_ANCESTORS))
                    {
                        IPath location = resource.getLocation();
                        if (doIncludeExternalDependency(location, project))
                        {
                            resources.add(resource);
                        }
                    }

                    // Descends into everything except files.
                    return resource.getType() != IResource.FILE;
                }
            });

            List<IResource> resources_sorted = new LinkedList<IResource>(resources);
            Collections.sort(resources_sorted, new Comparator<IResource>()
            {
                @Override
                public int compare(IResource o1, IResource o2)
                {
                    return o1.getProjectRelativePath().toString()
                        .compareTo(o2.getProjectRelativePath().toString());
                }
            });

            sb.append('\n' + TAB(2) + UtilAppsMessages.lbl_linkedResources);
            if (!resources_sorted.isEmpty())
            {
                for (IResource resource : resources_sorted)
                {
                    // Each entry shows the project-relative path followed by its filesystem
                    // location.
                    sb.append('\n' + TAB(3) + resource.getProjectRelativePath().toString() +
                        MessageFormat.format(" [{0}]", resource.getLocation().toString()));
                }

                sb.append("\n");
            }
            else
            {
                sb.append(' ' + UtilAppsMessages.tok_none);
            }
        }

        // Guarantees that the listing ends in a newline, even when its last part ended with the
        // none token.
        if (sb.charAt(sb.length() - 1) != '\n')
        {
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Tells whether the location is an existing absolute path outside the
     * product directory and the workspace.
     * 
     * @param location
     * @param project
     * @return true if the location counts as an external dependency
     */
    private boolean doIncludeExternalDependency(IPath location, IProject project)
    {
        // Null or empty locations, which come from unresolved values, never count.
        if ((location == null) || location.isEmpty())
        {
            return false;
        }

        // do not include non-existent or non-absolute paths
        if (!location.isAbsolute() || !location.toFile().exists())
        {
            return false;
        }

        // With the no-dirs flag, anything that is not a regular file, such as a directory, is
        // dropped.
        if (!location.toFile().isFile() && projectsExternalResourcesNoDirs)
        {
            return false;
        }

        // if it lives within the product directory, or if it lives within the
        // workspace, then exclude the path.
        if (PathManager.INSTANCE.getProductDir().isPrefixOf(location) ||
            ResourcesPlugin.getWorkspace().getRoot().getLocation().isPrefixOf(location))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns the lines of the project's
     * <code>projectSpecApplicability.txt</code> file, if there is one.
     * 
     * @param project
     *            the project to inspect
     * 
     * @return the listing, or an empty line if the file is missing
     * 
     * @exception CoreException
     */
    private static String listProjectSpecApplicability(IProject project) throws CoreException
    {
        StringBuilder sb = new StringBuilder();

        // A missing file yields only a newline. An empty file yields the none token and a newline.
        // Otherwise each line is indented two TABs.
        File projectSpecApplicabilityFile =
            new File(project.getLocation().toFile(), "projectSpecApplicability.txt");
        if (projectSpecApplicabilityFile.isFile())
        {
            if (projectSpecApplicabilityFile.length() > 0)
            {
                BufferedReader r = null;
                try
                {
                    r = new BufferedReader(new FileReader(projectSpecApplicabilityFile));
                    for (String line = r.readLine(); line != null; line = r.readLine())
                    {
                        sb.append('\n' + TAB(2) + line);
                    }
                    sb.append("\n");
                }
                catch (IOException x)
                {
                    // ignore for now
                }
                finally
                {
                    try
                    {
                        if (r != null)
                        {
                            r.close();
                        }
                    }
                    catch (IOException x)
                    {
                        // ignore
                    }
                }
            }
            else
            {
                sb.append(' ' + UtilAppsMessages.tok_none);
            }
        }

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Returns the comma-separated project references of the configuration.
     * 
     * @param configuration
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String listConfigurationReferences(IConfiguration configuration)
    {
        StringBuilder sb = new StringBuilder();

        CCSConfigurationSettings settings = new CCSConfigurationSettings(configuration);
        // The dependencies map is cast through a raw Map to the project-to-reference type this
        // listing expects.
        Map<IProject, AConfigurationSettings.ConfigurationReference> references =
            (Map<IProject, AConfigurationSettings.ConfigurationReference>) (Map) settings.getDependencies();
        for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> e : references.entrySet())
        {
            // Each entry is written as project name, a colon and the reference's toString, joined
            // by ", " with the final separator cut.
            sb.append(e.getKey().getName() + ':' + e.getValue().toString() + ", ");
        }

        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - 2); // remove last comma
        }
        else
        {
            sb.append(UtilAppsMessages.tok_none);
        }

        return sb.toString();
    }

    /**
     * Returns command, pattern and flags of every enabled tool, and the
     * options too if requested.
     * 
     * @param configuration
     */
    @SuppressWarnings("unchecked")
    private String listBuildSettings(IConfiguration configuration)
    {
        StringBuilder sb = new StringBuilder();

        for (ITool tool : configuration.getTools())
        {
            // Disabled tools are left out. Each enabled one shows its command, command line
            // pattern and flags, four and five TABs deep.
            if (!CTIProjectCoreUtils.isToolEnabled(tool))
            {
                continue;
            }

            try
            {
                sb.append('\n' + TAB(4) + MessageFormat.format("{0}:", tool.getName()));
                sb.append('\n' + TAB(5) + UtilAppsMessages.tok_command + tool.getToolCommand());
                sb.append('\n' + TAB(5)
                    + UtilAppsMessages.tok_pattern + tool.getCommandLinePattern());
                sb.append('\n' + TAB(5) + UtilAppsMessages.tok_flags
                    + tool.getToolCommandFlagsString(null, null));
                if (projectsShowBuildOptions)
                {
                    // Options are grouped by category name in first-seen order. Only options held
                    // by the tool itself are included.
                    Map<String, List<IOption>> optionMap = new LinkedHashMap<String, List<IOption>>();
                    for (IOption option : tool.getOptions())
                    {
                        if (option.getOptionHolder() != tool)
                        {
                            continue;
                        }

                        List<IOption> optionList = optionMap.get(option.getCategory().getName());
                        if (optionList == null)
                        {
                            optionMap.put(option.getCategory().getName(),
                                (optionList = new LinkedList<IOption>()));
                        }

                        optionList.add(option);
                    }

                    for (Map.Entry<String, List<IOption>> e : optionMap.entrySet())
                    {
                        String categoryName = e.getKey();
                        List<IOption> optionList = e.getValue();

                        sb.append('\n' + TAB(6) + categoryName);

                        for (IOption option : optionList)
                        {
                            sb.append('\n' + TAB(7) + option.getName() + " : ");

                            // Enumerated options show the display name of the selected value.
                            // String lists show one entry per line. Any other value prints its
                            // toString.
                            switch (option.getBasicValueType())
                            {
                                case IOption.ENUMERATED:
                                    sb.append(option.getEnumName((String) option.getValue()));
                                    break;

                                case IOption.STRING_LIST:
                                    for (String entry : (List<String>) option.getValue())
                                    {
                                        sb.append('\n' + TAB(8) + entry);
                                    }
                                    break;

                                default:
                                    sb.append(option.getValue());
                                    break;
                            }
                        }
                    }
                }
            }
            catch (BuildException bx)
            {
                // The error text is appended inline, and the rest of this tool's listing is
                // skipped.
                sb.append(bx.getMessage());
            }
        }

        // With no enabled tools the none token is shown instead.
        if (sb.length() == 0)
        {
            sb.append(UtilAppsMessages.tok_none);
        }

        return sb.toString();
    }

    /**
     * Returns the pre- or post-build step of the configuration.
     * 
     * @param configuration
     * @param pre
     *            true for the pre-build step, false for the post-build step
     */
    private static String listBuildStep(IConfiguration configuration, boolean pre)
    {
        // Both a null and an empty step show as the none token.
        String step = (pre) ? configuration.getPrebuildStep() : configuration.getPostbuildStep();
        if ((step == null) || (step.length() == 0))
        {
            step = UtilAppsMessages.tok_none;
        }

        return step;
    }

    /**
     * Returns the variables sorted by name, one per line with the given
     * indent.
     * 
     * @param variables
     * @param indent
     */
    private static String listBuildVariables(ICdtVariable[] variables, String indent)
    {
        // Sorted by name ignoring case. Each line reads type, name and value at the given indent.
        List<ICdtVariable> sortedList = new LinkedList<ICdtVariable>(Arrays.asList(variables));
        Collections.sort(sortedList, new Comparator<ICdtVariable>()
        {
            @Override
            public int compare(ICdtVariable o1, ICdtVariable o2)
            {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        StringBuilder sb = new StringBuilder();
        for (ICdtVariable variable : sortedList)
        {
            try
            {
                sb.append('\n' + indent + MessageFormat.format("{0} {1} = {2}",
                    listVariableType(variable), variable.getName(), variable.getStringValue()));
            }
            catch (CdtVariableException cvx)
            {
                // A variable whose value cannot be read contributes its error message, appended
                // without a new line of its own.
                sb.append(cvx.getMessage());
            }
        }

        // A trailing newline is added only after a non-empty listing, so the none token stays on
        // the label's line.
        if (sb.length() == 0)
        {
            sb.append(UtilAppsMessages.tok_none);
        }
        else
        {
            sb.append("\n");
        }

        return sb.toString();
    }

    private static String listVariableType(ICdtVariable var)
    {
        // File and directory paths get their own type token. Every other value type, including
        // lists, is labelled as a string.
        String type = UtilAppsMessages.tok_stringType;
        switch (var.getValueType())
        {
            case ICdtVariable.VALUE_PATH_FILE:
                type = UtilAppsMessages.tok_fileType;
                break;
            case ICdtVariable.VALUE_PATH_DIR:
                type = UtilAppsMessages.tok_dirType;
                break;
        }

        return type;
    }

    //////////////////////////////////////////////////////////////////////
    //
    //  Helper Methods
    //
    //////////////////////////////////////////////////////////////////////

    private static IPath toRelative(IPath path, IPath root)
    {
        // Only absolute paths are rebased onto the root. Relative and null paths are returned
        // unchanged.
        if (path != null && path.isAbsolute())
        {
            return path.makeRelativeTo(root);
        }

        return path;
    }

    private static IPath toAbsolute(IPath path, IPath root)
    {
        // A relative path is appended to the root, so root /x and path lib/a.cmd give
        // /x/lib/a.cmd. Absolute and null paths are returned as they are.
        if (path != null && !path.isAbsolute())
        {
            return root.append(path);
        }

        return path;
    }

    private static Set<IPath> toAbsolutePaths(Set<ACPUProperties.FileToCopyDirective> filesToCopy, IPath root)
    {
        // A LinkedHashSet keeps the directives' order and merges directives that resolve to the
        // same path.
        Set<IPath> absPaths = new LinkedHashSet<IPath>();
        for (ACPUProperties.FileToCopyDirective ftc : filesToCopy)
        {
            absPaths.add(toAbsolute(ftc.path, root));
        }

        return absPaths;
    }
}
