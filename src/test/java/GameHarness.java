/*
 * Runs the real MIDlet inside a headless emulator on a daemon thread and drives it like a player.
 * Key codes go through GameCanvas.keyPressed and keyReleased, time is measured in engine frames,
 * and screens are painted offscreen on the display's event thread. Every test class shares the
 * static canvas and engine, and boot runs at most once per JVM. The composite helpers chain these
 * steps into routes the tests reuse: menu, new game, base camp, markers, tasks, map clearing and
 * moving between maps. They rely on the order of screens each route produces, so a change to a
 * screen's keys shows up here first.
 */
import app.game.core.GameData;
import app.game.core.GameEngine;
import app.game.core.Unit;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;

/**
 * Starts the real MIDlet headless (one per test class: surefire forks a JVM per class) and drives
 * it through GameCanvas: keys go to keyPressed/keyReleased, screens are painted offscreen.
 */
public class GameHarness {
  /**
   * Negative codes are the emulator's game keys for the arrows, fire and the two soft keys; 48, 55
   * and 57 are the character codes of the digits 0, 7 and 9.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7, KEY0 = 48, KEY7 = 55, 
      KEY9 = 57;
  
  static GameCanvas canvas;
  
  static GameEngine engine;
  
  /** Everything printed since boot, on both streams. */
  static ByteArrayOutputStream output = new ByteArrayOutputStream();
  
