import java.util.TimerTask;

/**
 * The game's clock: the MIDlet schedules it every 100 ms and each run is one step of the game.
 */
public class GameTimerTask
  extends TimerTask
  {
  public JavaGolfMIDlet midlet;

  public GameTimerTask(JavaGolfMIDlet midlet)
    {
    this.midlet = midlet;
    }

  public final void run()
    {
    midlet.updateFrame();
    }
  }
