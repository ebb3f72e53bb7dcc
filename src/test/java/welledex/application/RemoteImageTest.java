/*
 * Checks that a GET to /RemoteImage with a path answers a file's bytes from zip archives in the
 * server folder's images directory. Of "pics.dir", "pics.dir.1" and "pics.dir.2", the highest
 * numbered archive that holds the file is used, with the unnumbered archive last. A missing file
 * gives an empty body. Braced alternatives such as {pics;alt} are tried in the order written.
 */
package welledex.application;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** archived files at /RemoteImage?/path: the newest archive version that holds the file first */
public class RemoteImageTest {
  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new TestServer("remoteimage", "");
    Path images = Files.createDirectories(server.dir.resolve("images"));
    // The unnumbered archive is the only one with only0.png, so it is reached only after both
    // numbered ones miss.
    zip(images.resolve("pics.dir"), "logo.png", "plain logo", "only0.png", "plain only");
    zip(images.resolve("pics.dir.1"), "logo.png", "logo 1", "old.png", "old 1");
    zip(images.resolve("pics.dir.2"), "logo.png", "logo 2");
    zip(images.resolve("alt.dir"), "b.png", "alt b");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** a zip of the entries (name, content, name, content, ...) */
  private static void zip(Path file, String... entries) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
      // Arguments come in name and content pairs, so an odd count fails on entries[i + 1].
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes());
      }
    }
  }

  private static String image(String path) throws Exception {
    // A null body makes request send a GET.
    return new String(server.request("/RemoteImage?" + path, null));
  }

  @Test
  public void fileOfTheNewestVersion() throws Exception {
    // All three pics archives hold logo.png, and version 2 wins.
    assertEquals("logo 2", image("/images/pics/logo.png"));
  }

  @Test
  public void olderVersionsThenTheArchiveWithoutVersion() throws Exception {
    // Version 2 lacks old.png, so the search falls back to version 1.
    assertEquals("old 1", image("/images/pics/old.png"));
    assertEquals("plain only", image("/images/pics/only0.png"));
    // A file in no archive gives an empty answer, not an HTTP error.
    assertEquals("", image("/images/pics/missing.png"));
  }

  @Test
  public void alternatives() throws Exception {
    // pics holds no b.png, nor is there an archive "none": alt's comes back
    assertEquals("alt b", image("/images/{pics;alt}/b.png"));
    assertEquals("alt b", image("/images/{none;alt}/b.png"));
    // pics comes first and holds logo.png, so the answer is its newest version.
    assertEquals("logo 2", image("/images/{pics;alt}/logo.png"));
  }
}
