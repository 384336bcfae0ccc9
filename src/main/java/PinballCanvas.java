/*
 * Runs a single-threaded pinball game on a MIDP canvas. The constructor loads settings and the
 * first resources. run() then loops about every 50 ms, switching on gameState to step the physics,
 * play the splash, title and loading sequence, and drive the menus, text screens and high-score
 * entry, while paint() draws whatever the current state needs. Key events from the UI thread are
 * mapped to indices through keyCodes and fed into a synchronized ring queue plus a held-key array,
 * which handleInput reads once per frame. Table hits are turned into numbered events by
 * dispatchEvent and handed to Trigger objects, whose byte scripts runScript executes. Resources
 * come from packed streams read in a fixed order, and sound and high scores share one record-store
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: game loop, table physics, rendering, menus and high scores.
 */
public final class PinballCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Position of the ball sprite that drawHud bounces around the menu screens; after a wall bounce
   * the speeds jump to 15 and 12 and then fall back by one per frame to 5 and 4.
   */
  public static int logoX = 35;
  public static int logoY = 40;
  public static int logoSpeedX = 5;
  public static int logoSpeedY = 4;
  public static int logoDirX = 1;
  public static int logoDirY = 1;
  /**
   * Vertical offset of the title during the intro; once titleOffset reaches 110, each frame of
   * state 1025 halves it and flips its sign, so the title settles with a damped bounce.
   */
  public static int logoOffsetY = 16;
  /**
   * Frames counted after the title has dropped; more than 20 moves the intro on to the loading
   * state 1026.
   */
  public static int fadeTicks;
  public static int flipperCount;
  public static int menuTextX;
  public static int menuSpacing;
  public static int lampCount;
  public static int hudHeight;
  /**
   * Number of progressLoad calls so far; the loading bar is 170 * loadProgress >> 3 pixels wide,
   * so eight calls fill it.
   */
  public static int loadProgress;
  /**
   * Camera offset in screen pixels, recomputed each physics step from the lowest ball and clamped
   * to 0..scrollLimit vertically.
   */
  public static int scrollX;
  public static int scrollY;
  /**
   * Plunger charge: it grows by 10 per frame while a launch key is held, up to 160, and on release
   * it becomes launchPower as a percentage (chargeTicks * 100 / 160).
   */
  public static int chargeTicks;
  public static int launchPower;
  /**
   * Frames left to draw the overlay image after play begins; triggerFlash sets it to 30.
   */
  public static int flashTicks;
  /**
   * Y of the last point of the wall polyline with id -1; a released plunger arms the launch only
   * when the ball is within 5 units of this height.
   */
  public static int ballMaxY;
  /**
   * Largest allowed scrollY; after the fonts load it becomes 16 plus the HUD height, so the table
   * can scroll under the status bar.
   */
  public static int scrollLimit = 16;
  public static int titleOffset = 10;
  /**
   * Set by a plunger release while the ball rests on the plunger; dispatchEvent consumes it on the
   * ball's next plunger-wall contact and applies the launch push.
   */
  public static boolean launchReady;
  public static boolean ballOnPlunger;
  public static boolean needsRedraw;
  private static Image titleImage;
  private static Image backdropImage;
  private static Image edgeImage;
  private static Image ballImage;
  private static Image splashImage;
  private static Image splashFooterImage;
  private static Image panelImage;
  private static Image footerImage;
  private static Image overlayImage;
  private static Image cursorImage;
  private static Image pinballImage;
  private static Image railImage;
  private static Image[] flipperImages;
  private static Image[] targetImages;
  private static Image[] lampImages;
  private static Image[] tileImages;
  public static byte[] spriteOffsets;
  public static byte[] launchTable;
  private static byte[] mainMenu;
  private static byte[] languageMenu;
  private static byte[] menuTexts;
  private static short[] menuTextOffsets;
  private static byte[] languageNames;
  public static short[] languageNameOffsets;
  public static byte[] stringData;
  public static short[] stringOffsets;
  public static byte[] textBytes;
  public static short[] textOffsets;
  public static PinballCanvas gameCanvas;
  public static CrocPinball midlet;
  public static int frameCount;
  public static BallPhysics[] flippers;
  public static DataInputStream resourceStream;
  private static long pendingActionTime;
  private static long lastFrameTime;
  private static long splashStartTime;
  private static BitmapFont mainFont;
  private static BitmapFont smallFont;
  /**
   * Current screen: 3 is play, 4 end of game, 6 initials entry, 10 splash, 11 ball-lost message,
   * 1025 title intro, 1026 loading, 1029 high scores, 1031 to 1033 text screens, 1037, 1038 and
   * 1040 menus. Values with bit 0x400 get a full background fill at the start of paint.
   */
  private static int gameState = 10;
  /**
   * State that was active before the last setState or openScreen; text screens use it to return
   * either to the in-game menu or to the main menu.
   */
  public static int savedState;
  /**
   * Only the value 4 is acted on: run switches to it at the end of the frame and plays a sound;
   * state 11 sets it once every ball is lost.
   */
  public static int pendingState;
  public static int nextState;
  /**
   * The game ends when ballsLost reaches ballCount; the HUD shows ballsLost + 1 as the current
   * ball number.
   */
  public static int ballsLost;
  public static int ballCount;
  private static boolean recordFailed;
  public static boolean soundOn = true;
  public static int wallCount;
  /**
   * Four ints per wall rectangle, indexed by wall number: left << 16 | top, width << 16 | height
   * (both already scaled to screen pixels), then the off colour and the on colour.
   */
  public static int[] wallData;
  public static boolean[] wallVisible;
  /**
   * Visibility each wall had when last painted; paint compares it with wallVisible so that only
   * changed walls are refilled.
   */
  public static boolean[] wallDrawn;
  public static boolean redrawAll;
  public static int lastScrollX;
  public static int lastScrollY;
  public static int animCount;
  public static int tickDiv;
  public static Sequencer[] animations;
  public static int pathCount;
  /**
   * Table points as x, y pairs in unscaled level units; scripts shift them left by 2 to get
   * physics coordinates.
   */
  public static int[] pathData;
  public static int bonusCount;
  /**
   * Bonus multiplier applied to bonusCount when a ball is lost; script opcode 1 raises it only
   * while it is below 5.
   */
  public static int multiplier;
  /**
   * Kept in units of 10000: every display, save and high-score comparison multiplies it by 10000.
   */
  public static long score;
  public static int lampBankCount;
  public static LampBank[] lampBanks;
  public static int messageCount;
  public static Trigger[] messages;
  public static int gridCellSize;
  /**
   * One entry per horizontal band of gridCellSize physics units, packed as first << 16 | last
   * index into the y-sorted wallSegments of segments that overlap the band.
   */
  public static final int[] gridIndex = new int[40];
  /**
   * Always three balls; mAtCheckpoint marks a ball that is in play, and ball 0 is the one
   * respawned on the plunger.
   */
  public static Kart[] balls;
  public static Kart currentBall;
  private static Ray[] wallSegments;
  private static Ray[] topWalls;
  private static Ray[] bottomWalls;
  private static Ray[] sensorWalls;
  private static Ray[] holeWalls;
  private static int[] timerData;
  private static Bumper[] bumpers;
  private static int bumperCount;
  private static TrackPath[] ramps;
  private static int rampCount;
  private static int targetDataLength;
  private static int sensorCount;
  private static int topWallCount;
  private static int bottomWallCount;
  private static int timerCount;
  private static int offsetCount;
  private static int holeCount;
  private static int lampTimerCount;
  public static int[] targetData;
  public static int[] offsetData;
  public static int[] lampTimers;
  public static short[] lampPositions;
  public static boolean[] lampOn;
  private static boolean collisionsDisabled;
  /**
   * One reusable slot per kind of hit, reset at the start of every search pass: 0 ramp entry, 1
   * wall segment, 2 flipper, 3 another ball, 4 bumper of kind 0 or 3, 5 any other bumper.
   */
  private static final CarState[] hitCandidates = new CarState[6];
  private static boolean repaintRequested = false;
  private static long lastKeyTime = 0L;
  private static byte[] versionData;
  public static int loadStep;
  private static int language;
  private static Thread gameThread = null;
  private static boolean stopFlag;
  private static short[] sqrtTable;
  private static final Random random = new Random();
  public static int[] keyCodes;
  /**
   * Held state per key index (the position of the key code in keyCodes); 1 while pressed, 0 after
   * release.
   */
  private static final int[] keyDown = new int[19];
  private static int keyQueueHead = 0;
  private static int keyQueueTail = 0;
  /**
   * Ring buffer of pressed key indices, written by pushKey on the event thread and read by popKey
   * on the game thread; head equal to tail means empty.
   */
  private static final int[] keyQueue = new int[20];
  public static int colorMask = 127;
  private static int textHeight;
  private static int pageHeight;
  /**
   * Start offsets of the wrapped lines of the current text screen; line i spans lineOffsets[i] to
   * lineOffsets[i + 1].
   */
  private static short[] lineOffsets;
  private static int textMode;
  private static int scrollIndex;
  /**
   * Index of the first line of each following page, ended by a sentinel equal to the total line
   * count; lineCount is the number of breaks, so pages run 0..lineCount.
   */
  private static int[] lineBreaks;
  private static int lineCount;
  private static int menuPos;
  public static int optionCount;
  public static int selectedOption;
  private static int selectedIcon;
  private static byte[] optionItems;
  private static byte[] menuData;
  private static byte[] optionTexts;
  private static short[] optionTextOffsets;
  public static int menuStep;
  /**
   * Five table entries, best first; each name is three characters taken from the initials
   * alphabet.
   */
  private static final String[] highScoreNames = { "AAA", "BBB", "CCC", "DDD", "EEE" };
  private static final long[] highScoreValues = { 5000000L, 4000000L, 3000000L, 2000000L, 1000000L };
  /**
   * Positions in the 38-character initials alphabet, edited in state 6 and saved with the scores.
   */
  private static final int[] initials = new int[3];
  private static int initialCursor;
  private static int letterIndex;
  /**
   * Horizontal offset of the selection pointer halves; it swings between 0 and 5 by one per paint.
   */
  private static int bounceOffset;
  private static int bounceDir = 1;
  private static int marqueeOffset = 0;
  /**
   * menuPos of the menu currently listed; 24 is menu 12 (the in-game menu), since a menu's byte
   * offset is twice its entry index.
   */
  private static int menuEnd = 0;
  public static int textAreaWidth;
  public static int messageHeight;
  public static int scrollGap;
  public static int scrollStep;
  public static int messageBgColor;
  public static int messageTextWidth;
  /**
   * -1 while a new message waits to be drawn, then a countdown of 15 frames started by
   * drawMessage; while it is 0 the bottom bar shows the score instead of the message.
   */
  public static int hintTicks;
  /**
   * Priority of the current message: a new one replaces it only if its priority value is not
   * larger; 1000 marks the bar as free.
   */
  public static int messageDelay;
  public static int messageX;
  public static int messageTicks;
  public static int scrollDelay;
  /**
   * 0 means the message fits and is centred, 1 means it scrolls sideways, 2 means it is shown a
   * page of whole words at a time.
   */
  public static int messageMode = 0;
  public static boolean fullText;
  public static BitmapFont font;
  public static String messageText;
  public static String messageRest;
  public static boolean messageVisible;
  public static boolean messageScrolling;
  public static long startTimeMillis;
  
  /**
   * Makes the canvas full screen, seeds the random generator from the clock, stores the static
   * references that the static methods use, then restores saved settings before opening the first
   * resource stream.
   */
  public PinballCanvas(CrocPinball paramCrocPinball)
  {
    setFullScreenMode(true);
    random.setSeed(System.currentTimeMillis());
    midlet = paramCrocPinball;
    gameCanvas = this;
    
    // Settings must come first so that soundOn is known before any sound is played;
    // loadCoreResources leaves the "/1" stream open for loadLevel to keep reading.
    loadSettings();
    loadCoreResources();
  }
  
  /**
   * Game loop. Each pass handles at most one queued key, advances the current state, repaints if
   * needed and sleeps to keep about 50 ms per frame. The loop exits when stopThread sets stopFlag,
   * and the MIDlet is then asked to exit.
   */
  public final void run()
  {
    stopFlag = false;
    while (!stopFlag)
    {
      // A pending action time only matters once set; checkTimer switches state when it passes.
      if (pendingActionTime > 0L) {
        checkTimer();
      }
      handleInput();
      boolean needsRepaint = false;
      switch (gameState)
      {
      case 3: 
        frameCount += 1;
        stepPhysics();
        needsRepaint = true;
        break;
      // End of game: the message stays up for four seconds, then a score that beats the fifth
      // table entry goes to initials entry and any other score goes straight to the high-score
      // table.
      case 4: 
        repaintNow();
        pause(4000L);
        if (qualifiesForScore(score * 10000L))
        {
          resetInitials();
          gameState = 6;
        }
        else
        {
          gameState = 1029;
        }
        playSound(9, 0);
        break;
      case 6: 
      case 1029: 
      case 1031: 
      case 1032: 
      case 1033: 
      case 1037: 
      case 1038: 
      case 1040: 
        needsRepaint = true;
        break;
      // Splash: it is shown for three seconds before the title intro starts, and the splash start
      // time is kept so that loading can pad the total splash time to at least three seconds.
      case 10: 
        repaintNow();
        pause(3000L);
        gameState = 1025;
        splashStartTime = System.currentTimeMillis();
        break;
      case 11: 
        updateMessage();
        needsRepaint = true;
        if (!messageScrolling)
        {
          pause(1000L);
          if (ballsLost == ballCount)
          {
            pendingState = 4;
            break;
          }
          gameState = 3;
        }
        break;
      // The title drops 20 pixels per frame from offset 10 until it reaches at least 110, then
      // bounces in place for another 21 frames.
      case 1025: 
        if (titleOffset < 110)
        {
          titleOffset += 20;
        }
        else
        {
          logoOffsetY = -(logoOffsetY >> 1);
          if (++fadeTicks > 20) {
            gameState = 1026;
          }
        }
        repaintNow();
        break;
      // paint draws the loading bar first; loadLevel then reads every remaining resource while
      // progressLoad repaints the bar, and the language menu opens afterwards.
      case 1026: 
        {
          repaintNow();
          loadLevel();
          long elapsed = System.currentTimeMillis() - splashStartTime;
          if (elapsed < 3000L) {
            pause(3000L - elapsed);
          }
          // Keys pressed during loading are thrown away by moving the tail onto the head.
          keyQueueTail = keyQueueHead;
          gameState = 1040;
          logoY = 50;
          break;
        }
      }
      if ((needsRepaint) || (repaintRequested)) {
        repaintNow();
      }
      // Set by state 11 after the last ball; switching here, after the repaint, lets the final
      // message frame be drawn before the end-of-game screen.
      if (pendingState == 4)
      {
        setState(pendingState);
        pendingState = 0;
        playSound(6, 1);
      }
      // Example: a frame that took 30 ms sleeps 20 ms; one that took 45 ms would sleep only 5 ms,
      // which is not above 10, so it runs again at once.
      long sleepTime = 50L - (System.currentTimeMillis() - lastFrameTime);
      if (sleepTime > 10L) {
        pause(sleepTime);
      }
      lastFrameTime = System.currentTimeMillis();
    }
    gameThread = null;
    midlet.exit();
  }
  
  /**
   * Takes ball paramInt out of play. If any other ball is still in play, the ball is just dropped.
   * Otherwise a ball is counted as lost, event 10 fires, and either ball 0 is respawned or this
   * ball is deactivated on the last loss. The bonus is then paid as bonusCount * multiplier (for
   * example 7 * 3 adds 21 units, 210000 points), and the ball-lost message state 11 starts.
   */
  private static final void loseBall(int paramInt)
  {
    int i = balls.length;
    while (--i >= 0) {
      if ((i != paramInt) && (balls[i].mAtCheckpoint))
      {
        balls[paramInt].mAtCheckpoint = false;
        return;
      }
    }
    ballsLost += 1;
    dispatchEvent(10, 0, paramInt);
    if (ballsLost < ballCount) {
      resetLevel();
    } else {
      balls[paramInt].mActive = false;
    }
    addScore(bonusCount * multiplier);
    bonusCount = 0;
    multiplier = 1;
    gameState = 11;
  }
  
  /**
   * One physics frame: it advances lamp timers, lamp banks, animations and gate timers, then moves
   * each ball in play. Each moving ball is tested along its probe ray against every collider kind,
   * and the earliest hit is resolved repeatedly until no hit remains. Gravity, pull, ball loss and
   * the camera are handled afterwards.
   */
  private static final void stepPhysics()
  {
    updateMessage();
    // Lamp timers are pairs of count and limit; a count of 0 is idle. A running count climbs by
    // one per frame and, on reaching its limit, fires event 15 with the timer index and goes back
    // to idle.
    int i = lampTimerCount;
    while (--i >= 0)
    {
      int j = i << 1;
      if (lampTimers[j] > 0)
      {
        lampTimers[j] += 1;
        if (lampTimers[j] >= lampTimers[(j + 1)])
        {
          dispatchEvent(15, i, 0);
          lampTimers[j] = 0;
        }
      }
    }
    // Lamp banks only update every second frame.
    tickDiv += 1;
    if (tickDiv > 1)
    {
      tickDiv = 0;
      i = lampBankCount;
      while (--i >= 0) {
        lampBanks[i].apply();
      }
    }
    i = animCount;
    while (--i >= 0) {
      animations[i].advance();
    }
    // The third int of each gate timer counts down to 0; the crossing logic below reads it.
    i = timerCount;
    while (--i >= 0)
    {
      int j = i * 3 + 2;
      if (timerData[j] > 0) {
        timerData[j] -= 1;
      }
    }
    int lowestY = 0;
    int lowestX = 0;
    int ballIndex = 3;
    while (--ballIndex >= 0)
    {
      Kart ball = balls[ballIndex];
      if (ball.mAtCheckpoint)
      {
        int lane = ball.mLane;
        // beginProbe yields this frame's movement ray, with origin packed as x << 16 | y and
        // dir[0], dir[1] as the motion; dir[2], dir[3] on walls act as the normal used in the
        // facing tests.
        Ray ray = ball.beginProbe();
        // While spinStep returns true the ball is not moved, tested or checked for loss this
        // frame; it is only considered for the camera.
        if (!ball.spinStep())
        {
          switch (lane)
          {
          case 0: 
          case 1: 
            {
              // Returns from stepPhysics itself, so the later balls, the camera and the probe
              // updates are all skipped for this frame.
              if (collisionsDisabled) {
                return;
              }
              boolean searching = true;
              // repeatedly resolve the nearest collision along this frame's movement
              while ((searching) && (ball.mThrottle > 0) && (ball.mActive))
              {
                // The sensor, gate and lane tests accept any hit, since nothing ever lowers this
                // bound.
                int limit = Integer.MAX_VALUE;
                int k = 6;
                while (--k >= 0)
                {
                  hitCandidates[k].found = false;
                  hitCandidates[k].fraction = 255;
                  hitCandidates[k].hit = null;
                }
                // A ball riding a ramp path is moved along it instead of being tested. A positive
                // advance restarts it on the next segment and fires event 5 (with -1 as the
                // value), and the loop repeats; otherwise the pass ends.
                TrackPath segment = ball.mTrackPath;
                if (segment != null)
                {
                  int advance = segment.advanceAlong(ball);
                  if (advance > 0)
                  {
                    ball.resetToSegment(segment, advance);
                    dispatchEvent(5, -1, ballIndex);
                    continue;
                  }
                  searching = false;
                  continue;
                }
                searching = false;
                int rayX = ray.origin >> 16;
                int rayY = ray.origin & 0xFFFF;
                short dirX = ray.dir[0];
                short dirY = ray.dir[1];
                k = rampCount;
                while (--k >= 0)
                {
                  TrackPath ramp = ramps[k];
                  Ray base = ramp.baseRay;
                  // A ramp is entered only from the side its base normal faces; a dot product of 0
                  // or more means the ball moves along or away from that side.
                  if (base.dir[2] * dirX + base.dir[3] * dirY >= 0) {
                    continue;
                  }
                  int[] hit = base.intersectRay(ray);
                  CarState candidate = hitCandidates[0];
                  // For segment hits, hit[3] is the fraction along the movement and the smallest
                  // one is kept; circle hits use hit[2] for the same purpose.
                  if ((hit != null) && ((candidate.hit == null) || (hit[3] < candidate.fraction)))
                  {
                    candidate.hit = hit;
                    candidate.fraction = hit[3];
                    candidate.id = k;
                    candidate.ramp = ramp;
                    candidate.found = true;
                  }
                }
                k = flipperCount;
                while (--k >= 0)
                {
                  BallPhysics flipper = flippers[k];
                  // A flipper hit marks the pass for another search, so the ball is retested after
                  // the flipper contact is handled.
                  int[] hit = flipper.resolveCollision(ball);
                  CarState candidate = hitCandidates[2];
                  if ((hit != null) && ((candidate.hit == null) || (hit[3] < candidate.fraction)))
                  {
                    candidate.hit = hit;
                    candidate.fraction = hit[3];
                    candidate.id = flipper.id;
                    searching = true;
                    candidate.found = true;
                  }
                }
                k = bumpers.length;
                while (--k >= 0)
                {
                  Bumper bumper = bumpers[k];
                  int kind = bumper.mKind;
                  // Kind-3 bumpers are ignored once a flipper hit exists or while the flipper
                  // sharing their id has dir -1. Any bumper whose centre is not ahead of the ball
                  // (dot product 0 or more) is skipped as well.
                  if (((kind == 3) && ((hitCandidates[2].found) || (findFlipperById(bumper.mId).dir == -1)))
                    || ((rayX - bumper.mCenterX) * dirX + (rayY - bumper.mCenterY) * dirY >= 0)) {
                    continue;
                  }
                  int[] hit = ray.intersectCircle(bumper);
                  CarState candidate;
                  if ((kind != 0) && (kind != 3)) {
                    candidate = hitCandidates[5];
                  } else {
                    candidate = hitCandidates[4];
                  }
                  if ((hit != null) && ((candidate.hit == null) || (hit[2] < candidate.fraction)))
                  {
                    candidate.bumper = bumper;
                    candidate.hit = hit;
                    candidate.fraction = hit[2];
                    candidate.id = k;
                    candidate.found = true;
                    searching = true;
                  }
                }
                // Other balls collide through their mBumper circle, but only if they are in play,
                // active, not riding a ramp and ahead of this ball.
                k = balls.length;
                while (--k >= 0)
                {
                  Kart other = balls[k];
                  Bumper probe = other.mBumper;
                  if ((k == ballIndex) || (!other.mAtCheckpoint) || (!other.mActive) || (other.mOnTrack)
                    || ((rayX - probe.mCenterX) * dirX + (rayY - probe.mCenterY) * dirY >= 0)) {
                    continue;
                  }
                  int[] hit = ray.intersectCircle(probe);
                  CarState candidate = hitCandidates[3];
                  if ((hit != null) && ((candidate.hit == null) || (hit[2] < candidate.fraction)))
                  {
                    candidate.bumper = probe;
                    candidate.hit = hit;
                    candidate.fraction = hit[2];
                    candidate.id = k;
                    candidate.found = true;
                    searching = true;
                  }
                }
                // The vertical extent of the movement picks which grid bands of wall segments need
                // testing.
                int minY;
                int maxY;
                if (dirY > 0)
                {
                  minY = rayY;
                  maxY = rayY + dirY;
                }
                else
                {
                  minY = rayY + dirY;
                  maxY = rayY;
                }
                // only test wall segments from the grid rows the movement spans
                int firstCell = minY / gridCellSize;
                int lastCell = maxY / gridCellSize;
                // Movement entirely above the table uses band 0, and bands past the 40-row grid
                // fall back to the last segment index.
                if (lastCell < 0)
                {
                  firstCell = 0;
                  lastCell = 0;
                }
                if (firstCell < 0) {
                  firstCell = 0;
                }
                int last;
                if (lastCell > gridIndex.length - 1) {
                  last = wallSegments.length - 1;
                } else {
                  last = gridIndex[lastCell] & 0xFFFF;
                }
                int first;
                if (firstCell > gridIndex.length - 1) {
                  first = wallSegments.length - 1;
                } else {
                  first = gridIndex[firstCell] >> 16;
                }
                // Walls are tested from the last index down to the first; an empty band stores
                // first as the array length and last as 0, so its loop runs no iterations.
                k = last + 1;
                while (--k >= first)
                {
                  Ray wall = wallSegments[k];
                  // Negative facing means the ball approaches the wall's front side; bounceOffRay
                  // receives this value along with the hit.
                  int facing = wall.dir[2] * dirX + wall.dir[3] * dirY;
                  if (facing >= 0) {
                    continue;
                  }
                  int[] hit = wall.intersectRay(ray);
                  CarState candidate = hitCandidates[1];
                  if ((hit != null) && ((candidate.hit == null) || (hit[3] < candidate.fraction)))
                  {
                    candidate.ray = wall;
                    candidate.hit = hit;
                    candidate.fraction = hit[3];
                    candidate.id = k;
                    candidate.facing = facing;
                    candidate.found = true;
                    searching = true;
                  }
                }
                // Sensors do not deflect the ball and do not force another pass. The first sensor
                // found crossed feeds its id to every mode-2 lamp bank and fires event 11, and the
                // break limits this to one sensor per pass.
                k = sensorCount;
                while (--k >= 0)
                {
                  Ray wall = sensorWalls[k];
                  int[] hit = wall.intersectRay(ray);
                  if ((hit == null) || (hit[3] >= limit)) {
                    continue;
                  }
                  int sensorId = wall.flags >> 16;
                  int t = lampBankCount;
                  while (--t >= 0)
                  {
                    LampBank bank = lampBanks[t];
                    if (bank.mode == 2) {
                      bank.hit(sensorId);
                    }
                  }
                  dispatchEvent(11, sensorId, ballIndex);
                  break;
                }
                k = bottomWallCount;
                while (--k >= 0)
                {
                  Ray wall = bottomWalls[k];
                  int facing = wall.dir[2] * dirX + wall.dir[3] * dirY;
                  int[] hit = wall.intersectRay(ray);
                  // Both gate events use the wall id stored in the high 16 bits of the flags.
                  if ((hit != null) && (hit[3] < limit))
                  {
                    int gateId = wall.flags >> 16;
                    // each timer entry: entry gate id, exit gate id, countdown
                    int t = timerCount;
                    while (--t >= 0)
                    {
                      // Example: crossing timer t's entry gate against its normal sets the
                      // countdown to 200 frames. Crossing its exit gate from behind while more
                      // than one frame remains clears the countdown and fires event 7 with t.
                      int base = t * 3;
                      if (timerData[(base + 2)] > 1)
                      {
                        if ((timerData[(base + 1)] == gateId) && (facing >= 0))
                        {
                          timerData[(base + 2)] = 0;
                          dispatchEvent(7, t, ballIndex);
                        }
                        continue;
                      }
                      if ((timerData[base] == gateId) && (facing < 0)) {
                        timerData[(base + 2)] = 200;
                      }
                    }
                  }
                }
                // Top lanes report only crossings against their normal; the first one found feeds
                // its id to every mode-1 lamp bank and fires event 12.
                k = topWallCount;
                while (--k >= 0)
                {
                  Ray wall = topWalls[k];
                  if (wall.dir[2] * dirX + wall.dir[3] * dirY >= 0) {
                    continue;
                  }
                  int[] hit = wall.intersectRay(ray);
                  if ((hit == null) || (hit[3] >= limit)) {
                    continue;
                  }
                  int laneId = wall.flags >> 16;
                  int t = lampBankCount;
                  while (--t >= 0)
                  {
                    LampBank bank = lampBanks[t];
                    if (bank.mode == 1) {
                      bank.hit(laneId);
                    }
                  }
                  dispatchEvent(12, laneId, ballIndex);
                  break;
                }
                int best;
                // A hit on another ball is handled as a ball bounce unless a wall was also hit, in
                // which case the wall wins, whatever their fractions. Without a ball hit, the
                // found slot with the smallest fraction wins, and on equal fractions the lower
                // slot number wins because the scan runs downward with a strict comparison.
                if (hitCandidates[3].found)
                {
                  if (hitCandidates[1].found) {
                    best = 1;
                  } else if (hitCandidates[2].found) {
                    best = 3;
                  } else {
                    best = 3;
                  }
                }
                else
                {
                  best = -1;
                  int bestRank = Integer.MAX_VALUE;
                  int c = 6;
                  while (--c >= 0) {
                    if (hitCandidates[c].found)
                    {
                      int rank = hitCandidates[c].fraction;
                      if (rank < bestRank)
                      {
                        best = c;
                        bestRank = rank;
                      }
                    }
                  }
                }
                // Nothing was found, so searching is still false and the loop ends.
                if (best == -1) {
                  continue;
                }
                CarState chosen = hitCandidates[best];
                switch (best)
                {
                // Ramp entry fires event 4 with the ramp index and hands the ball to the ramp
                // path, which the next pass follows.
                case 0: 
                  dispatchEvent(4, chosen.id, ballIndex);
                  ball.attachTo(chosen.ramp);
                  break;
                case 1: 
                  ball.bounceOffRay(chosen.ray, chosen.hit, chosen.facing);
                  // The bounce shortens the remaining ray; once its length >> 20 is 0 there is too
                  // little motion left to test again.
                  if (ray.length >> 20 == 0) {
                    searching = false;
                  }
                  dispatchEvent(2, chosen.ray.flags >> 16, ballIndex);
                  break;
                case 2: 
                  // For flippers only the event is raised here; the contact itself was worked out
                  // in resolveCollision.
                  dispatchEvent(3, chosen.id, ballIndex);
                  break;
                case 3: 
                  ball.bounceOffCircle(chosen.bumper, chosen.hit);
                  if (ray.length >> 20 == 0) {
                    searching = false;
                  }
                  break;
                case 4: 
                case 5: 
                  // Kind 0 and kind 3 bumpers deflect the ball, and only kind 0 raises event 1.
                  // Kind 1 captures the ball at its centre with all motion stopped and raises
                  // event 6; a script can release it later. Other kinds only end the pass.
                  switch (chosen.bumper.mKind)
                  {
                  case 0: 
                  case 3: 
                    if (chosen.bumper.mKind != 3) {
                      dispatchEvent(1, chosen.bumper.mId, ballIndex);
                    }
                    ball.bounceOffCircle(chosen.bumper, chosen.hit);
                    if (ray.length >> 20 == 0) {
                      searching = false;
                    }
                    break;
                  case 1: 
                    ball.mPosX = chosen.bumper.mCenterX;
                    ball.mPosY = chosen.bumper.mCenterY;
                    ball.mVelX = 0;
                    ball.mVelY = 0;
                    ball.mThrottle = 0;
                    ball.adjustProbe();
                    dispatchEvent(6, chosen.bumper.mId, ballIndex);
                    break;
                  }
                  break;
                }
              }
              break;
            }
          }
          // Free balls move by whatever remains of their ray, gain 5 units of downward speed per
          // frame, and, while mPull is positive, are pulled by the vector (mPullX, mPullY) scaled
          // by mPull / 256.
          if (ball.mTrackPath == null)
          {
            if (ray.length >> 20 > 0)
            {
              ball.mPosX += ray.dir[0];
              ball.mPosY += ray.dir[1];
            }
            ball.mVelY += 5;
            if (ball.mPull > 0)
            {
              ball.mVelX += ball.mPullX * ball.mPull >> 8;
              ball.mVelY += ball.mPullY * ball.mPull >> 8;
            }
          }
          // Below y 2632 the ball has left the table.
          if (ball.mPosY > 2632) {
            loseBall(ballIndex);
          }
        }
        // The camera follows the lowest ball; when no ball is lower than y 0, it uses 0, 0.
        if (ball.mPosY > lowestY)
        {
          lowestX = ball.mPosX;
          lowestY = ball.mPosY;
        }
      }
    }
    // Example: a lowest ball at y 2000 gives 2000 >> 2 = 500 pixels, 500 * 3 / 8 = 187 on screen,
    // minus 110 = 77, which is then clamped to 0..scrollLimit.
    scrollY = (lowestY >> 2) * 3 / 8 - 110;
    scrollX = (lowestX >> 2) - 14;
    if (scrollX < 0) {
      scrollX = 0;
    } else if (scrollX > 0) {
      scrollX = 0;
    }
    if (scrollY < 0) {
      scrollY = 0;
    } else if (scrollY > scrollLimit) {
      scrollY = scrollLimit;
    }
    // Probes are refreshed for all three balls after the camera, whether or not each ball moved.
    i = 3;
    while (--i >= 0) {
      balls[i].updateProbe();
    }
  }
  
  /**
   * Routes a table event to every Trigger, with the given ball set as currentBall for their
   * scripts. Wall hits (kind 2) on the plunger wall, whose value is -1, are handled here first:
   * the first contact marks the ball as resting on the plunger and fires event 0, and an armed
   * launch is then applied.
   */
  public static final void dispatchEvent(int kind, int value, int ballIndex)
  {
    currentBall = balls[ballIndex];
    if (kind == 2)
    {
      if ((value == -1) && (!ballOnPlunger))
      {
        ballOnPlunger = true;
        dispatchEvent(0, -1, ballIndex);
      }
      if ((ballOnPlunger) && (launchReady))
      {
        // Example: with a 20-entry launch table, 50 % power reads entry 10, and 100 % would give
        // 20, which is pulled back to the last entry, 19.
        int i = launchTable.length * launchPower / 100;
        if (i == launchTable.length) {
          i--;
        }
        byte push = launchTable[i];
        // The table byte times 4 is subtracted from vertical speed, pushing the ball up; event 9
        // then reports the launch.
        currentBall.mVelY -= push << 2;
        launchReady = false;
        ballOnPlunger = false;
        dispatchEvent(9, -1, ballIndex);
      }
    }
    for (int t = 0; t < messageCount; t++) {
      messages[t].checkAndFire(kind, value);
    }
  }
  
  /**
   * Sleeps for the given time; an interruption just ends the wait early.
   */
  private static final void pause(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception localException) {}
  }
  
  /**
   * serviceRepaints blocks until paint has run, so the game thread does not change state during
   * the draw it asked for.
   */
  public static final void repaintNow()
  {
    gameCanvas.repaint();
    gameCanvas.serviceRepaints();
    Thread.yield();
    repaintRequested = false;
  }
  
  /**
   * Reads at most one queued key per frame, plus the held-key array, and acts according to
   * gameState. Play uses held keys for the plunger and flippers; the menus map keys 2 or 10 to up,
   * 8 or 11 to down, and 5, 14 or 18 to select.
   */
  private static final void handleInput()
  {
    int key = popKey();
    if (gameState == 3)
    {
      switch (key)
      {
      // These key presses shift every mode-2 lamp bank.
      case 1: 
      case 3: 
      case 4: 
      case 6: 
      case 7: 
      case 9: 
      case 12: 
      case 13: 
        {
          int j = lampBankCount;
          while (--j >= 0)
          {
            LampBank localLampBank = lampBanks[j];
            if (localLampBank.mode == 2) {
              localLampBank.shift();
            }
          }
          break;
        }
      // Key 15 in play opens the in-game menu (entry 12) and drops the remaining queued keys.
      case 15: 
        openMenu(12);
        keyQueueTail = keyQueueHead;
        gameState = 1038;
        break;
      }
      // Holding 8, 11 or 5 charges the plunger by 10 per frame up to 160; the first frame with
      // none held releases it. Example: 120 ticks give launchPower 75.
      if ((isKeyDown(8)) || (isKeyDown(11)) || (isKeyDown(5)))
      {
        if (chargeTicks < 160) {
          chargeTicks += 10;
        }
      }
      else if (chargeTicks > 0)
      {
        launchPower = chargeTicks * 100 / 160;
        chargeTicks = 0;
        if ((ballOnPlunger) && (currentBall.mPosY >= ballMaxY - 5) && (currentBall.mPosY <= ballMaxY + 5)) {
          launchReady = true;
        }
      }
      // Flippers whose side is 0 follow the first key group and the rest follow the second; keys
      // 2, 5 and 8 raise every flipper.
      boolean bool1 = (isKeyDown(1)) || (isKeyDown(4)) || (isKeyDown(7)) || (isKeyDown(12));
      boolean bool2 = (isKeyDown(3)) || (isKeyDown(6)) || (isKeyDown(9)) || (isKeyDown(13));
      if ((isKeyDown(2)) || (isKeyDown(5)) || (isKeyDown(8)))
      {
        bool2 = true;
        bool1 = true;
      }
      int k = flippers.length;
      while (--k >= 0)
      {
        BallPhysics localBallPhysics = flippers[k];
        localBallPhysics.setDirection(localBallPhysics.side == 0 ? bool1 : bool2);
      }
    }
    else if ((gameState == 11) && (ballsLost < ballCount))
    {
      // After a lost ball, when balls remain, one of these keys resumes play before the message
      // finishes.
      if ((key == 5) || (key == 11) || (key == 8)) {
        gameState = 3;
      }
    }
    else if (gameState == 1040)
    {
      switch (key)
      {
      case 2: 
      case 10: 
        selectOption(0);
        break;
      case 5: 
      case 14: 
      case 18: 
        selectOption(2);
        break;
      case 8: 
      case 11: 
        selectOption(1);
        break;
      }
    }
    else if (gameState == 1037)
    {
      switch (key)
      {
      case 2: 
      case 10: 
        selectOption(0);
        break;
      case 5: 
      case 14: 
      case 18: 
        selectOption(2);
        break;
      case 8: 
      case 11: 
        selectOption(1);
        break;
      case 15: 
        selectOption(3);
        break;
      }
    }
    else if (gameState == 1038)
    {
      switch (key)
      {
      case 2: 
      case 10: 
        selectOption(0);
        break;
      case 5: 
      case 14: 
      case 18: 
        selectOption(2);
        break;
      case 8: 
      case 11: 
        selectOption(1);
        break;
      case 15: 
        // Key 15 jumps back to the top of the in-game menu, unless that menu is already showing.
        if (menuEnd != 24) {
          openMenu(12);
        }
        break;
      }
    }
    else if (gameState == 6)
    {
      // Key 18 or 14 confirms the initials, stores the score, saves and shows the table.
      if ((key == 18) || (key == 14))
      {
        recordScore(score * 10000L);
        saveSettings();
        gameState = 1029;
        return;
      }
      // held keys repeat at most every 200 ms
      if ((key != 10) && (key != 2) && (key != 11) && (key != 8) && (key != 12) && (key != 4) && (key != 13) && (key != 6)
        && (lastKeyTime + 200L > System.currentTimeMillis())) {
        return;
      }
      // Navigation key presses always get here, and otherwise only a held key after the 200 ms
      // gap, so a held key steps the letter about five times a second.
      lastKeyTime = System.currentTimeMillis();
      if ((key == 10) || (key == 2) || (isKeyDown(2)) || (isKeyDown(10)))
      {
        // The alphabet has 38 characters, so up from index 37 wraps to 0 and down from 0 wraps to
        // 37.
        if (letterIndex == "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".length() - 1) {
          letterIndex = 0;
        } else {
          letterIndex += 1;
        }
        initials[initialCursor] = letterIndex;
      }
      if ((key == 11) || (key == 8) || (isKeyDown(8)) || (isKeyDown(11)))
      {
        if (letterIndex == 0) {
          letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".length() - 1;
        } else {
          letterIndex -= 1;
        }
        initials[initialCursor] = letterIndex;
      }
      // The cursor stays within the three initials, and moving it loads that slot's letter so that
      // up and down continue from it.
      if ((key == 12) || (key == 4) || (isKeyDown(4)) || (isKeyDown(12)))
      {
        if (initialCursor > 0) {
          initialCursor -= 1;
        }
        letterIndex = initials[initialCursor];
      }
      if ((key == 13) || (key == 6) || (isKeyDown(6)) || (isKeyDown(13)))
      {
        if (initialCursor < 2) {
          initialCursor += 1;
        }
        letterIndex = initials[initialCursor];
      }
    }
    else if (gameState == 1029)
    {
      // Key 15 leaves the high-score table for the main menu with the first option selected.
      if (key == 15)
      {
        menuStep = 0;
        keyQueueTail = keyQueueHead;
        gameState = 1037;
        selectedOption = 0;
      }
    }
    else if ((gameState == 1031) || (gameState == 1032) || (gameState == 1033))
    {
      // Up and down move one page between 0 and lineCount.
      switch (key)
      {
      case 2: 
      case 10: 
        if (scrollIndex > 0) {
          scrollIndex -= 1;
        }
        break;
      case 8: 
      case 11: 
        if (scrollIndex < lineCount) {
          scrollIndex += 1;
        }
        break;
      case 15: 
        keyQueueTail = keyQueueHead;
        // A text screen opened from the in-game menu returns there; any other returns to the main
        // menu.
        if (savedState == 1038)
        {
          openMenu(12);
          gameState = 1038;
          break;
        }
        menuStep = 0;
        gameState = 1037;
        break;
      }
    }
    // At the end of the game a second queued key, if there is one, starts a new game at once.
    if ((gameState == 4) && (popKey() != -66)) {
      resetGame();
    }
  }
  
  /**
   * Runs a menu command. In the language menu the value is a language index; otherwise the value
   * selects new game, sound on or off, a text screen, the high scores, resume, quit, or a return
   * to a menu.
   */
  public static final void handleCommand(int paramInt)
  {
    if (gameState == 1040)
    {
      selectLanguage(paramInt);
      gameState = 1037;
    }
    else
    {
      switch (paramInt)
      {
      case 0: 
        resetGame();
        setState(3);
        break;
      case 1: 
        soundOn = true;
        saveSettings();
        break;
      case 2: 
        soundOn = false;
        stopSound();
        saveSettings();
        break;
      case 3: 
      case 11: 
        nextState = 1031;
        openScreen(0);
        break;
      case 4: 
        gameState = 1029;
        break;
      case 5: 
        nextState = 1032;
        openScreen(1);
        break;
      case 7: 
        stopThread();
        break;
      case 8: 
        setState(3);
        break;
      case 9: 
        soundOn = true;
        saveSettings();
        openMenu(12);
        break;
      case 10: 
        soundOn = false;
        stopSound();
        saveSettings();
        openMenu(12);
        break;
      case 13: 
        openMenu(12);
        break;
      case 14: 
        // Returning to the main menu resets the game state first, so a later resume would start
        // from a fresh table.
        resetGame();
        openMenu(0);
        keyQueueTail = keyQueueHead;
        gameState = 1037;
        break;
      }
    }
  }
  
  /**
   * Shows text block paramInt on the text screen. Block 1, when the MIDlet-Version property
   * exists, is built once and cached in versionData: block 1's bytes followed by the version
   * characters mapped through smallFont.indexOf into the same glyph codes.
   */
  private static final void openScreen(int paramInt)
  {
    String str;
    if ((paramInt == 1) && ((str = midlet.getAppProperty("MIDlet-Version")) != null))
    {
      if (versionData == null)
      {
        int j = textOffsets[2] - textOffsets[1];
        int k = str.length();
        versionData = new byte[j + k];
        System.arraycopy(textBytes, textOffsets[1], versionData, 0, j);
        for (int m = 0; m < k; m++) {
          versionData[(j + m)] = ((byte)smallFont.indexOf(str.charAt(m)));
        }
      }
      loadText(versionData, 0, versionData.length, 154);
    }
    else
    {
      // Clearing the cache also tells paint to draw from textBytes instead of versionData.
      versionData = null;
      loadText(textBytes, textOffsets[paramInt], textOffsets[(paramInt + 1)], 154);
    }
    savedState = gameState;
    gameState = 1032;
  }
  
  private static final void loadCoreResources()
  {
    // The "/1" stream holds the key codes and six images in this order; it is left open because
    // loadTables reads on from the same position.
    resourceStream = new DataInputStream(new Object().getClass().getResourceAsStream("/1"));
    try
    {
      keyCodes = readInts();
      splashImage = readImage();
      splashFooterImage = readImage();
      titleImage = readImage();
      backdropImage = readImage();
      edgeImage = readImage();
      ballImage = readImage();
    }
    catch (Exception localException) {}
    // Centres the ball sprite horizontally on 176 pixels; for example a 120-pixel-wide title moves
    // it from 35 to 35 + 88 - 60 = 63.
    logoX += 88 - (titleImage.getWidth() >> 1);
    logoY = titleOffset + logoOffsetY - (titleImage.getHeight() >> 1) + logoY;
    menuTextX = 11;
    menuSpacing = 33;
    if (menuSpacing <= 3) {
      menuSpacing = 1;
    }
  }
  
  /**
   * Builds the three balls, each with a kind-2 Bumper that other balls collide with, and puts only
   * ball 0 in play. Everything else is then loaded in an order with dependencies: the tables
   * (continuing "/1") must precede loadMainData, which needs lampCount. Fonts must precede the
   * message box setup, and the language names feed the first menu. Any exception stops the loading
   * silently.
   */
  private static final void loadLevel()
  {
    balls = new Kart[3];
    int j = 3;
    while (--j >= 0)
    {
      Kart localKart = balls[j] = new Kart();
      localKart.mIndex = j;
      Bumper localBumper = new Bumper(2, j, 15, 0);
      localBumper.mRadius = 56;
      localBumper.mRadiusSq = 784;
      localKart.mBumper = localBumper;
    }
    balls[0].mAtCheckpoint = true;
    try
    {
      loadTables();
      loadMainData();
      loadStep = 10;
      loadFonts();
      loadStep = 11;
      
      resourceStream = new DataInputStream(new Object().getClass().getResourceAsStream("/d"));
      loadLevelData(resourceStream);
      progressLoad();
      setupMessageBox(176, 2, 7, 3, 0, mainFont);
      hudHeight = mainFont.lineHeight + 2;
      scrollLimit += hudHeight;
      clearMessage();
      progressLoad();
      // The "/l" stream holds the language names as a byte block and its offsets; they become the
      // option texts of the language menu.
      resourceStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream("/l"));
      languageNames = readBytes();
      languageNameOffsets = readShorts();
      resourceStream.close();
      
      loadMenu(languageNames, languageNameOffsets, languageMenu);
      progressLoad();
    }
    catch (Exception localException) {}
    System.gc();
    playSound(0, 1);
  }
  
  /**
   * Stores the language, loads its texts and rebuilds the main menu, then saves the settings.
   */
  private static final void selectLanguage(int index)
  {
    language = index;
    loadTexts();
    saveSettings();
  }
  
  /**
   * Reads the chosen language from "/t". Each language has three blocks, each an int length
   * followed by a byte block and its short offsets: strings, menu texts, then screen texts.
   * Example: language 2 skips six blocks first. The main menu is rebuilt and the message bar
   * reset, since the HUD height depends on the font.
   */
  private static final void loadTexts()
  {
    languageNames = null;
    languageNameOffsets = null;
    try
    {
      resourceStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream("/t"));
      // each text set consists of three length-prefixed blocks
      for (int i = 0; i < language * 3; i++) {
        resourceStream.skipBytes(resourceStream.readInt());
      }
      // This length int was only needed for skipping, so it is read and discarded.
      resourceStream.readInt();
      stringData = readBytes();
      stringOffsets = readShorts();
      resourceStream.readInt();
      menuTexts = readBytes();
      menuTextOffsets = readShorts();
      resourceStream.readInt();
      textBytes = readBytes();
      textOffsets = readShorts();
      resourceStream.close();
      resourceStream = null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    loadMenu(menuTexts, menuTextOffsets, mainMenu);
    setupMessageBox(176, 2, 7, 3, 0, mainFont);
    hudHeight = mainFont.lineHeight + 2;
    scrollLimit = 16 + hudHeight;
    clearMessage();
  }
  
  /**
   * Advances the loading bar, draws it at once and collects garbage between resource blocks.
   */
  private static final void progressLoad()
  {
    loadProgress += 1;
    repaintNow();
    System.gc();
  }
  
  /**
   * Decodes string index from stringData, using the bytes between that string's offset and the
   * next one.
   */
  public static final String getString(int index)
  {
    return new String(mainFont.decode(stringData, stringOffsets[index], stringOffsets[(index + 1)]));
  }
  
  public static final void addScore(int points)
  {
    score += points;
  }
  
  /**
   * Prepares the next ball without touching score or ball counts: ball 0 goes back to 1664, 2008,
   * lamp banks reset, and any running lamp timer fires event 15 before it is stopped.
   */
  private static final void resetLevel()
  {
    launchReady = false;
    ballOnPlunger = false;
    balls[0].spawn(1664, 2008, 0);
    int j = lampBankCount;
    while (--j >= 0) {
      lampBanks[j].reset();
    }
    j = lampTimerCount;
    while (--j >= 0)
    {
      int k = j << 1;
      if (lampTimers[k] > 0)
      {
        dispatchEvent(15, j, 0);
        lampTimers[k] = 0;
      }
    }
    frameCount = 0;
  }
  
  /**
   * Starts a new game: every ball leaves play, ball 0 respawns, lamps and timers reset as in
   * resetLevel, three balls are granted, score and bonus are zeroed, and the state changes to
   * play.
   */
  private static final void resetGame()
  {
    launchReady = false;
    ballOnPlunger = false;
    for (int i = 0; i < balls.length; i++) {
      balls[i].mAtCheckpoint = false;
    }
    balls[0].spawn(1664, 2008, 0);
    int j = lampBankCount;
    while (--j >= 0) {
      lampBanks[j].reset();
    }
    j = lampTimerCount;
    while (--j >= 0)
    {
      int k = j << 1;
      if (lampTimers[k] > 0)
      {
        dispatchEvent(15, j, 0);
        lampTimers[k] = 0;
      }
    }
    ballsLost = 0;
    ballCount = 3;
    bonusCount = 0;
    score = 0L;
    multiplier = 1;
    
    clearMessage();
    setState(3);
    frameCount = 0;
  }
  
  /**
   * Reads a wall block: an ignored int, a short count, then per wall an id, an ignored short and
   * two end points. Points are scaled by 4 into physics units, and the id goes into the high 16
   * bits of flags, where the collision code reads it with flags >> 16.
   */
  private static final Ray[] readWalls(DataInputStream paramDataInputStream)
    throws Exception
  {
    paramDataInputStream.readInt();
    short n1 = paramDataInputStream.readShort();
    Ray[] arrayOfRay = new Ray[n1];
    for (int i = 0; i < n1; i++)
    {
      short n2 = paramDataInputStream.readShort();
      paramDataInputStream.readShort();
      int j = paramDataInputStream.readShort() << 2;
      int k = paramDataInputStream.readShort() << 2;
      int m = (paramDataInputStream.readShort() << 2) - j;
      int i1 = (paramDataInputStream.readShort() << 2) - k;
      arrayOfRay[i] = new Ray(j, k, m, i1);
      arrayOfRay[i].flags = ((arrayOfRay[i].flags & 0xFFFF) | n2 << 16);
    }
    return arrayOfRay;
  }
  
  /**
   * Reads the level geometry from "/d" in fixed order: wall polylines, flippers and their paths,
   * bumpers, targets, ramps, top lanes, gates, sensors, velocity offsets, holes and wall
   * rectangles. Reading past a short section would misalign every section after it.
   */
  private static final void loadLevelData(DataInputStream paramDataInputStream)
    throws Exception
  {
    wallSegments = readWallSegments(paramDataInputStream);
    // Each flipper record is 11 bytes (byte, int, int, byte, byte), so the block length divided by
    // 11 gives the count.
    flipperCount = paramDataInputStream.readInt() / 11;
    flippers = new BallPhysics[flipperCount];
    for (int i = 0; i < flipperCount; i++)
    {
      int spritePair = paramDataInputStream.read();
      int x = paramDataInputStream.readInt() << 2;
      int y = paramDataInputStream.readInt() << 2;
      int id = paramDataInputStream.read();
      int side = paramDataInputStream.read();
      flippers[i] = new BallPhysics(id, x, y, spritePair, side);
    }
    paramDataInputStream.readInt();
    paramDataInputStream.readByte();
    int i = flipperCount;
    while (--i >= 0)
    {
      byte flipperId = paramDataInputStream.readByte();
      byte damping = paramDataInputStream.readByte();
      BallPhysics flipper = findFlipperById(flipperId);
      byte segmentCount = paramDataInputStream.readByte();
      // Two of each flipper's segments, indices 100 and 101, carry settings rather than path
      // pieces, so the path holds count - 2 segments, indexed by their stored number.
      Ray[] arrayOfRay = new Ray[segmentCount - 2];
      for (int k = 0; k < segmentCount; k++)
      {
        byte index = paramDataInputStream.readByte();
        int x1 = paramDataInputStream.readShort() << 2;
        int y1 = paramDataInputStream.readShort() << 2;
        int x2 = paramDataInputStream.readShort() << 2;
        int y2 = paramDataInputStream.readShort() << 2;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // indices 100 and 101 describe the pivot and tip, the rest are path segments
        if (index == 100)
        {
          flipper.pivot = dx;
          flipper.cushion = dy;
        }
        else if (index == 101)
        {
          flipper.tilt = dx;
          flipper.bestDist = dy;
          flipper.refX = x1;
          flipper.refY = y1;
        }
        else
        {
          Ray segment = arrayOfRay[index] = new Ray(x1, y1, dx, dy);
          // The flipper's damping byte goes into the high 16 bits of each of its path segments.
          segment.offsetPacked = ((segment.offsetPacked & 0xFFFF) | damping << 16);
        }
      }
      flipper.setPath(arrayOfRay);
    }
    paramDataInputStream.readInt();
    
    bumperCount = paramDataInputStream.readShort();
    bumpers = new Bumper[bumperCount];
    i = bumperCount;
    while (--i >= 0)
    {
      // The four leading shorts go straight to the Bumper constructor; the circle itself comes
      // from a centre point and an edge point.
      Bumper localBumper = new Bumper(paramDataInputStream.readShort(), paramDataInputStream.readShort(), paramDataInputStream.readShort(), paramDataInputStream.readShort());
      paramDataInputStream.readShort();
      int cx = paramDataInputStream.readShort() << 2;
      int cy = paramDataInputStream.readShort() << 2;
      int ex = paramDataInputStream.readShort() << 2;
      int ey = paramDataInputStream.readShort() << 2;
      localBumper.mCenterX = cx;
      localBumper.mCenterY = cy;
      localBumper.mCenterSq = (cx * cx + cy * cy);
      int dx = Math.abs(cx - ex);
      int dy = Math.abs(cy - ey);
      // Example: centre (100, 100) and edge (103, 104) become (400, 400) and (412, 416) after
      // scaling; dx 12 and dy 16 give a radius squared of 400 and a radius of about 20.
      localBumper.mRadiusSq = (dx * dx + dy * dy);
      localBumper.mRadius = approxSqrt(localBumper.mRadiusSq);
      bumpers[i] = localBumper;
    }
    targetDataLength = paramDataInputStream.readInt();
    targetData = new int[targetDataLength];
    // each target record is 9 bytes: image index, x, y
    targetDataLength /= 9;
    int k = 0;
    // Targets keep image index, x and y as three ints each in targetData, and paint draws them in
    // that order.
    while (k < targetDataLength * 3)
    {
      targetData[(k++)] = paramDataInputStream.read();
      targetData[(k++)] = paramDataInputStream.readInt();
      targetData[(k++)] = paramDataInputStream.readInt();
    }
    rampCount = paramDataInputStream.readInt();
    // The int read first is replaced by the short count that follows; each ramp then reads its
    // width, type and scaled points.
    rampCount = paramDataInputStream.readShort();
    ramps = new TrackPath[rampCount];
    i = rampCount;
    while (--i >= 0)
    {
      int width = paramDataInputStream.readShort() << 2;
      short type = paramDataInputStream.readShort();
      short pointCount = paramDataInputStream.readShort();
      short[] xs = new short[pointCount];
      short[] ys = new short[pointCount];
      int n = pointCount;
      int p = 0;
      while (--n >= 0)
      {
        short px = paramDataInputStream.readShort();
        short py = paramDataInputStream.readShort();
        xs[p] = ((short)(px << 2));
        ys[p] = ((short)(py << 2));
        p++;
      }
      ramps[i] = new TrackPath(width, pointCount, xs, ys, type);
    }
    topWalls = readWalls(paramDataInputStream);
    topWallCount = topWalls.length;
    bottomWalls = readWalls(paramDataInputStream);
    bottomWallCount = bottomWalls.length;
    sensorWalls = readWalls(paramDataInputStream);
    sensorCount = sensorWalls.length;
    offsetCount = paramDataInputStream.readInt();
    offsetCount = paramDataInputStream.readShort();
    // Each offset is stored as a velocity pair (dx, dy) times 4; script opcode 17 copies it into a
    // ball's speed.
    offsetData = new int[offsetCount << 1];
    for (i = 0; i < offsetCount; i++)
    {
      paramDataInputStream.readShort();
      short x1 = paramDataInputStream.readShort();
      short y1 = paramDataInputStream.readShort();
      short x2 = paramDataInputStream.readShort();
      short y2 = paramDataInputStream.readShort();
      int base = i * 2;
      offsetData[base] = ((x2 - x1) * 4);
      offsetData[(base + 1)] = ((y2 - y1) * 4);
    }
    holeCount = paramDataInputStream.readInt();
    holeCount = paramDataInputStream.readShort();
    holeWalls = new Ray[holeCount];
    for (i = 0; i < holeCount; i++)
    {
      byte id = paramDataInputStream.readByte();
      paramDataInputStream.readShort();
      int x1 = paramDataInputStream.readShort() << 2;
      int y1 = paramDataInputStream.readShort() << 2;
      int x2 = paramDataInputStream.readShort() << 2;
      int y2 = paramDataInputStream.readShort() << 2;
      holeWalls[i] = new Ray(x1, y1, x2 - x1, y2 - y1);
      // The hole id goes into the high half of offsetPacked; the rest of the hole record is a
      // scaled segment.
      holeWalls[i].offsetPacked = ((holeWalls[i].offsetPacked & 0xFFFF) | id << 16);
    }
    paramDataInputStream.readInt();
    
    wallCount = paramDataInputStream.readInt();
    wallData = new int[wallCount << 2];
    wallVisible = new boolean[wallCount];
    wallDrawn = new boolean[wallCount];
    for (i = 0; i < wallCount; i++)
    {
      int index = paramDataInputStream.readInt();
      // colours are stored as decimal RRRGGGBBB
      int offColor = paramDataInputStream.readInt();
      int red = offColor / 1000000;
      // Example: 255128000 gives red 255, green 128 and blue 0, that is 0xFF8000.
      offColor = red << 16 | (offColor - red * 1000000) / 1000 << 8 | offColor % 1000;
      int onColor = paramDataInputStream.readInt();
      red = onColor / 1000000;
      onColor = red << 16 | (onColor - red * 1000000) / 1000 << 8 | onColor % 1000;
      paramDataInputStream.readInt();
      int left = paramDataInputStream.readInt();
      int top = paramDataInputStream.readInt();
      int width = paramDataInputStream.readInt() - left;
      int height = paramDataInputStream.readInt() - top;
      // Wall rectangles are stored in screen pixels at 3/8 scale; for example a left edge of 400
      // becomes 150.
      left = left * 3 / 8;
      top = top * 3 / 8;
      width = width * 3 / 8;
      height = height * 3 / 8;
      int base = index * 4;
      wallData[base] = (left << 16 | top);
      wallData[(base + 1)] = (width << 16 | height);
      wallData[(base + 2)] = offColor;
      wallData[(base + 3)] = onColor;
    }
    paramDataInputStream.close();
    
    System.gc();
  }
  
  /**
   * Returns the flipper with the given id, or null when no flipper has it.
   */
  private static final BallPhysics findFlipperById(int paramInt)
  {
    BallPhysics found = null;
    int i = flipperCount;
    while (--i >= 0)
    {
      BallPhysics flipper = flippers[i];
      if (flipper.id == paramInt)
      {
        found = flipper;
        break;
      }
    }
    return found;
  }
  
  /**
   * Reads wall polylines and makes one Ray for each pair of consecutive points, carrying the
   * polyline's width, damping, bounce and id. The segments are then sorted by top y and the
   * 40-band grid index is built over them. A read failure keeps the segments read so far.
   */
  private static final Ray[] readWallSegments(DataInputStream paramDataInputStream)
  {
    Vector localVector = new Vector();
    try
    {
      paramDataInputStream.readInt();
      int polylineCount = paramDataInputStream.readShort();
      while (--polylineCount >= 0)
      {
        int width = paramDataInputStream.readShort() << 2;
        short damping = paramDataInputStream.readShort();
        short bounce = paramDataInputStream.readShort();
        short id = paramDataInputStream.readShort();
        
        int prevY = -1;
        int prevX = -1;
        int pointCount = paramDataInputStream.readShort();
        while (--pointCount >= 0)
        {
          short px = paramDataInputStream.readShort();
          short py = paramDataInputStream.readShort();
          int x = px << 2;
          int y = py << 2;
          if (id == -1) {
            // The last point of the polyline with id -1 sets the plunger rest height.
            ballMaxY = y;
          }
          if (prevX != -1)
          {
            Ray localRay = new Ray(prevX, prevY, x - prevX, y - prevY);
            localRay.setBounce(width, damping, bounce);
            // spanY packs the segment's smaller y in the high half and its larger y in the low
            // half.
            localRay.spanY = ((prevY < y ? prevY : y) << 16 | (prevY > y ? prevY : y));
            localRay.flags = (id << 16 | localRay.flags & 0xFFFF);
            localVector.addElement(localRay);
          }
          prevX = x;
          prevY = y;
        }
      }
    }
    catch (Exception localException) {}
    int size = localVector.size();
    Ray[] arrayOfRay = new Ray[size];
    int i = size;
    while (--i >= 0) {
      arrayOfRay[i] = ((Ray)localVector.elementAt(i));
    }
    gridCellSize = 63;
    // sort segments by their top y
    for (i = 0; i < size - 1; i++) {
      for (int j = 0; j < size - 1 - i; j++) {
        if (arrayOfRay[j].spanY >> 16 > arrayOfRay[(j + 1)].spanY >> 16)
        {
          Ray localRay1 = arrayOfRay[j];
          arrayOfRay[j] = arrayOfRay[(j + 1)];
          arrayOfRay[(j + 1)] = localRay1;
        }
      }
    }
    // each grid row keeps the first and last index of segments overlapping its band
    for (i = 0; i < gridIndex.length; i++)
    {
      int bandTop = i * gridCellSize;
      int bandBottom = (i + 1) * gridCellSize;
      int first = arrayOfRay.length;
      int last = 0;
      // A segment belongs to a band when its bottom lies below the band top and its top above the
      // band bottom. Because of the sort, first and last then bracket every such segment.
      for (int j = 0; j < arrayOfRay.length; j++) {
        if (((arrayOfRay[j].spanY & 0xFFFF) > bandTop) && (arrayOfRay[j].spanY >> 16 < bandBottom))
        {
          if (j < first) {
            first = j;
          }
          if (j > last) {
            last = j;
          }
        }
      }
      gridIndex[i] = (first << 16 | last);
    }
    return arrayOfRay;
  }
  
  /**
   * Draws the current state. In play, physics coordinates are shifted right by 2 and scaled by
   * 3/8; for example a ball at x 1664 lands at 416 * 3 / 8 = 156 pixels. The table layers are
   * drawn in order: wall rectangles, tile strip, plunger rail, balls, lamps, targets, flippers,
   * and then the bottom bar.
   */
  public final void paint(Graphics paramGraphics)
  {
    if ((gameState & 0x400) > 0)
    {
      paramGraphics.setColor(18432);
      paramGraphics.fillRect(0, 0, 176, 220);
    }
    switch (gameState)
    {
    case 3: 
    case 11: 
      {
        // After entering play or returning to the screen, the table area is cleared once.
        if (needsRedraw)
        {
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, 0, 176, 220 - hudHeight);
          needsRedraw = false;
        }
        int offsetY = -scrollY;
        int offsetX = -scrollX;
        paramGraphics.setClip(0, 0, 176, 220 - hudHeight);
        // The extra 7 pixels shift the table rectangles to the right inside the 176-pixel screen.
        paramGraphics.translate(-scrollX + 7, offsetY);
        int w = wallCount;
        while (--w >= 0)
        {
          int base = w << 2;
          int pos = wallData[base];
          int top = pos & 0xFFFF;
          int left = pos >> 16;
          int size = wallData[(base + 1)];
          int height = size & 0xFFFF;
          int width = size >> 16;
          boolean visible = wallVisible[w];
          boolean redraw;
          // unchanged walls are only redrawn where a ball moved over them
          if ((lastScrollY == offsetY) && (lastScrollX == offsetX) && (wallDrawn[w] == visible) && (!redrawAll))
          {
            redraw = false;
            int b = 3;
            while (--b >= 0)
            {
              Kart localKart1;
              if (((localKart1 = balls[b]) != null) && (localKart1.mAtCheckpoint))
              {
                int ballX = localKart1.mDrawnX * 3 / 8;
                int ballY = localKart1.mDrawnY * 3 / 8;
                if ((ballX > left - 5) && (ballX < left + width + 5) && (ballY > top - 5) && (ballY < top + height + 5))
                {
                  redraw = true;
                  break;
                }
              }
            }
          }
          else
          {
            redraw = true;
          }
          if (redraw)
          {
            // A hidden wall is painted with its off colour only when that colour is not negative;
            // otherwise the colour left from earlier drawing is used.
            if (visible)
            {
              paramGraphics.setColor(wallData[(base + 3)]);
            }
            else
            {
              int color = wallData[(base + 2)];
              if (color >= 0) {
                paramGraphics.setColor(color);
              }
            }
            paramGraphics.fillRect(left, top, width, height);
            wallDrawn[w] = visible;
          }
        }
        redrawAll = false;
        
        // The tiles ignore horizontal scroll, so the translation in x is undone while they are
        // drawn, and only tiles overlapping the visible 220 rows are drawn.
        int translateX = paramGraphics.getTranslateX();
        paramGraphics.translate(-translateX, 0);
        int tileY = 0;
        for (int t = 0; t < tileImages.length; t++)
        {
          int tileHeight = tileImages[t].getHeight();
          if ((tileY < -offsetY + 220) && (tileY + tileHeight > -offsetY)) {
            paramGraphics.drawImage(tileImages[t], 0, tileY, 20);
          }
          tileY += tileHeight;
        }
        paramGraphics.translate(translateX, 0);
        
        int railHeight = railImage.getHeight();
        // The rail sinks with the plunger charge; a full 160 ticks give 40 * 3 / 8 = 15 pixels.
        int plunger = (chargeTicks >> 2) * 3 / 8;
        for (int r = 0; r < 6; r++) {
          paramGraphics.drawImage(railImage, 153, 219 + plunger + r * railHeight, 20);
        }
        paramGraphics.setColor(10526880);
        paramGraphics.fillRect(152, 219 + plunger, railImage.getWidth() + 2, 4);
        
        int b = 3;
        while (--b >= 0)
        {
          Kart localKart2 = balls[b];
          if ((localKart2.mAtCheckpoint) && (localKart2.mActive) && (!localKart2.mOnTrack))
          {
            paramGraphics.drawImage(pinballImage, (localKart2.mPosX >> 2) * 3 / 8, (localKart2.mPosY >> 2) * 3 / 8, 3);
            // The drawn position is kept in quarter units so that the next paint can redraw the
            // walls under the ball.
            localKart2.mDrawnX = (localKart2.mPosX >> 2);
            localKart2.mDrawnY = (localKart2.mPosY >> 2);
          }
        }
        int lamp = lampCount;
        while (--lamp >= 0) {
          if (lampOn[lamp]) {
            paramGraphics.drawImage(lampImages[lamp], lampPositions[(lamp << 1)], lampPositions[((lamp << 1) + 1)], 20);
          }
        }
        int k = 0;
        while (k < targetDataLength * 3)
        {
          int image = targetData[(k++)];
          int targetX = targetData[(k++)] * 3 / 8;
          int targetY = targetData[(k++)] * 3 / 8;
          paramGraphics.drawImage(targetImages[image], targetX, targetY, 20);
        }
        int f = flippers.length;
        while (--f >= 0)
        {
          BallPhysics localBallPhysics = flippers[f];
          // Flipper frames come in pairs: step plus twice spritePair picks the image, and
          // spriteOffsets holds an x, y byte pair per frame.
          int frame = localBallPhysics.step;
          if (localBallPhysics.spritePair > 0) {
            frame += 2 * localBallPhysics.spritePair;
          }
          int flipperX = (localBallPhysics.posX >> 2) * 3 / 8 + spriteOffsets[(frame << 1)];
          int flipperY = (localBallPhysics.posY >> 2) * 3 / 8 + spriteOffsets[((frame << 1) + 1)];
          paramGraphics.drawImage(flipperImages[frame], flipperX, flipperY, 20);
        }
        paramGraphics.setColor(16711680);
        paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
        paramGraphics.setClip(0, 220 - hudHeight, 176, hudHeight);
        lastScrollY = offsetY;
        lastScrollX = offsetX;
        // With no message pending, the bottom bar shows the score times 10000 and the current ball
        // out of the total, and frees the bar for any new message.
        if (hintTicks == 0)
        {
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, 220 - hudHeight, 176, hudHeight);
          mainFont.drawString(paramGraphics, String.valueOf(score * 10000L), 10, 220 - hudHeight + 1, 20);
          mainFont.drawString(paramGraphics, ballsLost + 1 + "/" + ballCount, 166, 220 - hudHeight + 1, 24);
          messageDelay = 1000;
        }
        else if (((hintTicks > 0) || (hintTicks == -1)) && (!messageVisible))
        {
          drawMessage(paramGraphics, 0, 220 - hudHeight);
        }
        if (flashTicks > 0)
        {
          drawHint(paramGraphics);
          flashTicks -= 1;
        }
        break;
      }
    // The end-of-game paint waits a second itself, then draws text block 2 centred in a panel as
    // wide as the text plus two line heights.
    case 4: 
      pause(1000L);
      paramGraphics.setColor(16777215);
      drawPanel(paramGraphics, smallFont.measureBytes(textBytes, textOffsets[2], textOffsets[3]) + (smallFont.lineHeight << 1), smallFont.lineHeight << 1, -20);
      smallFont.drawBytes(paramGraphics, textBytes, textOffsets[2], textOffsets[3], 88 - (smallFont.measureBytes(textBytes, textOffsets[2], textOffsets[3]) >> 1), 110 - (smallFont.lineHeight >> 1) - 20);
      break;
    case 6: 
      messageText = "";
      drawMessage(paramGraphics, 0, 220 - hudHeight);
      drawPanel(paramGraphics, 160, 118, 0);
      drawNameEntry(paramGraphics, smallFont, mainFont, 160, 118);
      paramGraphics.drawImage(footerImage, 0, 220, 36);
      break;
    case 10: 
      if (splashImage != null)
      {
        paramGraphics.setColor(18432);
        paramGraphics.fillRect(0, 0, 176, 220);
        paramGraphics.drawImage(splashImage, 88, 55, 3);
        paramGraphics.drawImage(splashFooterImage, 88, 215, 33);
      }
      break;
    case 1025: 
      if (titleImage != null)
      {
        splashImage = null;
        splashFooterImage = null;
        drawHud(paramGraphics);
      }
      break;
    case 1026: 
      paramGraphics.setClip(0, 0, 176, 220);
      if (titleImage != null) {
        drawHud(paramGraphics);
      }
      paramGraphics.setColor(0);
      paramGraphics.fillRect(3, 204, 170, 12);
      paramGraphics.setColor(16777215);
      paramGraphics.drawRect(3, 204, 170, 12);
      paramGraphics.setColor(2145072);
      paramGraphics.clipRect(5, 206, 167, 9);
      // Example: after 4 progress steps the bar is 170 * 4 >> 3 = 85 pixels wide; the clip keeps
      // it inside the frame.
      paramGraphics.fillRect(5, 206, 170 * loadProgress >> 3, 9);
      break;
    case 1029: 
      drawPanel(paramGraphics, 160, 118, 0);
      drawHighScores(paramGraphics, smallFont, 160, 118);
      drawHint(paramGraphics);
      break;
    case 1031: 
    case 1032: 
    case 1033: 
      drawPanel(paramGraphics, 160, textHeight, 0);
      drawWrappedText(paramGraphics, versionData != null ? versionData : textBytes, menuTextX, 110 - (textHeight >> 1) + 3);
      drawHint(paramGraphics);
      // the arrow image is a strip of frames; the clip selects one
      if (scrollIndex > 0)
      {
        int size = cursorImage.getHeight();
        paramGraphics.setClip(88 - (size >> 1), 2, size, size);
        paramGraphics.drawImage(cursorImage, 88 - (size >> 1), 2, 20);
      }
      if (scrollIndex < lineCount)
      {
        int size = cursorImage.getHeight();
        paramGraphics.setClip(88 - (size >> 1), 220 - size - 2, size, size);
        paramGraphics.drawImage(cursorImage, 88 - (size >> 1) - (size << 1), 220 - size - 2, 20);
      }
      break;
    case 1037: 
    case 1038: 
    case 1040: 
      {
        drawHud(paramGraphics);
        // The menu box is laid out below the title image, centred both ways in the remaining
        // height.
        int menuTop = titleImage.getHeight() + 10;
        int menuHeight = 220 - menuTop;
        paramGraphics.translate(0, menuTop);
        drawOptionMenu(paramGraphics, menuHeight, 160, 0, 1, 2, 1, smallFont.lineHeight + 2, smallFont, panelImage);
        paramGraphics.translate(0, -menuTop);
        // The hint image appears in submenus of the main menu and away from the top of the in-game
        // menu.
        if (((gameState == 1037) && (menuStep != 0)) || ((gameState == 1038) && (menuEnd != 24))) {
          drawHint(paramGraphics);
        }
        paramGraphics.drawImage(footerImage, 0, 220, 36);
        break;
      }
    }
  }
  
  /**
   * Draws a centred panel of paramInt1 by paramInt2 pixels, moved down by paramInt3. A shadow is
   * offset by 2, then the border, then an inner fill 6 pixels smaller; the fill is black during
   * initials entry.
   */
  public static final void drawPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setColor(2560);
    paramGraphics.fillRect((176 - paramInt1 >> 1) + 2, (220 - paramInt2 >> 1) + 2 + paramInt3, paramInt1, paramInt2);
    paramGraphics.setColor(16748544);
    paramGraphics.fillRect(176 - paramInt1 >> 1, (220 - paramInt2 >> 1) + paramInt3, paramInt1, paramInt2);
    if (gameState == 6) {
      paramGraphics.setColor(0);
    } else {
      paramGraphics.setColor(16768512);
    }
    int i = paramInt1 - 6;
    int j = paramInt2 - 6;
    paramGraphics.fillRect(176 - i >> 1, (220 - j >> 1) + paramInt3, i, j);
  }
  
  /**
   * When no valid saved record exists, the defaults are written; if that write fails, recordFailed
   * turns later saves into no-ops.
   */
  private static final void loadSettings()
  {
    if (!readSaveData()) {
      recordFailed = !saveSettings();
    }
  }
  
  /**
   * The record holds a boolean for sound followed by the score table and initials; it counts as
   * read only if the sound flag and the score reading finish without an exception.
   */
  private static final boolean readSaveData()
  {
    byte[] arrayOfByte = readRecord(0);
    boolean bool1 = false;
    if (arrayOfByte == null) {
      return false;
    }
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    try
    {
      soundOn = localDataInputStream.readBoolean();
      
      readSaveState(localDataInputStream);
      bool1 = true;
    }
    catch (Exception localException) {}
    return bool1;
  }
  
  /**
   * Writes the sound flag and the scores to the single record; it returns false without writing
   * once a first write has failed.
   */
  private static final boolean saveSettings()
  {
    if (recordFailed) {
      return false;
    }
    byte[] arrayOfByte = null;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.writeBoolean(soundOn);
      
      writeScores(localDataOutputStream);
      arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
    }
    catch (Exception localException) {}
    return writeRecord(0, arrayOfByte);
  }
  
  /**
   * Every state change drops queued keys and requests a repaint; entering play also starts the
   * overlay flash.
   */
  private static final void setState(int paramInt)
  {
    savedState = gameState;
    gameState = paramInt;
    triggerFlash();
    keyQueueTail = keyQueueHead;
    repaintRequested = true;
  }
  
  /**
   * Once the clock passes pendingActionTime, the game returns to savedState from state 12 or moves
   * to pendingState from any other state, and the timer is cleared.
   */
  private static final void checkTimer()
  {
    if (System.currentTimeMillis() > pendingActionTime)
    {
      if (gameState == 12) {
        setState(savedState);
      } else {
        setState(pendingState);
      }
      pendingActionTime = 0L;
    }
  }
  
  /**
   * Entering play shows the overlay for 30 frames and forces a full redraw of the table.
   */
  private static final void triggerFlash()
  {
    if (gameState == 3)
    {
      flashTicks = 30;
      redrawAll = true;
      needsRedraw = true;
    }
  }
  
  public static final void stopThread()
  {
    stopFlag = true;
  }
  
  /**
   * Starts the game loop only if no thread is running; run clears gameThread when it ends.
   */
  public static final void startThread()
  {
    if (gameThread == null)
    {
      gameThread = new Thread(gameCanvas);
      gameThread.start();
    }
  }
  
  /**
   * Leaving the screen during play opens the in-game menu, so the game does not keep running
   * unseen.
   */
  public final void hideNotify()
  {
    if (gameState == 3)
    {
      openMenu(12);
      keyQueueTail = keyQueueHead;
      gameState = 1038;
    }
  }
  
  /**
   * On return the whole screen is redrawn, and queued and held keys are discarded.
   */
  public final void showNotify()
  {
    needsRedraw = true;
    redrawAll = true;
    keyQueueTail = keyQueueHead;
    clearKeys();
  }
  
  /**
   * Key codes missing from keyCodes are ignored; known ones are queued and marked held.
   */
  public final void keyPressed(int keyCode)
  {
    int key = keyToIndex(keyCode);
    if (key == -66) {
      return;
    }
    pushKey(key);
    keyDown[key] = 1;
  }
  
  public final void keyReleased(int keyCode)
  {
    int key = keyToIndex(keyCode);
    if (key == -66) {
      return;
    }
    if (keyDown[key] > 0) {
      keyDown[key] = 0;
    }
  }
  
  /** Approximates the length of (dx, dy) as max + 5/16 * min. */
  public static final int approxDistance(int paramInt1, int paramInt2)
  {
    if (paramInt1 < 0) {
      paramInt1 = -paramInt1;
    }
    if (paramInt2 < 0) {
      paramInt2 = -paramInt2;
    }
    if (paramInt2 < paramInt1)
    {
      int i = paramInt1;
      paramInt1 = paramInt2;
      paramInt2 = i;
    }
    // Example: (30, 40) gives 40 + (150 >> 4) = 49, against an exact length of 50.
    return paramInt2 + (5 * paramInt1 >> 4);
  }
  
  /** Table-based integer square root; returns -1 for negative input. */
  public static final int approxSqrt(int paramInt)
  {
    // The input is shifted right by an even number of bits, 2s, to index the table, and the result
    // is shifted by the matching s - 8 bits. This is consistent with each entry holding 256 times
    // the root of its index. Example: 10000 reads entry 10000 >> 6 = 156 and shifts right by 5,
    // giving about 99.
    if (paramInt >= 65536)
    {
      if (paramInt >= 16777216)
      {
        if (paramInt >= 268435456)
        {
          if (paramInt >= 1073741824) {
            return sqrtTable[(paramInt >> 24)] << 4;
          }
          return sqrtTable[(paramInt >> 22)] << 3;
        }
        if (paramInt >= 67108864) {
          return sqrtTable[(paramInt >> 20)] << 2;
        }
        return sqrtTable[(paramInt >> 18)] << 1;
      }
      if (paramInt >= 1048576)
      {
        if (paramInt >= 4194304) {
          return sqrtTable[(paramInt >> 16)];
        }
        return sqrtTable[(paramInt >> 14)] >> 1;
      }
      if (paramInt >= 262144) {
        return sqrtTable[(paramInt >> 12)] >> 2;
      }
      return sqrtTable[(paramInt >> 10)] >> 3;
    }
    if (paramInt >= 256)
    {
      if (paramInt >= 4096)
      {
        if (paramInt >= 16384) {
          return sqrtTable[(paramInt >> 8)] >> 4;
        }
        return sqrtTable[(paramInt >> 6)] >> 5;
      }
      if (paramInt >= 1024) {
        return sqrtTable[(paramInt >> 4)] >> 6;
      }
      return sqrtTable[(paramInt >> 2)] >> 7;
    }
    if (paramInt >= 0) {
      return sqrtTable[paramInt] >> 8;
    }
    return -1;
  }
  
  private static final byte[] readBytes()
    throws Exception
  {
    // Byte blocks are an int length followed by that many bytes.
    byte[] arrayOfByte = new byte[resourceStream.readInt()];
    resourceStream.readFully(arrayOfByte);
    return arrayOfByte;
  }
  
  private static final int[] readInts()
    throws Exception
  {
    // The int prefix gives the block's size in bytes, so it is divided by 4 to get the count.
    int count = resourceStream.readInt() >> 2;
    int[] arrayOfInt = new int[count];
    for (int i = 0; i < count; i++) {
      arrayOfInt[i] = resourceStream.readInt();
    }
    return arrayOfInt;
  }
  
  public static final Image[] readImages(int paramInt)
    throws Exception
  {
    Image[] arrayOfImage = new Image[paramInt];
    for (int i = 0; i < paramInt; i++) {
      arrayOfImage[i] = readImage();
    }
    return arrayOfImage;
  }
  
  public static final Image readImage()
    throws Exception
  {
    // Images are stored as an int length followed by encoded image data for Image.createImage.
    int i = resourceStream.readInt();
    byte[] arrayOfByte = new byte[i];
    resourceStream.readFully(arrayOfByte);
    
    return Image.createImage(arrayOfByte, 0, i);
  }
  
  public static final int randomInt(int bound)
  {
    // Returns a value in 0..bound - 1; a bound of 0 throws an ArithmeticException.
    return Math.abs(random.nextInt() % bound);
  }
  
  private static final int keyToIndex(int paramInt)
  {
    // Returns the position of the key code in keyCodes, or -66 when it is unknown; -66 also serves
    // as the empty-queue value of popKey.
    int j = keyCodes.length;
    while (--j >= 0) {
      if (paramInt == keyCodes[j]) {
        return j;
      }
    }
    return -66;
  }
  
  /**
   * Synchronized because keyPressed runs on the UI thread while popKey runs on the game thread.
   */
  private static final synchronized void pushKey(int key)
  {
    keyQueue[(keyQueueTail++)] = key;
    if (keyQueueTail >= 20) {
      keyQueueTail = 0;
    }
    // queue full: drop the oldest key
    if ((keyQueueTail == keyQueueHead) && (++keyQueueHead >= 20)) {
      keyQueueHead = 0;
    }
  }
  
  public static final boolean isKeyDown(int key)
  {
    return keyDown[key] > 0;
  }
  
  /**
   * Returns the oldest queued key index, or -66 when the queue is empty.
   */
  private static final synchronized int popKey()
  {
    if (keyQueueHead == keyQueueTail) {
      return -66;
    }
    int j = keyQueue[(keyQueueHead++)];
    if (keyQueueHead >= 20) {
      keyQueueHead = 0;
    }
    return j;
  }
  
  private static final void clearKeys()
  {
    int j = 19;
    while (--j >= 0) {
      keyDown[j] = 0;
    }
  }
  
  /**
   * Saves by deleting the whole "RS" store and creating it again with a single record, so the data
   * always sits at record id 1; any failure returns false, and the store is still closed.
   */
  private static final boolean writeRecord(int paramInt, byte[] paramArrayOfByte)
  {
    boolean bool1 = false;
    RecordStore localRecordStore = null;
    try
    {
      RecordStore.deleteRecordStore("RS");
      localRecordStore = RecordStore.openRecordStore("RS", true);
      localRecordStore.addRecord(paramArrayOfByte, 0, paramArrayOfByte.length);
      bool1 = true;
    }
    catch (Exception localException1) {}
    if (localRecordStore != null) {
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2) {}
    }
    System.gc();
    return bool1;
  }
  
  /**
   * Reads record paramInt + 1 from "RS", creating the store if needed; it returns null when there
   * are too few records or on any error.
   */
  private static final byte[] readRecord(int paramInt)
  {
    byte[] arrayOfByte = null;
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("RS", true);
      if (localRecordStore.getNumRecords() > paramInt) {
        arrayOfByte = localRecordStore.getRecord(paramInt + 1);
      }
    }
    catch (Exception localException1) {}
    if (localRecordStore != null) {
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2) {}
    }
    System.gc();
    return arrayOfByte;
  }
  
  public static final void stopSound()
  {
    MidiPlayer.stopCurrent();
  }
  
  /**
   * Plays only while sound is on; player errors are ignored so that a failing sound never stops
   * the game.
   */
  public static final void playSound(int paramInt1, int paramInt2)
  {
    try
    {
      if (soundOn) {
        MidiPlayer.play(paramInt1, paramInt2);
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Wraps the text block to 149 pixels and splits it into pages no taller than min(184,
   * paramInt3). The screen height then becomes the tallest page plus one line.
   */
  private static final void loadText(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    scrollIndex = 0;
    textMode = 20;
    textHeight = Math.min(184, paramInt3);
    lineOffsets = smallFont.wrapLines(paramArrayOfByte, paramInt1, paramInt2, 149);
    computeLineBreaks(paramArrayOfByte);
    textHeight = (pageHeight + smallFont.lineHeight);
  }
  
  /** Draws the current page; a 254 byte followed by 'n' or 'c' marks a blank line or centred text. */
  private static final void drawWrappedText(Graphics paramGraphics, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // Walks the lines from the start, counting pages through lineBreaks, and draws only the lines
    // of page scrollIndex; it returns when the next page begins.
    int k = 0;
    int page = 0;
    for (;;)
    {
      if (k == lineBreaks[page])
      {
        page++;
        if (page > scrollIndex) {
          return;
        }
      }
      short start = lineOffsets[k];
      short end = lineOffsets[(k + 1)];
      if ((paramArrayOfByte[start] & 0xFF) == 254)
      {
        char c1 = (char)paramArrayOfByte[(start + 1)];
        if (c1 == 'n') {
          paramInt2 += smallFont.lineHeight + 1;
        }
        if (c1 == 'c') {
          textMode = 1;
        }
      }
      else if (page == scrollIndex)
      {
        if (textMode == 1) {
          smallFont.drawBytes(paramGraphics, paramArrayOfByte, start, end, paramInt1 + 77 - (smallFont.measureBytes(paramArrayOfByte, start, end) >> 1) + 2, paramInt2);
        } else {
          smallFont.drawBytes(paramGraphics, paramArrayOfByte, start, end, paramInt1, paramInt2);
        }
        paramInt2 += smallFont.lineHeight + 1;
      }
      k++;
    }
  }
  
  /**
   * Assigns lines to pages. Each normal line costs lineHeight + 1, an 'n' marker line adds the
   * same, and other marker lines cost nothing. A line that would overflow textHeight starts a new
   * page and counts on it. Example: with 10-pixel lines and textHeight 154, 15 lines fit and the
   * 16th opens page two.
   */
  private static final void computeLineBreaks(byte[] paramArrayOfByte)
  {
    int k = lineOffsets.length - 1;
    lineBreaks = new int[25];
    int m = 0;
    boolean bool = false;
    pageHeight = 0;
    int j = 0;
    for (int i = 0; i < k; i++)
    {
      short i1 = lineOffsets[i];
      short i2 = lineOffsets[(i + 1)];
      byte b1 = 0;
      if ((i2 - i1 > 0) && ((paramArrayOfByte[i1] & 0xFF) == 254)) {
        b1 = paramArrayOfByte[(i1 + 1)];
      }
      int n = 0;
      if (b1 == 0)
      {
        n = smallFont.lineHeight + 1;
        if (n + j > textHeight) {
          bool = true;
        }
        j += n;
      }
      if (b1 == 110) {
        j += smallFont.lineHeight + 1;
      }
      if (((bool) || (i == k - 1)) && (j > pageHeight)) {
        pageHeight = j;
      }
      if (bool)
      {
        lineBreaks[(m++)] = i;
        j = n;
        bool = false;
      }
    }
    lineCount = m;
    // The sentinel lets drawWrappedText stop at the end of the last page.
    lineBreaks[m] = k;
  }
  
  /**
   * Draws the current option list in a box sized to the widest option, clamped to the screen, and
   * placed using Graphics-style anchor bits (1, 4 or 8 horizontally; 2, 16 or 32 vertically). The
   * selected row is highlighted with the pointer halves bouncing beside it. Options too wide for
   * the row are cut with an ellipsis, except the selected one, which scrolls.
   */
  public static final void drawOptionMenu(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, BitmapFont paramBitmapFont, Image paramImage)
  {
    int maxWidth = 0;
    if (selectedIcon != -1) {
      maxWidth = paramBitmapFont.measureBytes(optionTexts, optionTextOffsets[selectedIcon], optionTextOffsets[(selectedIcon + 1)]);
    }
    int i = optionCount;
    while (--i >= 0)
    {
      byte m = optionItems[i];
      int n = paramBitmapFont.measureBytes(optionTexts, optionTextOffsets[m], optionTextOffsets[(m + 1)]);
      if (n > maxWidth) {
        maxWidth = n;
      }
    }
    int rows = optionCount;
    if (selectedIcon != -1) {
      rows++;
    }
    int k = rows * paramInt7 + 6;
    int j = maxWidth + 6;
    int i7 = 0;
    int i8 = 0;
    if (j < paramInt2) {
      j = paramInt2;
    }
    if (k < paramInt3) {
      k = paramInt3;
    }
    // A box taller than the screen is replaced by the available height paramInt1.
    if (k > 220) {
      k = paramInt1;
    }
    if (j > 176) {
      j = 176;
    }
    switch (paramInt4)
    {
    case 1: 
      i7 = 176 - j >> 1;
      break;
    case 4: 
      i7 = 0;
      break;
    case 8: 
      i7 = 176 - j;
      break;
    }
    switch (paramInt5)
    {
    case 2: 
      i8 = paramInt1 - k >> 1;
      break;
    case 16: 
      i8 = 0;
      break;
    case 32: 
      i8 = paramInt1 - k;
      break;
    }
    paramGraphics.setColor(2560);
    paramGraphics.fillRect(i7 + 2, i8 + 2, j, k);
    paramGraphics.setColor(16748544);
    paramGraphics.fillRect(i7, i8, j, k);
    paramGraphics.setColor(16768512);
    paramGraphics.fillRect(i7 + 3, i8 + 3, j - 6, k - 6);
    
    int i4 = i8 + 3;
    int i5 = i7 + 3;
    if (paramInt6 == 1) {
      i5 = i7 + (j >> 1);
    }
    if (selectedIcon != -1)
    {
      paramBitmapFont.drawAligned(paramGraphics, optionTexts, optionTextOffsets[selectedIcon], optionTextOffsets[(selectedIcon + 1)], i5, i4, paramInt6);
      i4 += paramInt7;
    }
    // i6 is the usable text width between the pointer halves, i9 its left edge and i10 its right
    // edge.
    int i6 = j - paramImage.getWidth() - 3;
    int i9 = i5 - (j >> 1) + (paramImage.getWidth() >> 1) + 2;
    int i10 = i9 + i6;
    for (i = 0; i < optionCount; i++)
    {
      if (i == selectedOption)
      {
        bounceOffset += bounceDir;
        if (bounceOffset >= 5)
        {
          bounceOffset = 5;
          bounceDir = -bounceDir;
        }
        if (bounceOffset <= 0)
        {
          bounceOffset = 0;
          bounceDir = -bounceDir;
        }
        paramGraphics.setColor(16711281);
        paramGraphics.fillRect(i7 + 3, i4 - (i == 0 ? 0 : 1), j - 6, paramInt7 - (i == 0 ? 1 : 0));
        int rowY = i4;
        // left and right halves of the pointer image bounce towards the option
        paramGraphics.setClip(i7 + bounceOffset, rowY, paramImage.getWidth() >> 1, paramImage.getHeight());
        paramGraphics.drawImage(paramImage, i7 + bounceOffset, rowY, 20);
        
        paramGraphics.setClip(i7 - bounceOffset + j - (paramImage.getWidth() >> 1), rowY, paramImage.getWidth() >> 1, paramImage.getHeight());
        
        paramGraphics.drawImage(paramImage, i7 - bounceOffset + j - paramImage.getWidth(), rowY, 20);
      }
      paramGraphics.setClip(0, 0, 176, 220);
      byte m = optionItems[i];
      int i11 = smallFont.measureBytes(optionTexts, optionTextOffsets[m], optionTextOffsets[(m + 1)]);
      
      if (i11 > i6)
      {
        if (i != selectedOption)
        {
          // truncate unselected options that do not fit and append an ellipsis
          String str1 = new String(smallFont.decode(optionTexts, optionTextOffsets[m], optionTextOffsets[(m + 1)]));
          
          String str2 = "";
          for (int i13 = 0; i13 < str1.length(); i13++)
          {
            str2 = str2 + str1.substring(i13, i13 + 1);
            if (paramBitmapFont.measure(str2 + "...") > i6)
            {
              String str3 = str2.substring(0, str2.length() - 1);
              str2 = str3 + "...";
              break;
            }
          }
          paramBitmapFont.drawString(paramGraphics, str2, i5, i4, paramInt6);
        }
        else
        {
          // the selected option scrolls horizontally instead
          paramGraphics.setClip(i9, i4, i6, paramInt7);
          // The selected text moves left one pixel per paint until its end reaches the right edge,
          // then stays; selectOption resets the offset.
          if (i9 + marqueeOffset + i11 > i10) {
            marqueeOffset -= 1;
          }
          paramBitmapFont.drawBytes(paramGraphics, optionTexts, optionTextOffsets[m], optionTextOffsets[(m + 1)], i9 + marqueeOffset, i4);
        }
      }
      else {
        paramBitmapFont.drawAligned(paramGraphics, optionTexts, optionTextOffsets[m], optionTextOffsets[(m + 1)], i5, i4, paramInt6);
      }
      paramGraphics.setClip(0, 0, 176, 220);
      i4 += paramInt7;
    }
  }
  
  /**
   * Selects menu entry paramInt (its byte offset is twice the index) and lists its options; entry
   * 0 is the root, which also resets menuStep.
   */
  public static final void openMenu(int paramInt)
  {
    if (paramInt == 0) {
      menuStep = 0;
    }
    menuPos = paramInt << 1;
    refreshOptions();
  }
  
  /**
   * Handles menu navigation: 0 moves up and 1 moves down, both wrapping. 2 activates the option: a
   * type-3 entry resets to the root menu and runs its command, and any other entry opens as a
   * submenu. 3 goes back to the enclosing menu.
   */
  public static final void selectOption(int paramInt)
  {
    marqueeOffset = 0;
    switch (paramInt)
    {
    case 0: 
      selectedOption -= 1;
      if (selectedOption < 0) {
        selectedOption = (optionCount - 1);
      }
      break;
    case 1: 
      selectedOption += 1;
      if (selectedOption == optionCount) {
        selectedOption = 0;
      }
      break;
    case 2: 
      {
        int j = optionItems[selectedOption] << 1;
        if (menuData[j] == 3)
        {
          byte command = menuData[(j + 1)];
          openMenu(0);
          menuStep = 0;
          handleCommand(command);
          return;
        }
        menuStep += 1;
        menuPos = j;
        refreshOptions();
        return;
      }
    case 3: 
      {
        // walk back to the parent entry that owns the current one
        int k = 0;
        // Steps back entry by entry, counting non-menu entries and netting out each menu's child
        // count, until it finds a menu entry whose children include the current position; that
        // menu opens in the main-menu state.
        int i1 = menuEnd -= 2;
        if (i1 < 0) {
          return;
        }
        for (;;)
        {
          if ((menuData[i1] != 1) && (menuData[i1] != 0) && (menuData[i1] != 5))
          {
            i1 -= 2;
            k++;
            continue;
          }
          if (k < menuData[(i1 + 1)])
          {
            openMenu(i1 >> 1);
            keyQueueTail = keyQueueHead;
            gameState = 1037;
            return;
          }
          k -= menuData[(i1 + 1)];
          i1 -= 2;
          k++;
        }
      }
    }
  }
  
  /** Menu data is a list of (type, count or command) byte pairs; type 3 entries run a command. */
  private static final void advanceMenu(boolean paramBoolean)
  {
    // menuData[menuPos + 1] is the child count. When listing (paramBoolean false), each direct
    // child of types 0 to 3 is added as an option, and nested menus are skipped by recursive calls
    // with paramBoolean true. Type 1 uses its own text as the heading and type 2 the following
    // entry's text, while type 0 has no heading.
    int i = menuData[(menuPos + 1)];
    if (!paramBoolean) {
      switch (menuData[menuPos])
      {
      case 0: 
        selectedIcon = -1;
        break;
      case 1: 
        selectedIcon = (menuPos >> 1);
        break;
      case 2: 
        menuPos += 2;
        selectedIcon = (menuPos >> 1);
        break;
      }
    }
    menuPos += 2;
    while ((menuPos < menuData.length) && (i > 0))
    {
      switch (menuData[menuPos])
      {
      case 0: 
      case 1: 
      case 2: 
        if (!paramBoolean) {
          optionItems[(optionCount++)] = ((byte)(menuPos >> 1));
        }
        i--;
        advanceMenu(true);
        continue;
      case 3: 
        if (!paramBoolean) {
          optionItems[(optionCount++)] = ((byte)(menuPos >> 1));
        }
        i--;
        break;
      case 5: 
        i--;
        advanceMenu(true);
        continue;
      }
      menuPos += 2;
    }
  }
  
  /**
   * Lists the menu at menuPos; menu entries 2 and 14 start with the second option selected while
   * sound is off.
   */
  public static final void refreshOptions()
  {
    menuEnd = menuPos;
    optionCount = 0;
    selectedOption = 0;
    // sound menus preselect the second option while sound is off
    if (((menuPos >> 1 == 2) || (menuPos >> 1 == 14)) && (!soundOn)) {
      selectedOption = 1;
    }
    advanceMenu(false);
  }
  
  /**
   * Switches the menu system to a new text set and menu structure, then lists the root menu; at
   * most seven options can be listed.
   */
  public static final void loadMenu(byte[] paramArrayOfByte1, short[] paramArrayOfShort, byte[] paramArrayOfByte2)
  {
    optionTexts = paramArrayOfByte1;
    optionTextOffsets = paramArrayOfShort;
    menuData = paramArrayOfByte2;
    optionItems = new byte[7];
    menuPos = 0;
    optionCount = 0;
    selectedOption = 0;
    selectedIcon = -1;
    menuStep = 0;
    
    advanceMenu(false);
  }
  
  /**
   * Clears the initials and cursor before reading, so any field the stream does not supply keeps
   * its default.
   */
  public static final void readSaveState(DataInputStream paramDataInputStream)
  {
    int i = 3;
    while (--i >= 0) {
      initials[i] = 0;
    }
    resetInitials();
    readScores(paramDataInputStream);
  }
  
  /**
   * A score qualifies only if it beats the fifth entry strictly.
   */
  public static final boolean qualifiesForScore(long paramLong)
  {
    return paramLong > highScoreValues[4];
  }
  
  /**
   * Makes room at the score's rank and stores it with the current initials spelled from the
   * alphabet.
   */
  public static final void recordScore(long paramLong)
  {
    if (qualifiesForScore(paramLong))
    {
      shiftScores(paramLong);
      int j = scoreRank(paramLong);
      StringBuffer localStringBuffer = new StringBuffer();
      for (int i = 0; i < 3; i++) {
        localStringBuffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".substring(initials[i], initials[i] + 1));
      }
      highScoreNames[j] = localStringBuffer.toString();
      highScoreValues[j] = paramLong;
    }
  }
  
  /**
   * Scans from the bottom; the last match wins, so the result is the best rank the score beats.
   * Example against 5M, 4M, 3M, 2M and 1M: 3.5M gives rank 2. An exact 3M gives rank 3, below the
   * equal entry, and a score beating none gives -1.
   */
  private static final int scoreRank(long paramLong)
  {
    int j = -1;
    for (int i = 4; i >= 0; i--) {
      if (paramLong > highScoreValues[i]) {
        j = i;
      } else if ((paramLong == highScoreValues[i]) && (i < 3)) {
        j = i + 1;
      }
    }
    return j;
  }
  
  /**
   * Moves the entries from the rank downwards one place, dropping the fifth; call it before the
   * new entry is stored.
   */
  private static final void shiftScores(long paramLong)
  {
    int i = scoreRank(paramLong);
    for (int j = 3; j >= i; j--)
    {
      highScoreNames[(j + 1)] = highScoreNames[j];
      highScoreValues[(j + 1)] = highScoreValues[j];
    }
  }
  
  /**
   * Draws the initials screen: text block 3 as the title, the would-be rank and score, the three
   * letters, and arrows around the current letter. The arrow strip's frames are chosen by shifting
   * it left 0, 2, 3 or 1 frame widths inside a one-frame clip.
   */
  public static final void drawNameEntry(Graphics paramGraphics, BitmapFont paramBitmapFont1, BitmapFont paramBitmapFont2, int paramInt1, int paramInt2)
  {
    int titleY = (220 - paramInt2 >> 1) + 17;
    int scoreY = (220 - paramInt2 >> 1) + 43;
    int lettersY = (220 - paramInt2 >> 1) + 76;
    int size = cursorImage.getHeight();
    int leftArrowX = 88 - (3 * paramBitmapFont1.lineHeight >> 1) + (size >> 1) - (paramBitmapFont1.lineHeight << 1);
    int rightArrowX = leftArrowX + 5 * paramBitmapFont1.lineHeight;
    int sideArrowY = lettersY + (paramBitmapFont1.lineHeight >> 1) - (cursorImage.getHeight() >> 1);
    int cursorX = 88 - (3 * paramBitmapFont1.lineHeight >> 1) + initialCursor * paramBitmapFont1.lineHeight;
    int upArrowY = lettersY - size - 2;
    int downArrowY = upArrowY + size + 4 + paramBitmapFont1.lineHeight;
    paramBitmapFont1.drawAligned(paramGraphics, textBytes, textOffsets[3], textOffsets[4], 88, titleY, 17);
    
    paramBitmapFont2.drawString(paramGraphics, scoreRank(score * 10000L) + 1 + ". " + score * 10000L, 88, scoreY, 17);
    
    for (int n = 0; n < 3; n++) {
      paramBitmapFont1.drawString(paramGraphics, "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".substring(initials[n], initials[n] + 1), 88 - (3 * paramBitmapFont1.lineHeight >> 1) + (size >> 1) + n * paramBitmapFont1.lineHeight, lettersY, 1);
    }
    // the arrow image holds four frames side by side; the clip selects one
    paramGraphics.setClip(cursorX, upArrowY, size, size);
    paramGraphics.drawImage(cursorImage, cursorX, upArrowY, 20);
    paramGraphics.setClip(cursorX, downArrowY, size, size);
    paramGraphics.drawImage(cursorImage, cursorX - 2 * size, downArrowY, 20);
    if (initialCursor != 0)
    {
      paramGraphics.setClip(leftArrowX, sideArrowY, size, size);
      paramGraphics.drawImage(cursorImage, leftArrowX - 3 * size, sideArrowY, 20);
    }
    if (initialCursor != 2)
    {
      paramGraphics.setClip(rightArrowX, sideArrowY, size, size);
      paramGraphics.drawImage(cursorImage, rightArrowX - 1 * size, sideArrowY, 20);
    }
    paramGraphics.setClip(0, 0, 176, 220);
  }
  
  /**
   * Draws text block 4 as a heading and the five entries, with rank and name left-aligned and the
   * score right-aligned.
   */
  public static final void drawHighScores(Graphics paramGraphics, BitmapFont paramBitmapFont, int paramInt1, int paramInt2)
  {
    int k = (220 - paramInt2 >> 1) + 17;
    int m = (220 - paramInt2 >> 1) + 39;
    int left = (176 - paramInt1 >> 1) + 11;
    int right = (176 - paramInt1 >> 1) + paramInt1 - 11;
    paramBitmapFont.drawAligned(paramGraphics, textBytes, textOffsets[4], textOffsets[5], 88, k, 17);
    
    int j = paramBitmapFont.lineHeight;
    for (int i = 0; i < 5; i++)
    {
      paramBitmapFont.drawString(paramGraphics, i + 1 + ".", left, m + i * (j + 1), 4);
      paramBitmapFont.drawString(paramGraphics, highScoreNames[i], left + j + 1, m + i * (j + 1), 4);
      paramBitmapFont.drawString(paramGraphics, String.valueOf(highScoreValues[i]), right, m + i * (j + 1), 8);
    }
  }
  
  /**
   * Writes the entries from fifth to first as name and long value, then the three initials as
   * ints; readScores reads the same order back.
   */
  public static final void writeScores(DataOutputStream paramDataOutputStream)
    throws Exception
  {
    for (int i = 4; i >= 0; i--)
    {
      paramDataOutputStream.writeUTF(highScoreNames[i]);
      paramDataOutputStream.writeLong(highScoreValues[i]);
    }
    for (int i = 0; i < initials.length; i++) {
      paramDataOutputStream.writeInt(initials[i]);
    }
  }
  
  /**
   * A stream that ends early leaves the later entries and initials as they were.
   */
  public static final void readScores(DataInputStream paramDataInputStream)
  {
    try
    {
      for (int i = 4; i >= 0; i--)
      {
        highScoreNames[i] = paramDataInputStream.readUTF();
        highScoreValues[i] = paramDataInputStream.readLong();
      }
      for (int i = 0; i < initials.length; i++) {
        initials[i] = paramDataInputStream.readInt();
      }
    }
    catch (Exception localException) {}
  }
  
  private static final void resetInitials()
  {
    initialCursor = 0;
    letterIndex = initials[0];
  }
  
  /**
   * Configures the message bar: text width, gap and pixel step for scrolling, frames between
   * scroll steps, background colour and font.
   */
  public static final void setupMessageBox(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, BitmapFont paramBitmapFont)
  {
    textAreaWidth = paramInt1;
    scrollGap = paramInt2;
    scrollStep = paramInt3;
    font = paramBitmapFont;
    messageBgColor = paramInt5;
    scrollDelay = paramInt4;
    messageHeight = (font.lineHeight + 2);
    messageText = "";
    messageDelay = 1000;
  }
  
  /** Shows a message unless a message with a lower priority value is active. */
  public static final void showMessage(String paramString, int paramInt)
  {
    // A message replaces the current one only if its priority value is not larger than the current
    // one's and its text differs. Example: with a priority-20 message showing, a priority-10 text
    // replaces it but a priority-30 text is dropped; clearMessage sets 1000 first, so anything can
    // follow.
    if ((messageDelay >= paramInt) && (!messageText.equals(paramString)))
    {
      messageText = paramString;
      if (paramString != null)
      {
        messageTextWidth = font.measure(paramString);
        if (messageTextWidth <= textAreaWidth)
        {
          messageMode = 0;
        }
        else if (!fullText)
        {
          messageRest = paramString;
          int m = messageRest.indexOf(' ');
          if (m != -1)
          {
            // show as many words as fit, the rest follows later
            messageTextWidth = 0;
            messageText = "";
            // Example: for "EXTRA BALL LIT NOW" in a narrow bar, words are moved into messageText
            // while they fit, and the rest waits in messageRest for the next page.
            while ((messageTextWidth + font.measure(messageRest.substring(0, m)) < textAreaWidth) && (m != -1))
            {
              messageText = messageText + messageRest.substring(0, m) + " ";
              messageRest = messageRest.substring(m + 1, messageRest.length());
              m = messageRest.indexOf(' ');
              messageTextWidth = font.measure(messageText);
              if (m == -1) {
                break;
              }
            }
            messageMode = 2;
            messageTicks = -999;
          }
          else
          {
            messageMode = 1;
            messageTextWidth += font.measure("...");
            messageScrolling = true;
            messageX = (textAreaWidth >> 2);
          }
        }
        else
        {
          messageTextWidth += font.measure("...");
          messageMode = 1;
          messageScrolling = true;
          messageX = (textAreaWidth >> 2);
        }
        hintTicks = -1;
      }
      messageVisible = false;
      // A paged message stays for 20 frames per page; other messages wait scrollDelay frames
      // before their first scroll step.
      if (messageTicks == -999) {
        messageTicks = 20;
      } else {
        messageTicks = scrollDelay;
      }
      messageDelay = paramInt;
    }
  }
  
  /**
   * Fills the bar and draws the message for its mode; the text row is always placed against the
   * screen bottom, whatever paramInt2 says. When a scrolling text has fully passed, scrolling
   * stops and the hint countdown starts.
   */
  public static final void drawMessage(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (messageText != null)
    {
      paramGraphics.setColor(messageBgColor);
      paramGraphics.fillRect(paramInt1, paramInt2, textAreaWidth, messageHeight);
      if (messageMode == 0)
      {
        font.drawString(paramGraphics, messageText, (textAreaWidth >> 1) + paramInt1, 220 - messageHeight + 1, 17);
        if (hintTicks == -1) {
          hintTicks = 15;
        }
      }
      if (messageMode == 1)
      {
        font.drawString(paramGraphics, messageText, messageX + paramInt1, 220 - messageHeight + 1, 20);
        if (messageX + messageTextWidth + scrollGap < textAreaWidth)
        {
          if (hintTicks == -1) {
            hintTicks = 15;
          }
          messageScrolling = false;
        }
      }
      if (messageMode == 2) {
        font.drawString(paramGraphics, messageText, (textAreaWidth >> 1) + paramInt1, 220 - messageHeight + 1, 17);
      }
      messageVisible = true;
    }
  }
  
  public static final void clearMessage()
  {
    messageDelay = 1000;
    showMessage(" ", 0);
  }
  
  /**
   * Advances the message once per frame. Scrolling text moves scrollStep pixels every scrollDelay
   * frames and restarts at scrollGap after leaving on the left, while a paged message shows its
   * remaining words when its count runs out.
   */
  public static final void updateMessage()
  {
    if ((messageMode == 1) && (--messageTicks <= 0))
    {
      messageX -= scrollStep;
      if (messageX < -messageTextWidth) {
        messageX = scrollGap;
      }
      messageVisible = false;
      messageTicks = scrollDelay;
    }
    if ((messageMode == 2) && (--messageTicks <= 0))
    {
      showMessage(messageRest, messageDelay);
      messageVisible = false;
    }
    if (hintTicks > 0) {
      hintTicks -= 1;
    }
  }
  
  /**
   * Draws the backdrop and the title. During the intro the ball sprite rides with the title;
   * afterwards it moves freely a second after the first menu frame, bouncing off the screen edges.
   */
  private static final void drawHud(Graphics paramGraphics)
  {
    paramGraphics.drawImage(backdropImage, 0, 0, 20);
    paramGraphics.drawImage(edgeImage, 176, 0, 24);
    if ((gameState != 1026) && (gameState != 1025))
    {
      paramGraphics.drawImage(titleImage, 88, 10, 17);
      // after a second the ball starts bouncing around the screen
      if (startTimeMillis == 0L) {
        startTimeMillis = System.currentTimeMillis();
      } else if (startTimeMillis + 1000L < System.currentTimeMillis()) {
        logoX += logoSpeedX * logoDirX;
        logoY += logoSpeedY * logoDirY;
      }
      if ((logoX + ballImage.getWidth() > 176) || (logoX < 0))
      {
        logoDirX = -logoDirX;
        logoSpeedX = 15;
      }
      if ((logoY + ballImage.getHeight() > 220) || (logoY < 0))
      {
        logoDirY = -logoDirY;
        logoSpeedY = 12;
      }
      if (--logoSpeedX <= 5) {
        logoSpeedX = 5;
      }
      if (--logoSpeedY <= 4) {
        logoSpeedY = 4;
      }
    }
    else
    {
      paramGraphics.drawImage(titleImage, 88, titleOffset + logoOffsetY, 3);
      logoY = (40 + titleOffset + logoOffsetY - (titleImage.getHeight() >> 1));
    }
    paramGraphics.drawImage(ballImage, logoX, logoY, 20);
  }
  
  private static final void drawHint(Graphics paramGraphics)
  {
    // The anchor 40 is BOTTOM | RIGHT, so the overlay sits in the screen's bottom-right corner.
    paramGraphics.drawImage(overlayImage, 176, 220, 40);
  }
  
  private static final short[] readShorts()
    throws Exception
  {
    // Unlike readInts, the prefix here is the element count, not a byte count.
    short[] arrayOfShort = new short[resourceStream.readInt()];
    for (int i = 0; i < arrayOfShort.length; i++) {
      arrayOfShort[i] = resourceStream.readShort();
    }
    return arrayOfShort;
  }
  
  /** Runs a table script of (opcode, argument) byte pairs; argument -2 uses the register. */
  public static void runScript(byte[] script, Kart ball, int triggerId)
  {
    if (script == null) {
      return;
    }
    int commandCount = script.length >> 1;
    
    // Commands run in order and a later one can use an earlier result: priority starts at 20 for
    // messages shown by this script, and the register holds values read by opcodes 15, 19 and 21,
    // which argument -2 then substitutes.
    byte priority = 20;
    byte register = 0;
    for (int command = 0; command < commandCount; command++)
    {
      byte opcode = script[(command << 1)];
      byte arg = script[((command << 1) + 1)];
      if (arg == -2) {
        arg = register;
      }
      switch (opcode)
      {
      case 0: 
        // Opcode 0 moves the ball to path point arg.
        ball.mPosX = (pathData[(arg << 1)] << 2);
        ball.mPosY = (pathData[((arg << 1) + 1)] << 2);
        break;
      case 1: 
        if (multiplier < 5) {
          multiplier += arg;
        }
        break;
      case 2: 
        bonusCount += arg;
        break;
      case 3: 
        addScore(arg);
        break;
      case 4: 
        animations[arg].start();
        break;
      case 5: 
        lampBanks[arg].hit(-1);
        break;
      case 6: 
        lampBanks[arg].reset();
        break;
      // Opcode 7 stops the ball and stores the remaining commands as its hold script with arg as
      // the timer, then returns at once; later commands are not run now.
      case 7: 
        {
          // pause: the remaining commands run once the timer expires
          ball.mVelY = 0;
          ball.mVelX = 0;
          int k = commandCount - 1 - command;
          byte[] arrayOfByte = null;
          if (k > 0)
          {
            arrayOfByte = new byte[k << 1];
            System.arraycopy(script, (command + 1) << 1, arrayOfByte, 0, k << 1);
          }
          ball.mSpinTimer = arg;
          ball.mHoldScript = arrayOfByte;
          return;
        }
      case 8: 
        ball.mPull = arg;
        break;
      case 9: 
        ball.mActive = (arg == 1);
        break;
      case 10: 
        fullText = false;
        showMessage(getString(arg), priority);
        break;
      // Opcode 11 puts the first ball not in play at path point arg as an extra ball, as long as
      // fewer than three are in play.
      case 11: 
        {
          int m = 0;
          for (int n = 0; n < balls.length; n++) {
            if (balls[n].mAtCheckpoint) {
              m++;
            }
          }
          if (m < 3)
          {
            int i6 = 3;
            while (--i6 >= 0)
            {
              Kart localKart = balls[i6];
              if (!localKart.mAtCheckpoint)
              {
                localKart.spawn(pathData[(arg << 1)] << 2, pathData[((arg << 1) + 1)] << 2, 1);
                localKart.mExtraBall = true;
                break;
              }
            }
          }
          break;
        }
      case 13: 
        wallVisible[arg] = true;
        break;
      case 14: 
        wallVisible[arg] = false;
        break;
      case 15: 
        // The register is a byte, so values outside -128..127 are truncated.
        register = (byte)animations[arg].step;
        break;
      case 16: 
        register += arg;
        break;
      case 17: 
        ball.mVelX = offsetData[(arg << 1)];
        ball.mVelY = offsetData[((arg << 1) + 1)];
        ball.adjustProbe();
        break;
      case 18: 
        animations[arg].trigger(true);
        break;
      case 19: 
        register = (byte)lampBanks[arg].cursor;
        break;
      case 21: 
        register = (byte)randomInt(arg);
        break;
      case 22: 
        lampTimers[(arg << 1)] = 1;
        break;
      case 23: 
        // Opcode 23 runs another trigger's action script on the same ball, with its own priority
        // and register.
        runScript(messages[arg].actions, ball, arg);
        break;
      case 24: 
        ballCount += 1;
        break;
      case 25: 
        playSound(arg, 1);
        break;
      case 27: 
        priority = arg;
        break;
      // Opcode 28 shows the bonus in displayed points: bonus, multiplier and their product, plus
      // the final total when the last ball is lost. Example: bonusCount 3 with multiplier 2 shows
      // 30000 X 2 = 60000.
      case 28: 
        {
          StringBuffer localStringBuffer = new StringBuffer();
          localStringBuffer.append(' ');
          localStringBuffer.append(getString(55));
          localStringBuffer.append(" = ");
          localStringBuffer.append(bonusCount * 10000);
          localStringBuffer.append("  ");
          localStringBuffer.append(getString(56));
          localStringBuffer.append(" X ");
          localStringBuffer.append(multiplier);
          localStringBuffer.append("  ");
          localStringBuffer.append(getString(57));
          localStringBuffer.append(" = ");
          localStringBuffer.append(bonusCount * 10000 * multiplier);
          if (ballsLost == ballCount)
          {
            localStringBuffer.append("  ");
            localStringBuffer.append(getString(58));
            localStringBuffer.append(" = ");
            localStringBuffer.append(bonusCount * 10000 * multiplier + score * 10000L);
          }
          fullText = true;
          showMessage(localStringBuffer.toString(), priority);
          break;
        }
      case 29: 
        lampOn[arg] = true;
        break;
      case 30: 
        lampOn[arg] = false;
        break;
      }
    }
  }
  
  /**
   * Continues reading the "/1" stream after the core images: hit slots, sprite offsets, launch
   * table, animations, gate timers, lamps, path points, lamp banks, lamp timer limits and
   * triggers. Each block's layout is listed below it, and a short block shifts every later one.
   */
  private static final void loadTables()
    throws Exception
  {
    int k = 6;
    while (--k >= 0) {
      hitCandidates[k] = new CarState();
    }
    progressLoad();
    spriteOffsets = readBytes();
    launchTable = readBytes();
    
    byte[] arrayOfByte1 = readBytes();
    int i1 = 0;
    animCount = arrayOfByte1[(i1++)];
    animations = new Sequencer[animCount];
    int i3 = animCount;
    while (--i3 >= 0) {
      animations[i3] = new Sequencer((byte)i3);
    }
    progressLoad();
    
    loadStep = 1;
    for (i3 = 0; i3 < animCount; i3++)
    {
      Sequencer localSequencer = animations[i3];
      // Each animation record holds three config bytes, then a count and that many channel bytes,
      // then a count and that many data bytes; the counts are also stored in config[4] and
      // config[5].
      localSequencer.config[3] = arrayOfByte1[(i1++)];
      localSequencer.config[1] = arrayOfByte1[(i1++)];
      localSequencer.config[0] = arrayOfByte1[(i1++)];
      localSequencer.channels = new byte[localSequencer.config[4] = arrayOfByte1[(i1++)]];
      byte i2 = localSequencer.config[4];
      System.arraycopy(arrayOfByte1, i1, localSequencer.channels, 0, i2);
      i1 += i2;
      localSequencer.data = new byte[localSequencer.config[5] = arrayOfByte1[(i1++)]];
      i2 = localSequencer.config[5];
      System.arraycopy(arrayOfByte1, i1, localSequencer.data, 0, i2);
      i1 += i2;
    }
    
    arrayOfByte1 = readBytes();
    i1 = 0;
    timerCount = arrayOfByte1[(i1++)];
    timerData = new int[timerCount * 3];
    for (i3 = 0; i3 < timerCount; i3++)
    {
      int i2 = i3 * 3;
      // Gate timer records hold only the entry and exit gate ids; countdowns start at 0.
      timerData[i2] = arrayOfByte1[(i1++)];
      timerData[(i2 + 1)] = arrayOfByte1[(i1++)];
    }
    
    progressLoad();
    
    int[] arrayOfInt = readInts();
    i1 = 0;
    lampCount = arrayOfInt[(i1++)];
    lampOn = new boolean[lampCount];
    lampPositions = new short[lampCount << 1];
    for (i3 = 0; i3 < lampCount; i3++)
    {
      // Lamp records are x, y and initial state as ints; positions are scaled to screen pixels at
      // 3/8.
      lampPositions[(i3 << 1)] = ((short)(arrayOfInt[(i1++)] * 3 / 8));
      lampPositions[((i3 << 1) + 1)] = ((short)(arrayOfInt[(i1++)] * 3 / 8));
      lampOn[i3] = (arrayOfInt[(i1++)] > 0);
    }
    
    arrayOfInt = readInts();
    i1 = 0;
    pathCount = arrayOfInt[(i1++)];
    pathData = new int[pathCount << 1];
    System.arraycopy(arrayOfInt, i1, pathData, 0, pathCount << 1);
    
    arrayOfByte1 = readBytes();
    i1 = 0;
    lampBankCount = arrayOfByte1[(i1++)];
    lampBanks = new LampBank[lampBankCount];
    progressLoad();
    for (i3 = 0; i3 < lampBankCount; i3++)
    {
      byte i4 = arrayOfByte1[(i1++)];
      byte b1 = arrayOfByte1[(i1++)];
      byte[] arrayOfByte2 = null;
      // Lamp bank records start with mode and size; every mode except 4 then has a pattern of size
      // bytes, and modes 1 and 2 also have key bytes of the same size.
      if (i4 != 4)
      {
        arrayOfByte2 = new byte[b1];
        System.arraycopy(arrayOfByte1, i1, arrayOfByte2, 0, b1);
        i1 += b1;
      }
      lampBanks[i3] = new LampBank(i3, i4, b1, arrayOfByte2);
      if ((i4 == 2) || (i4 == 1))
      {
        byte[] arrayOfByte3 = new byte[b1];
        System.arraycopy(arrayOfByte1, i1, arrayOfByte3, 0, b1);
        i1 += b1;
        lampBanks[i3].keys = arrayOfByte3;
      }
    }
    
    arrayOfInt = readInts();
    i1 = 0;
    lampTimerCount = arrayOfInt[(i1++)];
    lampTimers = new int[lampTimerCount << 1];
    for (i3 = 0; i3 < lampTimerCount; i3++) {
      // Only the limits are read; counts start at 0, which is idle.
      lampTimers[((i3 << 1) + 1)] = arrayOfInt[(i1++)];
    }
    
    arrayOfByte1 = readBytes();
    i1 = 0;
    messageCount = arrayOfByte1[(i1++)];
    messages = new Trigger[messageCount];
    for (i3 = 0; i3 < messageCount; i3++)
    {
      // Trigger records hold a pair count and that many condition byte pairs, then a pair count
      // and that many action byte pairs; a count of 0 leaves the array null.
      int i5 = arrayOfByte1[(i1++)] << 1;
      byte[] arrayOfByte4 = null;
      if (i5 > 0)
      {
        arrayOfByte4 = new byte[i5];
        System.arraycopy(arrayOfByte1, i1, arrayOfByte4, 0, i5);
        i1 += i5;
      }
      i5 = arrayOfByte1[(i1++)] << 1;
      byte[] arrayOfByte5 = null;
      if (i5 > 0)
      {
        arrayOfByte5 = new byte[i5];
        System.arraycopy(arrayOfByte1, i1, arrayOfByte5, 0, i5);
        i1 += i5;
      }
      messages[i3] = new Trigger(i3, arrayOfByte4, arrayOfByte5);
    }
    
    resourceStream.close();
    resourceStream = null;
    System.gc();
  }
  
  private static final void loadFonts()
    throws Exception
  {
    // Creates both fonts while "/f" is the current resource stream, then closes it.
    resourceStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream("/f"));
    smallFont = new BitmapFont();
    mainFont = new BitmapFont();
    resourceStream.close();
  }
  
  /**
   * Loads images from "/2" (tiles, ball, rail, four flipper frames) and then from "/3" (targets,
   * pointer, footer, overlay, arrows, lamps). "/3" also holds the square-root table, both menu
   * structures and the sounds. loadStep records how far loading got.
   */
  private static final void loadMainData()
    throws Exception
  {
    resourceStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream("/2"));
    
    loadStep = 2;
    tileImages = readImages(resourceStream.readByte());
    
    progressLoad();
    loadStep = 3;
    pinballImage = readImage();
    
    loadStep = 4;
    railImage = readImage();
    
    loadStep = 5;
    flipperImages = readImages(4);
    loadStep = 6;
    resourceStream.close();
    resourceStream = null;
    System.gc();
    
    resourceStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream("/3"));
    
    targetImages = readImages(3);
    loadStep = 7;
    panelImage = readImage();
    loadStep = 8;
    footerImage = readImage();
    overlayImage = readImage();
    
    loadStep = 9;
    cursorImage = readImage();
    loadStep = 10;
    // Needs lampCount from loadTables, which loadLevel runs first.
    lampImages = readImages(lampCount);
    loadStep = 11;
    // The int prefix is a byte count, so it is halved to get the number of shorts.
    sqrtTable = new short[resourceStream.readInt() >> 1];
    for (int i = 0; i < sqrtTable.length; i++) {
      sqrtTable[i] = resourceStream.readShort();
    }
    loadStep = 12;
    progressLoad();
    
    languageMenu = readBytes();
    
    loadStep = 13;
    mainMenu = readBytes();
    
    loadStep = 14;
    // The sound data comes last in "/3", and MidiPlayer reads it from the open stream before it is
    // closed.
    MidiPlayer.loadSounds(resourceStream);
    resourceStream.close();
    resourceStream = null;
    System.gc();
  }
}
