/*
 * Stand-in for the configuration product that starts the plug-in, which can't be had here: its
 * application, workbench advisor and empty perspective. After startup it runs SatLaunch on one
 * workspace project and prints the restart flag and, as the RTSC tooling would read them, the XDC
 * properties of the project and the RTSC preferences.
 */
package org.eclipse.rtsc.xdctools.stubs;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider;
import org.eclipse.rtsc.xdctools.adapter.api.IRTSCPreferenceProvider;
import org.eclipse.rtsc.xdctools.adapter.satplugin.DiscoveryManager;
import org.eclipse.rtsc.xdctools.adapter.satplugin.SATRTSCPreferencesProvider;
import org.eclipse.rtsc.xdctools.adapter.satplugin.SatLaunch;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class Product extends WorkbenchAdvisor implements IApplication, IPerspectiveFactory {

    private String[] productIds;

    public Object start(IApplicationContext context) throws Exception {
        productIds = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, this);
            return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    public void stop() {
    }

    public String getInitialWindowPerspectiveId() {
        return "org.eclipse.rtsc.xdctools.stubs.perspective";
    }

    public void createInitialLayout(IPageLayout layout) {
    }

    public void postStartup() {
        try {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sat");
            if (!project.exists()) {
                project.create(null);
            }
            project.open(null);
            new SatLaunch(project);
            System.out.println("restart flag: "
                    + project.getPersistentProperty(new QualifiedName(DiscoveryManager.RESTART_FLAG, "restart")));
            if (PlatformUI.getWorkbench().isClosing()) {
                return;
            }
            IXDCPropertyProvider xdc = Platform.getAdapterManager().getAdapter(project, IXDCPropertyProvider.class);
            if (xdc == null) {
                System.out.println("XDC properties: no provider");
            } else {
                print("XDC properties", xdc.getXDCToolLocation(), xdc.getCodegenToolLocation(), xdc.getXDCPath(),
                        xdc.getXDCTarget(), xdc.getXDCPlatform());
            }
            IRTSCPreferenceProvider rtsc = new SATRTSCPreferencesProvider();
            print("RTSC preferences", rtsc.getXDCToolLocation(), rtsc.getCodegenToolLocation(), rtsc.getXDCPath(),
                    rtsc.getXDCTarget(), rtsc.getXDCPlatform());
            for (String id : productIds) {
                System.out.println("product location " + id + ": " + rtsc.getProductLocation(id));
            }
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    private static void print(String source, IPath xdcTools, IPath codegenTools, List<IPath> xdcPath, String target,
            String platform) {
        System.out.println(source + ": xdctoollocation=" + xdcTools + " codegentoollocation=" + codegenTools
                + " xdcpath=" + xdcPath + " target=" + target + " platform=" + platform);
    }
}
