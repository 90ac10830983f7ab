/*
 * Checks the PIN validation in AuthenticationApplet on an applet that is never started. checkPin
 * is the full check used at confirm. checkPinAux and checkPinChar are the checks used while
 * typing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The PIN rules that every applet's confirm rests on.
 */
class AuthenticationAppletTest {
	@Test
	void pinRules() throws Exception {
		AuthenticationAppletPost applet = new AuthenticationAppletPost();
		// The applet gets a stub but no init or start.
		applet.setStub(new AppletHost(new URL("http://127.0.0.1/")));
		// checkPin, at confirm
		assertEquals(AuthenticationApplet.PIN_ERROR_NULL,        applet.checkPin(null));
		assertEquals(AuthenticationApplet.PIN_ERROR_EMPTY,       applet.checkPin(""));
		// The expected codes show the order of the checks: nine digits fail on length, an
		// eight-character PIN with a letter fails on content, and seven digits are too short.
		assertEquals(AuthenticationApplet.PIN_ERROR_TOO_LONG,    applet.checkPin("123456789"));
		assertEquals(AuthenticationApplet.PIN_ERROR_BAD_CONTENT, applet.checkPin("1234a678"));
		assertEquals(AuthenticationApplet.PIN_ERROR_TOO_SHORT,   applet.checkPin("1234567"));
		assertEquals(AuthenticationApplet.PIN_ERROR_NO_ERROR,    applet.checkPin("12345678"));
		// checkPinAux and checkPinChar, while typing: a PIN not yet complete is fine
		assertEquals(AuthenticationApplet.PIN_ERROR_NULL,        applet.checkPinAux(null));
		// While typing, only overlength and non-digits are errors, so "123" passes.
		assertEquals(AuthenticationApplet.PIN_ERROR_TOO_LONG,    applet.checkPinAux("123456789"));
		assertEquals(AuthenticationApplet.PIN_ERROR_BAD_CONTENT, applet.checkPinAux("12a"));
		assertEquals(AuthenticationApplet.PIN_ERROR_NO_ERROR,    applet.checkPinAux("123"));
		assertEquals(AuthenticationApplet.PIN_ERROR_BAD_CONTENT, applet.checkPinChar('a'));
		assertEquals(AuthenticationApplet.PIN_ERROR_NO_ERROR,    applet.checkPinChar('1'));
	}
}
