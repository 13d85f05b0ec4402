/*
 * Tests Main.exec end to end against a local JDK HttpServer that serves descriptor XML and files
 * from in-memory maps keyed by request path, each with its own Last-Modified time. Each test
 * registers bodies with serve, points descriptor.url at the server, runs Main against a temporary
 * base.home, and then checks the files written, the request log and the .au.xml record. Setup
 * starts the server and sets base.home; teardown stops it and clears every property the tests may
 * set, so no state leaks between tests.
 */
package lanriza.au;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  HttpServer server;
  String url;
  File home;
  /**
   * Request path to body; answer returns 404 for any path missing here.
   */
  Map<String, String> bodies = new HashMap<String, String>();
  /**
   * Milliseconds since the epoch, always filled together with bodies by serve, so answer never
   * looks up a missing key.
   */
  Map<String, Long> modified = new HashMap<String, Long>();
  /**
   * Synchronized because the server's thread appends while the test thread reads and clears it.
   */
  List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  @Before
  public void start() throws IOException {
    // Port 0 lets the system pick a free port; url is then built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    home = tmp.newFolder("home");
    System.setProperty("base.home", home.getPath());
  }

  @After
  public void stop() {
    server.stop(0);
    // The JVM-wide proxy keys are cleared as well, in case a run set them, so they cannot route a
    // later test's requests.
    for (String p : new String[] {"descriptor.url", "base.home", "proxy.url", "proxySet", "proxyHost", "proxyPort"}) {
      System.clearProperty(p);
    }
  }

  void answer(HttpExchange ex) throws IOException {
    // The full request URI is logged, so requests that reach the server through a proxy show their
    // absolute form with scheme and host.
    requests.add(ex.getRequestURI().toString());
    String path = ex.getRequestURI().getPath();
    if (!bodies.containsKey(path)) {
      // A length of -1 sends the 404 with no body.
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    // HTTP dates need English day and month names in GMT, whatever the default locale and zone
    // are.
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    ex.getResponseHeaders().set("Last-Modified", f.format(new Date(modified.get(path))));
    byte[] body = bodies.get(path).getBytes("UTF-8");
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  void serve(String path, String body, long seconds) {
    bodies.put(path, body);
    modified.put(path, seconds * 1000);
  }

  /**
   * Three filesets: ./lib marked clean, conf unmarked, and ../outside, which points above the base
   * directory; x.txt is served so that any fetch of it would succeed and show up in requests.
   */
  void serveFiles(String codebase) {
    serve("/descriptor.xml", "<descriptor codebase=\"" + codebase + "\">"
        + "<fileset dir=\"./lib\" clean=\"Yes\"><file name=\"a.txt\"/><file name=\"b.txt\"/></fileset>"
        + "<fileset dir=\"conf\"><file name=\"app.conf\"/></fileset>"
        + "<fileset dir=\"../outside\"><file name=\"x.txt\"/></fileset>"
        + "</descriptor>", 1700000000L);
    serve("/lib/a.txt", "a1", 1700000000L);
    serve("/lib/b.txt", "b1", 1700000000L);
    serve("/conf/app.conf", "conf1", 1700000000L);
    serve("/outside/x.txt", "x1", 1700000000L);
  }

  int run(String descriptorUrl) {
    System.setProperty("descriptor.url", descriptorUrl);
    return new Main().exec(new String[0]);
  }

  String read(String rel) throws IOException {
    return new String(Files.readAllBytes(new File(home, rel).toPath()), "UTF-8");
  }

  @Test
  public void firstRunDownloadsEveryFileInsideBaseDirAndRecordsIt() throws Exception {
    serveFiles(url);
    assertEquals(0, run(url + "/descriptor.xml"));

    assertEquals("a1", read("lib/a.txt"));
    assertEquals("b1", read("lib/b.txt"));
    assertEquals("conf1", read("conf/app.conf"));
    // Nothing is written outside home, and x.txt is never even requested.
    assertFalse(new File(tmp.getRoot(), "outside/x.txt").exists());
    assertFalse(requests.toString().contains("x.txt"));

    NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(home, ".au.xml")).getElementsByTagName("file");
    List<String> urls = new ArrayList<String>();
    for (int i = 0; i < entries.getLength(); i++) {
      urls.add(((Element) entries.item(i)).getAttribute("url"));
    }
    // Four entries: the descriptor plus the three in-base files, with none for x.txt.
    assertEquals(4, urls.size());
    assertEquals(new HashSet<String>(Arrays.asList(url + "/descriptor.xml", url + "/lib/a.txt",
        url + "/lib/b.txt", url + "/conf/app.conf")), new HashSet<String>(urls));
  }

  @Test
  public void onlyWhatIsNewerIsFetchedAgain() throws Exception {
    serveFiles(url);
    assertEquals(0, run(url + "/descriptor.xml"));

    requests.clear();
    assertEquals(0, run(url + "/descriptor.xml"));
    // With unchanged times, the second run fetches only the descriptor.
    assertEquals(Arrays.asList("/descriptor.xml"), requests);

    serve("/descriptor.xml", bodies.get("/descriptor.xml"), 1700000060L);
    serve("/lib/a.txt", "a2", 1700000060L);
    // b.txt gets new content but keeps its old time, so it must not be fetched again; an equal
    // time counts as not newer.
    serve("/lib/b.txt", "b2", 1700000000L);
    assertEquals(0, run(url + "/descriptor.xml"));
    assertEquals("a2", read("lib/a.txt"));
    assertEquals("b1", read("lib/b.txt"));
  }

  @Test
  public void cleanDeletesUnlistedFilesOnlyInFilesetsMarkedClean() throws Exception {
    serveFiles(url);
    serve("/descriptor.xml", bodies.get("/descriptor.xml").replace("</descriptor>",
        "<fileset clean=\"1\"><file name=\"root.txt\"/></fileset></descriptor>"), 1700000000L);
    serve("/root.txt", "r1", 1700000000L);
    assertTrue(new File(home, "lib").mkdirs() && new File(home, "conf").mkdirs());
    Files.write(new File(home, "lib/old.txt").toPath(), "old".getBytes("UTF-8"));
    Files.write(new File(home, "conf/extra.conf").toPath(), "extra".getBytes("UTF-8"));

    assertEquals(0, run(url + "/descriptor.xml"));
    assertFalse(new File(home, "lib/old.txt").exists());
    assertEquals("a1", read("lib/a.txt"));
    // conf is not marked clean, so its unlisted file survives.
    assertEquals("extra", read("conf/extra.conf"));
    assertEquals("r1", read("root.txt"));
  }

  @Test
  public void proxyUrlCarriesRequestsForUnresolvableHosts() throws Exception {
    // The reserved .invalid domain cannot resolve, so a successful run proves every request went
    // through proxy.url.
    serveFiles("http://updates.invalid");
    System.setProperty("proxy.url", url);

    assertEquals(0, run("http://updates.invalid/descriptor.xml"));
    assertEquals("a1", read("lib/a.txt"));
    assertEquals("http://updates.invalid/descriptor.xml", requests.get(0));
    for (String r : requests) {
      assertTrue(r, r.startsWith("http://updates.invalid/"));
    }

    HttpServer port80;
    try {
      // Binding port 80 often needs privileges; when it fails, the test is skipped rather than
      // failed.
      port80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    } catch (IOException e) {
      Assume.assumeNoException("a proxy without port needs port 80", e);
      return;
    }
    port80.createContext("/", this::answer);
    port80.start();
    try {
      requests.clear();
      System.setProperty("proxy.url", "http://127.0.0.1");
      // A fresh home has no record from the first run, so the descriptor is fetched again.
      System.setProperty("base.home", tmp.newFolder("home80").getPath());
      assertEquals(0, run("http://updates.invalid/descriptor.xml"));
      assertEquals("http://updates.invalid/descriptor.xml", requests.get(0));
    } finally {
      port80.stop(0);
    }
  }

  @Test
  public void missingOrUnreachableDescriptor() {
    // With no descriptor.url set, exec returns 0 and leaves home empty.
    assertEquals(0, new Main().exec(new String[0]));
    assertArrayEquals(new String[0], home.list());

    // A descriptor that answers 404 makes exec return 1.
    assertEquals(1, run(url + "/missing.xml"));
  }
}
