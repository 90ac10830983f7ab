/*
 * Subclass that hands the card results to the hosting web page: through the JavaScript bridge it
 * writes the crypted session id and the certificate into two fields of the form named by the
 * formname parameter and then submits that form. A missing formname or a bridge failure propagates
 * to the caller.
 */
import java.io.IOException;

import netscape.javascript.JSObject;

public class AuthenticationAppletBrowser extends AuthenticationAppletWithInterface {
	// --------------------------------------------------
	//   CONSTRUCTOR
	// --------------------------------------------------
    public AuthenticationAppletBrowser() throws IOException {
		super();
		Log("AuthenticationAppletBrowser()...");
	};
		
	
	
	
	// -------------------------------------------------
	//   SEND DATA (implementazione AuthenticationAppletWithInterface)
	// -------------------------------------------------
    // Lettura dei parametri comuni
    private static String PARAM_FORMNAME         = "formname";
    protected void inviaDati(String cryptedSessionId, String certificate) throws Exception {      
    	Log("inviaDati()...");
        showCryptedSessionIdCert(cryptedSessionId, certificate);
        Log("1...");					
        // estraggo il nome del form da smistare
        String formname = getMandatoryParameter(PARAM_FORMNAME);
        // Eseguo riempimento variabili di login e
        // smistamento ad autenticazione server
        Log("2...");
		JSObject win = JSObject.getWindow(this);
        Log("3...");    
		// A raw newline would end the JavaScript string literal given to eval, so each is replaced
		// by the escape \x0A, which the page's script reads back as a newline.
		certificate=certificate.replaceAll("\n","\\\\x0A");
		// The form must contain fields named CryptedSessionId and UserCertificate.
		win.eval("document."+formname+".CryptedSessionId.value=\""+cryptedSessionId+"\"");
        Log("4...");    
		win.eval("document."+formname+".UserCertificate.value=\""+certificate+"\"");
        Log("5...");    
        // Submitted only after both fields are filled.
        win.eval("document."+formname+".submit()");
        Log("6...");    
	}        
}
