/*
 * Launch-time setup that reads configuration from JVM system properties and installs XDC package
 * repositories into the given project. The constructor accepts either of two property sets: one
 * with xdc.CompilerBuildOptions, or one with target and platform in its place. If neither set is
 * complete, it prints both usage lines and closes the workbench. Otherwise it takes the XDC path
 * list from SATXDCPropertyProvider, appends the XDC tools location, and trims a trailing
 * "packages" from each entry. It hands the resulting sites to DiscoveryManager for the project,
 * and any Throwable along the way is logged rather than thrown.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.PlatformUI;

public class SatLaunch {

	/** System property naming the configuration file path */
    public static String CFGFILE = "cfg";

    /**
     * SatLaunch custom startup sub-routine
     */
    public SatLaunch(IProject project) {
    	super();
        // Both flags start false and are only ever set to true, so the launch goes ahead when at
        // least one form is complete.
        boolean firstFormIncomplete = false;
        boolean secondFormIncomplete = false;
        try {
            // firstFormIncomplete is set when any option of the first usage form (cfg,
            // xdc.CompilerBuildOptions, xdctoollocation, codegentoollocation, xdcpath) is missing
            // or empty.
            if (null == System.getProperty(CFGFILE) || 0 == System.getProperty(CFGFILE).length()
                    || null == System.getProperty("xdc.CompilerBuildOptions")
                    || 0 == System.getProperty("xdc.CompilerBuildOptions").length()
                    || null == System.getProperty("xdctoollocation")
                    || 0 == System.getProperty("xdctoollocation").length()
                    || null == System.getProperty("codegentoollocation")
                    || 0 == System.getProperty("codegentoollocation").length()
                    || null == System.getProperty("xdcpath") || 0 == System.getProperty("xdcpath").length()) {
                firstFormIncomplete = true;
            }
            // secondFormIncomplete checks the second form, which takes target and platform in
            // place of xdc.CompilerBuildOptions.
            if (null == System.getProperty(CFGFILE) || 0 == System.getProperty(CFGFILE).length()
                    || null == System.getProperty("target") || 0 == System.getProperty("target").length()
                    || null == System.getProperty("platform") || 0 == System.getProperty("platform").length()
                    || null == System.getProperty("xdctoollocation")
                    || 0 == System.getProperty("xdctoollocation").length()
                    || null == System.getProperty("codegentoollocation")
                    || 0 == System.getProperty("codegentoollocation").length()
                    || null == System.getProperty("xdcpath") || 0 == System.getProperty("xdcpath").length()) {
                secondFormIncomplete = true;
            }
            // Example: cfg, target, platform, xdctoollocation, codegentoollocation and xdcpath are
            // set but xdc.CompilerBuildOptions is not. The first form is incomplete and the second
            // is complete, so this branch is skipped and setup continues.
            if (firstFormIncomplete && secondFormIncomplete) {
                System.out
                        .println("USAGE: eclipsec -vmargs --launcher.appendVmargs -Dcfg=<cfg file path> -Dxdcpath=<xdcpaths> "
                                + "-Dxdc.CompilerBuildOptions=<CompilerBuildOptions> -Dcodegentoollocation=<CodeGenToolsLocation> "
                                + "-Dxdctoollocation=<XDCTools Location>");
                System.out
                        .println("or");
                System.out
                        .println("USAGE: eclipsec -vmargs --launcher.appendVmargs -Dcfg=<cfg file path> -Dxdcpath=<xdcpaths> "
                                + "-Dtarget=<target> -Dplatform=<platform> -Dcodegentoollocation=<CodeGenToolsLocation> "
                                + "-Dxdctoollocation=<XDCTools Location>");
                // Returning right after closing the workbench means no provider is created and no
                // sites are installed.
                PlatformUI.getWorkbench().close();
                return;
            }

            SATXDCPropertyProvider provider = new SATXDCPropertyProvider();
            List<IPath> xdcPath = provider.getXDCPath();
            // The tools location goes at the end of the list returned by getXDCPath, so that list
            // must accept additions.
            xdcPath.add(provider.getXDCToolLocation());

            // Convert paths that are "../packages" into simply ".."
            List<IPath> sites = new ArrayList<IPath>();
            for (IPath path : xdcPath) {
            	// Example: "C:/xdc/packages" is cut at the last "packages", giving "C:/xdc/",
            	// which becomes the site path. Entries not ending in "packages" are added
            	// unchanged.
            	if (path.toString().endsWith("packages")) {
            		path = new Path(path.toString().substring(0, path.toString().lastIndexOf("packages")));
            	}
            	sites.add(path);
            }
            
            // Sites keep the xdcpath order, with the tools location last.
            DiscoveryManager.INSTANCE.installSites(sites, project);
        } catch (Throwable e1) {
            // Catching Throwable also covers Errors; they are logged only, so the constructor
            // always returns normally.
            Activator.log(e1);
        }
    }
}
