/*
 * Finds p2 feature groups in local repository folders, installs them into the running profile,
 * then offers a workbench restart. The single instance is built when the class first loads. It
 * takes the p2 provisioning agent from the bundle context of Activator's shared instance, so the
 * Activator must already be started, and it looks up or creates the "_SELF_" profile. installSites
 * drives the flow: collectFeaturesToInstall loads each folder and records its groups and source
 * folder in siteRegistry, filterInstallIUs drops unwanted or already installed units,
 * installFeatures resolves and runs the install, and requestRestart asks the user. getBundleSite
 * later maps an installed bundle back to its folder through siteRegistry.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class DiscoveryManager {
    static public String FEATUREDOTGROUP = ".feature.group";
    /**
     * Ids starting with this prefix are always removed by filterInstallIUs before installing.
     * SATRTSCPreferencesProvider.getProductLocation maps ids containing it to the XDC tools
     * folder.
     */
    static public String XDCTOOLS_FEATURE_ID = "org.eclipse.rtsc.xdctools.product.";
    static public String PRODUCT = ".product_";
    static public String PRODUCT_UI = ".product.";
    /**
     * Qualifier of the persistent project property that installSites sets to "true" after a
     * successful install.
     */
    static public String RESTART_FLAG = "GRACE_RESTART_FLAG";

    static public final DiscoveryManager INSTANCE = new DiscoveryManager();
    private IProvisioningAgent p2Agent;
    private IProfileRegistry p2ProfileRegistry;
    private IProfile p2Profile;

    public boolean ignoreLegacyProducts;

    /**
     * Each key is a unit id without its ".feature.group" suffix, joined by "_" to its version; for
     * example "a.b.feature.group" at 1.0.0 becomes "a.b_1.0.0". Each value is the folder where
     * that unit was found.
     */
    HashMap<String, File> siteRegistry = new HashMap<String, File>();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private DiscoveryManager() {
        BundleContext context = Activator.getDefault().getBundle().getBundleContext();
        ServiceReference sr = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
        this.p2Agent = (IProvisioningAgent)context.getService(sr);
        this.p2ProfileRegistry = (IProfileRegistry) p2Agent.getService(IProfileRegistry.SERVICE_NAME);
        try {
            // "_SELF_" is p2's alias for the profile of the running installation; the profile is
            // created when the lookup returns null.
            this.p2Profile= p2ProfileRegistry.getProfile("_SELF_");
            if (this.p2Profile == null) {
                this.p2Profile = p2ProfileRegistry.addProfile("_SELF_");
            }
        } catch (ProvisionException e) {
            // After this failure p2Profile stays null, and filterInstallIUs then applies only the
            // prefix filter.
            System.out.println(e.getMessage());
            return;
        }
    }

    /**
     * Edits units in place. It first removes every key that starts with XDCTOOLS_FEATURE_ID. Then,
     * for each unit in the profile, it removes the candidate with the same id when the installed
     * version compares equal or higher. For example, installed 2.1.0 against a 2.0.0 candidate
     * removes the candidate, while installed 1.9.0 keeps it. Any exception is printed, and units
     * stays as filtered up to that point.
     */
    private void filterInstallIUs(Map<String, IInstallableUnit> units) {
        try {
            // Removing through the iterator lets the map change during the loop without a
            // ConcurrentModificationException.
            for (Iterator<Map.Entry<String, IInstallableUnit>> entries = units.entrySet().iterator(); entries.hasNext(); ) {
                if (entries.next().getKey().startsWith(XDCTOOLS_FEATURE_ID)) {
                    entries.remove();
                }
            }

            if (p2Profile == null) {
                return;
            }

            if (p2Profile != null) {
                // The query matches every installable unit in the profile, not only groups.
                IQueryResult<IInstallableUnit> resultset = p2Profile.query(QueryUtil.createIUAnyQuery(), null);
                if (resultset == null) {
                    return;
                }
                for (Iterator<IInstallableUnit> it = resultset.iterator(); it.hasNext(); ) {
                    IInstallableUnit installedIU = it.next();
                    Version installedIUVersion = installedIU.getVersion();
                    //find the IU with the same id among the units to install
                    IInstallableUnit iu = findIU(installedIU.getId(), units);
                    if (iu != null) {
                        if (installedIUVersion.compareTo(iu.getVersion()) >= 0) {
                            // Removing by the unit's id works because collectFeaturesToInstall
                            // stores each unit under its own id.
                            units.remove(iu.getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan by id; because the keys equal the ids, the result matches units.get(name).
     */
    private IInstallableUnit findIU(String name, Map<String, IInstallableUnit> units) {
        for (IInstallableUnit iu: units.values()) {
            if (name.equals(iu.getId())) {
                return iu;
            }
        }
        return null;
    }

    /*
     * Discover and install available features in passed location
     *
     * @param paths plugin discovery sites path
     */
    public void installSites(List<IPath> paths, IProject proj) {
        // Collects feature groups from every path, filters them and installs the rest in one
        // operation. Only if the provisioning job succeeded does it flag the project and ask for a
        // restart. A CoreException is printed and swallowed.
        boolean needsRestart = false;
        NullProgressMonitor npm = new NullProgressMonitor();

        try {
            // The result is ignored, and any exception is only printed.
            p2ProfileRegistry.isCurrent(p2ProfileRegistry.getProfile("_SELF_"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        IMetadataRepositoryManager manager = (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        // LinkedHashMap keeps discovery order; when an id appears again under a later path, that
        // later unit replaces the earlier one.
        Map<String, IInstallableUnit> featuresToInstall = new LinkedHashMap<String, IInstallableUnit>();
        try {
            for (IPath path: paths) {
                File file = path.toFile();
                collectFeaturesToInstall(file, featuresToInstall, manager);
            }

            filterInstallIUs(featuresToInstall);

            if (installFeatures(featuresToInstall.values(), paths)) {
                needsRestart = true;
                // A persistent property, so it outlasts the session; the key is RESTART_FLAG with
                // the local name "restart".
                proj.setPersistentProperty(new QualifiedName(RESTART_FLAG, "restart"), "true");
            }
        } catch (CoreException e) {
            System.out.println(e.getMessage());
        }
        finally {
            if (needsRestart) {
                // The dialog needs the UI thread, so it is queued on the display. The anonymous
                // class can capture featuresToInstall because that variable is never reassigned.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        requestRestart(null, true, featuresToInstall.values());
                    }
                });
            }
            npm.done();
        }
    }

    /**
     * Shows a Restart/Cancel question that lists the display names of the installed feature
     * groups, leaving out ids that contain ".product.ui". Choosing Restart (button index 0)
     * restarts the workbench. Cancel, or closing the dialog, returns without doing anything.
     */
    public static void requestRestart(Shell parentShell, boolean confirm, Collection<IInstallableUnit> features) {


        String title = "Restart Needed";
        String productList = "";
        for (IInstallableUnit unit : features) {
            String name = unit.getId();
            if (name.endsWith(FEATUREDOTGROUP) && !name.contains(".product.ui")) {
                name = name.substring(0, name.indexOf(FEATUREDOTGROUP));
                // The list shows the unit's p2 name property, not its id.
                name = unit.getProperty("org.eclipse.equinox.p2.name");
                productList += "          " + name + "\n";
            }
        }
        String message = "Newly discovered products: \n" + productList + "\n You will need to restart for the changes to take effect";
        if (parentShell == null) {
            // With no shell given, it uses the active workbench window, so this needs the UI
            // thread and an open window.
            parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        }

        MessageDialog dlg =
            new MessageDialog(parentShell, title, null, message, MessageDialog.QUESTION_WITH_CANCEL, new String[] { "Restart", "Cancel" }, 0);
        int ret = dlg.open();

        if (ret == 0) {
            PlatformUI.getWorkbench().restart();
        }
    }

    private boolean installFeatures(Collection<IInstallableUnit>toInstall, List<IPath> paths) throws CoreException {
        // Returns true only when resolution passed and the provisioning job ran without throwing
        // or failing. Metadata and artifact lookups are limited to the given paths, with
        // duplicates removed and order kept.
        boolean needsRestart = false;
        try {
            // An empty collection skips resolution entirely, and the method returns false.
            if (!toInstall.isEmpty()) {
                ProvisioningSession pSession = new ProvisioningSession(p2Agent);
                InstallOperation op = new InstallOperation(pSession, toInstall);
                Set<URI> uris = new LinkedHashSet<URI>();
                for (IPath p: paths) {
                    uris.add(p.toFile().toURI());
                }
                URI[] uriList = uris.toArray(new URI[uris.size()]);
                op.getProvisioningContext().setMetadataRepositories(uriList);
                op.getProvisioningContext().setArtifactRepositories(uriList);

                @SuppressWarnings({ "unused", "restriction" })
                IStatus rs = op.resolveModal(new NullProgressMonitor());
                if (rs instanceof MultiStatus) {
                    MultiStatus ms = (MultiStatus)rs;
                    // A multi-status result is copied into a new MultiStatus built from its
                    // children and fields before the severity checks.
                    rs = new MultiStatus(ms.getPlugin(), ms.getCode(), ms.getChildren(), ms.getMessage(), ms.getException());
                }
                // Cancel and error throw here; the outer catch prints them, and the method returns
                // false. Warning and info results go on to install.
                if (rs.getSeverity() == IStatus.CANCEL) {
                       printMultiStatus(rs, "Cancel");
                       throw new OperationCanceledException();
                } else if (rs.getSeverity() == IStatus.ERROR) {
                    printMultiStatus(rs, "Error");
                    throw new CoreException(rs);
                }

                try {
                    /* set restart only if the provisioning job succeeded */
                    IStatus jobStatus = op.getProvisioningJob(new NullProgressMonitor()).runModal(new NullProgressMonitor());
                    // matches is true when the severity hits any bit of the mask, so both an error
                    // and a cancel leave needsRestart false.
                    needsRestart = !jobStatus.matches(IStatus.ERROR | IStatus.CANCEL);
                } catch (Exception e ) {
                    // installation failed, no restart needed
                }
             }
        } catch (Exception e) {
            // A ProvisionException for a missing repository is swallowed silently and anything else
            // is printed. In every case the method then returns false.
            if (!(e instanceof ProvisionException) || (((ProvisionException)e).getStatus().getCode() != ProvisionException.REPOSITORY_NOT_FOUND)) {
                e.printStackTrace();
            }
        }
        return needsRestart;
    }

    /**
     * Recursive dump to standard output. Each deeper level appends " Child: " to the tag, so the
     * nesting depth shows as repeated suffixes.
     */
    void printMultiStatus(IStatus rs, String tag) {
        System.out.println(tag + " Code" + rs.getCode());
        System.out.println(" Message " + rs.getMessage());
        System.out.println(" Plugin " + rs.getPlugin());
        System.out.println(" Serverity " + rs.getSeverity());

        for (IStatus child : rs.getChildren()) {
            printMultiStatus(child, tag + " Child: ");
        }
    }

    /**
     * Loads the folder as a p2 metadata repository and sets its p2.system property. It adds every
     * group unit to the map under the unit's id and records the folder in siteRegistry. Other
     * exceptions are printed, and the folder contributes only what was added before the failure.
     */
    private void collectFeaturesToInstall(File site, Map<String, IInstallableUnit> featuresToInstall, IMetadataRepositoryManager manager) throws CoreException {
        try {
            URI location = site.toURI();
            IMetadataRepository repository = manager.loadRepository(location, new NullProgressMonitor());
            manager.setRepositoryProperty(location, "p2.system", Boolean.TRUE.toString());

            IQuery<IInstallableUnit> inclusionQuery = QueryUtil.createIUGroupQuery();
            IQueryResult<IInstallableUnit> included = repository.query(inclusionQuery, new NullProgressMonitor());
            Set<IInstallableUnit> includedIUs = included.toSet();
            if (!includedIUs.isEmpty()) {
                for (IInstallableUnit unit: includedIUs) {
                    featuresToInstall.put(unit.getId(), unit);
                    String id = unit.getId();
                    if (id.endsWith(FEATUREDOTGROUP)) {
                        id = id.substring(0, id.indexOf(FEATUREDOTGROUP));
                    }
                    // For example, "x.y.feature.group" at 3.0.0 found in folder F stores
                    // "x.y_3.0.0" mapped to F. Ids without the suffix are used as they are.
                    siteRegistry.put(id + "_" + unit.getVersion().toString(), site);
                }
            }
        } catch (ProvisionException pe) {
            // A missing repository is not printed. In that case the folder contributes nothing.
            if (pe.getStatus().getCode() != ProvisionException.REPOSITORY_NOT_FOUND) {
                pe.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Get site location for the product specifed by bundle
     *
     * @param bundle the bundle of the product
     */
    public File getBundleSite(Bundle bundle) {
        // A bundle "x.y" at 3.0.0 builds "x.y_3.0.0", the same key its feature group got during
        // discovery. The loop gives the same result as siteRegistry.get(id), and null when no
        // discovered site matches.
        String id = bundle.getSymbolicName() + "_" + bundle.getVersion().toString();
        for (String key : siteRegistry.keySet()) {
            if (!key.equals(id)) {
                continue;
            }
            return siteRegistry.get(key);
        }
        return null;
    }
}
