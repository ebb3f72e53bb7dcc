/*
 * Synchronises a client's installed files with the files under the servlet's working directory,
 * and collects the client's function logs. A POST whose body is a zip containing request.xml
 * follows a session-keyed protocol (login, functionLogs, clientsync, getData) in
 * processClientRequest. Any other POST follows a per-IP state machine kept in clients. Both paths
 * do the same work: scan the server tree with CRC32 values, compare it with the FILE name/crc list
 * the client sent, zip the missing or changed files into an _UpdateFilesForClient.zip under the
 * root, report its length, and then stream and delete it on the next call. Rules read at init from
 * xml_server.xml decide which files are withheld, and doPost is synchronized, so the shared
 * update_available and clientHasNewClient fields change for one POST at a time.
 */
package welledex.application;

import AppServer.basic.PDAppServerException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance serves every client, so the maps clients (IP to step) and hashClients
 * (session ID to step) hold the progress of all conversations at once.
 */
public class RemoteSynchronisation extends HttpServlet 
{
	//STRINGS--------------------------------------------------------------
	private String root_dir = null;
	
	//BOOLEAN--------------------------------------------------------------
	private boolean update_available = false;

	//INTEGER--------------------------------------------------------------
	private int root_dir_length = 0;
	
	//HASHTABLE------------------------------------------------------------
	private Hashtable clients = new Hashtable();
	
	//ARRAYS---------------------------------------------------------------
	private String[][] protected_files = null;
	
	//BOOLEAN--------------------------------------------------------------
	boolean clientHasNewClient = false;
	
	//* init() 
	public void init() throws ServletException 
	{
		// Every relative file name is measured from this directory, and getFileDesc strips
		// root_dir_length plus one separator character from absolute paths.
		this.root_dir = System.getProperty("user.dir");
		this.root_dir_length = this.root_dir.length();
		// getProtectedFiles delivers its result through the protected_files field, not through its
		// return value. clientHasNewClient is still false here, so a rule naming wow.zip is
		// dropped from the list.
		this.getProtectedFiles();
		// protected_files stays null when xml_server.xml is absent or any line fails to parse. The
		// UnavailableException then stops the container from routing requests to a servlet whose
		// comparison loops would dereference that null array.
		if (this.protected_files == null) throw new UnavailableException("xml_server.xml missing or not readable in " + this.root_dir);
	}//END public void init() throws ServletException
	//*/
	
	//* doGet(HttpServletRequest request, HttpServletResponse response) 
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// GET requests serve only as a reachability probe; any function value other than
		// checkServer gets an empty response.
		String function = request.getParameter("function");
		
		if (function == null) return;
		if ("".equals(function)) return;
		
