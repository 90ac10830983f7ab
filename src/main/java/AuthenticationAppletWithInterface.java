/*
 * Applet variant that draws its own login form: a PIN field, a confirm button and a credit label,
 * or only the button and label in certificate-only mode. Components are built lazily and cached in
 * fields, so rebuilding the layout reuses the same instances. Clicking the button or pressing
 * Enter runs btnConfermaClick, which validates the PIN, calls useCard and passes the results to
 * inviaDati, which is empty here for subclasses to fill in. Key listeners colour the PIN field red
 * or white while the user types, using the base class checks.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthenticationAppletWithInterface extends AuthenticationApplet {
	// --------------------------------------------------
	//   CONSTRUCTOR
	// --------------------------------------------------
	public AuthenticationAppletWithInterface() throws IOException {
		super();
		Log("AuthenticationAppletWithInterface()...");
	};
	
	
	
	
	// --------------------------------------------------
	//    FONT-INTERFACCIA
	// --------------------------------------------------
	Font 		font 		= null;
	
	// -------------------------------------------------
	//    ETICHETTA-WAIT
	// -------------------------------------------------
	JLabel labelWait = null;
	/**
	 * Built once and reused each time setWaitInterface runs.
	 */
	protected JLabel createPanelWait() {
		if(labelWait==null) {
			labelWait = new JLabel();
			labelWait.setText("autenticazione in corso...");
			labelWait.setFont(getInterfaceFont());
		}
		return labelWait;
	}
	
	
	
	
	// --------------------------------------------------
	//   PASSWORD_FIELD
	// --------------------------------------------------
	JPasswordField 	textPin 	= null;
	JButton    		btnConferma = null;
	/**
	 * Becomes true at the first click or key press in the PIN field, so the placeholder is cleared
	 * only once.
	 */
	boolean textRemoved = false;
	protected JPasswordField  createPasswordField() {
	    if(textPin==null) {
	        textPin=new JPasswordField();                    
            textPin.setText(getDefaultPinStr());
            textPin.setFont(getInterfaceFont());
            // Echo char 0 turns masking off so the placeholder text is readable.
            textPin.setEchoChar( (char)0 );
            textPin.setMinimumSize(new Dimension( 400, 50));
            textPin.setHorizontalAlignment(JTextField.CENTER);
            textPin.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) 
                {
                    if(!textRemoved)
                    {
                        textPin.setText("");
                        // From now on typed characters are masked.
                        textPin.setEchoChar( '*' );

                        textRemoved = true;
                    }
                }
            });
            textPin.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e)  {
                if(!textRemoved)
                {
                    textPin.setText("");
                    textPin.setEchoChar( '*' );

                    textRemoved = true;
                }
                // Enter submits just as the button does.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)                
                    btnConfermaClick();                
                else super.keyPressed(e);
            }
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                // keyReleased fires after this and re-checks the whole text, so it sets the colour
                // the user ends up seeing.
                badPin(checkPinChar(e.getKeyChar()));
            }

            public void keyReleased(KeyEvent arg0) {
                super.keyReleased(arg0);
                // Uses the lenient check, so a short partial PIN stays white until submit.
                badPin(checkPinAux(textPin.getText().trim()));
            }
            });
	    }
	    return textPin;
	}
	
	
    // -------------------------------------------------
    //   LABEL COPYRIGHT
    // -------------------------------------------------
    protected JLabel m_labelCopyright=null;
    protected JLabel labelCopyright() {
        if(m_labelCopyright==null) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // l'icona viene caricata dalle risorse della classe
            Image image = toolkit.getImage( AuthenticationAppletWithInterface.class.getResource("icon32.gif"));
    
			ImageIcon icon = new ImageIcon(image);
			m_labelCopyright = new JLabel( "Autenticazione by Acme Lab ", icon, JLabel.RIGHT);
			m_labelCopyright.setHorizontalTextPosition(JLabel.LEFT);
            m_labelCopyright.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 12));
            // This sets the button's size, so btnConferma must already exist; setInsertInterface
            // creates the button before calling this, and the opposite order would throw
            // NullPointerException.
            btnConferma.setMaximumSize(new Dimension( 400, 32));
        }
        return m_labelCopyright;
    }
    
		
	
	// -------------------------------------------------
	//    BUTTON CONFIRM
	// -------------------------------------------------
	protected JButton createConfirmBtn() {
	    if(btnConferma==null) {
		    String btnConfirmText;
		    // The label reads " Conferma " when a PIN is entered and " Accedi " in
		    // certificate-only mode.
		    if(!useOnlyCertificate())
		        btnConfirmText=" Conferma ";
		    else
		        btnConfirmText=" Accedi ";
		    btnConferma=new JButton(btnConfirmText);
			btnConferma.setFont(getInterfaceFont());
			btnConferma.setMaximumSize(new Dimension( 400, 32));
			btnConferma.addActionListener(new ActionListener() {
		    	public void actionPerformed(ActionEvent evt) {
					btnConfermaClick();
		    	}
			});
	    }
	    return btnConferma;
	}
       
			
		        
        
	// --------------------------------------------------
	//    FONT-INTERFACCIA
	// --------------------------------------------------
	protected Font getInterfaceFont() {
		// One font instance shared by the field, button and wait label.
		if(font==null) font=new Font("Arial", Font.BOLD, 20);
	    return font;
	}       	                        
        





    // -------------------------------------------------
    //   MAKE-BUTTON
    // -------------------------------------------------
    protected void makebutton(Component object, GridBagLayout gridbag, GridBagConstraints c) {
    	// Constraints only apply if gridbag is the applet's current layout.
    	gridbag.setConstraints(object, c);
    	add(object);
    }       

    protected void setInsertInterface() {
		removeAll();
		setLayout(new BorderLayout());
		// The PIN field is only created and added when a PIN is needed.
		if(!useOnlyCertificate()) {
    		add(createPasswordField(), BorderLayout.CENTER);
    		JPanel p = new JPanel();
    		p.setLayout(new BorderLayout());
    		p.setBackground(Color.WHITE);
    		p.add(createConfirmBtn(), BorderLayout.CENTER);
    		p.add(labelCopyright(),   BorderLayout.SOUTH );
    		add(p, BorderLayout.SOUTH);
    	} else {
    		setBackground(Color.WHITE);
    		add(createConfirmBtn(), BorderLayout.CENTER);
    		add(labelCopyright(),   BorderLayout.SOUTH );
    	} 
		// Lays out right away so the swapped components appear without waiting for another layout
		// pass.
		doLayout();
    }
    /**
     * Replaces the form with the waiting label; the cached form components survive for a later
     * setInsertInterface.
     */
    protected void setWaitInterface() {
		removeAll();
		setLayout(new BorderLayout());
		add(createPanelWait(), BorderLayout.CENTER);
		doLayout();
    }
    
    
	// --------------------------------------------------
	//    implementazione di AuthenticationApplet
	// --------------------------------------------------
    protected void buildGui() {
        Log("buildGui()...");
        setInsertInterface();
        Log("~buildGui()...");
    }
    protected void badPin(int errorCode) {
        if(errorCode==PIN_ERROR_NO_ERROR)
            textPin.setBackground(Color.white);
        else
            textPin.setBackground(Color.red);
    }
    // --------------------------------------------------    
    //  BUTTON-CONFIRM-CLICK
    // --------------------------------------------------
    protected void btnConfermaClick() {
        try {
            Log("btnConfermaClick()...");                
            // The session id is read first, so a missing one is reported before the PIN is
            // checked.
            String sessionId = getMandatoryParameter(PARAM_SESSIONID);
            // In certificate-only mode an empty PIN goes to useCard, which does not use it in that
            // mode.
            String pinStr="";
            if(!useOnlyCertificate()) {
                pinStr = textPin.getText();
                if(!checkPinAndAllert(pinStr)) {
                    textPin.setBackground(Color.red);
                    return;
                }
            }
            // If useCard throws, inviaDati is skipped and nothing is sent.
            useCard(sessionId, pinStr);
            inviaDati( getCryptedSessionId(), getCertificate());
        } catch(Throwable e) {
            // Every failure ends in a dialog while the form stays on screen, so the user can try
            // again.
            errorMessage(e);
        } finally {
            Log("~btnConfermaClick()...");                
        }
    }            
	
    
    // --------------------------------------------------
	//    SEND DATA (implementazione AuthenticationAppletWithInterface)
	// --------------------------------------------------
    // Implementazione richiesta a classi figlie
    protected void inviaDati(String cryptedSessionId, String certificate) throws Exception {}        
}
