/*
 * Serves one application's client requests: generateResult reads the mask instance, function name
 * and parameters from the request XML and either handles init, login, logout and window closing
 * itself or forwards to a mask or a named function. A successful login checks the password and
 * account state, gives the session a random positive id, registers it, collects the user's rights
 * (following master users recursively) and opens the main frame. Logout removes the session,
 * closes flagged windows and shows the login mask again. The user and message lists are held in
 * fields that later calls such as getRightsIDS and getMessage depend on.
 */
package welledex.application;

import AppServer.basic.AccessDeniedException;
import AppServer.basic.PDAppServerDataSource;
import AppServer.basic.PDAppServerException;
import AppServer.basic.PDAppServerList;
import AppServer.basic.PDAppServerListRow;
import AppServer.basic.PDBasicObject;
import AppServer.basic.Session;
import AppServer.basic.SessionManager;
import AppServer.business_logic.Application;
import AppServer.display_logic.PDFrameEquivalent;
import AppServer.display_logic.PDMaskEquivalent;
import AppServer.display_logic.PDWindowEquivalent;
import AppServer.display_logic.XMLDisplayPluginContainer;
import AppServer.util.HTMLBreaker;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/* Function called from Client
	-> showHelp(.......)

*/

public class WOWServer extends Application
{
	private int nr = 100; // currently unused
	/**
	 * Filled only by the "login" branch of generateResult; getRightsIDS returns without doing
	 * anything while either user list is still null.
	 */
	PDAppServerList WS_PDUsersList;
	PDAppServerList WS_PDUserRightsList;
	/**
	 * Reloaded by the "init" and "login" branches; getMessage returns an empty string until it is
	 * set.
	 */
	PDAppServerList messageList;

