/*
 * Boots the game once and walks its start-up path from loading, through the sound prompt, splash
 * and title, to the main menu and then out through the exit confirmation. Along the way it checks
 * that the sound choice and the engine's image sets persist, that the menu cursor wraps, and that
 * the application finally stops.
 */
import app.game.core.GameEngine;

import org.junit.Test;

import static org.junit.Assert.*;

public class BootTest extends GameHarness {
  @Test
  public void bootsToTheMenuKeepsTheSoundChoiceAndExits() throws Exception {
    boot();
    waitState(GameEngine.LOAD);
    shot();
    waitState(GameEngine.SOUND);
    for (int i = 0; i < canvas.engineIds.length; i++)
      assertNotNull("set " + canvas.engineIds[i], canvas.images[canvas.engineIds[i]]); 
    shot();
    press(LSOFT);
    assertTrue(engine.soundOn);
    // A freshly built engine reads the stored setting, so this proves the sound choice was
    // persisted and not only held in memory.
    assertTrue(new GameEngine(canvas, 320, 240).soundOn);
    waitState(GameEngine.SPLASH);
    shot();
    waitState(GameEngine.TITLE);
    press(FIRE);
    assertEquals("fire before frame 22 is ignored", GameEngine.TITLE, engine.state);
    frames(24);
    shot();
    press(FIRE);
    assertEquals(GameEngine.MENU, engine.state);
    // Six presses from entry 0 land back on 0 and one LEFT lands on 5, so the menu cursor wraps
    // over six entries.
    for (int i = 0; i < 6; i++) {
      shot();
      press(RIGHT);
    } 
    assertEquals(0, engine.introIndex);
    press(LEFT);
    assertEquals(5, engine.introIndex);
    press(RSOFT);
    assertEquals(GameEngine.EXIT, engine.state);
    shot();
    press(LSOFT);
    assertEquals(GameEngine.MENU, engine.state);
    press(RSOFT);
    // The confirming key goes straight to keyPressed rather than through press, because press
    // waits for frames and would fail once the frame loop has stopped.
    canvas.keyPressed(RSOFT);
    for (int i = 0; !canvas.stopped && i < 100; i++)
      Thread.sleep(20); 
    assertTrue(canvas.stopped);
  }
}
