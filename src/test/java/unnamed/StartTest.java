/*
 * Plays a first start: waits for screen 19, picks a language with down then fire, and expects
 * German as both the string language and the LOCALE setting, with screen 0 current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartPicksTheLanguageThenShowsTheMainMenu() throws Exception {
		Game.play(FirstStart.class);
	}

	public static class FirstStart implements Runnable {
		public void run() {
			Game game = new Game();
			game.waitScreen(19);
			game.press(Game.DOWN);
			game.press(Game.FIRE);
			game.waitScreen(0);
			assertEquals("DE", StringTable.language);
			assertEquals("DE", game.host.getStringSetting("LOCALE"));
			assertSame(game.screen(0), game.host.current);
		}
	}
}
