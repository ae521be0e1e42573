/*
 * Drives the Main MIDlet through a headless emulator and checks its screens, commands, board and
 * sprites. Before each test, launch boots the emulator and waits for the Splash screen. Helpers
 * then fire commands by label, press keys and wait until the event queue has handled them, and
 * read single pixels by painting the current screen into an offscreen image. FlowHandler's private
 * board, player, markers and thread fields are read through reflection. Each polling loop is
 * bounded by 10 ms sleeps, so a screen that never appears fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Main in the headless emulator before each test and plays the game through its screens.
 */
public class MainTest
{
	// A knight's tour from cell (1,1), one key a hop; only its last hop clears the 63rd cell
	private static final String TOUR = "696*19*#*4743139#47#*69637974716*131969#*#471116##4#61*616#*17#";
	// Clears every cell off row 0, then sticks on (4,0) with (1,0) left
	private static final String DEAD_END = "*#*64#6961317479396*#*73#31347#79*413197#*9399117#36177937*163";

	private MIDlet main;

	@Before
	public void launch() throws Exception
	{
		// Starts Main without a window; the MIDlet it launches is then fetched from MIDletBridge
		// so exitDestroysTheMidlet can inspect it.
		Headless.main(new String[] {"--appclassloader", "system", "Main"});
		main = MIDletBridge.getCurrentMIDlet();
		await(Splash.class);
	}

	@Test
	public void launchShowsTheTitleCentredOnBlack() throws Exception
	{
		assertEquals("[Exit, Start]", labels());
		Displayable splash = display().getCurrent();
		// The title is drawn at the middle of the screen, while the corner keeps the black
		// background.
		assertNotEquals(0, pixel(splash.getWidth() / 2, splash.getHeight() / 2));
		assertEquals(0, pixel(0, 0));
	}

	@Test
	public void startBuildsTheBoardWithThePlayerAndItsMarkers() throws Exception
	{
		FlowHandler game = startGame();
		assertEquals("[Exit, Restart, Music]", labels());
		TiledLayer board = board(game);
		assertEquals(8, board.getColumns());
		assertEquals(8, board.getRows());
		assertEquals(16, board.getCellWidth());
		for(int x = 0; x < 8; x++)
			for(int y = 0; y < 8; y++)
				assertNotEquals(0, board.getCell(x, y));
		// cell() divides the pixel position by 16, so the player starts at pixels 16..31 on both
		// axes.
		assertEquals("1,1", cell(player(game)));
		// From (1,1) only the hops of 6, 9, # and * stay on the board
		assertEquals("3,0 3,2 2,3 0,3", shownMarkers(game));
		// The loop paints the board centred: black beside its left edge
		assertEquals(0, pixel((game.getWidth() - 128) / 2 - 1, game.getHeight() / 2));
	}

	@Test
	public void aKeyHopsOntoItsShownMarkerOnly() throws Exception
	{
		FlowHandler game = startGame();
		TiledLayer board = board(game);
		hop('6');
		assertEquals("3,0", cell(player(game)));
		assertEquals(0, board.getCell(1, 1));
		// The cell just left is cleared, so its marker stays hidden and its key does nothing
		assertEquals("5,1 4,2 2,2", shownMarkers(game));
		press(Canvas.KEY_NUM7);
		assertEquals("3,0", cell(player(game)));
		// The cleared cell (1,1) shows black once the loop paints again
		int x = (game.getWidth() - 128) / 2 + 24;
		int y = (game.getHeight() - 128) / 2 + 24;
		// The cleared cell only turns black on a later frame of the loop, so this polls for up to
		// about one second.
		for(int i = 0; i < 100 && pixel(x, y) != 0; i++)
			Thread.sleep(10);
		assertEquals(0, pixel(x, y));
	}

	@Test
	public void clearingTheBoardShowsThePassWithOnlyExit() throws Exception
	{
		FlowHandler game = startGame();
		for(int i = 0; i < TOUR.length() - 1; i++)
			hop(TOUR.charAt(i));
		// Every hop but the last leaves finished false, so only the final key ends the game.
		assertFalse(game.finished);
		press(TOUR.charAt(TOUR.length() - 1));
		assertTrue(game.finished);
		Splash splash = (Splash) await(Splash.class);
		// A win shows the pass image, not the title image.
		assertSame(splash.pass, splash.image);
		assertEquals("[Exit]", labels());
	}

	@Test
	public void aDeadEndWithATileLeftInItsRowIsNoWin() throws Exception
	{
		FlowHandler game = startGame();
		for(int i = 0; i < DEAD_END.length(); i++)
			hop(DEAD_END.charAt(i));
		// An empty string means no marker is visible, so the player has no legal hop left.
		assertEquals("", shownMarkers(game));
		assertFalse(game.finished);
		assertSame(game, display().getCurrent());
	}

