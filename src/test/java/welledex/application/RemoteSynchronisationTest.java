package welledex.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** client updates and log upload at /RemoteSynchronisation, on a server folder of its own */
public class RemoteSynchronisationTest {
  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    // a blank line in the list of server-only files is skipped
    server = new TestServer("remotesync", "\nprotectifexists(licence.dat)\n");
    // Every test lists the whole folder, so licence.dat and xml_server.xml are in each list unless
    // a test leaves them out.
    Files.writeString(server.dir.resolve("licence.dat"), "server licence");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** a zip of the entries (name, bytes, name, bytes, ...) */
  private static byte[] zip(Object... entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String)entries[i]));
        zip.write((byte[])entries[i + 1]);
      }
    }
    return bytes.toByteArray();
  }

  private static TreeMap<String, String> unzip(byte[] data) throws Exception {
    TreeMap<String, String> entries = new TreeMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      // ISO-8859-1 maps each byte to one char and back, so a nested zip is recovered with
      // getBytes("ISO-8859-1"), as stepProtocol does.
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) entries.put(entry.getName(), new String(zip.readAllBytes(), "ISO-8859-1"));
    }
    return entries;
  }

  /** posts request.xml (with the further entries) as the client does, and gives back response.xml */
  private static String sync(String function, String sessionID, String params, Object... entries) throws Exception {
    String xml = "<CS_SYNC><FUNCTION name=\"" + function + "\" /><SESSION value=\"" + sessionID + "\" /><VERSION value=\"1.0\" />" + params + "</CS_SYNC>";
    // copyOf pads with nulls up to the full length; the arraycopy then fills those slots with the
    // caller's entries.
    Object[] all = Arrays.copyOf(new Object[] {"request.xml", xml.getBytes()}, entries.length + 2);
    System.arraycopy(entries, 0, all, 2, entries.length);
    // Gives null when the answer holds no response.xml, as for an empty body.
    return unzip(server.request("/RemoteSynchronisation", zip(all))).get("response.xml");
  }

  /** a new client's login: the session id it is handed */
  private static String newClientSession() throws Exception {
    ((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
    // Clearing the cookies first makes this login a new HTTP session, that is, a new client.
    Matcher m = Pattern.compile("<SESSION value=\"(\\w+)\" />").matcher(sync("login", "", ""));
    assertTrue(m.find());
    return m.group(1);
  }

  private static int fileLength(String xml) {
    // The value is -1 when there is nothing to send.
    Matcher m = Pattern.compile("<PARAM name=\"file_length\">(-?\\d+)</PARAM>").matcher(xml);
    assertTrue(xml, m.find());
    return Integer.parseInt(m.group(1));
  }

  /** the client's list of the server folder (CRC summed as the clients do), but for the files left out; changed gets a wrong CRC */
  private static String fileList(List<String> leftOut, String changed) throws Exception {
    StringBuffer list = new StringBuffer();
    try (Stream<Path> files = Files.walk(server.dir)) {
      // skip(1) drops the server folder itself, which walk gives first. Names use the platform's
      // separator. Each call lists the folder as it stands, so files other tests left behind are
      // listed and match.
      for (Path file : (Iterable<Path>)files.skip(1)::iterator) {
        String name = server.dir.relativize(file).toString();
        if (leftOut.contains(name)) continue;
        // Folders are listed with CRC -1.
        long crc = -1;
        if (!Files.isDirectory(file)) {
          CRC32 crc32 = new CRC32();
          try (InputStream in = Files.newInputStream(file)) {
            byte[] data = new byte[10000];
            // Each pass sums the whole 10000-byte buffer, even after read gives -1. A 5-byte file
            // is summed over 20000 bytes: its 5 bytes and 9995 zeros, then the same buffer again.
            for (int pos = 0; pos != -1; crc32.update(data)) pos = in.read(data);
          }
          // 0 is a CRC the server's file does not have, so the file counts as changed.
          crc = name.equals(changed) ? 0 : crc32.getValue();
        }
        list.append("<FILE name=\"" + name + "\" crc=\"" + crc + "\" />\n");
      }
    }
    return "<PARAMS><PARAM name=\"filelist\" >\n" + list + "</PARAM></PARAMS>";
  }

  private static byte[] getData(String sessionID) throws Exception {
    return server.request("/RemoteSynchronisation", zip(new Object[] {"request.xml", ("<CS_SYNC><FUNCTION name=\"getData\" /><SESSION value=\"" + sessionID + "\" /></CS_SYNC>").getBytes()}));
  }

  /** clientsync, then getData: the update's entries */
  private static TreeMap<String, String> update(String fileList) throws Exception {
    String sessionID = newClientSession();
    int length = fileLength(sync("clientsync", sessionID, fileList));
    Path zip = server.dir.resolve(sessionID + "_UpdateFilesForClient.zip");
    // The update is built as <session id>_UpdateFilesForClient.zip in the server folder, and
    // file_length is its size.
    assertEquals(length, Files.size(zip));
    byte[] data = getData(sessionID);
    assertEquals(length, data.length);
    // Deletion may lag the answer, so this polls for up to 100 × 20 ms = 2 s.
    for (int i = 0; i < 100 && Files.exists(zip); i++) Thread.sleep(20);   // deleted once sent
    assertFalse(Files.exists(zip));
    return unzip(data);
  }

  @Test
  public void checkServer() throws Exception {
    assertEquals("available", new String(server.request("/RemoteSynchronisation?function=checkServer", null)));
  }

  @Test
  public void login() throws Exception {
    String xml = sync("login", "", "");
    assertTrue(xml, xml.matches("<CS_SYNC><FUNCTION name=\"login\" /><SESSION value=\"\\w+\" /></CS_SYNC>"));
    // a session that no login handed out gets no answer
    assertEquals(null, sync("clientsync", "s0", fileList(Arrays.asList(), null)));
  }

  @Test
  public void functionLogs() throws Exception {
    Files.writeString(server.dir.resolve("function.log"), "server line");
    StringBuffer clientLog = new StringBuffer();
    // Of the 11 client lines only 10 and 11 are kept, joined by \r\n with none at the end.
    for (int i = 1; i <= 11; i++) clientLog.append("client line " + i + "\r\n");
    // The entry name uses a backslash, yet the file lands at logs/client.log.
    byte[] logs = zip("function.log", clientLog.toString().getBytes(), "logs\\client.log", "client log".getBytes());
    assertTrue(sync("functionLogs", newClientSession(), "", "Functionlogs.zip", logs).contains("<FUNCTION name=\"functionLogs\" />"));
    // the client's first lines are skipped
    assertEquals("server line\r\nclient line 10\r\nclient line 11", Files.readString(server.dir.resolve("function.log")));
    assertEquals("client log", Files.readString(server.dir.resolve("logs/client.log")));
  }

  @Test
  public void clientsyncAndGetData() throws Exception {
    Files.createDirectories(server.dir.resolve("sub"));
    for (String name : new String[] {"new.txt", "changed.txt", "same.txt", "sub/same.txt"}) Files.writeString(server.dir.resolve(name), name);
    // same.txt and sub/same.txt match and are not sent. new.txt is missing and changed.txt has a
    // wrong CRC, so both are sent. xml_server.xml is missing too, yet it is never sent.
    TreeMap<String, String> update = update(fileList(Arrays.asList("new.txt", "xml_server.xml"), "changed.txt"));
    assertEquals("{changed.txt=changed.txt, new.txt=new.txt}", update.toString());
  }

  @Test
  public void anUpdateAwaitsItsClient() throws Exception {
    Files.writeString(server.dir.resolve("first.txt"), "first");
    String list = fileList(Arrays.asList("first.txt", "xml_server.xml"), null);
    String first = newClientSession();
    // The first client builds its update but does not fetch it yet.
    fileLength(sync("clientsync", first, list));
    // a second client's whole update leaves the first client's update in place
    assertEquals("{first.txt=first}", update(list).toString());
    // Each update is kept under its own session id, so the first one is still there after the
    // second was sent.
    assertEquals("{first.txt=first}", unzip(getData(first)).toString());
  }

  @Test
  public void nothingToSend() throws Exception {
    assertEquals(-1, fileLength(sync("clientsync", newClientSession(), fileList(Arrays.asList(), null))));
  }

  /**
   * The client lacks licence.dat in the first list and holds a changed copy in the second; every
   * other file matches.
   */
  @Test
  public void protectedFiles() throws Exception {
    // protectifexists: sent to a client that lacks it; never the protected list itself
    assertEquals("{licence.dat=server licence}", update(fileList(Arrays.asList("licence.dat", "xml_server.xml"), null)).toString());
    // ... but not over the client's own copy
    assertEquals(-1, fileLength(sync("clientsync", newClientSession(), fileList(Arrays.asList("xml_server.xml"), "licence.dat"))));
  }

  @Test
  public void stepProtocol() throws Exception {
    Files.write(server.dir.resolve("wow.zip"), "wow client".getBytes());
    Files.createDirectories(server.dir.resolve("tmp_basics"));
    // The step protocol sends bare XML and plain text, without a zip, and keeps its state in the
    // HTTP session.
    byte[] loginRequest = "<CS_SYNC><FUNCTION name=\"login\" /></CS_SYNC>".getBytes();
    String login = new String(server.request("/RemoteSynchronisation", loginRequest));
    assertTrue(login, login.contains("success"));
    // The file list goes without a CS_SYNC wrapper. wow.zip is left out, so the client lacks it.
    int length = fileLength(new String(server.request("/RemoteSynchronisation", fileList(Arrays.asList("wow.zip"), null).getBytes())));
    byte[] update = server.request("/RemoteSynchronisation", "transmit".getBytes());
    assertEquals(length, update.length);
    // wow.zip goes to such a client wrapped as the updater
    TreeMap<String, String> entries = unzip(update);
    assertEquals("[tmp_basics\\updater]", entries.keySet().toString());
    assertEquals("{wow.zip=wow client}", unzip(entries.get("tmp_basics\\updater").getBytes("ISO-8859-1")).toString());
    // a client that is up to date, with a list longer than one read and a name beyond ASCII
    // whose first byte ends the first read: nothing to transmit, and its next login starts anew
    Files.writeString(server.dir.resolve("\u00dcbersicht.txt"), "\u00dc");
    server.request("/RemoteSynchronisation", loginRequest);
    String list = fileList(Arrays.asList(), null);
    // "<!--" and "-->" take 7 bytes, so the bytes before Ü add up to 4095 and Ü's first UTF-8 byte
    // is the 4096th. A 200-byte prefix gives 3888 x's. This relies on UTF-8 as the default
    // charset.
    list = "<!--" + "x".repeat(4095 - 7 - list.substring(0, list.indexOf('\u00dc')).getBytes().length) + "-->" + list;
    assertEquals(-1, fileLength(new String(server.request("/RemoteSynchronisation", list.getBytes()))));
    // With nothing to transmit, the body is empty.
    assertEquals(0, server.request("/RemoteSynchronisation", "transmit".getBytes()).length);
    assertTrue(new String(server.request("/RemoteSynchronisation", loginRequest)).contains("success"));
  }
}
