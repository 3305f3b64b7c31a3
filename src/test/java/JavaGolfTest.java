import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the phone does, and plays it by key
 * presses. The test drives the game's clock itself, one GameTimerTask run a tick.
 */
public class JavaGolfTest
  {
  static JavaGolfMIDlet midlet;

  @BeforeClass
  public static void start() throws Exception
    {
    Headless.main(new String[] {"--appclassloader", "system", "JavaGolfMIDlet"});
    midlet = (JavaGolfMIDlet)MIDletBridge.getCurrentMIDlet();
    midlet.timer.cancel();
    }

  static void tick(int n)
    {
    for (int i = 0; i < n; i++) midlet.gameTimerTask.run();
    }

  // holds a key for one tick, then lets the game settle
  static void press(int keyCode)
    {
    midlet.gameView.keyPressed(keyCode);
    tick(1);
    midlet.gameView.keyReleased(keyCode);
    tick(12);
    }

  static void toMainMenu()
    {
    while (midlet.state != 3)
      {
      int s = midlet.state;
      press(s <= 1 ? Canvas.KEY_NUM0 : -7);
      }
    }

  @Test
  public void startsOnTheMainMenu()
    {
    toMainMenu();
    // the main menu: heading, five entries and a hidden one, hint, money in slot 8
    assertEquals(73, midlet.layouts[0].length);
    assertEquals("$" + midlet.money, new String(midlet.grid[0][8].chars));
    }
  }
