/*
 * Applet variant with no input controls of its own: it shows a bundled image and exposes public
 * js* methods for page scripts. A script passes the PIN to jsUseCard, then reads the results
 * through jsGetCryptedSessionId and jsGetCertificate. The latest status is kept in m_jsLastRC and
 * returned by jsErrorCode.
 */
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class AuthenticationAppletJS extends AuthenticationApplet {
	// --------------------------------------------------
	//   CONSTRUCTOR
	// --------------------------------------------------
    public AuthenticationAppletJS() throws IOException {
		super();
		Log("AuthenticationAppletJS()...");
	};
		
	
	
	// --------------------------------------------------
	//   SETUP INTERFACCIA GRAFICA (implementazione di AuthenticationApplet)
	// --------------------------------------------------
    protected void buildGui() {
        try {
            Log("buildGui()...");
            removeAll();
            Toolkit toolkit = Toolkit.getDefaultToolkit();        
            // l'immagine viene caricata dalle risorse della classe
            Image image = toolkit.getImage( AuthenticationAppletJS.class.getResource("cns.jpg"));

            ImageIcon icona=new ImageIcon(image);
            JLabel etichetta=new JLabel(icona);        
            setLayout(new GridLayout(1,1));
            // Sizes the image label to fill the whole applet.
            etichetta.setSize(getWidth(),getHeight());
            etichetta.setBounds(0,0,getWidth(),getHeight());
            add(etichetta);    
        } catch(Exception E) {
    		fatalError(E);
		} finally {
	        Log("~buildGui()...");
		}
    }
    
    
    
    
    // --------------------------------------------------
    //   JAVASCRIPT-METHODS
    // --------------------------------------------------   
    private int m_jsLastRC=0;
    /**
     * Returns -2 when PIN validation fails (after an alert), -1 when the sessionid lookup or
     * useCard throws (after an error dialog), and 0 on success; the same code is stored for
     * jsErrorCode.
     */
    public int jsUseCard(String pinCode) {
        try {
            if(!checkPinAndAllert(pinCode)) {
            	m_jsLastRC=-2;
            	return m_jsLastRC;
            }
            useCard( getMandatoryParameter(PARAM_SESSIONID), pinCode);
            m_jsLastRC=0;
        } catch(Throwable E) {
            m_jsLastRC=-1;
            errorMessage(E);
        }
        return m_jsLastRC;
    }
    public String jsGetCryptedSessionId()  {return getCryptedSessionId();}
    public String jsGetCertificate()       {return getCertificate();     }
    /**
     * Keeps and returns the previous status unless showing the data throws, in which case it
     * becomes -4.
     */
    public int jsShowCryptedSessionIdCert() {
        try {
            showCryptedSessionIdCert( getCryptedSessionId(), getCertificate());
        } catch(Throwable e) {
            Log.Log(e);
            m_jsLastRC = -4;
        }
        return m_jsLastRC;
    }
    
    public int jsErrorCode() {return m_jsLastRC;}
    /**
     * Returns 1 or 0 instead of a boolean for the calling script.
     */
    public int jsIsReady()   {return isReady()?1:0;}
}
