/*
 * Stand-in for the RTSC tooling's plugin.xml parser, which can't be had here. It reads
 * dir/plugin.xml and gives the file attribute of its first rtscTarget or rtscPlatform element.
 */
package org.eclipse.rtsc.xdctools.ui.utils;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginParser {

    private Document document;

    public PluginParser(IPath dir) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(dir.append("plugin.xml").toFile());
        } catch (Exception e) {
            // no readable plugin.xml: no mapping files
        }
    }

    public String getRtscTargetFile() {
        return getFile("rtscTarget");
    }

    public String getRtscPlatformFile() {
        return getFile("rtscPlatform");
    }

    private String getFile(String element) {
        if (document == null) {
            return null;
        }
        NodeList nodes = document.getElementsByTagName(element);
        return nodes.getLength() == 0 ? null : ((Element) nodes.item(0)).getAttribute("file");
    }
}
