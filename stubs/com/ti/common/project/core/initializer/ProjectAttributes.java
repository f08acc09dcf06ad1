// Stand-in for TI's project attributes: what a device's defaults depend on.
package com.ti.common.project.core.initializer;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

public class ProjectAttributes {

    public final ICommonTypes.Endianness endianness;
    public final Version toolVersion;
    public final ICommonTypes.OutputFormat outputFormat;

    private ProjectAttributes(ICommonTypes.Endianness endianness, Version toolVersion, ICommonTypes.OutputFormat outputFormat) {
        this.endianness = endianness;
        this.toolVersion = toolVersion;
        this.outputFormat = outputFormat;
    }

    public static ProjectAttributes createPartial(ICommonTypes.Endianness endianness, Version toolVersion,
        ICommonTypes.OutputFormat outputFormat) {
        return new ProjectAttributes(endianness, toolVersion, outputFormat);
    }
}
