/*
 * Runs each applet inside AppletHost, without a browser, against the card the build provides, and
 * checks what the applets do. host builds a host whose showDocument and eval append to shown, so
 * each test can compare the pages and scripts in the order the applet produced them. post starts
 * AuthenticationServer on a free port, points the applet at it and clicks confirm. The other tests
 * call the applets' Java entry points directly, or send them key events. closeDialog picks up the
 * modal message dialog of the one failure case.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Each applet's job, started by the example host on the card of the build.
 */
class AppletJobsTest {
	/**
	 * The only session ID AuthenticationServer accepts; post starts the server with it.
	 */
	static final String SESSION = "S3SS10N";
	static final String SUCCESS = "http://127.0.0.1/success", ERROR = "http://127.0.0.1/error";
	
	// what the applet shows (showDocument) or runs on the page (eval)
	final List<String> shown = new ArrayList<String>();
	
	/**
	 * Arguments come in name/value pairs, such as "sessionid", SESSION; an odd count throws on the
	 * last name.
	 */
	AppletHost host(String... params) throws Exception {
		AppletHost host = new AppletHost(new URL("http://127.0.0.1/")) {
			public void showDocument(URL url) {shown.add(url.toString());}
			public Object eval(String script)  {shown.add(script); return null;}
		};
		for(int i = 0; i < params.length; i += 2) host.params.put(params[i], params[i + 1]);
		return host;
	}
	
	static String cardCertificate() throws Exception {
		// The certificate file sits in the same directory as the SoftHSM2 configuration named by
		// SOFTHSM2_CONF.
		Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
		return Base64.getEncoder().encodeToString(Files.readAllBytes(conf.resolveSibling("cert.der")));
	}
	
	AuthenticationAppletPost post(String sessionId, String onlycert) throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the authentication
		// URL.
		HttpServer server = AuthenticationServer.start(0, SESSION);
		try {
			String auth = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
			AuthenticationAppletPost applet = (AuthenticationAppletPost)host("sessionid", sessionId, "onlycert", onlycert,
				"authenticationpage", auth, "successpage", SUCCESS, "errorpage", ERROR).start("AuthenticationAppletPost", 400, 150);
			// The PIN field is filled only when the applet has one.
			if(applet.textPin != null) applet.textPin.setText("12345678");
			applet.btnConfermaClick();
			return applet;
		} finally {
			// The server stops once btnConfermaClick returns, so the checks in the tests expect
			// the post to finish within that call.
			server.stop(0);
		}
	}
	
	@Test
	void postShowsSuccessPageOnOK() throws Exception {
		post(SESSION, "false");
		assertEquals(List.of(SUCCESS), shown);
	}
	
	@Test
	void postShowsErrorPageForASessionNotHandedOut() throws Exception {
		// The applet encrypts "ALTRA", which decrypts to something other than SESSION, so check
		// returns false, the server answers ERROR and the applet shows the error page.
		post("ALTRA", "false");
		assertEquals(List.of(ERROR), shown);
	}
	
	@Test
	void onlycertSendsTheCertificateAlone() throws Exception {
		AuthenticationAppletPost applet = post(SESSION, "true");
		assertEquals(" Accedi ", applet.btnConferma.getText());
		// With onlycert the crypted ID is empty, and check then accepts on the certificate's
		// validity alone.
		assertEquals("", applet.getCryptedSessionId());
		assertEquals(cardCertificate(), applet.getCertificate());
		assertEquals(List.of(SUCCESS), shown);
	}
	
	@Test
	void pinTypedWithoutClickingReplacesTheDefaultTextMasked() throws Exception {
		AuthenticationAppletPost applet = (AuthenticationAppletPost)host("sessionid", SESSION).start("AuthenticationAppletPost", 400, 150);
		// Key events go through the event dispatch thread. A KEY_TYPED event must carry
		// VK_UNDEFINED, while pressed and released carry the character's key code.
		SwingUtilities.invokeAndWait(() -> {
			for(char c : "12345678".toCharArray())
				for(int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED})
					applet.textPin.dispatchEvent(new KeyEvent(applet.textPin, id, 0, 0,
						id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : KeyEvent.getExtendedKeyCodeForChar(c), c));
		});
		assertEquals("12345678", new String(applet.textPin.getPassword()));
		assertEquals('*', applet.textPin.getEchoChar());
	}
	
	@Test
	void browserFillsAndSubmitsTheForm() throws Exception {
		AuthenticationAppletBrowser applet = (AuthenticationAppletBrowser)host("sessionid", SESSION, "formname", "login")
			.start("AuthenticationAppletBrowser", 400, 150);
		applet.textPin.setText("12345678");
		applet.btnConfermaClick();
		String crypted = applet.getCryptedSessionId();
		// The exact order matters: both form fields are set first, then the form named by the
		// formname parameter is submitted.
		assertEquals(List.of(
			"document.login.CryptedSessionId.value=\"" + crypted + "\"",
			"document.login.UserCertificate.value=\"" + cardCertificate() + "\"",
			"document.login.submit()"), shown);
		assertTrue(AuthenticationServer.check(SESSION, crypted, cardCertificate()));
	}
	
	@Test
	void jsUsesTheCard() throws Exception {
		AuthenticationAppletJS applet = (AuthenticationAppletJS)host("sessionid", SESSION).start("AuthenticationAppletJS", 200, 100);
		// 1 means ready and 0 means the card was used without error.
		assertEquals(1, applet.jsIsReady());
		assertEquals(0, applet.jsUseCard("12345678"));
		assertEquals(cardCertificate(), applet.jsGetCertificate());
		assertTrue(AuthenticationServer.check(SESSION, applet.jsGetCryptedSessionId(), applet.jsGetCertificate()));
	}
	
	@Test
	void missingSessionIdIsReportedByName() throws Exception {
		AuthenticationAppletJS applet = (AuthenticationAppletJS)host().start("AuthenticationAppletJS", 200, 100);
		// The call runs on another thread because the modal dialog blocks it until closeDialog
		// closes it; after that it returns -1.
		CompletableFuture<Integer> rc = CompletableFuture.supplyAsync(() -> applet.jsUseCard("12345678"));
		assertEquals("Parameter 'sessionid' is missing!", closeDialog());
		assertEquals(-1, rc.get());
	}
	
	// JOptionPane dialogs are modal: the test closes the one it reaches and returns its message
	static String closeDialog() throws Exception {
		// Polls every 100 ms, 100 times, which gives about ten seconds for the dialog to appear.
		for(int i = 0; i < 100; i++, Thread.sleep(100))
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing()) {
					// The content pane of a JOptionPane dialog holds the JOptionPane as its first
					// component.
					Object message = ((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
					return message.toString();
				}
		throw new AssertionError("no dialog");
	}
}
