/*
 * Checks the main menu's entries one by one: volume, help, about, more games, pausing, and saving,
 * loading and clearing the save. Each test opens its entry by setting the menu cursor directly and
 * pressing FIRE. The tests run in name order on one booted engine, which starts without a save.
 */
import app.game.core.GameEngine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Each test starts in the main menu; all but the last end there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
  @BeforeClass
  public static void start() throws Exception {
    toMenu();
  }
  
  private void open(int entry) throws Exception {
    // Menu entries: 0 new game, 1 continue, 2 volume, 3 help, 4 about, 5 more games.
    engine.introIndex = entry;
    press(FIRE);
  }
  
  @Test
  public void aVolumeChangesStopsAtItsEndsAndSurvivesARestart() throws Exception {
    open(2);
    assertEquals(GameEngine.VOLUME, engine.state);
    int start = engine.volume;
    press(RIGHT);
    assertEquals(start + 1, engine.volume);
    // Twelve presses exceed the range, so the volume stops at 0 and at 9 instead of wrapping.
    for (int i = 0; i < 12; i++)
      press(LEFT); 
    assertEquals(0, engine.volume);
    shot();
    for (int i = 0; i < 12; i++)
      press(RIGHT); 
    assertEquals(9, engine.volume);
    press(LEFT);
    // One step down from 9 is already stored when a new engine reads it back as 8.
    assertEquals(8, new GameEngine(canvas, 320, 240).volume);
    press(RSOFT);
    assertEquals(GameEngine.MENU, engine.state);
  }
  
  @Test
  public void bHelpPagesTurnAndStopAtTheirEnds() throws Exception {
    open(3);
    assertEquals(GameEngine.HELP, engine.state);
    press(LEFT);
    assertEquals(0, engine.helpPage);
    for (int i = 0; i < 6; i++) {
      shot();
      press(RIGHT);
    } 
    // Six presses right reach only page 4, and LEFT on page 0 stays there, so the help has pages 0
    // to 4 without wrapping.
    assertEquals(4, engine.helpPage);
    press(RSOFT);
    open(4);
    assertEquals(GameEngine.ABOUT, engine.state);
    shot();
    press(RSOFT);
    assertEquals(GameEngine.MENU, engine.state);
  }
  
  @Test
  public void cMoreGamesAsksThePlatform() throws Exception {
    open(5);
    assertEquals(GameEngine.MORE, engine.state);
    shot();
    press(LSOFT);
    frames(5);
    // LSOFT calls the platform's URL request, which the headless emulator only logs.
    assertTrue(printed().indexOf("MIDlet requests that the device handle the following URL") >= 0);
    press(RSOFT);
    assertEquals(GameEngine.MENU, engine.state);
  }
  
  @Test
  public void dPausingTheAppPausesAndFireResumesTheSameState() throws Exception {
    GameMIDlet.instance.pauseApp();
    assertEquals(GameEngine.PAUSED, engine.state);
    shot();
    press(FIRE);
    assertEquals(GameEngine.MENU, engine.state);
  }
  
  @Test
  public void eTheSaveIsWrittenReadBackAndCleared() throws Exception {
    assertFalse(engine.hasSave());
    open(1);
    assertEquals("continue with no save starts a new game", GameEngine.STORY, engine.state);
    engine.introIndex = 0;
    // hideNotify pauses the game during the story; the two FIREs do not leave STORY.
    canvas.hideNotify();
    press(FIRE);
    press(FIRE);
    assertEquals("the pause keeps the story", GameEngine.STORY, engine.state);
    storyToBase(false);
    assertTrue("entering the base saves", engine.hasSave());
    // These values are changed in memory, then saved by the potion purchase at marker 2.
    // Afterwards they are reset so that only a reload can bring them back.
    engine.money = 1234;
    engine.heroLevels[0] = 3;
    engine.currentStage = 1;
    engine.heroLocks[1] = 0;
    engine.tutorialStep = 7;
    talkTo(2);
    press(FIRE);
    press(RSOFT);
    engine.money = engine.currentStage = engine.tutorialStep = 0;
    engine.heroLocks[1] = 1;
    engine.player.hp = 10;
    // RSOFT opens the pause menu, and its fourth entry, after a confirmation, leaves to the main
    // menu.
    press(RSOFT);
    for (int i = 0; i < 3; i++)
      press(DOWN); 
    press(FIRE);
    shot();
    press(LSOFT);
    assertEquals(GameEngine.MENU, engine.state);
    open(1);
    assertEquals(GameEngine.CHAPTERS, engine.state);
    // The potion cost 20, so 1234 became 1214. currentStage 1 reappears as chapter 1.
    assertEquals("a purchase saves", 1214, engine.money);
    assertEquals(1, engine.itemCounts[0]);
    assertEquals(3, engine.heroLevels[0]);
    assertEquals(1, engine.chapter);
    assertEquals(0, engine.heroLocks[1]);
    assertEquals(7, engine.tutorialStep);
    assertEquals("a continued game starts at full hp", engine.player.maxHp, engine.player.hp);
    press(RSOFT);
    open(0);
    assertEquals(GameEngine.CLEAR, engine.state);
    shot();
    // RSOFT declines clearing the save and keeps it; LSOFT clears it and starts a new story.
    press(RSOFT);
    assertEquals(GameEngine.MENU, engine.state);
    assertTrue(engine.hasSave());
    open(0);
    press(LSOFT);
    assertFalse(engine.hasSave());
    assertEquals(GameEngine.STORY, engine.state);
  }
}
