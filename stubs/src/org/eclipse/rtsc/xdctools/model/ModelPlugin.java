/*
 * Stand-in for the RTSC/XDC model plug-in, which can't be had here. The plug-in only calls
 * getDefault(), which starts this bundle.
 */
package org.eclipse.rtsc.xdctools.model;

public class ModelPlugin {

    private static final ModelPlugin plugin = new ModelPlugin();

    public static ModelPlugin getDefault() {
        return plugin;
    }
}
