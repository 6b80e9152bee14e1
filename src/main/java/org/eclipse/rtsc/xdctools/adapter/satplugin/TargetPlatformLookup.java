/*
 * Headless Eclipse application that reports which XDC target and platforms can be found from
 * system properties. start first requires xdc.CompilerBuildOptions, xdctoollocation and xdcpath to
 * be non-empty. If any is missing, it prints usage and exits with EXIT_OK. Otherwise it splits
 * xdcpath on ";", appends the tools location and scans every entry that ends in "packages". For
 * each such entry it parses a target from the parent directory and the platforms for that target,
 * then reports the final values through Activator.debugPrint.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class TargetPlatformLookup implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
        boolean err = false;
        
        // Only three properties are checked here, unlike SatLaunch; cfg, target, platform and
        // codegentoollocation are not needed.
        if (null == System.getProperty("xdc.CompilerBuildOptions")
                || 0 == System.getProperty("xdc.CompilerBuildOptions").length()
                || null == System.getProperty("xdctoollocation")
                || 0 == System.getProperty("xdctoollocation").length()
                || null == System.getProperty("xdcpath") || 0 == System.getProperty("xdcpath").length()) {
            err = true;
        }
        if (err) {
            System.out
            .println("USAGE: eclipsec -nosplash -application org.eclipse.rtsc.xdctools.adapter.satplugin "
                    + "-Dxdcpath=<xdcpaths> "
                    + "-Dxdc.CompilerBuildOptions=<CompilerBuildOptions> "
                    + "-Dxdctoollocation=<XDCTools Location>");
            return IApplication.EXIT_OK;
        }
        
        // Sets the shared Activator trace flag before the debugPrint calls below.
        Activator.traceEnable = true;

        String target = null;
        Collection<String> platform = null;
        
        List<IPath> xdcPath = getXDCPath();
        xdcPath.add(getXDCToolLocation());
        
        // Each matching entry overwrites target. platform is reassigned only when the parsed
        // target is non-empty, so the values reported are those from the last matches.
        for (IPath path : xdcPath) {
        	if (path.toString().endsWith("packages")) {	
        		target = SATXDCPropertyProvider.parseTarget(new Path(path.toString().substring(0, path.toString().lastIndexOf("packages"))));
        		if (null != target && 0 != target.length()) {
        			platform = SATXDCPropertyProvider.parsePlatform(target, xdcPath);
        		}
        	}
        }

        Activator.debugPrint("Found target " + target);
        if (null != platform) {
            Activator.debugPrint("Found platform " + platform.toString());
        } else {
            Activator.debugPrint("NO platform found");
        }
        
        // Returns null after a successful lookup, whereas the usage path returns EXIT_OK.
        return null;
	}

	public void stop() {
	}
	
    /**
     * Returns the XDCTOOLS path
     */
    public IPath getXDCToolLocation() {
        // The property is non-empty when reached from start, because start checks it first.
        return new Path(System.getProperty("xdctoollocation"));
    }

    /**
     * Get a list of all XDC paths
     */
    public List<IPath> getXDCPath() {
        // Convert each path to an IPath, and add all the IPaths to an ArrayList
        String paths[] = System.getProperty("xdcpath").split(";");
        List<IPath> xdcPathList = new ArrayList<IPath>();
        for (String xdcPath : paths) {
            xdcPathList.add(SATRTSCPreferencesProvider.canonicalizePath(xdcPath));
        }
        return xdcPathList;
    }

}
