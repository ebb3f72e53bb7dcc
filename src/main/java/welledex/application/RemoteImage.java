/*
 * Streams a file found inside a versioned archive under the working directory back to the client,
 * chosen by the request's query string. init records the working directory as the root, and
 * service expands any brace alternatives into candidate paths and tries them in order. For each
 * candidate it works out the highest numbered version of the archive from sibling file names and
 * falls back to lower versions and then to an unversioned open. It copies the first stream that
 * opens to the response and stops there; failures are only printed to standard output.
 */
package welledex.application;

import AppServer.basic.PDBasicObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import localappserver.files.FileArchive;

/**
 * image-request servlet
 *
 */
public class RemoteImage extends HttpServlet {
  private String root_dir = null;
  
  /**
   * Constructor
   */
  public RemoteImage() {}
  
  /**
   * init
   * @exception 	ServletException		servletexception when ocurring error
   */
  public void init() throws ServletException {
    super.init();
    root_dir = System.getProperty("user.dir");
  }
  
  /**
   * service
   * @param   	request 		http request from client
   * @param   	 response 	http response for client
   * @exception 	ServletException		servletexception when ocurring error
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      String requeststr = request.getQueryString();
      // A request without a query string gets an empty response.
      if (requeststr == null) {
        return;
      }
      String[] newPaths = {requeststr};

      //hack for multiple image_paths
      //a path part in braces lists alternatives separated by ';',
      //each is tried in turn, the literal request path last
      try {
        // Example: "/a/{x;y}/b.gif" gives "/a/x/b.gif", "/a/y/b.gif", then the original string. If
        // '}' is missing, the substring at the next lines throws and only the literal path is
        // tried.
        if (requeststr.indexOf("{") != -1) {
          String before = requeststr.substring(0, requeststr.indexOf("{"));
          String after = requeststr.substring(requeststr.lastIndexOf("}")+1);
          String tmp = requeststr.substring(requeststr.indexOf("{")+1, requeststr.lastIndexOf("}"));
          String[] paths = PDBasicObject.getStringArray(tmp, ";");
          newPaths = new String[paths.length+1];
          for (int i=0;i<paths.length;i++) {
            newPaths[i] = ""+before+paths[i]+after;
          }
          newPaths[paths.length] = requeststr;
        }
      } catch(Exception e) {}

      for (int k=0;k<newPaths.length;k++) {
        // The query is appended directly to the root, so it must begin with a separator: root
        // "/srv" and "/img/a.gif" give "/srv/img/a.gif".
        String image_path = ""+root_dir+newPaths[k];
        File file = new File(image_path);
        // normalize collapses ".." segments, so "/srv/../etc/x" becomes "/etc/x", which does not
        // start with "/srv" and is skipped.
        if (!file.toPath().normalize().startsWith(new File(root_dir).toPath())) continue;
        // The parent directory names the archive and the last path element names the entry inside
        // it.
        String archiveName = file.getParent();
        String fileName = file.getName();

        FileArchive arc = new FileArchive();

        try {
          // collect the numeric versions of the archive's ".dir"/".config" files
          ArrayList al_int = new ArrayList();
          // A missing grandparent or a non-directory makes this throw, and the catch below handles
          // it like a failed load.
          String[] tmp = file.getParentFile().getParentFile().list();
          String name = file.getParentFile().getName();
          for (int i=0;i<tmp.length;i++) {
            // Example: for directory "img", siblings "img.dir.3" and "img.config.7" yield versions
            // 3 and 7. Non-numeric tokens make the Integer constructor throw and are ignored.
            if (tmp[i].indexOf(name+".dir") != -1 || tmp[i].indexOf(name+".config") != -1) {
              StringTokenizer token = new StringTokenizer(tmp[i], ".");
              while (token.hasMoreElements()) {
                String tok = token.nextToken();
                try {
                  Integer integer = new Integer(tok);
                  if (!al_int.contains(integer)) {
                    al_int.add(integer);
                  }
                } catch (Exception e) {}
              }
            }
          }
          Integer[] sorted = (Integer[])al_int.toArray(new Integer[0]);
          Arrays.sort(sorted);
          InputStream is = null;
          // Tries the highest version first and stops as soon as a stream is obtained.
          for (int i=sorted.length;i>0 && is == null;i--) {
            try {
              arc.archiveOpenIn(archiveName, ""+sorted[i-1]);
              is = arc.recallFileAsStream(fileName);
            } catch (Exception ex) {
              arc.close();
            }
          }
          // An exception from this unversioned open falls to the outer catch, which moves on to
          // the next candidate.
          if (is == null) {
            arc.archiveOpenIn(archiveName);
            is = arc.recallFileAsStream(fileName);
          }
          // With no stream from any version, the archive is closed and the next candidate path is
          // tried.
          if (is == null) {
              try {
                arc.close();
                continue;
              } catch (Exception ex) {
                System.out.println("InputStream is null");
                ex.printStackTrace();
              }
          }
          OutputStream os = response.getOutputStream();
          
          byte[] b = new byte[1000];
          int count = 0;
          while ((count=is.read(b)) != -1) {
            os.write(b, 0, count);
          }
          is.close();
          os.close();
          arc.close();
          // break keeps later candidates from writing a second body.
          break;
        } catch (Exception ex) {
          try { arc.close(); } catch (Exception e) {}
          // Misses for ".mask", ".window" and ".frame" files are not logged.
          if (fileName.indexOf(".mask") == -1 && fileName.indexOf(".window") == -1 && fileName.indexOf(".frame") == -1) {
            System.out.println("Could not load file '"+archiveName+"/"+fileName+"'");
          }
      }
      }
    } catch(Exception ex) {
        System.out.println("Log:... ERROR: RemoteImage.service(): ex: "+ex.getMessage());
    }
  }

  /**
   * destroy
   */
  public void destroy() {
  }

  /**
   * key for the XOR obfuscation (not used here), placeholder value
   */
  private byte[] ckey = {
    0x50,0x4c,0x41,0x43,0x45,0x48,0x4f,0x4c,0x44,0x45,0x52
  };

}
