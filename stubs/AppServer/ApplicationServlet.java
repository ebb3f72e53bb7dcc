// Stand-in for the AppServer host (the framework can't be had): a servlet that creates the
// Application named in its init-param "application" once per HTTP session, with a Session,
// hands it each request body (the client's XML) and answers the result, or the error's XML.
package AppServer;

import AppServer.basic.PDAppServerException;
import AppServer.basic.Session;
import AppServer.business_logic.Application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ApplicationServlet extends HttpServlet {

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    HttpSession httpSession = request.getSession();
    Application application;
    Session session;
    synchronized (httpSession) {
      application = (Application)httpSession.getAttribute("application");
      if (application == null) {
        try {
          application = (Application)Class.forName(getInitParameter("application")).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
          throw new ServletException(ex);
        }
        httpSession.setAttribute("application", application);
        httpSession.setAttribute("session", new Session());
      }
      session = (Session)httpSession.getAttribute("session");
    }
    String xml = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String result;
    synchronized (application) {
      try {
        result = application.generateResult(session, xml);
      } catch (PDAppServerException ex) {
        result = ex.getXMLResult();
      } catch (Exception ex) {
        throw new ServletException(ex);
      }
    }
    response.setContentType("text/xml; charset=UTF-8");
    response.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
  }
}
