/*
 * Plays the task cycle through two chapters: taking tasks at marker 0, finishing them on the maps,
 * handing them in and moving between chapters. It covers kill, reach-a-marker and kill-all goals,
 * the token that unlocks a hero, and switching heroes. Each test starts where the previous one
 * left the game, so the name order is also the story order.
 */
import app.game.core.GameData;
import app.game.core.GameEngine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Plays chapter 1's two tasks and chapter 2's, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest extends GameHarness {
  @BeforeClass
  public static void start() throws Exception {
    toMenu();
    newGameToBase(false);
  }
  
  @Test
  public void aAKillTaskIsTakenFinishedAndHandedIn() throws Exception {
    takeTask(0);
    assertEquals(0, engine.killTargetIndex);
    // Task 0 asks for 2 kills of target 0 on map 1.
    assertEquals(2, engine.killTargetCount);
    assertEquals(1, engine.taskMapIndex);
    goRight();
    shot();
    clearMap();
    assertEquals(2, engine.taskState);
    // A done task sets taskState 2 and starts the countdown home; handIn waits it out.
    assertTrue(engine.returnTimer > 0);
    shot();
    int money = engine.money;
    int potions = engine.itemCounts[0];
    handIn();
    settle();
    assertEquals(GameEngine.WORLD, engine.state);
    // The reward is 50 money and one potion. taskState goes back to -1 and taskProgress moves on
    // to the next task.
    assertEquals(money + 50, engine.money);
    assertEquals(potions + 1, engine.itemCounts[0]);
    assertEquals(-1, engine.taskState);
    assertEquals(1, engine.taskProgress);
    engine.money = 0;
    // The money is zeroed first, so the reload proves the hand-in saved.
    assertTrue(engine.loadProgress());
    assertEquals("handing in saved", money + 50, engine.money);
  }
  
  @Test
  public void bTheLastTaskOfAChapterOpensTheNextInChapters() throws Exception {
    takeTask(1);
    // Task 1 is reached by walking to marker 0 on map 2, two walks right through map 1.
    assertEquals(0, engine.taskMarker);
    assertEquals(2, engine.taskMapIndex);
    goRight();
    clearMap();
    goRight();
    assertEquals(1, engine.taskState);
    engine.player.x = engine.markers[0][1];
    engine.player.y = engine.markers[0][2];
    frames(2);
    assertEquals("reaching the marker finishes the task", 2, engine.taskState);
    handIn();
    settle();
    assertEquals(GameEngine.WORLD_WAIT, engine.state);
    // Handing in the chapter's last task waits on chapterEndTimer before opening the chapter list.
    assertTrue(engine.chapterEndTimer > 0);
    shot();
    waitState(GameEngine.CHAPTERS);
    // chapterStates marks chapter 1 done (1) and chapter 2 open (0), and the cursor starts on the
    // open one.
    assertEquals(1, engine.chapterStates[0]);
    assertEquals(0, engine.chapterStates[1]);
    assertEquals(1, engine.chapter);
    shot();
    press(UP);
    assertEquals("a done chapter can be played again", 0, engine.chapter);
    press(DOWN);
    press(DOWN);
    assertEquals("locked chapters are passed over", 1, engine.chapter);
    press(FIRE);
    assertEquals(GameEngine.STORY, engine.state);
    press(FIRE);
    press(FIRE);
    // The new chapter's story and cutscene lead to the base, map 0.
    press(KEY0);
    waitState(GameEngine.WORLD);
    assertEquals(0, engine.mapIndex);
  }
  
  @Test
  public void cAKillAllTaskFinishesWhenTheMapIsEmpty() throws Exception {
    takeTask(0);
    // Chapter 2's task 0 is of the kill-all kind. Clearing the map finishes it and shows the
    // exits.
    assertEquals(1, engine.killAll);
    goRight();
    clearMap();
    assertTrue(engine.showExits);
    assertEquals(2, engine.taskState);
    // home through the pause menu's last entry: the countdown ends there
    press(RSOFT);
    for (int i = 0; i < 4; i++)
      press(DOWN); 
    press(FIRE);
    waitState(GameEngine.WORLD);
    assertEquals(0, engine.mapIndex);
    assertEquals(0, engine.returnTimer);
    reward();
    settle();
  }
  
  @Test
  public void dTheFifthTokenUnlocksAHeroWhoCanThenBeChosen() throws Exception {
    // Four tokens were already collected, so this task's reward item 21 makes the fifth.
    engine.collectedCounts[0] = 4;
    takeTask(1);
    assertEquals(21, engine.rewardItem);
    for (int map = 1; map < 3; map++) {
      goRight();
      clearMap();
    } 
    goRight();
    // Kills on maps 1 and 2 did not count, because the target count only runs on the task's map,
    // map 3.
    assertEquals("kills on the way do not count", 0, engine.killCounts[1]);
    assertEquals(1, engine.taskState);
    clearMap();
    assertEquals(2, engine.taskState);
    handIn();
    settle();
    assertEquals(GameEngine.EVENT, engine.state);
    assertEquals(5, engine.collectedCounts[0]);
    shot();
    // The event's second page shows the unlocked hero, and FIRE goes on to the hero screen in mode
    // 3.
    press(FIRE);
    assertEquals(1, engine.rewardPage);
    assertEquals(0, engine.heroLocks[1]);
    shot();
    press(FIRE);
    assertEquals(GameEngine.HEROES, engine.state);
    assertEquals(3, engine.cutsceneType);
    shot();
    press(FIRE);
    waitState(GameEngine.WORLD_WAIT);
    waitState(GameEngine.CHAPTERS);
    // play the done chapter again, where both its tasks are open
    press(UP);
    press(FIRE);
    press(FIRE);
    press(FIRE);
    press(KEY0);
    waitState(GameEngine.WORLD);
    // change hero when taking a task
    talkTo(0);
    press(FIRE);
    press(FIRE);
    while (engine.state == GameEngine.DIALOG)
      press(FIRE); 
    // Taking a task from its dialog with LSOFT offers a change of hero, this time in mode 0.
    press(LSOFT);
    assertEquals(GameEngine.HEROES, engine.state);
    assertEquals(0, engine.cutsceneType);
    shot();
    press(DOWN);
    press(DOWN);
    // The third hero is still locked, so FIRE keeps hero 0.
    press(FIRE);
    assertEquals("杨林 is still locked", 0, engine.heroIndex);
    press(UP);
    press(FIRE);
    assertEquals(1, engine.heroIndex);
    assertEquals(1, engine.player.artIndex);
    // The chosen hero takes its art and its attack from GameData.heroStats.
    assertEquals(GameData.heroStats[1][1], engine.player.attack);
    shot();
    press(FIRE);
    assertEquals(GameEngine.WORLD, engine.state);
  }
  
  @Test
  public void eLookingAtAnotherTaskKeepsTheActiveOne() throws Exception {
    // The replayed chapter's task 2 is still the active one.
    assertEquals(2, engine.activeTask);
    talkTo(0);
    press(DOWN);
    press(FIRE);
    // Opening another task's detail and backing out twice keeps the active task's map and kill-all
    // goal.
    assertEquals(1, engine.taskView);
    press(RSOFT);
    press(RSOFT);
    assertEquals(GameEngine.WORLD, engine.state);
    assertEquals(2, engine.activeTask);
    assertEquals(1, engine.taskMapIndex);
    assertEquals(1, engine.killAll);
  }
}
