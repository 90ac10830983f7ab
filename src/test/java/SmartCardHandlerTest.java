/*
 * Opens the build's card through SmartCardHandler, encrypts the session ID with the PIN and reads
 * the certificate. AuthenticationServer.check must then accept the result, and a wrong PIN must
 * raise SmartCardPinException. Each test closes the card in finally.
 */
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The native library AuthenticationAppletDll, through SmartCardHandler, on the card of the build.
 */
class SmartCardHandlerTest {
	@Test
	void cryptsTheSessionIdAndReadsTheCertificate() throws Exception {
		SmartCardHandler handler = new SmartCardHandler();
		SmartCard card = handler.openCard();
		try {
			String crypted = card.crypt("S3SS10N", "12345678");
			assertTrue(AuthenticationServer.check("S3SS10N", crypted, card.getCertificate()));
		} finally {
			handler.closeCard(card);
		}
	}
	
	@Test
	void wrongPin() throws Exception {
		SmartCardHandler handler = new SmartCardHandler();
		SmartCard card = handler.openCard();
		try {
			// The card's PIN is 12345678, so 87654321 is rejected.
			assertThrows(SmartCardPinException.class, () -> card.crypt("S3SS10N", "87654321"));
		} finally {
			handler.closeCard(card);
		}
	}
}
