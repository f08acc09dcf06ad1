// Stand-in for CCS's project core messages: only the one that inspect prints.
package com.ti.ccstudio.project.core.internal;

public class ProjectCoreMessages {

    public static String projectBuilder_msg_badProject = "The project ''{0}'' is not a valid CCS project.";
}
