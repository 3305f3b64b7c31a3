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
  // the aim of each mode's ball, in tenths of a degree (0 along x, 900 along y)
  public short aims[] = new short[4];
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
  // each hole's terrain shapes: kind (0 rectangle, 1 ellipse), terrain, x1, y1, x2, y2
  public int shapes[][];
  // the view: the world point at the ball's place on screen, the direction that points up the
  // screen (tenths of a degree) and the world units a pixel covers
  public int viewX;
  public int viewY;
  public int viewAngle;
  public int viewScale;
  // the ball in flight, in world units times 256: position, height and speed per tick
  public int flightPhase;
  public int fx;
  public int fy;
  public int fz;
  public int vx;
  public int vy;
  public int vz;
  public int curveX;
  public int curveY;
  public int landingKeep;
  public int aimHeld;

  // full-swing carry in yards and loft in degrees: woods 0..4, irons 5..13, wedges 14, 15, and the
  // putter, which only rolls (putterReach)
  public static final int CARRY[] = {225, 210, 198, 188, 180, 190, 182, 174, 165, 155, 145, 135, 125, 115, 100, 75, 0};
  public static final int LOFT[] = {11, 14, 17, 20, 22, 16, 18, 20, 23, 26, 30, 34, 38, 42, 46, 54, 0};
  public static final String CLUB_NAMES[] = {"1W", "3W", "5W", "7W", "9W", "1I", "2I", "3I", "4I", "5I", "6I", "7I", "8I", "9I", "PW", "SW", "PT"};
  // world units per tick squared (times 256) that gravity takes off the climb
  public static final int GRAVITY = 16 * 256;
  // the flight phases
  public static final int STOPPED = 0;
  public static final int WAITING = 1;
  public static final int FLYING = 2;
  public static final int ROLLING = 3;
  // where the ball sits in the 172x128 view, and how the view is drawn on screen
  public static final int BALL_X = 86;
  public static final int BALL_Y = 110;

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
  public final int animationPhase(int n)
    {
    return midlet.stateTime % n;
    }

  /**
   * Runs at the end of loadAssets while /ditch is still loaded: the golfer's frames (the second
   * player's shirt recoloured), the ball and club stats and the holes' terrain.
   */
  public final void init()
    {
    int locations[] = midlet.readInts(5000, 24);
    midlet.frames[0] = new Image[3];
    midlet.frames[1] = new Image[3];
    for (int i = 0; i < 3; i++)
      {
      midlet.frames[0][i] = midlet.loadImage(locations[i << 1], locations[(i << 1) + 1]);
      midlet.frames[1][i] = midlet.loadRecolouredImage(locations[i << 1], locations[(i << 1) + 1], new int[] {0, 0xFFCC99, 0xC62828, 0x37474F, 0x9E9E9E});
      }
    ballStats = midlet.readShorts(22288, 66);
    clubStats = midlet.readShorts(22718, 66);
    shapes = new int[18][];
    int p = 10980;
    for (int i = 0; i < 18; i++)
      {
      int n = midlet.readInts(p, 4)[0];
      shapes[i] = midlet.readInts(p + 4, n * 24);
      p += 4 + n * 24;
      }
    }

  /**
   * The terrain of the current hole at a world point: the last shape that holds it, or -2 (out of
   * bounds) outside them all.
   */
  public final int terrainAt(int x, int y)
    {
    int s[] = shapes[currentHole[mode]];
    int t = -2;
    for (int i = 0; i < s.length; i += 6)
      {
      if (x < s[i + 2] || x >= s[i + 4] || y < s[i + 3] || y >= s[i + 5]) continue;
      if (s[i] == 1)
        {
        // inside the ellipse when the offsets, each scaled to 1024 at the radius, add up to
        // no more than 1024 squared
        int rx = (s[i + 4] - s[i + 2]) >> 1;
        int ry = (s[i + 5] - s[i + 3]) >> 1;
        int dx = ((x - s[i + 2] - rx) << 10) / rx;
        int dy = ((y - s[i + 3] - ry) << 10) / ry;
        if (dx * dx + dy * dy > 1 << 20) continue;
        }
      t = s[i + 1];
      }
    return t;
    }

  public final void resetView()
    {
    viewImage = null;
    }

  /**
   * Takes the tee and cup of the hole under way. A new hole puts the ball (both balls with two
   * players) on the tee, aims it at the cup and, outside challenges, picks the wind and weather;
   * otherwise the saved balls stay where they are.
   */
  public final void setupHole(boolean newHole)
    {
    int h = currentHole[mode] * 4;
    teeX = midlet.holeData[h];
    teeY = midlet.holeData[h + 1];
    holeX = midlet.holeData[h + 2];
    holeY = midlet.holeData[h + 3];
    flightPhase = STOPPED;
    swingFrame = 0;
    if (!newHole) return;
    for (int s = mode; s <= (mode == 3 ? 4 : mode); s++)
      {
      ballX[s] = teeX;
      ballY[s] = teeY;
      shotStartX[s] = teeX;
      shotStartY[s] = teeY;
      dropX[s] = teeX;
      dropY[s] = teeY;
      lieQuality[s] = 100;
      }
    if (mode != 2)
      {
      windLevels[mode << 1] = (byte)random(6);
      windLevels[(mode << 1) + 1] = (byte)random(8);
      weatherLevels[mode] = (byte)(random(4) == 0 ? 1 + random(2) : 0);
      }
    findLie();
    aimAtCup();
    }

  // builds the view of the hole round the ball, keeping the aim and club of a resumed round
  public final void prepareHole()
    {
    findLie();
    frameView();
    }

  public final void centerView()
    {
    findLie();
    aimAtCup();
    frameView();
    }

  // the terrain under the ball in play and the lie it gives: rough 1, sand 2, anything else clean
  public final void findLie()
    {
    ballTerrain = terrainAt(ballX[mode], ballY[mode]);
    shotLies[mode] = (byte)(ballTerrain == 0 ? 1 : ballTerrain == 2 ? 2 : 0);
    }

  // the direction from the ball to a point, in tenths of a degree (0 along x, 900 along y)
  public final int directionTo(int x, int y)
    {
    int dx = (x - ballX[mode]) >> 4;
    int dy = (y - ballY[mode]) >> 4;
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    // a whole-degree search, then the tenths round the best degree
    for (int step = 10; step > 0; step -= 9)
      {
      int from = step == 10 ? 0 : best - 9;
      int to = step == 10 ? 3600 : best + 10;
      for (int a = from; a < to; a += step)
        {
        long dot = (long)dx * cos(a) + (long)dy * sin(a);
        if (dot > bestDot)
          {
          bestDot = dot;
          best = a;
          }
        }
      }
    return (best + 3600) % 3600;
    }

  // sine and cosine of tenths of a degree, scaled by 1024
  public final int sin(int tenths)
    {
    return (int)(Math.sin(tenths * Math.PI / 1800) * 1024);
    }

  public final int cos(int tenths)
    {
    return (int)(Math.cos(tenths * Math.PI / 1800) * 1024);
    }

  // percent that the round's balls, clubs and the golfer's power add to a full swing
  public final int powerPercent()
    {
    return 100 + clubStats[clubs[mode] * 3] * 2 + ballStats[balls[mode] * 3] * 2 + midlet.daysRested[0] - weatherLevels[mode] * 5;
    }

  // the carry of a club's full swing in world units
  public final int carry(int club)
    {
    return CARRY[club] * 1024 / 10 * powerPercent() / 100;
    }

  /**
   * Aims at the cup and takes the putter on the green, otherwise the shortest club that carries
   * as far as the cup (the driver when none does).
   */
  public final void aimAtCup()
    {
    aims[mode] = (short)directionTo(holeX, holeY);
    int d = distanceToCup();
    byte club = 0;
    for (int c = 15; c >= 0 && club == 0; c--)
      {
      if (carry(c) >= d) club = (byte)c;
      }
    if (ballTerrain == 8) club = 16;
    selectedClubs[mode] = club;
    }

  /**
   * Puts the ball at the bottom of the view facing its aim, at a scale that shows the cup or the
   * club's reach, and draws the view.
   */
  public final void frameView()
    {
    viewX = ballX[mode];
    viewY = ballY[mode];
    viewAngle = aims[mode];
    int d = distanceToCup();
    int reach = carry(selectedClubs[mode]);
    viewScale = (d > reach ? d : reach) / 95;
    if (viewScale < 8) viewScale = 8;
    if (viewScale > 256) viewScale = 256;
    drawView();
    }

  // the colour of each terrain on the view: out of bounds, rough, fairway, sand, water, green
  public final int terrainColour(int t)
    {
    switch (t)
      {
      case 0:
        return 0x3C8D2F;
      case 1:
        return 0x6ABF4B;
      case 2:
        return 0xE8D8A0;
      case 3:
        return 0x3A7BD5;
      case 8:
        return 0x8EDB6E;
      default:
        return 0x2F4F2F;
      }
    }

  public final void drawView()
    {
    int rgb[] = new int[172 * 128];
    int fX = cos(viewAngle);
    int fY = sin(viewAngle);
    for (int py = 0; py < 128; py++)
      {
      for (int px = 0; px < 172; px++)
        {
        // right of the view is (-fY, fX), up is (fX, fY)
        int r = (px - BALL_X) * viewScale;
        int u = (BALL_Y - py) * viewScale;
        int c = terrainColour(terrainAt(viewX + ((-r * fY + u * fX) >> 10), viewY + ((r * fX + u * fY) >> 10)));
        // bad weather darkens the course
        if (weatherLevels[mode] > 0) c = (c >> 1 & 0x7F7F7F) + (c >> 2 & 0x3F3F3F);
        rgb[py * 172 + px] = c;
        }
      }
    viewImage = Image.createRGBImage(rgb, 172, 128, false);
    }

  // screen x and y of a world point on the view
  public final int screenX(int x, int y)
    {
    return 2 + BALL_X + (int)(((long)(x - viewX) * -sin(viewAngle) + (long)(y - viewY) * cos(viewAngle)) / 1024 / viewScale);
    }

  public final int screenY(int x, int y)
    {
    return 53 + BALL_Y - (int)(((long)(x - viewX) * cos(viewAngle) + (long)(y - viewY) * sin(viewAngle)) / 1024 / viewScale);
    }

  /**
   * State 10: left and right turn the aim (finer with the putter and while held), up and down
   * take a longer or shorter club. State 12: the ball leaves the club at frame 7, then flies and
   * rolls a tick at a time, the view following it.
   */
  public final void update()
    {
    if (midlet.state == 10)
      {
      int turn = (midlet.keys[6] ? 1 : 0) - (midlet.keys[4] ? 1 : 0);
      if (turn == 0) aimHeld = 0;
      else
        {
        aimHeld++;
        int step = selectedClubs[mode] == 16 ? 2 : 5;
        if (aimHeld > 8) step *= 4;
        aims[mode] = (short)((aims[mode] + turn * step + 3600) % 3600);
        }
      if (midlet.keys[2] && selectedClubs[mode] > 0) selectedClubs[mode]--;
      if (midlet.keys[8] && selectedClubs[mode] < 16) selectedClubs[mode]++;
      midlet.keys[2] = false;
      midlet.keys[8] = false;
      }
    else if (midlet.state == 12)
      {
      if (flightPhase == WAITING && swingFrame >= 7) flightPhase = selectedClubs[mode] == 16 ? ROLLING : FLYING;
      else if (flightPhase == FLYING || flightPhase == ROLLING) moveBall();
      // the view moves on once the ball nears its edge
      int sx = screenX(ballX[mode], ballY[mode]);
      int sy = screenY(ballX[mode], ballY[mode]);
      if (sx < 12 || sx > 164 || sy < 62 || sy > 178)
        {
        viewX = ballX[mode];
        viewY = ballY[mode];
        drawView();
        }
      }
    }

  /**
   * Sets up the shot from the swing: the launch speed gives the club's carry for the power, the
   * equipment, the golfer's training, the lie and the weather; a mistimed swing loses distance and
   * curves (late slices right, early hooks left); the putter only rolls.
   */
  public final void startShot()
    {
    shotStartX[mode] = ballX[mode];
    shotStartY[mode] = ballY[mode];
    dropX[mode] = ballX[mode];
    dropY[mode] = ballY[mode];
    startTerrain = ballTerrain;
    fx = ballX[mode] << 8;
    fy = ballY[mode] << 8;
    fz = 0;
    int club = selectedClubs[mode];
    int accuracy = swingAccuracy < 0 ? -swingAccuracy : swingAccuracy;
    int aim = aims[mode];
    if (club == 16)
      {
      // a putt rolls its reach on the green for a full swing; a mistimed one leaves its line
      aim += swingAccuracy * (10 - midlet.daysRested[3]) / 40;
      int d = putterReach() * swingPower / 256;
      // each tick slows before it moves, which takes about half a tick's slowing off the roll
      int v = GameView.sqrt(2 * (rollDecel(8) >> 8) * d) + (rollDecel(8) >> 9);
      vx = v * cos(aim) >> 2;
      vy = v * sin(aim) >> 2;
      vz = 0;
      }
    else
      {
      int lie = 100;
      int q = lieQuality[mode];
      if (shotLies[mode] == 1) lie = 60 + 40 * q / 100;
      else if (shotLies[mode] == 2) lie = club >= 14 ? 70 + 30 * q / 100 : 40 + 40 * q / 100;
      int d = carry(club) * swingPower / 256 * lie / 100 * (100 - accuracy / 3) / 100;
      // v squared is carry times gravity over sin(2 x loft), in world units per tick
      int v = GameView.sqrt(d * 16 * 1024 / angleX(2 * LOFT[club]));
      int h = v * angleY(LOFT[club]) >> 10;
      vx = h * cos(aim) >> 2;
      vy = h * sin(aim) >> 2;
      vz = v * angleX(LOFT[club]) >> 2;
      // sideways pull per tick: forgiving clubs and a trained control straighten it
      int curve = swingAccuracy * 40 * (12 - clubStats[clubs[mode] * 3 + 1] - midlet.daysRested[2] / 2) / 12;
      curveX = -curve * sin(aim) >> 10;
      curveY = curve * cos(aim) >> 10;
      landingKeep = 60 - LOFT[club];
      }
    flightPhase = WAITING;
    }

  // world units from the ball in play to the cup
  public final int distanceToCup()
    {
    int dx = (holeX - ballX[mode]) >> 3;
    int dy = (holeY - ballY[mode]) >> 3;
    return GameView.sqrt(dx * dx + dy * dy) << 3;
    }

  // a full putt rolls twice the distance to the cup, from 5 to 40 yards, so half a swing reaches it
  public final int putterReach()
    {
    int d = distanceToCup() << 1;
    return d < 512 ? 512 : d > 4096 ? 4096 : d;
    }

  // what rolling on a terrain takes off the speed each tick (world units times 256)
  public final int rollDecel(int terrain)
    {
    switch (terrain)
      {
      case 8:
        return 4 * 256;
      case 1:
        return 12 * 256;
      default:
        return 40 * 256;
      }
    }

  public final boolean isBallMoving()
    {
    return flightPhase != STOPPED;
    }

  /**
   * One tick of flight or roll. The wind and the curve push the ball in the air; it lands, keeps
   * some of its speed by terrain and rolls until it stops, drops into the cup, or stops in sand,
   * water or out of bounds. The last dry point is kept as the drop point for water.
   */
  public final void moveBall()
    {
    int x0 = fx;
    int y0 = fy;
    if (flightPhase == FLYING)
      {
      int w = windLevels[mode << 1] * 256;
      int wa = windLevels[(mode << 1) + 1] * 450;
      vx += curveX + (w * cos(wa) >> 10);
      vy += curveY + (w * sin(wa) >> 10);
      vz -= GRAVITY;
      fx += vx;
      fy += vy;
      fz += vz;
      if (fz > 0)
        {
        keepDry(terrainAt(fx >> 8, fy >> 8));
        return;
        }
      fz = 0;
      int t = terrainAt(fx >> 8, fy >> 8);
      // a ball that lands in the cup stays there
      if (nearCup(fx, fy, 1 << 30)) return;
      // sand and the steeper clubs keep less of their speed; water and out of bounds end the shot
      int keep = t == 1 ? 80 : t == 8 ? 60 : t == 0 ? 30 : 0;
      keep = keep * landingKeep / 100;
      vx = vx * keep / 100;
      vy = vy * keep / 100;
      flightPhase = ROLLING;
      if (t == 2 || t == 3 || t == -2)
        {
        stopBall(t);
        return;
        }
      keepDry(t);
      return;
      }
    int t = terrainAt(fx >> 8, fy >> 8);
    int v = speed();
    int decel = rollDecel(t);
    if (v <= decel)
      {
      stopBall(t);
      return;
      }
    vx -= (int)((long)vx * decel / v);
    vy -= (int)((long)vy * decel / v);
    fx += vx;
    fy += vy;
    if (nearCup(x0, y0, 48 * 256)) return;
    t = terrainAt(fx >> 8, fy >> 8);
    if (t == 2 || t == 3 || t == -2)
      {
      stopBall(t);
      return;
      }
    keepDry(t);
    }

  // the ball's place follows the flight; over dry land (terrain t) it is also the drop point
  public final void keepDry(int t)
    {
    ballX[mode] = fx >> 8;
    ballY[mode] = fy >> 8;
    if (t != 3 && t != -2)
      {
      dropX[mode] = ballX[mode];
      dropY[mode] = ballY[mode];
      }
    }

  /**
   * Holes the ball when this tick's path passes within the cup's reach and the ball is no faster
   * than maxSpeed (world units times 256 per tick).
   */
  public final boolean nearCup(int x0, int y0, int maxSpeed)
    {
    int dx = (fx - x0) >> 8;
    int dy = (fy - y0) >> 8;
    int cx = holeX - (x0 >> 8);
    int cy = holeY - (y0 >> 8);
    long len2 = (long)dx * dx + (long)dy * dy;
    // the nearest point of the path to the cup, as a fraction of the path times 1024
    long k = len2 == 0 ? 0 : ((long)cx * dx + (long)cy * dy) * 1024 / len2;
    if (k < 0) k = 0;
    if (k > 1024) k = 1024;
    long ex = cx - dx * k / 1024;
    long ey = cy - dy * k / 1024;
    if (ex * ex + ey * ey > 28 * 28 || speed() > maxSpeed) return false;
    fx = holeX << 8;
    fy = holeY << 8;
    ballX[mode] = holeX;
    ballY[mode] = holeY;
    ballTerrain = 8;
    flightPhase = STOPPED;
    return true;
    }

  // the ball's speed over the ground (world units times 256 per tick)
  public final int speed()
    {
    return GameView.sqrt((vx >> 4) * (vx >> 4) + (vy >> 4) * (vy >> 4)) << 4;
    }

  // the ball comes to rest on terrain t; rough and sand give it a lie of some quality
  public final void stopBall(int t)
    {
    ballX[mode] = fx >> 8;
    ballY[mode] = fy >> 8;
    ballTerrain = t;
    lieQuality[mode] = (byte)(t == 0 ? 60 + random(41) : t == 2 ? 50 + random(51) : 100);
    flightPhase = STOPPED;
    }

  /**
   * The view and over it the balls, cup and flag, the golfer, the aim with the club's reach, and
   * above the view the hole, par, stroke, club, distance to the cup, lie and wind; the swing dial
   * in state 11.
   */
  public final void paintCourse(Graphics g)
    {
    if (viewImage == null || currentHole[mode] < 0) return;
    g.setClip(0, 0, 176, 183);
    g.drawImage(viewImage, 2, 53, Graphics.TOP | Graphics.LEFT);
    g.setClip(2, 53, 172, 128);
    // the cup and its flag
    int cx = screenX(holeX, holeY);
    int cy = screenY(holeX, holeY);
    g.setColor(0x000000);
    g.fillArc(cx - 2, cy - 1, 5, 3, 0, 360);
    g.drawLine(cx, cy, cx, cy - 14);
    g.setColor(0xE53935);
    g.fillTriangle(cx + 1, cy - 14, cx + 8, cy - 11, cx + 1, cy - 8);
    // the other player's ball, then the ball in play with its shadow when in the air
    if (mode == 3) paintBall(g, screenX(ballX[4], ballY[4]), screenY(ballX[4], ballY[4]), 0, 0xFFCDD2);
    int bx = screenX(ballX[mode], ballY[mode]);
    int by = screenY(ballX[mode], ballY[mode]);
    int z = (fz >> 8) * 4 / viewScale;
    paintBall(g, bx, by, z > 40 ? 40 : z, 0xFFFFFF);
    if (viewX == shotStartX[mode] && viewY == shotStartY[mode] || midlet.state == 10 || midlet.state == 11)
      {
      if (midlet.state == 10)
        {
        // the aim, as far as a full swing of the club reaches
        int reach = selectedClubs[mode] == 16 ? putterReach() : carry(selectedClubs[mode]);
        int tx = ballX[mode] + (reach * cos(aims[mode]) >> 10);
        int ty = ballY[mode] + (reach * sin(aims[mode]) >> 10);
        int sx = screenX(tx, ty);
        int sy = screenY(tx, ty);
        g.setColor(0xFFFFFF);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(bx, by, sx, sy);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawArc(sx - 3, sy - 3, 6, 6, 0, 360);
        }
      // the golfer: four frames side by side in each of three pictures
      Image f = midlet.frames[mode == 3 ? currentPlayer : 0][swingFrame >> 2];
      int fw = f.getWidth() >> 2;
      g.setClip(55, 178 - f.getHeight(), fw, f.getHeight());
      g.drawImage(f, 55 - (swingFrame & 3) * fw, 178 - f.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    g.setClip(0, 0, 176, 183);
    if (midlet.state == 11) g.drawImage(midlet.grid[0][0].image, 34, 98, Graphics.TOP | Graphics.LEFT);
    paintFacts(g);
    }

  public final void paintBall(Graphics g, int x, int y, int z, int colour)
    {
    if (z > 0)
      {
      g.setColor(0x224422);
      g.fillArc(x - 1, y - 1, 3, 3, 0, 360);
      }
    g.setColor(colour);
    g.fillArc(x - 2, y - 2 - z, 4, 4, 0, 360);
    }

  public final void paintFacts(Graphics g)
    {
    TextRenderer t = midlet.textRenderer;
    int hole = currentHole[mode];
    g.setColor(0x1B5E20);
    g.fillRect(0, 0, 176, 53);
    g.setColor(0xFFFFFF);
    t.drawString(g, midlet.insertValue(midlet.getText(41), "" + (hole + 1)) + "  " + midlet.getText(133) + " " + midlet.holePar[hole], 2, 2, Graphics.TOP | Graphics.LEFT);
    int stroke = midlet.scores[(mode + (mode == 3 ? currentPlayer : 0)) * 18 + hole] + 1;
    t.drawString(g, (mode == 3 ? "P" + (currentPlayer + 1) + " " : "") + midlet.insertValue(midlet.getText(42), "" + stroke), 174, 2, Graphics.TOP | Graphics.RIGHT);
    t.drawString(g, CLUB_NAMES[selectedClubs[mode]], 2, 18, Graphics.TOP | Graphics.LEFT);
    t.drawString(g, midlet.formatDistance(holeX - ballX[mode], holeY - ballY[mode], ballTerrain == 8), 174, 18, Graphics.TOP | Graphics.RIGHT);
    // the lie: a swatch of the terrain and its quality
    g.setColor(terrainColour(ballTerrain));
    g.fillRect(2, 36, 12, 12);
    g.setColor(0xFFFFFF);
    g.drawRect(2, 36, 12, 12);
    t.drawString(g, lieQuality[mode] + "%", 18, 35, Graphics.TOP | Graphics.LEFT);
    // the wind as an arrow on the view, its strength beside it, a cloud in bad weather
    int a = windLevels[(mode << 1) + 1] * 450 - viewAngle;
    int wx = sin(a) * 8 >> 10;
    int wy = -cos(a) * 8 >> 10;
    g.drawLine(150 - wx, 43 - wy, 150 + wx, 43 + wy);
    g.fillArc(148 + wx, 41 + wy, 5, 5, 0, 360);
    t.drawString(g, "" + windLevels[mode << 1], 174, 35, Graphics.TOP | Graphics.RIGHT);
    if (weatherLevels[mode] > 0)
      {
      g.setColor(0x9E9E9E);
      g.fillArc(110, 38, 18, 10, 0, 360);
      g.fillArc(118, 35, 14, 10, 0, 360);
      }
    }
  }