	/**
	 * Dispatches a client request to the requested mask or function and returns the resulting XML.
	 */
    public String generateResult(Session session, String xml) throws AccessDeniedException, PDAppServerException
    {
    	XMLDisplayPluginContainer rt = null;

    	// Stored on the session before any branch runs, so every handler and mask sees the prefix.
    	session.addParam("application_prefix", "APPLICATION");

     	// get the Information What OBJECT should be invoked
    	String mask_instance = PDBasicObject.getXMLAttribute(xml, "APPLICATION.MASK", "instance");

    	// get the Information What FUNCTION should be invoked
    	String function_name = PDBasicObject.getXMLAttribute(xml, "APPLICATION.FUNCTION", "name");

    	// get the Information What PARAMETERS should be used
    	java.util.Hashtable params = PDBasicObject.getXMLParameterList(xml, "APPLICATION.PARAMS", "name");

		// The named functions below are checked before the mask instance, so a request naming one
		// of them is handled here even if it also names a mask.
		if("init".equals(function_name))
		{
			rt = new XMLDisplayPluginContainer(session);
			// A missing or zero language selection falls back to language 1; init passes null
			// parameters to login, so the login mask is shown with none.
			session.languageID = PDBasicObject.getInt((String)params.get("languagesList"));
			if(session.languageID == 0) session.languageID = 1; // default;
			messageList = PDMaskEquivalent.getListDatasource(session, "WS_MessageSelection");
			PDBasicObject.log(session.realSessionID, "ExampleAutoApplication", "init", 2, "invoking function on application");
			login(session, null, rt);
		}
		// if the function "login" should be invoked
		else if("login".equals(function_name))
		{
			// Both user lists are loaded here so that getRightsIDS, called further down, can query
			// them.
			WS_PDUsersList = PDMaskEquivalent.getListDatasource(session, "WS_PDUsersList");
			WS_PDUserRightsList = PDMaskEquivalent.getListDatasource(session, "WS_PDUserRightsList");

			session.languageID = PDBasicObject.getInt((String)params.get("languagesList"));
			messageList = PDMaskEquivalent.getListDatasource(session, "WS_MessageSelection");

			String username = (String)params.get("usernameEdt");
			String passwd = (String)params.get("passwordEdt");
			String dialog = "WELLEDEX";

			Crypt cr = new Crypt();

			// The password is transformed with the upper-cased user name before it is compared
			// with the stored PASS value, so the lookup and the check both ignore the case of the
			// typed name.
			passwd = cr.EnCrypt(username.toUpperCase(), passwd);


			WS_PDUsersList.clearFilter();
			WS_PDUsersList.setFilter("LOGIN",PDAppServerDataSource.FILTER_EQUAL, new String[] {username.toUpperCase()});
			// Indexes into row_data follow this column array: 0 ABLAUF, 1 ABL_DT, 2 AKTIV, 3
			// LANGUAGES_ID, 4 PASS, 5 company id, 6 PD_USER_CHAR, 7 address id, 8 NAME1, 9 NAME2.
			PDAppServerListRow rowlist[] = WS_PDUsersList.getBlockDataByIndex(0, -1, new String[] {"ABLAUF", "ABL_DT", "AKTIV", "LANGUAGES_ID", "PASS", "WUERTH_COMPANY_ID", "PD_USER_CHAR","PD_USER_ADDRESS_ID",
																			  "NAME1","NAME2"});

			// Only exactly one matching login row counts; zero rows or several rows take the
			// unknown-user path.
			if(rowlist != null && rowlist.length==1)
			{
				if(passwd.equals(rowlist[0].row_data[4]))	// password is correct
				{
					// The company id defaults to "-1" and is replaced, together with
					// session.companyID, only when the row holds a non-empty value.
					session.addParam("wuerth_company_id","-1");
					if (!"".equals(rowlist[0].row_data[5]))
					{
						session.addParam("wuerth_company_id", rowlist[0].row_data[5]);
						session.companyID = PDBasicObject.getInt(rowlist[0].row_data[5]);
					}
					session.addParam("pd_user_char", rowlist[0].row_data[6]);
					session.addParam("pd_user_address_id", rowlist[0].row_data[7]);
					session.addParam("pd_user_name",rowlist[0].row_data[8]+" "+rowlist[0].row_data[9]);

					int i;
					Random r = new SecureRandom();

					// draw random numbers until a positive session id is found
					for(i=0; i<=0; i = r.nextInt())
					{}
					// The loop starts at 0, which fails the positive test, so at least one draw is
					// always made and zero or negative draws are discarded until a value above
					// zero appears.
					session.realSessionID = i;

					// The session is registered only after its positive id has been set.
					SessionManager.addSession(session);

					rt = new XMLDisplayPluginContainer(session);
					session.languageID = PDBasicObject.getInt((String)params.get("languagesList"));
					// The language chosen on the login mask is overwritten right away by the
					// language stored for the user.
					session.languageID = PDBasicObject.getInt(rowlist[0].row_data[3]);
					messageList = PDMaskEquivalent.getListDatasource(session, "WS_MessageSelection");
					session.userID = rowlist[0].row_id;
					session.addIntParam("userid",rowlist[0].row_id);

					// Today's date is built in the same day.month.year form that compareDate
					// splits on dots.
					String date = getDate(java.util.Locale.GERMANY, "dd.MM.yyyy");
					// An inactive account is logged out again at once, even though its session was
					// already registered above.
					if(PDBasicObject.getInt(rowlist[0].row_data[2]) == 0)		// KUNDE NICHT AKTIV NOTREG
					{
						rt.setMessage(RemoteXML.convertToXMLString("<HTML><BODY><FONT size=4>"+getMessage(6026)+"</FONT></BODY></HTML>"));
						dologout(session, params,  rt);
					}

					else if(compareDate(date, rowlist[0].row_data[1]) == false && PDBasicObject.getInt(rowlist[0].row_data[0]) == 1) // Ablaufdatum aktiviert und ueberschritten
					{
						rt.setMessage(RemoteXML.convertToXMLString("<HTML><BODY><FONT size=4>"+getMessage(6027)+"</FONT></BODY></HTML>"));
						dologout(session, params,  rt);
					}
					else
					{

						// Filled by getRightsIDS: allowed right ids, denied right ids, allowed
						// rights whose FINAL value is 0, and the row ids of the granting rows.
						java.util.Vector userrights = new java.util.Vector();
						java.util.Vector userdeny = new java.util.Vector();
						java.util.Vector finalrights = new java.util.Vector();
						java.util.Vector user_rel = new java.util.Vector();
						getRightsIDS(""+session.userID, userrights, userdeny, finalrights, user_rel, session); 	// get a vector with all allowed rights

						// checkRights later reads "userrights_vector", so startApplication must
						// run after these parameters are set.
						session.addParam("userrights_vector", userrights);
						session.addParam("finalrights_vector",finalrights);

						// call first mask

						startApplication(session, params,  rt);
					}
				}
				else	// invalid password / user
				{
					// Wrong password: dologout removes the session and closes windows, then
					// loggedOut shows the login mask again.
					rt = new XMLDisplayPluginContainer(session);
					rt.setMessage(RemoteXML.convertToXMLString("<HTML><BODY><FONT size=4>"+parseName(getMessage(6028), username)+"</FONT></BODY></HTML>"));
					dologout(session, params,  rt);
				}
			}
			else	// invalid password / user
			{
				// Unknown user: loginFailed only redraws the login mask; nothing was registered,
				// so there is nothing to remove.
				rt = new XMLDisplayPluginContainer(session);
				rt.setMessage(RemoteXML.convertToXMLString("<HTML><BODY><FONT size=4>"+parseName(getMessage(6028), username)+"</FONT></BODY></HTML>"));
				loginFailed(session, params,  rt);
			}
		}
		else if("logout".equals(function_name))
		{
			rt = new XMLDisplayPluginContainer(session);
			dologout(session, params, rt);
		}
		else if ("logout_question".equals(function_name))
		{
			rt = new XMLDisplayPluginContainer(session);
			// Yes calls dologout by name; the empty no-function leaves the dialog without a
			// follow-up call.
			callYesNoDialog(getMessage(80), "dologout", "", session, params, rt);
		}
		else if("system_closewindow".equals(function_name))
		{
			rt = new XMLDisplayPluginContainer(session);

			// The window is looked up by the instance name sent in the parameters and its dispose
			// output goes to the client.
			PDWindowEquivalent window = this.getWindow((String)params.get("window_instance"));
			rt.insertWindow(window.dispose());
		}
        // if the Object is a mask
        else if (!"".equals(mask_instance))
        {
            // if the instance wittin the masks-container
            if (this.containers.containsKey(mask_instance))
            {
                // Requests for a mask are passed to that mask's generateValue with the full
                // request XML, so the mask reads its own parameters.
                Object o = this.containers.get(mask_instance);

                // get the mask
                if (o instanceof PDMaskEquivalent)
                {
                    rt = new XMLDisplayPluginContainer(session);
                    ((PDMaskEquivalent)o).generateValue(session, xml, rt);
                }
            }
            // if the instance is NOT within the masks-container
            else
            {
                // An unknown mask instance leaves rt null and reports an error instead of building
                // output.
                PDBasicObject.setError("welledex", "generateResult", -10010, "Mask " + mask_instance + " not found");
            }
        }
        else if (!"".equals(function_name))
        {
            try
            {
                rt = new XMLDisplayPluginContainer(session);
                // Any other function name is handed to callFunction on the application itself,
                // with no target instance.
                this.callFunction(null, function_name, session, params, rt);
            }
            catch(Exception e)
            {
                // PDAppServerException passes through unchanged; every other exception becomes
                // error -10008.
                if(e instanceof PDAppServerException)
                {
                    throw((PDAppServerException)e);
                }
                else
                {
                    PDBasicObject.setError("ExampleApplication", "generateResult", -10008);
                }

      }
        }

        // if no object or function should be invoked, throw an exception
        if(rt == null)
        {
          // Reached when no branch created a container, for example an empty request or a missing
          // mask.
          PDBasicObject.setError(session.realSessionID, "ExampleAutoApplication", "generateResult()", 10020, "Invocation error - no OBJECT or FUNCTION spezified");
        }

        // return the String to the client
        String outString = rt.getXMLString();

        // The last reply is also kept in a static field, so it is shared by every caller, not per
        // session.
        LastXMLString.lastXMLString = outString;
        return outString;
    }


