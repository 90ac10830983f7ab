import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Run in a JVM of its own, whose SoftHSM2 has no token.
 */
class NoCardTest {
	@Test
	void noCardIsNotFound() throws Exception {
		SmartCardHandler handler = new SmartCardHandler();
		assertThrows(SmartCardNotFoundException.class, () -> handler.openCard());
	}
}