		if ("checkServer".equals(function))
		{
			PrintWriter writer = response.getWriter();
			writer.write("available");
			writer.close();
		}
	}//END public void doGet(HttpServletRequest request, HttpServletResponse response)
	//*/
	
	//* doPost(HttpServletRequest request, HttpServletResponse response) 
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Every Throwable is caught at the bottom and logged, so a failed step leaves the client
		// with whatever part of the response had already been written.
		try
		{
			//RECEIVE ANSWER FROM CLIENT
			byte[] body = request.getInputStream().readAllBytes();
			// The body is read once into memory because both protocols need it.
			// receiveDataFromClient tries to read it as a zip and, when a request.xml entry is
			// present, has already written the full response.
			this.clientHasNewClient = receiveDataFromClient(request, response, body);
			
			// Only bodies without request.xml reach the per-IP state machine below.
			if (this.clientHasNewClient) return;

			//CHECK WITCH DATA THE CLIENT HAS SENT
			String client_ip = request.getRemoteAddr();
			
			String last_function = null;
			// The step is looked up by remote address, so two clients behind one address share and
			// advance the same state.
			if (this.clients.containsKey(request.getRemoteAddr()))
			{
				last_function = this.clients.get(client_ip).toString();
			}
			
			//NECESSARY DATA FOR THE LOGIN
			if (last_function == null)
			{
				// First contact from an address: the client is answered with success, and the next
				// POST is treated as an upload of function logs.
				this.clients.put(client_ip, "login");

				//CHECK THE SENDED INFORMATION
				String xml = new String(body);
				// The marker must match this exact text. Without it the state jumps straight to
				// functionlogs, so the log upload step is skipped and the next POST is read as a
				// file list.
				int start = xml.indexOf("<PARAM name=\"functionlogs_available\">true</PARAM>");
				if (start == -1)
				{
					this.clients.put(client_ip, "functionlogs");
				}

				//SEND ANSWER TO CLIENT
				StringBuffer buffer = new StringBuffer();
				// A fixed success reply with no session information; the address alone identifies
				// the client from here on.
				buffer.append("<CS_SYNC>");
				buffer.append("<PARAMS>");
				buffer.append("<PARAM name=\"status\">");
				buffer.append("success");
				buffer.append("</PARAM>");
				buffer.append("</PARAMS>");
				buffer.append("</CS_SYNC>");
				OutputStream out = response.getOutputStream();
				out.write(new String(buffer).getBytes());
				out.close();
				return;
			}
			
			//NOW RECEIVE DATA THE LAST-FUNCTION
			if ("login".equals(last_function))
			{
				// After the login step, the whole body of this POST is taken as the function-log
				// zip and saved under logs/ClientFunctionLog.zip.
				this.clients.put(client_ip, "functionlogs");
				
				//PARSE THE FUNCTION-LOG
				this.parseRequest("functionlogs", null, new ByteArrayInputStream(body));
			}
			//READ-STATUS OF FUNCTION-LOGS
			else if ("functionlogs".equals(last_function))
			{
				// The local variable is updated as well as the map, but the else-if chain has
				// already been chosen, so only the stored value affects the next POST.
				last_function = "getData()";
				this.clients.put(client_ip, "getData()");
				
				//CLIENTSYNC
				try
				{
					StringBuffer buffer = new StringBuffer();

					//CHECK DATA
					String req = new String(body);
					// The body is expected to hold FILE tags in the form <FILE name="..."
					// crc="..." />, the same layout createRequestXML produces.
					Hashtable client_files = this.getClientFilesHashtable(req);

					//GET THE FILES FROM THE SERVER
					Hashtable server_files = this.getServerFilesHashtable(this.root_dir);

					//COMPARE AND PREPARE THE ARCHIV FOR THE CLIENT
					this.prepareArchive(server_files, client_files, this.root_dir, "");

					// update_available is set by the prepareArchive call just above. The empty
					// session prefix gives the archive the bare name _UpdateFilesForClient.zip,
					// which all clients on this path share.
					if (update_available)
					{
						File zip_file = new File(this.root_dir + "/" + "_UpdateFilesForClient.zip");
						// When an update was flagged but the archive could not be written, the
						// file is absent and nothing is sent back.
						if (zip_file.exists())
						{
							buffer = new StringBuffer();
							buffer.append("<PARAM name=\"file_length\">");
							buffer.append((zip_file.length()));
							buffer.append("</PARAM>");

							//SEND DATA TO CLIENT
							String str = new String(buffer);
							OutputStream out = response.getOutputStream();
							out.write(str.getBytes());
							out.close();
						}
					}
					else
					{
						// A length of -1 tells the client there is nothing to fetch. The state
						// still moves to getData(), so the client's next POST still receives the
						// streaming branch.
						buffer = new StringBuffer();
						buffer.append("<PARAM name=\"file_length\">");
						buffer.append((-1));
						buffer.append("</PARAM>");

						//SEND DATA TO CLIENT
						String str = new String(buffer);
						OutputStream out = response.getOutputStream();
						out.write(str.getBytes());
						out.close();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			//CLIENTSYNC REQUEST TO TRANSMIT THE ARCHIVE
			else if ("getData()".equals(last_function))
			{
				// The state is set to transmit and then removed at the end of this branch, so the
				// next POST from this address starts again at login.
				this.clients.put(client_ip, "transmit");
				
				//TRANSMIT THE FILE TO THE CLIENT
				byte[] buff = new byte[10240];
				int pos = 0;
				
				//OBJECTS
				File zip_file = new File(this.root_dir + "/" + "_UpdateFilesForClient.zip");
				OutputStream out = response.getOutputStream();
				FileInputStream in = null;
				
				try
				{
					in = new FileInputStream(zip_file);
					while((pos = in.read(buff)) != -1)
					{
						out.write(buff, 0, pos);
					}
					in.close();
					out.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					out.close();
					if (in != null) in.close();
				}
				zip_file.delete();
				
				this.clients.remove(client_ip);
				
				last_function = null;
				// This flag is overwritten by the next doPost when receiveDataFromClient returns,
				// so it has no effect on later requests.
				this.clientHasNewClient = true;
			}
		}
		catch(Throwable ex)
		{
			// Only the message and stack trace are logged; the client is not told that something
			// went wrong.
			System.out.println("Log:... [ERROR] " + ex.getMessage());
			ex.printStackTrace();
		}
	}//END public void doPost(HttpServletRequest request, HttpServletResponse response)
	//*/
	
	//CLIENT SYNCHRONISATION ---------------------------------------------------------------
	private Hashtable hashClients = new Hashtable();
	
	/**
	 * Reads every zip entry of the body into a map from entry name to bytes. It returns true only
	 * when an entry named request.xml was found and processClientRequest has handled it. A body
	 * that is not a zip either yields no entries or throws, and both cases return false.
	 */
	private boolean receiveDataFromClient(HttpServletRequest request, HttpServletResponse response, byte[] body)
	{
		Hashtable receivedFiles = new Hashtable();
		
		try
		{
			InputStream input = new ByteArrayInputStream(body);
			
			if (input != null)
			{
				ZipInputStream zip_in = new ZipInputStream(input);
				ZipEntry entry = null;
				// The flag is reset before each parse so that a value left over from an earlier
				// POST cannot route this body to processClientRequest.
				this.clientHasNewClient = false;
				
				while(true)
				{
					entry = zip_in.getNextEntry();
					
					// The presence of request.xml, at any position among the entries, is the only
					// sign that the session protocol is in use.
					if (entry != null && "request.xml".equals(entry.getName())) this.clientHasNewClient = true;
					
					if (entry != null)
					{
						int len = 0;
						byte[] buff = new byte[4096];
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Each entry is read to its end before getNextEntry is called, so the
						// whole content of every entry is kept in memory.
						while((len = zip_in.read(buff)) != -1)
						{
							baos.write(buff, 0, len);
						}
						
						receivedFiles.put(entry.getName(), baos.toByteArray());
						baos.close();
					}
					else
					{
						input.close();
						break;
					}
				}
				//END:  while(zip_in.available() > 0)
				zip_in.close();
				input.close();
			}
			//END: if (input != null)
		}
		catch(Exception ex)
		{
			System.out.println("Log:... [ERROR] 2001 [MESSAGE] Error processing server response");
			System.out.println("Log:... [ERROR] 2001 [EXCEPTION] " + ex.getMessage());
			ex.printStackTrace();
			
			// On a parse failure the flag keeps whatever value it had reached, but false is
			// returned, so doPost falls back to the per-IP path.
			return false;
		}
		
		//PROCESS CLIENT REQUEST
		if (this.clientHasNewClient) processClientRequest(request, response, receivedFiles);
		
		receivedFiles.clear();
		receivedFiles = null;
		
		return this.clientHasNewClient;
	}
	//END: private boolean receiveDataFromClient(HttpServletRequest request, HttpServletResponse response)
	
	//* processClientRequest(HttpServletRequest request, HttpServletResponse response, Hashtable receivedFiles)
	private void processClientRequest(HttpServletRequest request, HttpServletResponse response, Hashtable receivedFiles)
	{
		// Requires request.xml in the map; each branch below writes at most one response.
		if (!receivedFiles.containsKey("request.xml"))
		{
			System.out.println("Log:... [REQUEST STRUCTURE UNKNOWN]");
			return;
		}

		String xml = "";
		try
		{
			// The XML is decoded with the platform default charset. On failure the empty string
			// leaves function null, and the method then returns without writing a response.
			xml = new String((byte[])receivedFiles.get("request.xml"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		//CHECK WITCH DATA THE CLIENT HAS SENT
		String function = null;
		String sessionID = null;
		String version = null;

		//FUNCTION
		if (xml.indexOf("<FUNCTION name=\"") > 0)
		{
			// 16 is the length of <FUNCTION name=", so for <FUNCTION name="login" /> the substring
			// up to the next quote-space-slash is login. The search requires the tag to start
			// after index 0.
			int sIndex = xml.indexOf("<FUNCTION name=\"") + 16;
			int eIndex = xml.indexOf("\" />", sIndex);

			function = xml.substring(sIndex, eIndex);
		}

		//SESSIONID
		if (xml.indexOf("<SESSION value=\"") > 0)
		{
			// The same offset of 16 fits <SESSION value=", because both openings are 16 characters
			// long.
			int sIndex = xml.indexOf("<SESSION value=\"") + 16;
			int eIndex = xml.indexOf("\" />", sIndex);

			sessionID = xml.substring(sIndex, eIndex);
		}

		//CHECK SESSION
		if (function != null)
		{
			//CHECK WITCH FUNCTION SHOULD BE CALLED
			if (!"login".equals(function))
			{
				// Any function other than login needs a session ID that an earlier login stored in
				// hashClients. Otherwise the attempt is logged and no response body is written.
				if (sessionID == null || !this.hashClients.containsKey(sessionID))
				{
					System.out.println("Log:... [ERROR] 2005 [MESSAGE] Client has no permission to access the server!!!");
					System.out.println("Log:... [ERROR] 2005 [CLIENT IP] " + request.getRemoteAddr());
					System.out.println("Log:... [ERROR] 2005 [CLIENT HOST] " + request.getRemoteHost());
					return;
				}
			}
		}

		//CALL SERVER-METHOD
		StringBuffer buffer = new StringBuffer();
		if (function != null)
		{
			//------------------------------------------------------------------------------------------------
			//LOGIN
			//------------------------------------------------------------------------------------------------
			if ("login".equals(function))
			{
				//VERSION
				if (xml.indexOf("<VERSION value=\"") > 0)
				{
					// The version is parsed here but not used in the reply or stored.
					int sIndex = xml.indexOf("<VERSION value=\"") + 16;
					int eIndex = xml.indexOf("\" />", sIndex);

					version = xml.substring(sIndex, eIndex);
				}

				// getSession creates an HttpSession when none exists. Its ID becomes the key that
				// later requests must echo in their SESSION tag.
				sessionID = request.getSession().getId();

				buffer.append("<CS_SYNC>");
				
				buffer.append("<FUNCTION name=\"login\" />");
				buffer.append("<SESSION value=\"" + sessionID + "\" />");
				
				buffer.append("</CS_SYNC>");

				// The reply is written before the session is registered. A client cannot follow up
				// before this synchronized call returns, so the order does not matter to it.
				this.sendDataToClient(request, response, buffer.toString(), null);
				
				this.hashClients.put(sessionID, "login");
			}
			//FUNCTIONLOGS
			else if ("functionLogs".equals(function))
			{
				buffer.append("<CS_SYNC>");
				
				buffer.append("<FUNCTION name=\"functionLogs\" />");
				buffer.append("<SESSION value=\"" + sessionID + "\" />");
				
				buffer.append("</CS_SYNC>");
				
				// The logs are stored and merged before the reply is sent. Errors inside
				// saveFunctionLogs are only logged, so the client still receives the success
				// reply.
				this.saveFunctionLogs(receivedFiles, sessionID);
				
				this.sendDataToClient(request, response, buffer.toString(), null);
				
				this.hashClients.put(sessionID, "functionLogs");
			}
			//CLIENTSYNC
			else if ("clientsync".equals(function))
			{
				// The file_length PARAM is opened before the comparison runs, so its value is
				// appended in the middle of the buffer.
				buffer.append("<CS_SYNC>");
				buffer.append("<FUNCTION name=\"clientsync\" />");
				buffer.append("<SESSION value=\"" + sessionID + "\" />");

				buffer.append("<PARAM name=\"file_length\">");
				Hashtable client_files = this.getClientFilesHashtable(xml);

				Hashtable server_files = this.getServerFilesHashtable(this.root_dir);
				// The archive name carries the session ID, which keeps concurrent sessions from
				// overwriting each other's update files.
				this.prepareArchive(server_files, client_files, this.root_dir, sessionID);

				if (update_available)
				{
					File zip_file = new File(this.root_dir + "/" + sessionID + "_UpdateFilesForClient.zip");
					// If an update was flagged but createZip failed, the PARAM is left empty
					// rather than -1.
					if (zip_file.exists())
					{
						buffer.append((zip_file.length()));
					}
				}
				else
				{
					buffer.append((-1));
				}
				buffer.append("</PARAM>");

				buffer.append("</CS_SYNC>");

				this.sendDataToClient(request, response, buffer.toString(), null);

				this.hashClients.put(sessionID, "clientsync");
			}
			//GETDATA
			else if ("getData".equals(function))
			{
				// The archive is sent as the raw response body, not wrapped in a response.xml zip.
				// The client is expected to use the length reported by clientsync.
				byte[] buff = new byte[10240];
				int pos = 0;

				File zip_file = new File(this.root_dir + "/" + sessionID + "_UpdateFilesForClient.zip");

				try
				{
					OutputStream out = response.getOutputStream();
					FileInputStream in = new FileInputStream(zip_file);
					
					while((pos = in.read(buff)) != -1)
					{
					    out.write(buff, 0, pos);
					}
					
					in.close();
					out.close();
				}
				catch(Exception ex)
				{
					System.out.println("Log:... [ERROR] 2007 [MESSAGE] Error sending update to client");
					System.out.println("Log:... [ERROR] 2007 [EXCEPTION] " + ex.getMessage());
					ex.printStackTrace();
				}
				// The archive is deleted whether or not the transfer succeeded. Removing the
				// session afterwards means any further request with this ID, other than a new
				// login, is rejected.
				zip_file.delete();

				this.hashClients.remove(sessionID);
			}
			else
			{
				System.out.println("Log:... [ERROR] 2010 [MESSAGE] Unknown function called!!!");
				System.out.println("Log:... [ERROR] 2010 [FUNCTION] " + function);
				System.out.println("Log:... [ERROR] 2010 [CLIENT IP] " + request.getRemoteAddr());
				System.out.println("Log:... [ERROR] 2010 [CLIENT HOST] " + request.getRemoteHost());
			}
		}
	}
	//END: private void processClientRequest(HttpServletRequest request, HttpServletResponse response, Hashtable receivedFiles)
	//*/
	
	//* sendDataToClient(HttpServletRequest request, HttpServletResponse response, String xml, File[] files)
	private void sendDataToClient(HttpServletRequest request, HttpServletResponse response, String xml, File[] files)
	{
		// Builds the whole response in memory as a zip whose first entry is always response.xml,
		// followed by one entry per given file. Every call site in processClientRequest passes
		// null, so only the XML entry is sent.
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			zos.setMethod(ZipOutputStream.DEFLATED);
			
			// Each attached file becomes an entry named after its last path component, so two
			// files with the same name would collide in the archive.
			zos.putNextEntry(new ZipEntry("response.xml"));
			zos.write(xml.getBytes());
			zos.closeEntry();
			
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					zos.putNextEntry(new ZipEntry(file.getName()));
					zos.write(getBytesForFile(file));
					zos.closeEntry();
				}
			}
			
			zos.flush();
			zos.close();
			
			// The response is written in one call only after the zip has been finished, so a
			// failure while zipping sends nothing.
			OutputStream os = response.getOutputStream();
			os.write(baos.toByteArray());
			os.close();
		}
		catch(Throwable ex)
		{
			System.out.println("Log:... [ERROR] 2000 [MESSAGE] Error sending data to client");
			System.out.println("Log:... [ERROR] 2000 [EXCEPTION] " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	//END: private void sendDataToClient(HttpServletRequest request, HttpServletResponse response, String xml, File[] files)
	//*/
	
	//* getBytesForFile(File file) 
	private byte[] getBytesForFile(File file) 
	{
		// Reads the whole file into memory in 20000-byte chunks. Any error yields an empty array,
		// so sendDataToClient still writes an entry, but an empty one.
		try
		{
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			byte[] chunk = new byte[20000];
			int len = 0;
			while((len = fis.read(chunk)) != -1)
			{
				baos.write(chunk, 0, len);
			}
			
			byte[] file_bytes = baos.toByteArray();
			
			baos.close();
			fis.close();
			
			return file_bytes;
		}
		catch(Exception ex)
		{
			return new byte[0];
		}
	}//END: private byte[] getBytesForFile()
	//*/
	
	//* saveFunctionLogs(Hashtable receivedFiles, String sessionID) 
	private void saveFunctionLogs(Hashtable receivedFiles, String sessionID)
	{
		// Does nothing unless the request carried an entry named exactly Functionlogs.zip. The
		// bytes are written to disk first because extractFunctionLogs opens them with ZipFile,
		// which needs a file.
		try
		{
			if (receivedFiles.containsKey("Functionlogs.zip"))
			{
				//CHECK LOGS DIR
				File log_dir = new File(this.root_dir + "/" + "logs/");
				if (!log_dir.exists())
				{
					log_dir.mkdirs();
				}

				//CREATE FILE
				File functionlogs = new File(this.root_dir + "/" + "logs/" + sessionID + "_ClientFunctionLog.zip");
				// The file name is prefixed with the session ID, so uploads from different
				// sessions do not overwrite each other before extraction.
				FileOutputStream fos = new FileOutputStream(functionlogs);
				fos.write((byte[])receivedFiles.get("Functionlogs.zip"));
				fos.close();

				//NOW EXTRACT THE FUNCTIONLOGS
				this.extractFunctionLogs(functionlogs);
			}
		}
		catch(Exception ex)
		{
			System.out.println("Log:... [ERROR] 2006 [MESSAGE] Error saving function logs");
			System.out.println("Log:... [ERROR] 2006 [EXCEPTION] " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	//END: private void saveFunctionLogs(Hashtable receivedFiles, String sessionID)
	//*/
	
	//* private void extractFunctionLogs(File functionlogs) 
	private void extractFunctionLogs(File functionlogs)
	{
		// Unpacks an uploaded log zip. An entry named function.log is merged into
		// root_dir/function.log, and every other entry is written into root_dir/logs. Both the
		// temporary directory and the uploaded zip are deleted at the end.
		try
		{
			//OBJECTS
			File temp_dir = new File(this.root_dir + "/" + "logs/temp/");
			temp_dir.mkdirs();
			
			//EXTRACT THE FILE
			ZipFile zip_file = new ZipFile(functionlogs);
			Enumeration enumeration = zip_file.entries();
			
			while(enumeration.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)enumeration.nextElement();
				InputStream in = zip_file.getInputStream(entry);
				
				//CHECK IF WE HAVE TO COPY THE USERTRACK
				if ("function.log".equals(entry.getName()))
				{
					// If no function.log exists yet, the uploaded one is copied in whole (the else
					// branch). Otherwise it is first staged in logs/temp and then appended line by
					// line.
					File orig_function_log = new File(this.root_dir + "/" + "function.log");
					if (orig_function_log.exists())
					{
						//CREATE TEMP-FUNCTION-LOG
						File new_function_log = new File(this.root_dir + "/" + "logs/temp/" + "function.log");
						FileOutputStream output = new FileOutputStream(new_function_log);
						
						int pos = 0;
						byte[] buff = new byte[4096];
						while((pos = in.read(buff)) != -1)
						{
							output.write(buff, 0, pos);
						}
						output.close();
						in.close();
						
						//NOW APPEND THIS FUNCTION-LOG TO THE ORIG-FUNCTION-LOG
						pos = 0;
						String line = null;
						FileWriter writer = new FileWriter(orig_function_log.getAbsolutePath(), true);
						BufferedReader reader = new BufferedReader(new FileReader(new_function_log));
						
						while(reader.ready())
						{
							pos++;
							line = reader.readLine();
							
							// Skipped lines are still read, because readLine has already run; this
							// keeps the count in step with the file.
							if (pos < 10) continue;
							if (line == null) continue;
							
							writer.write("\r\n");
							writer.write(line);
						}
						reader.close();
						writer.close();
						
						//DELETE NEW-LOG
						new_function_log.delete();
					}
					else
					{
						//EXTRACT DIRECTLY
						int pos = 0;
						byte[] buff = new byte[4096];
						FileOutputStream out = new FileOutputStream(orig_function_log);
						while((pos = in.read(buff)) != -1)
						{
							out.write(buff, 0, pos);
						}
						out.close();
						in.close();
					}
				}
				else
				{
					int pos = 0;
					byte[] buff = new byte[4096];
					
					String entry_name = entry.getName();
					// Everything up to and including the first logs\ is dropped, 5 characters for
					// the name plus the backslash. An entry C:\app\logs\a.log is therefore written
					// as root_dir/logs/a.log.
					int index = entry_name.indexOf("logs\\");
					if (index != -1)
					{
						entry_name = entry_name.substring(index + 5);
					}
					
					//SKIP ENTRIES THAT WOULD LEAVE THE LOGS DIR
					if (entry_name.indexOf("..") != -1)
					{
						in.close();
						continue;
					}
					
					// No subdirectories are created for the remaining entry name. An existing file
					// in logs with the same name is overwritten.
					FileOutputStream out = new FileOutputStream(this.root_dir + "/" + "logs/" + entry_name);
					while((pos = in.read(buff)) != -1)
					{
						out.write(buff, 0, pos);
					}
					out.close();
					in.close();
				}
			}
			zip_file.close();
			
			// File.delete removes a directory only when it is empty, which holds once the staged
			// function.log has been deleted.
			temp_dir.delete();
			functionlogs.delete();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//*/
	
	//UTILITIES ----------------------------------------------------------------------------
	//* getClientFiles(String xml)
	private String[][] getClientFiles(String xml)
	{
		// Parses the same FILE tag list as getClientFilesHashtable but keeps the pairs in order,
		// as a String[][] of {name, crc}, and returns null if parsing throws.
		try
		{
			//CHECK IF ANY FILE IS SEND BY THE CLIENT
			int start = xml.indexOf("<FILE name=\"");
			// Each search for end starts at the current start. A FILE tag without a crc attribute
			// leaves end at -1, substring throws, and the caller receives null.
			int end = xml.indexOf("\" crc=\"", start);
			
			Vector vecFiles = new Vector();
			
			//SEARCH FILES
			while(start != -1)
			{
				String[] file = new String[2];
				// 12 is the length of <FILE name=" and 7 is the length of " crc=". <FILE
				// name="lib/a.jar" crc="123" /> therefore gives {lib/a.jar, 123}.
				file[0] = xml.substring(start + 12, end);
				
				start = end;
				end = xml.indexOf("\" />", start);
				
				file[1] = xml.substring(start + 7, end);

				vecFiles.addElement(file);
				
				start = xml.indexOf("<FILE name=\"", end);
				end = xml.indexOf("\" crc=\"", start);
			}
			
			String[][] client_files = new String[vecFiles.size()][2];
			client_files = (String[][])vecFiles.toArray(client_files);
			vecFiles = null;
			
			try{ System.gc(); } catch(Exception ex){}
			
			return client_files;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}//END: private String[][] getClientFiles(String xml)
	//*/
	
	//* getClientFilesHashtable(String xml)
	private Hashtable getClientFilesHashtable(String xml)
	{
		// Parses <FILE name="..." crc="..." /> tags into a table from name to {name, crc}. The
		// name is exactly as the client wrote it and must equal getFileDesc's relative path for
		// prepareArchive to match it.
		try
		{
			//CHECK IF ANY FILE IS SEND BY THE CLIENT
			int start = xml.indexOf("<FILE name=\"");
			int end = xml.indexOf("\" crc=\"", start);
			
			Hashtable hashFiles = new Hashtable();
			
			//SEARCH FILES
			while(start != -1)
			{
				String[] file = new String[2];
				file[0] = xml.substring(start + 12, end);
				
				start = end;
				end = xml.indexOf("\" />", start);
				
				file[1] = xml.substring(start + 7, end);

				// A name listed twice keeps only the pair parsed last.
				hashFiles.put(file[0], file);
				
				start = xml.indexOf("<FILE name=\"", end);
				end = xml.indexOf("\" crc=\"", start);
			}
			
			try{ System.gc(); } catch(Exception ex){}
			
			return hashFiles;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}//END: private Hashtable getClientFilesHashtable(String xml)
	//*/
	
	//* getServerFiles(String root_dir)
	private String[][] getServerFiles(String root_dir)
	{
		// Builds a list of relative paths and CRC32 values for the installed files plus the
		// protectifexists and no_protect rule names. The result rows are sized from the
		// installed-file count before the rule names are added.
		try
		{
			//PREPARATIONS
			File[] files = this.getInstalledFiles(root_dir);
			String[][] server_files = new String[files.length][2];
			
			String str = this.createRequestXML(files);
			
			Vector vec_files = new Vector();
			for (int i = 0; i < this.protected_files.length; i++)
			{
				String type = this.protected_files[i][1];
				
				if ("protectifexists".equals(type))
				{
					//NOT INCLUDE THEREFORE 
					vec_files.addElement(this.protected_files[i][0]);
				}
				else if ("no_protect".equals(type))
				{
					//INCLUDE DIRECTLY INTO THE ARCHIV
					vec_files.addElement(this.protected_files[i][0]);
				}
			}
			
			File[] new_files = new File[files.length + vec_files.size()];
			for (int i = 0; i < files.length; i++)
			{
				new_files[i] = files[i];
			}
			
			for (int i = 0; i < vec_files.size(); i++)
			{
				new_files[i + files.length] = new File(root_dir + "/" + vec_files.get(i).toString());
			}
			
			for (int i = 0; i < new_files.length; i++)
			{
				String file_path = new_files[i].getAbsolutePath();
				server_files[i][0] = this.getFileDesc(file_path);
				server_files[i][1] = Long.toString(this.getFileCRC(file_path));
			}
			
			files = null;
			
			try{ System.gc(); } catch(Exception ex){}
			
			return server_files;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}//END: private String[][] getServerFiles(String root_dir)
	//*/
	
	//* getServerFilesHashtable(String root_dir)
	private Hashtable getServerFilesHashtable(String root_dir)
	{
		// Builds the server side of the comparison: every file and directory under root_dir that
		// getInstalledFiles keeps, plus root_dir/<name> for each protectifexists or no_protect
		// rule. Everything is keyed by relative path, with the value {path, crc}.
		try
		{
			//PREPARATIONS
			File[] files = this.getInstalledFiles(root_dir);
			
			Vector vec_files = new Vector();
			for (int i = 0; i < this.protected_files.length; i++)
			{
				String type = this.protected_files[i][1];
				
				if ("protectifexists".equals(type))
				{
					//NOT INCLUDE THEREFORE 
					vec_files.addElement(this.protected_files[i][0]);
				}
				else if ("no_protect".equals(type))
				{
					//INCLUDE DIRECTLY INTO THE ARCHIV
					vec_files.addElement(this.protected_files[i][0]);
				}
			}
			
			File[] new_files = new File[files.length + vec_files.size()];
			for (int i = 0; i < files.length; i++)
			{
				new_files[i] = files[i];
			}
			
			for (int i = 0; i < vec_files.size(); i++)
			{
				// Rule names are joined to root_dir as given, so a rule path equal to a scanned
				// file's relative path gives the same key, and put keeps a single entry.
				new_files[i + files.length] = new File(root_dir + "/" + vec_files.get(i).toString());
			}
			
			files = new_files;
			
			Hashtable server_files = new Hashtable();

			String str = this.createRequestXML(files);
			
			for (int i = 0; i < files.length; i++)
			{
				String[] server_file = new String[2];
				String file_path = files[i].getAbsolutePath();
				// Directories and missing files get a CRC of -1 from getFileCRC, so they are
				// compared like any other entry.
				server_file[0] = this.getFileDesc(file_path);
				server_file[1] = Long.toString(this.getFileCRC(file_path));
				server_files.put(server_file[0], server_file);  
			}
			
			files = null;
			
			try{ System.gc(); } catch(Exception ex){}
			
			return server_files;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}//END: private Hashtable getServerFilesHashtable(String root_dir)
	//*/
	
	//* createRequestXML(File[] files) 
	private String createRequestXML(File[] files)
	{
		// Serialises a file list into the clientsync request format, one FILE tag per file with
		// its relative path and CRC32. getClientFilesHashtable parses exactly this layout.
		StringBuffer buffer = new StringBuffer();
		
		//CREATE XML FOR THE CLIENT-REQUEST
		buffer.append("<CS_SYNC>\n");
		buffer.append("<FUNCTION name=\"clientsync\" />\n");
		buffer.append("<PARAMS>\n");
		buffer.append("<PARAM name=\"filelist\" >\n");
		
		for (int i = 0; i < files.length; i++)
		{
			buffer.append("<FILE name=\"");
			buffer.append(this.getFileDesc(files[i].getAbsolutePath()));
			buffer.append("\" crc=\"");
			buffer.append(this.getFileCRC(files[i].getAbsolutePath()));
			buffer.append("\" />\n");
		}
		
		buffer.append("</PARAM>\n");
		buffer.append("</PARAMS>\n");
		buffer.append("</CS_SYNC>");
		
		return new String(buffer);
	}//END: private String createRequestXML(File[] files)
	//*/
	
	//* getFileDesc(String file_name)
	private String getFileDesc(String file_name)
	{
		//CHECK PARAMETER
		if (file_name == null) return null;
		if ("".equals(file_name)) return null;
		
		// Assumes the path starts with root_dir plus one separator. With root_dir /srv/app (length
		// 8), /srv/app/lib/a.jar becomes lib/a.jar.
		return file_name.substring(this.root_dir_length + 1);
	}//END: private String getFileDesc(String file_name)
	//*/
	
	//* prepareArchive(Hashtable server_files, Hashtable client_files, String root_dir, String sessionID)
	private void prepareArchive(Hashtable server_files, Hashtable client_files, String root_dir, String sessionID) 
	{
		// Picks the server files the client must receive, zips them under
		// root_dir/<sessionID>_UpdateFilesForClient.zip, and sets update_available. A file is sent
		// when no rule withholds it and the client either did not list it or listed a different
		// CRC.
		try
		{
			Vector vecFilesForClient = new Vector();

			//COMPARE FILES
			Enumeration server_enum = server_files.elements();
			while(server_enum.hasMoreElements())
			{
				String[] server_file = (String[])server_enum.nextElement();
				
				boolean file_is_protected = false;
				// Rules are checked in file order, and the first rule whose name is a
				// case-insensitive suffix of the relative path decides, through the break below.
				for (int j = 0; j < this.protected_files.length; j++)
				{
					String prot_file = this.protected_files[j][0];

					//CHECK IF THE CURRENT FILE IS A PROTECTED FILE
					if (server_file[0].toLowerCase().endsWith(prot_file.toLowerCase()))
					{
						//CHECK IF THE CLIENT HAS SENT CRC TO COMPARE
						if ("protectifexists".equals(this.protected_files[j][1]))
						{
							//CHECK IF THE CLIENT WANT TO OVERWRITE EXISTING FILES (I.e. Licence-Files)
							if (client_files.containsKey(server_file[0]))
							{
								file_is_protected = true;
							}
							else
							{
								//FILE IS NOT PROTECTED BUT THERE IS AN SECOND FILE IN FILELIST IF ONLY THE FILENAME EARS IDENTICAL!
								continue;
							}
						}
						else if ("protect".equals(this.protected_files[j][1]))
						{
							//CHECK THE FILE IF IT CHANGED OVER THE TIME
							file_is_protected = true;
						}
						else if ("no_protect".equals(this.protected_files[j][1]))
						{
							//THE CLIENT MUST GET THIS FILE
							file_is_protected = false;
						}
						else
						{
							//FILE IS NOT PROTECTED
							file_is_protected = false;
						}

						// protect always withholds the file. no_protect and any unknown type let
						// it go on to the CRC comparison.
						break;
					}
					//END: if (server_file[0].toLowerCase().endsWith(prot_file.toLowerCase()))
				}
				//END: for (int j = 0; j < this.protected_files.length; j++)

				//CHECK FURTHER
				if (file_is_protected) continue;

				//IF NOT PROTECTED THEN CHECK IF FILE IS SEND BY THE CLIENT
				boolean file_is_new = false;
				boolean file_changed = false;
				if (client_files.containsKey(server_file[0]))
				{
					file_is_new = false;//FILE IS SEND BY USER + NOT REQUESTED BY CLIENT VIA CRC IT MEANS THAT THE FILE IS EXISTENT

					//NOW CHECK THE CRC WITCH MEANS THAT SOMETHING CHANGED THIS FILE
					String[] client_file = (String[])client_files.get(server_file[0]);
					// CRCs are compared as decimal strings. Server 123 against client 123 skips
					// the file, while client 456 adds it, and so does a file the client did not
					// list.
					if (client_file[1].equals(server_file[1]))
					{
						file_changed = false;
						continue;
					}
					else
					{
						file_changed = true;
						vecFilesForClient.addElement(server_file[0]);
					}
				}
				else
				{
					file_is_new = true;
					vecFilesForClient.addElement(server_file[0]);
				}
			}
			//END:   while(server_enum.hasMoreElements())

			//CHECK IF THERE IS ANY FILE TO SEND TO THE CLIENT
			if (vecFilesForClient.size() == 0)
			{
				// With nothing to send, no archive is written and callers report a file_length of
				// -1.
				this.update_available = false;
				return;
			}
			this.update_available = true;

			//CREATE THE ZIP-FILE
			//FILE ARRAY
			String[] zip_files = new String[vecFilesForClient.size()];
			for (int i = 0; i < vecFilesForClient.size(); i++)
			{
				// Absolute paths are passed so that createZip can cut root_dir back off and name
				// the entries by their relative paths.
				zip_files[i] = root_dir + "/" + vecFilesForClient.get(i).toString();
			}

			//OBJECT
			boolean zipCreated = this.createZip(root_dir + "/" + sessionID + "_UpdateFilesForClient.zip", zip_files, root_dir);
			if (!zipCreated)
			{
				// The exception is caught just below and only printed, so update_available stays
				// true. Callers therefore check that the archive exists before reporting its
				// length.
				throw new PDAppServerException("Fehler beim erstellen des Updates f\u00fcr den Client!");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}//END: private void prepareArchive(Hashtable server_files, Hashtable client_files, String root_dir, String sessionID)
	//*/
	
	//* getProtectedFiles()
	private String[] getProtectedFiles()
	{
		// Reads xml_server.xml from the working directory. Each non-blank line has the form
		// type(name), and the method fills protected_files with {name, type} pairs. The return
		// value is always null.
		try
		{
			String server_dir = System.getProperty("user.dir");
			File file = new File(server_dir + "/" + "xml_server.xml");
			if (!file.exists()) return null;
			
			Vector vec_protected_files = new Vector(20);
			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// ready() stops the loop once no buffered input remains, which for a local file means
			// the end has been reached.
			while(reader.ready())
			{
				//PREPARATIONS
				String line = reader.readLine();
				if ("".equals(line.trim())) continue;
				String[] protected_file = new String[2];
				
				//PARSE LINE
				int start = line.indexOf("(");
				int end = line.indexOf(")");

				// A line without parentheses makes substring throw, which aborts the whole read
				// and leaves protected_files unassigned. For example, protect(license.dat) gives
				// {license.dat, protect}.
				String type = line.substring(0, start);
				String name = line.substring(start + 1, end);
				
				//SKIP WOW.ZIP UNLESS THE CLIENT HAS A NEW CLIENT
				if (!this.clientHasNewClient && "wow.zip".equals(name))
				{
					continue;
				}
				
				protected_file[0] = name;
				protected_file[1] = type;
				
				vec_protected_files.addElement(protected_file);
			}
			reader.close();
			// The field is replaced only after every line has parsed, so a failing file never
			// leaves a partial rule list.
			this.protected_files = (String[][])vec_protected_files.toArray(new String[0][0]);
			
			return null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}//END: private String[] getProtectedFiles()
	//*/
	
	//* getInstalledFiles(String installPath)
	private File[] getInstalledFiles(String installPath)
	{
		// Lists a directory recursively and returns null for a null, empty, missing, non-directory
		// or empty-content path. A directory appears before its own contents in the result.
		if (installPath == null) return null;
		if ("".equals(installPath)) return null;

		//Objekte erzeugen
		File installPathFile = new File(installPath);
		if (!installPathFile.exists()) return null;
		if (!installPathFile.isDirectory()) return null;

		File[] files = installPathFile.listFiles();
		if (files == null) return null;
		if (files.length == 0) return null;

		Vector vecTempFiles = new Vector();
		File f = null;
		for (int i = 0; i < files.length; i++)
		{
			f = files[i];

			String path = f.getAbsolutePath().toLowerCase();
			
			//CHECK PROTECTION
			boolean file_is_protected = false;
			// Rule names are matched as suffixes of the lower-cased absolute path, and the first
			// match decides. protectifexists and no_protect keep the file, while protect or any
			// other type drops it.
			for (int j = 0; j < this.protected_files.length; j++)
			{
				String prot_file = this.protected_files[j][0];
				
				//CHECK IF THE CURRENT FILE IS A PROTECTED FILE
				if (path.toLowerCase().endsWith(prot_file.toLowerCase()))
				{
					if ("protectifexists".equals(this.protected_files[j][1]))
					{
						//FILE IS NOT PROTECTED BUT THERE IS AN SECOND FILE IN FILELIST IF ONLY THE FILENAME EARS IDENTICAL!
						file_is_protected = false;
					}
					else if ("no_protect".equals(this.protected_files[j][1]))
					{
						//IF INSTALLPATH IS NOT THE SAME THEN THE EXISTENCE OF THE 2ND FILE CAN BE ACCEPTED
						file_is_protected = false;
					}
					else
					{
						file_is_protected = true;
					}
					break;
				}
			}
			//END: for (int j = 0; j < this.protected_files.length; j++)
			
			if (file_is_protected && !"wow.zip".equals(f.getName()))
			{
				continue;
			}
			
			//DELETE UPDATEFILES, BUT NOT THOSE THAT AWAIT THEIR CLIENT'S GETDATA
			if (path.endsWith("updatefilesforclient.zip"))
			{
				// Update archives never appear in the listing. One is deleted unless its name
				// without the suffix is a session still in hashClients, so an archive waiting for
				// that session's getData survives the scan.
				if (!this.hashClients.containsKey(f.getName().replace("_UpdateFilesForClient.zip", ""))) f.delete();
				continue;
			}
			
			vecTempFiles.addElement(f);
			// Directories are added themselves and then expanded. Their entries are later sent to
			// createZip, which skips them.
			if (f.isDirectory())
			{
				File[] ffiles = this.getInstalledFiles(f.getAbsolutePath());
				if (ffiles != null)
				{
					for (int j = 0; j < ffiles.length; j++)
					{
						vecTempFiles.addElement(ffiles[j]);
					}
				}
			}
		}
		
		File[] resultFiles = new File[vecTempFiles.size()];
		for (int i = 0; i < resultFiles.length; i++)
		{
			resultFiles[i] = (File)vecTempFiles.get(i);
		}

		return resultFiles;
	}//END: private File[] getInstalledFiles(String installPath)
	//*/

	//* getFileCRC(String filename)
	private long getFileCRC(String filename)
	{
		// Returns -1 for a null or empty name, a missing file or a directory, and also when
		// reading throws. Otherwise it feeds each 10000-byte read buffer into a CRC32 until read
		// returns -1.
		if (filename == null) return -1;
		if ("".equals(filename)) return -1;

		CRC32 crc32 = new CRC32();

		File file = new File(filename);
		if (!file.exists()) return -1;
		if (file.isDirectory()) return -1;

		try
		{
			FileInputStream instream = new FileInputStream(filename);
			byte[] data = new byte[10000];
			int pos = 0;
			while(pos != -1)
			{
				pos = instream.read(data);
				crc32.update(data);
			}
			instream.close();
			data = null;

			return crc32.getValue();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return -1;
	}//END: private long getFileCRC(String filename)
	//*/
	
	//* createZip(String zipFile, String[] filename, String root_dir)
	public boolean createZip(String zipFile, String[] filename, String root_dir)
	{
		// Writes a best-compression zip of the given absolute paths. Entry names are the paths
		// with root_dir and one separator removed. It returns false for empty arguments or on any
		// I/O error, and true once the stream is finished.
		if (zipFile == null) return false;
		if (filename == null) return false;
		if ("".equals(zipFile)) return false;
		if (filename.length == 0) return false;

		try
		{
			ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zipFile));
			stream.setMethod(ZipOutputStream.DEFLATED);
			stream.setLevel(Deflater.BEST_COMPRESSION);

			ZipEntry entry = null;
			
			File f = null;
			String file_name = null;
			
			int length = root_dir.length() + 1;
			for (int i = 0; i < filename.length; i++)
			{
				f = new File(filename[i]);
				// Directories produce no entry. Missing files are passed over as well, and the
				// closeEntry below is a no-op when no entry is open.
				if (f.isDirectory()) continue;
				
				if (f.exists())
				{
					file_name = filename[i].substring(length);
					
					if (!this.clientHasNewClient && "wow.zip".equals(file_name))
					{
						this.createUpdaterZip(stream);
						
						f = new File(root_dir + "/tmp_basics/updater");
						file_name = "tmp_basics\\updater";
					}
					
					entry = new ZipEntry(file_name);
					stream.putNextEntry(entry);
					
					byte[] buff = new byte[10240];
					int pos = 0;
					
					FileInputStream instream = new FileInputStream(f);
					
					while((pos = instream.read(buff)) != -1)
					{
						stream.write(buff, 0, pos);
					}
					instream.close();
				}
				stream.closeEntry();
				// Runs after every existing or missing file, so the collector may be invoked once
				// per archived file.
				try{ System.gc(); } catch(Exception ex){}
			}
			//END: for (int i = 0; i < filename.length; i++)

			stream.finish();
			stream.close();
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	//*/
	
	//* createUpdaterZip(ZipOutputStream stream)
	private void createUpdaterZip(ZipOutputStream stream)
	{
		// Writes root_dir/tmp_basics/updater as a zip holding a single entry, wow.zip, copied from
		// root_dir/wow.zip. Failures are only printed, so createZip then opens whatever updater
		// file exists, or fails itself.
		try
		{
			ZipOutputStream updater_stream = new ZipOutputStream(new FileOutputStream(this.root_dir + "/tmp_basics/updater"));
			updater_stream.setMethod(ZipOutputStream.DEFLATED);
			updater_stream.setLevel(Deflater.BEST_COMPRESSION);

			ZipEntry entry = new ZipEntry("wow.zip");
			updater_stream.putNextEntry(entry);
			
			byte[] buff = new byte[10240];
			int pos = 0;
			
			FileInputStream instream = new FileInputStream(this.root_dir + "/wow.zip");
			
			while((pos = instream.read(buff)) != -1)
			{
				updater_stream.write(buff, 0, pos);
			}
			instream.close();
			updater_stream.closeEntry();
			updater_stream.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//END: private void createUpdaterZip(ZipOutputStream stream)
	//*/
	
	//* public byte[] readFile(String filename)
	public byte[] readFile(String filename)
	{
		// Reads a whole file into a byte array in 10 KB chunks, and returns null for a null, empty
		// or missing name or when reading throws.
		try
		{
			if (filename == null) return null;
			if ("".equals(filename)) return null;

			File file = new File(filename);
			if (!file.exists()) return null;

			byte[] bdata = new byte[10240];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			FileInputStream stream = new FileInputStream(file);

			int pos = 0;
			while((pos = stream.read(bdata)) != -1)
			{
				buffer.write(bdata, 0, pos);
			}
			stream.close();

			return buffer.toByteArray();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	//END: public byte[] readFile(String filename)
	//*/

	//* parseRequest(String function, String xml, InputStream in) 
	private void parseRequest(String function, String xml, InputStream in)
	{
		// Called by doPost with functionlogs, which hands the stream to
		// saveFunctionLogs(InputStream). The login branch builds its reply here without writing it
		// anywhere.
		try
		{
			if ("login".equals(function))
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append("<CS_SYNC>");
				buffer.append("<PARAMS>");
				buffer.append("<PARAM name=\"status\">");
				buffer.append("success");
				buffer.append("</PARAM>");
				buffer.append("</PARAMS>");
				buffer.append("</CS_SYNC>");
			}
			else if ("functionlogs".equals(function))
			{
				this.saveFunctionLogs(in);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}//END: private void parseRequest(String function, String xml, InputStream in)
	//*/
	
	//* saveFunctionLogs(InputStream in)
	private void saveFunctionLogs(InputStream in) 
	{
		// Copies the stream to root_dir/logs/ClientFunctionLog.zip, closes it, and extracts it.
		// The fixed name is shared by every client on the per-IP path, and extractFunctionLogs
		// deletes the file afterwards.
		try
		{
			//CHECK LOGS DIR
			File log_dir = new File(this.root_dir + "/" + "logs/");
			if (!log_dir.exists())
			{
				log_dir.mkdirs();
			}

			//CREATE FILE
			File functionlogs = new File(this.root_dir + "/" + "logs/ClientFunctionLog.zip");
			// FileOutputStream truncates an existing file, so a copy left over from a failed
			// earlier run is replaced rather than appended to.
			FileOutputStream fos = new FileOutputStream(functionlogs);

			int pos = 0;
			byte[] buff = new byte[4096];
			while((pos = in.read(buff)) != -1)
			{
				fos.write(buff, 0, pos);
			}
			
			fos.close();
			in.close();

			//NOW EXTRACT THE FUNCTIONLOGS
			this.extractFunctionLogs(functionlogs);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}//END: private void saveFunctionLogs(InputStream in)
	//*/
	
	//* destroy()
	public void destroy()
	{
	}
	//*/
}
