// Stand-in for TI's project core utilities, over the managed-build stand-ins and the project's settings.
package com.ti.common.project.core.util;

import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CTIProjectCoreUtils {

    /** Drains a stream of a process into a string. */
    public static class StreamReader extends Thread {
        private final InputStream in;
        private String result = "";

        public StreamReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            try {
                result = new String(in.readAllBytes(), Charset.defaultCharset());
            } catch (IOException x) {
                result = x.getMessage();
            }
        }

        public String getResult() {
            return result;
        }
    }

    public static IPath asPath(String s) {
        return asPath(s, false);
    }

    /** The path s names, or null; a path with variables (${...}) is kept as it is. */
    public static IPath asPath(String s, boolean containsVariables) {
        return s != null ? Path.fromOSString(s) : null;
    }

    /** The URI of a file (relative: to the current folder) or a URI with a scheme, or null. */
    public static URI asURI(String s) {
        if (s == null) {
            return null;
        }
        return s.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? URI.create(s) : new File(s).getAbsoluteFile().toURI();
    }

    public static IManagedBuildInfo getBuildInfo(IProject project) {
        return ManagedBuildManager.getManagedProject(project);
    }

    public static IManagedProject getManagedProject(IProject project) {
        return ManagedBuildManager.getManagedProject(project);
    }

    public static IConfiguration getActiveBuildConfiguration(IProject project) {
        ManagedProject managedProject = ManagedBuildManager.getManagedProject(project);
        return managedProject != null ? managedProject.getActiveConfiguration() : null;
    }

    public static IConfiguration findBuildConfigurationByName(String name, IProject project) {
        ManagedProject managedProject = ManagedBuildManager.getManagedProject(project);
        return managedProject != null ? managedProject.getConfiguration(name) : null;
    }

    public static IConfiguration getConfiguration(ITool tool) {
        return ((Tool) tool).getConfiguration();
    }

    public static ITool getCompilerTool(IToolChain toolChain) {
        return ((Configuration) toolChain).getTool("compiler");
    }

    /** The tool the tool's kind derives from, whose id is com.ti.ccstudio.buildDefinitions.base<Kind>Tool. */
    public static ITool getRootSuperClass(ITool tool) {
        return ((Tool) tool).getRootSuperClass();
    }

    /** The compiler, linker and archiver are always enabled; the others when the configuration enables them. */
    public static boolean isToolEnabled(ITool tool) {
        Tool t = (Tool) tool;
        String enabled = t.getConfiguration() != null ? t.getConfiguration().getSettings().get("enabledTools") : null;
        return t.getKind().matches("compiler|linker|archiver") || (enabled != null && enabled.contains(t.getKind()));
    }

    public static Set<ProductReference> getProducts(IConfiguration configuration) {
        return ((Configuration) configuration).getSettings().getProducts();
    }

    /** The configuration's output folder in the project. */
    public static IPath getBuildDirectory(IConfiguration configuration) {
        return ((Configuration) configuration).getProject().getLocation().append(configuration.getName());
    }

    public static String expandMacros(String value, IOption option, ITool tool) {
        Configuration configuration = ((Tool) tool).getConfiguration();
        return configuration != null ? configuration.expand(value) : value;
    }

    /** Whether the resource is or lies in a configuration's output folder. */
    public static boolean isGeneratedResource(IResource resource) {
        ManagedProject managedProject = ManagedBuildManager.getManagedProject(resource.getProject());
        IPath path = resource.getProjectRelativePath();
        return managedProject != null && path.segmentCount() > 0 && managedProject.getConfiguration(path.segment(0)) != null;
    }

    /** Whether the resource or a folder above it is excluded from the build of the active configuration. */
    public static boolean isExcludedFromBuild(IResource resource) {
        return isExcludedFromBuild(resource, getActiveBuildConfiguration(resource.getProject()));
    }

    /** Whether the resource or a folder above it is excluded from the build of the configuration. */
    public static boolean isExcludedFromBuild(IResource resource, IConfiguration configuration) {
        String excluded = configuration != null ? ((Configuration) configuration).getSettings().get("excluded") : null;
        for (IPath path = resource.getProjectRelativePath(); excluded != null && !path.isEmpty(); path = path.removeLastSegments(1)) {
            if (("\n" + excluded + "\n").contains("\n" + path + "\n")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBuildableResource(IResource resource) {
        return isBuildableResource(resource, getActiveBuildConfiguration(resource.getProject()));
    }

    /** Whether the resource is neither hidden (a dot name), generated, nor excluded from the configuration's build. */
    public static boolean isBuildableResource(IResource resource, IConfiguration configuration) {
        return !resource.getName().startsWith(".") && !isGeneratedResource(resource) && !isExcludedFromBuild(resource, configuration);
    }

    /** Whether a tool of the active configuration takes the file as input. */
    public static boolean isBuildableFile(IFile file) {
        IConfiguration configuration = getActiveBuildConfiguration(file.getProject());
        if (configuration == null || !isBuildableResource(file)) {
            return false;
        }
        for (ITool tool : configuration.getTools()) {
            if (tool.buildsFileType(file.getFileExtension()) && isToolEnabled(tool)) {
                return true;
            }
        }
        return false;
    }
}
