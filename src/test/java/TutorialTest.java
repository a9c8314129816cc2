/*
 * Drives the tutorial through the game's own input loop and checks how it moves forward. JUnit
 * runs the tests in name order and the game is brought to the menu only once, so the second test
 * starts from wherever the first one left the game. The tutorial's progress is read from the
 * engine's state, tutorialStep and tutorialDone fields, and from one sampled pixel of a
 * screenshot. Each expected popup is confirmed with FIRE by expectTeach before the test goes on.
 */
import app.game.core.GameEngine;
import app.game.core.Unit;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends GameHarness {
  @BeforeClass
  public static void start() throws Exception {
    toMenu();
  }
  
  /** The hint band is black across the screen at y 60..90. */
  private boolean hintShown() throws Exception {
    int[] pixel = new int[1];
    Image image = shot();
    // Reads the single pixel at x 300, y 75, the middle of the band.
    image.getRGB(pixel, 0, 1, 300, 75, 1, 1);
    // The mask drops the alpha byte, so only the colour has to be black.
    return (pixel[0] & 0xFFFFFF) == 0;
  }
  
  /**
   * Waits for the popup, checks which step it shows, and dismisses it. Returning to WORLD confirms
   * that FIRE closed it.
   */
  private void expectTeach(int step) throws Exception {
    waitState(GameEngine.TEACH);
    assertEquals(step, engine.tutorialStep);
    shot();
    press(FIRE);
    assertEquals(GameEngine.WORLD, engine.state);
  }
  
  @Test
  public void aDecliningEndsTheTutorialWithNoHint() throws Exception {
    newGameToBase(false);
    assertTrue(engine.tutorialDone);
    assertFalse(hintShown());
    Unit scarecrow = engine.units[engine.units.length - 1];
    assertEquals(9, scarecrow.nameIndex);
    // The scarecrow is the last unit, found by name index 9.
    assertNull("answering no removes the scarecrow", scarecrow.animation);
  }
  
  @Test
  public void bEachActionMovesTheTutorialOnUntilItEnds() throws Exception {
    // Menu keys run from where the first test left the game, before a second new game that accepts
    // the tutorial.
    press(RSOFT);
    for (int i = 0; i < 3; i++)
      press(DOWN); 
    press(FIRE);
    press(LSOFT);
    newGameToBase(true);
    assertFalse(engine.tutorialDone);
    expectTeach(1);
    assertTrue(hintShown());
    Unit scarecrow = engine.units[engine.units.length - 1];
    assertEquals(9, scarecrow.nameIndex);
    // The scarecrow is placed 30 to the right of the hero on the same row, with facing set to 0,
    // so FIRE reaches it and step 2 follows.
    engine.player.x = 270;
    frames(2);
    scarecrow.x = engine.player.x + 30;
    scarecrow.y = engine.player.y;
    engine.player.animation.facing = 0;
    press(FIRE);
    expectTeach(2);
    takeTask(0);
    expectTeach(3);
    press(KEY0);
    press(KEY0);
    expectTeach(4);
    // With power set to 40, KEY7 moves the step to 5 without any popup.
    engine.power = 40;
    press(KEY7);
    frames(6);
    assertEquals("step 5 has no popup", 5, engine.tutorialStep);
    assertEquals(GameEngine.WORLD, engine.state);
    assertTrue(hintShown());
    // Obstacle 0 is given item 4 and placed under the hero. The hint then stays hidden until power
    // is forced to 100.
    engine.obstacles[0].item = 4;
    engine.obstacles[0].x = engine.player.x;
    engine.obstacles[0].y = engine.player.y;
    engine.obstacles[0].active = true;
    frames(3);
    assertFalse("no hint while power fills", hintShown());
    assertEquals(GameEngine.WORLD, engine.state);
    engine.power = 100;
    expectTeach(5);
    // Dismissing popup 5 moves the counter one past it, to 6.
    assertEquals(6, engine.tutorialStep);
    assertTrue(hintShown());
    press(KEY9);
    waitState(GameEngine.WORLD);
    goRight();
    clearMap();
    expectTeach(6);
    assertEquals(7, engine.tutorialStep);
    handIn();
    settle();
    assertTrue(engine.tutorialDone);
  }
}
