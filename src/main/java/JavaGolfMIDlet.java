/*
 * Runs a golf game as a numbered state machine: setState builds each screen's menu layout from
 * tables in three resource blobs, updateFrame advances the current state by one tick from key
 * flags, and paintGame draws the course, the swing gauge or the menus for that state. Menus are
 * short arrays of groups and items; layoutMenu sizes a pending layout into panel row 1, updateMenu
 * slides it in and swaps it with row 0, and paintMenuItems draws both rows during the slide.
 * Progress, statistics and each unfinished round are written to record 1 of a record store as
 * fixed-width little-endian fields by savePersistedStuff, and loadAssets reads them back in the
 * same order. The busy, drawing and transition flags keep an update and a paint from running over
 * each other, and the constructor must load the first texts, build GameView and enter state 0
 * before it starts the 100 ms timer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class JavaGolfMIDlet
  extends MIDlet
  {
  /**
   * Null when the music resource could not be created or prefetched; resumeMusic then returns at
   * once, so the game runs silent.
   */
  public Player player;
  /**
   * Created in the constructor before setState(0), which already reads its mode and press flags;
   * resetPersistedStuff, the save code and most states also read and write its arrays directly.
   */
  public final GameView gameView;
  /**
   * Scheduled on timer every 100 ms from the constructor; only destroyApp stops it, by cancelling
   * the timer.
   */
  public GameTimerTask gameTimerTask;
  public Timer timer;
  public Display display;
  /**
   * Supplies the character and string widths that layoutText wraps with and that the player list
   * in setState measures names with; built from the small proportional system font.
   */
  public TextRenderer textRenderer;
  /**
   * Starts true, so paintGame and updateFrame return at once until startApp clears it; pauseApp
   * sets it again.
   */
  public boolean paused = true;
  /**
   * Set whenever a persisted value changes; setState saves when it next enters state 3, 5 or 30,
   * and savePersistedStuff clears it.
   */
  public boolean saveNeeded;
  /**
   * Set by pauseApp when the app was paused in state 10, 11 or 12; on their next tick states 10
   * and 11 open pause menu 13 and state 12 opens 42, which can return to the shot in flight.
   */
  public boolean pausedInPlay;
  /**
   * Twelve key flags set outside this class. Here 5 confirms, 2 and 8 move up and down, 4 and 6
   * move left and right, and 11 leaves the swing before it starts; setState and clearKeys clear
   * them all.
   */
  public boolean keys[];
  /**
   * The state before the latest setState call; some screens branch on it, such as 14, 36 and 38
   * going back to the shot in flight when it was 42, and 23 returning to the screen it was opened
   * from.
   */
  public byte previousState;
  /**
   * -1 until the constructor's setState(0). Some paths assign it directly instead of calling
   * setState, which keeps stateTime, the keys and the shown layout as they are.
   */
  public byte state = -1;
  /**
   * Three resource blobs forming one address space: 0 to 23432 in chunk 0, 23433 to 33934 in chunk
   * 1 and 33935 up in chunk 2, mapped the same way by loadImage, loadRecolouredImage and
   * readBytes. State 1 releases chunk 0, so every read after that must use addresses from 23433
   * up.
   */
  public byte romChunks[][];
  /**
   * Text bytes packed end to end, one byte per character, so only the low 8 bits of each character
   * are kept.
   */
  public byte strings[];
  /**
   * Text i occupies strings from offsets[i] up to but not including offsets[i + 1], so 276 entries
   * bound texts 0 to 274.
   */
  public short stringsOffsets[];
  /**
   * 72 ints read big-endian from address 22412 by loadAssets.
   */
  public int holeData[];
  /**
   * Par of each of the 18 holes; score minus par gives every over-par value, reward and challenge
   * limit in this class.
   */
  public byte holePar[];
  /**
   * Four signed bytes per opponent for eight opponents; state 15 weights the four values into
   * simulated hole scores and state 34 shows each as a power bar of value + 1 pips.
   */
  public byte bonusTable[];
  /**
   * Variable-length entries, one per caddie: a count k, k opponent numbers, a hole count n, then n
   * hole numbers counted from 1. Every walk over it advances z by 2 + k + n to reach the next
   * entry, so entries can only be reached in order.
   */
  public byte caddieTable[];
  /**
   * Indexed first at 100 + course to get a challenge type t; t then selects the hole (column t),
   * weather (20 + t), two wind levels (40 + t and 60 + t) and the stage count (80 + t), and 177 +
   * t is the course icon.
   */
  public byte courseTable[];
  /**
   * Copy of daysRested taken on entering state 39, used by the back key there.
   */
  public byte daysRestedOnEntry[] = new byte[4];
  /**
   * frames[g][0] is drawn as a strip four frames wide for golfer g; state 11 shows only its first
   * quarter.
   */
  public Image frames[][] = new Image[2][];
  /**
   * Drawn at four offsets through 7×7 clips, one per corner of each menu box, so each clip shows a
   * different quarter of the image.
   */
  public Image cornerImage;
  /**
   * createPowerBar draws it twice per slot: its left columns for a filled pip, and its columns
   * from 10 on, through a clip inset by one pixel, for an empty one.
   */
  public Image pipImage;
  public Image digitsImage;
  /**
   * Tiled over the whole screen behind every menu state that paintGame's default case draws.
   */
  public Image background;
  /**
   * (address, length) pairs of the twelve icons and badges; a zero icon length marks an index with
   * neither.
   */
  public int iconLocations[];
  public int badgeLocations[];
  public Image icons[];
  public Image badges[];
  public Image silhouettes[];
  /**
   * Two rows of 32 panels. Row 1 is where setState and layoutMenu build the next screen and row 0
   * holds what is shown; updateMenu swaps the two rows when a slide ends, so a panel object moves
   * between rows over time.
   */
  public PanelRenderer grid[][];
  /**
   * layouts[0] is the shown menu table and layouts[1] the pending one. layoutMenu writes sizes
   * back into the table, and updateMenu writes scroll values into it, so both must be arrays the
   * caller owns.
   */
  public short layouts[][];
  /**
   * Slide progress in 256ths of the 176-pixel screen width. layoutMenu sets 48 to slide a new
   * layout in from the right, back navigation sets -48 to slide the other way, and 256 makes the
   * next updateMenu swap layouts at once with no slide.
   */
  public int scrolling;
  /**
   * 0 while state 15 is showing a pending reward, 1 once it shows the shot or hole result; the
   * select handler in updateFrame re-enters 15 while it is 0.
   */
  public int resultShown;
  /**
   * 0 waits for the first press, 1 raises the power, 2 runs the accuracy needle and then ends the
   * swing; setState(11) resets it and paintGame draws one needle per phase passed.
   */
  public int swingPhase;
  /**
   * Pending rewards raised by the shot code of state 12 in mode 0; state 15 shows and clears them
   * one per visit, adding each one's value from the table at 26297 to bonus.
   */
  public boolean achievements[] = new boolean[17];
  /**
   * Ticks since the state was entered, counted by updateFrame before it runs the state; entering 9
   * or 20 does not reset it.
   */
  public int stateTime;
  /**
   * busy is held by updateFrame and drawing by paintGame, and each waits while the other is set.
   * transition marks a state change in this tick: updateFrame skips its wait and the generic menu
   * step, and the rebuilding screens redo their layout.
   */
  public boolean busy;
  public boolean drawing;
  public boolean transition;
  public String locale = "en";
  /**
   * Bit 0 switches units in formatDistance and picks the second choice of '{a|b}' texts in
   * layoutText; bit 2 turns the music off.
   */
  public byte options;
  public byte currentClub;
  public byte currentBall;
  /**
   * Points still to spend; while nonzero, setState turns every entry to a state from 3 up, other
   * than 26 and 27, into state 39.
   */
  public byte daysRestedRemaining;
  public int money;
  public int winnings;
  public int bonus;
  /**
   * Best full 18-hole total in modes 0 and 1; resetPersistedStuff sets 999.
   */
  public int record;
  /**
   * Counted once per hole finished in modes 0 and 1, in setState(15), not once per round.
   */
  public int rounds;
  public int birdies;
  public int eagles;
  public int albatrosses;
  public int holesInOne;
  /**
   * Both longest values are stored as distance × 2 / 5, not in raw distance units, and shown again
   * through formatDistance.
   */
  public int longestShot;
  public int longestPutt;
  /**
   * Bit sets: bit i set means club i, ball i or the upgrade of hole i is owned.
   * resetPersistedStuff sets bit 0 of the first two, so club 0 and ball 0 start owned.
   */
  public int clubsOwned;
  public int ballsOwned;
  public int upgradesOwned;
  /**
   * Courses and caddies beaten so far; each count unlocks the next one, and a prize is paid only
   * when the one beaten equals this count.
   */
  public byte coursesPlayed;
  public byte caddiesPlayed;
  /**
   * Four values from 0 to 9, raised one per spent point in state 39. Values 0 and 1 shape maxPower
   * in state 11, and their total lowers the bar for the bad-hole reward in state 12.
   */
  public byte daysRested[] = new byte[4];
  /**
   * Per opponent: matches counted when the opponent had strokes, and matches in which that
   * opponent's 18-hole total was higher than the player's.
   */
  public short matchesPlayed[] = new short[8];
  public short matchesWon[] = new short[8];
  public byte currentCaddie;
  public byte currentCourse;
  /**
   * Stage of a multi-stage challenge in mode 2, advanced by checkHoleResult through setupTeeShot
   * and reset to 0 when mode 2 is chosen.
   */
  public byte challengeStage;
  /**
   * Four modes × 18 holes; 1 marks a hole that belongs to the round set up for that mode, and
   * every hole loop skips the others.
   */
  public byte holes[] = new byte[72];
  /**
   * 13 rows of 18 stroke counts: row m for mode m, row 4 for the second player of mode 3, and rows
   * 5 to 12 for the eight opponents. A mode 3 player's row is mode + currentPlayer, giving 3 or 4;
   * a count of 0 means the hole is not played yet.
   */
  public short scores[] = new short[234];
  /**
   * Set by checkHoleResult, and by setState(10) in mode 2 through it; state 15 clears both before
   * each result check.
   */
  public boolean roundLost;
  public boolean roundWon;

  public JavaGolfMIDlet()
    {
    System.gc();
    strings = new byte[10000];
    // The sizes add up so each chunk starts where the address map expects: 23433 + 10502 = 33935.
    romChunks = new byte[3][];
    romChunks[0] = new byte[23433];
    romChunks[1] = new byte[10502];
    romChunks[2] = new byte[18222];
    stringsOffsets = new short[276];
    keys = new boolean[12];
    Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    textRenderer = new TextRenderer(systemFont);
    layouts = new short[2][];
    grid = new PanelRenderer[2][];
    grid[0] = new PanelRenderer[32];
    grid[1] = new PanelRenderer[32];
    // Every panel in both rows exists for the app's lifetime; clearMenuItems only empties them and
    // the rows are swapped, never reallocated.
    for (int i = 0; i < 32; i++)
      {
      grid[0][i] = new PanelRenderer(this);
      grid[1][i] = new PanelRenderer(this);
      }
    // Texts 0 to 25 are enough for state 0's loading screen; loadAssets loads 26 to 274 later,
    // starting from the offset this call stores for text 26.
    this.loadText(0, 25);
    // GameView must exist before setState, which reads gameView.mode and clears its press flags.
    gameView = new GameView(this);
    // State 0 lays text 25 into panel 0 of row 1; player is still null, so its music call does
    // nothing.
    this.setState(0);
    display = Display.getDisplay(this);
    timer = new Timer();
    gameTimerTask = new GameTimerTask(this);
    // Starts ticking at once; until startApp clears paused, paint and update calls return early.
    timer.schedule(gameTimerTask, 0, 100);
    }

  /**
   * Reads texts 0 to last from the locale's resource and stores first to last. The stream is
   * sequential, so every earlier text is read and thrown away, and any exception ends loading,
   * leaving later offsets as they were.
   */
  public final void loadText(int first, int last)
    {
    try
      {
      InputStream inputStream = null;
      DataInputStream dataInputStream;

      // Only the first two letters of the platform locale name a resource such as '/fr'; a null or
      // one-letter locale leaves inputStream null and falls through to English.
      locale = System.getProperty("microedition.locale");
      if (locale != null && locale.length() >= 2) locale = locale.substring(0, 2);
      if (locale != null && locale.length() > 1) inputStream = getClass().getResourceAsStream("/" + locale.substring(0, 2));

      // language doesn't exist, load english
      if (inputStream == null) inputStream = getClass().getResourceAsStream("/en");
      dataInputStream = new DataInputStream(inputStream);

      for (int i = 0; i <= last; i++) // only need to read up to the last string
        {
        char c[] = dataInputStream.readUTF().toCharArray();
        // Skipped texts still had to be read to advance the stream; their offsets are expected
        // from a previous call, as loadText(0, 25) sets entry 26 for loadText(26, 274).
        if (i < first) continue;
        // The cast keeps the low 8 bits of each char; getText turns the bytes back into a String
        // with the platform's default encoding.
        for (int j = 0; j < c.length; j++) strings[j + stringsOffsets[i]] = (byte)c[j];
        stringsOffsets[i + 1] = (short)(stringsOffsets[i] + c.length);
        }
      inputStream.close();
      }
    catch (Exception e)
      {
      }
    System.gc();
    }

  /**
   * Runs once from state 0: texts 26 to 274, the three blobs, data tables and images, the saved
   * game, the music and finally gameView.init(). Tables and icons are copied out of chunk 0 here
   * because state 1 drops it, and the save is read after resetPersistedStuff so a missing or
   * unknown record leaves the defaults.
   */
  public final void loadAssets()
    {
    loadText(26, 274);

    try
      {
      // load resources
      InputStream inputStream;
      // readFully fills the whole preallocated chunk or throws; an exception skips the remaining
      // blobs and the catch ignores it.
      inputStream = getClass().getResourceAsStream("/ditch");
      new DataInputStream(inputStream).readFully(romChunks[0], 0, 23433);
      inputStream.close();
      inputStream = null;
      System.gc();
      inputStream = getClass().getResourceAsStream("/gnrl1");
      new DataInputStream(inputStream).readFully(romChunks[1], 0, 10502);
      inputStream.close();
      inputStream = null;
      System.gc();
      inputStream = getClass().getResourceAsStream("/gnrl2");
      new DataInputStream(inputStream).readFully(romChunks[2], 0, 18222);
      inputStream.close();
      }
    catch (Exception e)
      {
      }
    // readInts and readBytes copy out of the chunks, so these tables stay usable after chunk 0 is
    // released.
    holeData = this.readInts(22412, 288);
    holePar = this.readBytes(22700, 18);
    bonusTable = this.readBytes(22900, 32);
    caddieTable = this.readBytes(22932, 187);
    courseTable = this.readBytes(23119, 120);
    // 96 bytes give 24 ints, the twelve (address, length) pairs; badgeLocations reads 48 ints from
    // its own table, of which the loop uses the first 24.
    iconLocations = this.readInts(23239, 96);
    badgeLocations = this.readInts(22096, 192);
    icons = new Image[12];
    badges = new Image[12];
    silhouettes = new Image[8];
    // The icon and badge locations hold (address, length) pairs for 12 images, and a length of 0
    // means no image. Images 4..11 also give silhouettes, with every palette entry set to 0.
    for (int i = 0; i < 12; i++)
      {
      if (iconLocations[(i << 1) + 1] != 0)
        {
        icons[i] = this.loadImage(iconLocations[i << 1], iconLocations[(i << 1) + 1]);
        badges[i] = this.loadImage(badgeLocations[i << 1], badgeLocations[(i << 1) + 1]);
        }

      if (i > 3) silhouettes[i - 4] = this.loadRecolouredImage(iconLocations[i << 1], iconLocations[(i << 1) + 1], new int[256]);
      }
    // Icon and badge 1 are image 0 again with 17 colours read big-endian from address 26314;
    // loadRecolouredImage writes only as many colours as the palette chunk holds.
    icons[1] = this.loadRecolouredImage(iconLocations[0], iconLocations[1], this.readInts(26314, 68));
    badges[1] = this.loadRecolouredImage(badgeLocations[0], badgeLocations[1], this.readInts(26314, 68));

    this.resetPersistedStuff();
    try
      {
      ByteArrayInputStream byteArrayInputStream;
      // Opening without create throws when no store exists yet; the catch below then keeps the
      // defaults.
      RecordStore recordStore = RecordStore.openRecordStore("GolfClub", false);
      // closed even when record 1 is missing, as after a save that found the store full
      try { byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1)); }
      finally { recordStore.closeRecordStore(); }
      // Only save format 1 is read; any other first byte leaves the defaults set above.
      if (this.readValue(byteArrayInputStream, 1) == 1)
        {
        // Single bytes come back as 0 to 255, and the (byte) cast restores negative values such as
        // -1.
        this.options = (byte)this.readValue(byteArrayInputStream, 1);
        this.currentClub = (byte)this.readValue(byteArrayInputStream, 1);
        this.currentBall = (byte)this.readValue(byteArrayInputStream, 1);
        gameView.currentPlayer = (byte)this.readValue(byteArrayInputStream, 1);
        this.coursesPlayed = (byte)this.readValue(byteArrayInputStream, 1);
        this.caddiesPlayed = (byte)this.readValue(byteArrayInputStream, 1);
        this.currentCaddie = (byte)this.readValue(byteArrayInputStream, 1);
        this.currentCourse = (byte)this.readValue(byteArrayInputStream, 1);
        this.challengeStage = (byte)this.readValue(byteArrayInputStream, 1);
        this.daysRestedRemaining = (byte)this.readValue(byteArrayInputStream, 1);
        this.bonus = this.readValue(byteArrayInputStream, 2);
        this.money = this.readValue(byteArrayInputStream, 4);
        this.winnings = this.readValue(byteArrayInputStream, 4);
        this.record = this.readValue(byteArrayInputStream, 2);
        this.rounds = this.readValue(byteArrayInputStream, 2);
        this.birdies = this.readValue(byteArrayInputStream, 2);
        this.eagles = this.readValue(byteArrayInputStream, 2);
        this.albatrosses = this.readValue(byteArrayInputStream, 2);
        this.holesInOne = this.readValue(byteArrayInputStream, 2);
        this.longestPutt = this.readValue(byteArrayInputStream, 3);
        this.longestShot = this.readValue(byteArrayInputStream, 4);
        this.clubsOwned = this.readValue(byteArrayInputStream, 2);
        this.ballsOwned = this.readValue(byteArrayInputStream, 2);
        this.upgradesOwned = this.readValue(byteArrayInputStream, 3);
        // Each read fills the whole array from the stream, so the array lengths here must match
        // those written.
        byteArrayInputStream.read(this.holes);
        byteArrayInputStream.read(gameView.currentHole);
        byteArrayInputStream.read(this.daysRested);
        byteArrayInputStream.read(gameView.clubs);
        byteArrayInputStream.read(gameView.balls);
        byteArrayInputStream.read(gameView.shotLies);
        byteArrayInputStream.read(gameView.lieQuality);
        byteArrayInputStream.read(gameView.selectedClubs);
        byteArrayInputStream.read(gameView.windLevels);
        byteArrayInputStream.read(gameView.weatherLevels);
        // The (short) casts restore negative values of these two-byte fields.
        for (int i = 0; i < 234; i++) this.scores[i] = (short)this.readValue(byteArrayInputStream, 2);
        for (int i = 0; i < 4; i++) gameView.aims[i] = (short)this.readValue(byteArrayInputStream, 2);
        for (int i = 0; i < 8; i++)
          {
          this.matchesPlayed[i] = (short)this.readValue(byteArrayInputStream, 2);
          this.matchesWon[i] = (short)this.readValue(byteArrayInputStream, 2);
          }
        // Five slots each for ball, shot start and drop positions, four bytes each, so the full
        // signed range survives.
        for (int i = 0; i < 5; i++)
          {
          gameView.ballX[i] = this.readValue(byteArrayInputStream, 4);
          gameView.ballY[i] = this.readValue(byteArrayInputStream, 4);
          gameView.shotStartX[i] = this.readValue(byteArrayInputStream, 4);
          gameView.shotStartY[i] = this.readValue(byteArrayInputStream, 4);
          gameView.dropX[i] = this.readValue(byteArrayInputStream, 4);
          gameView.dropY[i] = this.readValue(byteArrayInputStream, 4);
          }
        }
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    // These four images are taken from chunk 0 while it is still loaded.
    cornerImage = this.loadImage(0, 165);
    pipImage = this.loadImage(569, 199);
    digitsImage = this.loadImage(768, 350);
    background = this.loadImage(165, 404);
    try
      {
      // Any failure leaves player null, which resumeMusic checks.
      player = Manager.createPlayer(getClass().getResourceAsStream("/music"), "audio/midi");
      player.prefetch();
      }
    catch (Exception e)
      {
      }
    // Runs after everything above has been loaded and the saved fields are in place.
    gameView.init();
    }

  // reads a little-endian value of the given number of bytes
  public final int readValue(ByteArrayInputStream stream, int numBytes)
    {
    // Byte i is shifted left by 8 × i: bytes 0x34, 0x12 give 0x1234. Past the end of the stream
    // read() returns -1, which the mask turns into 0xFF. With fewer than four bytes the result is
    // never negative, so callers cast where a sign matters.
    int s = 0;
    for (int i = 0; i < numBytes; i++) s = s + ((stream.read() & 0xFF) << (8 * i));
    return s;
    }

  // writes a little-endian value of the given number of bytes
  public final void writeValue(ByteArrayOutputStream stream, int value, int numBytes)
    {
    // Writes the low numBytes bytes of value, lowest first, and drops higher bytes. For example,
    // value = 0x012345 with numBytes = 2 writes 45 23. write(int) keeps only the low 8 bits of each
    // shifted value.
    for (int i = 0; i < numBytes; i++)
      {
      stream.write(value >> (8 * i));
      }
    }

  /**
   * Builds a String from text index's stored bytes; index must be 0 to 274 and already loaded by
   * loadText.
   */
  public final String getText(int index)
    {
    return new String(strings, stringsOffsets[index], stringsOffsets[index + 1] - stringsOffsets[index]);
    }

  /**
   * Starts the looping tune when play is true and option bit 2 is clear, otherwise stops it. A
   * player already started is neither prefetched nor realized, so repeated calls with play true
   * leave it running instead of restarting it.
   */
  public final void resumeMusic(boolean play)
    {
    if (player == null) return;
    if (play && (options & 4) == 0)
      {
      try
        {
        if (player.getState() == Player.PREFETCHED || player.getState() == Player.REALIZED)
          {
          // -1 loops without end.
          player.setLoopCount(-1);
          player.start();
          }
        }
      catch (Exception e)
        {
        }
      }
    else
      {
      try { player.stop(); }
      catch (Exception e) { }
      }
    }

  /**
   * Restores progress and statistics to a new game. options, bonus, currentCaddie, currentCourse,
   * challengeStage, holes, scores and the GameView arrays other than currentHole are left as they
   * are.
   */
  public final void resetPersistedStuff()
    {
    // -1 means no round is under way in that mode; state 5 uses it to choose between the summary
    // and a new round.
    for (int i = 0; i < 4; i++) gameView.currentHole[i] = -1;
    // 999 lets the first full 18-hole total below it become the record.
    record = 999;
    rounds = 0;
    birdies = 0;
    eagles = 0;
    albatrosses = 0;
    holesInOne = 0;
    longestShot = 0;
    longestPutt = 0;
    currentClub = 0;
    currentBall = 0;
    money = 0;
    winnings = 0;
    // Bit 0 set in both: club 0 and ball 0 start owned, and currentClub and currentBall above
    // point at them.
    clubsOwned = 1;
    ballsOwned = 1;
    upgradesOwned = 0;
    coursesPlayed = 0;
    caddiesPlayed = 0;
    this.daysRestedRemaining = 0;
    for (int i = 0; i < 4; i++) this.daysRested[i] = 0;
    for (int i = 0; i < 8; i++) this.matchesPlayed[i] = 0;
    for (int i = 0; i < 8; i++) this.matchesWon[i] = 0;
    }

  /**
   * Writes all progress plus the state of each unfinished round into record 1 of the 'GolfClub'
   * store, in the byte layout loadAssets reads.
   */
  public final void savePersistedStuff()
    {
    // Skipped during construction, while gameView or gameTimerTask is still null, and in states 0
    // to 2; loadAssets reads the stored data during state 0, so a save this early would replace it
    // with defaults.
    if (gameView != null && gameTimerTask != null && (state < 0 || state >= 3))
      {
      ByteArrayOutputStream byteArrayOutputStream;
      RecordStore recordStore;
      byte bytes[];
      int size;
      try
        {
        byteArrayOutputStream = new ByteArrayOutputStream();

        this.writeValue(byteArrayOutputStream, 1, 1); // version number for savestates
        // Field order and widths here must match the reads in loadAssets one for one.
        this.writeValue(byteArrayOutputStream, options, 1);
        this.writeValue(byteArrayOutputStream, currentClub, 1);
        this.writeValue(byteArrayOutputStream, currentBall, 1);
        this.writeValue(byteArrayOutputStream, gameView.currentPlayer, 1);
        this.writeValue(byteArrayOutputStream, coursesPlayed, 1);
        this.writeValue(byteArrayOutputStream, caddiesPlayed, 1);
        this.writeValue(byteArrayOutputStream, currentCaddie, 1);
        this.writeValue(byteArrayOutputStream, currentCourse, 1);
        this.writeValue(byteArrayOutputStream, challengeStage, 1);
        this.writeValue(byteArrayOutputStream, this.daysRestedRemaining, 1);
        this.writeValue(byteArrayOutputStream, bonus, 2);
        this.writeValue(byteArrayOutputStream, money, 4);
        this.writeValue(byteArrayOutputStream, winnings, 4);
        this.writeValue(byteArrayOutputStream, record, 2);
        this.writeValue(byteArrayOutputStream, rounds, 2);
        this.writeValue(byteArrayOutputStream, birdies, 2);
        this.writeValue(byteArrayOutputStream, eagles, 2);
        this.writeValue(byteArrayOutputStream, albatrosses, 2);
        this.writeValue(byteArrayOutputStream, holesInOne, 2);
        // Three bytes hold values up to 16777215; writeValue drops any higher byte.
        this.writeValue(byteArrayOutputStream, longestPutt, 3);
        this.writeValue(byteArrayOutputStream, longestShot, 4);
        this.writeValue(byteArrayOutputStream, clubsOwned, 2);
        this.writeValue(byteArrayOutputStream, ballsOwned, 2);
        // Three bytes give 24 bits, room for one upgrade bit per hole of 18.
        this.writeValue(byteArrayOutputStream, upgradesOwned, 3);
        // Whole arrays are written raw, their lengths fixed by the array sizes.
        byteArrayOutputStream.write(holes);
        byteArrayOutputStream.write(gameView.currentHole);
        byteArrayOutputStream.write(daysRested);
        byteArrayOutputStream.write(gameView.clubs);
        byteArrayOutputStream.write(gameView.balls);
        byteArrayOutputStream.write(gameView.shotLies);
        byteArrayOutputStream.write(gameView.lieQuality);
        byteArrayOutputStream.write(gameView.selectedClubs);
        byteArrayOutputStream.write(gameView.windLevels);
        byteArrayOutputStream.write(gameView.weatherLevels);

        for (int i = 0; i < 234; i++) this.writeValue(byteArrayOutputStream, scores[i], 2);
        for (int i = 0; i < 4; i++) this.writeValue(byteArrayOutputStream, gameView.aims[i], 2);
        for (int i = 0; i < 8; i++)
          {
          this.writeValue(byteArrayOutputStream, matchesPlayed[i], 2);
          this.writeValue(byteArrayOutputStream, matchesWon[i], 2);
          }
        for (int i = 0; i < 5; i++)
          {
          this.writeValue(byteArrayOutputStream, gameView.ballX[i], 4);
          this.writeValue(byteArrayOutputStream, gameView.ballY[i], 4);
          this.writeValue(byteArrayOutputStream, gameView.shotStartX[i], 4);
          this.writeValue(byteArrayOutputStream, gameView.shotStartY[i], 4);
          this.writeValue(byteArrayOutputStream, gameView.dropX[i], 4);
          this.writeValue(byteArrayOutputStream, gameView.dropY[i], 4);
          }
        bytes = byteArrayOutputStream.toByteArray();
        recordStore = RecordStore.openRecordStore("GolfClub", true);
        // size stays -1 when record 1 doesn't exist, as in a store just created.
        size = -1;
        try { size = recordStore.getRecordSize(1); } catch (InvalidRecordIDException e) {}

        // A full store throws here; it is closed all the same, so each open is matched.
        try
          {
          // The first record added to a new store gets ID 1, the ID loadAssets reads; later saves
          // overwrite that record in place.
          if (size <= 0) recordStore.addRecord(bytes, 0, bytes.length);
          else recordStore.setRecord(1, bytes, 0, bytes.length);
          }
        finally
          {
          recordStore.closeRecordStore();
          }
        }
      catch (Exception e)
        {
        System.out.println("c");
        e.printStackTrace();
        System.out.println("d");
        }
      saveNeeded = false;
      return;
      }
    }

  // clears all keys and tells whether any was pressed
  public final boolean clearKeys()
    {
    boolean isKey = false;
    for (int i = 0; i < 12; i++)
      {
      isKey = isKey | keys[i];
      this.keys[i] = false;
      }
    return isKey;
    }

  /**
   * Shows the GameView canvas and lets paint and update calls run again.
   */
  public final void startApp()
    {
    this.display.setCurrent(gameView);
    this.paused = false;
    }

  /**
   * Only the first call after a resume counts, so destroyApp's call on an app already paused
   * leaves pausedInPlay alone.
   */
  public final void pauseApp()
    {
    if (!this.paused)
      {
      this.paused = true;

      // States 10, 11 and 12 are the in-play states whose next tick turns this flag into a pause
      // menu.
      if (state == 11 || state == 10 || state == 12)
        {
        pausedInPlay = true;
        }
      }
    }

  /**
   * Pauses, stops further timer ticks, tells the platform the MIDlet is done and ends the VM.
   */
  public final void destroyApp(boolean conditional)
    {
    this.pauseApp();
    timer.cancel();
    notifyDestroyed();
    System.exit(0);
    }

  /**
   * Returns text 66 for level par, text 67 with the shots under par, or text 68 with the shots
   * over; -2 gives text 67 with '2' in place of %N.
   */
  public final String formatOverPar(int overPar)
    {
    if (overPar == 0) return getText(66);
    if (overPar < 0) return insertValue(getText(67), "" + -overPar);
    return insertValue(getText(68), "" + overPar);
    }

  /**
   * Sums score minus par over the holes of the current mode's round that come before player's
   * current hole, reading strokes from score row n; with no round under way (-1) all 18 holes
   * count. Holes 0 and 1 in the round with scores 4 and 5 on pars 4 and 3, at hole 2, give 0 + 2 =
   * 2. The hole being played is left out.
   */
  public final int totalOverPar(int player, int n)
    {
    int z = 0;
    byte m = gameView.currentHole[player];
    if (m == -1) m = 18;
    for (int i = 0; i < m; i++)
      {
      if (this.holes[gameView.mode * 18 + i] == 1) z = z + (scores[(n * 18) + i] - this.holePar[i]);
      }
    return z;
    }

  /**
   * Fills panel layoutIndex of row 1 before layoutMenu runs; layoutMenu only fills panels still in
   * mode 0, so this label survives the layout.
   */
  public final void showMoneyLabel(int layoutIndex)
    {
    this.layoutText(1, layoutIndex, "$" + this.money, 128, 16777215, 0);
    }

  /**
   * Switches to newState after a few redirections, resets per-state flags, builds the new screen
   * into row 1, and starts or stops the music. It can be called from inside updateFrame, and some
   * cases call updateFrame back.
   */
  public final void setState(int newState)
    {
    previousState = state;
    // Marks the change so this tick's updateFrame skips its wait and generic menu step, and the
    // rebuilding screens redo their layout.
    transition = true;
    // In two-player mode, play (10) entered from anywhere other than 24, 20, 11, 13 or 42 goes
    // first to 24, which names the player to hit; 24 then returns to 10 without this redirect.
    if (gameView.mode == 3 && newState == 10 && previousState != 24 && previousState != 20 && previousState != 11 && previousState != 13 && previousState != 42) newState = 24;
    // A ball in terrain 3 sends play to state 16 instead. In mode 2 the hole result is checked
    // first, and a lost round goes to 27 with currentHole[2] cleared.
    if (newState == 10 && gameView.ballTerrain == 3)
      {
      newState = 16;
      if (gameView.mode == 2)
        {
        this.checkHoleResult();
        if (roundLost)
          {
          gameView.currentHole[2] = -1;
          newState = 27;
          }
        }
      }
    // While rest points remain, any state from 3 up except 26 and 27 becomes 39, so the points are
    // spent before anything else.
    if (this.daysRestedRemaining != 0 && newState >= 3 && newState != 26 && newState != 27) newState = 39;
    // States 3, 5 and 30 are where pending changes are written.
    if (saveNeeded && (newState == 5 || newState == 3 || newState == 30)) this.savePersistedStuff();
    System.gc();
    // Keys and press flags are cleared so the press that caused this change isn't seen again by
    // the new state.
    this.clearKeys();
    gameView.backPressed = false;
    gameView.selectPressed = false;
    state = (byte)newState;
    // 9 and 20 keep the count, which lets state 19 pass through 20 and come back with its tick
    // count intact.
    if (state != 9 && state != 20) stateTime = 0;
    switch (newState)
      {
      case 0:
        // Text 25 in panel 0 of row 1, which paintGame's state 0 draws centred.
        this.layoutText(1, 0, this.getText(25), 128, 0, 0);
        break;
      case 1:
        // Both reads here fall in chunk 0: 23407 + 26 ends exactly at 23433. Chunk 0 is released
        // only after them.
        grid[1][0].setImage(this.loadImage(5756, 5224));
        this.layoutMenu(this.readShorts(23407, 26));
        this.romChunks[0] = null;
        break;
      case 3:
        gameView.resetView();
        this.showMoneyLabel(8);
        this.layoutMenu(this.readShorts(23433, 146));
        break;
      case 4:
        {
        // readShorts returns a fresh copy, so the patches each case makes to a table never touch
        // the blob and each entry starts from the stored table.
        short menuData[] = this.readShorts(25157, 130);
        // Each line puts the current choice into its label: text 14 or 15 by option bit 0, and
        // text 76 or 77 by bit 2.
        this.layoutText(1, 1, this.insertValue(this.getText(13), this.getText((options & 1) == 0 ? 14 : 15)), 104, 16777215, 0);
        this.layoutText(1, 3, this.insertValue(this.getText(103), this.getText((options & 4) == 0 ? 76 : 77)), 104, 16777215, 0);
        this.showMoneyLabel(6);
        this.layoutMenu(menuData);
        break;
        }
      case 5:
        gameView.resetView();
        this.showMoneyLabel(6);
        this.layoutMenu(this.readShorts(23579, 130));
        break;
      case 6:
        this.showMoneyLabel(5);
        this.layoutMenu(this.readShorts(24115, 122));
        break;
      case 7:
        this.showMoneyLabel(6);
        this.layoutMenu(this.readShorts(23709, 130));
        break;
      case 8:
      case 21:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
        // These screens lay themselves out in updateFrame when transition is set, so it is run
        // once now to build the layout at once; it returns early while paused.
        this.updateFrame();
        break;
      case 9:
      case 20:
        this.clearMenuItems(1);
        this.layoutText(1, 0, this.getText(state == 9 ? 25 : 74), 128, 0x000000, 0x00); // loading
        gameView.requestRepaint();
        break;
      case 10:
        pausedInPlay = false;
        // Play shows the course only, so the shown menu is dropped.
        this.clearMenuItems(0);
        break;
      case 11:
        {
        pausedInPlay = false;
        byte club = gameView.selectedClubs[gameView.mode];
        // Base power by club: clubs 0 to 4 give 23 to 35 in steps of 3, clubs 5 to 13 give 43 to
        // 67, club 14 gives 75, club 15 gives 85, and any other club 40.
        if (club <= 4) gameView.maxPower = 20 + (club + 1 - 0) * 3;
        else if (club <= 13) gameView.maxPower = 40 + (club + 1 - 5) * 3;
        else if (club == 14) gameView.maxPower = 75;
        else if (club == 15) gameView.maxPower = 85;
        else gameView.maxPower = 40;
        // The gap below 90 is scaled by (256 - 10 × daysRested[1] + 2 × daysRested[0] - 6 × ball
        // stat 1) / 256, multiplied before dividing. Club 0 (23) with daysRested[1] = 5 and the
        // rest 0: 90 - 67 × 206 / 256 = 90 - 53 = 37.
        gameView.maxPower = 90 - (90 - gameView.maxPower) * (256 - daysRested[1] * 10 + daysRested[0] * 2 - gameView.ballStats[gameView.balls[gameView.mode] * 3 + 1] * 6) / 256;
        // From the tee the gap shrinks further by 240/256: 37 becomes 90 - (53 × 240 >> 8) = 41.
        if (gameView.ballX[gameView.mode] == gameView.teeX && gameView.ballY[gameView.mode] == gameView.teeY) gameView.maxPower = 90 - (((90 - gameView.maxPower) * 240) >> 8);
        swingPhase = 0;
        gameView.swingPower = 0;
        // Backswing limit in degrees: 180 normally, 140 for lie 1 and 120 for lie 2; the power
        // phase stops at this plus 24.
        gameView.maxBackswing = 180;
        if (gameView.shotLies[gameView.mode] == 1) gameView.maxBackswing = 140;
        else if (gameView.shotLies[gameView.mode] == 2) gameView.maxBackswing = 120;
        // Builds the swing gauge once per entry: a 102×80 image of the view behind the golfer,
        // with golfer frame 0 and the arc drawn on it, shown from grid[0][0].
        grid[0][0].setImage(this.newImage(102, 80));
        Graphics g2 = grid[0][0].getGraphics();
        g2.drawImage(gameView.viewImage, -32, -45, Graphics.TOP | Graphics.LEFT);
        // Only mode 3 has two golfers; other modes always use sheet 0.
        byte golfer = gameView.mode == 3 ? gameView.currentPlayer : (byte)0;
        // The strip holds four frames side by side; the clip shows only the first.
        int frameWidth = frames[golfer][0].getWidth() >> 2;
        int frameHeight = frames[golfer][0].getHeight();
        g2.setClip(21, 80 - frameHeight, frameWidth, frameHeight);
        g2.drawImage(frames[golfer][0], 21, 80 - frameHeight, Graphics.TOP | Graphics.LEFT);
        g2.setClip(0, 0, 102, 80);
        g2.setColor(0x222222);
        // shadow of the swing arc
        for (int angle = -gameView.maxPower; angle < (gameView.maxBackswing + 24); angle++)
          {
          int r;
          // The band narrows with the angle: r falls from 80 at 0 degrees to 32 at 180, angles
          // past 180 fold back, and the inner edge sits at (256 - r)/256 of the outer radius,
          // about 0.69 at 0 degrees and 0.88 at 180.
          r = 80 - (((angle < 0 ? -angle : ((angle > 180) ? (360 - angle) : angle)) * 48) / 180);
          int dx = gameView.angleX(angle);
          int dy = gameView.angleY(angle);
          // The outer point lies on an ellipse 50 wide and 38 high around (50, 40), with the
          // shifts taking angleX and angleY as 1024 for a full radius; x is mirrored.
          int px1 = 50 - (((dx) * (50)) >> 10);
          int py1 = 40 + (((dy) * (38)) >> 10);
          int px2 = 50 - ((((dx) * (256 - r)) * (50)) >> 18);
          int py2 = 40 + ((((dy) * (256 - r)) * (38)) >> 18);
          // The shadow is drawn one pixel lower, so the coloured arc drawn next leaves it showing
          // below.
          g2.drawLine(px1, py1 + 1, px1 + 1, py1 + 1);
          g2.drawLine(px2, py2 + 1, px2 + 1, py2 + 1);
          // At 202 degrees, inside the loop only when the backswing limit is 180, a shadow line
          // also runs across the band.
          if (angle == 202) g2.drawLine(px1 + 1, py1 + 1, px2 + 1, py2 + 1);
          }
        // coloured swing arc
        for (int angle = -gameView.maxPower; angle < (gameView.maxBackswing + 24); angle++)
          {
          int r = 80 - (((angle < 0 ? -angle : ((angle > 180) ? (360 - angle) : angle)) * 48) / 180);
          int color;
          int dx = gameView.angleX(angle);
          int dy = gameView.angleY(angle);
          // Follow-through angles, below 0, are plain green.
          if (angle < 0) color = 0x00FF00;
          else
            {
            // h runs 0 to 255 over angles 0 to 203; red rises and green falls as squares of h, so
            // 0 degrees gives almost pure green (0x01FF00) and 203 gives almost pure red
            // (0xFF0100).
            int h = (angle * 0xff) / 203;
            color = 0x00FF00;
            color += (255 - (((255 - h) * (255 - h)) >> 8)) * 65536;
            color -= ((h * h) >> 8) * 256;
            }
          int px1 = 50 - (((dx) * (50)) >> 10);
          int py1 = 40 + (((dy) * (38)) >> 10);
          int px2 = 50 - ((((dx) * (256 - r)) * (50)) >> 18);
          int py2 = 40 + ((((dy) * (256 - r)) * (38)) >> 18);
          g2.setColor(color);
          g2.drawLine(px1, py1, px2, py2);
          g2.drawLine(px1 + 1, py1, px2 + 1, py2);
          }
        // markers: color, angle, x offset of first and second line, length
        int markers[] = {0x444444, -gameView.maxPower - 1, 0, 1, 8,
                     0x444444, -gameView.maxPower, 0, 1, 8,
                     0x444444, gameView.maxPower, 0, 1, 8,
                     0x444444, gameView.maxPower + 1, 0, 1, 8,
                     0x444444, gameView.maxBackswing, 0, 1, 8,
                     0x000000, -1, 0, 1, 8,
                     0x000000, 1, 0, 1, 8,
                     0xffffff, 0, 1, 1, 0};
        // Each five-int row draws two parallel lines along the marker's angle, reaching len past
        // both edges of the band.
        for (int i = 0; i < markers.length / 5; i++)
          {
          int angle = markers[i * 5 + 1];
          g2.setColor(markers[(i * 5) + 0]);
          int r = 80 - (((angle < 0 ? -angle : ((angle > 180) ? (360 - angle) : angle)) * 48) / 180);
          int dx = gameView.angleX(angle);
          int dy = gameView.angleY(angle);
          int px1 = 50 - ((((dx) * (256 + markers[(i * 5) + 4])) * (50)) >> 18);
          int py1 = 40 + ((((dy) * (256 + markers[(i * 5) + 4])) * (38)) >> 18);
          int px2 = 50 - ((((dx) * (256 - r - markers[(i * 5) + 4])) * (50)) >> 18);
          int py2 = 40 + ((((dy) * (256 - r - markers[(i * 5) + 4])) * (38)) >> 18);
          g2.drawLine(px1 + markers[(i * 5) + 2], py1, px2 + markers[(i * 5) + 2], py2);
          g2.drawLine(px1 + markers[(i * 5) + 3], py1, px2 + markers[(i * 5) + 3], py2);
          }
        break;
        }
      case 12:
        pausedInPlay = false;
        gameView.startShot();
        break;
      case 13:
      case 42:
        {
        // An item with bit 1024 set is hidden: layoutMenu neither fills nor measures it, and
        // updateMenu and paintMenuItems skip it. State 42, the pause during a shot, relabels short
        // 12 with text 16.
        short h[] = this.readShorts(23839, 60);
        if (newState == 42) h[12] = 16;
        if (gameView.mode == 2) h[14] |= 1024;
        // Hidden when the upgrade bit of the current hole is not owned.
        if ((upgradesOwned & (1 << gameView.currentHole[gameView.mode])) == 0) h[22] |= 1024;
        if (gameView.mode == 3) h[26] |= 1024;
        this.layoutMenu(h);
        // 256: the next updateMenu swaps the layout in at once, with no slide.
        scrolling = 256;
        break;
        }
      case 14:
      case 19:
      case 26:
        {
        // Player list: short 28 takes the mode, and in mode 1 one item per opponent of the current
        // caddie becomes a type 7 player item showing player 5 + the opponent number. width ends
        // as the widest name and becomes the margin of panels 1 to 11 after layout.
        short r[] = this.readShorts(25463, 164);
        int width = textRenderer.stringWidth(getText(133));
        r[28] = gameView.mode;
        if (width > textRenderer.stringWidth("P1")) width = width;
        if (gameView.mode == 3)
          {
          r[29] = 7;
          r[31] = 4;
          if (width > textRenderer.stringWidth("P2")) width = width;
          }
        else if (gameView.mode == 1)
          {
          int z = 0;
          // Walks caddieTable entries for the unlocked caddies only, stopping after caddiesPlayed
          // + 1 entries or 12.
          for (int i = 0; i < 12 && i < this.caddiesPlayed + 1; i++)
            {
            byte k = this.caddieTable[z];
            if (i == this.currentCaddie)
              {
              for (int y = 0; y < k; y++)
                {
                byte x = this.caddieTable[z + 1 + y];
                r[32 + y * 3] = 7;
                r[34 + y * 3] = (short)(5 + x);
                int d = textRenderer.stringWidth(this.getText(241 + x));
                if (d > width) width = d;
                }
              }
            z = z + 2 + k + this.caddieTable[z + 1 + k];
            }
          }
        // Coming from the result screen 15, the shown layout is removed at once instead of sliding
        // out.
        if (previousState == 15) this.clearMenuItems(0);
        this.layoutMenu(r);
        for (int i = 1; i < 12; i++)
          {
          grid[1][i].margin = width;
          }
        break;
        }
      case 15:
        {
        // Result screen: pending rewards come first, one per entry, before the shot or hole
        // result.
        short menuData2[] = this.readShorts(24083, 32);
        resultShown = 0;
        // show pending achievements one at a time
        for (int i = 0; i < 17; i++)
          {
          if (achievements[i])
            {
            byte data1[] = this.readBytes(26297, 17);
            achievements[i] = false;
            // The reward's signed byte value changes bonus, which never goes below 0.
            bonus = bonus + data1[i];
            if (bonus < 0) bonus = 0;
            this.layoutText(1, 0, this.getText(46 + i) + " : " + (data1[i] > 0 ? ("+$" + data1[i]) : ("-$" + -data1[i])), 120, 0, 0);
            menuData2[13] |= 1024;
            this.layoutMenu(menuData2);
            scrolling = 256;
            // Returns before resultShown is set and before the music switch at the end, leaving
            // the music as it was.
            return;
            }
          }
        resultShown = 1;
        // The ball counts as holed only when its position equals the hole's exactly.
        if (gameView.ballX[gameView.mode] == gameView.holeX && gameView.ballY[gameView.mode] == gameView.holeY)
          {
          byte k = gameView.currentHole[gameView.mode];
          // Score row is mode, plus currentPlayer in mode 3.
          int overPar = scores[(gameView.mode + (gameView.mode == 3 ? gameView.currentPlayer : 0)) * 18 + k] - holePar[k];
          menuData2[12] = 65;
          this.layoutText(1, 1, this.formatOverPar(overPar), 120, 0, 0);
          if (gameView.mode == 1)
            {
            // simulate the opponents' scores for this hole
            int z = 0;
            for (int i = 0; i < 12 && i < this.caddiesPlayed + 1; i++)
              {
              byte k2 = this.caddieTable[z];
              if (i == this.currentCaddie)
                {
                for (int y = 0; y < k2; y++)
                  {
                  byte x2 = this.caddieTable[z + 1 + y];
                  // Simulated score in 1/256 strokes: best and worst start at par - 1 and 2 × par
                  // less weighted opponent stats, and luck interpolates between them. With par 4
                  // and all stats 0, best 768 and worst 2048: luck 0 gives 3 strokes, 128 gives
                  // (768 + 640) >> 8 = 5, 255 gives 7.
                  int best = (holePar[k] - 1) * 256 - this.bonusTable[x2 * 4 + 1] * 8 - this.bonusTable[x2 * 4 + 0] * 6
                          - this.bonusTable[x2 * 4 + 3] * 4 - this.bonusTable[x2 * 4 + 2] * 2;
                  int worst = holePar[k] * 512 - this.bonusTable[x2 * 4 + 1] * 15 - this.bonusTable[x2 * 4 + 0] * 12
                          - this.bonusTable[x2 * 4 + 3] * 9 - this.bonusTable[x2 * 4 + 2] * 6;
                  // A high fourth stat lowers luck, which only moves the score toward best.
                  int luck = gameView.random(256) - this.bonusTable[x2 * 4 + 3] * 2;
                  if (luck < 0) luck = 0;
                  // Each opponent's row is 5 + its number.
                  scores[(5 + x2) * 18 + k] = (short)(best + (luck * (worst - best) >> 8) >> 8);
                  }
                }
              z = z + 2 + k2 + this.caddieTable[z + 1 + k2];
              }
            }
          // Statistics come only from modes 0 and 1.
          if (gameView.mode != 3 && gameView.mode != 2)
            {
            rounds++;
            // A hole is counted once, by the first matching case, so a hole in one on a par 4
            // counts only as a hole in one.
            if (scores[gameView.mode * 18 + k] == 1) holesInOne++;
            else if (scores[gameView.mode * 18 + k] == (holePar[k] - 3)) albatrosses++;
            else if (scores[gameView.mode * 18 + k] == (holePar[k] - 2)) eagles++;
            else if (scores[gameView.mode * 18 + k] == (holePar[k] - 1)) birdies++;
            if (gameView.selectedClubs[gameView.mode] == 16)
              {
              // Putt length as distance × 2 / 5; the ball rests in the hole, so this measures from
              // where the putt began.
              int shotLength = (distance(gameView.ballX[gameView.mode] - gameView.shotStartX[gameView.mode],
                      gameView.ballY[gameView.mode] - gameView.shotStartY[gameView.mode]) << 1) / 5;
              if (shotLength > this.longestPutt) this.longestPutt = shotLength;
              }
            }
          }
        else
          {
          // Texts 63 and 64 report terrains -2 and 3, where no distance is shown.
          if (gameView.ballTerrain == -2) menuData2[12] = 63;
          else if (gameView.ballTerrain == 3) menuData2[12] = 64;
          else
            {
            if (gameView.mode != 3)
              {
              int shotLength = (distance(gameView.ballX[gameView.mode] - gameView.shotStartX[gameView.mode],
                      gameView.ballY[gameView.mode] - gameView.shotStartY[gameView.mode]) << 1) / 5;
              if (shotLength > this.longestShot) this.longestShot = shotLength;
              }
            // startTerrain 8 makes formatDistance use its putt form.
            this.layoutText(1, 0, this.insertValue(this.getText(31), this.formatDistance(gameView.ballX[gameView.mode] - gameView.shotStartX[gameView.mode],
              gameView.ballY[gameView.mode] - gameView.shotStartY[gameView.mode], gameView.startTerrain == 8)), 120, 0, 0);
            }
          // The item at short 13 is hidden unless the ball was holed.
          menuData2[13] |= 1024;
          }
        this.layoutMenu(menuData2);
        scrolling = 256;
        break;
        }
      case 16:
        {
        short menuData3[] = this.readShorts(24083, 32);
        // Text 96 with the item at short 13 hidden.
        menuData3[12] = 96;
        menuData3[13] |= 1024;
        this.layoutMenu(menuData3);
        scrolling = 256;
        break;
        }
      case 17:
      case 23:
        {
        short menuData4[] = this.readShorts(23899, 38);
        // Confirmation with text 17; in mode 0 short 13 becomes a plain text item (type 2) and its
        // pre-filled panel shows the bonus with text 99.
        menuData4[12] = 17;
        if (gameView.mode == 0)
          {
          menuData4[13] = 2;
          this.layoutText(1, 1, this.insertValue(this.getText(99), "" + this.bonus), 120, 0xffffff, 0);
          }
        this.layoutMenu(menuData4);
        break;
        }
      case 18:
        {
        short menuData5[] = this.readShorts(23899, 38);
        menuData5[12] = 79;
        this.layoutMenu(menuData5);
        break;
        }
      case 22:
        {
        // Round summary; the per-mode lines go into row-1 panels that the table's items then
        // display.
        short j[] = this.readShorts(25287, 176);
        switch (gameView.mode)
          {
          case 0:
            // Mode 0 shows the hole, the next stroke number (strokes so far + 1), the over-par
            // total and the bonus.
            this.layoutText(1, 1, this.insertValue(this.getText(41), "" + (gameView.currentHole[0] + 1)) + " - " + this.insertValue(this.getText(42), "" + (scores[0 + gameView.currentHole[0]] + 1)), 104, 0xffffff, 0);
            this.layoutText(1, 2, this.formatOverPar(totalOverPar(0, 0)), 104, 0xffffff, 0);
            this.layoutText(1, 3, this.insertValue(this.getText(134), "" + this.bonus), 104, 0xffffff, 0);
            break;
          case 1:
            {
            // Four items become plain text (type 2) to show the pre-filled caddie, hole, over-par
            // and rank lines.
            for (int i4 = 0; i4 < 4; i4++) j[32 + i4 * 3] = 2;
            this.layoutText(1, 1, this.getText(9) + " " + (this.currentCaddie + 1), 104, 16777215, 0);

            // Two shorts per caddie from 26209: a money prize and then a count of rest points, as
            // state 15 pays them.
            short prizes[] = this.readShorts(26209, 48);
            this.layoutText(1, 2, this.insertValue(this.getText(41), "" + (gameView.currentHole[1] + 1)) + " - " + this.insertValue(this.getText(42), "" + (scores[18 + gameView.currentHole[1]] + 1)), 104, 0xffffff, 0);
            this.layoutText(1, 3, this.formatOverPar(totalOverPar(1, 1)), 104, 0xffffff, 0);

            int[] totals = new int[13];
            // Totals cover only the round's holes already passed, for all 13 score rows.
            for (int i = 0; i < 18 && i < gameView.currentHole[1]; i++)
              {
              if (this.holes[18 + i] == 1)
                {
                for (int k = 0; k < totals.length; k++)
                  {
                  totals[k] += scores[k * 18 + i];
                  }
                }
              }
            boolean equal = false;
            int rank = 1;
            int all = 1;
            // Rank among opponents with a nonzero total: 1 plus how many are strictly lower.
            // Player 20 with opponents 18, 20 and 22 shows '2=/4'.
            for (int i = 0; i < 8; i++)
              {
              if (totals[5 + i] != 0)
                {
                all++;
                if (totals[5 + i] == totals[1]) equal = true;
                if (totals[5 + i] < totals[1]) rank++;
                }
              }
            if (totals[1] != 0)
              {
              this.layoutText(1, 4, this.getText(144) + " " + rank + (equal ? "=/" : "/") + all, 104, 0xffffff, 0);
              }
            else j[32] |= 1024;
            j[37] = (short)(165 + this.currentCaddie);
            this.layoutText(1, 6, this.insertValue(this.getText(135), "" + prizes[this.currentCaddie << 1]), 104, 0xffffff, 0);
            this.layoutText(1, 7, this.insertValue(this.getText(136), "" + prizes[(this.currentCaddie << 1) + 1]), 104, 0xffffff, 0);
            break;
            }
          case 2:
            this.layoutText(1, 1, this.getText(39) + " " + (this.currentCourse + 1), 104, 0xffffff, 0);
            // Course icon is 177 + the challenge type.
            j[28] = (short)(177 + this.courseTable[100 + this.currentCourse]);
            // Course prizes: one short per course from 26257.
            this.layoutText(1, 3, this.insertValue(this.getText(135), "" + this.readShorts(26257, 40)[this.currentCourse]), 104, 0xffffff, 0);
            j[57] = 9;
            break;
          case 3:
            this.layoutText(1, 1, this.insertValue(this.getText(41), "" + (gameView.currentHole[gameView.mode] + 1)), 104, 0xffffff, 0);
            this.layoutText(1, 2, "P1: " + this.formatOverPar(totalOverPar(3, 3)), 104, 0xffffff, 0);
            this.layoutText(1, 3, "P2: " + this.formatOverPar(totalOverPar(3, 4)), 104, 0xffffff, 0);
            break;
          default:
            break;
          }
        this.showMoneyLabel(11);
        this.layoutMenu(j);
        break;
        }
      case 24:
        {
        short r3[] = this.readShorts(24083, 32);
        this.layoutText(1, 0, this.insertValue(this.getText(90), "P" + (gameView.currentPlayer + 1)), 120, 0, 0);
        r3[13] |= 1024;
        this.layoutMenu(r3);
        scrolling = 256;
        break;
        }
      case 25:
        if (gameView.ballTerrain == 2) grid[0][0].setImage(this.loadImage(31902, 601));
        else if (gameView.ballTerrain == 3) grid[0][0].setImage(this.loadImage(33048, 887));
        else grid[0][0].setImage(this.loadImage(32503, 545));
        this.updateFrame();
        break;
      case 27:
        {
        // End-of-round screen; the line text and the hidden items depend on mode.
        short r4[] = this.readShorts(25627, 110);
        if (previousState == 15) this.clearMenuItems(0);
        switch (gameView.mode)
          {
          case 0:
            this.layoutText(1, 1, this.formatOverPar(totalOverPar(0, 0)), 120, 0xffffff, 0x10);
            // Without a bonus, short 28 takes text 94 instead of a bonus line.
            if (this.bonus == 0) r4[28] = 94;
            else
              {
              this.layoutText(1, 2, this.insertValue(this.getText(95), "" + this.bonus), 120, 0xffffff, 0);
              }
            break;
          case 1:
          case 2:
            this.layoutText(1, 1, this.getText(roundWon ? 139 : 140) + " " + this.getText(gameView.mode == 1 ? 9 : 39) + " " + ((gameView.mode == 1 ? this.currentCaddie : this.currentCourse) + 1), 120, 0xffffff, 0);
            if (roundWon) r4[26] |= 1024;
            else r4[28] = 141;
            break;
          case 3:
            {
            // margin is P2's total over par minus P1's, so positive means P1 won by that many: 0
            // uses text 91, 1 either way text 92, more text 93 with the margin.
            int margin = (this.totalOverPar(3, 4) - this.totalOverPar(3, 3));
            if (margin == 0) r4[25] = 91;
            else if (margin != -1 && margin != 1) this.layoutText(1, 1, "P" + (margin > 0 ? 1 : 2) + " " + this.insertValue(this.getText(93), "" + (margin > 0 ? margin : -margin)), 120, 0xffffff, 0);
            else this.layoutText(1, 1, "P" + (margin > 0 ? 1 : 2) + " " + this.getText(92), 120, 0xffffff, 0);
            r4[26] |= 1024;
            break;
            }
          default:
            break;
          }

        this.showMoneyLabel(4);
        this.layoutMenu(r4);
        scrolling = 256;
        break;
        }
      case 28:
        {
        short r5[] = this.readShorts(23989, 94);
        this.layoutMenu(r5);
        break;
        }
      case 29:
        {
        short r6[] = this.readShorts(23899, 38);
        r6[12] = 23;
        this.layoutMenu(r6);
        break;
        }
      case 30:
        this.showMoneyLabel(5);
        this.layoutMenu(this.readShorts(24441, 148));
        break;
      case 36:
        {
        // Info box whose line depends on mode: the bonus in mode 0, the caddie icon in 1, the
        // course icon in 2.
        short r7[] = this.readShorts(24083, 32);
        switch (gameView.mode)
          {
          case 0:
            this.layoutText(1, 0, this.insertValue(this.getText(134), "" + this.bonus), 120, 0, 0);
            r7[13] |= 1024;
            break;
          case 1:
            r7[12] = (short)(165 + this.currentCaddie);
            r7[13] |= 1024;
            break;
          case 2:
            r7[12] = (short)(177 + this.courseTable[100 + this.currentCourse]);
            r7[13] |= 1024;
            break;
          default:
            break;
          }
        this.layoutMenu(r7);
        scrolling = 256;
        break;
        }
      case 37:
        {
        short r9[];
        if (gameView.mode == 1)
          {
          // Challenge intro: mode 1 reads 74 shorts and adds the caddie name, both prizes and the
          // opponent list; other modes read the first 61 shorts of the same table with the course
          // name and prize, and hide two items.
          r9 = this.readShorts(26061, 148);
          this.layoutText(1, 0, this.getText(9) + " " + (this.currentCaddie + 1), 176, 16777215, 0x08);
          short prizes[] = this.readShorts(26209, 48);
          r9[25] = (short)(165 + this.currentCaddie);
          this.layoutText(1, 3, this.insertValue(this.getText(135), "" + prizes[this.currentCaddie << 1]), 104, 0xffffff, 0);
          this.layoutText(1, 4, this.insertValue(this.getText(136), "" + prizes[(this.currentCaddie << 1) + 1]), 104, 0xffffff, 0);
          String opponents = this.getText(138) + " ";
          int z = 0;
          // Walks all twelve entries, not just the unlocked ones; only the current caddie's
          // opponents are listed, joined by ', '.
          for (int i = 0; i < 12; i++)
            {
            byte k = this.caddieTable[z];
            if (i == this.currentCaddie)
              {
              for (int y = 0; y < k; y++)
                {
                opponents += this.getText(241 + this.caddieTable[z + 1 + y]);
                if (y != k - 1) opponents += ", ";
                }
              }
            z = z + 2 + k + this.caddieTable[z + 1 + k];
            }
          this.layoutText(1, 2, opponents, 104, 0xffffff, 0);
          }
        else
          {
          r9 = this.readShorts(26061, 122);
          this.layoutText(1, 0, this.getText(39) + " " + (this.currentCourse + 1), 176, 16777215, 0x08);
          r9[25] = (short)(177 + this.courseTable[100 + this.currentCourse]);
          this.layoutText(1, 2, this.insertValue(this.getText(135), "" + this.readShorts(26257, 40)[this.currentCourse]), 104, 0xffffff, 0);

          r9[29] |= 1024;
          r9[32] |= 1024;
          }
        this.showMoneyLabel(6);
        this.layoutMenu(r9);
        break;
        }
      case 38:
        {
        short menuData6[] = this.readShorts(24083, 32);
        menuData6[10] = 5;
        menuData6[12] = 3;
        menuData6[14] |= 0x10;
        // The item at 10 becomes icon 3, and the item at 13 shows text 257 + the current hole,
        // wrapped in quotes by padding bit 16.
        menuData6[15] = (short)(257 + gameView.currentHole[gameView.mode]);
        this.layoutMenu(menuData6);
        scrolling = 256;
        break;
        }
      case 39:
        // kept from the moment of entry, so the back key can undo only this visit's points
        if (previousState != 39) for (int i = 0; i < 4; i++) this.daysRestedOnEntry[i] = this.daysRested[i];
        this.updateFrame();
        break;
      default:
        if (state >= 43)
          {
          short k[] = this.readShorts(23937, 52);
          // Each of states 43 to 48 shows a pair of texts: 145 and 146 for 43, 147 and 148 for 44,
          // and so on.
          k[12] = (short)(145 + ((state - 43) << 1));
          k[25] = (short)(146 + ((state - 43) << 1));
          this.layoutMenu(k);
          }
        break;
      }
    // Music stops in the listed play, result and loading states and plays elsewhere, subject to
    // option bit 2.
    switch (state)
      {
      case 0:
      case 1:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
      case 20:
      case 24:
      case 25:
      case 36:
      case 38:
      case 42:
        this.resumeMusic(false);
        break;
      default:
        this.resumeMusic(true);
        break;
      }
    }

  /**
   * Scaled Euclidean length: both branches return about 2.5 × sqrt(dx² + dy²).
   */
  public final int distance(int dx, int dy)
    {
    // Below 2048 per axis the squares sum to under 2^23; larger values are divided by 8 per axis
    // first and the root multiplied by 20 instead of 5/2.
    if (dx < 2048 && dx > -2048 && dy < 2048 && dy > -2048) return (5 * GameView.sqrt(((dx * dx) + (dy * dy)))) >> 1;
    // scale down first so the squares don't overflow
    return (5 * GameView.sqrt((((dx >> 3) * (dx >> 3)) + ((dy >> 3) * (dy >> 3))))) << 2;
    }

  /**
   * With options bit 0 set, h × 2925 / 8192 (about 0.357) is shown as "0.xx" below 100, as text 38
   * below 200, and as h / 100 above that; h 2000 gives 714 and so 7. Otherwise, 1024 and up show h
   * / 256 unless putt is set, below 14 shows text 36, below 256 shows h / 7, and the rest shows h ×
   * 3 / 256; h 700 gives 8.
   */
  public final String formatDistance(int dx, int dy, boolean putt)
    {
    int h = distance(dx, dy);
    String s;
    if ((options & 1) != 0)
      {
      h = (h * 2925) >> 13;
      if (h < 100) s = insertValue(this.getText(37), "0." + (h / 10) + (h % 10));
      else if (h < 200) s = this.getText(38);
      else s = this.insertValue(this.getText(37), "" + (h / 100));
      }
    else if (h >= 1024 && !putt) s = insertValue(this.getText(33), "" + (h >> 8));
    else if (h < 14) s = this.getText(36);
    else if (h < 256) s = this.insertValue(this.getText(35), "" + (h / 7));
    else s = this.insertValue(this.getText(34), "" + ((h * 3) >> 8));
    return s;
    }

  /**
   * Draws one frame for the current state on the 176×183 screen: the course, the swing gauge
   * needles, the terrain animation, or the tiled background with menus.
   */
  public final void paintGame(Graphics g)
    {
    if (paused) return;
    // Waits while an update or another paint runs, except in loading states 9 and 20, whose screen
    // must be drawable while an update still holds busy.
    while ((busy || drawing) && state != 20 && state != 9)
      {
      try { Thread.sleep(5); }
      catch (Exception e) { }
      }
    drawing = true;
    g.setClip(0, 0, 176, 183);
    int p, p2;
    int r;
    switch (state)
      {
      case 0:
        g.setClip(0, 0, gameView.getWidth(), gameView.getHeight());
        g.setColor(16777215);
        g.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
        // Text panel centred both ways on the white screen.
        grid[1][0].paint(g, gameView.getWidth() >> 1, gameView.getHeight() - grid[1][0].getHeight() >> 1, 0);
        break;
      case 9:
      case 20:
        if (grid[1][0].mode != 0)
          {
          int width = grid[1][0].getWidth();
          int height = grid[1][0].getHeight();
          g.setColor(0xffffff);
          // A white box with a black frame, centred along the bottom, behind the loading text.
          int t = (((176 - width) >> 1)) - 4;
          int u = (183 - height) - 2;
          g.fillRect(t, u, width + 8, height);
          g.setColor(0x000000);
          g.drawRect(t - 1, u - 1, width + 8 + 1, height + 1);
          grid[1][0].paint(g, 176 >> 1, (183 - height) - 1, 0);
          // Row 1 is emptied after drawing, so later paints in this state draw nothing here.
          this.clearMenuItems(1);
          }
        break;
      case 10:
      case 12:
        gameView.paintCourse(g);
        break;
      case 11:
        gameView.paintCourse(g);
        if (swingPhase >= 1)
          {
          // Needle angle in degrees is power × 90 / 128, so power 128 points at 90 degrees; the
          // centre is (84, 138), with the same band geometry as the arc built in setState(11).
          p = gameView.swingPower;
          p = ((p * 90) >> 7);
          p2 = (p < 0 ? -p : ((p > 180) ? (360 - p) : p));
          r = 80 - ((p2 * 48) / 180);
          int dx = gameView.angleX(p);
          int dy = gameView.angleY(p);
          int px1 = 84 - (((dx) * (50)) >> 10);
          int py1 = 138 + (((dy) * (38)) >> 10);
          int px2 = 84 - ((((dx) * (256 - r)) * (50)) >> 18);
          int py2 = 138 + ((((dy) * (256 - r)) * (38)) >> 18);
          g.setColor(0x000000);
          g.drawLine(px1, py1, px2, py2);
          g.drawLine(px1 + 1, py1, px2 + 1, py2);
          if (swingPhase >= 2)
            {
            // The accuracy needle is drawn in white once phase 2 has started.
            p = gameView.swingAccuracy;
            p = ((p * 90) >> 7);
            p2 = (p < 0 ? -p : ((p > 180) ? (360 - p) : p));
            r = 80 - ((p2 * 48) / 180);
            dx = gameView.angleX(p);
            dy = gameView.angleY(p);
            px1 = 84 - (((dx) * (50)) >> 10);
            py1 = 138 + (((dy) * (38)) >> 10);
            px2 = 84 - ((((dx) * (256 - r)) * (50)) >> 18);
            py2 = 138 + ((((dy) * (256 - r)) * (38)) >> 18);
            g.setColor(0xffffff);
            g.drawLine(px1, py1, px2, py2);
            g.drawLine(px1 + 1, py1, px2 + 1, py2);
            }
          }
        break;
      case 13:
      case 15:
      case 16:
      case 24:
      case 36:
      case 38:
      case 42:
        gameView.paintCourse(g);
        paintMenuItems(g);
        break;
      case 25:
        {
        gameView.paintCourse(g);
        // Cells are 23×23; frame is 0 for the first five ticks, then stateTime - 5, held on the
        // last cell. The sheet is shifted under a 23×23 clip to show one cell, over a disc
        // coloured by weather.
        int columns = grid[0][0].getWidth() / 23;
        int frameCount = columns * (grid[0][0].getHeight() / 23);
        int frame = stateTime < 5 ? 0 : stateTime >= frameCount + 4 ? frameCount - 1 : stateTime - 5;
        if (gameView.weatherLevels[gameView.mode] > 0) g.setColor(0x778899);
        else g.setColor(0x77BBEE);
        g.fillArc(147, 156, 22, 22, 0, 360);
        g.setClip(147, 156, 23, 23);
        grid[0][0].paint(g, 147 - ((frame % columns) * 23), 156 - ((frame / columns) * 23), grid[0][0].getWidth());
        break;
        }
      default:
        // Tiles the background from the top left until it covers the 176×183 screen.
        for (int y = 0; y < 182 + background.getHeight(); y += background.getHeight())
          {
          for (int x = 0; x < 175 + background.getWidth(); x += background.getWidth())
            {
            g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
            }
          }
        paintMenuItems(g);
        break;
      }
    drawing = false;
    transition = false;
    }

  /**
   * Measures and fills a menu table into row 1 and records it as layouts[1]. A group header is 10
   * shorts: flags (low nibble 1, style in bits 4 to 7, 256 keeps the width, 512 keeps the height),
   * centre x and y, width, height, horizontal and vertical padding, content extent, a count or
   * pending move, and a scroll value. Types 2, 4, 5, 6 and 7 take 3 shorts, type 3 takes 4 and
   * type 8 takes 7, and each item owns the next panel slot, hidden or not.
   */
  public final void layoutMenu(short table[])
    {
    int textWidth = 0;
    int groupStart = 0;
    int firstPanel = 0;
    int itemCount = 0;
    int maxWidth = 0;
    int height = 0;
    int arrowMargin = 20;

    layouts[1] = table;
    int position = 0;
    int next = 0;
    while (position < layouts[1].length)
      {
      short item = layouts[1][position];
      switch (item & 0x0F)
        {
        case 1:
          groupStart = position;
          itemCount = 0;
          maxWidth = 0;
          height = 0;
          // Text wraps to the group width less both side paddings, and also less the arrow margin
          // in style 0x30 selectors.
          textWidth = layouts[1][position + 3] - (layouts[1][position + 5] << 1);
          if ((item & 0xf0) == 0x30) textWidth -= arrowMargin;
          firstPanel = next;
          position += 10;
          break;
        case 2:
          // Panels the caller already filled (mode not 0) are kept, which is how setState
          // pre-fills labels; bit 1024 hides the item.
          if (grid[1][next].mode == 0 && (layouts[1][position] & 1024) == 0)
            {
            // Style 0x50 boxes are white, so their text is black; all others get white text. Short
            // 1 of the item is the padding and short 2 the text index.
            this.layoutText(1, next, this.getText(layouts[1][position + 2]), textWidth, (layouts[1][groupStart] & 0xf0) == 0x50 ? 0x000000 : 0xFFFFFF, layouts[1][position + 1]);
            }
          position += 3;
          break;
        case 3:
          if (grid[1][next].mode == 0 && (layouts[1][position] & 1024) == 0)
            {
            // Selectable items leave room for the arrow; their fourth short is the state
            // updateMenu enters when one is picked, or -1 to report the pick to the caller.
            this.layoutText(1, next, this.getText(layouts[1][position + 2]), textWidth - arrowMargin, 16777215, layouts[1][position + 1]);
            }
          position += 4;
          break;
        // Type 4 shows whatever the caller already put in the panel.
        case 4:
          position += 3;
          break;
        case 5:
          if (grid[1][next].mode == 0 && (layouts[1][position] & 1024) == 0)
            {
            grid[1][next].setIcon(layouts[1][position + 2]);
            }
          position += 3;
          break;
        case 6:
          if (grid[1][next].mode == 0 && (layouts[1][position] & 1024) == 0) grid[1][next].setWidth(layouts[1][groupStart + 3]);
          position += 3;
          break;
        case 7:
          if (grid[1][next].mode == 0 && (layouts[1][position] & 1024) == 0) grid[1][next].setPlayer(layouts[1][position + 2], layouts[1][groupStart + 3]);
          position += 3;
          break;
        case 8:
          if (grid[1][next].mode == 0 && (layouts[1][position] & 1024) == 0) grid[1][next].setGrid(layouts[1][position + 2], layouts[1][position + 3], ((layouts[1][position + 4] & 65535) << 16) + (layouts[1][position + 5] & 65535), layouts[1][position + 6]);
          position += 7;
          break;
        default:
          break;
        }
      // Hidden items still use a slot, but add no width, height or count.
      if ((item & 0x0F) != 1)
        {
        if ((item & 1024) == 0)
          {
          if (grid[1][next].getWidth() > maxWidth) maxWidth = grid[1][next].getWidth();
          // Styles 0x30 and 0x60 count their items: 0x30 for its pages, 0x60 for its scroll range.
          if ((layouts[1][groupStart] & 0xf0) == 0x30 || (layouts[1][groupStart] & 0xf0) == 0x60)
            {
            itemCount++;
            }
          // A 0x30 selector shows one item at a time, so its height is the tallest item; other
          // styles stack items with a 2-pixel gap.
          if ((layouts[1][groupStart] & 0xf0) == 0x30)
            {
            if (grid[1][next].getHeight() > height) height = grid[1][next].getHeight();
            }
          else height += grid[1][next].getHeight() + 2;
          }
        next++;
        }
      // finish the group once the next group starts or the layout ends
      if (position != layouts[1].length && (layouts[1][position] & 0x0F) != 1) continue;
      // Unless flag 256 is set, the box shrinks to the widest item plus both paddings; it never
      // grows.
      if ((layouts[1][groupStart] & 256) == 0 && maxWidth + (layouts[1][groupStart + 5] << 1) < layouts[1][groupStart + 3]) layouts[1][groupStart + 3] = (short)(maxWidth + (layouts[1][groupStart + 5] << 1));
      if ((layouts[1][groupStart] & 0xf0) == 0x30)
        {
        // In a selector, extent = items × height, so updateMenu's extent / (height less padding)
        // gives the item count back.
        layouts[1][groupStart + 4] = (short)(height + (layouts[1][groupStart + 6] << 1));
        layouts[1][groupStart + 7] = (short)(itemCount * height);
        }
      else
        {
        // Stacked styles: extent is the content height, and unless flag 512 is set the box shrinks
        // to fit. Three items 12 high give 42, extent 40 after the trailing gap is removed below,
        // and with padding 4 a box height of 48.
        layouts[1][groupStart + 7] = (short)height;
        if ((layouts[1][groupStart] & 512) == 0)
          {
          height += -2 + (layouts[1][groupStart + 6] << 1);
          if (height < layouts[1][groupStart + 4]) layouts[1][groupStart + 4] = (short)height;
          }
        }
      // 0x60 stores its item count in short 8.
      if ((layouts[1][groupStart] & 0xf0) == 0x60) layouts[1][groupStart + 8] = (short)itemCount;
      if ((layouts[1][groupStart] & 0xf0) == 0x20)
        {
        // A 0x20 wheel starts scrolled to half its first item's height, which puts that item in
        // the highlight band, and keeps the trailing gap in its extent so the wheel's period
        // includes it.
        layouts[1][groupStart + 9] = (short)(grid[1][firstPanel].getHeight() >> 1);
        continue;
        }
      if ((layouts[1][groupStart] & 0xf0) != 0x30) layouts[1][groupStart + 7] -= 2;
      }
    // Starts a slide of the new layout from the right; callers that set 256 afterwards swap
    // without sliding.
    scrolling = 48;
    }

  /**
   * Draws layouts[0] and layouts[1] side by side, offset by the slide: at scrolling 96 the shown
   * layout sits at x -66 and the pending one at 110, moving left. At 256 both are drawn at 0, the
   * pending one on top. Panel slots are counted the same way layoutMenu assigns them.
   */
  public final void paintMenuItems(Graphics g)
    {
    int themeColors[] = new int[] {0x000000, 0xaaaaaa, 0x777777, 0x000000};
    for (int i = 0; i < 2; i++)
      {
      int slideX = (176 * -scrolling >> 8) + i * (scrolling > 0 ? 176 : -176);
      if (scrolling == 256) slideX = 0;
      int groupStart = 0;
      int highlightCountdown = 0;
      int selectorX = 0;
      int offset = 0;
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      if (layouts[i] != null)
        {
        int position = 0;
        int slot = 0;
        while (position < layouts[i].length)
          {
          // Style 0x40 groups draw unclipped and with no box; others clip to the current group's
          // inner area.
          if ((layouts[i][groupStart] & 0xf0) == 0x40)
            {
            g.setClip(0, 0, 176, 183);
            }
          else
            {
            g.setClip(slideX + clipX, clipY, clipWidth, clipHeight);
            }
          switch (layouts[i][position] & 0x0F)
            {
            case 1:
              {
              groupStart = position;
              highlightCountdown = layouts[i][position + 9];
              selectorX = 0;
              offset = 0;
              // clipX and boxY put the box's centre at shorts 1 and 2.
              clipX = layouts[i][position + 1] - (layouts[i][position + 3] >> 1);
              int boxY = layouts[i][position + 2] - (layouts[i][position + 4] >> 1);
              clipWidth = layouts[i][position + 3];
              short boxHeight = layouts[i][position + 4];
              if ((layouts[i][position] & 0xf0) != 0x40)
                {
                int m = 0;
                switch (layouts[i][position] & 0xf0)
                  {
                  case 0x10:
                    m = 0x227744;
                    break;
                  case 0x20:
                    m = 0x228833;
                    break;
                  case 0x30:
                    m = 0x33AA33;
                    break;
                  case 0x50:
                    m = 0xffffff;
                    break;
                  case 0x60:
                    m = 0x228833;
                    break;
                  case 0x70:
                    m = 0x0055CC;
                    break;
                  default:
                    break;
                  }
                g.setClip(0, 0, 176, 183);
                g.setColor(m);
                g.fillRect(slideX + clipX + 2, boxY + 2, clipWidth - 2, boxHeight - 2);
                // The border shade keeps each channel's high nibble times 13: 0x33AA33 gives
                // 0x278227.
                g.setColor(((m & 0xf0f0f0) >> 4) * 13);
                g.fillRect(slideX + clipX, boxY, clipWidth, 2);
                g.fillRect(slideX + clipX, boxY, 2, boxHeight);
                g.drawLine(slideX + clipX + 2, boxY + 2, slideX + clipX + 2, boxY + 2);

                switch (layouts[i][position] & 0xf0)
                  {
                  case 0x10:
                  case 0x50:
                  case 0x70:
                    // scroll arrows
                    g.setColor((layouts[i][position] & 0xf0) != 0x50 ? 0xffffff : 0x000000);
                    // A down arrow when scroll plus visible height is short of the extent, an up
                    // arrow when scroll is above 0; updateMenu pages by the same tests.
                    if (layouts[i][position + 9] + layouts[i][position + 4] - (layouts[i][position + 6] << 1) < layouts[i][position + 7])
                      {
                      for (int j = 0; j < 2; j++)
                        {
                        for (int k = 0; k < 5; k++)
                          {
                          int d = k < 3 ? k : 4 - k;
                          g.drawLine(slideX + clipX + clipWidth - 6 + k, boxY + boxHeight - 5 - (j * 3) + d, slideX + clipX + clipWidth - 6 + k, boxY + boxHeight - 5 - (j * 3) + (d >> 1));
                          }
                        }
                      }
                    if (layouts[i][position + 9] != 0)
                      {
                      for (int j = 0; j < 2; j++)
                        {
                        for (int k = 0; k < 5; k++)
                          {
                          int d = k < 3 ? k : 4 - k;
                          g.drawLine(slideX + clipX + clipWidth - 6 + k, boxY + 4 + (j * 3) - d, slideX + clipX + clipWidth - 6 + k, boxY + 4 + (j * 3) - (d >> 1));
                          }
                        }
                      }
                    break;
                  case 0x30:
                    // left and right arrows
                    g.setColor(16777215);
                    for (int j = 0; j < 9; j++)
                      {
                      int k = j < 5 ? j : 8 - j;
                      g.drawLine(slideX + clipX + 6 - (k >> 1), boxY + (boxHeight >> 1) - 4 + j, slideX + clipX + 6 - k, boxY + (boxHeight >> 1) - 4 + j);
                      g.drawLine(slideX + clipX + clipWidth - 7 + (k >> 1), boxY + (boxHeight >> 1) - 4 + j, slideX + clipX + clipWidth - 7 + k, boxY + (boxHeight >> 1) - 4 + j);
                      }
                    break;
                  default:
                    break;
                  }
                // Four rings of theme colours outline the box, and the corner image then covers
                // each corner through its own 7×7 clip.
                for (int j = 0; j < 4; j++)
                  {
                  g.setColor(themeColors[j]);
                  g.drawLine(slideX + clipX, boxY - 4 + j, slideX + clipX + clipWidth - 1, boxY - 4 + j);
                  g.drawLine(slideX + clipX - 4 + j, boxY, slideX + clipX - 4 + j, boxY + boxHeight - 1);
                  g.drawLine(slideX + clipX + clipWidth + j, boxY, slideX + clipX + clipWidth + j, boxY + boxHeight - 1);
                  g.drawLine(slideX + clipX, boxY + boxHeight + j, slideX + clipX + clipWidth - 1, boxY + boxHeight + j);
                  }
                g.setClip(slideX + clipX - 4, boxY - 4, 7, 7);
                g.drawImage(cornerImage, slideX + clipX - 4, boxY - 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(slideX + clipX + clipWidth - 3, boxY - 4, 7, 7);
                g.drawImage(cornerImage, slideX + clipX + clipWidth - 10, boxY - 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(slideX + clipX - 4, boxY + boxHeight - 3, 7, 7);
                g.drawImage(cornerImage, slideX + clipX - 4, boxY + boxHeight - 10, Graphics.TOP | Graphics.LEFT);
                g.setClip(slideX + clipX + clipWidth - 3, boxY + boxHeight - 3, 7, 7);
                g.drawImage(cornerImage, slideX + clipX + clipWidth - 10, boxY + boxHeight - 10, Graphics.TOP | Graphics.LEFT);
                }
              // The inner clip leaves the vertical padding at top and bottom; selectors also lose
              // 7 pixels on each side to their arrows.
              clipY = boxY + layouts[i][position + 6];
              clipHeight = boxHeight - (layouts[i][position + 6] << 1);
              if ((layouts[i][position] & 0xf0) == 0x30)
                {
                clipX += 7;
                clipWidth -= 14;
                }
              position = position + 10;
              continue;
              }
            default:
              {
              boolean highlighted = false;
              int itemX = selectorX + slideX;
              int itemY = offset;
              if ((layouts[i][position] & 1024) == 0)
                {
                switch (layouts[i][groupStart] & 0xf0)
                  {
                  case 0x10:
                  case 0x50:
                  case 0x70:
                    // Lists scroll up by short 9 and are centred when their content is shorter
                    // than the box.
                    itemY -= layouts[i][groupStart + 9];
                    if (clipHeight > layouts[i][groupStart + 7]) itemY += clipHeight - layouts[i][groupStart + 7] >> 1;
                    break;
                  case 0x20:
                    // A wheel highlights the item whose band holds the scroll value, the same test
                    // updateMenu uses, and draws the bar three times one period apart so it shows
                    // across the wrap.
                    highlighted = layouts[i][groupStart + 9] >= offset - 1 && layouts[i][groupStart + 9] < offset - 1 + 2 + grid[i][slot].getHeight();
                    itemY += (layouts[i][groupStart + 4] >> 1) - layouts[i][groupStart + 9];
                    if (highlighted)
                      {
                      g.setColor(0x33AA44);
                      g.fillRect(itemX + clipX, itemY + clipY - layouts[i][groupStart + 7], layouts[i][groupStart + 3], grid[i][slot].getHeight());
                      g.fillRect(itemX + clipX, itemY + clipY, layouts[i][groupStart + 3], grid[i][slot].getHeight());
                      g.fillRect(itemX + clipX, itemY + clipY + layouts[i][groupStart + 7], layouts[i][groupStart + 3], grid[i][slot].getHeight());
                      }
                    break;
                  case 0x30:
                    // Selectors slide items left by width × scroll / 256, so scroll 256 shows the
                    // second item.
                    itemX -= layouts[i][groupStart + 3] * layouts[i][groupStart + 9] >> 8;
                    itemY += clipHeight - grid[i][slot].getHeight() >> 1;
                    break;
                  case 0x60:
                    // Only type 7 items scroll here: the list moves by (extent - box height) ×
                    // scroll / (count - 2), so scroll count - 2 shows its end.
                    if ((layouts[i][position] & 0x0F) != 6 && (layouts[i][position] & 0x0F) == 7)
                      {
                      if (layouts[i][groupStart + 8] > 2)
                        {
                        int z = layouts[i][groupStart + 4] - 32;
                        itemY -= (layouts[i][groupStart + 7] - 32 - z) * layouts[i][groupStart + 9] / (layouts[i][groupStart + 8] - 2);
                        }
                      // highlightCountdown counts down from the group's scroll value, so in a 0x60
                      // group the type 7 item at that position is highlighted.
                      grid[i][slot].highlighted = highlightCountdown-- == 0;
                      }
                    break;
                  default:
                    break;
                  }
                }

              switch (layouts[i][position] & 0x0F)
                {
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                  if ((layouts[i][position] & 1024) == 0)
                    {
                    if (itemY > -grid[i][slot].getHeight() && itemY < clipHeight)
                      {
                      grid[i][slot].paint(g, itemX + clipX, itemY + clipY, clipWidth);
                      }
                    offset += grid[i][slot].getHeight() + 2;
                    }
                  // Type 6 moves the clip's top down 30 pixels and offset back 30, so later items
                  // keep their places but are cut off above the new top.
                  if ((layouts[i][position] & 0x0F) == 6)
                    {
                    clipY += 30;
                    clipHeight -= 30;
                    offset -= 30;
                    }
                  position += 3;
                  break;
                case 3:
                  if ((layouts[i][position] & 1024) == 0)
                    {
                    grid[i][slot].color = highlighted ? 0x0 : 0xffffff;
                    if ((layouts[i][groupStart] & 0xf0) == 0x20)
                      {
                      // the wheel repeats its items above and below
                      if (itemY > -grid[i][slot].getHeight() && itemY < clipHeight)
                        {
                        grid[i][slot].paint(g, itemX + clipX, itemY + clipY, clipWidth);
                        }
                      // Copies one period above and below let the wheel wrap around.
                      int u = itemY - layouts[i][groupStart + 7];
                      if (u > -grid[i][slot].getHeight() && u < clipHeight)
                        {
                        grid[i][slot].paint(g, itemX + clipX, u + clipY, clipWidth);
                        }
                      int z = u + (layouts[i][groupStart + 7] << 1);
                      if (z > -grid[i][slot].getHeight() && z < clipHeight)
                        {
                        grid[i][slot].paint(g, itemX + clipX, z + clipY, clipWidth);
                        }
                      offset += grid[i][slot].getHeight() + 2;
                      }
                    else
                      {
                      // pages is the item count, recovered as in updateMenu; a second copy one
                      // full run to the right fills the gap when the selector wraps.
                      int pages = layouts[i][groupStart + 7] / (layouts[i][groupStart + 4] - (layouts[i][groupStart + 6] << 1));
                      if (itemX > -layouts[i][groupStart + 3] && itemX < clipWidth)
                        {
                        grid[i][slot].paint(g, itemX + clipX, itemY + clipY, clipWidth);
                        }
                      int z = itemX + layouts[i][groupStart + 3] * pages;
                      if (z > -layouts[i][groupStart + 3] && z < clipWidth)
                        {
                        grid[i][slot].paint(g, z + clipX, itemY + clipY, clipWidth);
                        }
                      selectorX += layouts[i][groupStart + 3];
                      }
                    }
                  position += 4;
                  break;
                case 8:
                  if ((layouts[i][position] & 1024) == 0)
                    {
                    if (itemY > -grid[i][slot].getHeight() && itemY < clipHeight)
                      {
                      grid[i][slot].paint(g, itemX + clipX, itemY + clipY, clipWidth);
                      }
                    offset += grid[i][slot].getHeight() + 2;
                    }
                  position += 7;
                  break;
                default:
                  break;
                }
              // Every non-header item takes a slot, matching layoutMenu.
              slot++;
              continue;
              }
            }
          }
        }
      }
    }

  /**
   * Advances the slide, promotes the pending layout when it ends, then applies keys to the shown
   * groups. Returns the panel slot of a picked type 3 item whose fourth short is -1, or -1; a pick
   * with a target state calls setState instead.
   */
  public final int updateMenu()
    {
    int menuItem = -1;
    if (scrolling != 0)
      {
      if (scrolling > 0)
        {
        // 48 per tick: from 48, five ticks reach 288 and end the slide.
        scrolling = scrolling + 48;
        if (scrolling >= 256) scrolling = 0;
        }
      else
        {
        scrolling = scrolling - 48;
        if (scrolling <= -256) scrolling = 0;
        }
      }
    if (scrolling == 0)
      {
      if (layouts[1] != null)
        {
        // The pending layout and its panels become the shown ones; the old panels are emptied for
        // reuse as the new row 1.
        layouts[0] = layouts[1];
        for (int i = 0; i < 32; i++)
          {
          PanelRenderer swap = grid[0][i];
          grid[0][i] = grid[1][i];
          grid[1][i] = swap;
          }
        this.clearMenuItems(1);
        }
      int k = 0;
      int position = 0;
      while (layouts[0] != null && position < layouts[0].length)
        {
        switch (layouts[0][position] & 0x0F)
          {
          case 1:
            switch (layouts[0][position] & 0xf0)
              {
              case 16:
              case 80:
              case 112:
                // Keys 8 and 2 page a list by three quarters of its visible height, so with 80
                // visible the step is 60. The key is consumed so a later list in the layout
                // doesn't move on the same press.
                if (keys[8] && layouts[0][position + 9] + layouts[0][position + 4] - (layouts[0][position + 6] << 1) < layouts[0][position + 7])
                  {
                  layouts[0][position + 9] = (short)(layouts[0][position + 9] + (((layouts[0][position + 4] - (layouts[0][position + 6] << 1)) * 3) >> 2));
                  keys[8] = false;
                  break;
                  }
                if (keys[2] && layouts[0][position + 9] != 0)
                  {
                  layouts[0][position + 9] = (short)(layouts[0][position + 9] - (((layouts[0][position + 4] - (layouts[0][position + 6] << 1)) * 3) >> 2));
                  keys[2] = false;
                  }
                break;
              case 32:
                {
                // vertical wheel
                if (layouts[0][position + 8] != 0)
                  {
                  // A pending wheel move is applied at most 4 pixels a tick, and scroll wraps
                  // modulo the extent.
                  short j = layouts[0][position + 8];
                  if (j < -4) j = -4;
                  else if (j > 4) j = 4;
                  layouts[0][position + 8] -= j;
                  layouts[0][position + 9] = (short)((layouts[0][position + 9] + layouts[0][position + 7] + j) % layouts[0][position + 7]);
                  break;
                  }
                // Otherwise the wheel's type 3 items are scanned for the highlighted one and its
                // visible neighbours, wrapping from the last to the first.
                int highlighted = -1;
                int offset = 0;
                int panel = k;
                int previous = -1;
                int current = -1;
                int next = -1;
                int first = -1;
                int lastPanel = k;
                int i2 = position + 10;
                while (true)
                  {
                  if (i2 >= layouts[0].length)
                    {
                    if (highlighted != -1)
                      {
                      if (keys[8])
                        {
                        if (current == lastPanel) next = first;
                        // The move is the distance between the two items' centres: two 12-pixel
                        // items give 6 + 2 + 6 = 14, spent over four ticks.
                        layouts[0][position + 8] = (short)((grid[0][current].getHeight() + 1 >> 1) + 2 + (grid[0][next].getHeight() >> 1));
                        }
                      else if (keys[2])
                        {
                        if (current == first) previous = lastPanel;
                        layouts[0][position + 8] = (short)-((grid[0][previous].getHeight() + 1 >> 1) + 2 + (grid[0][current].getHeight() >> 1));
                        }
                      if (keys[5])
                        {
                        if (layouts[0][highlighted + 3] != -1)
                          {
                          this.setState(layouts[0][highlighted + 3]);
                          // setState may have replaced or cleared layouts[0], so scanning stops.
                          position = layouts[0] == null ? 0 : layouts[0].length;
                          }
                        else
                          {
                          menuItem = current;
                          }
                        }
                      }
                    break;
                    }
                  switch (layouts[0][i2] & 0x0F)
                    {
                    case 3:
                      if ((layouts[0][i2] & 1024) == 0)
                        {
                        if (highlighted == -1 && layouts[0][position + 9] >= offset - 1 && layouts[0][position + 9] < offset - 1 + 2 + grid[0][panel].getHeight())
                          {
                          highlighted = i2;
                          current = panel;
                          }
                        offset += grid[0][panel].getHeight() + 2;
                        if (current == -1) previous = panel;
                        else if (current != panel && next == -1) next = panel;
                        lastPanel = panel;
                        if (first == -1) first = panel;
                        }
                      i2 += 4;
                      panel++;
                      continue;
                    default:
                      i2 = layouts[0].length;
                      continue;
                    }
                  }
                break;
                }
              case 48:
                {
                // horizontal selector
                int itemCount = layouts[0][position + 7] / (layouts[0][position + 4] - (layouts[0][position + 6] << 1));
                if (layouts[0][position + 8] != 0)
                  {
                  short j = layouts[0][position + 8];
                  // A pending move is applied at most 64 a tick, so a 256 step takes four ticks;
                  // scroll wraps modulo count × 256, so with three items, 0 moving left gives 704.
                  if (j < -64) j = -64;
                  else if (j > 64) j = 64;
                  layouts[0][position + 8] -= j;
                  layouts[0][position + 9] = (short)((layouts[0][position + 9] + (itemCount << 8) + j) % (itemCount << 8));
                  break;
                  }
                // Left and right queue one whole item.
                if (keys[4]) layouts[0][position + 8] = -256;
                else if (keys[6]) layouts[0][position + 8] = 256;
                if (keys[5])
                  {
                  int highlighted = -1;
                  int offset = 0;
                  int current = k;
                  int panel = k;
                  int i2 = position + 10;
                  while (true)
                    {
                    if (i2 >= layouts[0].length)
                      {
                      if (highlighted != -1)
                        {
                        if (layouts[0][highlighted + 3] != -1)
                          {
                          this.setState(layouts[0][highlighted + 3]);
                          position = layouts[0] == null ? 0 : layouts[0].length;
                          break;
                          }
                        menuItem = current;
                        }
                      break;
                      }
                    switch (layouts[0][i2] & 0x0F)
                      {
                      case 3:
                        if ((layouts[0][i2] & 1024) == 0)
                          {
                          // A pick counts only when the selector rests exactly on an item.
                          if (highlighted == -1 && layouts[0][position + 9] == offset)
                            {
                            highlighted = i2;
                            current = panel;
                            }
                          offset += 256;
                          }
                        i2 += 4;
                        panel++;
                        continue;
                      default:
                        i2 = layouts[0].length;
                        continue;
                      }
                    }
                  }
                break;
                }
              default:
                break;
              }
            position += 10;
            continue;
          case 2:
          case 4:
          case 5:
          case 6:
          case 7:
            // Types 2 to 7 advance the panel counter k; type 8 skips its seven shorts without
            // advancing it.
            position += 3;
            k++;
            continue;
          case 3:
            position += 4;
            k++;
            continue;
          case 8:
            position += 7;
            continue;
          default:
            continue;
          }
        }
      }
    return menuItem;
    }

  /**
   * Drops the layout and empties every panel of the row, setting mode 0 so layoutMenu will fill
   * them again.
   */
  public final void clearMenuItems(int layoutIndex)
    {
    layouts[layoutIndex] = null;
    for (int i = 0; i < 32; i++)
      {
      grid[layoutIndex][i].mode = 0;
      grid[layoutIndex][i].image = null;
      grid[layoutIndex][i].chars = null;
      grid[layoutIndex][i].lineOffsets = null;
      grid[layoutIndex][i].lineWidths = null;
      }
    }

  /**
   * Draws ten pips on a 92×10 bar filled with color: the first power pips whole, the rest from the
   * pip image's later columns through a clip inset by one pixel. Callers pass a stat + 1, so a
   * stat of 0 still shows one full pip.
   */
  public final Image createPowerBar(int power, int color)
    {
    Image image = newImage(10 * 9 + 2, 10);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, 10 * 9 + 2, 10);
    for (int i = 0; i < 10; i++)
      {
      if (i < power)
        {
        g.setClip(i * 9, 0, 10, 10);
        g.drawImage(pipImage, i * 9, 0, Graphics.TOP | Graphics.LEFT);
        }
      else
        {
        g.setClip(i * 9 + 1, 1, 10 - 2, 10 - 2);
        g.drawImage(pipImage, i * 9 - 9, 0, Graphics.TOP | Graphics.LEFT);
        }
      }
    return image;
    }

  /**
   * Copies a PNG image out of the chunks and rewrites its palette chunk with translation's
   * 0xRRGGBB colours before decoding, leaving the stored bytes as they were.
   */
  public final Image loadRecolouredImage(int address, int length, int translation[])
    {
    byte s[];
    int start = 0;
    if (address >= 33935)
      {
      s = romChunks[2];
      start = address - 33935;
      }
    else if (address >= 23433)
      {
      s = romChunks[1];
      start = address - 23433;
      }
    else
      {
      s = romChunks[0];
      start = address;
      }
    byte bytes[] = new byte[length];
    System.arraycopy(s, start, bytes, 0, length);
    // walk the PNG chunks, replace the palette and recompute its CRC
    int i = 8;
    // Chunks start after the 8-byte signature; each is a 4-byte big-endian length j, a 4-byte
    // type, j data bytes and a 4-byte CRC, so the next starts at i + j + 12.
    while (i < bytes.length)
      {
      int j = ((((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8) + (bytes[i + 3] & 0xFF)));
      if ((bytes[i + 4] == 80 && bytes[i + 5] == 76 && bytes[i + 6] == 84 && bytes[i + 7] == 69))
        {
        int k = 0;
        while (k < translation.length)
          {
          // Stops at the palette's own entry count, j / 3; a 48-byte palette takes only 16 of 17
          // colours.
          if (k * 3 >= j) break;
          bytes[i + 8 + k * 3] = (byte)(translation[k] >> 16);
          bytes[i + 9 + k * 3] = (byte)(translation[k] >> 8);
          bytes[i + 10 + k * 3] = (byte)translation[k];
          k++;
          }
        int crc = 0xffffffff; // Initial value
        int poly = 0xedb88320; // bit-reverse the poly
        // The PNG CRC-32 covers the type and data bytes, i + 4 through i + j + 7, and is stored
        // big-endian right after them, so the changed palette still passes the decoder's check.
        for (int n = i + 4; n <= (i + j + 7); n++)
          {
          // b is sign-extended from the byte, but only its low 8 bits are shifted into bit 0 over
          // the eight rounds.
          int b = bytes[n];
          for (int bit = 0; bit < 8; bit++)
            {
            boolean odd = ((crc ^ b) & 1) == 1;
            crc >>>= 1; // shift crc right 1 bit (that's why we need the reverse poly)
            if (odd) crc ^= poly;
            b >>>= 1; // shift it right 1 bit to get the next bit in position
            }
          }
        crc = crc ^ 0xffffffff;
        bytes[i + j + 8] = (byte)(crc >> 24);
        bytes[i + j + 9] = (byte)(crc >> 16);
        bytes[i + j + 10] = (byte)(crc >> 8);
        bytes[i + j + 11] = (byte)crc;
        }
      i = i + j + 12;
      }
    return Image.createImage(bytes, 0, length);
    }

  /**
   * Decodes length bytes at a blob address, chosen by the same address map as readBytes.
   */
  public final Image loadImage(int address, int length)
    {
    if (address >= 33935) return Image.createImage(romChunks[2], address - 33935, length);
    if (address >= 23433) return Image.createImage(romChunks[1], address - 23433, length);
    return Image.createImage(romChunks[0], address, length);
    }

  /**
   * Copies numBytes from an address; the range must lie inside one chunk, and below 23433 only
   * while chunk 0 is loaded.
   */
  public final byte[] readBytes(int location, int numBytes)
    {
    byte bytes[] = new byte[numBytes];
    byte s[];
    if (location >= 33935)
      {
      s = romChunks[2];
      location -= 33935;
      }
    else if (location >= 23433)
      {
      s = romChunks[1];
      location -= 23433;
      }
    else
      {
      s = romChunks[0];
      }
    System.arraycopy(s, location, bytes, 0, numBytes);
    return bytes;
    }

  /**
   * Big-endian, unlike the little-endian save format: bytes 0x01, 0x02 give 258. length is in
   * bytes and must be even; length / 2 shorts are returned.
   */
  public final short[] readShorts(int location, int length)
    {
    byte arr[] = readBytes(location, length);
    short arr2[] = new short[length >> 1];
    int i = 0;
    while (i < length)
      {
      arr2[i >> 1] = (short)(((arr[i] & 0xFF) << 8) + (arr[i + 1] & 0xFF));
      i = i + 2;
      }
    return arr2;
    }

  /**
   * Big-endian ints; length is in bytes, a multiple of 4.
   */
  public final int[] readInts(int location, int length)
    {
    byte arr[] = readBytes(location, length);
    int arr2[] = new int[length >> 2];
    int i = 0;
    while (i < length)
      {
      arr2[i >> 2] = ((((arr[i] & 0xFF) << 24) + ((arr[i + 1] & 0xFF) << 16) + ((arr[i + 2] & 0xFF) << 8) + (arr[i + 3] & 0xFF)));
      i = i + 4;
      }
    return arr2;
    }

  /**
   * Word-wraps text into the panel grid[row][slot], or into a new PanelRenderer when row is -1,
   * and returns the panel. row is the grid row (0 or 1). extent is the line width in pixels and
   * must be above zero. Bit 16 of padding wraps the text in double quotes.
   */
  public final PanelRenderer layoutText(int row, int slot, String text, int extent, int color, int padding)
    {
    PanelRenderer panel;
    int open = text.indexOf('{');
    // "{a|b}" picks a or b depending on the unit option
    if (open != -1)
      {
      // Only the first brace pair is handled. With option bit 0 set, 'x {a|b} y' becomes 'x b y',
      // otherwise 'x a y'.
      int bar = text.indexOf('|');
      int close = text.indexOf('}');
      if ((options & 1) != 0)
        {
        if (close < text.length() - 1) text = text.substring(0, open) + text.substring(bar + 1, close) + text.substring(close + 1);
        else text = text.substring(0, open) + text.substring(bar + 1, close);
        }
      else
        {
        if (close < text.length() - 1) text = text.substring(0, open) + text.substring(open + 1, bar) + text.substring(close + 1);
        else text = text.substring(0, open) + text.substring(open + 1, bar);
        }
      }
    if ((padding & 16) != 0) text = "\"" + text + "\"";
    // Writing into a grid panel replaces its content; mode 2 marks a text panel.
    if (row == -1) panel = new PanelRenderer(this);
    else panel = grid[row][slot];
    panel.mode = 2;
    panel.color = color;
    panel.chars = text.toCharArray();

    int line = -1;
    int width = 0;
    int spacing = textRenderer.charWidth(' ');
    int length = panel.chars.length;
    int charsWidth = textRenderer.charsWidth(panel.chars, 0, panel.chars.length);
    // The arrays allow charsWidth × 3 / extent + 2 lines. offsets[0] is -1, so line k runs from
    // offsets[k] + 1 to offsets[k + 1] - 1.
    int[] offsets = new int[charsWidth * 3 / extent + 3];
    int[] widths = new int[offsets.length - 1];
    offsets[0] = -1;
    // wrap the words into lines no wider than extent
    for (int s = 0; s < length; s++)
      {
      // width is the current word's width; spaces are not counted in it.
      if (panel.chars[s] != ' ') width = width + textRenderer.charWidth(panel.chars[s]);
      if (s == length - 1 || panel.chars[s] == ' ')
        {
        // A word joins the current line when it fits with one space, otherwise it starts a new
        // line, even if wider than extent. Words 20, 20 and 20 wide with space 4 and extent 50
        // give lines of 44 and 20.
        if (!(line != -1 && ((widths[line]) + (width) + (spacing)) <= (extent))) line++;
        else widths[line] = (widths[line]) + (spacing);
        widths[line] = widths[line] + (width);
        // A line's end offset is the index of the space after its last word, or the text length
        // for the final word.
        offsets[line + 1] = s;
        if (s == length - 1) offsets[line + 1]++;
        width = 0;
        }
      }

    // Both arrays are trimmed to the lines used, and the panel width becomes the widest line.
    panel.lineOffsets = new int[line + 2];
    for (int y0 = 0; y0 < line + 2; y0++)
      {
      panel.lineOffsets[y0] = offsets[y0];
      }
    panel.lineWidths = new int[line + 1];
    for (int x1 = 0; x1 < line + 1; x1++)
      {
      panel.lineWidths[x1] = widths[x1];
      }
    panel.width = 0;
    for (int n = 0; n < panel.lineWidths.length; n++)
      {
      if (panel.width < panel.lineWidths[n]) panel.width = panel.lineWidths[n];
      }
    return panel;
    }

  public final Image newImage(int width, int height)
    {
    return Image.createImage(width, height);
    }

  // replaces "%N" in the text with the value
  public final String insertValue(String text, String value)
    {
    // text must contain %N, or substring(0, -1) throws; only the first one is replaced.
    int index = text.indexOf("%N");
    String result = text.substring(0, index) + value;
    if (index != text.length() - 2) result = result + text.substring(index + 2);
    return result;
    }

  /**
   * Runs one tick: handles select and back presses, steps the shown menu, runs the current state's
   * logic, and asks for a repaint. Many branches call setState, which can rebuild the layouts
   * mid-tick.
   */
  public final void updateFrame()
    {
    if (paused) return;
    // A state change sets transition, so the updateFrame that setState calls for menu screens
    // while an outer tick holds busy goes ahead instead of waiting on itself.
    while ((busy || drawing) && !transition)
      {
      try { Thread.sleep(5); }
      catch (Exception e) { }
      }
    busy = true;

    stateTime++;
    // Presses are handled only once a slide has finished.
    if ((gameView.backPressed || gameView.selectPressed) && scrolling == 0)
      {
      if (gameView.selectPressed)
        {
        switch (state)
          {
          case 8:
            if (layouts[1] == null)
              {
              // Shorts 30 and 31 hold the 18-bit hole selection of the type 8 item; an empty
              // selection leaves the screen as it is.
              int selection = (((layouts[0][30] & 65535) << 16) + (layouts[0][31] & 65535));
              if (selection != 0)
                {
                for (int i = 0; i < 18; i++)
                  {
                  this.holes[gameView.mode * 18 + i] = ((selection & (1 << i)) != 0 ? (byte)1 : (byte)0);
                  scores[gameView.mode * 18 + i] = 0;
                  if (gameView.mode == 3) scores[(gameView.mode + 1) * 18 + i] = 0;
                  }
                this.setState(9);
                }
              }
            break;
          case 16:
            // Retry: the ball goes back to where the shot started.
            gameView.ballX[gameView.mode] = gameView.shotStartX[gameView.mode];
            gameView.ballY[gameView.mode] = gameView.shotStartY[gameView.mode];
            gameView.swingFrame = 0;
            gameView.centerView();
            this.setState(10);
            break;
          case 17:
            // Abandons the mode's round.
            gameView.currentHole[gameView.mode] = -1;
            saveNeeded = true;
            this.setState(5);
            break;
          case 18:
            this.resetPersistedStuff();
            saveNeeded = true;
            this.setState(3);
            break;
          case 23:
            gameView.currentHole[gameView.mode] = -1;
            saveNeeded = true;
            this.setState(3);
            break;
          case 27:
            this.setState(3);
            break;
          case 29:
            this.destroyApp(true);
            return;
          case 31:
          case 32:
            // Shorts 21 and 22 are the selector's pending move and position: act only when it is
            // at rest and no new layout is waiting.
            if (layouts[1] == null && layouts[0][21] == 0)
              {
              boolean changed = false;
              int i = layouts[0][22] >> 8;
              switch (state)
                {
                case 31:
                  if (currentBall != i)
                    {
                    // Equips an owned item, or buys it when money covers the price in ballStats[i
                    // × 3 + 2] and then equips it.
                    if ((ballsOwned & (1 << i)) != 0)
                      {
                      currentBall = (byte)i;
                      changed = true;
                      }
                    else if (money >= gameView.ballStats[i * 3 + 2])
                      {
                      money -= gameView.ballStats[i * 3 + 2];
                      ballsOwned = ballsOwned | (1 << i);
                      currentBall = (byte)i;
                      changed = true;
                      }
                    }
                  break;
                case 32:
                  if (currentClub != i)
                    {
                    if ((clubsOwned & (1 << i)) != 0)
                      {
                      currentClub = (byte)i;
                      changed = true;
                      }
                    else if (money >= gameView.clubStats[i * 3 + 2])
                      {
                      money -= gameView.clubStats[i * 3 + 2];
                      clubsOwned = clubsOwned | (1 << i);
                      currentClub = (byte)i;
                      changed = true;
                      }
                    }
                  break;
                default:
                  break;
                }
              if (changed)
                {
                saveNeeded = true;
                // Moving the position back by one and queueing +1 makes the next tick's updateMenu
                // restore it, which the state sees as a change and rebuilds with the new
                // ownership: 512 becomes 511, then 512 again.
                layouts[0][22]--;
                layouts[0][21]++;
                }
              }
            break;
          case 33:
            if (layouts[1] == null && layouts[0][41] == 0)
              {
              int i = layouts[0][42] >> 8;
              // Each hole upgrade costs 25 and is bought once.
              if (money >= 25 && (upgradesOwned & (1 << i)) == 0)
                {
                money -= 25;
                upgradesOwned = upgradesOwned | (1 << i);
                saveNeeded = true;
                layouts[0][42]--;
                layouts[0][41]++;
                }
              }
            break;
          case 39:
            if (layouts[1] == null && layouts[0][21] == 0)
              {
              int i = layouts[0][22] >> 8;
              // With all points spent, select leaves the screen and marks a save.
              if (daysRestedRemaining == 0)
                {
                saveNeeded = true;
                this.setState(3);
                break;
                }
              // Each stat stops at 9.
              if (daysRested[i] != 9)
                {
                daysRested[i]++;
                daysRestedRemaining--;
                layouts[0][22]--;
                layouts[0][21]++;
                }
              }
            break;
          default:
            if (state >= 43)
              {
              // States 43 to 48 page forward, and 48 goes back to 3.
              this.setState(state == 48 ? 3 : state + 1);
              break;
              }
            // Elsewhere select acts as key 5 for the menu code.
            keys[5] = true;
            break;
          }
        gameView.selectPressed = false;
        }
      else if (gameView.backPressed)
        {
        switch (state)
          {
          case 3:
            this.setState(29);
            break;
          case 4:
          case 5:
          case 6:
          case 28:
          case 29:
            this.setState(3);
            // Back slides the old screen out to the right; busy = false makes the tick end after
            // the repaint below.
            scrolling = -48;
            busy = false;
            break;
          case 7:
          case 22:
          case 35:
            this.setState(5);
            scrolling = -48;
            busy = false;
            break;
          case 8:
            this.setState(7);
            scrolling = -48;
            busy = false;
            break;
          case 10:
            this.setState(13);
            break;
          case 11:
          case 13:
            this.setState(10);
            busy = false;
            break;
          case 14:
            // Returning to a shot in flight (42): state is set directly, without setState, so
            // stateTime and the shot continue.
            if (previousState == 42)
              {
              this.clearMenuItems(0);
              state = 12;
              break;
              }
            this.setState(10);
            break;
          case 16:
            // Back in state 16 drops the ball at the drop point with lie quality 100.
            gameView.ballX[gameView.mode] = gameView.dropX[gameView.mode];
            gameView.ballY[gameView.mode] = gameView.dropY[gameView.mode];
            gameView.swingFrame = 0;
            gameView.lieQuality[gameView.mode] = 100;
            gameView.centerView();
            this.setState(10);
            break;
          case 17:
            this.setState(22);
            scrolling = -48;
            busy = false;
            break;
          case 18:
            this.setState(4);
            scrolling = -48;
            busy = false;
            break;
          case 21:
          case 30:
          case 34:
            this.setState(6);
            scrolling = -48;
            busy = false;
            break;
          case 23:
            this.clearMenuItems(0);
            // Back from the confirmation returns to the screen it was opened from.
            this.setState(previousState);
            break;
          case 31:
          case 32:
          case 33:
            this.setState(30);
            scrolling = -48;
            busy = false;
            break;
          case 37:
            this.setState(35);
            scrolling = -48;
            busy = false;
            break;
          case 39:
            if (layouts[1] == null && layouts[0][21] == 0)
              {
              int i = layouts[0][22] >> 8;
              // Back can only remove points given during this visit.
              if (daysRested[i] != daysRestedOnEntry[i])
                {
                daysRested[i]--;
                daysRestedRemaining++;
                layouts[0][22]--;
                layouts[0][21]++;
                }
              }
            break;
          case 42:
            this.clearMenuItems(0);
            state = 12;
            break;
          default:
            if (state >= 43)
              {
              this.setState(state == 43 ? 3 : state - 1);
              scrolling = -48;
              }
            break;
          }
        gameView.backPressed = false;
        }
      // A branch that cleared busy ends the tick here.
      if (!busy)
        {
        gameView.requestRepaint();
        return;
        }
      }
    int menuItem = -1;
    // The generic menu step runs only for states that don't drive updateMenu themselves, when some
    // layout exists and no state change happened this tick.
    if (state != 21 && state != 31 && state != 32 && state != 33 && state != 34 && state != 8 && state != 35 && state != 39 && state != 22
            && (layouts[0] != null || layouts[1] != null) && !transition)
      {
      menuItem = this.updateMenu();
      }
    switch (state)
      {
      case 0:
        // Waits more than five ticks before the long loadAssets call.
        if (stateTime > 5)
          {
          this.loadAssets();
          this.setState(1);
          }
        break;
      case 1: // title screen
        // The title leaves after 50 ticks or any key, once its slide has ended.
        if (scrolling == 0 && (stateTime > 50 || this.clearKeys())) this.setState(3);
        break;
      case 4: // options
        if (menuItem != -1)
          {
          // Slots 1 and 3 are the two option lines laid out in setState(4).
          switch (menuItem)
            {
            case 1:
              if ((options & 1) == 0)
                {
                options |= 1;
                break;
                }
              options &= ~1;
              break;
            case 3:
              if ((options & 4) == 0)
                {
                options |= 4;
                break;
                }
              options &= ~4;
              break;
            default:
              break;
            }
          saveNeeded = true;
          // Rebuilds the screen in place with the new labels, keeping the scroll at short 22 and
          // swapping without a slide.
          short selected = layouts[0][22];
          this.setState(4);
          scrolling = 256;
          layouts[1][22] = selected;
          }
        break;
      case 5: // select game mode
        if (menuItem != -1)
          {
          // Slots 1 to 4 map to modes 0 to 3.
          gameView.mode = (byte)(menuItem - 1);
          // A mode with a round under way goes to its summary instead.
          if (gameView.currentHole[gameView.mode] != -1)
            {
            this.setState(22);
            break;
            }
          gameView.clubs[gameView.mode] = currentClub;
          gameView.balls[gameView.mode] = currentBall;

          if (gameView.mode == 0) bonus = 0;
          else if (gameView.mode == 2) challengeStage = 0;

          switch (gameView.mode)
            {
            case 0:
            case 3:
              this.setState(7);
              break;
            case 1:
              // The first caddie not yet beaten, capped at 11; courses cap at 19.
              currentCaddie = caddiesPlayed >= 12 ? (byte)11 : caddiesPlayed;
              this.setState(35);
              break;
            case 2:
              currentCourse = coursesPlayed >= 20 ? (byte)19 : coursesPlayed;
              this.setState(35);
              break;
            default:
              break;
            }
          }
        break;
      case 7:
        if (menuItem != -1)
          {
          for (int i = 0; i < 18; i++)
            {
            // Slot 2 selects holes 0 to 8, slot 3 holes 9 to 17, any other all 18; slot 3 gives i
            // >= 9 and i < 18.
            this.holes[gameView.mode * 18 + i] = (i >= (menuItem == 3 ? 9 : 0) && i < (menuItem == 2 ? 9 : 18) ? (byte)1 : (byte)0);
            scores[gameView.mode * 18 + i] = 0;
            if (gameView.mode == 3) scores[(gameView.mode + 1) * 18 + i] = 0;
            }
          this.setState(9);
          }
        break;
      case 8:
        {
        // Rebuild pattern shared by states 21 and 31 to 39: the selector position is noted before
        // updateMenu, and the screen is rebuilt when it has changed and come to rest, or on the
        // first tick after a state change.
        short selected = 0;
        int selection = -1;
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][42];
            menuItem = this.updateMenu();
            if (layouts[0][41] == 0 && layouts[0][42] != selected)
              {
              rebuild = true;
              selected = layouts[0][42];
              }
            selection = ((layouts[0][30] & 65535) << 16) + (layouts[0][31] & 65535);
            }
          else menuItem = this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData17[] = this.readShorts(25737, 298);
          // With no selection yet all 18 bits are set, so every hole starts chosen.
          if (selection == -1) selection = 262143;
          menuData17[12] = 21;
          this.showMoneyLabel(24);
          menuData17[28] = 18;
          menuData17[29] = 6;
          menuData17[30] = (short)(selection >> 16);
          menuData17[31] = (short)selection;
          menuData17[32] = (short)(selected >> 8);
          menuData17[23] |= 1024;
          for (int i = 0; i < 18; i++)
            {
            menuData17[43 + i * 4] = 3;
            this.layoutText(1, 3 + i, this.insertValue(this.getText(41), "" + (i + 1)), 114, 0xffffff, 0);
            }
          this.layoutMenu(menuData17);
          layouts[1][42] = selected;
          // On the first build the slide set by layoutMenu runs; later rebuilds swap at once.
          if (!transition) scrolling = 256;
          break;
          }
        if (menuItem != -1 && selection != -1)
          {
          int toggled;
          // Toggles bit menuItem - 2 of the selection and nudges the selector so the next tick
          // rebuilds with it.
          if ((selection & 1 << menuItem - 2) == 0) toggled = selection | 1 << menuItem - 2;
          else toggled = selection & ~(1 << menuItem - 2);
          layouts[0][30] = (short)(toggled >> 16);
          layouts[0][31] = (short)toggled;
          layouts[0][42]--;
          layouts[0][41]++;
          keys[5] = false;
          }
        break;
        }
      case 9:
        // Outside mode 2 the round starts on the first hole marked in holes, with weather reset;
        // mode 2 keeps the hole setupTeeShot chose.
        if (gameView.mode != 2)
          {
          gameView.weatherLevels[gameView.mode] = 0;
          for (int i = 0; i < 18; i++)
            {
            if (holes[gameView.mode * 18 + i] == 1)
              {
              gameView.currentHole[gameView.mode] = (byte)i;
              gameView.setupHole(true);
              // i = 18 ends the loop at the first hole found.
              i = 18;
              }
            }
          }
        else gameView.setupHole(false);
        saveNeeded = true;
        gameView.prepareHole();
        this.setState(10);
        break;
      case 10:
        if (pausedInPlay)
          {
          pausedInPlay = false;
          this.setState(13);
          break;
          }
        gameView.update();
        if (keys[5])
          {
          this.setState(11);
          }
        break;
      case 11:
        if (pausedInPlay)
          {
          pausedInPlay = false;
          this.setState(13);
          break;
          }
        if (swingPhase == 0)
          {
          // Key 11 cancels the swing before it starts.
          if (keys[11])
            {
            this.setState(10);
            break;
            }
          if (keys[5])
            {
            swingPhase = 1;
            keys[5] = false;
            }
          break;
          }
        if (swingPhase == 1)
          {
          // power rises until the key is pressed again
          if (!keys[5]) gameView.swingPower += 12;
          // The power cap is (backswing + 24) × 128 / 90: 290 for a 180-degree backswing, reached
          // after about 25 ticks of 12.
          if (gameView.swingPower <= (gameView.maxBackswing + 24 << 7) / 90 && !keys[5]) break;
          if (gameView.swingPower > (gameView.maxBackswing + 24 << 7) / 90) gameView.swingPower = (gameView.maxBackswing + 24 << 7) / 90;
          swingPhase = 2;
          gameView.swingAccuracy = gameView.swingPower;
          keys[5] = false;
          break;
          }
        if (swingPhase == 2)
          {
          // g is maxPower in the same units: maxPower 45 gives 64.
          int g = (gameView.maxPower << 7) / 90;
          // After the power is set, the needle runs back by step per call, faster on bigger
          // swings: power 290 gives 41, power 128 gives 20.
          int step = gameView.swingPower > 256 ? (gameView.swingPower >> 1) - 104 : (gameView.swingPower >> 5) + 16;
          gameView.swingAccuracy -= step;
          // The needle keeps falling until it passes -g or the key is pressed; a press while still
          // at or above g + 64 is ignored.
          if (gameView.swingAccuracy >= -g && (!keys[5] || gameView.swingAccuracy >= g + 64)) break;
          // A press is credited half a step back.
          if (keys[5]) gameView.swingAccuracy += step >> 1;
          // A press above g gives -64, passing -g gives 64, within half a step of 0 gives a
          // perfect 0, and anything else is scaled by g into -64 to 64.
          if (gameView.swingAccuracy > g) gameView.swingAccuracy = -64;
          else if (gameView.swingAccuracy < -g) gameView.swingAccuracy = 64;
          else if (gameView.swingAccuracy > -(step >> 1) && gameView.swingAccuracy <= step >> 1) gameView.swingAccuracy = 0;
          else gameView.swingAccuracy = -(gameView.swingAccuracy << 6) / g;

          // Squaring keeps the sign and softens near misses: 32 gives 16, and -20 gives -400 >> 6
          // = -7 because the shift floors.
          if (gameView.swingAccuracy < 0) gameView.swingAccuracy = -(gameView.swingAccuracy * gameView.swingAccuracy) >> 6;
          else gameView.swingAccuracy = gameView.swingAccuracy * gameView.swingAccuracy >> 6;

          // Swings under power 256 get half the error.
          if (gameView.swingPower < 256) gameView.swingAccuracy >>= 1;
          this.setState(12);
          break;
          }
        this.setState(12);
        break;
      case 12:
        {
        // A pause during a shot opens 42, which can return here without restarting the shot.
        if (pausedInPlay)
          {
          pausedInPlay = false;
          this.setState(42);
          break;
          }
        gameView.update();
        // swing animation frames for each strength of shot
        byte frameRows[][] = {{0, 1, 7}, {0, 1, 2, 7, 8}, {0, 1, 2, 3, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
        int row;
        // The row is chosen by power: below 16, or with club 16, only the short row plays;
        // 100, 192 and 230 select the longer rows.
        if (gameView.swingPower >= 16 && gameView.selectedClubs[gameView.mode] != 16)
          {
          if (gameView.swingPower < 100) row = 1;
          else if (gameView.swingPower < 192) row = 2;
          else if (gameView.swingPower < 230) row = 3;
          else row = 4;
          }
        else row = 0;
        // One frame per tick from stateTime 1, held on the row's last frame.
        gameView.swingFrame = frameRows[row][stateTime > frameRows[row].length ? frameRows[row].length - 1 : stateTime - 1];

        // Once past frame 6 with the ball stopped, the stroke counts and the result follows.
        if (gameView.swingFrame > 6 && !gameView.isBallMoving())
          {
          byte hole = gameView.currentHole[gameView.mode];
          scores[(gameView.mode + (gameView.mode == 3 ? gameView.currentPlayer : 0)) * 18 + hole]++;

          if (gameView.mode == 0)
            {
            if (gameView.ballX[0] == gameView.holeX && gameView.ballY[0] == gameView.holeY)
              {
              int overPar = scores[0 + hole] - holePar[hole];
              // Rewards by result; the final case fires when over par exceeds 5 - (sum of rest
              // stats >> 3), so a sum of 16 needs more than 3 over.
              if (scores[0 + hole] == 1) achievements[16] = true; // hole in one
              else if (overPar == -3) achievements[15] = true; // albatross
              else if (overPar == -2) achievements[14] = true; // eagle
              else if (overPar == -1)
                {
                achievements[11] = true; // birdie
                if (hole != 0)
                  {
                  int u = 1;
                  // u counts this birdie and the run of birdies on the holes just before it, and
                  // every fourth in a run raises reward 13: birdies on holes 3 to 5 plus this one
                  // on 6 give 4.
                  for (int b = hole - 1; b >= 0; b--)
                    {
                    if (scores[0 + b] - holePar[b] == -1) u++;
                    else b = -1;
                    }
                  if ((u & 3) == 0) achievements[13] = true;
                  }
                }
              else if (overPar == 0) achievements[9] = true; // par
              else if (overPar > 5 - (daysRested[0] + daysRested[1] + daysRested[2] + daysRested[3] >> 3)) achievements[0] = true;
              // Measured from the shot's start to the hole, so this is the length of the holing
              // shot.
              int shotLength = distance(gameView.shotStartX[0] - gameView.holeX, gameView.shotStartY[0] - gameView.holeY);
              if (gameView.selectedClubs[gameView.mode] == 16)
                {
                if (shotLength > 5120) achievements[10] = true;
                }
              else if (!achievements[16])
                {
                achievements[shotLength > 15360 ? 12 : 7] = true;
                }
              }
            else if (gameView.ballTerrain == -2)
              {
              achievements[1] = true;
              }
            else if (gameView.ballTerrain == 3)
              {
              achievements[4] = true;
              }
            else if (gameView.ballTerrain == 2)
              {
              achievements[5] = true;
              }
            else if (gameView.ballTerrain == 8 && gameView.startTerrain != 8 && distance(gameView.ballX[0] - gameView.holeX, gameView.ballY[0] - gameView.holeY) < 171)
              {
              achievements[6] = true;
              }

            // A count of 1 after the increment means the first stroke of the hole, here played
            // with power 248 or more.
            if (scores[0 + hole] == 1 && gameView.swingPower >= 248)
              {
              if (gameView.ballTerrain != 8 && gameView.ballTerrain != 1)
                {
                if (gameView.swingAccuracy < -32) achievements[3] = true;
                else if (gameView.swingAccuracy > 32) achievements[2] = true;
                }
              else if (gameView.swingAccuracy == 0) achievements[8] = true;
              }
            }
          // The view recentres on the ball unless it is holed or the mode is 2.
          if (gameView.mode != 2 && (gameView.ballX[gameView.mode] != gameView.holeX || gameView.ballY[gameView.mode] != gameView.holeY))
            {
            gameView.centerView();
            }

          // Terrains 0, 2, 3, 5 and 9 play the animation of state 25 before the result screen.
          this.setState(gameView.ballTerrain != 2 && gameView.ballTerrain != 3 && gameView.ballTerrain != 0 && gameView.ballTerrain != 5 && gameView.ballTerrain != 9 ? 15 : 25);
          }
        break;
        }
      case 13:
      case 42:
        if (menuItem != -1)
          {
          this.clearMenuItems(0);
          switch (menuItem)
            {
            case 0:
              if (state == 42)
                {
                this.clearMenuItems(0);
                state = 12;
                break;
                }
              this.setState(3);
              break;
            case 1:
              this.setState(14);
              break;
            case 2:
              this.setState(23);
              break;
            case 3:
              this.setState(38);
              break;
            case 4:
              this.setState(36);
              break;
            default:
              break;
            }
          }
        break;
      case 14:
      case 19:
      case 26:
        if (state == 19 && stateTime == 7)
          {
          // At tick 7 the next hole is built: setState(20) shows the loading box and keeps
          // stateTime, and state is set back to 19 directly so its layout and tick count stay.
          gameView.setupHole(previousState == 15);
          this.setState(20);
          gameView.prepareHole();
          state = 19;
          this.savePersistedStuff();
          break;
          }
        // After tick 7 select starts play from 19 or moves 26 to 27; in 14 this branch does
        // nothing further.
        if (stateTime > 7 && keys[5])
          {
          if (state == 19)
            {
            this.setState(10);
            break;
            }
          if (state == 26) this.setState(27);
          break;
          }
        if (layouts[1] == null)
          {
          // Left and right shift the scroll of panels 1 to 11 by one step while the index at that
          // scroll changes and stays valid.
          int k = (keys[4] ? -1 : 0) + (keys[6] ? 1 : 0);
          if (k != 0)
            {
            for (int i = 1; i < 12; i++)
              {
              int r = grid[0][i].indexAtScroll(grid[0][i].scroll);
              int f = grid[0][i].indexAtScroll(grid[0][i].scroll - k);
              if (r != f && f != -1 && grid[0][i].scroll - k >= 0)
                {
                grid[0][i].scroll -= k;
                }
              }
            }
          int k2 = (keys[2] ? -1 : 0) + (keys[8] ? 1 : 0);
          if (k2 != 0)
            {
            // Short 22 selects one of the type 7 rows, from 0 to count - 2 with count in short 21.
            if (k2 == -1 && layouts[0][22] != 0) layouts[0][22]--;
            else if (k2 == 1 && layouts[0][22] < layouts[0][21] - 2) layouts[0][22]++;
            int q = layouts[0][22] + 1;
            int b = 2;
            // find the panel of the selected player
            while (q != 0)
              {
              if (grid[0][b].mode == 7) q--;
              b++;
              }
            int icon = 0;
            // Player 4 shows icon 1, players 5 and up icon 4 + player - 5, others icon 0; short 57
            // then takes text 148 for opponents or 27 otherwise.
            if (grid[0][b - 1].player == 4) icon = 1;
            else if (grid[0][b - 1].player > 4) icon = 4 + grid[0][b - 1].player - 5;
            if (layouts[0][68] != icon)
              {
              layouts[0][68] = (short)icon;
              grid[0][12].image = null;
              grid[0][12].setIcon(icon);
              if (icon > 1)
                {
                layouts[0][57] = 148;
                break;
                }
              layouts[0][57] = 27;
              }
            }
          }
        break;
      case 15:
        if (gameView.mode != 2) gameView.update();
        if (keys[5])
          {
          // in two-player mode the player farther from the hole plays next
          if (gameView.mode == 3 && distance(gameView.ballX[3] - gameView.holeX, gameView.ballY[3] - gameView.holeY) <= distance(gameView.ballX[4] - gameView.holeX, gameView.ballY[4] - gameView.holeY))
            {
            // Slot 3 always holds the player about to hit; ties also swap.
            int j;
            j = gameView.ballX[3];
            gameView.ballX[3] = gameView.ballX[4];
            gameView.ballX[4] = j;
            j = gameView.ballY[3];
            gameView.ballY[3] = gameView.ballY[4];
            gameView.ballY[4] = j;
            j = gameView.shotStartX[3];
            gameView.shotStartX[3] = gameView.shotStartX[4];
            gameView.shotStartX[4] = j;
            j = gameView.shotStartY[3];
            gameView.shotStartY[3] = gameView.shotStartY[4];
            gameView.shotStartY[4] = j;
            j = gameView.dropX[3];
            gameView.dropX[3] = gameView.dropX[4];
            gameView.dropX[4] = j;
            j = gameView.dropY[3];
            gameView.dropY[3] = gameView.dropY[4];
            gameView.dropY[4] = j;
            byte u = gameView.lieQuality[3];
            gameView.lieQuality[3] = gameView.lieQuality[4];
            gameView.lieQuality[4] = u;
            gameView.currentPlayer = (byte)(1 - gameView.currentPlayer);
            gameView.centerView();
            }
          roundLost = false;
          roundWon = false;
          // resultShown 0 means setState(15) stopped at a pending achievement. Entering 15 again
          // shows the next one before the hole result.
          if (resultShown == 0) this.setState(15);
          else if (gameView.ballX[gameView.mode] == gameView.holeX && gameView.ballY[gameView.mode] == gameView.holeY)
            {
            byte hole = gameView.currentHole[gameView.mode];
            int k;
            // Finds the next hole of the round; k = 50 marks one found, so k > 30 below means
            // another hole remains.
            for (k = gameView.currentHole[gameView.mode] + 1; k < 18; k++)
              {
              if (this.holes[gameView.mode * 18 + k] == 1)
                {
                gameView.currentHole[gameView.mode] = (byte)k;
                k = 50;
                }
              }
            if (k > 30) // another hole is left to play
              {
              if (gameView.mode == 1 || gameView.mode == 2) this.checkHoleResult();
              if (!roundLost && !roundWon)
                {
                if (gameView.mode != 2)
                  {
                  // In mode 3 the first shot of the next hole goes to the lower score on the last
                  // hole where the two differed, P1 if none.
                  if (gameView.mode == 3)
                    {
                    gameView.currentPlayer = 0;
                    for (int i = 0; i < gameView.currentHole[3]; i++)
                      {
                      if (scores[54 + i] < scores[72 + i]) gameView.currentPlayer = 0;
                      else if (scores[54 + i] > scores[72 + i]) gameView.currentPlayer = 1;
                      }
                    }
                  this.setState(19);
                  busy = false;
                  // Returns early with busy cleared; state 19 prepares the next hole itself.
                  return;
                  }
                this.setState(10);
                }
              else
                {
                this.setState(roundWon && gameView.mode == 1 ? 26 : 27);
                saveNeeded = true;
                }
              }
            else
              {
              // The round is over.
              gameView.currentHole[gameView.mode] = -1;
              if (gameView.mode != 1 && gameView.mode != 2)
                {
                if (gameView.mode == 0 && bonus > 0)
                  {
                  money += bonus;
                  winnings += bonus;
                  }
                }
              else this.checkHoleResult();
              if (gameView.mode == 0 || gameView.mode == 1)
                {
                int c = 0;
                int b = 0;
                for (int i = 0; i < 18; i++)
                  {
                  if (this.holes[gameView.mode * 18 + i] == 1)
                    {
                    b += scores[gameView.mode * 18 + i];
                    c++;
                    }
                  }
                // Only full 18-hole rounds set the record.
                if (c == 18 && b < record) record = b;
                }
              if (gameView.mode == 2)
                {
                if (!roundLost && !roundWon) this.setState(10);
                else this.setState(27);
                }
              else this.setState(26);
              saveNeeded = true;
              }
            }
          else if (gameView.ballTerrain == -2)
            {
            // Terrain -2 costs a penalty stroke and replays from the shot's start.
            scores[(gameView.mode + (gameView.mode == 3 ? gameView.currentPlayer : 0)) * 18 + gameView.currentHole[gameView.mode]]++;
            gameView.ballX[gameView.mode] = gameView.shotStartX[gameView.mode];
            gameView.ballY[gameView.mode] = gameView.shotStartY[gameView.mode];
            gameView.swingFrame = 0;
            gameView.centerView();
            this.setState(10);
            }
          else if (gameView.ballTerrain == 3)
            {
            scores[(gameView.mode + (gameView.mode == 3 ? gameView.currentPlayer : 0)) * 18 + gameView.currentHole[gameView.mode]]++;
            // Terrain 3 costs a penalty stroke; entering 10 with the ball still in terrain 3 sends
            // play to state 16.
            this.setState(10);
            }
          else if (gameView.mode == 2)
            {
            this.checkHoleResult();
            if (!roundLost && !roundWon)
              {
              gameView.centerView();
              this.setState(10);
              }
            else
              {
              this.setState(27);
              saveNeeded = true;
              }
            }
          else
            {
            this.setState(10);
            saveNeeded = true;
            }
          if (roundWon)
            {
            switch (gameView.mode)
              {
              case 1:
                // Prizes are paid only for the first win, which also unlocks the next caddie or
                // course.
                if (currentCaddie == caddiesPlayed)
                  {
                  short q = readShorts(26209, 48)[currentCaddie << 1];
                  money += q;
                  winnings += q;
                  short q2 = readShorts(26209, 48)[(currentCaddie << 1) + 1];
                  daysRestedRemaining += q2;
                  caddiesPlayed++;
                  }
                break;
              case 2:
                if (currentCourse == coursesPlayed)
                  {
                  short q = readShorts(26257, 40)[currentCourse];
                  money += q;
                  winnings += q;
                  coursesPlayed++;
                  }
                break;
              default:
                break;
              }
            }
          if (roundLost || roundWon)
            {
            gameView.currentHole[gameView.mode] = -1;
            if (gameView.mode == 1)
              {
              int totals[] = new int[13];
              for (int i = 0; i < 13; i++)
                {
                // Totals here cover all 18 holes; opponents without strokes are skipped.
                for (int j = 0; j < 18; j++) totals[i] += scores[i * 18 + j];
                }
              for (int i = 0; i < 8; i++)
                {
                if (totals[5 + i] != 0)
                  {
                  matchesPlayed[i]++;
                  // matchesWon rises when the player's total beat this opponent's.
                  if (totals[5 + i] > totals[1]) matchesWon[i]++;
                  }
                }
              }
            }
          saveNeeded = true;
          }
        break;
      case 21:
        {
        short selected = 0;
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][22];
            this.updateMenu();
            if (layouts[0][21] == 0 && layouts[0][22] != selected)
              {
              rebuild = true;
              selected = layouts[0][22];
              }
            }
          else this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData2[] = this.readShorts(24237, 204);
          this.showMoneyLabel(14);
          // Selector pages 0 to 6: records, counts, money, then one page per rest stat with its
          // power bar.
          switch (selected >> 8)
            {
            case 0:
              menuData2[61] = 2;
              this.layoutText(1, 8, this.insertValue(this.getText(80), "" + record), 104, 0xffffff, 0);
              menuData2[64] = 2;
              this.layoutText(1, 9, this.insertValue(this.getText(81), this.formatDistance(longestShot, 0, false)), 104, 0xffffff, 0);
              menuData2[67] = 2;
              this.layoutText(1, 10, this.insertValue(this.getText(82), this.formatDistance(longestPutt, 0, true)), 104, 0xffffff, 0);
              break;
            case 1:
              menuData2[61] = 2;
              this.layoutText(1, 8, this.insertValue(this.getText(83), "" + rounds), 104, 0xffffff, 0);
              menuData2[64] = 2;
              this.layoutText(1, 9, this.insertValue(this.getText(84), "" + birdies), 104, 0xffffff, 0);
              menuData2[67] = 2;
              this.layoutText(1, 10, this.insertValue(this.getText(85), "" + eagles), 104, 0xffffff, 0);
              menuData2[70] = 2;
              this.layoutText(1, 11, this.insertValue(this.getText(86), "" + albatrosses), 104, 0xffffff, 0);
              menuData2[73] = 2;
              this.layoutText(1, 12, this.insertValue(this.getText(87), "" + holesInOne), 104, 0xffffff, 0);
              break;
            case 2:
              menuData2[61] = 2;
              this.layoutText(1, 8, this.insertValue(this.getText(89), "" + winnings), 104, 0xffffff, 0);
              menuData2[64] = 2;
              this.layoutText(1, 9, this.insertValue(this.getText(88), "" + money), 104, 0xffffff, 0);
              break;
            case 3:
            case 4:
            case 5:
            case 6:
              menuData2[61] = 2;
              menuData2[63] = (short)(109 + (selected >> 8) - 3);
              menuData2[64] = 4;
              grid[1][9].setImage(this.createPowerBar(daysRested[(selected >> 8) - 3] + 1, 0x227744));
              menuData2[67] = 2;
              menuData2[69] = (short)(115 + (selected >> 8) - 3);
              break;
            default:
              break;
            }
          this.layoutMenu(menuData2);
          layouts[1][22] = selected;
          if (!transition) scrolling = 256;
          }
        break;
        }
      case 22:
        this.updateMenu();
        break;
      case 24:
        gameView.update();
        if (keys[5]) this.setState(10);
        break;
      case 25:
        {
        gameView.update();
        int frameCount = grid[0][0].getWidth() * grid[0][0].getHeight() / 529;
        if (stateTime > frameCount + 14)
          {
          this.clearMenuItems(0);
          this.setState(15);
          }
        break;
        }
      case 27:
        if (keys[5]) this.setState(3);
        break;
      case 31:
      case 32:
        {
        short selected = 0;
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][22];
            this.updateMenu();
            if (layouts[0][21] == 0 && layouts[0][22] != selected)
              {
              rebuild = true;
              selected = layouts[0][22];
              }
            }
          else this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData17[] = this.readShorts(24589, 294);
          this.showMoneyLabel(19);
          int i2 = selected >> 8;
          if (state == 31)
            {
            // Short 79 shows text 131 for the equipped item and 130 for an owned one; otherwise
            // panel 12 shows the price.
            if (currentBall == i2) menuData17[79] = 131;
            else if ((ballsOwned & (1 << i2)) != 0) menuData17[79] = 130;
            else this.layoutText(1, 12, "$" + gameView.ballStats[(i2 * 3) + 2], 104, 0xffffff, 0);
            menuData17[82] = 109;
            menuData17[88] = 114;
            menuData17[94] = (short)(208 + i2);
            // Ball stats 0 and 1 show as stat × 2 pips.
            grid[1][14].setImage(this.createPowerBar((gameView.ballStats[(i2 * 3) + 0] * 10) / 5, 0x227744));
            grid[1][16].setImage(this.createPowerBar((gameView.ballStats[(i2 * 3) + 1] * 10) / 5, 0x227744));
            grid[1][21].setImage(this.loadImage(27041, 282));
            }
          else
            {
            if (currentClub == i2) menuData17[79] = 131;
            else if ((clubsOwned & (1 << i2)) != 0) menuData17[79] = 130;
            else this.layoutText(1, 12, "$" + gameView.clubStats[(i2 * 3) + 2], 104, 0xffffff, 0);
            menuData17[82] = 109;
            menuData17[88] = 113;
            menuData17[94] = (short)(230 + i2);
            grid[1][14].setImage(this.createPowerBar((gameView.clubStats[(i2 * 3) + 0] * 10) / 5, 0x227744));
            // Club stat 1 shows as (stat + 2) × 10 / 7 pips, so 5 gives 10.
            grid[1][16].setImage(this.createPowerBar(((gameView.clubStats[(i2 * 3) + 1] + 2) * 10) / 7, 0x227744));
            grid[1][21].setImage(this.loadImage(26698, 343));
            }
          for (int i = 0; i < 11; i++)
            {
            // Eleven selector pages take texts from 197 for balls and from 219 for clubs.
            menuData17[25 + i * 4] = (short)((state == 31 ? 197 : 219) + i);
            }
          this.layoutMenu(menuData17);
          layouts[1][22] = selected;
          if (!transition) scrolling = 256;
          }
        break;
        }
      case 33:
        {
        short selected = 0;
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][42];
            this.updateMenu();
            if (layouts[0][41] == 0 && layouts[0][42] != selected)
              {
              rebuild = true;
              selected = layouts[0][42];
              }
            }
          else this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData17[] = this.readShorts(25737, 324);
          menuData17[12] = 124;
          this.showMoneyLabel(24);
          menuData17[28] = 18;
          menuData17[29] = 6;
          // The owned-upgrade bits go to the type 8 item as its packed 32-bit value.
          menuData17[30] = (short)(upgradesOwned >> 16);
          menuData17[31] = (short)upgradesOwned;
          menuData17[32] = (short)(selected >> 8);
          // Price $25 for an upgrade not owned, text 130 otherwise.
          if ((upgradesOwned & 1 << (selected >> 8)) == 0) this.layoutText(1, 1, "$25", 104, 0xffffff, 0);
          else menuData17[25] = 130;
          for (int i = 0; i < 18; i++)
            {
            menuData17[43 + i * 4] = 3;
            this.layoutText(1, 3 + i, this.getText(40) + " " + (i + 1), 114, 0xffffff, 0);
            }
          this.layoutMenu(menuData17);
          layouts[1][42] = selected;
          if (!transition) scrolling = 256;
          }
        break;
        }
      case 34:
        {
        short selected = 0;
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][22];
            this.updateMenu();
            if (layouts[0][21] == 0 && layouts[0][22] != selected)
              {
              rebuild = true;
              selected = layouts[0][22];
              }
            }
          else this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData2[] = this.readShorts(24883, 274);
          this.showMoneyLabel(21);
          for (int i = 0; i < 8; i++)
            {
            boolean unlocked = false;
            int z = 0;
            // An opponent is unlocked once it appears in any unlocked caddie's list.
            for (int i2 = 0; i2 < 12 && i2 < this.caddiesPlayed + 1; i2++)
              {
              byte k = this.caddieTable[z];
              for (int i3 = 0; i3 < k; i3++)
                {
                if (this.caddieTable[z + 1 + i3] == i) unlocked = true;
                }
              z = z + 2 + k + this.caddieTable[z + 1 + k];
              }
            if (unlocked) menuData2[25 + i * 4] = (short)(241 + i);
            else menuData2[25 + i * 4] = 125;
            if (i == selected >> 8)
              {
              if (unlocked)
                {
                menuData2[65] = 2;
                this.layoutText(1, 9, this.insertValue(this.getText(126), "" + matchesPlayed[i]), 104, 0xffffff, 0);
                menuData2[68] = 2;
                this.layoutText(1, 10, this.insertValue(this.getText(127), "" + matchesWon[i]), 104, 0xffffff, 0);
                for (int i3 = 0; i3 < 4; i3++)
                  {
                  menuData2[71 + i3 * 6] = 2;
                  menuData2[73 + i3 * 6] = (short)(109 + i3);
                  menuData2[74 + i3 * 6] = 4;
                  grid[1][12 + (i3 << 1)].setImage(this.createPowerBar(bonusTable[i * 4 + i3] + 1, 0x227744));
                  }
                menuData2[95] = 2;
                menuData2[97] = (short)(249 + i);
                menuData2[136] = (short)((selected >> 8) + 4);
                // continue skips the locked-page settings below.
                continue;
                }
              menuData2[65] = 2;
              menuData2[67] = 125;
              menuData2[136] = (short)(-(selected >> 8) - 1);
              }
            }
          this.layoutMenu(menuData2);
          layouts[1][22] = selected;
          if (!transition) scrolling = 256;
          }
        break;
        }
      case 35:
        {
        // Before the first build the selector starts on the current caddie or course.
        short selected = (short)((gameView.mode == 2 ? currentCourse : currentCaddie) << 8);
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][42];
            menuItem = this.updateMenu();
            if (layouts[0][41] == 0 && layouts[0][42] != selected)
              {
              rebuild = true;
              selected = layouts[0][42];
              }
            }
          else menuItem = this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData17[] = this.readShorts(25737, 298);
          byte unlocked = gameView.mode == 2 ? coursesPlayed : caddiesPlayed;
          if (gameView.mode == 2)
            {
            menuData17[12] = 39;
            menuData17[28] = 20;
            menuData17[29] = 5;
            }
          else
            {
            menuData17[12] = 9;
            menuData17[28] = 12;
            menuData17[29] = 6;
            }
          this.showMoneyLabel(24);
          // unlocked + 1 low bits enable the caddies or courses beaten so far and the next one: 2
          // beaten gives 0b111.
          menuData17[30] = (short)((1 << unlocked + 1) - 1 >> 16);
          menuData17[31] = (short)((1 << unlocked + 1) - 1);
          menuData17[32] = (short)(selected >> 8);
          // A caddie or course not yet beaten shows its prize; a beaten one shows text 137.
          if (selected >> 8 >= unlocked)
            {
            this.layoutText(1, 1, this.insertValue(this.getText(135), "" + (gameView.mode == 2 ? readShorts(26257, 40)[selected >> 8] : readShorts(26209, 48)[selected >> 8 << 1])), 104, 0xffffff, 0);
            }
          else menuData17[25] = 137;
          for (int i = 0; i <= unlocked && i < (gameView.mode == 2 ? 20 : 12); i++)
            {
            menuData17[43 + i * 4] = 3;
            this.layoutText(1, 3 + i, this.getText(gameView.mode == 2 ? 39 : 9) + " " + (i + 1), 114, 0xffffff, 0);
            }
          this.layoutMenu(menuData17);
          layouts[1][42] = selected;
          if (!transition) scrolling = 256;
          break;
          }
        if (menuItem != -1)
          {
          if (gameView.mode == 2) currentCourse = (byte)(selected >> 8);
          else currentCaddie = (byte)(selected >> 8);
          this.setState(37);
          }
        break;
        }
      case 36:
      case 38:
        gameView.update();
        if (keys[5])
          {
          if (previousState == 42)
            {
            this.clearMenuItems(0);
            state = 12;
            break;
            }
          this.setState(10);
          }
        break;
      case 37:
        if (keys[5])
          {
          if (layouts[1] == null)
            {
            if (gameView.mode == 1)
              {
              // Mode 1 clears the player's and all eight opponents' rows, then marks the current
              // caddie's holes from its table entry, numbered from 1, before loading the round.
              for (int i = 0; i < 18; i++)
                {
                this.holes[18 + i] = 0;
                scores[18 + i] = 0;
                for (int j = 0; j < 8; j++) scores[(5 + j) * 18 + i] = 0;
                }
              int z = 0;
              for (int i = 0; i < 12 && i < this.caddiesPlayed + 1; i++)
                {
                byte k = this.caddieTable[z];
                byte holeCount = this.caddieTable[z + 1 + k];
                if (i == this.currentCaddie)
                  {
                  for (int m = 0; m < holeCount; m++)
                    {
                    this.holes[18 + this.caddieTable[z + 2 + k + m] - 1] = 1;
                    }
                  }
                z = z + 2 + k + holeCount;
                }
              this.setState(9);
              break;
              }
            // Mode 2 clears the challenge row and sets up its first tee shot.
            for (int i = 0; i < 18; i++) scores[36 + i] = 0;
            this.setupTeeShot();
            }
          break;
          }
        // Every 16 ticks the opponent icon in panel 7 moves to the next opponent; the count k must
        // be above zero.
        if ((stateTime & 0x0F) == 1 && gameView.mode == 1)
          {
          // cycle through the opponents' pictures
          int z = 0;
          for (int i = 0; i < 12 && i < this.caddiesPlayed + 1; i++)
            {
            byte k = this.caddieTable[z];
            if (i == this.currentCaddie)
              {
              // Uses the pending row while a new layout waits to slide in.
              int row = (layouts[1] == null ? 0 : 1);
              grid[row][7].image = null;
              grid[row][7].setIcon(4 + this.caddieTable[z + 1 + (stateTime >> 4) % k]);
              }
            z = z + 2 + k + this.caddieTable[z + 1 + k];
            }
          }
        break;
      case 39:
        {
        short selected = 0;
        boolean rebuild = false;
        if (!transition)
          {
          if (layouts[1] == null)
            {
            selected = layouts[0][22];
            this.updateMenu();
            if (layouts[0][21] == 0 && layouts[0][22] != selected)
              {
              rebuild = true;
              selected = layouts[0][22];
              }
            }
          else this.updateMenu();
          }
        else rebuild = true;
        if (rebuild)
          {
          short menuData2[] = this.readShorts(24237, 204);
          // Hides the first three selector pages, so pages 0 to 3 are the four rest stats.
          menuData2[23] |= 1024;
          menuData2[27] |= 1024;
          menuData2[31] |= 1024;
          // Panel 14 shows the points left.
          this.layoutText(1, 14, "" + daysRestedRemaining, 0x80, 0xffffff, 0);
          menuData2[61] = 2;
          menuData2[63] = (short)(109 + (selected >> 8));
          menuData2[64] = 4;
          grid[1][9].setImage(this.createPowerBar(daysRested[selected >> 8] + 1, 0x227744));
          menuData2[67] = 2;
          menuData2[69] = (short)(115 + (selected >> 8));
          this.layoutMenu(menuData2);
          layouts[1][22] = selected;
          if (!transition) scrolling = 256;
          }
        break;
        }
      default:
        break;
      }
    busy = false;
    transition = false;
    gameView.requestRepaint();
    try { Thread.sleep(5); }
    catch (Exception e) { }
    }

  /**
   * Places the tee shot of the current challenge stage: picks the hole, sets it up, applies
   * weather and wind from courseTable, puts the ball where the challenge type needs it, then loads
   * the hole through state 9 for stage 0, or directly under state 20's loading screen for later
   * stages.
   */
  public final void setupTeeShot()
    {
    switch (courseTable[100 + currentCourse])
      {
      // Type 19 plays holes 0, 2 and 10 as stages 0 to 2.
      case 19:
        switch (challengeStage)
          {
          case 0:
            gameView.currentHole[2] = 0;
            break;
          case 1:
            gameView.currentHole[2] = 2;
            break;
          case 2:
            gameView.currentHole[2] = 10;
            break;
          default:
            break;
          }
        break;
      default:
        // Other types take their hole from column t of courseTable.
        gameView.currentHole[2] = courseTable[courseTable[100 + currentCourse]];
        break;
      }
    gameView.setupHole(true);
    gameView.weatherLevels[2] = courseTable[20 + courseTable[100 + currentCourse]];
    gameView.windLevels[4] = courseTable[40 + courseTable[100 + currentCourse]];
    gameView.windLevels[5] = courseTable[60 + courseTable[100 + currentCourse]];
    switch (courseTable[100 + currentCourse])
      {
      // Types without a case keep the ball where setupHole put it; some types start from fixed
      // positions, others at an offset from the hole.
      case 3:
        gameView.ballX[2] = 47872;
        gameView.ballY[2] = 6656;
        break;
      case 4:
        gameView.ballX[2] = 52224;
        gameView.ballY[2] = 10752;
        break;
      case 5:
        gameView.ballX[2] = 39168;
        gameView.ballY[2] = 7424;
        break;
      case 6:
        gameView.ballX[2] = 35840;
        gameView.ballY[2] = 2048;
        break;
      case 7:
        gameView.ballX[2] = 30976;
        gameView.ballY[2] = 11520;
        break;
      case 8:
        gameView.ballX[2] = gameView.holeX + 660;
        gameView.ballY[2] = gameView.holeY + 784;
        break;
      case 10:
        gameView.ballX[2] = 46592;
        gameView.ballY[2] = 11776;
        break;
      case 11:
        gameView.ballX[2] = 19968;
        gameView.ballY[2] = 8960;
        break;
      case 12:
        gameView.ballX[2] = gameView.holeX - 779;
        gameView.ballY[2] = gameView.holeY + 914;
        break;
      case 13:
        gameView.ballX[2] = 43776;
        gameView.ballY[2] = 15104;
        break;
      case 15:
        gameView.ballX[2] = gameView.holeX + 1767;
        gameView.ballY[2] = gameView.holeY + 645;
        break;
      case 16:
        gameView.ballX[2] = 13312;
        gameView.ballY[2] = 15104;
        // scores[43] is hole 7 in the challenge row, 36 to 53; this type starts with that count
        // one higher.
        scores[43]++;
        break;
      default:
        break;
      }
    gameView.centerView();
    if (challengeStage == 0)
      {
      this.setState(9);
      }
    else
      {
      this.setState(20);
      gameView.prepareHole();
      }
    }

  /**
   * Sets roundWon and roundLost for modes 1 and 2 from the scores and the last shot; other modes
   * are left alone. In mode 2 it may also advance a multi-stage challenge through setupTeeShot.
   */
  public final void checkHoleResult()
    {
    switch (gameView.mode)
      {
      case 1:
        {
        int wins = 0;
        int losses = 0;
        int unplayed = 0;
        int best = 9999;
        int total = 0;
        int par = 0;
        int unplayedPar = 0;
        int opponentTotals[] = new int[8];
        // For each round hole with player strokes: won means no opponent with strokes beat the
        // player, lost means none did worse, and an all-tie counts as both. Holes without strokes
        // count as unplayed, with their par.
        for (int i = 0; i < 18; i++)
          {
          if (holes[18 + i] == 1)
            {
            boolean won = true;
            boolean lost = true;
            total += scores[18 + i];
            if (scores[18 + i] != 0)
              {
              for (int j = 0; j < 8; j++)
                {
                if (scores[(5 + j) * 18 + i] != 0)
                  {
                  opponentTotals[j] += scores[(5 + j) * 18 + i];
                  if (scores[(5 + j) * 18 + i] < scores[18 + i]) won = false;
                  else if (scores[(5 + j) * 18 + i] > scores[18 + i]) lost = false;
                  }
                }
              par += holePar[i];
              if (won) wins++;
              if (lost) losses++;
              continue;
              }
            unplayed++;
            unplayedPar += holePar[i];
            }
          }
        // best is the lowest total among opponents who have strokes.
        for (int i = 0; i < 8; i++)
          {
          if (opponentTotals[i] != 0 && opponentTotals[i] < best) best = opponentTotals[i];
          }
        switch (currentCaddie)
          {
          case 0:
          case 5:
          case 7:
          case 9:
            // Match play: won once the lead exceeds the holes left, lost once the deficit reaches
            // them. 9 holes, after 7 with 4 won and 1 lost: 4 - 1 - 2 = 1 > 0, won.
            roundWon = wins - losses - unplayed > 0;
            roundLost = losses - wins - unplayed >= 0;
            break;
          case 1:
            // Needs a finished round under par that beats every opponent. total + unplayed is the
            // least possible final score, so the round is lost once that can no longer end below
            // par.
            roundWon = unplayed == 0 && total < par && total < best;
            roundLost = total + unplayed > par + unplayedPar - 1;
            break;
          case 2:
          case 4:
          case 11:
            roundWon = unplayed == 0 && total < best;
            break;
          case 3:
            // Same with two under par; caddie 10 below needs four under.
            roundWon = unplayed == 0 && total < par - 1 && total < best;
            roundLost = total + unplayed > par + unplayedPar - 2;
            break;
          case 6:
            // Must beat the best opponent by 2; caddie 8 by 3.
            roundWon = unplayed == 0 && total < best - 1;
            break;
          case 8:
            roundWon = unplayed == 0 && total < best - 2;
            break;
          case 10:
            roundWon = unplayed == 0 && total < par - 3 && total < best;
            roundLost = total + unplayed > par + unplayedPar - 4;
            break;
          default:
            break;
          }
        // A finished round not won is lost.
        roundLost |= unplayed == 0 && !roundWon;
        break;
        }
      case 2:
        // Each challenge type has its own failure test on the last shot; types 14 and 16 to 18 are
        // won by holing within 2 strokes, par strokes or 3 strokes.
        switch (courseTable[100 + currentCourse])
          {
          case 0:
            // Distances are in distance() units; a shot shorter than 56320 of them, or one ending
            // in terrain -2 or 3, fails.
            roundLost = distance(gameView.ballX[2] - gameView.shotStartX[2], gameView.ballY[2] - gameView.shotStartY[2]) < 56320 || gameView.ballTerrain == -2 || gameView.ballTerrain == 3;
            break;
          case 1:
          case 7:
            // Must hole out or end on terrain 8, and stay out of terrains -2 and 3.
            roundLost = (gameView.ballX[2] != gameView.holeX || gameView.ballY[2] != gameView.holeY) && gameView.ballTerrain != 8 || gameView.ballTerrain == -2 || gameView.ballTerrain == 3;
            break;
          case 2:
            // Needs power 248 or more with accuracy within ±4.
            roundLost = gameView.swingPower < 248 || gameView.swingAccuracy < -4 || gameView.swingAccuracy > 4 || gameView.ballTerrain == -2 || gameView.ballTerrain == 3;
            break;
          case 3:
            roundLost = (gameView.ballX[2] != gameView.holeX || gameView.ballY[2] != gameView.holeY) && gameView.ballTerrain != 8 || gameView.shotLies[2] != 1;
            break;
          case 4:
            roundLost = (gameView.ballX[2] != gameView.holeX || gameView.ballY[2] != gameView.holeY) && gameView.ballTerrain != 8 || gameView.swingAccuracy >= -4;
            break;
          case 5:
            roundLost = distance(gameView.ballX[2] - gameView.holeX, gameView.ballY[2] - gameView.holeY) > 768 || gameView.shotLies[2] != 2;
            break;
          case 6:
            roundLost = gameView.ballTerrain != 1 || gameView.swingAccuracy <= 4;
            break;
          case 8:
          case 12:
          case 15:
            roundLost = gameView.ballX[2] != gameView.holeX || gameView.ballY[2] != gameView.holeY;
            break;
          case 9:
            roundLost = distance(gameView.ballX[2] - gameView.shotStartX[2], gameView.ballY[2] - gameView.shotStartY[2]) < 61440 || gameView.ballTerrain == -2 || gameView.ballTerrain == 3;
            break;
          case 10:
            roundLost = distance(gameView.ballX[2] - gameView.holeX, gameView.ballY[2] - gameView.holeY) > 512 || gameView.ballTerrain != 8;
            break;
          case 11:
            roundLost = gameView.ballX[2] != gameView.holeX || gameView.ballY[2] != gameView.holeY || gameView.shotLies[2] != 2;
            break;
          case 13:
            roundLost = distance(gameView.ballX[2] - gameView.holeX, gameView.ballY[2] - gameView.holeY) > 256 || gameView.ballTerrain != 8;
            break;
          case 14:
            roundWon = gameView.ballX[2] == gameView.holeX && gameView.ballY[2] == gameView.holeY;
            roundLost = !roundWon && scores[36 + gameView.currentHole[2]] >= 2;
            break;
          case 16:
          case 17:
            roundWon = gameView.ballX[2] == gameView.holeX && gameView.ballY[2] == gameView.holeY;
            roundLost = !roundWon && scores[36 + gameView.currentHole[2]] >= holePar[gameView.currentHole[2]];
            break;
          case 18:
            roundWon = gameView.ballX[2] == gameView.holeX && gameView.ballY[2] == gameView.holeY;
            roundLost = !roundWon && scores[36 + gameView.currentHole[2]] >= 3;
            break;
          case 19:
            if (gameView.ballX[2] == gameView.holeX && gameView.ballY[2] == gameView.holeY)
              {
              // Type 19 runs three stages, each to be holed within par.
              if (challengeStage < 2)
                {
                challengeStage++;
                this.setupTeeShot();
                break;
                }
              roundWon = true;
              break;
              }
            if (scores[36 + gameView.currentHole[2]] >= holePar[gameView.currentHole[2]])
              {
              roundLost = true;
              }
            break;
          default:
            break;
          }
        // challenges made of several stages
        if (courseTable[80 + courseTable[100 + currentCourse]] != 0)
          {
          if (!roundLost)
            {
            // Not lost: the next stage is set up, or the last one wins the round; courseTable[80 +
            // t] is the stage count.
            if (challengeStage < courseTable[80 + courseTable[100 + currentCourse]] - 1)
              {
              challengeStage++;
              this.setupTeeShot();
              break;
              }
            roundWon = true;
            }
          break;
          }
        // An undecided shot recentres the view on the ball.
        if (!roundLost && !roundWon)
          {
          gameView.centerView();
          }
        break;
      default:
        break;
      }
    }
  }
