/*
 * Stand-in for the RTSC build definitions' XDC property provider type, which can't be had here:
 * only the members that the plug-in implements and its callers read.
 */
package org.eclipse.rtsc.builddefinitions.xdc.properties;

import java.util.List;

import org.eclipse.core.runtime.IPath;

public interface IXDCPropertyProvider {

    IPath getXDCToolLocation();

    IPath getCodegenToolLocation();

    List<IPath> getXDCPath();

    String getXDCTarget();

    String getXDCPlatform();
}
