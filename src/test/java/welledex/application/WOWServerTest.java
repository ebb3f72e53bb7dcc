/*
 * Drives the welledex application the way a client does, by POSTing APPLICATION XML to /WOWServer
 * and comparing the DISPLAY XML it answers. The cookie store is cleared before each test, so each
 * test runs in a new HTTP session with a fresh application and Session. The setup seeds one user
 * for each login branch in the shared in-memory database. detailWindow and
 * logoutClosesAnOpenedWindow skip HTTP and call WOWServer directly with their own Session and
 * XMLDisplayPluginContainer.
 */
package welledex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import AppServer.basic.Session;
import AppServer.display_logic.PDMaskEquivalent;
import AppServer.display_logic.XMLDisplayPluginContainer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** the welledex application, run by the host's servlet at /WOWServer, one HTTP session a test */
public class WOWServerTest {
  /**
   * This is the login screen as init, logout and every refused login draw it: a top frame holding
   * the login mask, then DRAWMODE new and a show of that mask.
   */
  private static final String LOGIN_SHOWN = "<FRAME instance=\"loggingframe\" class=\"welledex.frames.LoginFrame\" top=\"true\">"
      + "<MASK instance=\"languageLoginMask\" class=\"welledex.masks.Mask_languageLoginMaskImpl\" container=\"loginmask_container\"/></FRAME>"
      + "<DRAWMODE value=\"new\"/><MASK instance=\"languageLoginMask\" class=\"welledex.masks.Mask_languageLoginMaskImpl\" action=\"show\"></MASK>";
  /**
   * Used alone by goBacktoMain, where the main mask is repainted instead of shown anew.
   */
  private static final String MAIN_FRAME = "<FRAME instance=\"mainfunctionframe\" class=\"welledex.frames.MainFunctionFrame\" top=\"true\">"
      + "<MASK instance=\"mainfunctionmask\" class=\"welledex.masks.Mask_mainfunctionmaskImpl\" container=\"mainfunctionmask_container\"/></FRAME>";
  private static final String MAIN_SHOWN = "<DRAWMODE value=\"new\"/>" + MAIN_FRAME
      + "<MASK instance=\"mainfunctionmask\" class=\"welledex.masks.Mask_mainfunctionmaskImpl\" action=\"show\"></MASK>";
  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new TestServer("wowserver", "");
    try (Connection db = server.db()) {
      PreparedStatement user = db.prepareStatement("INSERT INTO WS_PDUsersList (PD_USERS_ID, LOGIN, PASS, AKTIV, ABLAUF, ABL_DT, PD_USERS_ID_O) VALUES (?, ?, ?, ?, ?, ?, ?)");
      // Each row is {id, LOGIN, AKTIV, ABLAUF, ABL_DT, PD_USERS_ID_O}. BERT has AKTIV 0. CARL has
      // ABLAUF 1 with a past date. EMIL points to ANNA's id 1.
      Object[][] users = {{1, "ANNA", 1, 0, "", 0}, {2, "BERT", 0, 0, "", 0}, {3, "CARL", 1, 1, "01.01.2000", 0}, {4, "DORA", 1, 0, "", 0}, {5, "EMIL", 1, 0, "", 1}};
      for (Object[] u : users) {
        // Every user gets password "geheim", hashed with the upper-cased login as key. Lower-case
        // logins such as "anna" therefore succeed only if the application upper-cases the name
        // before hashing.
        Object[] values = {u[0], u[1], Crypt.EnCrypt((String)u[1], "geheim"), u[2], u[3], u[4], u[5]};
        for (int i = 0; i < values.length; i++) user.setObject(i + 1, values[i]);
        user.execute();
      }
      // Only ANNA (id 1) holds the LOGIN right. DORA is active and unexpired, but she is refused.
      db.createStatement().execute("INSERT INTO WS_PDUserRightsList (PD_USERS_ID, PD_RIGHTS_ID, STATE, FINAL) VALUES (1, " + Rights.LOGIN + ", 1, 0)");
      // showHelp looks up this row by its link "login". The "&" comes back escaped as &amp;.
      db.createStatement().execute("INSERT INTO WS_HelpList (HELPLINK_DESC, HELPLINK_DATA) VALUES ('login', 'Name & Passwort eingeben')");
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * Without a session cookie, the servlet stores a new application and Session for the next
   * request.
   */
  @Before
  public void newHttpSession() {
    ((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
  }

  private static String post(String xml) throws Exception {
    // The servlet writes its answer in UTF-8, so it is decoded the same way.
    return new String(server.request("/WOWServer", xml.getBytes()), "UTF-8");
  }

  /** the answer to the function with the params (name, value, name, value, ...) */
  private static String call(String function, String... params) throws Exception {
    StringBuffer xml = new StringBuffer("<APPLICATION><FUNCTION name=\"" + function + "\"/><PARAMS>");
    // Values are inserted unescaped, so they must not contain XML markup.
    for (int i = 0; i < params.length; i += 2) xml.append("<PARAM name=\"" + params[i] + "\">" + params[i + 1] + "</PARAM>");
    return post(xml.append("</PARAMS></APPLICATION>").toString());
  }

  private static String login(String user, String password) throws Exception {
    return call("login", "usernameEdt", user, "passwordEdt", password, "languagesList", "1");
  }

  private static String message(String text) {
    // Builds the expected message through the same RemoteXML conversion that the answer must use.
    // DISPLAY is left open for the screen that follows.
    return "<DISPLAY><MESSAGE>" + RemoteXML.convertToXMLString("<HTML><BODY><FONT size=4>" + text + "</FONT></BODY></HTML>") + "</MESSAGE>";
  }

  @Test
  public void init() throws Exception {
    assertEquals("<DISPLAY>" + LOGIN_SHOWN + "</DISPLAY>", call("init"));
  }

  @Test
  public void loginBranches() throws Exception {
    // An unknown user and a wrong password give the same message, echoing the name as typed. An
    // empty name leaves two spaces in it (next line).
    assertEquals(message("Benutzer nobody unbekannt oder Passwort falsch.") + LOGIN_SHOWN + "</DISPLAY>", login("nobody", "geheim"));
    assertEquals(message("Benutzer  unbekannt oder Passwort falsch.") + LOGIN_SHOWN + "</DISPLAY>", login("", ""));
    assertEquals(message("Benutzer anna unbekannt oder Passwort falsch.") + LOGIN_SHOWN + "</DISPLAY>", login("anna", "falsch"));
    assertEquals(message("Ihr Zugang ist nicht aktiv.") + LOGIN_SHOWN + "</DISPLAY>", login("bert", "geheim"));
    assertEquals(message("Ihr Zugang ist abgelaufen.") + LOGIN_SHOWN + "</DISPLAY>", login("carl", "geheim"));
    // A refused right answers only the message, without redrawing the login screen.
    assertEquals(message("Zugang verweigert") + "</DISPLAY>", login("dora", "geheim"));
    // EMIL holds the login right through his super user ANNA
    assertEquals("<DISPLAY>" + MAIN_SHOWN + "</DISPLAY>", login("emil", "geheim"));
    assertEquals("<DISPLAY>" + MAIN_SHOWN + "</DISPLAY>", login("anna", "geheim"));
  }

  @Test
  public void logout() throws Exception {
    // The session must be logged in before logout returns to the login screen.
    login("anna", "geheim");
    assertEquals("<DISPLAY>" + LOGIN_SHOWN + "</DISPLAY>", call("logout"));
  }

  @Test
  public void logoutQuestionThenDologout() throws Exception {
    login("anna", "geheim");
    // This opens a modal yes/no window. Its success function is dologout, which the client would
    // call on "yes", as the next assertion does.
    String dialog = call("logout_question");
    assertTrue(dialog, dialog.matches("<DISPLAY><WINDOW instance=\"yesnodialogmaskwindow\" [^>]* modal=\"true\">.*</FRAME>"
        + "<MASK instance=\"yesnodialogmask\" class=\"welledex.masks.Mask_yesnodialogmaskImpl\" action=\"show\">"
        + "<PARAM name=\"yesnodialog_message\">Wollen Sie sich wirklich abmelden\\?</PARAM><PARAM name=\"yesnodialog_failurefunction\"></PARAM>"
        + "<PARAM name=\"yesnodialog_successfunction\">dologout</PARAM></MASK></DISPLAY>"));
    assertEquals("<DISPLAY>" + LOGIN_SHOWN + "</DISPLAY>", call("dologout"));
  }

  @Test
  public void closeWindow() throws Exception {
    // No login is needed: the dialog is opened in a fresh session and then closed by its instance
    // name.
    call("logout_question");
    String closed = call("system_closewindow", "window_instance", "yesnodialogmaskwindow");
    assertTrue(closed, closed.matches("<DISPLAY><WINDOW instance=\"yesnodialogmaskwindow\" [^>]* action=\"dispose\"/></DISPLAY>"));
  }

  @Test
  public void setLanguage() throws Exception {
    // Choosing language 2 redraws the login screen.
    assertEquals("<DISPLAY>" + LOGIN_SHOWN + "</DISPLAY>", call("setLanguage", "languagesList", "2"));
  }

  @Test
  public void showHelp() throws Exception {
    String help = call("showHelp", "helplink", "login");
    assertTrue(help, help.matches("<DISPLAY><WINDOW instance=\"helpmaskwindow\" .*<FRAME instance=\"helpmaskframe\" .*"
        + "<MASK instance=\"helpmask\" class=\"welledex.masks.Mask_helpmaskImpl\" action=\"show\"><PARAM name=\"helplink_data\">Name &amp; Passwort eingeben</PARAM></MASK></DISPLAY>"));
  }

  @Test
  public void goBacktoMain() throws Exception {
    login("anna", "geheim");
    // Unlike login, the main mask is repainted in place, with no DRAWMODE new.
    assertEquals("<DISPLAY>" + MAIN_FRAME + "<MASK instance=\"mainfunctionmask\" class=\"welledex.masks.Mask_mainfunctionmaskImpl\" action=\"repaint\"></MASK></DISPLAY>", call("goBacktoMain"));
  }

  @Test
  public void detailWindow() throws Exception {
    // The servlet is bypassed, so the Session and the XMLDisplayPluginContainer are the test's own
    // and must be passed to each call.
    WOWServer wow = new WOWServer();
    Session session = new Session();
    PDMaskEquivalent mask = wow.getMask(session, "welledex.masks.Mask_mainfunctionmaskImpl", "detailmask");
    XMLDisplayPluginContainer rt = new XMLDisplayPluginContainer(session);
    wow.callDetailWindowInsertMainMask(mask, session, new Hashtable(), rt);
    // The answer declares the window with its frame container, fills the frame with the mask in
    // its container, and then shows the mask.
    assertEquals("<DISPLAY><WINDOW instance=\"detailinformationwindow\" class=\"welledex.windows.DetailInformationWindow\" modal=\"false\">"
        + "<FRAME instance=\"detailinformationmainframe\" class=\"welledex.frames.DetailInformationMainFrame\" container=\"detailinformationmainframe_container\"/></WINDOW>"
        + "<FRAME instance=\"detailinformationmainframe\" class=\"welledex.frames.DetailInformationMainFrame\" top=\"false\">"
        + "<MASK instance=\"detailmask\" class=\"welledex.masks.Mask_mainfunctionmaskImpl\" container=\"detailinformationmainmask_container\"/></FRAME>"
        + "<MASK instance=\"detailmask\" class=\"welledex.masks.Mask_mainfunctionmaskImpl\" action=\"show\"></MASK></DISPLAY>", rt.getXMLString());
    rt = new XMLDisplayPluginContainer(session);
    // Closing the detail window only disposes it.
    wow.closeDetailWindow(session, new Hashtable(), rt);
    assertEquals("<DISPLAY><WINDOW instance=\"detailinformationwindow\" class=\"welledex.windows.DetailInformationWindow\" action=\"dispose\"/></DISPLAY>", rt.getXMLString());
  }

  @Test
  public void logoutClosesAnOpenedWindow() throws Exception {
    WOWServer wow = new WOWServer();
    Session session = new Session();
    // A window whose session parameter "<instance>.opened" is "true" counts as open, and dologout
    // disposes it first.
    wow.createWindow(0, 0, 400, 300, false, true, false, false, false, "Registrierung", "registrationmainwindow");
    session.addParam("registrationmainwindow.opened", "true");
    XMLDisplayPluginContainer rt = new XMLDisplayPluginContainer(session);
    wow.dologout(session, new Hashtable(), rt);
    assertTrue(rt.getXMLString(), rt.getXMLString().matches("<DISPLAY><WINDOW instance=\"registrationmainwindow\" [^>]* action=\"dispose\"/>.*"));
  }

  @Test
  public void requestToAMask() throws Exception {
    // init runs first, so the login mask exists in the session before a request is addressed to
    // it.
    call("init");
    // A request to a mask instance, with no FUNCTION, repaints that mask and echoes back the
    // parameters sent.
    assertEquals("<DISPLAY><MASK instance=\"languageLoginMask\" class=\"welledex.masks.Mask_languageLoginMaskImpl\" action=\"repaint\"><PARAM name=\"usernameEdt\">anna</PARAM></MASK></DISPLAY>",
        post("<APPLICATION><MASK instance=\"languageLoginMask\"/><PARAMS><PARAM name=\"usernameEdt\">anna</PARAM></PARAMS></APPLICATION>"));
  }

  @Test
  public void unknownFunction() throws Exception {
    // An unknown function yields an ERROR element naming it in the body, not an HTTP failure.
    String error = call("nothing");
    assertTrue(error, error.startsWith("<ERROR") && error.contains("unknown function: nothing"));
  }
}
