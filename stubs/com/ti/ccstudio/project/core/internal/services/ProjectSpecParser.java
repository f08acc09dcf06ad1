// Stand-in for CCS's .projectspec parser. A <projectSpec> holds <project> elements; a project's attributes name it
// (name, device: an id or a regular expression of ids, toolChain, toolVersion, outputType, compilerBuildOptions,
// linkerBuildOptions), its <configuration name=".." compilerBuildOptions=".." linkerBuildOptions=".."/> elements its
// configurations, and its <file path=".." action="copy|link" targetDirectory=".."/> elements the files it copies or
// links (paths relative to the .projectspec's folder).
package com.ti.ccstudio.project.core.internal.services;

import com.ti.ccstudio.devicemodel.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectSpecParser {

    public static final String PROJECTSPEC_FILE_EXTENSION = "projectspec";

    public static class ProjectSpecDescriptor {
        public final File specFile;
        private final Element project;

        ProjectSpecDescriptor(File specFile, Element project) {
            this.specFile = specFile;
            this.project = project;
        }

        /** The project's attribute, or null. */
        public String get(String attribute) {
            return project.hasAttribute(attribute) ? project.getAttribute(attribute) : null;
        }

        public List<Element> getElements(String name) {
            List<Element> list = new ArrayList<Element>();
            NodeList nodes = project.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add((Element) nodes.item(i));
            }
            return list;
        }

        /** Whether the spec's device attribute (an id or a regular expression of ids) names the device. */
        public boolean isApplicableTo(Device device) {
            String spec = get("device");
            return spec == null || spec.equals(device.getId()) || device.getId().matches(spec);
        }
    }

    private final File file;

    public ProjectSpecParser(File file) {
        this.file = file;
    }

    /** The spec's projects. */
    public List<ProjectSpecDescriptor> parse() throws CoreException {
        List<ProjectSpecDescriptor> projects = new ArrayList<ProjectSpecDescriptor>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("project");
            for (int i = 0; i < nodes.getLength(); i++) {
                projects.add(new ProjectSpecDescriptor(file, (Element) nodes.item(i)));
            }
        } catch (Exception x) {
            throw new CoreException(Status.error("Cannot read the project spec " + file + ": " + x.getMessage(), x));
        }
        return projects;
    }

    /** The spec's first project, or null. */
    public ProjectSpecDescriptor quickParse() throws CoreException {
        List<ProjectSpecDescriptor> projects = parse();
        return projects.isEmpty() ? null : projects.get(0);
    }
}
