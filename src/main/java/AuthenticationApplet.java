/*
 * Abstract applet base that, on init, turns logging on from an applet parameter, creates a
 * SmartCardHandler, lets the subclass build its GUI and then marks itself ready. Subclasses call
 * useCard with a session id and PIN: it opens the card, encrypts the session id with the PIN
 * unless certificate-only mode is set, formats the card's certificate, and keeps both strings in
 * fields that getCryptedSessionId and getCertificate return later. The applet parameters onlycert,
 * pinstr, log and sessionid steer this behaviour. PIN checks return negative codes, and errors
 * either go to a dialog or, when fatal, replace the applet's content with a red label.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public abstract class AuthenticationApplet extends Applet {
	
	// --------------------------------------------------
	//   CONSTRUCTOR
	// --------------------------------------------------
	public AuthenticationApplet() throws IOException {
		super();
		// Runs before init(), so the log parameter has not been read yet when this message is
		// written.
		Log("AuthenticationApplet()...");
	};
	protected void finalize() throws Throwable {
		super.finalize();
	}
	

	
	
	
	// --------------------------------------------------
	//   INITIALIZER
	// --------------------------------------------------
	public void init() {
		try {
			// Logging is set up first so that every later init step can be logged.
			activateLog();
			Log("init()...");
			// If any later step throws, ready stays false because fatalError never sets it.
			ready=false;
			super.init();
			smartCardHandler = new SmartCardHandler();
			buildGui();
			// A new expression cannot yield null, so reaching this line after buildGui always
			// makes ready true.
			ready = smartCardHandler!=null;
		} catch(Exception E) {
			// Any init failure releases the card handler and swaps the GUI for an error label.
			fatalError(E);
		} finally {
			Log("~init()...");
		}
	}
	/**
	 * The null check and the reset to null make repeated calls do nothing after the first, and
	 * errors from finalize are swallowed so the reference is always cleared.
	 */
	protected void dispose() {
		if(smartCardHandler!=null) {
			try {smartCardHandler.finalize();} catch (Throwable e) {}
			smartCardHandler=null;
		}
	}
	
	
	
	// --------------------------------------------------
	//   IMPLEMENTAZIONE
	// --------------------------------------------------
	private SmartCardHandler smartCardHandler;    
	/**
	 * Called from init after the card handler is created; implementations add the applet's
	 * components.
	 */
	protected abstract void buildGui();				
	private boolean ready=false;
	protected boolean isReady() {return ready;}	
    
	
	
	// --------------------------------------------------
	//   USE CARD
	// --------------------------------------------------
	protected static String PARAM_ONLYCERTIFICATE     = "onlycert";
	protected static String PARAM_ONLYCERTIFICATE_DEFAULT_VALUE = "false";
	/**
	 * Only the exact, case-sensitive value "true" enables certificate-only mode, so "TRUE" or
	 * "yes" yield false, as does a missing parameter.
	 */
	protected boolean useOnlyCertificate() {
		String onlycert = getParameter(PARAM_ONLYCERTIFICATE);
		if(onlycert==null) onlycert=PARAM_ONLYCERTIFICATE_DEFAULT_VALUE;
		if(onlycert.compareTo("true")==0) 
			return true;
		return false;
	}
	
    // --------------------------------------------------
    //    DEFAULT-PIN-STR
    // --------------------------------------------------
    protected static String PARAM_DEFAULTPINSTR                 = "pinstr";
	protected static String PARAM_DEFAULTPINSTR_DEFAULT_VALUE   = "<codice pin>";
    /**
     * Returns the pinstr parameter, or the built-in placeholder when it is absent or reading it
     * throws.
     */
    protected String getDefaultPinStr() {
	    String result = PARAM_DEFAULTPINSTR_DEFAULT_VALUE;
		try {
			String val = getParameter(PARAM_DEFAULTPINSTR);
			if(val!=null) result = val;
		} catch(Exception E) {} 
		return result;
    }
    
        
    // --------------------------------------------------
    //    LOG
    // --------------------------------------------------
    protected static String PARAM_LOG               = "log";
    protected static String PARAM_LOG_TRUE          = "true";
    protected static String PARAM_LOG_FALSE         = "false";
    protected static String PARAM_LOG_DEFAULT_VALUE = PARAM_LOG_FALSE;  
    /**
     * Logging is only switched on here, never off; any value other than exactly "true" leaves the
     * logger as it was.
     */
    protected void activateLog() {
        String value = getParameter(PARAM_LOG);
        if(value==null) value = PARAM_LOG_DEFAULT_VALUE;
        if(value.compareTo(PARAM_LOG_TRUE)==0) Log.setActive(true);
    }
    
	
	// -------------------------------------------------
	//    MANDATORY-PARAMETER
	// -------------------------------------------------
	protected static String PARAM_SESSIONID                     = "sessionid";
	/**
	 * The given parameter is mandatory, but it's missing
	 */
	protected static class MissingParameterException extends Exception {
	    final AuthenticationApplet applet;
	    /**
	     * The message names the parameter, e.g. name "sessionid" gives "Parameter 'sessionid' is
	     * missing!".
	     */
	    public MissingParameterException(AuthenticationApplet applet, String name) {
	        super(new StringBuffer("Parameter '").append(name).append("' is missing!").toString());
	        this.applet=applet;
	    }
	}	
	/**
	 * Only an absent parameter (null) throws; a present but empty value is returned unchanged.
	 */
	protected String getMandatoryParameter(String name) throws MissingParameterException {
	    String value = getParameter(name);
	    if(value==null) throw new MissingParameterException(this, name);
	    return value;
	}
    
    
	
	
	// --------------------------------------------------
	//    CERT-FORMATTER
	// --------------------------------------------------
	private X509CertFormatter getCertFormatter() {
		// A fresh formatter per call, so no formatter state carries over between certificates.
		return new X509CertFormatter();
	}

	
	
	
	// --------------------------------------------------
	//   SESSIONID / CERT off smartcard
	// -------------------------------------------------- 
	private String cryptedSessionId_Base64="";
	/**
	 * Together with the crypted session id above, this holds the last useCard result; both start
	 * empty and become "<error>" after a card failure.
	 */
	private String certificate_Base64="";
	/**
	 * Results are stored in the fields rather than returned, so callers read them afterwards
	 * through the getters.
	 */
	protected void useCard(String sessionId, String pinCode) throws SmartCardException {
	    SmartCard smartcard=null;
	    try {
            showSessionIDPin(sessionId, pinCode);
            Log("useCard()...");

            smartcard = smartCardHandler.openCard();        
            // In certificate-only mode the PIN is not used and the crypted id keeps its previous
            // value, initially empty.
            if(!useOnlyCertificate()) {
                cryptedSessionId_Base64=smartcard.crypt(sessionId,pinCode);        
            }
            Log("SessionId crypted with smartcard: "+cryptedSessionId_Base64);

            certificate_Base64 = getCertFormatter().format(smartcard.getCertificate());
            Log("Certificate taken from smart card: "+certificate_Base64);
        } catch(SmartCardException e) {
            // After a SmartCardException both results are overwritten before rethrowing, so the
            // getters do not return data from an earlier successful call.
            cryptedSessionId_Base64 = "<error>";
            certificate_Base64      = "<error>";
	        throw e;
	    } finally {
	        // Runs even when openCard threw, in which case closeCard receives null.
	        smartCardHandler.closeCard(smartcard);
	        Log("useCard()...");
	    }
	}
	protected String getCryptedSessionId() {return cryptedSessionId_Base64;}
	protected String getCertificate()      {return certificate_Base64;     }
	
	
	
	
	// --------------------------------------------------
	//    LOG
	// --------------------------------------------------	
	protected void Log(String s) {
		// Prefixes the runtime class name, so messages show the concrete subclass, e.g.
		// "AuthenticationAppletJS: init()...".
		String msg = this.getClass().getName()+": "+s;
		Log.Log(msg);
	}
	
	
	
	
	// --------------------------------------------------
	//    MSG-ERRORE
	// --------------------------------------------------
	protected void errorMessage(Throwable E) {
		// Non-fatal path: logs the stack trace and shows the exception message in an error dialog,
		// leaving the GUI in place.
		Log("errorMessage()");
		E.printStackTrace(System.out);
		Log.Log(E);
		// Modal dialog: this call blocks until the user dismisses it.
		JOptionPane.showMessageDialog(null,
		        E.getMessage(),	"Error", JOptionPane.ERROR_MESSAGE);
		Log("~errorMessage()");
	}	
	protected void fatalError(Throwable E) {
		// Fatal path: unlike errorMessage it tears the GUI down, leaving only a red "ERRORE"
		// label.
		Log("fatalError()");
		E.printStackTrace(System.out);
		Log.Log(E);
		// The card handler is released before the components are removed.
		dispose();
		removeAll();
		setBackground(Color.red);
		setLayout(new GridLayout(1,1));
		add(new JLabel("ERRORE"));
		Log("~fatalError()");
	}
	
	

	
	// --------------------------------------------------
	//   CONTROLLO CODICE PIN
	// -------------------------------------------------- 
	protected final static int PIN_ERROR_NO_ERROR      =  0;
	protected final static int PIN_ERROR_NULL          = -1;
	protected final static int PIN_ERROR_EMPTY         = -2; 
	protected final static int PIN_ERROR_TOO_LONG      = -3;
	protected final static int PIN_ERROR_BAD_CONTENT   = -4;
	protected final static int PIN_ERROR_TOO_SHORT     = -5;
    /**
     * Judges one typed character: only letters are rejected, so digits, punctuation and spaces
     * pass.
     */
    protected int checkPinChar(char c) {
        if(Character.isLetter(c))  return PIN_ERROR_BAD_CONTENT; 
        return PIN_ERROR_NO_ERROR;
    }
    /**
     * Lenient check used while typing: unlike checkPin it accepts empty or short text, so partial
     * input is not flagged; it rejects only null, more than 8 characters or a letter.
     */
    protected int checkPinAux(String str) {
        if(str == null)            return PIN_ERROR_NULL;
        if(str.length() > 8)       return PIN_ERROR_TOO_LONG;
        for(int i=0; i<str.length(); i++) 
            if(Character.isLetter(str.charAt(i)))	
                return PIN_ERROR_BAD_CONTENT;	
        return PIN_ERROR_NO_ERROR;        
    }    
	/**
	 * Checks run in the order null, empty, too long, letters, too short, so only an 8-character
	 * string without letters passes; e.g. "1234567a" gives BAD_CONTENT and "1234" gives TOO_SHORT.
	 */
	protected int checkPin(String str) {
		if(str == null)            return PIN_ERROR_NULL;
		if(str.length() == 0)      return PIN_ERROR_EMPTY;
		if(str.length() > 8)       return PIN_ERROR_TOO_LONG;
		for(int i=0; i<str.length(); i++) 
			if(Character.isLetter(str.charAt(i)))	
	       		return PIN_ERROR_BAD_CONTENT;	
		if(str.length() < 8)       return PIN_ERROR_TOO_SHORT;
		return PIN_ERROR_NO_ERROR;
	}
	/**
	 * Any non-zero code shows the same alert and returns false; the dialog does not say which
	 * check failed.
	 */
	protected boolean checkPinAndAllert(String str) {
		int result = checkPin(str);
		if(result != PIN_ERROR_NO_ERROR) {
			JOptionPane.showMessageDialog(
				null,
				"Il codice '" + str + "' non è corretto!"				+ 
				"Deve essere un numero di 8 cifre!",
				"Pin non corretto",
				JOptionPane.ERROR_MESSAGE
				);
			return false;
		}
		return true;
	}
		
    /**
     * Shown only while logging is active.
     */
    protected void showSessionIDPin(String session, String pin) {
        if(Log.getActive())
		JOptionPane.showMessageDialog(null,	
		        "SessionID: "+session+"\n"+
		        "Pin: "+pin+"\n",
		        "Dati da utilizzare per autenticazione:", 
		        JOptionPane.INFORMATION_MESSAGE);
    }
      
        
    protected void showCryptedSessionIdCert(String cryptedSessionId, String certificate) {
        if(Log.getActive())
			JOptionPane.showMessageDialog(null,	
					formatDataToSendForShow(cryptedSessionId, certificate),
					"Dati da inviare al server:", 
					JOptionPane.INFORMATION_MESSAGE);
    }
        
    /**
     * Shows at most the first 64 characters of each value, then "[...]", which is appended even to
     * shorter values; a null argument throws NullPointerException.
     */
    protected String formatDataToSendForShow(String cryptedSessionId, String certificate) {
        String result = "";
        result+="=== CRYPTED SESSIONID ===\n";
        result+=cryptedSessionId.substring(0,MIN(cryptedSessionId.length(),64))+"[...]";
        result+="=== CERTIFICATE ===\n";
        result+=certificate.substring(0,MIN(certificate.length(),64))+"[...]";
        return result;
    }
    
    /**
     * Used to keep the substring end within the string length.
     */
    static int MIN(int a, int b) {return (a<b)?a:b;}
    
    
    /**
     * Rebuilds the text from the Splitter's pieces, ending each piece with a newline; an empty
     * array gives "".
     */
    protected static String formatCert64Colonne(String cert) {
    	String b = "";
	    String[] lines = new Splitter().split(cert);
	    for(int i=0; i<lines.length; i++) {
	        b += lines[i]+"\n";
	    }
	    return b;
    }
    
}