	@Test
	public void musicPlaysOnceFromTheMidiFile() throws Exception
	{
		startGame();
		// The players list is a static field, so it is read with a null owner.
		List players = (List) field(MIDletBridge.class, null, "players");
		int before = players.size();
		fire("Music");
		fire("Music");
		// Firing Music twice adds only one player.
		assertEquals(before + 1, players.size());
		assertEquals("audio/midi", ((Player) players.get(before)).getContentType());
		// getSequence throws if the bundled resource cannot be parsed as MIDI, which fails the
		// test.
		MidiSystem.getSequence(Main.class.getResourceAsStream("/Ajl.mid"));
	}

	@Test
	public void restartGoesBackToTheTitleAndStartMakesAFreshGame() throws Exception
	{
		FlowHandler first = startGame();
		hop('6');
		fire("Restart");
		// The first game's loop ends
		Thread loop = (Thread) field(FlowHandler.class, first, "thread");
		// join waits at most one second, and isAlive then shows whether the loop stopped.
		loop.join(1000);
		assertFalse(loop.isAlive());
		Splash splash = (Splash) await(Splash.class);
		assertSame(splash.title, splash.image);
		assertEquals("[Exit, Start]", labels());
		FlowHandler second = startGame();
		assertNotSame(first, second);
		// The new game's board is fresh, so (1,1) is filled again even though the first game
		// cleared it.
		assertNotEquals(0, board(second).getCell(1, 1));
		assertEquals("1,1", cell(player(second)));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception
	{
		fire("Exit");
		// After Exit, Main's display field is null.
		assertNull(field(Main.class, main, "display"));
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Waits a bounded time for the emulator to show a screen of that type
	private static Displayable await(Class type) throws InterruptedException
	{
		// Up to 500 sleeps of 10 ms, about five seconds, before the assertion below fails.
		for(int i = 0; i < 500 && !type.isInstance(display().getCurrent()); i++)
			Thread.sleep(10);
		assertTrue(type.isInstance(display().getCurrent()));
		return display().getCurrent();
	}

	private static String labels()
	{
		Vector labels = new Vector();
		for(Object ui : display().getCurrentUI().getCommandsUI())
			labels.add(((CommandUI) ui).getCommand().getLabel());
		return labels.toString();
	}

	private static void fire(String label)
	{
		for(Object ui : display().getCurrentUI().getCommandsUI())
		{
			Command command = ((CommandUI) ui).getCommand();
			// Fires every command with a matching label. If nothing matches, it does nothing, and
			// the test fails later at its next check.
			if(command.getLabel().equals(label))
				display().commandAction(command, display().getCurrent());
		}
	}

	private static FlowHandler startGame() throws Exception
	{
		fire("Start");
		FlowHandler game = (FlowHandler) await(FlowHandler.class);
		// The loop works out the first markers before it paints the board at the middle on black,
		// over the white the buffer starts with
		boolean painted = false;
		for(int i = 0; i < 500 && !painted; i++)
		{
			Thread.sleep(10);
			// Both tests are needed. For example, on a 176-pixel-wide screen, pixel 23 sits just
			// left of the 128-pixel board and must be black, while the centre must not be black.
			painted = pixel((game.getWidth() - 128) / 2 - 1, game.getHeight() / 2) == 0 && pixel(game.getWidth() / 2, game.getHeight() / 2) != 0;
		}
		assertTrue(painted);
		return game;
	}

	// Presses a key and waits until the emulator has handled it
	private static void press(int key) throws InterruptedException
	{
		CountDownLatch handled = new CountDownLatch(1);
		display().keyPressed(key);
		// This call is queued behind the key event, so once the latch counts down the key has been
		// handled.
		display().getDisplay().callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	private static void hop(char key) throws Exception
	{
		Sprite player = player((FlowHandler) display().getCurrent());
		String from = cell(player);
		press(key);
		// Fails if the player did not move, so a key that makes no hop in TOUR or DEAD_END is
		// caught where it happens.
		assertNotEquals(from, cell(player));
	}

	private static int pixel(int x, int y)
	{
		// Paints a fresh snapshot on every call, so each pixel read shows the screen's state at
		// that moment.
		Image shot = Image.createImage(display().getCurrent().getWidth(), display().getCurrent().getHeight());
		display().paint(shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so black compares equal to 0.
		return rgb[0] & 0xffffff;
	}

	private static String cell(Sprite sprite)
	{
		// Integer division gives the cell. For example, a sprite at x 48 and y 0 reads "3,0".
		return sprite.getX() / 16 + "," + sprite.getY() / 16;
	}

	private static String shownMarkers(FlowHandler game) throws Exception
	{
		String shown = "";
		for(Sprite marker : (Sprite[]) field(FlowHandler.class, game, "markers"))
			if(marker.isVisible())
				shown += (shown.isEmpty() ? "" : " ") + cell(marker);
		return shown;
	}

	private static TiledLayer board(FlowHandler game) throws Exception
	{
		return (TiledLayer) field(FlowHandler.class, game, "board");
	}

	private static Sprite player(FlowHandler game) throws Exception
	{
		return (Sprite) field(FlowHandler.class, game, "player");
	}

	private static Object field(Class type, Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on that exact class, so the owning class
		// must be passed.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
