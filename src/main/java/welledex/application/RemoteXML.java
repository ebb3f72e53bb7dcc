/*
 * Handles a request whose body is XORed with a repeating byte key. It passes the decoded text to
 * XMLServerApplication together with a single Session held by the servlet instance, and returns
 * the result XORed the same way. init builds that application and session and loads every
 * ".properties" file in the working directory and its direct subdirectories into the system
 * properties. It also sets the session's language from one of those properties. Errors are
 * answered with a PDAppServerException XML result written without the XOR step. convertToXMLString
 * is a separate static percent-escaping helper.
 */
package welledex.application;

import AppServer.basic.PDAppServerException;
import AppServer.basic.PDBasicObject;
import AppServer.basic.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

/**
 * xml-request servlet
 *
 */
public class RemoteXML extends HttpServlet {
  public XMLServerApplication xmlServer;
  /**
   * Created once in init and reused by every request this servlet instance serves.
   */
  public Session session;

  private Base64.Decoder decoder = Base64.getDecoder();
  private Base64.Encoder encoder = Base64.getEncoder();
  
  /**
   * Constructor
   */
  public RemoteXML() {}
  
  /**
   * @see AppServer.basic.Session
   * @param config ServletConfig
   */
  public void init(ServletConfig config) throws ServletException {
    // Needed so the base servlet keeps the config for later getServletConfig calls.
    super.init(config);
    xmlServer = new XMLServerApplication();
    session = new Session();
    session.addParam("root_dir", System.getProperty("user.dir"));
            
    // Load all properties files
    String xml_server_dir = System.getProperty("user.dir");
    File xml_server_properties = new File(xml_server_dir);
    if (xml_server_properties.exists()) {
      File[] files = xml_server_properties.listFiles();
      if (files != null) {
        // listFiles gives no defined order, so which file wins for a duplicated key is not fixed.
        for (int i=files.length-1;i>=0;i--) {
          File file = files[i];
          if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
              for (int j=0;j<children.length;j++) {
                File child = children[j];
                String child_name = child.getName();
                if(child_name.endsWith(".properties")){
                  try {
                    String child_path = child.getAbsolutePath();                                        
                    child_name = child_path.substring(xml_server_dir.length());
                    FileInputStream propFile = new FileInputStream(xml_server_dir+child_name);
                    // Current system properties act as defaults, so keys in the file override them
                    // and all other lookups fall through.
                    Properties p = new Properties(System.getProperties());
                    try { p.load(propFile); } finally { propFile.close(); }
                    System.setProperties(p);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }                                    
                }
              }
              
              
            }
          } else {
            String file_name = file.getName();
            if(file_name.endsWith(".properties")){
              try {
                String file_path = file.getAbsolutePath();                                        
                file_name = file_path.substring(xml_server_dir.length());
                FileInputStream propFile = new FileInputStream(xml_server_dir+file_name);
                Properties p = new Properties(System.getProperties());
                try { p.load(propFile); } finally { propFile.close(); }
                System.setProperties(p);
              } catch (Exception e) {
                e.printStackTrace();
              }                                    
            }
          }                    
        }
        // Falls back to "0" when no loaded file defines the property; it is only set when the
        // directory listing succeeded.
        session.languageID = PDBasicObject.getInt(System.getProperty("wuerth_auto.language", "0"));
      }
    }                    
  }
  
  /**
   * @see AppServer.basic.Session
   * @param request http request from client
   * @param response http response for client
   * @exception ServletException severlet exception when ocurring error
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Taken before the try so both error branches can write to it.
    OutputStream out = response.getOutputStream();
    response.setContentType("application/octet-stream");
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      byte[] buff = new byte[4096];
      InputStream in = request.getInputStream();
      int read_count = 0;
      int total_count = 0;
      // total_count keeps counting across reads, so the key position follows the absolute byte
      // offset. With this 11-byte key, byte 13 uses key index 2 whichever chunk it arrives in.
      while ((read_count=in.read(buff)) != -1) {
        for (int i=0;i<read_count;i++) {
          buff[i] = (byte) (buff[i] ^ ckey[total_count++%ckey.length]);
        }
        buffer.write(buff, 0, read_count);
      }
      in.close();
      // Bytes become text through the platform default charset, and the reply is encoded back with
      // the same default.
      String resp = xmlServer.generateResult(session, buffer.toString());
      // xorWithKey starts again at key index 0, so the reply is aligned with the key the same way
      // the request was.
      out.write(xorWithKey(resp.getBytes()));

    } catch (PDAppServerException ex) {
      logXML(ex.getMessage());
      logXML("\n");
      ex.printStackTrace();
      out.write(ex.getXMLResult().getBytes());
    } catch (Exception ex) {
      logXML(ex.getMessage());
      logXML("\n");
      ex.printStackTrace();
      // Wraps the exception's text so its XML error format can be reused.
      out.write(new PDAppServerException(""+ex).getXMLResult().getBytes());
    }
    out.flush();
    out.close();
  }

  /**
   * @param  inString String, converted to XML String
   */
  public static String convertToXMLString(String inString) {
    // Null gives null and an empty string gives "".
    if (inString == null) return null;

    StringBuffer outString = new StringBuffer();

    for (int i = 0; i < inString.length(); i++) {
      char ch = inString.charAt(i);

      if (ch == '\r') {
        outString.append("%0D");
      } else if (ch == '\n') {
        outString.append("%0A");
      } else if (ch >= '0' && ch <= '9') {
        outString.append(ch);
      } else if (ch >= 'A' && ch <= 'Z') {
        outString.append(ch);
      } else if (ch >= 'a' && ch <= 'z') {
        outString.append(ch);
      } else {
        // Every character except ASCII letters and digits becomes '%' plus lowercase hex with no
        // fixed width. Space gives "%20", tab gives "%09", and U+20AC gives "%20ac".
        outString.append("%"+(ch < 0x10 ? "0" : "")+Integer.toHexString(ch));
      }
    }

    return new String(outString);
  }

  /**
   * destroy
   */
  public void destroy() {
  }

  /**
   * key for the XOR obfuscation of request and response, placeholder value
   */
  private byte[] ckey = {
    0x50,0x4c,0x41,0x43,0x45,0x48,0x4f,0x4c,0x44,0x45,0x52
  };
  
  /**
   * logging hook, does nothing
   */
  private void logXML(String message) {
  }

  /**
   * XORs the given bytes in place with the key
   */
  private byte[] xorWithKey(byte[] bxml) {
    try {
      // Changes the array in place and returns it. XOR with the same key is its own inverse, so
      // the same step both encodes and decodes.
      for(int i=0;i<bxml.length;i++) bxml[i] = (byte)(bxml[i]^ckey[i%ckey.length]);
      return bxml;
    } catch (Exception ex) {ex.printStackTrace();return null;}
  }
  
}