	/**
	 * Opens the main frame for a logged-in user, provided the login right is in the rights vector.
	 */
	public void startApplication(Session session,  java.util.Hashtable params,  XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{

		// Users without the login right get only a message; no frame is drawn.
		if( checkRights(Rights.LOGIN, session, params, rt) == false )
		{
			String message = "Zugang verweigert";
			rt.setMessage(RemoteXML.convertToXMLString("<HTML><BODY><FONT size=4>"+message+"</FONT></BODY></HTML>"));
			return;
		}


		// The window, frame and mask registries are emptied first, so the main frame and mask are
		// built fresh.
		doGarbageCollection(session);

		// get the Frame etc.
		PDFrameEquivalent mainFunctionFrame = this.getFrame(session,  "welledex.frames.MainFunctionFrame", "mainfunctionframe");
		PDMaskEquivalent mainFunctionMask = this.getMask(session,  "welledex.masks.Mask_mainfunctionmaskImpl", "mainfunctionmask");

		// Draw mode "new" makes this frame replace what the client currently shows; the mask goes
		// into its container before the layout is sent, and show runs last.
		rt.setDrawMode("new");
		mainFunctionFrame.setTopFrame(true);
		mainFunctionFrame.insertMask(mainFunctionMask, "mainfunctionmask_container");
		rt.insertFrame(mainFunctionFrame.getFrameLayout());
		mainFunctionMask.show(session, params, rt);
	}

	/**
	 * Shows the login mask in a new top frame.
	 */
	public void login(Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
		// get the Frame etc.
		PDFrameEquivalent loginFrame = this.getFrame(session,  "welledex.frames.LoginFrame", "loggingframe");
		// Params may be null here when called from init.
		PDMaskEquivalent loginMask = this.getMask(session,  "welledex.masks.Mask_languageLoginMaskImpl", "languageLoginMask");

		// set mask parameter and show login-mask
		loginFrame.setTopFrame(true);
		loginFrame.insertMask(loginMask, "loginmask_container");
		rt.insertFrame(loginFrame.getFrameLayout());
		rt.setDrawMode("new");

		loginMask.show(session, params,  rt);
    }

    /**
     * Takes the language from the "languagesList" parameter, then redraws the login mask so it
     * appears in that language.
     */
    public void setLanguage(Session session,  java.util.Hashtable params, XMLDisplayPluginContainer rt)  throws AccessDeniedException, PDAppServerException
    {
		session.languageID = PDBasicObject.getInt((String)params.get("languagesList"));
		login(session, params, rt);
    }

    /**
     * Ends the session and brings the client back to the login mask.
     */
    public void dologout(Session session,  java.util.Hashtable params,  XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
    {
    	Runtime r = Runtime.getRuntime();
    	//clear session
    	SessionManager.rmvSession(session);
    	// Finalization and garbage collection are requested right after the session is removed
    	// from the manager.
    	r.runFinalization();
    	r.gc();

    	PDBasicObject.log(session.realSessionID, "WOWServer", "logout", 2, "invoking function on application");

		// Open windows are closed before loggedOut draws the login frame, so both sets of output
		// go into the same rt.
		closeAllWindows(session, params, rt);

		// call next function
		loggedOut(session, params, rt);
    }

	/**
	 * This method is called if the username and password has been wrong.
	 */
	public void loginFailed(Session session,  java.util.Hashtable params,  XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
    	// Only redraws the login mask; no session state is changed.
    	login(session, params, rt);
	}

	/**
	 * This method is called after the logout of the Session.
	 */
	public void loggedOut(Session session,  java.util.Hashtable params,  XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
    	// Returning to the login mask is the last step of dologout.
    	login(session, params, rt);
	}

	/**
	 * Opens the detail window with its main frame and places the given mask in that frame.
	 */
	public void callDetailWindowInsertMainMask(PDMaskEquivalent mainDetailMask, Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
	    PDWindowEquivalent detailWindow = this.getWindow(session,  "welledex.windows.DetailInformationWindow", "detailinformationwindow");
		PDFrameEquivalent detailMainFrame = this.getFrame(session,  "welledex.frames.DetailInformationMainFrame", "detailinformationmainframe");
		detailWindow.insertFrame(detailMainFrame, "detailinformationmainframe_container");

		detailMainFrame.insertMask(mainDetailMask, "detailinformationmainmask_container");

		// The window and frame are sent with update() and not as a fresh layout, then the mask
		// fills its container.
		rt.insertWindow(detailWindow.update());
		rt.insertFrame(detailMainFrame.update());
		mainDetailMask.show(session, params, rt);
    }

    /**
     * Closes the detail window by fetching it under the same names used to open it and sending its
     * dispose output.
     */
    public void closeDetailWindow(Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
    {
        PDWindowEquivalent detailWindow = this.getWindow(session,  "welledex.windows.DetailInformationWindow", "detailinformationwindow");
        rt.insertWindow(detailWindow.dispose());
    }

    /**
     * Shows a modal yes/no mask; the two function names are stored as mask parameters and called
     * by name when the user answers.
     */
    public void callYesNoDialog(String yesNoMessage, String functionCallOnYes, String functionCallOnNo, Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws  AccessDeniedException, PDAppServerException
    {
        PDMaskEquivalent yesNoDialogMask = this.getMask(session,  "welledex.masks.Mask_yesnodialogmaskImpl", "yesnodialogmask");

        yesNoDialogMask.addMaskParam("yesnodialog_message", yesNoMessage);
        yesNoDialogMask.addMaskParam("yesnodialog_failurefunction", functionCallOnNo);
        yesNoDialogMask.addMaskParam("yesnodialog_successfunction", functionCallOnYes);

        // The -1 positions are passed as is; the window is 390 by 200.
        yesNoDialogMask.showMaskWindow(-1, -1, 390, 200, true, false, session, params, rt);
    }

	/**
	 * Builds a modal window and frame around a mask at the given size; for a mask named x they are
	 * named "xwindow" and "xframe".
	 */
	public void callQuestionMaskDialog(PDMaskEquivalent questionDialogMask, int xpos, int ypos, int width, int height, Session session, Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
		// The window name is stored in the session under "questiondialogname" plus the mask name,
		// because closeQuestionMaskDialog looks it up there.
		session.addParam("questiondialogname"+questionDialogMask.getMaskName(), questionDialogMask.getMaskName()+"window");
		
		// The window and frame are created new on each call and take their size from the width and
		// height arguments.
		PDWindowEquivalent questionDialogWindow =  this.createWindow(xpos, ypos, width, height, false, true, false, false, false, "Question", questionDialogMask.getMaskName()+"window");
		PDFrameEquivalent questionDialogFrame = this.createFrame(0,0,width,height, questionDialogMask.getMaskName()+"frame");

		questionDialogWindow.setModal(true);
		questionDialogWindow.insertFrame(questionDialogFrame, "questiondialogframe_container");
		questionDialogFrame.insertMask(questionDialogMask, "questiondialogmask_container");
		rt.insertWindow(questionDialogWindow.getWindowLayout());

		rt.insertFrame(questionDialogFrame.getFrameLayout());

		questionDialogMask.show(session, params, rt);
	}

	/**
	 * Closes a dialog opened by callQuestionMaskDialog for the same mask; it depends on the
	 * session parameter set there.
	 */
	public void closeQuestionMaskDialog(PDMaskEquivalent questionDialogMask, Session session, Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
		PDWindowEquivalent questionDialogWindow = this.getWindow(session.getStringParam("questiondialogname"+questionDialogMask.getMaskName()));
		rt.insertWindow(questionDialogWindow.dispose());
	}

  /**
   * Setting application-global parameters is not supported; this does nothing.
   */
  public void setConfigurationParameter(Session session, String parameterName, String value)
  {
  }

  /**
   * Application-global parameters are not supported; always returns an empty string.
   */
  public String getConfigurationParameter(Session session, String parameterName)
  {
    // The catch can only log; the try returns the empty string directly.
    try
    {
      return "";
    }
    catch(Exception e)
    {
      PDBasicObject.log(session.realSessionID, "ExampleAutoApplication", "getConfigurationParameter", 2, "Could not get configuration parameter");
      return "";
    }
  }

  /**
   * Clears the inherited window, frame and mask registries, so later getFrame and getMask calls
   * create new objects.
   */
  protected void doGarbageCollection(Session session)
  {
    PDBasicObject.log(session.realSessionID, "ExampleAutoApplication", "doGarbageCollection", 2, "Starting gc....");

    this.windows.clear();
    this.frames.clear();
    this.masks.clear();

    // System.gc only asks the JVM to collect; the log lines before and after bracket that request.
    System.gc();

    PDBasicObject.log(session.realSessionID, "ExampleAutoApplication", "doGarbageCollection", 2, ".... gc finished.");
  }

  /**
   * Looks up a message text by id in messageList and returns "" when it cannot.
   */
  public String getMessage(int messageID)
  {
  	try
  	{
  		// A missing list is thrown into the catch, so the caller gets an empty string and a log
  		// entry.
  		if(messageList == null)
  			throw new Exception();

		messageList.clearFilter();

		// The filter is cleared and set on each call because the list object is shared between
		// calls.
		messageList.setFilter("MESSAGES_ID", PDAppServerDataSource.FILTER_EQUAL, new String[] {""+messageID});

		PDAppServerListRow messageRow[] = messageList.getBlockDataByIndex(0, -1, new String[] {"MESSAGES_DESC"});

		// An empty result makes messageRow[0] throw, which also ends in the catch and returns "".
		return messageRow[0].row_data[0];
	}
	catch(Exception e)
	{
		PDBasicObject.log(0, "Session", "getMessage", 2, "Could not find message " + messageID);
		return "";
	}
  }

  // shows help text for selected mask in a new window
  public void showHelp(Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
  {
    // The "helplink" parameter names the help entry; an empty value shows nothing.
    PDAppServerList WOW_HelpList =  PDMaskEquivalent.getListDatasource(session, "WS_HelpList");
    String inst = (String)params.get("helplink");

    	if (!"".equals(inst)) {
	    	WOW_HelpList.clearFilter();
	  		WOW_HelpList.setFilter("HELPLINK_DESC", PDAppServerDataSource.FILTER_EQUAL, new String[]{inst});
			PDAppServerListRow rowlist[] = WOW_HelpList.getBlockDataByIndex(0, -1, new String[]{"HELPLINK_DATA"});

			if (rowlist.length != 0 ) {
				// The row_data array of the first matching row is stored as "helplink_data" for
				// the help mask to read; with no match nothing is stored.
				session.addParam("helplink_data", rowlist[0].row_data);
			}

			PDMaskEquivalent helpmask = this.getMask(session, "welledex.masks.Mask_helpmaskImpl", "helpmask");

			try {
				// The help mask opens as a 380 by 380 modal dialog; an AccessDeniedException is
				// ignored, so no help appears and no error is raised.
				this.callQuestionMaskDialog(helpmask, -1, -1, 380, 380, session, params, rt);
			} catch (AccessDeniedException ae) {
			}
		}

		// The local reference is cleared before returning.
		WOW_HelpList = null;
	}

  /**
   * Disposes each window whose "<name>.opened" session flag is "true", then sets every flag to
   * "false".
   */
  public void closeAllWindows(Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
  {
  	// close the windows that are flagged as opened in the session

  	try
  	{
		// All disposals share one try, so an exception at one window skips the windows after it,
		// though the flags are still reset.
		if("true".equals(session.getStringParam("showregistration.opened")))
	  		rt.insertWindow((this.getWindow("registrationwindow")).dispose());

		if("true".equals(session.getStringParam("showclientmasterdata.opened")))
			rt.insertWindow((this.getWindow("clientmasterdatawindow")).dispose());

		if("true".equals(session.getStringParam("showwuerthcompanydata.opened")))
			rt.insertWindow((this.getWindow("wuerthcompanydatawindow")).dispose());

		if("true".equals(session.getStringParam("showcountrydata.opened")))
			rt.insertWindow((this.getWindow("countrydatawindow")).dispose());

		if("true".equals(session.getStringParam("showuserrights.opened")))
	 		rt.insertWindow((this.getWindow("userrightswindow")).dispose());

		if("true".equals(session.getStringParam("pfmainwindow.opened")))
			rt.insertWindow((this.getWindow("pfmainwindow")).dispose());

		if("true".equals(session.getStringParam("showregadmin.opened")))
			rt.insertWindow((this.getWindow("regadminwindow")).dispose());

			if("true".equals(session.getStringParam("registrationmainwindow.opened")))
			rt.insertWindow((this.getWindow("registrationmainwindow")).dispose());

	}
  	catch (Exception e)
  	{
		PDBasicObject.log(session.realSessionID, "ExampleAutoApplication", "closeAllWindows", 2, "Not able to close all Windows");
  	}


	// and reset all possible session-windows-open relations

	session.addParam("showregistration.opened", "false");
	// The flags are reset whether or not the disposals above succeeded.
	session.addParam("showclientmasterdata.opened", "false");
	session.addParam("showwuerthcompanydata.opened", "false");

	session.addParam("showcountrydata.opened", "false");
	session.addParam("showuserrights.opened", "false");
	session.addParam("showregadmin.opened", "false");
	session.addParam("pfmainwindow.opened", "false");
	session.addParam("registrationmainwindow.opened", "false");
  }

  /**
   * Closes the flagged windows and redraws the main mask in its top frame.
   */
  public void goBacktoMain(Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
		closeAllWindows(session,  params, rt);

		// get the Frame etc.
		PDFrameEquivalent mainFunctionFrame = this.getFrame(session,  "welledex.frames.MainFunctionFrame", "mainfunctionframe");
		PDMaskEquivalent mainFunctionMask = this.getMask(session,  "welledex.masks.Mask_mainfunctionmaskImpl", "mainfunctionmask");

		mainFunctionFrame.setTopFrame(true);
		mainFunctionFrame.insertMask(mainFunctionMask, "mainfunctionmask_container");
		rt.insertFrame(mainFunctionFrame.getFrameLayout());
		// repaint is used here, and unlike startApplication there is no rights check and no
		// registry clearing.
		mainFunctionMask.repaint(session, params, rt);
	}


	/**
	 * Collects a user's rights into the passed vectors, then repeats for the user's master user
	 * through the same vectors.
	 */
	public void getRightsIDS(String user_id,  Vector user_rights, Vector user_deny,  Vector finalVector,  Vector user_rel, Session session)  throws AccessDeniedException, PDAppServerException
	{
		if(WS_PDUserRightsList == null)
			return;

		if(WS_PDUsersList == null)
			return;

		// use id as key
		WS_PDUserRightsList.clearFilter();
		// Each STATE 1 right not yet seen is allowed; each STATE 0 right not yet seen is denied.
		WS_PDUserRightsList.setFilter("PD_USERS_ID",PDAppServerDataSource.FILTER_EQUAL, new String[] {user_id});
		PDAppServerListRow rowlist[] = WS_PDUserRightsList.getBlockDataByIndex(0, -1, new String[] {"PD_RIGHTS_ID", "STATE", "FINAL"});
		if(rowlist != null)							// right exsits
		{
			for(int i=0;i< rowlist.length; i++)		// iterate through all rights
			{
				// A right already allowed or denied is skipped, so the user's own rows win over
				// the master's; if the user denies right 7 and the master grants it, 7 stays
				// denied.
				if(!user_rights.contains(rowlist[i].row_data[0]) && !user_deny.contains(rowlist[i].row_data[0]) && PDBasicObject.getInt(rowlist[i].row_data[1]) == 1)
				{								// right is not already allowed, denied and user has right
					user_rights.add(rowlist[i].row_data[0]);
					// The granting row's id goes into user_rel at the same time, so both vectors
					// grow together.
					user_rel.add(""+rowlist[i].row_id);
					// Only allowed rights with FINAL 0 also go into finalVector.
					if(PDBasicObject.getInt(rowlist[i].row_data[2]) == 0)	// right final
						finalVector.add(rowlist[i].row_data[0]);
				}
				else if(!user_rights.contains(rowlist[i].row_data[0]) && !user_deny.contains(rowlist[i].row_data[0]) && PDBasicObject.getInt(rowlist[i].row_data[1]) == 0)
					user_deny.add(rowlist[i].row_data[0]);
			}
		}

		WS_PDUsersList.clearFilter();
		WS_PDUsersList.setFilter("PD_USERS_ID",PDAppServerDataSource.FILTER_EQUAL, new String[] {user_id});
		// PD_USERS_ID_O holds the master user's id; 0 means there is none.
		rowlist = WS_PDUsersList.getBlockDataByIndex(0, -1, new String[] {"PD_USERS_ID_O", "LANGUAGES_ID"});



		if(rowlist != null)							// user exists
		{
			if(rowlist.length == 1)					// only one entry
			{
				// The recursion stops at a user with no master; it uses the same vectors and the
				// same check for rights already seen.
				if(PDBasicObject.getInt(rowlist[0].row_data[0]) != 0)		// user has super user, search rights for his master
					getRightsIDS(rowlist[0].row_data[0], user_rights, user_deny, finalVector, user_rel, session);
			}
		}
	}

	/**
	 * Rights ids are stored as strings, so the int id is turned into a string before the contains
	 * check.
	 */
	public boolean checkRights (int rightsid,  Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException
	{
		Vector v = (Vector)session.getParam("userrights_vector");

		if(v.contains(""+rightsid))
			return true;
		else
			return false;
	}


	/**
	 * Both dates are split at their first two dots into day, month and year; empty input gives
	 * false.
	 */
	public boolean compareDate(String heute, String rights) // Return true if rights date is not before the now date
  	{
  		if("".equals(heute))
  			return false;
  		if("".equals(rights))
  			return false;

  		String a = heute;
  		String b = rights;
  		int a1 = a.indexOf(".");
  		int a2 = a.indexOf(".",a1+1);
  		String da = a.substring(0,a1);
  		String ma = a.substring(a1+1,a2);
  		String ya = a.substring(a2+1,a.length()	);

  		int b1 = b.indexOf(".");
  		int b2 = b.indexOf(".",b1+1);
  		String db = b.substring(0,b1);
  		String mb = b.substring(b1+1,b2);
  		String yb = b.substring(b2+1,b.length());

  		// Year, then month, then day are compared with String.compareTo; equal dates reach the
  		// last branch and give true. With equal years and months "03" for today and "02" for the
  		// limit, the result is false.
  		if(ya.compareTo(yb) > 0)
  			return false;
  		else if (ya.compareTo(yb) < 0)
  			return true;
  		else if (ma.compareTo(mb) > 0)
  			return false;
  		else if (ma.compareTo(mb) < 0)
  			return true;
  		else if (da.compareTo(db) > 0)
  			return false;
  		else
			return true;
  	}

  	/**
  	 * Builds a message from pieces delimited by "###", taken in pairs: the first piece is copied
  	 * and the second is split at parentheses.
  	 */
  	private String parseName(String in, String name)
  	{
  		String func = "";
		String out = "";

		HTMLBreaker b = new HTMLBreaker(in);

     	while (b.hasMoreElements())
     	{
	    	out += b.nextElement("###");
		 	StringTokenizer s = new StringTokenizer(b.nextElement("###"), "()", false);
		    // The first token of the second piece names a function; an empty piece gives no token.
		    if (s.hasMoreTokens()) func = s.nextToken(); else func = "";

		    // Only USERNAME is handled: "USERNAME()" puts the user name in that place, and any
		    // other function name adds nothing.
		    if ("USERNAME".equals(func)) out+=name;

    	}
		return out;
  	}

	/**
	 * Fetches the client master data mask and calls its synchronizedClientRegistrations function.
	 */
	public void synchronizedClient(Session session, java.util.Hashtable params, XMLDisplayPluginContainer rt) throws PDAppServerException
    {
		try
		{
			// The mask is fetched first so that callFunction can find the "clientmasterdatarecord"
			// instance.
			this.getMask(session, "Mask_clientmasterdatarecordImpl", "clientmasterdatarecord");
			this.callFunction("clientmasterdatarecord", "synchronizedClientRegistrations", session, params, rt);
		}
		catch(Exception e)
		{
			// Any failure is only logged at level 1; the caller gets no exception and rt gets no
			// output.
			PDBasicObject.log(session.realSessionID, "WOWServer", "synchronizedClient", 1, "Could not synchronized the Registration for Client.");
		}

    }

	/**
	 * Always returns an empty string, whatever label is asked for.
	 */
	public String getLabel(String slabel)
	{
		return("");
	}

}
