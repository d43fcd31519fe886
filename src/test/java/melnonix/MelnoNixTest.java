/*
 * Exercises the mod's update check end to end, using the current directory as the game folder.
 * Before each test, the mods folder and ctb_status.json are deleted and a local HTTP server starts
 * serving the info JSON and the zipped jar. Its address goes into the melnonix.updateSite
 * property. Each test then calls run(), which calls StandInLoader.main, and checks the printed
 * text, the jar bytes and the stored stamp.
 */
package melnonix;

import com.sun.net.httpserver.HttpServer;
import cpw.mods.fml.common.StandInLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

// Runs the mod through the stand-in loader in target/game, against an update site on 127.0.0.1.
public class MelnoNixTest {
    private static final File MODS = new File("mods");
    private static final File JAR = new File("mods/Call to Battle 2.jar");
    private static final File STATUS = new File("ctb_status.json");

    /**
     * Served at /ctb_info.json; tests that set it to null make that path answer 404.
     */
    private byte[] info = "{\"last_update\": \"200\"}".getBytes();
    private byte[] served;
    private int unsent; // bytes at the jar's end that the site leaves out before it closes
    private HttpServer server;

    @Before
    public void clearGameFolderAndServe() throws IOException {
        // listFiles returns null when mods is absent, and the files go first because File.delete
        // fails on a non-empty directory.
        File[] mods = MODS.listFiles();
        if (mods != null)
            for (File mod : mods)
                mod.delete();
        MODS.delete();
        STATUS.delete();
        served = zip("new");
        // Port 0 lets the system pick a free port, so the site URL is only known after creation.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/ctb_info.json") ? info : path.equals("/Call to Battle 2.jar") ? served : null;
            // A length of -1 tells the server there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body, 0, body == served ? body.length - unsent : body.length);
            exchange.close();
        });
        server.start();
        // The trailing slash matters if the mod appends file names such as ctb_info.json to this
        // base.
        System.setProperty("melnonix.updateSite", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    @Test
    public void freshGameFolderGetsTheJarAndTheStamp() throws IOException {
        assertTrue(run().contains("Updated CtB to the latest version."));
        assertArrayEquals(served, Files.readAllBytes(JAR.toPath()));
        assertEquals("{\"last_update\":\"200\"}", new String(Files.readAllBytes(STATUS.toPath())));
    }

    @Test
    public void olderOrUnreadableStoredStampReplacesTheJarAndAnEqualOneKeepsIt() throws IOException {
        // The stored stamp doubles as the assertion message, naming the failing case.
        for (String stored : new String[]{"100", "not a number"}) {
            install(JAR, stored);
            run();
            assertArrayEquals(stored, served, Files.readAllBytes(JAR.toPath()));
        }
        // A stored stamp equal to the served "200" must leave the old bytes untouched.
        byte[] old = install(JAR, "200");
        run();
        assertArrayEquals(old, Files.readAllBytes(JAR.toPath()));
        assertEquals("{\"last_update\":\"200\"}", new String(Files.readAllBytes(STATUS.toPath())));
    }

    @Test
    public void aZipWithACtbEntryIsTheJarThatIsUpdated() throws IOException {
        // No file is named like the jar; only its "ctb" entry, written by zip(), identifies it.
        File pack = new File("mods/ctb-pack.zip");
        install(pack, "100");
        run();
        assertArrayEquals(served, Files.readAllBytes(pack.toPath()));
        assertFalse(JAR.exists());
    }

    @Test
    public void unreachableInfoPrintsBothFailuresAndWritesNoJar() {
        info = null;
        String printed = run();
        assertTrue(printed.contains("Could not check for updates for Call to Battle."));
        assertTrue(printed.contains("Failed to update CtB for an unknown reason."));
        assertFalse(JAR.exists());
    }

    @Test
    public void aBrokenDownloadKeepsTheOldJarAndIsRetriedOnTheNextStart() throws IOException {
        // The stored stamp 100 is older than 200, so an update is attempted, and the truncated
        // download must not replace the old jar.
        byte[] old = install(JAR, "100");
        unsent = 10;
        assertTrue(run().contains("Failed to update CtB for an unknown reason."));
        assertArrayEquals(old, Files.readAllBytes(JAR.toPath()));
        unsent = 0;
        run();
        assertArrayEquals(served, Files.readAllBytes(JAR.toPath()));
    }

    private static String run() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally block restores System.out even when the mod throws.
        System.setOut(new PrintStream(printed, true));
        try {
            StandInLoader.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static byte[] install(File jar, String storedStamp) throws IOException {
        MODS.mkdir();
        byte[] old = zip("old");
        Files.write(jar.toPath(), old);
        Files.write(STATUS.toPath(), ("{\"last_update\":\"" + storedStamp + "\"}").getBytes());
        return old;
    }

    /**
     * Old and new archives differ only in the contents of the single "ctb" entry, so their bytes
     * tell them apart.
     */
    private static byte[] zip(String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ctb"));
            zip.write(content.getBytes());
        }
        return bytes.toByteArray();
    }
}
