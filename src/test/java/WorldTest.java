/*
 * Walks one game session through the world and the menus, with each check made on the engine's
 * fields as the keys are pressed. The tests run in name order and share one running game. The
 * pause-menu test starts from the world map that the first test left open and ends back at the
 * base camp. Map changes are followed through the MAP_LOAD, WORLD_WAIT and WORLD states.
 */
import app.game.core.GameEngine;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameHarness {
  @Test
  public void aNewGameWalksTheBaseAndLeavesThroughAnExit() throws Exception {
    toMenu();
    newGameToBase(false);
    assertEquals(0, engine.mapIndex);
    assertTrue(engine.mapLoaded);
    shot();
    int x = engine.player.x;
    hold(RIGHT, 30);
    assertTrue(engine.player.x > x);
    assertTrue("the camera follows", engine.cameraX < 0);
    // A negative cameraX keeps the hero drawn at screen centre: player.x plus cameraX equals
    // screenCenterX.
    assertEquals(engine.screenCenterX, engine.player.x + engine.cameraX);
    shot();
    hold(UP, 60);
    // After 60 frames of UP, the hero stops at y 130.
    assertEquals("the walkable box stops the hero", 130, engine.player.y);
    // an arrow held when the game is hidden is let go
    canvas.keyPressed(RIGHT);
    frames(2);
    // RIGHT is still down when hideNotify runs. The hero's x then stays fixed for 5 frames, so
    // hiding let the arrow go.
    canvas.hideNotify();
    press(FIRE);
    x = engine.player.x;
    frames(5);
    assertEquals(x, engine.player.x);
    // From x 590, walking right crosses the exit. RIGHT is released only once MAP_LOAD begins.
    engine.player.x = 590;
    canvas.keyPressed(RIGHT);
    waitState(GameEngine.MAP_LOAD);
    canvas.keyReleased(RIGHT);
    shot();
    waitState(GameEngine.WORLD_WAIT);
    shot();
    waitState(GameEngine.WORLD);
    assertEquals(1, engine.mapIndex);
    assertFalse("enemies close the exits", engine.showExits);
    // Map 1 uses tile set 13, and image slot 12 reads empty.
    assertEquals(13, engine.tileImageSet);
    assertTrue(canvas.isImageSlotEmpty(12));
    shot();
    // the minimap scrolls within its limits
    press(KEY0);
    assertEquals(GameEngine.MINIMAP, engine.state);
    press(RIGHT);
    // One RIGHT press scrolls the minimap by 8.
    assertEquals(-8, engine.mapScrollX);
    // Thirty presses are enough to hit the limit, so the scroll clamps at mapScrollLimitY and,
    // going up, at 0.
    for (int i = 0; i < 30; i++)
      press(DOWN); 
    assertEquals(engine.mapScrollLimitY, engine.mapScrollY);
    shot();
    for (int i = 0; i < 30; i++)
      press(UP); 
    assertEquals(0, engine.mapScrollY);
    press(KEY0);
    assertEquals(GameEngine.WORLD, engine.state);
    // the game menu's tabs
    press(LSOFT);
    for (int tab = 0; tab < 4; tab++) {
      assertEquals(tab, engine.menuTab);
      shot();
      press(RIGHT);
    } 
    // After four RIGHT presses and a DOWN, the tab reads 0 again.
    press(DOWN);
    assertEquals(0, engine.menuTab);
    press(RSOFT);
    assertEquals(GameEngine.WORLD, engine.state);
  }
  
  @Test
  public void bThePauseMenuOpensEachEntry() throws Exception {
    press(RSOFT);
    assertEquals(GameEngine.PAUSE_MENU, engine.state);
    shot();
    press(FIRE);
    assertEquals(GameEngine.WORLD, engine.state);
    press(RSOFT);
    // The cursor keeps its place after each return, so every DOWN reaches the next entry: resume,
    // volume, help, then return.
    press(DOWN);
    press(FIRE);
    assertEquals(GameEngine.VOLUME, engine.state);
    press(RSOFT);
    assertEquals(GameEngine.PAUSE_MENU, engine.state);
    press(DOWN);
    press(FIRE);
    assertEquals(GameEngine.HELP_TEXT, engine.state);
    shot();
    press(RSOFT);
    press(DOWN);
    press(FIRE);
    assertEquals(1, engine.confirmReturn);
    shot();
    press(RSOFT);
    // RSOFT clears the confirm flag. DOWN then moves menuScroll to 1, and FIRE loads map 0.
    assertEquals(0, engine.confirmReturn);
    press(DOWN);
    assertEquals(1, engine.menuScroll);
    shot();
    press(FIRE);
    assertEquals("back to the base camp", GameEngine.MAP_LOAD, engine.state);
    waitState(GameEngine.WORLD);
    assertEquals(0, engine.mapIndex);
  }
}
