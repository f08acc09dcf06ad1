// Stand-in for CCS's configuration settings: a view of one configuration's keys in the project's settings.
package com.ti.ccstudio.project.core.internal.settings;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class CCSConfigurationSettings extends AConfigurationSettings {

    private final Configuration configuration;
    private final IProject project;
    private final String prefix;

    public CCSConfigurationSettings(IConfiguration configuration) {
        this.configuration = (Configuration) configuration;
        this.project = this.configuration.getProject();
        this.prefix = configuration.getName() + '.';
    }

    public String get(String key) {
        return CCSProjectSettings.get(project, prefix + key);
    }

    public void put(String key, String value) {
        CCSProjectSettings.put(project, prefix + key, value);
    }

    public String getDeviceId() {
        return get("device");
    }

    public ICommonTypes.Endianness getEndianness() {
        return ICommonTypes.Endianness.fromString(get("endianness"));
    }

    /** The compiler version (of the TI tool chain if it names none), or Version.ZERO. */
    public Version getCodegenToolVersion() {
        Version version = Version.parse(get("toolVersion"));
        return version == null ? Version.ZERO : version.toolChain == null ? version.withToolChain(ICommonTypes.ToolChain.TI) : version;
    }

    public ICommonTypes.OutputFormat getOutputFormat() {
        return ICommonTypes.OutputFormat.fromString(get("outputFormat"));
    }

    public OutputTypeReference getOutputType() {
        return OutputTypeReference.fromString(get("outputType"));
    }

    /** The project's linker command file, or null. */
    public IProjectTemplate.FileData getLinkerCommandFile() {
        return getProjectFile("linkerCommandFile", IProjectTemplate.FileData.Action.COPY);
    }

    /** The project's runtime-support library, or null. */
    public IProjectTemplate.FileData getRuntimeSupportLibrary() {
        return getProjectFile("runtimeSupportLibrary", IProjectTemplate.FileData.Action.LINK);
    }

    private IProjectTemplate.FileData getProjectFile(String key, IProjectTemplate.FileData.Action action) {
        String path = get(key);
        if (path == null) {
            return null;
        }
        IProjectTemplate.FileData fileData = new IProjectTemplate.FileData(project.getFile(path).getLocationURI(), action);
        fileData.targetResource = project.getFile(path);
        return fileData;
    }

    /** The referenced projects, stored as name:configuration pairs separated by commas. */
    public Map<IProject, ConfigurationReference> getDependencies() {
        Map<IProject, ConfigurationReference> references = new LinkedHashMap<IProject, ConfigurationReference>();
        for (String reference : split(get("references"), ",")) {
            String[] nameAndConfiguration = reference.split(":", 2);
            references.put(ResourcesPlugin.getWorkspace().getRoot().getProject(nameAndConfiguration[0]),
                new ConfigurationReference(nameAndConfiguration.length > 1 ? nameAndConfiguration[1] : ""));
        }
        return references;
    }

    public Set<ProductReference> getProducts() {
        Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        for (String product : split(get("products"), ";")) {
            products.add(ProductReference.parse(product));
        }
        return products;
    }

    /** The folders of the installed products of the configuration. */
    public Set<IPath> getProductSourceLookupPath() {
        Set<IPath> paths = new LinkedHashSet<IPath>();
        for (ProductReference reference : getProducts()) {
            IProductType type = reference.getType();
            IProduct product = type != null ? ProductDiscoveryManager.INSTANCE.getProduct(type, reference.version) : null;
            if (product != null) {
                paths.add(product.getLocation());
            }
        }
        return paths;
    }

    /** The flags the build adds to every compilation: the device family's header folder, where it is installed. */
    public Set<String> getImplicitCompilerFlags() {
        Set<String> flags = new LinkedHashSet<String>();
        Device device = Device.getInstance(getDeviceId());
        IPath include = device != null ? device.getIncludeLocation(null) : null;
        Tool compiler = configuration.getTool("compiler");
        if (include != null && include.toFile().isDirectory() && compiler != null && compiler.getOption("INCLUDE_PATH") != null) {
            flags.add(compiler.getOption("INCLUDE_PATH").getCommand() + '"' + include.toOSString() + '"');
        }
        return flags;
    }

    static Iterable<String> split(String value, String separator) {
        Set<String> parts = new LinkedHashSet<String>();
        for (String part : value != null ? value.split(separator) : new String[0]) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
