/*
 * Updates files under a base directory from an XML descriptor fetched over HTTP, using each
 * resource's Last-Modified header to decide what to fetch. update reads the proxy, base directory
 * and descriptor URL from system properties or environment, loads the saved metadata from the
 * .au.xml file into meta_data, and compares the descriptor's timestamp with it. If the descriptor
 * is newer, it is parsed into file sets, each listed file that is newer is downloaded, the
 * metadata is written back, and files not listed are deleted from file sets marked for cleaning.
 * meta_data is shared state that read_meta must fill before shouldDownload, doDownload or
 * check_new_updates run.
 */
package lanriza.au;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Main {
  /**
   * The process exit status is the value from exec: 0 on a normal end, 1 when any exception
   * escaped update.
   */
  public static void main(String[] args) {
    Main m = new Main();
    System.exit(m.exec(args));
  }

  /**
   * All local paths are resolved against this; it starts as the working directory and update may
   * replace it from the base.home property before any file work.
   */
  Path BASE_DIR = Paths.get(System.getProperty("user.dir")).toAbsolutePath();

  /**
   * An early return inside update, such as when no descriptor URL is given, still counts as a
   * normal end and yields 0.
   */
  public int exec(String[] args) {
    try {
      System.out.println("Starting Auto Updater.");
      this.update(args);
      System.out.println("Auto Updater Normal End.");
      return 0;
    } catch (Exception e) {
      System.out.println("Auto Updater Error End.");
      e.printStackTrace(System.out);
      return 1;
    }
  }

  void update(String[] args) throws Exception {
    String proxyUrl;

    // Precedence is the proxy.url property, then HTTP_PROXY, then HTTPS_PROXY; the first one that
    // is set wins.
    if (System.getProperty("proxy.url") != null) {
      proxyUrl = System.getProperty("proxy.url");
    } else if (System.getenv("HTTP_PROXY") != null) {
      proxyUrl = System.getenv("HTTP_PROXY");
    } else if (System.getenv("HTTPS_PROXY") != null) {
      proxyUrl = System.getenv("HTTPS_PROXY");
    } else {
      proxyUrl = null;
    }

    if (proxyUrl != null) {
      System.out.println("Proxy Detected For Auto Updater: " + proxyUrl);
      // URI reports port -1 when none is given, so a proxy written without a port is set to port
      // 80, while one ending in ":3128" gets port 3128.
      URI u = URI.create(proxyUrl);
      System.setProperty("proxySet", "true");
      System.setProperty("proxyHost", u.getHost());
      System.setProperty("proxyPort", (u.getPort() == -1 ? 80 : u.getPort()) + "");
    } else {
      System.out.println("No Proxy Specified For Auto Updater.");
    }

    String baseHome = System.getProperty("base.home");
    if (baseHome != null) {
      BASE_DIR = Paths.get(baseHome).toAbsolutePath().normalize();
    }
    System.out.println("BASE_DIR: " + BASE_DIR);

    // A missing or empty descriptor URL ends the run without error, so the exit status is still 0.
    String descriptor_url = System.getProperty("descriptor.url");
    if ((descriptor_url == null) || ("".equals(descriptor_url))) {
      System.out.println("Error: No Descriptor Specified For Auto Updater.");
      return;
    }
    System.out.println("descriptor url: " + descriptor_url);

    // Must run before check_new_updates, because shouldDownload reads meta_data and would fail on
    // the initial null.
    this.meta_data = read_meta();

    XDescriptor xdescriptor = check_new_updates(descriptor_url);
    if (xdescriptor == null) {
      System.out.println("no new updates.");
      return;
    }

    // Metadata is saved only after every download succeeded; if fetchFileSet throws, the
    // descriptor timestamp recorded in check_new_updates is not persisted, so the next run checks
    // the descriptor again.
    this.fetchFileSet(xdescriptor);
    this.save_meta();
    this.clean(xdescriptor);
  }

  /**
   * Only regular files directly inside a cleaned file set's directory are considered;
   * subdirectories are neither entered nor deleted.
   */
  void clean(XDescriptor xdescriptor) {
    System.out.println("START cleaning...");
    List<XFileSet> fileSets = xdescriptor.fileSets;

    for (int i = 0; i < fileSets.size(); i++) {
      XFileSet xFileSet = fileSets.get(i);
      String dir = xFileSet.dir;

      if (!xFileSet.clean) {
        continue;
      }

      // A dir such as "../other" resolves outside BASE_DIR, so that file set is never cleaned.
      if (!isInsideBaseDir(BASE_DIR.resolve(dir))) {
        System.out.println("  skipping dir outside BASE_DIR:" + dir);
        continue;
      }
      File target_dir = BASE_DIR.resolve(dir).normalize().toFile();
      List<XFile> files = xFileSet.files;
      List<String> filesInDescriptor = new ArrayList<String>();
      // The metadata file is always kept, which matters when a cleaned file set's dir is BASE_DIR
      // itself.
      filesInDescriptor.add(BASE_DIR.resolve(META_FILE_NAME).toString());
      for (int j = 0; j < files.size(); j++) {
        XFile xFile = files.get(j);
        String filename = xFile.name;
        String localRelFilePath = Paths.get(dir, filename).normalize().toString();
        // Kept files are matched by exact string equality against File.getAbsolutePath, so both
        // sides are built from BASE_DIR the same way.
        String localAbsFilePath = this.BASE_DIR.resolve(localRelFilePath).normalize().toString();
        filesInDescriptor.add(localAbsFilePath);
      }
      System.out.println("  dir:" + dir);
      // listFiles returns null when the directory does not exist or is not a directory, and such a
      // file set is skipped.
      File[] target_files = target_dir.listFiles();
      if (target_files == null) {
        continue;
      }
      for (File file : target_files) {
        if (file.isFile()) {
          String fn = file.getAbsolutePath();
          if (filesInDescriptor.indexOf(fn) == -1) {
            // The printed value is the result of delete; a failed delete is reported but does not
            // stop the loop.
            System.out.println("    file... \"" + fn + "\" = " + file.delete());
          }
        }
      }
    }
  }

  /**
   * Both paths are normalized, and Path.startsWith compares whole name elements, so with BASE_DIR
   * "/opt/app" the path "/opt/app/../etc" is outside, and so is "/opt/app2".
   */
  private boolean isInsideBaseDir(Path p) {
    Path base = BASE_DIR.toAbsolutePath().normalize();
    return p.toAbsolutePath().normalize().startsWith(base);
  }

  static String META_FILE_NAME = ".au.xml";

  /**
   * The file is fully rewritten from meta_data, one file element per URL, with the local relative
   * location and the last-modified time in epoch milliseconds.
   */
  void save_meta() throws IOException, ParserConfigurationException {
    String meta_fn = BASE_DIR.resolve(META_FILE_NAME).toString();

    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

    // root elements
    Document doc = docBuilder.newDocument();
    Element rootElement = doc.createElement("remote_files");
    doc.appendChild(rootElement);

    for (Map.Entry<String, RemoteFile> entry : meta_data.entrySet()) {
      String url = entry.getKey();
      RemoteFile rf = entry.getValue();
      Element fileElement = doc.createElement("file");
      fileElement.setAttribute("url", url);
      fileElement.setAttribute("location", rf.path);
      fileElement.setAttribute("LastModified", rf.lastModified + "");
      rootElement.appendChild(fileElement);
    }

    try {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(new File(meta_fn));
      transformer.transform(source, result);
    } catch (TransformerException e) {
      // Transformer failures are wrapped so callers only handle IOException.
      throw new IOException(e);
    }
  }

  /**
   * A missing metadata file yields an empty map, so every URL counts as new on the first run.
   */
  Map<String, RemoteFile> read_meta() throws IOException {
    File file = BASE_DIR.resolve(META_FILE_NAME).toFile();
    if (!file.exists()) {
      return new HashMap<String, RemoteFile>();
    }
    Map<String, RemoteFile> map = new HashMap<String, RemoteFile>();
    FileInputStream fileInputStream = new FileInputStream(file);

    try {
      // Uses the shared factory, which has external entities and external DTD loading turned off.
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(fileInputStream);
      Element root = document.getDocumentElement();
      NodeList files = root.getElementsByTagName("file");
      for (int i = 0; i < files.getLength(); i++) {
        Element file_node = (Element) files.item(i);
        String url = file_node.getAttribute("url");
        RemoteFile rf = new RemoteFile(file_node.getAttribute("location"),
            Long.parseLong(file_node.getAttribute("LastModified")));
        map.put(url, rf);
      }
    } catch (ParserConfigurationException e) {
      // Parser errors are only printed, and the map built so far is returned, so a file that
      // cannot be parsed behaves like an empty record and everything is fetched again.
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } finally {
      fileInputStream.close();
    }
    return map;
  }

  /**
   * One metadata record: path is the location relative to BASE_DIR, which is null for the
   * descriptor itself, and lastModified is in epoch milliseconds.
   */
  class RemoteFile {
    RemoteFile(String path, long lm) {
      this.path = path;
      this.lastModified = lm;
    }

    String path = null;
    long lastModified = 0;
  }

  /**
   * Parsed descriptor: codebase is the URL prefix for every listed file, and lastModified is the
   * descriptor's own header time.
   */
  class XDescriptor {
    String codebase;

    XDescriptor(String codebase, long lm) {
      this.codebase = codebase;
      this.lastModified = lm;
    }

    long lastModified = 0;

    List<XFileSet> fileSets = new ArrayList<XFileSet>();
  }

  /**
   * A directory relative to BASE_DIR, whether unlisted files in it are deleted after the update,
   * and the file names listed under it.
   */
  class XFileSet {
    String dir;

    boolean clean = false;

    List<XFile> files = new ArrayList<XFile>();

    XFileSet(String dir, boolean clean) {
      this.dir = dir;
      this.clean = clean;
    }
  }

  class XFile {
    String name;

    XFile(String name) {
      this.name = name;
    }
  }

  /**
   * HTTP date format with English locale, so weekday and month names parse whatever the JVM's
   * default locale is.
   */
  static SimpleDateFormat[] LM_FORMATs = {
      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
  };

  static final int DEFAULT_BUFFER_SIZE = 8192;

  /**
   * Formats are tried in order and the first successful parse wins; null means none matched.
   */
  static Date getDT(String str) {
    for (int i = 0; i < LM_FORMATs.length; i++) {
      SimpleDateFormat f = LM_FORMATs[i];
      try {
        return f.parse(str);
      } catch (Exception e) {
        // try the next format
      }
    }
    return null;
  }

  /**
   * The target is overwritten, not appended to, and copied in 8192-byte chunks until read returns
   * -1.
   */
  static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
    // make sure the folder exist, otherwise the FileOutputStream will throw a
    // bloody exception.
    File parentDir = file.getParentFile();
    if (!parentDir.exists()) {
      parentDir.mkdirs();
    }

    // copy
    FileOutputStream outputStream = new FileOutputStream(file, false);
    try {
      byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
      int n = 0;
      while ((n = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, n);
      }
    } finally {
      outputStream.close();
    }

  }

  /**
   * Header names are matched case-insensitively, and the null key that HttpURLConnection uses for
   * the status line is skipped.
   */
  long getLastModified(Map<String, List<String>> responseHeader) {
    for (Map.Entry<String, List<String>> entry : responseHeader.entrySet()) {
      String key = entry.getKey();
      if ((key != null) && "last-modified".equals(key.toLowerCase())) {
        List<String> value = entry.getValue();
        for (int i = 0; i < value.size(); i++) {
          String item = value.get(i);
          Date dt = getDT(item);
          if (dt != null) {
            return dt.getTime();
          }
        }
      }
    }
    // Without a usable header the current time is used, which is later than any stored time, so
    // such a resource is downloaded on every run.
    return System.currentTimeMillis();
  }

  Map<String, RemoteFile> meta_data = null;

  /**
   * A URL not yet recorded is always fetched; otherwise only a strictly newer time counts, e.g.
   * stored 5000 and header 5000 gives false, header 5001 gives true.
   */
  boolean shouldDownload(String url, long lm) {
    if (!meta_data.containsKey(url)) {
      return true;
    }
    RemoteFile rf = meta_data.get(url);
    if (lm > rf.lastModified) {
      return true;
    } else {
      return false;
    }
  }

  boolean doDownload(String remoteFile, String localAbsFilePath, String localRelFilePath) throws IOException {
    System.out.println("START doDownload..." + remoteFile);
    HttpURLConnection connection = (HttpURLConnection) new URL(remoteFile).openConnection();

    // Reading the headers sends the request, so the decision is made before the body is read.
    Map<String, List<String>> map = connection.getHeaderFields();

    long lm = this.getLastModified(map);
    boolean shouldDownload = this.shouldDownload(remoteFile, lm);
    System.out.println("  :shouldDownload=" + shouldDownload);
    if (shouldDownload) {
      InputStream responseInputStream = connection.getInputStream();
      try {
        copyInputStreamToFile(responseInputStream, new File(localAbsFilePath));
        // The record is updated only after the copy finished; if the copy throws, the old time
        // stays and the file is fetched again next run.
        meta_data.put(remoteFile, new RemoteFile(localRelFilePath, lm));
        System.out.println("  :downloaded=true");
      } finally {
        responseInputStream.close();
        connection.disconnect();
      }
    } else {
      connection.disconnect();
    }
    return shouldDownload;
  }

  /**
   * Shared by read_meta and check_new_updates; field initializers run at construction, so it is
   * set before update uses it.
   */
  DocumentBuilderFactory factory = newDocumentBuilderFactory();

  // parser factory that does not resolve external entities
  static DocumentBuilderFactory newDocumentBuilderFactory() {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    try {
      // Turns off external general and parameter entities and loading of external DTDs; a parser
      // that rejects one of these features silently keeps its default for it and any after it.
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
    f.setXIncludeAware(false);
    return f;
  }

  // returns null when the descriptor has not changed
  XDescriptor check_new_updates(String descriptor_url) throws IOException, ParserConfigurationException, SAXException {
    System.out.println("START check_new_updates...");
    HttpURLConnection connection = (HttpURLConnection) new URL(descriptor_url).openConnection();
    Map<String, List<String>> map = connection.getHeaderFields();

    long lastModified = this.getLastModified(map);

    // The descriptor is tracked in meta_data under its own URL, like any downloaded file.
    boolean shouldDownload = this.shouldDownload(descriptor_url, lastModified);

    if (!shouldDownload) {
      connection.disconnect();
      return null;
    } else {
      // Recorded before parsing with a null location; it reaches the metadata file only if
      // save_meta runs later.
      meta_data.put(descriptor_url, new RemoteFile(null, lastModified));
    }

    InputStream responseInputStream = connection.getInputStream();
    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(responseInputStream);

      Element root = document.getDocumentElement();

      String codebase = root.getAttribute("codebase");

      XDescriptor xdescriptor = new XDescriptor(codebase, lastModified);

      // getElementsByTagName returns all descendant elements in document order, not only direct
      // children of the root.
      NodeList fileset_node_list = root.getElementsByTagName("fileset");
      for (int i = 0; i < fileset_node_list.getLength(); i++) {
        Element fileset_node = (Element) fileset_node_list.item(i);

        String dir = fileset_node.getAttribute("dir");
        String clean = fileset_node.getAttribute("clean");

        // Clean is on for yes, on, true or 1 in any letter case, e.g. "TRUE" is on and "no" is
        // off.
        XFileSet xfileset = new XFileSet(dir,
            clean != null && ("yes".equals(clean.toLowerCase())
                || "on".equals(clean.toLowerCase())
                || "true".equals(clean.toLowerCase())
                || "1".equals(clean.toLowerCase()))
        );

        // Searched within this fileset only, so each file belongs to the fileset that encloses it.
        NodeList file_node_list = fileset_node.getElementsByTagName("file");
        for (int j = 0; j < file_node_list.getLength(); j++) {
          Element file_node = (Element) file_node_list.item(j);

          String filename = file_node.getAttribute("name");
          xfileset.files.add(new XFile(filename));
        }

        xdescriptor.fileSets.add(xfileset);
      }

      return xdescriptor;

    } finally {

      responseInputStream.close();
      connection.disconnect();
    }
  }

  // returns true if any file was downloaded
  boolean fetchFileSet(XDescriptor xdescriptor) throws IOException {
    boolean isDownloaded = false;
    String codebase = xdescriptor.codebase;
    List<XFileSet> fileSets = xdescriptor.fileSets;

    for (int i = 0; i < fileSets.size(); i++) {

      XFileSet xFileSet = fileSets.get(i);
      String dir = xFileSet.dir;

      List<XFile> files = xFileSet.files;

      for (int j = 0; j < files.size(); j++) {
        XFile xFile = files.get(j);
        String filename = xFile.name;

        // Normalizing before the check catches names that climb out, e.g. dir "lib" with name
        // "../../x" becomes "../x" and is skipped.
        String localRelFilePath = Paths.get(dir, filename).normalize().toString();
        if (!isInsideBaseDir(this.BASE_DIR.resolve(localRelFilePath))) {
          System.out.println("  skipping file outside BASE_DIR:" + localRelFilePath);
          continue;
        }
        String localAbsFilePath = this.BASE_DIR.resolve(localRelFilePath).normalize().toString();
        // The remote URL joins codebase, dir and name with slashes, then URI normalization removes
        // "." and ".." segments, e.g. codebase C, dir "lib", name "a.jar" gives "C/lib/a.jar".
        String remoteFile = URI.create(codebase + "/" + dir + "/" + filename).normalize().toString();
        // An IOException from any download propagates and stops the remaining files, and then
        // update skips save_meta and clean.
        boolean d = this.doDownload(remoteFile, localAbsFilePath, localRelFilePath);
        if (d) {
          isDownloaded = true;
        }
      }

    }
    return isDownloaded;
  }

}
