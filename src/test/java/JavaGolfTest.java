import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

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
  static final int SELECT = -6;
  static final int BACK = -7;
  static final int FIRE = Canvas.KEY_NUM5;
  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static JavaGolfMIDlet midlet;
  static GameView view;

  @BeforeClass
  public static void start() throws Exception
    {
    Headless.main(new String[] {"--appclassloader", "system", "JavaGolfMIDlet"});
    midlet = (JavaGolfMIDlet)MIDletBridge.getCurrentMIDlet();
    midlet.timer.cancel();
    view = midlet.gameView;
    // loads the game's resources on the way
    toMainMenu();
    }

  static void tick(int n)
    {
    for (int i = 0; i < n; i++) midlet.gameTimerTask.run();
    }

  // holds a key for one tick, then lets the game settle
  static void press(int keyCode)
    {
    view.keyPressed(keyCode);
    tick(1);
    view.keyReleased(keyCode);
    tick(12);
    }

  static void press(int keyCode, int times)
    {
    for (int i = 0; i < times; i++) press(keyCode);
    }

  // answers each screen the way that leads back to the main menu
  static void toMainMenu()
    {
    for (int i = 0; i < 200 && midlet.state != 3; i++)
      {
      int s = midlet.state;
      if (s == 12) tick(1);
      else if (s == 13)
        {
        press(FIRE);
        break;
        }
      else if (s == 16) press(SELECT);
      else press(s <= 1 ? Canvas.KEY_NUM0 : s == 15 || s == 19 || s == 24 || s == 25 || s == 26 || s == 27 || s == 36 || s == 38 ? FIRE : BACK);
      }
    assertEquals(3, midlet.state);
    }

  // from the main menu: the wheel starts on Play, then Clubhouse, Options, Help, Quit
  static void mainMenu(int downs)
    {
    toMainMenu();
    tick(12);
    if (downs < 0) press(UP, -downs);
    else press(DOWN, downs);
    press(SELECT);
    }

  @Test
  public void startsOnTheMainMenu()
    {
    toMainMenu();
    // the main menu: heading, five entries and a hidden one, hint, money in slot 8
    assertEquals(73, midlet.layouts[0].length);
    assertEquals("$" + midlet.money, new String(midlet.grid[0][8].chars));
    }

  @Test
  public void optionsToggleUnitsAndMusicAndKeepThem() throws Exception
    {
    mainMenu(2);
    assertEquals(4, midlet.state);
    int units = midlet.options & 1;
    press(FIRE);
    assertEquals(1 - units, midlet.options & 1);
    press(DOWN, 2);
    press(FIRE);
    assertEquals(4, midlet.options & 4);
    press(BACK);
    // leaving for the main menu saves: the record's second byte is the options
    RecordStore store = RecordStore.openRecordStore("GolfClub", false);
    byte record[] = store.getRecord(1);
    store.closeRecordStore();
    assertEquals(midlet.options, record[1]);
    mainMenu(2);
    press(DOWN, 2);
    press(FIRE);
    press(UP, 2);
    press(FIRE);
    assertEquals(units, midlet.options & 5);
    }

  @Test
  public void resetProgressAsksThenClears()
    {
    mainMenu(2);
    midlet.money = 500;
    press(DOWN);
    press(FIRE);
    assertEquals(18, midlet.state);
    press(BACK);
    assertEquals(4, midlet.state);
    assertEquals(500, midlet.money);
    press(DOWN);
    press(FIRE);
    press(SELECT);
    assertEquals(3, midlet.state);
    assertEquals(0, midlet.money);
    }

  @Test
  public void helpPagesGoForwardAndBack()
    {
    mainMenu(-2);
    assertEquals(28, midlet.state);
    press(SELECT);
    assertEquals(43, midlet.state);
    press(SELECT);
    assertEquals(44, midlet.state);
    assertEquals("The course", new String(midlet.grid[0][0].chars));
    press(BACK);
    assertEquals(43, midlet.state);
    press(BACK);
    assertEquals(3, midlet.state);
    }

  @Test
  public void quitAsksFirst()
    {
    mainMenu(-1);
    assertEquals(29, midlet.state);
    press(BACK);
    assertEquals(3, midlet.state);
    }

  @Test
  public void recordPagesStepLeftAndRight()
    {
    mainMenu(1);
    press(SELECT);
    assertEquals(21, midlet.state);
    press(RIGHT);
    assertEquals(256, midlet.layouts[0][22]);
    assertTrue(new String(midlet.grid[0][8].chars).startsWith("Holes played"));
    press(LEFT, 2);
    assertEquals(6 * 256, midlet.layouts[0][22]);
    }

  @Test
  public void shopBuysOnlyWithTheMoneyAndEquipsWhatIsOwned()
    {
    mainMenu(1);
    midlet.money = 30;
    midlet.ballsOwned = 1;
    midlet.currentBall = 0;
    press(DOWN);
    press(SELECT);
    assertEquals(30, midlet.state);
    press(SELECT);
    assertEquals(31, midlet.state);
    press(RIGHT);
    press(SELECT);
    // ball 1 costs 50
    assertEquals(30, midlet.money);
    assertEquals(0, midlet.currentBall);
    midlet.money = 80;
    press(SELECT);
    assertEquals(30, midlet.money);
    assertEquals(1, midlet.currentBall);
    assertEquals(3, midlet.ballsOwned);
    press(LEFT);
    press(SELECT);
    assertEquals(0, midlet.currentBall);
    assertEquals(30, midlet.money);
    assertEquals("In use", new String(midlet.grid[0][12].chars));
    }

  @Test
  public void holeGuidesCost25()
    {
    mainMenu(1);
    midlet.money = 40;
    midlet.upgradesOwned = 0;
    press(DOWN);
    press(SELECT);
    press(UP);
    press(SELECT);
    assertEquals(33, midlet.state);
    press(RIGHT);
    press(SELECT);
    assertEquals(2, midlet.upgradesOwned);
    assertEquals(15, midlet.money);
    press(RIGHT);
    press(SELECT);
    assertEquals(2, midlet.upgradesOwned);
    }

  @Test
  public void opponentsAreSilhouettesUntilMet()
    {
    mainMenu(1);
    midlet.caddiesPlayed = 0;
    press(UP);
    press(SELECT);
    assertEquals(34, midlet.state);
    // caddie 0 brings Albert; Bella is met only at caddie 1
    assertEquals("Albert", new String(midlet.grid[0][1].chars));
    assertTrue(midlet.grid[0][22].image == midlet.icons[4]);
    press(RIGHT);
    assertEquals("???", new String(midlet.grid[0][2].chars));
    assertTrue(midlet.grid[0][22].image == midlet.silhouettes[1]);
    }

  // from the main menu: play, a mode, then for stroke play and two players the holes menu
  static void playMode(int mode)
    {
    mainMenu(0);
    press(DOWN, mode);
    press(SELECT);
    }

  @Test
  public void holeGridTogglesHolesAndStartsACustomRound()
    {
    view.currentHole[0] = -1;
    playMode(0);
    assertEquals(7, midlet.state);
    press(UP);
    press(SELECT);
    assertEquals(8, midlet.state);
    // every hole starts chosen; fire takes hole 1 out, then select plays from hole 2
    press(FIRE);
    assertEquals(262142, ((midlet.layouts[0][30] & 65535) << 16) + (midlet.layouts[0][31] & 65535));
    press(SELECT);
    tick(5);
    assertEquals(10, midlet.state);
    assertEquals(0, midlet.holes[0]);
    assertEquals(1, view.currentHole[0]);
    }
  
  @Test
  public void everyHoleSetsUpOnItsTeeWithItsPar()
    {
    view.mode = 0;
    for (int h = 0; h < 18; h++)
      {
      view.currentHole[0] = (byte)h;
      view.setupHole(true);
      assertEquals(midlet.holeData[h * 4], view.ballX[0]);
      assertEquals(midlet.holeData[h * 4 + 1], view.ballY[0]);
      assertEquals(1, view.ballTerrain);
      // par 3 up to 250 yards, par 5 from 450
      int yards = view.distanceToCup() * 10 / 1024;
      int par = midlet.holePar[h];
      assertTrue("hole " + (h + 1), par == 3 ? yards < 250 : par == 4 ? yards >= 250 && yards < 470 : yards >= 450);
      }
    }

  static int terrain(int hole, int x, int y)
    {
    view.mode = 0;
    view.currentHole[0] = (byte)hole;
    return view.terrainAt(x, y);
    }

  @Test
  public void terrainAnswersEachCode()
    {
    assertEquals(-2, terrain(0, 20000, 2000));
    assertEquals(0, terrain(0, 20000, 4500));
    assertEquals(1, terrain(0, 20000, 8192));
    assertEquals(2, terrain(0, 26112, 10368));
    assertEquals(3, terrain(8, 12000, 8192));
    assertEquals(8, terrain(0, 40960, 8192));
    }

  @Test
  public void challengeStartsLieOnTheirTerrain()
    {
    int fixed[][] = {{3, 47872, 6656}, {4, 52224, 10752}, {5, 39168, 7424}, {6, 35840, 2048}, {7, 30976, 11520},
      {10, 46592, 11776}, {11, 19968, 8960}, {13, 43776, 15104}, {16, 13312, 15104}};
    int want[] = {0, 0, 2, 0, 0, 0, 2, 8, 1};
    for (int i = 0; i < fixed.length; i++)
      {
      int hole = midlet.courseTable[fixed[i][0]];
      assertEquals("type " + fixed[i][0], want[i], terrain(hole, fixed[i][1], fixed[i][2]));
      view.setupHole(true);
      view.ballX[0] = fixed[i][1];
      view.ballY[0] = fixed[i][2];
      // within a nine iron of the cup, except the fade from the rough (6) and the long second shot
      if (fixed[i][0] != 6 && fixed[i][0] != 16) assertTrue("type " + fixed[i][0], view.distanceToCup() < view.carry(13));
      }
    // type 6 reaches fairway on the way to the green; 16 is on hole 8's fairway
    assertEquals(1, terrain(midlet.courseTable[6], 38400, 5120));
    assertEquals(7, midlet.courseTable[16]);
    // the putts of types 8, 12 and 15 start on the green
    int near[][] = {{8, 660, 784}, {12, -779, 914}, {15, 1767, 645}};
    for (int i = 0; i < 3; i++)
      {
      int h = midlet.courseTable[near[i][0]];
      assertEquals(8, terrain(h, midlet.holeData[h * 4 + 2] + near[i][1], midlet.holeData[h * 4 + 3] + near[i][2]));
      }
    }
  
  /**
   * Plays one shot on a hole of stroke play from (x, y) aimed at the cup turned by turn tenths of
   * a degree, with no wind unless given, and returns where the ball stopped.
   */
  static int[] shoot(int hole, int x, int y, int club, int power, int accuracy, int wind, int windDirection, int turn)
    {
    view.mode = 0;
    view.currentHole[0] = (byte)hole;
    view.setupHole(true);
    view.weatherLevels[0] = 0;
    view.windLevels[0] = (byte)wind;
    view.windLevels[1] = (byte)windDirection;
    view.ballX[0] = x;
    view.ballY[0] = y;
    view.centerView();
    view.aims[0] = (short)(view.aims[0] + turn);
    view.selectedClubs[0] = (byte)club;
    view.swingPower = power;
    view.swingAccuracy = accuracy;
    view.startShot();
    view.flightPhase = club == 16 ? GameView.ROLLING : GameView.FLYING;
    while (view.isBallMoving()) view.moveBall();
    return new int[] {view.ballX[0], view.ballY[0], view.ballTerrain};
    }

  @Test
  public void fullerSwingsAndLongerClubsGoFurther()
    {
    int last = Integer.MAX_VALUE;
    for (int club = 0; club <= 15; club += 5)
      {
      int full = shoot(14, 2048, 8192, club, 256, 0, 0, 0, 0)[0];
      int weak = shoot(14, 2048, 8192, club, 160, 0, 0, 0, 0)[0];
      assertTrue("club " + club, full > weak && weak > 2048);
      assertTrue("club " + club, full < last);
      last = full;
      }
    }

  @Test
  public void mistimedSwingsCurveAndWindPushes()
    {
    // along hole 15 (x grows), a slice (late, positive) ends right of the line (larger y)
    int straight = shoot(14, 2048, 8192, 0, 256, 0, 0, 0, 0)[1];
    assertEquals(8192, straight, 40);
    assertTrue(shoot(14, 2048, 8192, 0, 256, 40, 0, 0, 0)[1] > straight + 500);
    assertTrue(shoot(14, 2048, 8192, 0, 256, -40, 0, 0, 0)[1] < straight - 500);
    // wind from direction 2 (90 degrees) blows towards larger y
    assertTrue(shoot(14, 2048, 8192, 0, 256, 0, 5, 2, 0)[1] > straight + 500);
    }

  @Test
  public void puttAtTheCupIsHoledExactlyOnIt()
    {
    int ball[] = shoot(12, 18432 - 600, 8192 + 300, 16, 128, 0, 0, 0, 0);
    assertEquals(18432, ball[0]);
    assertEquals(8192, ball[1]);
    assertEquals(8, ball[2]);
    // a putt far off line rolls past
    ball = shoot(12, 18432 - 600, 8192 + 300, 16, 128, 0, 0, 0, 300);
    assertFalse(ball[0] == 18432 && ball[1] == 8192);
    }

  @Test
  public void waterStopsTheBallWithADryDrop()
    {
    // hole 9 carries over water from the tee; a weak wedge lands in it
    int ball[] = shoot(8, 2048, 8192, 15, 256, 0, 0, 0, 0);
    assertEquals(3, ball[2]);
    int drop = view.terrainAt(view.dropX[0], view.dropY[0]);
    assertTrue(drop != 3 && drop != -2);
    assertTrue(view.dropX[0] < 8192);
    }

  @Test
  public void beyondTheBoundsGivesMinusTwo()
    {
    // the driver aimed straight across hole 1
    assertEquals(-2, shoot(0, 2048, 8192, 0, 256, 0, 0, 0, 900)[2]);
    }
  
  static void hold(int keyCode)
    {
    view.keyPressed(keyCode);
    tick(1);
    view.keyReleased(keyCode);
    }

  /**
   * A swing by the keys: fire for the dial, fire to start the power, fire after powerTicks to set
   * it, and fire as the needle comes back through the centre.
   */
  static void swing(int powerTicks)
    {
    press(FIRE);
    hold(FIRE);
    tick(powerTicks);
    hold(FIRE);
    int power = view.swingPower;
    int step = power > 256 ? (power >> 1) - 104 : (power >> 5) + 16;
    tick((power + step - 1) / step - 1);
    hold(FIRE);
    for (int i = 0; i < 400 && midlet.state == 12; i++) tick(1);
    }

  // plays each shot with the club the game picks and the power that carries to the cup, no wind
  static void playShot()
    {
    view.windLevels[view.mode << 1] = 0;
    int club = view.selectedClubs[view.mode];
    int reach = club == 16 ? view.putterReach() : view.carry(club);
    int power = view.distanceToCup() * 256 / reach;
    swing(power > 256 ? 21 : power / 12 + 1);
    }

  // plays on until the round-end screen (27), answering each screen as a player would
  static void playToTheEnd()
    {
    for (int i = 0; i < 1000 && midlet.state != 27; i++)
      {
      if (midlet.state == 10) playShot();
      else if (midlet.state == 16) press(SELECT);
      else if (midlet.state == 19 || midlet.state == 26) press(FIRE);
      else if (midlet.state == 15 || midlet.state == 24 || midlet.state == 25) press(FIRE);
      else tick(1);
      }
    }

  // a round of one hole, chosen on the hole grid (every hole starts chosen)
  static void startRoundOfOneHole(int mode, int hole)
    {
    view.currentHole[mode] = -1;
    playMode(mode);
    press(UP);
    press(SELECT);
    for (int i = 0; i < 18; i++)
      {
      if (i != hole) press(FIRE);
      press(RIGHT);
      }
    press(SELECT);
    tick(3);
    }

  @Test
  public void aStrokePlayRoundPaysItsBonus()
    {
    midlet.record = 999;
    startRoundOfOneHole(0, 12);
    assertEquals(10, midlet.state);
    assertEquals(12, view.currentHole[0]);
    int money = midlet.money;
    playToTheEnd();
    assertEquals(-1, view.currentHole[0]);
    assertTrue(midlet.scores[12] > 0);
    assertEquals(money + midlet.bonus, midlet.money);
    // a record needs all 18 holes
    assertEquals(999, midlet.record);
    }

  @Test
  public void leavingMidRoundResumesTheSameBall()
    {
    view.currentHole[0] = -1;
    playMode(0);
    press(SELECT);
    tick(3);
    playShot();
    press(FIRE);
    while (midlet.state != 10) press(FIRE);
    int x = view.ballX[0];
    int y = view.ballY[0];
    press(BACK);
    assertEquals(13, midlet.state);
    // the pause menu's first entry leaves for the main menu
    press(FIRE);
    assertEquals(3, midlet.state);
    playMode(0);
    assertEquals(22, midlet.state);
    press(FIRE);
    tick(10);
    press(FIRE);
    assertEquals(10, midlet.state);
    assertEquals(x, view.ballX[0]);
    assertEquals(y, view.ballY[0]);
    assertEquals(1, midlet.scores[view.currentHole[0]]);
    }
  
  /**
   * Judges a caddie match over holes 1..n with the player's and one opponent's (Albert's) hole
   * scores, 0 for holes not played yet.
   */
  static boolean[] caddie(int caddie, int player[], int opponent[])
    {
    view.mode = 1;
    midlet.currentCaddie = (byte)caddie;
    for (int i = 0; i < 18; i++)
      {
      midlet.holes[18 + i] = (byte)(i < player.length ? 1 : 0);
      midlet.scores[18 + i] = (short)(i < player.length ? player[i] : 0);
      for (int j = 0; j < 8; j++) midlet.scores[(5 + j) * 18 + i] = (short)(j == 0 && i < player.length ? opponent[i] : 0);
      }
    midlet.roundWon = false;
    midlet.roundLost = false;
    midlet.checkHoleResult();
    return new boolean[] {midlet.roundWon, midlet.roundLost};
    }

  static void assertResult(boolean won, boolean lost, boolean result[])
    {
    assertEquals("won", won, result[0]);
    assertEquals("lost", lost, result[1]);
    }

  @Test
  public void caddieRulesJudgeTheMatch()
    {
    // pars of holes 1..4 are 4 4 3 5 (16)
    // match play (0, 5, 7, 9): won once the lead beats the holes left, lost once the deficit meets them
    assertResult(true, false, caddie(0, new int[] {3, 3, 2, 0}, new int[] {4, 4, 3, 0}));
    assertResult(false, false, caddie(5, new int[] {3, 3, 0, 0}, new int[] {4, 4, 0, 0}));
    assertResult(false, true, caddie(7, new int[] {5, 5, 0, 0}, new int[] {4, 4, 0, 0}));
    // 1: under par and below every opponent; lost early once par is out of reach
    assertResult(true, false, caddie(1, new int[] {4, 4, 3, 4}, new int[] {4, 4, 3, 5}));
    assertResult(false, true, caddie(1, new int[] {4, 4, 3, 5}, new int[] {5, 5, 4, 6}));
    assertResult(false, true, caddie(1, new int[] {9, 9, 0, 0}, new int[] {4, 4, 0, 0}));
    // 2: below every opponent at the end
    assertResult(true, false, caddie(2, new int[] {5, 5, 4, 6}, new int[] {5, 5, 4, 7}));
    assertResult(false, true, caddie(2, new int[] {5, 5, 4, 6}, new int[] {5, 5, 4, 6}));
    // 3 and 10: two and four under par
    assertResult(false, true, caddie(3, new int[] {4, 4, 3, 4}, new int[] {6, 6, 6, 6}));
    assertResult(true, false, caddie(3, new int[] {3, 4, 3, 4}, new int[] {6, 6, 6, 6}));
    assertResult(true, false, caddie(10, new int[] {3, 3, 2, 4}, new int[] {6, 6, 6, 6}));
    // 6 and 8: beat every opponent by two and by three strokes
    assertResult(false, true, caddie(6, new int[] {4, 4, 3, 5}, new int[] {4, 4, 4, 5}));
    assertResult(true, false, caddie(6, new int[] {4, 4, 3, 5}, new int[] {4, 4, 4, 6}));
    assertResult(false, true, caddie(8, new int[] {4, 4, 3, 5}, new int[] {4, 4, 4, 6}));
    assertResult(true, false, caddie(8, new int[] {4, 4, 3, 5}, new int[] {4, 5, 4, 6}));
    }

  /**
   * Judges a challenge of a type (challenge n is type n) with the ball ended at (x, y) on a
   * terrain after a shot from (sx, sy), with the lie, power and accuracy of that shot.
   */
  static boolean[] challenge(int type, int sx, int sy, int x, int y, int terrain, int lie, int power, int accuracy, int strokes)
    {
    view.mode = 2;
    midlet.currentCourse = (byte)type;
    midlet.challengeStage = 0;
    view.currentHole[2] = midlet.courseTable[type];
    view.setupHole(false);
    view.shotStartX[2] = sx;
    view.shotStartY[2] = sy;
    view.ballX[2] = x == -1 ? view.holeX : x;
    view.ballY[2] = y == -1 ? view.holeY : y;
    view.ballTerrain = terrain;
    view.shotLies[2] = (byte)lie;
    view.swingPower = power;
    view.swingAccuracy = accuracy;
    midlet.scores[36 + view.currentHole[2]] = (short)strokes;
    midlet.roundWon = false;
    midlet.roundLost = false;
    midlet.checkHoleResult();
    return new boolean[] {midlet.roundWon, midlet.roundLost};
    }

  @Test
  public void challengeRulesJudgeTheShot()
    {
    // one-shot types win as soon as the shot passes their rule
    // distance: 220 yards in play (0)
    assertResult(true, false, challenge(0, 2048, 8192, 2048 + 22600, 8192, 1, 0, 256, 0, 1));
    assertResult(false, true, challenge(0, 2048, 8192, 2048 + 22000, 8192, 1, 0, 256, 0, 1));
    assertResult(false, true, challenge(0, 2048, 8192, 2048 + 25000, 8192, -2, 0, 256, 0, 1));
    // on the green (1, 7)
    assertResult(true, false, challenge(1, 0, 0, 17000, 8192, 8, 0, 200, 0, 1));
    assertResult(false, true, challenge(1, 0, 0, 15000, 8192, 2, 0, 200, 0, 1));
    // a centred full swing (2)
    assertResult(true, false, challenge(2, 0, 0, 30000, 8192, 1, 0, 256, 3, 1));
    assertResult(false, true, challenge(2, 0, 0, 30000, 8192, 1, 0, 256, 10, 1));
    // lie: from the rough (3), the sand (5: within 3 yards, 11: holed)
    assertResult(true, false, challenge(3, 0, 0, 51000, 8192, 8, 1, 200, 0, 1));
    assertResult(false, true, challenge(3, 0, 0, 51000, 8192, 8, 0, 200, 0, 1));
    assertResult(true, false, challenge(5, 0, 0, 41984 - 250, 8192, 8, 2, 100, 0, 1));
    assertResult(false, true, challenge(5, 0, 0, 41984 - 400, 8192, 8, 2, 100, 0, 1));
    assertResult(true, false, challenge(11, 0, 0, -1, -1, 8, 2, 100, 0, 1));
    // swing: a draw (4) and a fade (6)
    assertResult(true, false, challenge(4, 0, 0, 51000, 8192, 8, 0, 200, -10, 1));
    assertResult(false, true, challenge(4, 0, 0, 51000, 8192, 8, 0, 200, 10, 1));
    assertResult(true, false, challenge(6, 0, 0, 37888, 6656, 1, 1, 200, 10, 1));
    assertResult(false, true, challenge(6, 0, 0, 37888, 6656, 1, 1, 200, -10, 1));
    // near the pin (13, distances 5/2 of world units) and holed (12)
    assertResult(true, false, challenge(13, 0, 0, 45056 + 80, 14336, 8, 0, 50, 0, 1));
    assertResult(false, true, challenge(13, 0, 0, 45056 + 150, 14336, 8, 0, 50, 0, 1));
    assertResult(false, true, challenge(12, 0, 0, 18432 + 50, 8192, 8, 0, 50, 0, 1));
    // strokes (14, 16, 17, 18): holed within the count wins, reaching it unholed loses
    assertResult(true, false, challenge(14, 0, 0, -1, -1, 8, 0, 50, 0, 2));
    assertResult(false, true, challenge(14, 0, 0, 18000, 8192, 8, 0, 50, 0, 2));
    assertResult(false, false, challenge(17, 0, 0, 30000, 8192, 1, 0, 50, 0, 3));
    assertResult(false, true, challenge(17, 0, 0, 30000, 8192, 1, 0, 50, 0, 4));
    assertResult(true, false, challenge(18, 0, 0, -1, -1, 8, 0, 50, 0, 3));
    }

  @Test
  public void multiStageChallengesWinOnTheLastStage()
    {
    // type 8: three putts; a holed one sets up the next from the same spot
    assertResult(false, false, challenge(8, 0, 0, -1, -1, 8, 0, 50, 0, 1));
    assertEquals(1, midlet.challengeStage);
    assertEquals(view.holeX + 660, view.ballX[2]);
    midlet.challengeStage = 2;
    view.ballX[2] = view.holeX;
    view.ballY[2] = view.holeY;
    midlet.checkHoleResult();
    assertTrue(midlet.roundWon);
    // type 19: holes 1, 3 and 11 in a row
    assertResult(false, false, challenge(19, 0, 0, -1, -1, 8, 0, 50, 0, 4));
    assertEquals(2, view.currentHole[2]);
    assertResult(false, true, challenge(19, 0, 0, 30000, 8192, 1, 0, 50, 0, 4));
    midlet.setState(3);
    tick(12);
    }

  @Test
  public void opponentsScoreBetweenTheirBestAndWorst()
    {
    view.mode = 1;
    midlet.caddiesPlayed = 11;
    midlet.currentCaddie = 11;
    view.currentHole[1] = 3;
    for (int n = 0; n < 40; n++)
      {
      view.ballX[1] = view.holeX;
      view.ballY[1] = view.holeY;
      midlet.setState(15);
      // caddie 12 brings opponents 4..7; hole 4 is a par 5
      for (int x = 4; x < 8; x++)
        {
        int score = midlet.scores[(5 + x) * 18 + 3];
        int b[] = new int[4];
        for (int k = 0; k < 4; k++) b[k] = midlet.bonusTable[x * 4 + k];
        assertTrue(score >= (4 * 256 - b[1] * 8 - b[0] * 6 - b[3] * 4 - b[2] * 2) >> 8);
        assertTrue(score <= (5 * 512 - b[1] * 15 - b[0] * 12 - b[3] * 9 - b[2] * 6) >> 8);
        }
      }
    midlet.caddiesPlayed = 0;
    midlet.setState(3);
    tick(12);
    }

  @Test
  public void twoPlayersTakeTurnsByDistance()
    {
    view.mode = 3;
    view.currentPlayer = 0;
    view.currentHole[3] = 0;
    view.setupHole(true);
    // P1's ball (slot 3) nearer the cup than P2's (slot 4): P2 plays next, and the balls swap
    view.ballX[3] = view.holeX - 3000;
    view.ballX[4] = view.holeX - 9000;
    midlet.setState(15);
    tick(14);
    hold(FIRE);
    tick(2);
    assertEquals(1, view.currentPlayer);
    assertEquals(view.holeX - 9000, view.ballX[3]);
    assertEquals(24, midlet.state);
    press(FIRE);
    assertEquals(10, midlet.state);
    // now P2's ball is the farther no longer: P1 plays
    view.ballX[3] = view.holeX - 1000;
    midlet.setState(15);
    tick(14);
    hold(FIRE);
    tick(2);
    assertEquals(0, view.currentPlayer);
    view.currentHole[3] = -1;
    toMainMenu();
    }
  
  @Test
  public void aWonCaddieMatchPaysPrizeAndRestDaysAndOpensTheNext()
    {
    view.rnd = new java.util.Random(7);
    view.currentHole[1] = -1;
    midlet.caddiesPlayed = 0;
    midlet.daysRestedRemaining = 0;
    for (int i = 0; i < 4; i++) midlet.daysRested[i] = 0;
    playMode(1);
    assertEquals(35, midlet.state);
    press(FIRE);
    assertEquals(37, midlet.state);
    assertEquals("Opponents: Albert", new String(midlet.grid[0][2].chars));
    int money = midlet.money;
    press(FIRE);
    tick(3);
    assertEquals(10, midlet.state);
    playToTheEnd();
    assertTrue(midlet.roundWon);
    assertEquals(money + 100, midlet.money);
    assertEquals(1, midlet.caddiesPlayed);
    assertEquals(1, midlet.matchesPlayed[0]);
    // the main menu waits behind the rest days: one day goes on power
    press(FIRE);
    assertEquals(39, midlet.state);
    press(SELECT);
    assertEquals(1, midlet.daysRested[0]);
    assertEquals(0, midlet.daysRestedRemaining);
    press(SELECT);
    assertEquals(3, midlet.state);
    }

  @Test
  public void aWonChallengePaysItsPrizeAndOpensTheNext()
    {
    view.currentHole[2] = -1;
    midlet.coursesPlayed = 0;
    playMode(2);
    assertEquals(35, midlet.state);
    press(FIRE);
    assertEquals(37, midlet.state);
    int money = midlet.money;
    press(FIRE);
    tick(3);
    assertEquals(10, midlet.state);
    // challenge 1: a drive of 220 yards that stays in play
    view.windLevels[4] = 0;
    swing(21);
    press(FIRE);
    assertEquals(27, midlet.state);
    assertTrue(midlet.roundWon);
    assertEquals(money + 50, midlet.money);
    assertEquals(1, midlet.coursesPlayed);
    }

  @Test
  public void twoPlayersPlayARoundToAMargin()
    {
    startRoundOfOneHole(3, 12);
    assertEquals(24, midlet.state);
    playToTheEnd();
    assertTrue(midlet.scores[54 + 12] > 0 && midlet.scores[72 + 12] > 0);
    int margin = midlet.scores[72 + 12] - midlet.scores[54 + 12];
    String result = new String(midlet.grid[0][1].chars);
    assertEquals(margin == 0 ? "All square" : "P" + (margin > 0 ? 1 : 2) + (margin * margin == 1 ? " wins by one" : " wins by " + (margin > 0 ? margin : -margin)), result);
    }
  }
