/*
 * Subclass that sends the card results to the server itself. It reads three mandatory URL
 * parameters and POSTs the crypted session id and the certificate, form-encoded, to the
 * authentication page. It scans the response body for lines starting with "OK" or "ERROR", then
 * makes the browser show the success or error page. Any exception, including a missing parameter
 * or an HTTP failure, propagates to the caller.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class AuthenticationAppletPost extends AuthenticationAppletWithInterface {
 // --------------------------------------------------
	//   CONSTRUCTOR
	// --------------------------------------------------
    public AuthenticationAppletPost() throws IOException {
		super();
		Log("AuthenticationAppletPost()...");
	};
			
	
	// -------------------------------------------------
	//   SEND DATA (implementazione AuthenticationAppletWithInterface)
	// -------------------------------------------------
    // Lettura dei parametri comuni
    private static String PARAM_AUTHENTICATIONPAGE = "authenticationpage";
    private static String PARAM_SUCCESSPAGE        = "successpage";
    private static String PARAM_ERRORPAGE        = "errorpage";
    private static String RESULT_OK          = "OK";
    private static String RESULT_ERROR          = "ERROR";
    private static String HTTPPOSTVAR_CRYPTEDSESSIONID = "CryptedSessionId";
    private static String HTTPPOSTVAR_CERTIFICATE = "UserCertificate";  
    private static String HTTPPOSTVARENCODING = "UTF-8";
    
    // Invio dati mediante connessione http alla pagina authenticationpage
    protected void inviaDati(String cryptedSessionId, String certificate) throws Exception {      
        Log("inviaDati()...");
        showCryptedSessionIdCert(cryptedSessionId, certificate);
        
        // Dati in input
        int result = -1;
        // All three URLs are read before anything is sent, so a missing one aborts without
        // contacting the server.
        String authenticationPageUrl = getMandatoryParameter(PARAM_AUTHENTICATIONPAGE);
        String successPageUrl = getMandatoryParameter(PARAM_SUCCESSPAGE);
        String errorPageUrl = getMandatoryParameter(PARAM_ERRORPAGE);
        Log("CRYPTED SESSION ID: "+cryptedSessionId);
        Log("CERTIFICATE: "+certificate);
        Log(PARAM_AUTHENTICATIONPAGE+": "+authenticationPageUrl);
        Log(PARAM_SUCCESSPAGE+": "+successPageUrl);
        Log(PARAM_ERRORPAGE+": "+errorPageUrl);
                
        // Eseguo l'invio dati all'url specificato nei parametri
        String data =
        	EncodeHttpPostVar( HTTPPOSTVAR_CRYPTEDSESSIONID, cryptedSessionId )+
        	"&"+
            EncodeHttpPostVar( HTTPPOSTVAR_CERTIFICATE,      certificate       );
        Log("2");
        // Eseguo invio dati
        URL url = new URL(authenticationPageUrl);
        Log("3");
        URLConnection conn = url.openConnection();
        Log("4");
        ((HttpURLConnection)conn).setRequestMethod("POST"); 
        // The cast above requires an http or https URL, since other schemes throw
        // ClassCastException; output must be enabled before getOutputStream is called.
        conn.setDoOutput(true); 
        Log("DATI INVIATI"+data);
        // URLEncoder output is plain ASCII, so the platform default charset used here does not
        // alter it.
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        try {
            wr.write(data); 
        } finally {
            // Closing the writer completes the request body before the response is requested.
            wr.close(); 
        }
        // Eseguo lettura della risposta alla quale disciminare un operazione eseguita corretamente
        // o una relativa ad un errore di accesso.
        Log("Reading response...");
        // For HTTP error statuses HttpURLConnection throws IOException here, so no page is shown.
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            String line; 
            // The last matching line wins: "OK" followed by "ERROR: ..." ends at -1, and a body
            // with neither marker stays -1, so only a success marker leads to the success page.
            while ((line = rd.readLine()) != null) {
            	Log(line);
                if(line.startsWith(RESULT_OK)) {
                    result=0;
                } else if(line.startsWith(RESULT_ERROR)) {
                    result=-1;
                }
             }
        } finally {
            rd.close();
        }
        Log.Log("7");
        if(result == 0) {
           Log("Success...");
           getAppletContext().showDocument(new URL(successPageUrl));
        } else {
           Log("Login error...");
           getAppletContext().showDocument(new URL(errorPageUrl));
	    }
	}
	
    /**
     * Builds name=value with both parts UTF-8 URL-encoded, so newlines, '+' and '=' in the
     * certificate survive, e.g. "a+b=" becomes "a%2Bb%3D".
     */
    private String EncodeHttpPostVar(String name, String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(name,HTTPPOSTVARENCODING)+
               "="+
               URLEncoder.encode(value,HTTPPOSTVARENCODING);
    }   
        	
	/**
	 * Debug helper: shows the connection's text and its class chain up to Object in an HTML
	 * dialog.
	 */
	protected void dumpStatus(URLConnection conn) {
		String b="";
		b+="<html><br>";
		b+=conn;
		Class c = conn.getClass();
		while(c!=null) {
		    b+="<br>class: ";
		    b+=c;
		    c=c.getSuperclass();
		}
		b+="</html>";
		JOptionPane.showMessageDialog(null,	b, "Connection", JOptionPane.INFORMATION_MESSAGE);
	}
}
