/*
 * Answers RTSC preference queries from JVM system properties. The tool locations and the xdcpath
 * entries come from the xdctoollocation, codegentoollocation and xdcpath properties, turned into
 * canonical paths. Target and platform are handed to a new SATXDCPropertyProvider.
 * getProductLocation maps XDC tools ids to the tools folder and other ids to the folder
 * DiscoveryManager recorded for the bundle.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rtsc.xdctools.adapter.api.IRTSCPreferenceProvider;
import org.osgi.framework.Bundle;

public class SATRTSCPreferencesProvider implements IRTSCPreferenceProvider {

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.rtsc.xdctools.adapter.api.
     * IRTSCPreferenceProvider#getXDCToolLocation()
     */
    public IPath getXDCToolLocation() {
        return canonicalizePath(System.getProperty("xdctoollocation"));
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.rtsc.xdctools.adapter.api.
     * IRTSCPreferenceProvider#getCodegenToolLocation()
     */
    public IPath getCodegenToolLocation() {
        return canonicalizePath(System.getProperty("codegentoollocation"));
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.rtsc.xdctools.adapter.api.
     * IRTSCPreferenceProvider#getXDCPath()
     */
    public List<IPath> getXDCPath() {
        // Entries are separated by ";". Empty entries, such as those from "a;;b" or a trailing
        // ";", are skipped.
        String[] paths = System.getProperty("xdcpath").split(";");
        List<IPath> result = new ArrayList<IPath>();
        for (String entry: paths) {
            if (entry != null && entry.length() > 0) {
                result.add(canonicalizePath(entry));
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.rtsc.xdctools.adapter.api.
     * IRTSCPreferenceProvider#getXDCTarget()
     */
    public String getXDCTarget() {
        return new SATXDCPropertyProvider().getXDCTarget();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.rtsc.xdctools.adapter.api.
     * IRTSCPreferenceProvider#getXDCPlatform()
     */
    public String getXDCPlatform() {
        return new SATXDCPropertyProvider().getXDCPlatform();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.rtsc.xdctools.adapter.api.IRTSCPreferenceProvider
     * #getProductLocation(java.lang.String)
     */
    public File getProductLocation(String productId) {
        // Any id containing the XDC tools feature prefix resolves to the tools location without a
        // bundle lookup.
        if (productId.contains(DiscoveryManager.XDCTOOLS_FEATURE_ID)) {
            return this.getXDCToolLocation().toFile();
        }
        Bundle b = Platform.getBundle(productId);
        if (b == null) {
            return null;
        }
        // Null when the bundle's id and version don't match any site found by discovery in this
        // session, since siteRegistry is held only in memory.
        return DiscoveryManager.INSTANCE.getBundleSite(b);
    }

    public IPath getXDCProductLocation() {
        return canonicalizePath(System.getProperty("xdctoollocation"));
    }

    /**
     * Canonicalizing resolves "." and ".." segments and, where the file system has them, symbolic
     * links. The method returns null when getCanonicalPath throws an IOException.
     */
    public static IPath canonicalizePath(String conf) {
        IPath location;
        File f = new File(conf);
        try {
            location = new Path(f.getCanonicalPath());
        } catch (IOException e) {
            location = null;
        }
        return location;
    }

}
