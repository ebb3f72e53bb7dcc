// Stand-in for localappserver.files.FileArchive (the framework can't be had): the archive
// <path> is the zip file <path>.dir, its version N the zip file <path>.dir.N.
package localappserver.files;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileArchive {
  private ZipFile zip = null;

  public void archiveOpenIn(String path) throws IOException {
    open(path + ".dir");
  }

  public void archiveOpenIn(String path, String version) throws IOException {
    open(path + ".dir." + version);
  }

  private void open(String file) throws IOException {
    close();
    zip = new ZipFile(file);
  }

  /** the entry's stream, null when the archive has no such entry */
  public InputStream recallFileAsStream(String name) throws IOException {
    ZipEntry entry = zip.getEntry(name);
    return entry == null ? null : zip.getInputStream(entry);
  }

  public void close() throws IOException {
    if (zip != null) zip.close();
    zip = null;
  }
}
