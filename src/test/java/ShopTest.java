/*
 * Exercises the base camp's merchants through their markers: weapon upgrade at 1, potions at 2,
 * buff at 3 and skill master at 4. It also uses the game menu's item and task tabs. The tests
 * share one engine in name order, so money, items and attack carry over and each test sets what it
 * needs.
 */
import app.game.core.GameEngine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The base camp's shops and the game menu's items and task tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {
  @BeforeClass
  public static void start() throws Exception {
    toMenu();
    newGameToBase(false);
  }
  
  @Test
  public void aAWeaponUpgradeNeedsLevelItemAndMoney() throws Exception {
    talkTo(1);
    assertEquals(GameEngine.WEAPON_SHOP, engine.state);
    // Each row fails exactly one requirement, being hero level, iron (item 17) or money, so
    // requirement i is missing on try i.
    int[][] tries = { { 0, 1, 100 }, { 1, 0, 100 }, { 1, 1, 99 } };
    for (int i = 0; i < tries.length; i++) {
      engine.heroLevels[0] = tries[i][0];
      engine.itemCounts[17] = tries[i][1];
      engine.money = tries[i][2];
      press(FIRE);
      // checkWeaponUpgrade sets one bit per met requirement, so try 0 gives 7 & ~1 = 6, and
      // weaponLacks[i] marks the missing one.
      assertEquals(7 & ~(1 << i), engine.checkWeaponUpgrade());
      assertEquals(1, engine.weaponLacks[i]);
      assertEquals(0, engine.weaponIds[0]);
      shot();
    } 
    // The last try left level 1 and one iron, so 100 money completes the requirements; the upgrade
    // takes all three.
    engine.money = 100;
    press(LSOFT);
    assertEquals(1, engine.weaponIds[0]);
    assertEquals(0, engine.money);
    assertEquals(0, engine.itemCounts[17]);
    assertEquals("level 2 with the second weapon", 20 + 3 + 5, engine.player.attack);
    assertEquals(2, engine.nextWeaponLevel);
    shot();
    press(RSOFT);
    assertEquals(GameEngine.WORLD, engine.state);
  }
  
  @Test
  public void bAPotionIsBoughtAndUsed() throws Exception {
    talkTo(2);
    assertEquals(GameEngine.POTION_SHOP, engine.state);
    engine.money = 30;
    // A potion costs 20: 30 becomes 10.
    press(LSOFT);
    assertEquals(1, engine.itemCounts[0]);
    assertEquals(10, engine.money);
    shot();
    press(DOWN);
    press(DOWN);
    engine.money = 1000;
    press(FIRE);
    assertEquals("potion 3 is not for sale yet", 0, engine.itemCounts[2]);
    press(RSOFT);
    engine.player.hp = 10;
    // LSOFT opens the game menu on tab 0, and two RIGHTs reach tab 2, the items. Using a potion
    // heals 30 percent of maxHp, rounded down.
    press(LSOFT);
    press(RIGHT);
    press(RIGHT);
    assertEquals(2, engine.menuTab);
    shot();
    press(FIRE);
    assertEquals(0, engine.itemCounts[0]);
    assertEquals(10 + engine.player.maxHp * 30 / 100, engine.player.hp);
    press(RSOFT);
  }
  
  @Test
  public void cSellingAndBuyingChangeMoneyAndCountsAndTheCapRefuses() throws Exception {
    press(LSOFT);
    press(RIGHT);
    press(RIGHT);
    for (int i = 0; i < 4; i++)
      press(DOWN); 
    // Four DOWNs select item 4 and scroll the list by 2.
    assertEquals(4, engine.selectedItem);
    assertEquals(2, engine.itemScroll);
    engine.itemCounts[4] = 3;
    engine.money = 0;
    press(LSOFT);
    assertEquals(0, engine.tradeStep);
    shot();
    press(FIRE);
    press(RIGHT);
    // RIGHT raises the amount from 1 to 2. Selling 2 of 3 leaves 1 and pays 5 each.
    assertEquals(2, engine.tradeAmount);
    shot();
    press(FIRE);
    assertEquals(2, engine.tradeStep);
    assertEquals(1, engine.itemCounts[4]);
    assertEquals(10, engine.money);
    // Reloading gives the same count, so the sale was saved.
    assertTrue(engine.loadProgress());
    assertEquals("the trade is saved", 1, engine.itemCounts[4]);
    shot();
    press(FIRE);
    press(LSOFT);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    // The bought item costs 10, twice its selling price of 5.
    assertEquals("buying costs double", 0, engine.money);
    assertEquals(2, engine.itemCounts[4]);
    press(FIRE);
    // Selling 2 more would add 10 and pass MONEY_CAP by 5, so the sale is refused at trade step 1
    // and nothing changes.
    engine.money = GameEngine.MONEY_CAP - 5;
    press(LSOFT);
    press(FIRE);
    press(RIGHT);
    press(FIRE);
    assertEquals(1, engine.tradeStep);
    assertEquals(2, engine.itemCounts[4]);
    assertEquals(GameEngine.MONEY_CAP - 5, engine.money);
    shot();
    press(RSOFT);
    press(RSOFT);
    assertEquals(-1, engine.tradeStep);
    press(RSOFT);
    assertEquals(GameEngine.WORLD, engine.state);
  }
  
  @Test
  public void dASkillUpgradeRaisesTheSpecial() throws Exception {
    talkTo(4);
    assertEquals(GameEngine.MASTER, engine.state);
    // The skill needs 200 money, one iron and hero level 1. With 199 only the money entry,
    // skillLacks[2], is marked.
    engine.money = 199;
    engine.itemCounts[17] = 1;
    engine.heroLevels[0] = 1;
    press(FIRE);
    assertEquals(0, engine.skillLevel);
    assertEquals(1, engine.skillLacks[2]);
    shot();
    engine.money = 200;
    press(LSOFT);
    assertEquals(1, engine.skillLevel);
    // One skill level raises the special to level 2 and the charges to 3.
    assertEquals(2, engine.specialLevel);
    assertEquals(3, engine.maxSpecialCharges);
    assertEquals(0, engine.money);
    shot();
    press(RSOFT);
  }
  
  @Test
  public void eABuffWorksUntilTheTaskEndsAndAbandoningDropsTheTask() throws Exception {
    talkTo(3);
    assertEquals(GameEngine.BUFF_SHOP, engine.state);
    engine.money = 100;
    int attack = engine.player.attack;
    press(LSOFT);
    assertEquals(1, engine.pickupFlags[0]);
    // The buff raises attack by 20 percent in integer arithmetic, and pickupFlags[0] records it.
    assertEquals(attack * 120 / 100, engine.player.attack);
    shot();
    press(RSOFT);
    takeTask(0);
    press(LSOFT);
    // LEFT from tab 0 wraps to tab 3, the task tab.
    press(LEFT);
    assertEquals(3, engine.menuTab);
    shot();
    press(LSOFT);
    assertEquals(1, engine.confirmAbandon);
    shot();
    // Agreeing to abandon clears the task, and the buff ends with it: the flag drops and attack
    // returns to its old value.
    press(LSOFT);
    assertEquals(-1, engine.taskState);
    assertEquals(0, engine.pickupFlags[0]);
    assertEquals(attack, engine.player.attack);
  }
}
