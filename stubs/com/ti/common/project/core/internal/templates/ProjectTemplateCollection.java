// Stand-in for TI's template collection: the groups and templates of templates.xml beside this class.
package com.ti.common.project.core.internal.templates;

import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectTemplateCollection {

    public interface IProjectTemplateCollectionVisitor {
        boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup);

        boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup);
    }

    private final ProjectTemplateGroup root = new ProjectTemplateGroup(null);

    public ProjectTemplateCollection() {
        try (InputStream in = getClass().getResourceAsStream("templates.xml")) {
            load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), root);
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    private static void load(Element element, ProjectTemplateGroup group) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equals("group")) {
                ProjectTemplateGroup child = new ProjectTemplateGroup(((Element) node).getAttribute("name"));
                load((Element) node, child);
                group.children.add(child);
            } else if (node.getNodeName().equals("template")) {
                ProjectTemplateReference template = new ProjectTemplateReference(((Element) node).getAttribute("id"), ((Element) node).getAttribute("name"));
                NodeList files = ((Element) node).getElementsByTagName("file");
                for (int f = 0; f < files.getLength(); f++) {
                    template.files.put(((Element) files.item(f)).getAttribute("path"), files.item(f).getTextContent().strip() + "\n");
                }
                group.children.add(template);
            }
        }
    }

    public void accept(IProjectTemplateCollectionVisitor visitor) {
        accept(root, visitor);
    }

    private static void accept(ProjectTemplateGroup group, IProjectTemplateCollectionVisitor visitor) {
        ProjectTemplateGroup parent = group.getName() != null ? group : null;
        for (Object child : group.children) {
            if (child instanceof ProjectTemplateGroup) {
                if (visitor.visit((ProjectTemplateGroup) child, parent)) {
                    accept((ProjectTemplateGroup) child, visitor);
                }
            } else {
                visitor.visit((ProjectTemplateReference) child, parent);
            }
        }
    }

    /** The template with that id, or null. */
    public ProjectTemplateReference getTemplate(String id) {
        ProjectTemplateReference[] found = new ProjectTemplateReference[1];
        accept(new IProjectTemplateCollectionVisitor() {
            public boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup) {
                return true;
            }

            public boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup) {
                found[0] = template.getId().equals(id) ? template : found[0];
                return true;
            }
        });
        return found[0];
    }
}
