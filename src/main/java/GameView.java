import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen Canvas: it hands painting to the MIDlet, turns key presses into
 * midlet.keys, and holds the state of the hole and the ball that the MIDlet reads and saves.
 */
public class GameView
  extends Canvas
  {
  public JavaGolfMIDlet midlet;
  public Random rnd = new Random();
  // 0 stroke play, 1 caddie match, 2 challenge, 3 two players
  public byte mode;
  public byte currentPlayer;
  // hole index per mode, -1 while no round is under way
  public byte currentHole[] = new byte[4];
  // per score slot: the mode, or 4 for the second player
  public int ballX[] = new int[5];
  public int ballY[] = new int[5];
  public int shotStartX[] = new int[5];
  public int shotStartY[] = new int[5];
  public int dropX[] = new int[5];
  public int dropY[] = new int[5];
  public byte clubs[] = new byte[4];
  public byte balls[] = new byte[4];
  public byte selectedClubs[] = new byte[4];
  public byte shotLies[] = new byte[5];
  public byte lieQuality[] = new byte[5];
  // strength and direction for each mode
  public byte windLevels[] = new byte[8];
  public byte weatherLevels[] = new byte[4];
  // the aim of each mode's ball, in degrees
  public short holeStates[] = new short[4];
  public int holeX;
  public int holeY;
  public int teeX;
  public int teeY;
  public int ballTerrain;
  public int startTerrain;
  public int swingPower;
  public int swingAccuracy;
  public int maxPower;
  public int maxBackswing;
  public int swingFrame;
  public boolean selectPressed;
  public boolean backPressed;
  public Image viewImage;
  // 11 items of stat 0, stat 1 and price
  public short ballStats[];
  public short clubStats[];

  public GameView(JavaGolfMIDlet midlet)
    {
    this.midlet = midlet;
    setFullScreenMode(true);
    }

  public void paint(Graphics g)
    {
    midlet.paintGame(g);
    }

  /**
   * Keypad digits are keys 0..9, * is 10 and # is 11; the joystick lands on the digits that a
   * keypad player would use (2 up, 4 left, 5 fire, 6 right, 8 down).
   */
  public int keyIndex(int keyCode)
    {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode - KEY_NUM0;
    if (keyCode == KEY_STAR) return 10;
    if (keyCode == KEY_POUND) return 11;
    // soft keys have no game action
    if (keyCode == -6 || keyCode == -7) return -1;
    switch (getGameAction(keyCode))
      {
      case UP:
        return 2;
      case LEFT:
        return 4;
      case FIRE:
        return 5;
      case RIGHT:
        return 6;
      case DOWN:
        return 8;
      default:
        return -1;
      }
    }

  public void keyPressed(int keyCode)
    {
    if (keyCode == -6) selectPressed = true;
    else if (keyCode == -7) backPressed = true;
    int i = keyIndex(keyCode);
    if (i != -1) midlet.keys[i] = true;
    }

  public void keyReleased(int keyCode)
    {
    int i = keyIndex(keyCode);
    if (i != -1) midlet.keys[i] = false;
    }

  // Loading screens are shown while the same update goes on preparing the hole, so they paint now.
  public final void requestRepaint()
    {
    repaint();
    serviceRepaints();
    }

  public static int sqrt(int n)
    {
    if (n <= 0) return 0;
    // Newton's method from above never overshoots, so it stops on the floor of the root.
    int x = n;
    int y = (x + 1) >> 1;
    while (y < x)
      {
      x = y;
      y = (x + n / x) >> 1;
      }
    return x;
    }

  // Angle 0 points down (the club at address), so the backswing climbs over the top at 180.
  public final int angleX(int deg)
    {
    return (int)(Math.sin(deg * Math.PI / 180) * 1024);
    }

  public final int angleY(int deg)
    {
    return (int)(Math.cos(deg * Math.PI / 180) * 1024);
    }

  public final int random(int n)
    {
    return rnd.nextInt(n);
    }

  // phase of an animation that repeats every n ticks
  public final int getState(int n)
    {
    return midlet.stateTime % n;
    }

  public final void init()
    {
    }

  public final void resetView()
    {
    }

  public final void setupHole(boolean newHole)
    {
    }

  public final void prepareHole()
    {
    }

  public final void centerView()
    {
    }

  public final void update()
    {
    }

  public final void startShot()
    {
    }

  public final boolean isBallMoving()
    {
    return false;
    }

  public final void paintCourse(Graphics g)
    {
    }
  }
