// Stand-in for CCS's project modifier.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ProjectModifier {

    public static final ProjectModifier INSTANCE = new ProjectModifier();

    public static class CCSProjectModificationCommand {
        public String deviceId;
        public Device device;
        public ICommonTypes.Endianness endianness;
        public ICommonTypes.ToolChain toolChain;
        public Version toolVersion;
        public ICommonTypes.OutputFormat outputFormat;

        public CCSProjectModificationCommand(IProject project) {
        }

        public CCSProjectModificationCommand(IConfiguration configuration) {
        }

        public void setLinkerCommandFile(IProjectTemplate.FileData fileData) {
        }

        public void setRuntimeSupportLibrary(IProjectTemplate.FileData fileData) {
        }

        public void setCompilerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
        }

        public void setLinkerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
        }

        public void setHexBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
        }

        public void setObjcopyBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
        }

        public void setSysConfigBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
        }

        public void setProducts(Set<ProductReference> products) {
        }

        public boolean validate(AServiceCallback callback) {
            throw new UnsupportedOperationException("issue 7: modifyProject");
        }
    }

    public void modifyCCSProject(CCSProjectModificationCommand cmd, AServiceCallback callback) {
        throw new UnsupportedOperationException("issue 7: modifyProject");
    }
}
