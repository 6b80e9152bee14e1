/*
 * Manages the plug-in's life cycle and offers shared static helpers. start records the bundle
 * context and the shared instance, then calls ModelPlugin.getDefault() so the model plug-in is
 * activated; stop clears both again. The log methods wrap a message or exception in an IStatus
 * carrying this plug-in's id and send it to the shared instance's Eclipse log, so they depend on
 * start having run. debugPrint writes to a java.util.logging logger only when tracing was switched
 * on by a system property at class load. A synchronized getter and setter handle the restart flag.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.rtsc.xdctools.model.ModelPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 *
 * The RTSCAdapter life cycle manager class
 *
 */
public class Activator extends AbstractUIPlugin {

    public final static String PLUGIN_ID = "org.eclipse.rtsc.xdctools.adapter.satplugin";

    public final static String CFGFILE = "cfg";

    public final static String SAT_PRODUCT_ID = "com.ti.grace.product"; //$NON-NLS-1$

    // The shared instance
    private static Activator plugin;

    private BundleContext context;

    /**
     * Static, so one value is shared by every caller; it starts as true until setRestart changes
     * it.
     */
    public static transient boolean restartNeeded = true;

    private static Logger logger = null;

    static {
        logger = Logger
                .getLogger("org.eclipse.rtsc.xdctools.ui.logger"); //$NON-NLS-1$
    }

    public static synchronized boolean getRestart() {
        return restartNeeded;
    }

    public static synchronized void setRestart(boolean restart) {
        restartNeeded = restart;
    }

    /**
     * Returns the bundle context of this plugin.
     */
    public BundleContext getBundleContext() {
        return context;
    }

    /**
     * Starts the plugin and the model plugin.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        this.context = context;
        // Set only after super.start and the context, so getDefault returns null before start and
        // again after stop.
        plugin = this;

        /* start the model plugin, it starts eclipse pending operations */
        ModelPlugin.getDefault();
    }

    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so the log helpers can't reach a stopping instance through
        // getDefault.
        plugin = null;
        super.stop(context);
        this.context = null;
    }

    public static Activator getDefault() {
        return plugin;
    }

    public static void log(Throwable exception) {
        IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0,
                exception.getMessage(), exception);
        Activator.getDefault().getLog().log(status);
    }

    public static void log(String message, int severity, Throwable exception) {
        IStatus status = new Status(severity, Activator.PLUGIN_ID, 0, message,
                exception);
        Activator.getDefault().getLog().log(status);
    }

    public static void log(String message) {
        IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0,
                message, null);
        Activator.getDefault().getLog().log(status);
    }

    /**
     * Log trace information when the xdc.sat.traceEnable property is "true"
     */
    public static boolean traceEnable = false;
    static {
        String envval = System.getProperty("xdc.sat.traceEnable"); //$NON-NLS-1$
        // Only the exact value "true" turns tracing on, so "TRUE" or an unset property leaves it
        // off. The property is read once when the class loads, so later changes have no effect.
        traceEnable = envval != null && envval.equals("true");
    }

    public static void debugPrint(String msg) {
        if (traceEnable) {
            // The "[SAT] " prefix tags these lines in the shared logger's output.
            logger.log(Level.INFO, "[SAT] " + msg);
        }
    }

}
