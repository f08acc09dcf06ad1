// Stand-in for CCS's device model loader: reads the small target database devices.xml beside this class.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DeviceModelLoader {

    public static final DeviceModelLoader INSTANCE = new DeviceModelLoader();

    private boolean initialized;

    public synchronized void initialize(boolean reload) throws Exception {
        if (initialized && !reload) {
            return;
        }
        ISAFamily.instances.clear();
        Device.instances.clear();
        Target.instances.clear();
        Element root;
        try (InputStream in = getClass().getResourceAsStream("devices.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        Map<String, ISA> isas = new LinkedHashMap<String, ISA>();
        for (Element f : children(root, "family")) {
            ISAFamily family = new ISAFamily(f.getAttribute("id"), f.getAttribute("name"), f.getAttribute("include"));
            for (Element tc : children(f, "toolChain")) {
                family.toolChains.put(tc.getAttribute("name"), attributes(tc));
            }
            for (Element i : children(f, "isa")) {
                ISA isa = new ISA(i.getAttribute("name"), family);
                for (Element c : children(i, "connection")) {
                    isa.connections.add(new SetupItem(c.getAttribute("name"), c.getAttribute("type"), productFile(c.getAttribute("file"))));
                }
                isas.put(isa.getName(), isa);
            }
            ISAFamily.instances.add(family);
        }
        for (Element t : children(root, "target")) {
            String file = t.getAttribute("file");
            Target target = new Target(t.getAttribute("name"), file.isEmpty() ? null : new SetupItem(t.getAttribute("name"), null, productFile(file)));
            for (Element d : children(t, "device")) {
                Map<String, String> a = attributes(d);
                Device device = target.isReal() ? new RealDevice(a, isas.get(a.get("isa")), target) : new Device(a, isas.get(a.get("isa")));
                target.devices.add(device);
                Device.instances.put(device.getId(), device);
            }
            Target.instances.add(target);
        }
        initialized = true;
    }

    private static String productFile(String file) {
        return PathManager.INSTANCE.getProductDir().append(file).toOSString();
    }

    /** The child elements of that name (read through siblings: a NodeList's cache is not safe for threads). */
    public static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static Map<String, String> attributes(Element e) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return map;
    }
}
