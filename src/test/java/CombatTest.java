/*
 * Fights one map's enemies with the hero and checks the combat arithmetic: plain and critical
 * damage, the minimum of one, special and ultimate costs, pickups, level-ups, the hero's defeat
 * and the last map's boss. The tests share one booted engine and run in name order, so each starts
 * where the previous one left the world. The class setup takes a new game without the tutorial and
 * walks right once to reach map 1.
 */
import app.game.core.GameEngine;
import app.game.core.Unit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Fights on map 1, the first mission map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends GameHarness {
  @BeforeClass
  public static void start() throws Exception {
    toMenu();
    newGameToBase(false);
    goRight();
    assertEquals(1, engine.mapIndex);
  }
  
  /** Puts an enemy of the given kind right in front of the hero and returns it. */
  private Unit enemyInFront(int kind) {
    // Takes the first living unit of that kind in the units array, so repeated calls keep
    // returning the same enemy until it dies. Facing 0 turns the hero right, towards the x + 30
    // position the enemy is moved to.
    for (int i = 0; i < engine.units.length; i++) {
      Unit unit = engine.units[i];
      if (unit.kind == kind && unit.hp > 0) {
        unit.x = engine.player.x + 30;
        unit.y = engine.player.y;
        engine.player.animation.facing = 0;
        return unit;
      } 
    } 
    return null;
  }
  
  /**
   * Scans the 15 five-wide rows of damageNumbers. Column 0 is negative for an unused row, column 1
   * holds the shown value and column 4 holds the critical flag.
   */
  private boolean hasDamageRow(int value, int critical) {
    for (int i = 0; i < 75; i += 5)
      if (engine.damageNumbers[i] >= 0 && engine.damageNumbers[i + 1] == value && engine.damageNumbers[i + 4] == critical)
        return true;  
    return false;
  }
  
  @Test
  public void aAComboKillsAnEnemyAndItsRewardsArrive() throws Exception {
    // Zero chance of a critical hit makes the first hit's value predictable.
    engine.critical = 0;
    int money = engine.money;
    int experience = engine.experience[0];
    Unit bandit = enemyInFront(0);
    press(FIRE);
    // The plain damage is attack minus the bandit's defense of 2, so an attack of 20 must leave a
    // row reading 18 with flag 0.
    assertTrue("attack less defense", hasDamageRow(engine.player.attack - 2, 0));
    assertTrue(engine.comboCount > 0);
    assertTrue(engine.power > 0);
    shot();
    // The enemy is pulled back in front before each swing because hits can push it away; 40 swings
    // bound the loop if it never dies.
    for (int i = 0; i < 40 && bandit.hp > 0; i++) {
      enemyInFront(0);
      press(FIRE);
    } 
    assertEquals(0, bandit.hp);
    assertFalse(bandit.visible);
    // A bandit kill is worth exactly 10 money and 20 experience.
    assertEquals(money + 10, engine.money);
    assertEquals(experience + 20, engine.experience[0]);
    shot();
  }
  
  @Test
  public void bCriticalHitsDoubleTheAttackAndDefenseKeepsAtLeastOne() throws Exception {
    engine.critical = 100;
    Unit swordsman = enemyInFront(1);
    frames(4);
    press(FIRE);
    // With a 100 percent chance every hit is critical: attack is doubled before the swordsman's
    // defense of 4 is taken off, so an attack of 20 gives 36 with flag 1.
    assertTrue(hasDamageRow(engine.player.attack * 2 - 4, 1));
    assertTrue(engine.shakeTimer > 0);
    shot();
    engine.critical = 0;
    swordsman.defense = 1000;
    frames(4);
    enemyInFront(1);
    press(FIRE);
    // A defense far above the attack still leaves 1 point of damage.
    assertTrue(hasDamageRow(1, 0));
    // Restores the swordsman's defense so the later tests keep the attack * 2 - 4 arithmetic.
    swordsman.defense = 4;
  }
  
  @Test
  public void cTheSpecialAttackCostsPowerAndItsProjectileHits() throws Exception {
    engine.power = 10;
    press(KEY7);
    // With 10 power KEY7 starts nothing, so no projectile exists.
    assertEquals("too little power", 0, engine.projectiles.size());
    engine.power = 50;
    Unit swordsman = enemyInFront(1);
    swordsman.x = engine.player.x + 100;
    int hp = swordsman.hp;
    frames(4);
    press(KEY7);
    // A special costs 20 power: 50 becomes 30.
    assertEquals(30, engine.power);
    shot();
    frames(10);
    // Ten frames are enough for the projectile to cross the 100 pixels and be removed on impact.
    // It deals the same attack * 2 - 4 as a critical swing.
    assertEquals(0, engine.projectiles.size());
    assertEquals(hp - (engine.player.attack * 2 - 4), swordsman.hp);
  }
  
  @Test
  public void dTheUltimateNeedsFullPowerOrACharge() throws Exception {
    engine.power = 50;
    engine.specialCharges = 0;
    press(KEY9);
    // Half power with no stored charges leaves KEY9 without effect and the world running.
    assertEquals(GameEngine.WORLD, engine.state);
    engine.power = 100;
    Unit swordsman = enemyInFront(1);
    swordsman.hp = swordsman.maxHp;
    int hp = swordsman.hp;
    press(KEY9);
    assertEquals(GameEngine.ULTIMATE, engine.state);
    // The ultimate spends all power; the state returns to WORLD by itself once its screen ends.
    assertEquals(0, engine.power);
    shot();
    waitState(GameEngine.WORLD);
    assertTrue(swordsman.hp < hp);
  }
  
  @Test
  public void eWalkingOverADropPicksItUp() throws Exception {
    int count = engine.itemCounts[4];
    engine.obstacles[0].item = 4;
    // Five pixels from the hero is close enough for the pickup to happen within two frames.
    engine.obstacles[0].x = engine.player.x + 5;
    engine.obstacles[0].y = engine.player.y;
    engine.obstacles[0].active = true;
    frames(2);
    assertFalse(engine.obstacles[0].active);
    assertEquals(count + 1, engine.itemCounts[4]);
    // The pickup also shows its message as the first floating string.
    assertEquals("获得兽皮", engine.floatStrings[0]);
    shot();
  }
  
  @Test
  public void fEnoughExperienceOpensTheLevelUp() throws Exception {
    int attack = engine.player.attack;
    // The bandit's 20 experience pushes the total 15 past the threshold.
    engine.experience[0] = engine.maxExperience - 5;
    // the swordsman stands behind the hero, out of the swing's reach, for the next test
    enemyInFront(1).x = engine.player.x - 200;
    Unit bandit = enemyInFront(0);
    bandit.hp = 1;
    frames(4);
    press(FIRE);
    waitState(GameEngine.LEVEL_UP);
    // heroLevels counts from 0, while oldStats and newStats show the level counting from 1; a
    // level adds 3 attack.
    assertEquals(1, engine.heroLevels[0]);
    assertEquals(1, engine.oldStats[0]);
    assertEquals(2, engine.newStats[0]);
    assertEquals(attack + 3, engine.newStats[1]);
    shot();
    press(FIRE);
    assertEquals(GameEngine.WORLD, engine.state);
  }
  
  @Test
  public void gTheHeroFallingReturnsToTheBase() throws Exception {
    // With 1 hp, the swordsman's own attacks fell the hero without any key being pressed.
    engine.player.hp = 1;
    assertNotNull(enemyInFront(1));
    waitState(GameEngine.WORLD_WAIT);
    // The defeat first blacks out the screen while in WORLD_WAIT; afterwards the hero is back at
    // the base, map 0, with hp refilled.
    assertTrue(engine.blackoutTimer >= 0);
    shot();
    waitState(GameEngine.WORLD);
    assertEquals(0, engine.mapIndex);
    assertEquals(engine.player.maxHp, engine.player.hp);
  }
  
  @Test
  public void hTheBossOfTheLastMapFightsFromTheBossSlotAndDropsIron() throws Exception {
    // Maps 1 to 3 are cleared so their exits lead on; the fourth walk right reaches map 4.
    for (int map = 1; map < 4; map++) {
      goRight();
      clearMap();
    } 
    goRight();
    assertEquals(4, engine.mapIndex);
    // The boss takes unit slot 0 with tier 0, the big-bar style, and kind 3.
    Unit boss = engine.units[0];
    assertEquals(0, boss.tier);
    assertEquals(13, boss.nameIndex);
    shot();
    int iron = engine.itemCounts[17];
    enemyInFront(3).hp = 1;
    frames(4);
    press(FIRE);
    settle();
    assertEquals(0, boss.hp);
    // Three frames of walking right carry the hero over the boss's drop, item 17.
    hold(RIGHT, 3);
    assertEquals("the boss always drops 玄铁", iron + 1, engine.itemCounts[17]);
    shot();
  }
}
