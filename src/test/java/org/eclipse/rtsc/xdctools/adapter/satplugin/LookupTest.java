/*
 * Runs the target/platform lookup in-process and checks what it logs. setUp sets the system
 * properties the lookup reads and attaches a handler that copies each record's message into trace,
 * and tearDown undoes both so no test sees another's state. board writes a directory whose
 * plugin.xml names a target and a platform mapping file. The returned packages path is passed as
 * an xdcpath entry. Tests assert on trace, on the printed usage, or on the values the provider and
 * adapter factory return.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the target/platform lookup rests on, with the real stand-ins and mapping files.
 */
public class LookupTest {

    /**
     * Each test gets a fresh root, deleted afterwards; setUp points xdctoollocation at it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by handler in publish order; JUnit makes a new instance per test, so each test starts
     * with an empty list.
     */
    private final List<String> trace = new ArrayList<String>();

    /**
     * Keeps only getMessage(), the raw message text, so assertions compare the literal strings the
     * lookup logs.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            trace.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    /**
     * Makes dir with a plugin.xml naming a target mapping (cortex-m4 options give target) and a
     * platform mapping (target gives platform); returns dir/packages as an xdcpath entry.
     */
    static String board(File dir, String target, String platform) throws IOException {
        // plugin.xml and both mapping files sit in dir, the parent of the packages entry this
        // returns.
        new File(dir, "packages").mkdirs();
        Files.writeString(new File(dir, "plugin.xml").toPath(),
                "<plugin><rtscTarget file='t.json'/><rtscPlatform file='p.json'/></plugin>");
        // The options pattern is matched against the whole property value, so the leading and
        // trailing ".*" let "-O2 -mcpu=cortex-m4" from setUp match.
        Files.writeString(new File(dir, "t.json").toPath(),
                "[{\"CompilerBuildOptions\": \".*-mcpu=cortex-m4.*\", \"target\": \"" + target + "\"}]");
        // The platform entry applies only when the looked-up target matches this target name, e.g.
        // "T1" for board(..., "T1", "P1").
        Files.writeString(new File(dir, "p.json").toPath(),
                "[{\"target\": \"" + target + "\", \"platform\": \"" + platform + "\"}]");
        return dir + "/packages";
    }

    @Before
    public void setUp() {
        // The handler must sit on the logger with exactly this name to see the lookup's messages.
        Logger.getLogger("org.eclipse.rtsc.xdctools.ui.logger").addHandler(handler);
        // Contains -mcpu=cortex-m4, so every board's target entry applies.
        System.setProperty("xdc.CompilerBuildOptions", "-O2 -mcpu=cortex-m4");
        System.setProperty("xdctoollocation", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        Logger.getLogger("org.eclipse.rtsc.xdctools.ui.logger").removeHandler(handler);
        // xdcpath is cleared too, since tests set it themselves.
        for (String key : new String[] {"xdc.CompilerBuildOptions", "xdctoollocation", "xdcpath"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void applicationWithoutXdcpathPrintsUsageAndLooksUpNothing() throws Exception {
        // System.out is restored in finally so that a failing start does not leave later output
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // No xdcpath is set, so start prints usage and returns EXIT_OK.
            assertEquals(IApplication.EXIT_OK, new TargetPlatformLookup().start(null));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("USAGE:"));
        // An empty trace shows that no lookup step was logged.
        assertEquals(new ArrayList<String>(), trace);
    }

    @Test
    public void lastPackagesEntryGivesTargetAndFirstPlatformMappingEndsSearch() throws Exception {
        // Two entries separated by ";". The assertions expect the target from b's mapping (T2),
        // but the platform search stops at a's mapping, whose only entry is for T1, so the
        // platform list is empty: "[]".
        System.setProperty("xdcpath", board(tmp.newFolder("a"), "T1", "P1") + ";" + board(tmp.newFolder("b"), "T2", "P2"));
        new TargetPlatformLookup().start(null);
        assertTrue(trace.toString(), trace.contains("[SAT] Found target T2"));
        assertTrue(trace.toString(), trace.contains("[SAT] Found platform []"));
    }

    @Test
    public void targetOfProvider() throws Exception {
        SATXDCPropertyProvider provider = new SATXDCPropertyProvider();
        // The board sits under tmp/packages/board, so the parent entry used below contains
        // "packages" but does not end with it, which tests "ends in" rather than "contains".
        String packages = board(new File(tmp.getRoot(), "packages/board"), "T1", "P1");
        System.setProperty("xdcpath", packages);
        // Resolved with setUp's compiler options against the board's target mapping.
        assertEquals("T1", provider.getXDCTarget());
        // an entry that does not end in "packages" is not read for the target
        System.setProperty("xdcpath", new File(packages).getParent());
        assertNull(provider.getXDCTarget());
    }

    @Test
    public void adapterOnlyForProjects() {
        // A plain Object is not a project, so the factory gives no provider.
        assertNull(new RTSCAdapterFactory().getAdapter(new Object(), IXDCPropertyProvider.class));
    }
}
