/*
 * Starts the assembled Eclipse runtime as a child JVM through the launcher jar under
 * target/eclipse and asserts on the lines it prints. launch builds the command line, copies the
 * merged stdout and stderr into output on a reader thread, and ends the process by exit, by a key
 * sent to the restart dialog, or once an awaited line appears. site and brokenSite write p2
 * metadata repositories that serve as xdcpath entries, and profile reads back the last installed
 * SATProfile. Answering the dialog needs a display and xdotool. Tests that launch twice clear
 * output between launches.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the runtime that the build assembled, as the README does (the product under Xvfb).
 */
public class RuntimeTest {

    /**
     * A fresh root per test, which holds workspaces, p2 areas and sites.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** DiscoveryManager.XDCTOOLS_FEATURE_ID: the class itself needs the running plug-in. */
    private static final String XDCTOOLS = "org.eclipse.rtsc.xdctools.product.";

    /**
     * A synchronized StringBuffer, because the reader thread appends while launch's wait loop and
     * the tests read it.
     */
    private final StringBuffer output = new StringBuffer();

    /**
     * Runs the launcher with the -D options, the workspace and the arguments. With a key, it
     * answers the restart dialog with it and returns the exit code; with a line to wait for, it
     * ends the runtime once that line is printed and returns -1.
     */
    private int launch(List<String> options, File workspace, String key, String waitFor, String... args)
            throws Exception {
        // options go before -jar so the JVM takes them as system properties; args go after -data
        // to the launcher and application.
        List<String> command = new ArrayList<String>(List.of("java"));
        command.addAll(options);
        command.addAll(List.of("-jar", "target/eclipse/plugins/org.eclipse.equinox.launcher.jar", "-data",
                workspace.getPath()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets log lines written to stderr reach output too.
        Process eclipse = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Drains the process output until it closes; without it the child could block on a full
        // pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = eclipse.inputReader()) {
                lines.lines().forEach(line -> output.append(line).append('\n'));
            } catch (IOException e) {
                // the output ends with the process
            }
        });
        reader.start();
        // xdotool waits for a window named "Restart Needed", focuses it and sends the key. Its own
        // wait is bounded at 60 seconds and its result is not checked.
        if (key != null) {
            new ProcessBuilder("xdotool", "search", "--sync", "--name", "Restart Needed", "windowfocus", "--sync",
                    "key", key).inheritIO().start().waitFor(60, TimeUnit.SECONDS);
        }
        if (waitFor != null) {
            // Polls every 200 ms until the line shows up or the process exits.
            while (!output.toString().contains(waitFor) && eclipse.isAlive()) {
                Thread.sleep(200);
            }
            // destroy asks for normal termination, so the exit code says nothing and -1 is
            // returned instead.
            eclipse.destroy();
        }
        // Gives the process 120 seconds to end, then kills it.
        if (!eclipse.waitFor(120, TimeUnit.SECONDS)) {
            eclipse.destroyForcibly();
        }
        // Joining the reader ensures all output is in the buffer before callers assert on it.
        reader.join();
        return waitFor == null ? eclipse.exitValue() : -1;
    }

    /** Makes a p2 metadata repository in dir with a feature group for each id, version, name. */
    private static void site(File dir, String... units) throws IOException {
        // units holds triples, so size is units.length / 3. For example, the 12 strings in the
        // install test give size 4.
        StringBuilder xml = new StringBuilder("<?metadataRepository version='1.2.0'?><repository name='site' "
                + "type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
                + "<units size='" + units.length / 3 + "'>");
        for (int i = 0; i < units.length; i += 3) {
            // Each unit is flagged as a group and provides its own id and version in the p2
            // installable-unit namespace; brokenSite replaces its touchpoint element.
            xml.append("<unit id='" + units[i] + "' version='" + units[i + 1] + "'><properties size='2'>"
                    + "<property name='org.eclipse.equinox.p2.name' value='" + units[i + 2] + "'/>"
                    + "<property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>"
                    + "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + units[i]
                    + "' version='" + units[i + 1] + "'/></provides><touchpoint id='null' version='0.0.0'/></unit>");
        }
        // The repository is the single uncompressed content.xml in dir.
        Files.writeString(new File(dir, "content.xml").toPath(), xml + "</units></repository>");
    }

    /** Makes a site in dir whose one feature group this runtime can't install, for the reason in xml. */
    private static void brokenSite(File dir, String xml) throws IOException {
        // One group, acme.x, whose touchpoint element is then swapped for xml.
        site(dir, "acme.x.feature.group", "1.0.0", "Acme X");
        Path content = new File(dir, "content.xml").toPath();
        // The search text must equal the touchpoint element site writes, or replace changes
        // nothing.
        Files.writeString(content, Files.readString(content).replace("<touchpoint id='null' version='0.0.0'/>", xml));
    }

    /** The product's options (second usage form) for one xdcpath entry, with a p2 area of its own. */
    private List<String> productOptions(File site) throws IOException {
        // Every call makes a new p2 data area, so launches share no installed profile; target and
        // platform are given directly rather than looked up.
        return List.of("-Declipse.p2.data.area=" + tmp.newFolder(), "-Dcfg=a.cfg", "-Dtarget=T", "-Dplatform=P",
                "-Dcodegentoollocation=" + tmp.getRoot(), "-Dxdctoollocation=" + tmp.getRoot(), "-Dxdcpath=" + site);
    }

    /**
     * Returns the text of the last .profile.gz by sorted name. The profile registry folder must
     * exist, that is, something must have been installed into p2.
     */
    private static String profile(File p2) throws IOException {
        File[] profiles = new File(p2, "org.eclipse.equinox.p2.engine/profileRegistry/SATProfile.profile")
                .listFiles((dir, name) -> name.endsWith(".profile.gz"));
        Arrays.sort(profiles);
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(profiles[profiles.length - 1]))) {
            // Decoded with the platform default charset.
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void applicationTracesTargetAndPlatform() throws Exception {
        // Reuses LookupTest's board, with the target mapped to T1 and the platform to P1.
        String packages = LookupTest.board(tmp.newFolder("board"), "T1", "P1");
        // Runs the plug-in's own application in place of the product; the compiler options match
        // the board's target entry.
        launch(List.of("-Dxdcpath=" + packages, "-Dxdc.CompilerBuildOptions=-mcpu=cortex-m4",
                "-Dxdctoollocation=" + tmp.getRoot()), tmp.newFolder("ws"), null, null, "-application",
                "org.eclipse.rtsc.xdctools.adapter.satplugin");
        assertTrue(output.toString(), output.toString().contains("[SAT] Found target T1"));
        // A single xdcpath entry, so the platform mapping for T1 gives [P1].
        assertTrue(output.toString(), output.toString().contains("[SAT] Found platform [P1]"));
    }

    @Test
    public void productWithoutOptionsPrintsBothUsages() throws Exception {
        // With no options the product exits with 0 after printing usage.
        assertEquals(0, launch(List.of(), tmp.newFolder("ws"), null, null));
        // Splitting on the marker gives one more part than there are occurrences when text follows
        // the last one, so 3 parts mean two usage forms.
        assertEquals(output.toString(), 2, output.toString().split("USAGE: eclipsec -vmargs").length - 1);
    }

    @Test
    public void productInstallsNewFeatureGroupsRestartsAndReadsTheProperties() throws Exception {
        // newFolder returns the inner folder, so tools is xdctools/packages.
        File board = tmp.newFolder("board");
        File tools = tmp.newFolder("xdctools", "packages");
        File p2 = tmp.newFolder("p2");
        // Four groups on the board site: two acme groups, the group whose id is given below as a
        // product id, and the XDC tools core group.
        site(board, "acme.a.feature.group", "1.0.0", "Acme A", "acme.b.feature.group", "1.0.0", "Acme B",
                "org.eclipse.rtsc.xdctools.stubs.feature.group", "1.0.0", "Stand-in",
                XDCTOOLS + "core.feature.group", "1.0.0", "XDC tools");
        // traceEnable turns on the "[SAT] ..." lines asserted below.
        List<String> options = List.of("-Declipse.p2.data.area=" + p2, "-Dxdc.sat.traceEnable=true", "-Dcfg=a.cfg",
                "-Dcodegentoollocation=" + tmp.getRoot(), "-Dxdctoollocation=" + tools,
                "-Dxdcpath=" + LookupTest.board(board, "T1", "P1"));
        List<String> form1 = new ArrayList<String>(options);
        form1.add("-Dxdc.CompilerBuildOptions=-mcpu=cortex-m4");
        // 23 is IApplication.EXIT_RESTART: pressing Return in the restart dialog restarts the
        // workbench. The trailing args are the product ids whose locations Product prints.
        assertEquals(23, launch(form1, tmp.newFolder("ws1"), "Return", null, "org.eclipse.rtsc.xdctools.stubs",
                XDCTOOLS + "core", "unknown.id"));
        String printed = output.toString();
        assertTrue(printed, printed.contains("restart flag: true"));
        assertTrue(printed, printed.contains("[SAT] Get target from xdccore api"));
        assertTrue(printed, printed.contains("XDC properties: xdctoollocation=" + tools + " codegentoollocation="
                + tmp.getRoot() + " xdcpath=[" + board + "/packages] target=T1 platform=P1"));
        // A group found on a site maps to that site's directory, the XDC tools core group maps to
        // xdctoollocation, and an unknown id maps to null.
        assertTrue(printed, printed.contains("product location org.eclipse.rtsc.xdctools.stubs: " + board + "\n"));
        assertTrue(printed, printed.contains("product location " + XDCTOOLS + "core: "
                + tools + "\n"));
        assertTrue(printed, printed.contains("product location unknown.id: null"));
        // The profile has acme.a but no XDC tools group, so the latter is not installed from the
        // site.
        String installed = profile(p2);
        assertTrue(installed.contains("'acme.a.feature.group'"));
        assertFalse(installed.contains(XDCTOOLS));

        // what the profile has at the same or a higher version is not installed again
        File older = tmp.newFolder("older", "packages");
        // The same p2 area now sees acme.a at the installed version and acme.b at 0.9.0, below the
        // 1.0.0 offered before.
        site(older.getParentFile(), "acme.a.feature.group", "1.0.0", "Acme A", "acme.b.feature.group", "0.9.0", "B");
        List<String> form2 = new ArrayList<String>(options);
        // These -D options come after the ones in options; with a duplicate system property the
        // JVM keeps the last, so this xdcpath applies, and target and platform are given directly.
        form2.addAll(List.of("-Dtarget=T9", "-Dplatform=P9", "-Dxdcpath=" + older));
        // Clears the first launch's output so the assertions read only the second.
        output.setLength(0);
        // Waits for the preferences line, then ends the runtime; no dialog is expected.
        launch(form2, tmp.newFolder("ws2"), null, "RTSC preferences:");
        // No restart flag is stored, since nothing new was installed.
        assertTrue(output.toString(), output.toString().contains("restart flag: null"));
        assertTrue(output.toString(), output.toString().contains("target=T9 platform=P9"));
    }

    @Test
    public void failedInstallAsksForNoRestartAndNoProductGetsNoXdcProvider() throws Exception {
        // the group requires a unit that no site has, so resolution fails
        File unmet = tmp.newFolder("unmet");
        // acme.missing is on no site, so the required unit cannot be met.
        brokenSite(unmet, "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' "
                + "name='acme.missing' range='0.0.0'/></requires><touchpoint id='null' version='0.0.0'/>");
        launch(productOptions(unmet), tmp.newFolder("ws1"), null, "RTSC preferences:");
        // The failed resolution is reported with an error code.
        assertTrue(output.toString(), output.toString().contains("Error Code"));

        // the group resolves, but the provisioning job fails: this runtime has no OSGi touchpoint;
        // and started without a product, the project gets no XDC provider
        File failing = tmp.newFolder("failing");
        // An OSGi touchpoint, which the comment above says this runtime lacks.
        brokenSite(failing, "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>");
        output.setLength(0);
        // "-product none" starts without a product and runs the product application by id.
        launch(productOptions(failing), tmp.newFolder("ws2"), null, "RTSC preferences:", "-product", "none",
                "-application", "org.eclipse.rtsc.xdctools.stubs.product");
        assertTrue(output.toString(), output.toString().contains("restart flag: null"));
        // Without a product, the adapter manager returns no XDC provider for the project.
        assertTrue(output.toString(), output.toString().contains("XDC properties: no provider"));
    }
}
