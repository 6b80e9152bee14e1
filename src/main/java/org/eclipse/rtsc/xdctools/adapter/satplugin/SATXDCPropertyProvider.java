/*
 * Supplies XDC build settings from JVM system properties and falls back to RTSC mapping files when
 * the target or platform property is unset or empty. For the target, getXDCTarget walks the
 * xdcpath entries and then the XDC tools folder, asks each plugin folder's TargetMapping, and
 * returns the first non-empty answer. For the platform, getXDCPlatform first resolves the target
 * the same way, then returns the first platform from the first folder that has a platform mapping
 * file. Both lookups are matched against the system properties named "xdc.*", with that prefix
 * stripped.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider;
import org.eclipse.rtsc.xdctools.ui.utils.PluginParser;

import xdc.services.mapping.PlatformMapping;
import xdc.services.mapping.TargetMapping;

/**
 * XDCPropertyProvider class to get xdcTools preference
 *
 *
 */
public class SATXDCPropertyProvider implements IXDCPropertyProvider {

    public static final String DEVICE = "device"; //$NON-NLS-1$

    public static final String DEVICEFAMILY = "deviceFamily"; //$NON-NLS-1$

    public static final String COMPILERBUILDOPTIONS = "CompilerBuildOptions"; //$NON-NLS-1$

    public static final String PACKAGES = "packages"; //$NON-NLS-1$

    public static final String TARGET = "target"; //$NON-NLS-1$

    public static final String PLATFORM = "platform"; //$NON-NLS-1$

    public static final String XDCTOOLLOCATION = "xdctoollocation"; //$NON-NLS-1$

    public static final String CODEGENTOOLDIR = "codegentoollocation"; //$NON-NLS-1$

    public static final String XDCPATH = "xdcpath"; //$NON-NLS-1$

    public static final String XDC_PREFIX = "xdc."; //$NON-NLS-1$

    /**
     * Project this provider was initialized for.
     */
    IProject project = null;

    /* (non-Javadoc)
     * @see org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider#init(org.eclipse.core.resources.IProject)
     */
    public void init(IProject project) {
        this.project = project;
    }

    /* (non-Javadoc)
     * @see org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider#getXDCToolLocation()
     */
    public IPath getXDCToolLocation() {
        return SATRTSCPreferencesProvider.canonicalizePath(System.getProperty(XDCTOOLLOCATION));
    }

    /*
     * @see
     * org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider#getCodegenToolLocati
     * on()
     */
    public IPath getCodegenToolLocation() {
        return SATRTSCPreferencesProvider.canonicalizePath(System.getProperty(CODEGENTOOLDIR));
    }

    /*
     * @see
     * org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider#getXDCTarget()
     */
    public String getXDCTarget() {
        // An unset or empty target property starts the mapping lookup; any other value is returned
        // as it is.
        if ((System.getProperty(TARGET) == null || System.getProperty(TARGET).length() == 0)) {
            Activator.debugPrint("Get target from xdccore api");
            List<IPath> xdcPath = getXDCPath();
            // getXDCPath builds a new list on each call, so adding the tools folder here doesn't
            // affect later calls.
            xdcPath.add(getXDCToolLocation());
            for (IPath p : xdcPath) {
                // Only entries ending in "packages" are tried. For example,
                // "C:/tools/xdc/packages" is cut at its last "packages" to the plugin folder
                // "C:/tools/xdc/".
                if (p.toString().endsWith(PACKAGES)) {
                    String target = parseTarget(new Path(p.toString().substring(0, p.toString().lastIndexOf(PACKAGES))));
                    if (target != null && target.length() > 0) {
                        return target;
                    }
                }
            }
            return null;
        } else {
            return System.getProperty(TARGET);
        }
    }

    /**
     * get xdctarget from the target mapping file of an rtsc plugin
     *
     * @param plugindir plugin directory to look in
     * @return the target, or null if none was found
     */
    public static String parseTarget(IPath plugindir) {
        // PluginParser supplies the name of the target mapping file inside the folder; a null name
        // means there is none, and the method returns null.
        PluginParser parser = new PluginParser(plugindir);
        String targetmapFile = parser.getRtscTargetFile();
        if (targetmapFile != null) {
            Activator.debugPrint("Json " + targetmapFile + " file found in path " + plugindir);

            /**
             * parse target
             */
            TargetMapping mapping = new TargetMapping();
            mapping.readFile(plugindir.append(targetmapFile).toString());
            Map<String, String> props = getXDCProperties();
            Activator.debugPrint("Get target with properties " + props.toString());
            // Matched against all xdc.* properties; device defaults to an empty string when it is
            // not set.
            String target = mapping.getTarget(props);
            if (target != null) {
                Activator.debugPrint("Target " + target + " found");
                return target;
            }
        }
        return null;
    }

