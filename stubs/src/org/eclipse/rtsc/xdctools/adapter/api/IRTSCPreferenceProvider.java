/*
 * Stand-in for the RTSC adapter API's preference provider type, which can't be had here: only the
 * members that the plug-in implements and its callers read.
 */
package org.eclipse.rtsc.xdctools.adapter.api;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public interface IRTSCPreferenceProvider {

    IPath getXDCToolLocation();

    IPath getCodegenToolLocation();

    List<IPath> getXDCPath();

    String getXDCTarget();

    String getXDCPlatform();

    File getProductLocation(String productId);
}
