package welledex.application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * src/main/webapp, as web.xml maps it, in an embedded Jetty, with a server folder
 * (user.dir) and an in-memory database of its own.
 */
public class TestServer {
  public final Path dir;
  /**
   * Port 0 lets the system choose a free port; it is read back from the connector once the server
   * has started.
   */
  private final Server server = new Server(0);
  private final String url;

  static {
    // One cookie store serves the whole JVM, so tests clear it to begin a new HTTP session.
    CookieHandler.setDefault(new CookieManager());   // keeps the HTTP session, as a client does
  }

  /** extraProtectedFiles: lines added to server/xml_server.xml in the server folder */
  public TestServer(String name, String extraProtectedFiles) throws Exception {
    String webapp = new File("src/main/webapp").getAbsolutePath();
    dir = Files.createTempDirectory(name);
    // Both relative paths are resolved before user.dir is moved to the temp folder.
    // extraProtectedFiles follows the file's last character directly, so it should start with a
    // line break.
    Files.writeString(dir.resolve("xml_server.xml"), Files.readString(Paths.get("server/xml_server.xml")) + extraProtectedFiles);
    System.setProperty("user.dir", dir.toString());
    // DB_CLOSE_DELAY=-1 keeps the in-memory database between connections. H2 runs INIT on every
    // connection it opens, so welledex.sql runs again for each one. The name gives each test class
    // a database of its own.
    System.setProperty("appserver.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:welledex.sql'");
    WebAppContext context = new WebAppContext(webapp, "/");
    // The webapp loads from the test classpath first, so it shares its classes and their static
    // state with the tests.
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    url = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  public Connection db() throws Exception {
    return DriverManager.getConnection(System.getProperty("appserver.db.url"));
  }

  /** the answer's body; a GET when body is null */
  public byte[] request(String path, byte[] body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(url + path).openConnection();
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    // HttpURLConnection throws an IOException here when the answer has an error status.
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }

  public void stop() throws Exception {
    server.stop();
  }
}