    public String getXDCPlatform() {
        if (System.getProperty(PLATFORM) == null || System.getProperty(PLATFORM).length() == 0) {
            Activator.debugPrint("Get platfrom from xdccore api");
            String target = getXDCTarget();
            List<IPath> xdcPath = getXDCPath();
            xdcPath.add(getXDCToolLocation());
            Collection<String> platformList = parsePlatform(target, xdcPath);
            if (platformList != null && platformList.size() > 0) {
                Activator.debugPrint("Platform " + platformList.toString() + " found");
                // Only the first platform, in the collection's iteration order, is returned.
                return platformList.toArray(new String[0])[0];
            }
            return null;
        } else {
            return System.getProperty(PLATFORM);
        }
    }

    /**
     * get xdcplatform from the first rtsc plugin that has a platform mapping file
     *
     * @param target the xdc target
     * @param plugindirs plugin directories to look in
     * @return the matching platforms, or null if no platform mapping file was found
     */
    public static Collection<String> parsePlatform(String target, List<IPath> plugindirs) {
        for (IPath p : plugindirs) {
            IPath plugindir = p;
            // Unlike in getXDCTarget, entries that don't end in "packages" are still tried, as
            // plugin folders unchanged.
            if (p.toString().endsWith(PACKAGES)) {
                plugindir = new Path(p.toString().substring(0, p.toString().lastIndexOf(PACKAGES)));
            }

            PluginParser parser = new PluginParser(plugindir);
            String platformMapFile = parser.getRtscPlatformFile();
            // The method stops at the first folder that has a platform mapping file, even if it
            // matches no platforms, so later folders are not consulted.
            if (platformMapFile != null) {
                /**
                 * parse platform
                 */
                PlatformMapping platformMapping = new PlatformMapping();
                platformMapping.readFile(plugindir.append(platformMapFile).toString());
                Map<String, String> props = getXDCProperties();
                Map<String, String> filter = new HashMap<String, String>();
                // The platform filter uses only target and device, not the full xdc.* property set
                // that the target lookup uses.
                filter.put(TARGET, target);
                String device = props.get(DEVICE);

                // getXDCProperties always supplies a device entry, so this adds one every time, at
                // worst as an empty string.
                if (device != null) {
                    filter.put(DEVICE, device);
                }
                Activator.debugPrint("Get platform with properties " + filter.toString());
                return platformMapping.getPlatforms(filter);
            }
        }
        return null;
    }

    /**
     * For example, the system property xdc.device=X becomes device=X. device is set to "" when
     * absent, so lookups on that key never return null.
     */
    private static Map<String, String> getXDCProperties() {
        Map<String, String> props = new HashMap<String, String>();
        Properties sysProps = System.getProperties();
        String[] propkeys = sysProps.keySet().toArray( new String[0] );
        for (String key : propkeys) {
            if (key.startsWith(XDC_PREFIX)) {
                String value = (String) sysProps.get(key);
                props.put(key.substring(XDC_PREFIX.length()), value);
            }
        }
        if (props.get(DEVICE) == null) {
            props.put(DEVICE, ""); //$NON-NLS-1$
        }
        return props;
    }

    /**
     * Returns the entries of the xdcpath system property as canonical paths
     *
     * @return
     */
    public List<IPath> getXDCPath() {
        // Splits the same way as SATRTSCPreferencesProvider.getXDCPath: entries separated by ";",
        // empty ones skipped, each one canonicalized.
        String[] paths = System.getProperty(XDCPATH).split(";");

        List<IPath> result = new ArrayList<IPath>();
        for (String entry: paths) {
            if (entry != null && entry.length() > 0){
                result.add(SATRTSCPreferencesProvider.canonicalizePath(entry));
            }
        }
        return result;
    }

    public IPath getXDCBuildConfigurationFile() {
        // Null: this provider supplies no build configuration file.
        return null;
    }

    /*
     * @see
     * org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider#getAdditionalCompilerOptions
     * ()
     */
    public String getAdditionalCompilerOptions() {
        // Null: no extra compiler options are added.
        return null;
    }

    /*
     * @see
     * org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider#getConfigurationScriptArguments
     * ()
     */
    public String getConfigurationScriptArguments() {
        // Null: no configuration script arguments are passed.
        return null;
    }

    public List<String> getJavaProperties() {
        // Null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

}