  static void boot() throws Exception {
    if (canvas != null)
      return; 
    // Both standard streams are copied into output so that shot and MenuTest can search what the
    // emulator printed.
    System.setOut(tee(System.out));
    System.setErr(tee(System.err));
    Thread host = new Thread() {
      public void run() {
        // Saves go to memory, so each forked JVM starts with no save. The system class loader lets
        // the tests see the same engine and canvas objects that the MIDlet uses.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
      }
    };
    // A daemon thread does not keep the JVM alive after the tests end.
    host.setDaemon(true);
    host.start();
    // Waits at most 200 × 50 ms, about 10 s, for the MIDlet to create its canvas.
    for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); i++)
      Thread.sleep(50); 
    canvas = GameMIDlet.instance.canvas;
    engine = canvas.engine;
  }
  
  private static PrintStream tee(final PrintStream stream) {
    return new PrintStream(new OutputStream() {
      public void write(int b) {
        stream.write(b);
        // The emulator's threads and the test thread print concurrently, so writes to the shared
        // buffer are synchronized.
        synchronized (output) {
          output.write(b);
        } 
      }
    }, true);
  }
  
  static String printed() {
    synchronized (output) {
      return output.toString();
    } 
  }
  
  static void frames(int n) throws Exception {
    // Counts frames by the engine's scrollCounter. Polling every 5 ms, it gives up after 2000
    // polls, about 10 s, and reports the frame loop as stopped.
    int target = engine.scrollCounter + n;
    for (int i = 0; engine.scrollCounter < target; i++) {
      assertTrue("the frame loop stopped", i < 2000);
      Thread.sleep(5);
    } 
  }
  
  static void waitState(int state) throws Exception {
    for (int i = 0; engine.state != state; i++) {
      assertTrue("state " + state + " not reached, still " + engine.state, i < 800);
      frames(1);
    } 
  }
  
  static void press(int code) throws Exception {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    // Two frames let the engine handle both the press and the release before the caller checks any
    // state.
    frames(2);
  }
  
  static void hold(int code, int n) throws Exception {
    canvas.keyPressed(code);
    frames(n);
    canvas.keyReleased(code);
    frames(1);
  }
  
  /** Paints the current screen into an offscreen image on the event thread, as the display does. */
  static Image shot() throws Exception {
    final Image image = Image.createImage(320, 240);
    final Throwable[] failure = new Throwable[1];
    final boolean[] done = new boolean[1];
    // Painting is queued on the event thread because the display paints from there. The wait below
    // gives up after 50 waits of 100 ms.
    Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
      public void run() {
        try {
          canvas.paint(image.getGraphics());
        } catch (Throwable t) {
          failure[0] = t;
        } 
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        } 
      }
    });
    synchronized (done) {
      for (int i = 0; !done[0] && i < 50; i++)
        done.wait(100); 
    } 
    if (failure[0] != null)
      throw new AssertionError("painting state " + engine.state + " failed: " + failure[0]); 
    assertTrue("paint did not run", done[0]);
    // Exceptions from the display's own paints are only printed, so the printed text is searched
    // for their stack traces.
    assertFalse("a paint of the display failed", printed().indexOf("at GameCanvas.paint") >= 0);
    return image;
  }
  
  /** Boots, turns the sound off and reaches the main menu. */
  static void toMenu() throws Exception {
    boot();
    waitState(GameEngine.SOUND);
    shot();
    // RSOFT declines sound at the prompt, while BootTest's LSOFT turns it on.
    press(RSOFT);
    waitState(GameEngine.TITLE);
    // The title only accepts FIRE after frame 22, so 24 frames come first.
    frames(24);
    press(FIRE);
    waitState(GameEngine.MENU);
  }
  
  /** From the main menu: a new game through story, cutscene and hero choice to the base camp. */
  static void newGameToBase(boolean tutorial) throws Exception {
    engine.introIndex = 0;
    press(FIRE);
    // With a save present, a new game first asks to clear it, and LSOFT agrees.
    if (engine.state == GameEngine.CLEAR)
      press(LSOFT); 
    assertEquals(GameEngine.STORY, engine.state);
    storyToBase(tutorial);
  }
  
  /** From a new game's story through cutscene and hero choice to the base camp's tutorial question. */
  static void storyToBase(boolean tutorial) throws Exception {
    press(FIRE);
    press(FIRE);
    waitState(GameEngine.CUTSCENE);
    // KEY0 ends the cutscene. In the TEACH question, LSOFT starts the tutorial and RSOFT declines
    // it and goes straight to the world.
    press(KEY0);
    waitState(GameEngine.HEROES);
    press(FIRE);
    press(FIRE);
    waitState(GameEngine.TEACH);
    press(tutorial ? LSOFT : RSOFT);
    if (!tutorial)
      waitState(GameEngine.WORLD); 
  }

  static void talkTo(int marker) throws Exception {
    // markers rows hold the x and y position in columns 1 and 2. Two frames let the engine select
    // the marker the hero stands on before FIRE talks to it.
    engine.player.x = engine.markers[marker][1];
    engine.player.y = engine.markers[marker][2];
    frames(2);
    assertEquals(marker, engine.selectedMarker);
    press(FIRE);
  }
  
  static void takeTask(int index) throws Exception {
    talkTo(0);
    assertEquals(GameEngine.TASKS, engine.state);
    for (int i = 0; i < index; i++)
      press(DOWN); 
    // The first LSOFT opens the task's detail view, the second opens the giver's dialog, and RSOFT
    // at trade step 3 accepts the task.
    press(LSOFT);
    assertEquals(1, engine.taskView);
    shot();
    press(LSOFT);
    assertEquals(GameEngine.DIALOG, engine.state);
    shot();
    while (engine.state == GameEngine.DIALOG)
      press(FIRE); 
    assertEquals(3, engine.tradeStep);
    shot();
    press(RSOFT);
    assertEquals(1, engine.taskState);
  }

  static void settle() throws Exception {
    while (engine.state == GameEngine.LEVEL_UP)
      press(FIRE); 
  }
  
  /** Kills the map's enemies one by one, until a popup stops the world. */
  static void clearMap() throws Exception {
    for (int i = 0; i < engine.units.length; i++) {
      Unit unit = engine.units[i];
      // Each enemy is set to 1 hp and placed in front, so every swing kills it. The loop stops
      // when a popup such as a level-up or task screen takes the state out of WORLD.
      while (unit.kind >= 0 && unit.hp > 0 && engine.state == GameEngine.WORLD) {
        unit.hp = 1;
        unit.x = engine.player.x + 30;
        unit.y = engine.player.y;
        engine.player.animation.facing = 0;
        frames(4);
        press(FIRE);
        settle();
      } 
    } 
  }
  
  static void goRight() throws Exception {
    // Places the hero 50 pixels short of the map's right edge and holds RIGHT until the map change
    // begins, then releases it.
    engine.player.x = GameData.mapWidths[engine.mapIndex] - 50;
    engine.player.y = 180;
    canvas.keyPressed(RIGHT);
    waitState(GameEngine.MAP_LOAD);
    canvas.keyReleased(RIGHT);
    waitState(GameEngine.WORLD);
  }
  
  static void handIn() throws Exception {
    // Doing nothing lets the return countdown bring the hero to map 0, where marker 0 pays out the
    // reward.
    waitState(GameEngine.MAP_LOAD);
    waitState(GameEngine.WORLD);
    assertEquals("the countdown brings the hero home", 0, engine.mapIndex);
    reward();
  }
  
  static void reward() throws Exception {
    talkTo(0);
    assertEquals(GameEngine.REWARD, engine.state);
    shot();
    press(LSOFT);
  }
}
