/*
 * A frame-driven state machine for the whole game, covering the title flow, menus, story, hero
 * choice, map loading, combat, shops, tasks and the tutorial. Each update consumes at most one
 * pending key and dispatches on state, while render dispatches the matching draw call to
 * GameScreen, which also loads and releases images on request. A map is entered in three stages:
 * startMap queues loading, MAP_LOAD loads one list entry per frame, and WORLD_WAIT fades in before
 * WORLD. Tasks run from accept through the dialog, tracking in checkTask and hand-in, and rewards
 * are then shown in turn by nextAfterReward. Progress and settings persist in two RecordStore
 * records.
 */
package app.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's state machine. update() runs once a frame on the canvas thread, render() from paint,
 * and keys arrive through onKeyPressed/onKeyReleased; a pressed key is handled by the next update.
 */
public class GameEngine {
  /**
   * Plain int states kept in state, resumeState and volumeReturn; update and render each switch on
   * them, so a new state needs a case in both or it neither reacts to keys nor draws.
   */
  public static final int LOGO = 0, LOAD = 1, SOUND = 2, SPLASH = 3, TITLE = 4, MENU = 5, CLEAR = 6, 
      VOLUME = 7, HELP = 8, ABOUT = 9, PAUSED = 10, MORE = 11, STORY = 12, CUTSCENE = 13, HEROES = 14, 
      MAP_LOAD = 15, WORLD_WAIT = 16, WORLD = 17, ULTIMATE = 18, MINIMAP = 19, PAUSE_MENU = 20, 
      HELP_TEXT = 21, GAME_MENU = 22, DIALOG = 23, TEACH = 24, TASKS = 25, REWARD = 26, LEVEL_UP = 27, 
      EVENT = 28, CHAPTERS = 29, WEAPON_SHOP = 30, POTION_SHOP = 31, BUFF_SHOP = 32, MASTER = 33, 
      CREDITS = 34, EXIT = 37;
  
  /**
   * Key codes 0 to 3 double as indexes into held, so only the four directions are tracked as held;
   * every other key only counts as a single press.
   */
  public static final int K_UP = 0, K_DOWN = 1, K_LEFT = 2, K_RIGHT = 3, K_FIRE = 4, K_LSOFT = 5, 
      K_RSOFT = 6, K_7 = 12, K_9 = 13, K_0 = 14;
  
  /**
   * Money is clamped to this on kills and hand-ins, and a sale that would pass it is refused.
   */
  public static final int MONEY_CAP = 99999;
  
  /**
   * The bag cursor covers item ids 0 to 20, although itemCounts has 24 slots.
   */
  public static final int ITEM_TOTAL = 21;
  
  GameScreen screen;
  
  public int screenWidth, screenHeight, screenCenterX, screenCenterY;
  
  /**
   * frameCounter is reset by every setState, so the timed states count from their own start;
   * scrollCounter is never reset; heavyLoad is set by updateUnits to 1 when more than three
   * enemies are alive.
   */
  public int state, resumeState, frameCounter, scrollCounter, heavyLoad;
  
  /**
   * -1 means no key; only the last key pressed since the previous update survives.
   */
  private int pendingKey = -1;
  
  private boolean[] held = new boolean[4];
  
  private Random random = new Random();
  
  /**
   * LOAD reads its length, so it must hold the image set ids before LOGO hands over to LOAD.
   */
  public int[] imageSetIds;
  
  /**
   * Shared by LOAD and MAP_LOAD as the index of the next entry to load; startMap resets it.
   */
  public int loadStep;
  
  public String loadingText = "";
  
  public int introIndex;
  
  public boolean soundOn;
  
  public int volume = 5;
  
  /**
   * The state VOLUME returns to on right soft: MENU or PAUSE_MENU.
   */
  private int volumeReturn;
  
  private Player music;
  
  public byte helpPage;
  
  public int helpPageCount = 5;
  
  public String[] helpLines = GameData.helpLines;
  
  public String[] creditLines = GameData.creditLines;
  
  /**
   * PAUSED resumes in two steps: fire sets this, and the following update restores resumeState.
   */
  public boolean returning;
  
  // --- progress, kept in the save
  public int[] chapterStates = new int[10];
  
  /**
   * currentStage is the chapter the chapter screen opens on; taskProgress is the index, within the
   * chapter, of the next task that advances the story.
   */
  public int currentStage, taskProgress, heroIndex, money, skillLevel;
  
  public int[] heroLevels = new int[3];
  
  public int[] experience = new int[3];
  
  /**
   * Slots 0 to 3 are potions, and slot 17 pays for weapon and skill upgrades; reward items 21 and
   * 23 go to collectedCounts instead.
   */
  public int[] itemCounts = new int[24];
  
  /**
   * Written only at index rewardHero * 2, so slots 0 and 2 count the two kinds of hero token; five
   * of one kind unlock the hero rewardHero + 1.
   */
  public int[] collectedCounts = new int[3];
  
  /**
   * 0 means the hero can be chosen, 1 that it is locked; only hero 0 starts open.
   */
  public int[] heroLocks = { 0, 1, 1 };
  
  public int[] weaponIds = new int[3];
  
  /**
   * How many potion rows can be bought; it rises by one per completed chapter, up to 4.
   */
  public byte potionUnlocked = 2;
  
  public boolean tutorialDone;
  
  public int tutorialStep;
  
  /**
   * Set per lesson by tutorialAction once the player does what lesson tutorialStep asked for.
   */
  public int[] tutorialSeen = new int[8];
  
  public int activeTask = -1;
  
  /**
   * -1 means no task, 1 in progress, 2 goal met and waiting to be handed in.
   */
  public int taskState = -1;
  
  /**
   * Kills per enemy kind; killUnit counts them only on the task's map, and acceptTask clears them.
   */
  public int[] killCounts = new int[4];
  
  /**
   * Bought buffs, one flag per row: 0 raises attack, 1 max hp, 2 experience, and 3 lets the
   * special shot cost no power. endTask clears them, so a buff lasts one task.
   */
  public int[] pickupFlags = new int[4];
  
  // --- story and cutscenes
  public int chapter;
  
  /**
   * Routes the end of the cutscene to the hero picker and the picker's confirm to the first map;
   * replays from the chapter screen clear it.
   */
  private boolean newGame;
  
  public String storyText = "";
  
  public String[] sceneTitles = GameData.sceneTitles[0];
  
  public int sceneIndex, sceneColor, zoneImageVisible, cutsceneSpriteVisible, cutsceneGroup = 35;
  
  public short[] cutsceneData = GameData.groupData;
  
  public short[] cutsceneOffsets = GameData.groupOffsets;
  
  public boolean skippable = true;
  
  public int cutsceneType;
  
  public byte heroCursor;
  
  public int heroCount = 3;
  
  public int[] heroSpriteSets = { 20, 22, 23 };
  
  private int[] heroArt = { 0, 1, 3 };
  
  private int[] heroNames = { 1, 2, 4 };
  
  public String[] heroStatTexts = { "+260", "+24", "+60", "+25", "+220", "+26", "+50", "+22", "+240", "+28", 
      "+40", "+22" };
  
  public SpriteEffect heroPreview = new SpriteEffect(0, 140, 150, 0, true);
  
  /**
   * Starts hidden (the constructor sets dead) and is shown only while the hero picker is open.
   */
  public SpriteEffect cursor = new SpriteEffect(GameData.ANIM_CURSOR, 38, 0, 1, true);
  
  // --- the world
  public int[][] loadLists = GameData.loadLists;
  
  /**
   * loadListIndex is the map being loaded; loadPhase steps from 1 past 2 in WORLD_WAIT before play
   * resumes.
   */
  public int loadListIndex, loadPhase, mapIndex, currentLocation, groundOffset;
  
  /**
   * The tile set currently held; startMap releases it when the next map needs a different one.
   */
  public int tileImageSet = GameData.mapResources[0][0];
  
  /**
   * Where the hero will stand, held from startMap until setupMap places the player.
   */
  private int targetX, targetY;
  
  public boolean mapLoaded, showExits;
  
  public int[] mapResources = GameData.mapResources[0];
  
  /**
   * cameraX is added to world x to get screen x, so it is zero or negative; followCamera keeps it
   * within the map.
   */
  public int cameraX, cameraY, shakeTimer, flashTimer, hudMode;
  
  /**
   * -1 when idle; after a death it counts down in WORLD_WAIT before the hero returns to the hub.
   */
  public int blackoutTimer = -1;
  
  /**
   * bannerTimer counts up to bannerDuration, and the area banner is drawn while it is below it;
   * returnTimer and chapterEndTimer count down to a map change.
   */
  public int chapterEndTimer, returnTimer, bannerTimer, bannerDuration = 30, areaIndex;
  
  public Unit player = new Unit(0, 100, 180);
  
  /**
   * setupMap reserves slot 0 for a tier-0 enemy or a hidden placeholder, and puts the tutorial
   * scarecrow in the last slot.
   */
  public Unit[] units = new Unit[0];
  
  /**
   * A fixed pool of eight drop pickups; a drop only appears when a slot is inactive.
   */
  public Obstacle[] obstacles = new Obstacle[8];
  
  public Vector effects = new Vector();
  
  public Vector projectiles = new Vector();
  
  /**
   * Map decorations, updated each frame; spriteFlags holds each one's layer flag from
   * GameData.decorations.
   */
  public SpriteEffect[] hudSprites = new SpriteEffect[0];
  
  public byte[] spriteFlags = new byte[0];
  
  public short[][] markers = new short[0][];
  
  public int selectedMarker = -1;
  
  public int selectedUnit = -1;
  
  /**
   * Fifteen rows of five ints: remaining life, value, x, y and one extra; a negative life marks a
   * free row. damageCount is the life, in frames, given to new rows.
   */
  public int[] damageNumbers = new int[75];
  
  public int damageCount = 12;
  
  /**
   * Same row layout as damageNumbers; floatStrings is indexed by the row's start.
   */
  public int[] floatTexts = new int[75];
  
  public String[] floatStrings = new String[75];
  
  public int floatTextCount = 20;
  
  public int comboCount, comboTimer, comboLevel;
  
  /**
   * power is a gauge from 0 to 100 filled by hits and spent by the special shot and the ultimate;
   * critical is a percent chance.
   */
  public int power, speed, critical, maxExperience = 100;
  
  public int specialLevel = 1;
  
  public int specialCharges, maxSpecialCharges;
  
  /**
   * The number popup: popupKind 0 shows gained experience, 1 is used when a sale would pass
   * MONEY_CAP.
   */
  private int popupKind, popupValue, popupTimer;
  
  /**
   * Results waiting to be shown after the world step or a reward; pendingToken holds the
   * rewardHero whose token was just earned, or -1.
   */
  private boolean pendingLevelUp, pendingChapterEnd;
  
  private int pendingToken = -1;
  
  /**
   * Both hold level, attack, defense, speed and critical, from statRow, before and after a
   * level-up chain.
   */
  public int[] oldStats = new int[5];
  
  public int[] newStats = new int[5];
  
  // --- menus
  public int menuSelection, menuScroll, menuVisibleCount = 4, confirmReturn;
  
  public byte menuTab;
  
  public int collectionIndex, selectedItem, itemScroll, itemVisibleCount = 3;
  
  /**
   * -1 when not trading; 0 choose sell or buy, 1 choose the amount, 2 show the result. In TASKS, 3
   * marks the prompt shown after a task is accepted.
   */
  public int tradeStep = -1;
  
  /**
   * tradeMode 0 sells at itemPrice each, 1 buys at twice that.
   */
  public int tradeMode, tradeAmount, itemPrice, confirmAbandon;
  
  public int mapScrollX, mapScrollY, mapScrollLimitX = -160, mapScrollLimitY = -60;
  
  public Unit helpActor;
  
  public String helpText = "方向键移动|5键攻击 7键特殊攻击|9键必杀 0键小地图";
  
  // --- dialogs and tasks
  public int dialogGroup, dialogLine, leftSpeaker, rightSpeaker, leftPortrait, rightPortrait;
  
  private int dialogTask = -1;
  
  /**
   * taskGiver stays 0 in this class, so the giver's name and portrait are always entry 0.
   */
  public int taskGiver, taskView, selectedTask, taskScroll, taskVisibleCount = 2;
  
  public String[] taskNames = new String[2];
  
  public int[] taskStates = new int[2];
  
  /**
   * Only [2], the experience, and [3], the money, are used by handInTask.
   */
  public int[] taskRewards = new int[4];
  
  public int rewardItem = -1;
  
  public int taskMapIndex = -1;
  
  public int taskMarker = -1;
  
  public int killTargetIndex = -1;
  
  public int killTargetCount, killAll;
  
  /**
   * rewardHero is 0 or 1, picking the token kind and the hero it unlocks; rewardPage is the page
   * of the EVENT popup.
   */
  public byte rewardHero, rewardPage;
  
  public int revealTimer;
  
  // --- shops
  public int weaponLevel, nextWeaponLevel;
  
  public int[] equipStats = new int[5];
  
  public int[] nextEquipStats = new int[8];
  
  public int[] weaponLacks = new int[3];
  
  public int masterIndex = 8;
  
  public int skillUpgradesLeft;
  
  /**
   * Filled by applyHero: next skill level, hero level needed, item 17 needed, money needed,
   * charges it gives.
   */
  public int[] skillCosts = new int[5];
  
  public int[] skillLacks = new int[3];
  
  /**
   * Rows are read at potionStride * row; buffData rows are read at buffStride * row.
   */
  public int[] potionData = GameData.potionData;
  
  public int potionStride = 6;
  
  public int potionSeller = 6;
  
  public byte potionCursor;
  
  public int[] buffData = GameData.buffData;
  
  public int buffStride = 7;
  
  public byte buffCursor;
  
  /**
   * Prepares the engine before the first frame: hides the picker cursor, fills the drop pool with
   * inactive pickups, frees every damage and text row, restores the sound settings and computes
   * the default hero's stats so the player is valid before any save is read.
   */
  public GameEngine(GameScreen screen, int width, int height) {
    this.screen = screen;
    screenWidth = width;
    screenHeight = height;
    screenCenterX = width / 2;
    screenCenterY = height / 2;
    cursor.dead = true;
    for (int i = 0; i < obstacles.length; i++) {
      obstacles[i] = new Obstacle(0, 0, 0);
      obstacles[i].active = false;
    } 
    clearRows();
    byte[] settings = readRecord(1);
    // Settings are used only when record 1 holds exactly two bytes (sound flag, volume); otherwise
    // the field defaults stay.
    if (settings != null && settings.length == 2) {
      soundOn = settings[0] == 1;
      volume = settings[1];
    } 
    applyHero();
  }
  
  public static int abs(int value) {
    return (value < 0) ? -value : value;
  }
  
  /**
   * Overlap test on open intervals: boxes that only touch do not count, so 0..10 and 10..20 do not
   * intersect.
   */
  public boolean intersects(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
    return x1 < right && left < x2 && y1 < bottom && top < y2;
  }
  
  /**
   * A press replaces any key not yet handled, so two presses within one frame leave only the later
   * one.
   */
  public void onKeyPressed(int key) {
    if (key >= 0 && key < 4)
      held[key] = true; 
    pendingKey = key;
  }
  
  public void onKeyReleased(int key) {
    if (key >= 0 && key < 4)
      held[key] = false; 
  }
  
  /**
   * Every state change goes through here so that frame-timed states start counting from 0.
   */
  void setState(int next) {
    state = next;
    frameCounter = 0;
  }
  
  public void update() {
    scrollCounter++;
    frameCounter++;
    // The key is taken and cleared once per frame, so each press is handled by exactly one state.
    int key = pendingKey;
    pendingKey = -1;
    switch (state) {
      case LOGO:
        if (frameCounter >= 80)
          setState(LOAD); 
        break;
      case LOAD:
        // One image set per frame, so the progress screen is redrawn between loads; the tip cycles
        // with the step.
        if (loadStep < imageSetIds.length) {
          loadingText = GameData.loadingTips[loadStep % GameData.loadingTips.length];
          screen.loadImageSet(imageSetIds[loadStep++]);
        } else {
          setState(SOUND);
        } 
        break;
      case SOUND:
        // Left soft turns sound on and right soft turns it off; the choice is saved at once.
        if (key == K_LSOFT || key == K_RSOFT) {
          soundOn = key == K_LSOFT;
          writeSettings();
          setState(SPLASH);
        } 
        break;
      case SPLASH:
        if (frameCounter >= 60)
          setState(TITLE); 
        break;
      case TITLE:
        // Fire is ignored for the first 22 frames of the title.
        if (key == K_FIRE && frameCounter > 22) {
          setState(MENU);
          playMusic();
        } 
        break;
      case MENU:
        updateMenu(key);
        break;
      case CLEAR:
        if (key == K_LSOFT) {
          // An empty record 2 is what hasSave reads as no save.
          writeRecord(2, new byte[0]);
          startNewGame();
        } else if (key == K_RSOFT) {
          setState(MENU);
        } 
        break;
      case VOLUME:
        // Volume stays within 0 to 9, and each change is applied and saved at once.
        if (key == K_LEFT && volume > 0 || key == K_RIGHT && volume < 9) {
          volume += (key == K_LEFT) ? -1 : 1;
          applyVolume();
          writeSettings();
        } else if (key == K_RSOFT) {
          setState(volumeReturn);
        } 
        break;
      case HELP:
        if (key == K_LEFT && helpPage > 0)
          helpPage--; 
        if (key == K_RIGHT && helpPage < helpPageCount - 1)
          helpPage++; 
        if (key == K_RSOFT)
          setState(MENU); 
        break;
      case ABOUT:
        if (key == K_RSOFT)
          setState(MENU); 
        break;
      case MORE:
        if (key == K_FIRE || key == K_LSOFT)
          screen.openWebsite(); 
        if (key == K_RSOFT)
          setState(MENU); 
        break;
      case EXIT:
        if (key == K_LSOFT)
          setState(MENU); 
        if (key == K_RSOFT)
          screen.stopGame(); 
        break;
      case PAUSED:
        // Resuming takes one frame after fire: this update restores the saved state and restarts
        // the music.
        if (returning) {
          returning = false;
          setState(resumeState);
          playMusic();
        } else if (key == K_FIRE) {
          returning = true;
        } 
        break;
      case STORY:
        if (key == K_FIRE)
          if (frameCounter / 2 < storyText.length()) {
            frameCounter = storyText.length() * 2;
          } else {
            startCutscene();
          }  
        break;
      case CUTSCENE:
        updateCutscene(key);
        break;
      case HEROES:
        updateHeroes(key);
        break;
      case MAP_LOAD:
        updateMapLoad();
        break;
      case WORLD_WAIT:
        updateWorldWait();
        break;
      case WORLD:
        updateWorld(key);
        break;
      case ULTIMATE:
        flashTimer++;
        // The strike lands on frame 10: every unit with kind 0 or more that is alive and on screen
        // takes three times the hero's attack, without a critical; the state then lasts until
        // frame 20.
        if (flashTimer == 10)
          for (int i = 0; i < units.length; i++) {
            int x = units[i].x + cameraX;
            if (units[i].kind >= 0 && units[i].hp > 0 && x >= 0 && x <= screenWidth)
              hitUnit(i, player.attack * 3, false); 
          }  
        if (flashTimer >= 20)
          setState(WORLD); 
        break;
      case MINIMAP:
        // The minimap scrolls 8 pixels per press, held between the scroll limits and 0.
        if (key == K_LEFT)
          mapScrollX = Math.min(0, mapScrollX + 8); 
        if (key == K_RIGHT)
          mapScrollX = Math.max(mapScrollLimitX, mapScrollX - 8); 
        if (key == K_UP)
          mapScrollY = Math.min(0, mapScrollY + 8); 
        if (key == K_DOWN)
          mapScrollY = Math.max(mapScrollLimitY, mapScrollY - 8); 
        if (key == K_FIRE || key == K_0 || key == K_RSOFT)
          setState(WORLD); 
        break;
      case PAUSE_MENU:
        updatePauseMenu(key);
        break;
      case HELP_TEXT:
        helpActor.update();
        if (key == K_RSOFT)
          setState(PAUSE_MENU); 
        break;
      case GAME_MENU:
        updateGameMenu(key);
        break;
      case DIALOG:
        // Fire advances one line; after the last line the task is accepted and TASKS shows the
        // prompt marked by tradeStep 3.
        if (key == K_FIRE && ++dialogLine >= GameData.dialogIndex[dialogGroup].length) {
          setState(TASKS);
          acceptTask(dialogTask);
          tradeStep = 3;
        } 
        break;
      case TEACH:
        updateTeach(key);
        break;
      case TASKS:
        updateTasks(key);
        break;
      case REWARD:
        if (key == K_FIRE || key == K_LSOFT)
          handInTask(); 
        break;
      case LEVEL_UP:
        if (key == K_FIRE)
          nextAfterReward(); 
        break;
      case EVENT:
        if (key == K_FIRE)
          if (rewardPage == 0 && collectedCounts[rewardHero * 2] >= 5 && heroLocks[rewardHero + 1] == 1) {
            rewardPage = 1;
            heroLocks[rewardHero + 1] = 0;
            saveProgress();
          } else if (rewardPage == 1) {
            openHeroes(3, rewardHero + 1);
          } else {
            nextAfterReward();
          }  
        break;
      case CHAPTERS:
        updateChapters(key);
        break;
      case WEAPON_SHOP:
        // 7 means all three needs bits are met; the upgrade pays item 17 and money from
        // nextEquipStats, then stats are recomputed and saved.
        if ((key == K_FIRE || key == K_LSOFT) && checkWeaponUpgrade() == 7) {
          itemCounts[17] -= nextEquipStats[6];
          money -= nextEquipStats[7];
          weaponIds[heroIndex]++;
          applyHero();
          saveProgress();
        } 
        if (key == K_RSOFT)
          setState(WORLD); 
        break;
      case POTION_SHOP:
        // The cursor covers four rows, but only rows below potionUnlocked can be bought; the price
        // is at offset 5, so row 1 costs 50.
        potionCursor = (byte)moveCursor(potionCursor, key, 4);
        if ((key == K_FIRE || key == K_LSOFT) && potionCursor < potionUnlocked && money >= potionData[potionStride * potionCursor + 5]) {
          money -= potionData[potionStride * potionCursor + 5];
          itemCounts[potionCursor]++;
          saveProgress();
        } 
        if (key == K_RSOFT)
          setState(WORLD); 
        break;
      case BUFF_SHOP:
        buffCursor = (byte)moveCursor(buffCursor, key, 4);
        // A buff can be bought once per task, since its flag stays set until endTask; applyHero
        // makes it count at once, and its cost is at offset 3.
        if ((key == K_FIRE || key == K_LSOFT) && pickupFlags[buffCursor] == 0 && money >= buffData[buffStride * buffCursor + 3]) {
          money -= buffData[buffStride * buffCursor + 3];
          pickupFlags[buffCursor] = 1;
          applyHero();
          saveProgress();
        } 
        if (key == K_RSOFT)
          setState(WORLD); 
        break;
      case MASTER:
        // A skill upgrade also refills the special charges to the new maximum.
        if ((key == K_FIRE || key == K_LSOFT) && checkSkillUpgrade() == 7) {
          itemCounts[17] -= skillCosts[2];
          money -= skillCosts[3];
          skillLevel++;
          applyHero();
          specialCharges = maxSpecialCharges;
          saveProgress();
        } 
        if (key == K_RSOFT)
          setState(WORLD); 
        break;
      case CREDITS:
        // Ends on right soft or once frameCounter * 2 passes screenCenterY + 20 per line; with
        // screenCenterY 160 and 12 lines that is frame 201.
        if (key == K_RSOFT || frameCounter * 2 > screenCenterY + creditLines.length * 20)
          setState(MENU); 
        break;
    } 
  }
  
  public void render() {
    switch (state) {
      case LOGO:
        screen.drawLoadingScreen();
        break;
      case LOAD:
        screen.drawLoadProgress();
        break;
      case SOUND:
        screen.drawSoundPrompt();
        break;
      case SPLASH:
        screen.drawSplashImage();
        break;
      case TITLE:
        screen.drawTitleScreen();
        break;
      case MENU:
        screen.drawIntroScreen();
        break;
      case CLEAR:
        screen.drawClearArchivePrompt();
        break;
      case VOLUME:
        screen.drawVolumeMenu();
        break;
      case HELP:
        screen.drawHelpPage();
        break;
      case ABOUT:
        screen.drawContactScreen();
        break;
      case MORE:
        screen.drawBinaryChoice();
        break;
      case EXIT:
        screen.drawExitConfirm();
        break;
      case PAUSED:
        screen.drawReturnPrompt();
        break;
      case STORY:
        screen.drawStoryPanel();
        break;
      case CUTSCENE:
        screen.drawCutscene();
        break;
      case HEROES:
        screen.drawHeroScreen();
        break;
      case MAP_LOAD:
        screen.drawLoadingBar();
        break;
      case WORLD_WAIT:
        screen.drawMapView();
        break;
      case WORLD:
        screen.drawWorldMap();
        // The area banner is drawn only while bannerTimer, which updateWorld counts up, is below
        // bannerDuration.
        if (bannerTimer < bannerDuration)
          screen.drawAreaBanner(); 
        screen.drawPopupText(popupKind, popupValue, popupTimer, screenCenterX, 100, 17);
        break;
      case ULTIMATE:
        screen.drawUltimateScreen();
        break;
      case MINIMAP:
        screen.drawMissionDetail();
        break;
      case PAUSE_MENU:
        screen.drawMissionMenu();
        break;
      case HELP_TEXT:
        screen.drawHelpText();
        break;
      case GAME_MENU:
        screen.drawMainMenu();
        screen.drawPopupText(popupKind, popupValue, popupTimer, screenCenterX, 40, 17);
        break;
      case DIALOG:
        screen.drawDialogScreen();
        break;
      case TEACH:
        screen.drawTeachScreen();
        break;
      case TASKS:
        screen.drawTaskScreen();
        break;
      case REWARD:
        screen.drawWorldMap();
        screen.drawStatPanel();
        // Shows the task's experience reward over the stat panel.
        screen.drawPopupText(0, taskRewards[2], 1, 166, 180, 20);
        break;
      case LEVEL_UP:
        screen.drawLevelUpScreen();
        break;
      case EVENT:
        screen.drawEventPopup();
        break;
      case CHAPTERS:
        screen.drawResultScreen();
        break;
      case WEAPON_SHOP:
        screen.drawShopScreen();
        break;
      case POTION_SHOP:
        screen.drawPotionShop();
        break;
      case BUFF_SHOP:
        screen.drawUpgradeScreen();
        break;
      case MASTER:
        screen.drawAbilityScreen();
        break;
      case CREDITS:
        screen.drawScrollingText();
        break;
    } 
  }
  
  /**
   * Called when the application is hidden; the canvas has saved resumeState first.
   */
  public void pauseGame() {
    // Held directions are cleared, so a key released while the application is hidden does not stay
    // pressed.
    returning = false;
    held = new boolean[4];
    setState(PAUSED);
  }
  
  public void pauseAudio() {
    try {
      if (music != null)
        music.stop(); 
    } catch (Exception e) {} 
  }
  
  /**
   * The player is created once and loops forever (loop count -1); any failure drops it to null, so
   * a later call tries again.
   */
  private void playMusic() {
    if (!soundOn)
      return; 
    try {
      if (music == null) {
        music = Manager.createPlayer(getClass().getResourceAsStream("/data/snd/title.mid"), "audio/midi");
        music.realize();
        music.setLoopCount(-1);
      } 
      applyVolume();
      music.start();
    } catch (Exception e) {
      music = null;
    } 
  }
  
  private void applyVolume() {
    try {
      // Maps volume 0 to 9 onto 0 to 99 of the VolumeControl range.
      if (music != null)
        ((VolumeControl)music.getControl("VolumeControl")).setLevel(volume * 11); 
    } catch (Exception e) {} 
  }
  
  private void updateMenu(int key) {
    // Six entries that wrap in both directions.
    if (key == K_LEFT)
      introIndex = (introIndex + 5) % 6; 
    if (key == K_RIGHT)
      introIndex = (introIndex + 1) % 6; 
    if (key == K_RSOFT)
      setState(EXIT); 
    if (key != K_FIRE && key != K_LSOFT)
      return; 
    switch (introIndex) {
      case 0:
        // With a save present, a new game asks first; CLEAR then empties the save.
        if (hasSave()) {
          setState(CLEAR);
        } else {
          startNewGame();
        } 
        break;
      case 1:
        // Continue falls back to a new game when there is no save or it cannot be read.
        if (loadProgress()) {
          openChapters();
        } else {
          startNewGame();
        } 
        break;
      case 2:
        volumeReturn = MENU;
        setState(VOLUME);
        break;
      case 3:
        helpPage = 0;
        setState(HELP);
        break;
      case 4:
        setState(ABOUT);
        break;
      case 5:
        setState(MORE);
        break;
    } 
  }
  
  // --- the save: record 1 holds the settings, record 2 the progress (empty when there is none)
  
  private byte[] readRecord(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore("game", true);
      // Record ids start at 1, so record id exists only when the store holds at least id records;
      // any failure gives null.
      byte[] data = (store.getNumRecords() >= id) ? store.getRecord(id) : null;
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    } 
  }
  
  private void writeRecord(int id, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore("game", true);
      // Pads the store to two records so setRecord has both ids; writing the settings first
      // therefore leaves an empty record 2, which reads as no save.
      while (store.getNumRecords() < 2)
        store.addRecord(new byte[0], 0, 0); 
      store.setRecord(id, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  private void writeSettings() {
    writeRecord(1, new byte[] { (byte)(soundOn ? 1 : 0), (byte)volume });
  }
  
  public boolean hasSave() {
    byte[] data = readRecord(2);
    return data != null && data.length > 0;
  }
  
  /**
   * The order and lengths of these arrays fix the save layout: 65 ints followed by the 10 scalars
   * in saveProgress, 300 bytes in all. saveProgress and loadProgress both walk this list, so
   * changing an array length or the order breaks older saves.
   */
  private int[][] progressArrays() {
    return new int[][] { chapterStates, heroLevels, experience, itemCounts, collectedCounts, heroLocks, weaponIds, 
        tutorialSeen, killCounts, pickupFlags };
  }
  
  public void saveProgress() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      int[][] arrays = progressArrays();
      for (int i = 0; i < arrays.length; i++)
        for (int j = 0; j < arrays[i].length; j++)
          out.writeInt(arrays[i][j]);  
      int[] values = { currentStage, taskProgress, heroIndex, money, skillLevel, potionUnlocked, 
          tutorialDone ? 1 : 0, tutorialStep, activeTask, taskState };
      for (int i = 0; i < values.length; i++)
        out.writeInt(values[i]); 
      writeRecord(2, bytes.toByteArray());
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  public boolean loadProgress() {
    byte[] data = readRecord(2);
    if (data == null || data.length == 0)
      return false; 
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int[][] arrays = progressArrays();
      // Reads straight into the current field arrays, which progressArrays returns by reference.
      for (int i = 0; i < arrays.length; i++)
        for (int j = 0; j < arrays[i].length; j++)
          arrays[i][j] = in.readInt();  
      currentStage = in.readInt();
      taskProgress = in.readInt();
      heroIndex = in.readInt();
      money = in.readInt();
      skillLevel = in.readInt();
      potionUnlocked = (byte)in.readInt();
      tutorialDone = in.readInt() == 1;
      tutorialStep = in.readInt();
      activeTask = in.readInt();
      taskState = in.readInt();
      // Task fields are not saved; fillTask rebuilds them from the saved task index.
      if (activeTask >= 0)
        fillTask(activeTask); 
      // Stats are recomputed from the loaded level, weapon and buffs, and the hero starts at full
      // hp.
      applyHero();
      player.hp = player.maxHp;
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  /**
   * File layout shared by every .data table: a 4-byte big-endian count, then that many ints.
   */
  public int[] readIntArray(String path) {
    // Returns null when the resource is missing or shorter than its count says.
    try {
      InputStream is = getClass().getResourceAsStream(path);
      DataInputStream in = new DataInputStream(is);
      int[] values = new int[in.readInt()];
      for (int i = 0; i < values.length; i++)
        values[i] = in.readInt(); 
      in.close();
      return values;
    } catch (Exception e) {
      return null;
    } 
  }
  
  /** The regions of a single-sheet set: x, y, w, h per frame. */
  public short[][] loadRegions(int set) {
    int[] values = readIntArray("/data/dat/r" + set + ".data");
    // Four ints per region, so 8 values give 2 regions.
    short[][] regions = new short[values.length / 4][4];
    for (int i = 0; i < values.length; i++)
      regions[i / 4][i % 4] = (short)values[i]; 
    return regions;
  }
  
  public String getCharDataName(int index) {
    return "c" + index;
  }
  
  // --- a new game, the story and the heroes
  
  private void startNewGame() {
    // Resets every saved field to its starting value; the save itself is first written when
    // setupMap enters the hub map.
    chapterStates = new int[] { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    heroLevels = new int[3];
    experience = new int[3];
    itemCounts = new int[24];
    collectedCounts = new int[3];
    heroLocks = new int[] { 0, 1, 1 };
    weaponIds = new int[3];
    tutorialSeen = new int[8];
    killCounts = new int[4];
    pickupFlags = new int[4];
    currentStage = taskProgress = heroIndex = money = skillLevel = tutorialStep = 0;
    potionUnlocked = 2;
    tutorialDone = false;
    activeTask = taskState = taskMapIndex = -1;
    applyHero();
    newGame = true;
    startStory(0);
  }
  
  private void startStory(int c) {
    chapter = c;
    storyText = GameData.storyTexts[c];
    setState(STORY);
  }
  
  private void startCutscene() {
    // Chapter 0 plays the first title set (three scenes) and every other chapter the second (two
    // scenes).
    sceneTitles = GameData.sceneTitles[(chapter == 0) ? 0 : 1];
    showScene(0);
  }
  
  private void showScene(int index) {
    setState(CUTSCENE);
    sceneIndex = index;
    // Scenes alternate: even ones show a zone image picked by (chapter + index) % 4, so chapter 3
    // scene 2 shows image 1; odd ones show the cutscene sprite instead.
    sceneColor = (index % 2 == 0) ? 0x202040 : 0x402020;
    cutsceneSpriteVisible = index % 2;
    zoneImageVisible = 0;
    screen.clearZoneImage();
    if (index % 2 == 0) {
      zoneImageVisible = 1;
      screen.loadZoneImage((chapter + index) % 4);
    } 
  }
  
  private void updateCutscene(int key) {
    // A scene advances on fire or after 40 frames; 0 skips the whole cutscene while skippable. The
    // end leads to the hero picker on a new game and to the hub map otherwise.
    boolean next = key == K_FIRE || frameCounter >= 40;
    if (key == K_0 && skippable || next && sceneIndex == sceneTitles.length - 1) {
      zoneImageVisible = 0;
      screen.clearZoneImage();
      if (newGame) {
        openHeroes(1, heroIndex);
      } else {
        startMap(0, 100, 180);
      } 
    } else if (next) {
      showScene(sceneIndex + 1);
    } 
  }
  
  /**
   * type 0 comes from the task prompt and 1 from a new game (right soft returns to WORLD or MENU);
   * 2 shows the chosen hero until fire; 3 follows a hero unlock and continues the reward chain.
   */
  private void openHeroes(int type, int hero) {
    setState(HEROES);
    cutsceneType = type;
    heroCursor = (byte)hero;
    heroPreview.setAnim(GameData.heroAnims[heroCursor]);
    cursor.dead = false;
  }
  
  private void updateHeroes(int key) {
    cursor.update();
    if (cutsceneType < 2) {
      int old = heroCursor;
      heroCursor = (byte)moveCursor(heroCursor, key, heroCount);
      if (old != heroCursor)
        heroPreview.setAnim(GameData.heroAnims[heroCursor]); 
      // Rows are 51 pixels apart, so hero 1 puts the cursor at y 129.
      cursor.y = 30 + heroCursor * 51 + 48;
      // Only unlocked heroes can be chosen; choosing one switches to the confirm phase.
      if ((key == K_FIRE || key == K_LSOFT) && heroLocks[heroCursor] == 0) {
        heroIndex = heroCursor;
        applyHero();
        cutsceneType = 2;
        frameCounter = 0;
      } else if (key == K_RSOFT) {
        cursor.dead = true;
        setState((cutsceneType == 0) ? WORLD : MENU);
      } 
    } else {
      heroPreview.update();
      if (key == K_FIRE) {
        cursor.dead = true;
        if (newGame) {
          newGame = false;
          startMap(0, 100, 180);
        } else if (cutsceneType == 3) {
          nextAfterReward();
        } else {
          setState(WORLD);
        } 
      } 
    } 
  }
  
  /** Sets the current hero's stats from its level, weapon, skill and the buffs bought. */
  private void applyHero() {
    // Example for hero 0 at level 0 with weapon 0: maxHp 200 and attack 20; with the hp buff (20
    // percent) maxHp becomes 200 * 120 / 100 = 240. Buff row 3 never enters the stats; K_7 checks
    // it directly.
    int h = heroIndex;
    int level = heroLevels[h];
    int[] base = GameData.heroStats[h];
    int[] weapon = GameData.weaponStats[weaponIds[h]];
    player.animBase = GameData.heroAnims[h];
    player.setAction(Unit.STAND);
    player.artIndex = heroArt[h];
    player.nameIndex = heroNames[h];
    player.maxHp = (base[0] + level * base[5]) * (100 + pickupFlags[1] * buffData[buffStride + 5]) / 100;
    // Hp is kept across recomputes unless the hero is dead or above the new maximum.
    if (player.hp <= 0 || player.hp > player.maxHp)
      player.hp = player.maxHp; 
    player.attack = (base[1] + level * base[6] + weapon[0]) * (100 + pickupFlags[0] * buffData[5]) / 100;
    player.defense = base[2] + level * base[7] + weapon[1];
    speed = base[3] + weapon[2];
    critical = base[4] + weapon[3];
    // Each level needs 50 more experience: level 2 needs 200.
    maxExperience = 100 + level * 50;
    weaponLevel = weaponIds[h];
    equipStats = new int[] { weaponLevel, weapon[0], weapon[1], weapon[2], weapon[3] };
    // At weapon level 6, the next-stats row repeats row 6, and nextWeaponLevel 0 blocks the
    // upgrade.
    nextWeaponLevel = (weaponLevel < 6) ? (weaponLevel + 1) : 0;
    int[] next = GameData.weaponStats[(weaponLevel < 6) ? (weaponLevel + 1) : 6];
    nextEquipStats = new int[] { nextWeaponLevel, next[0], next[1], next[2], next[3], next[4], next[5], next[6] };
    specialLevel = skillLevel + 1;
    maxSpecialCharges = GameData.skillTable[skillLevel][3];
    // skillTable has nine rows, so levels 0 to 8 and at most eight upgrades.
    skillUpgradesLeft = 8 - skillLevel;
    int[] cost = GameData.skillTable[(skillLevel < 8) ? (skillLevel + 1) : 8];
    skillCosts = new int[] { skillLevel + 1, cost[0], cost[1], cost[2], cost[3] };
  }
  
  private int[] statRow() {
    // The level shown to the player is heroLevels + 1.
    return new int[] { heroLevels[heroIndex] + 1, player.attack, player.defense, speed, critical };
  }
  
  /** Bits: 1 the hero's level is reached, 2 enough of item 17, 4 enough money. */
  public int checkWeaponUpgrade() {
    // Returns 0 at the top level, 7 when every need is met, and otherwise the bits of the needs
    // that are met.
    if (nextWeaponLevel == 0)
      return 0; 
    return checkNeeds(weaponLacks, nextEquipStats[5], nextEquipStats[6], nextEquipStats[7]);
  }
  
  public int checkSkillUpgrade() {
    if (skillUpgradesLeft <= 0)
      return 0; 
    return checkNeeds(skillLacks, skillCosts[1], skillCosts[2], skillCosts[3]);
  }
  
  private int checkNeeds(int[] lacks, int level, int items, int price) {
    // Each lack is the shortfall, positive when missing: a next level needing hero level 2, one
    // item 17 and 100 money, checked against shown level 1, one item and 150 money, gives 1, 0 and
    // -50, so bits 2 | 4 = 6 and no upgrade.
    lacks[0] = level - (heroLevels[heroIndex] + 1);
    lacks[1] = items - itemCounts[17];
    lacks[2] = price - money;
    int bits = 0;
    for (int i = 0; i < 3; i++)
      if (lacks[i] <= 0)
        bits |= 1 << i;  
    return bits;
  }
  
  /**
   * Clamps at both ends without wrapping.
   */
  private int moveCursor(int cursor, int key, int count) {
    if (key == K_UP && cursor > 0)
      return cursor - 1; 
    if (key == K_DOWN && cursor < count - 1)
      return cursor + 1; 
    return cursor;
  }
  
  // --- loading a map
  
  private void startMap(int map, int x, int y) {
    // The old tile set is released only when the next map uses a different one and it is actually
    // loaded; tileImageSet itself changes in setupMap.
    if (tileImageSet != GameData.mapResources[map][0] && !screen.isImageSlotEmpty(tileImageSet))
      screen.releaseImageSet(tileImageSet); 
    loadListIndex = map;
    mapResources = GameData.mapResources[map];
    targetX = x;
    targetY = y;
    loadStep = 0;
    mapLoaded = false;
    setState(MAP_LOAD);
  }
  
  private void updateMapLoad() {
    int[] list = loadLists[loadListIndex];
    loadingText = GameData.loadingTips[(loadListIndex + loadStep) % GameData.loadingTips.length];
    // -1 loads the equipment images, -2 the map's far background from mapResources[2]; other
    // entries are image set ids, loaded only when their slot is empty.
    int step = list[loadStep];
    if (step == -1) {
      screen.loadEquipImages(0);
    } else if (step == -2) {
      screen.loadBackgroundImage(mapResources[2]);
    } else if (screen.isImageSlotEmpty(step)) {
      screen.loadImageSet(step);
    } 
    // The map is built on the same frame as its last load step, and WORLD_WAIT then starts the
    // fade-in at phase 1.
    if (loadStep + 1 < list.length) {
      loadStep++;
    } else {
      setupMap(loadListIndex);
      loadPhase = 1;
      setState(WORLD_WAIT);
    } 
  }
  
  private void setupMap(int map) {
    mapIndex = currentLocation = map;
    tileImageSet = mapResources[0];
    areaIndex = mapResources[1];
    markers = GameData.markers[map];
    int[][] decorations = GameData.decorations[map];
    hudSprites = new SpriteEffect[decorations.length];
    spriteFlags = new byte[decorations.length];
    for (int i = 0; i < decorations.length; i++) {
      hudSprites[i] = new SpriteEffect(decorations[i][0], decorations[i][1], decorations[i][2], 0, true);
      spriteFlags[i] = (byte)decorations[i][3];
    } 
    int[][] spawns = GameData.spawns[map];
    boolean scarecrow = map == 0 && !tutorialDone;
    units = new Unit[1 + spawns.length + (scarecrow ? 1 : 0)];
    units[0] = new Unit(0, 0, 0);
    units[0].animation = null;
    units[0].visible = false;
    units[0].tier = 2;
    for (int i = 0; i < spawns.length; i++) {
      int[] kind = GameData.enemyKinds[spawns[i][0]];
      Unit unit = new Unit(GameData.sheetAnims[kind[0]], spawns[i][1], spawns[i][2]);
      unit.kind = spawns[i][0];
      unit.hp = unit.maxHp = kind[1];
      unit.attack = kind[2];
      unit.defense = kind[3];
      unit.tier = kind[4];
      unit.nameIndex = kind[5];
      // A tier-0 enemy always takes slot 0 and moves what was there into its own slot: on map 4
      // the boss spawn takes slot 0 and the placeholder moves to slot 1. The placeholder has no
      // animation, so updateUnits, attack and projectiles skip it.
      int slot = 1 + i;
      if (kind[4] == 0) {
        units[slot] = units[0];
        slot = 0;
      } 
      units[slot] = unit;
    } 
    // The scarecrow exists only on the hub map while the tutorial is not done; hitUnit changes hp
    // only for units with kind 0 or more, and updateTeach removes it from the last slot when the
    // tutorial is skipped.
    if (scarecrow) {
      Unit unit = new Unit(GameData.ANIM_SCARECROW, 300, 200);
      unit.hp = unit.maxHp = 9999;
      unit.tier = 2;
      unit.nameIndex = 9;
      units[units.length - 1] = unit;
    } 
    // Drops, effects, shots and text rows do not carry over between maps.
    for (int i = 0; i < obstacles.length; i++)
      obstacles[i].active = false; 
    effects.removeAllElements();
    projectiles.removeAllElements();
    clearRows();
    player.x = targetX;
    player.y = targetY;
    player.setAction(Unit.STAND);
    selectedUnit = selectedMarker = -1;
    comboCount = comboTimer = 0;
    bannerTimer = 0;
    // Maps with no enemies, such as the hub, have their exits open at once.
    showExits = enemiesLeft() == 0;
    followCamera();
    // Entering the hub cancels a pending return, refills the special charges and saves progress.
    if (map == 0) {
      returnTimer = 0;
      specialCharges = maxSpecialCharges;
      saveProgress();
    } 
  }
  
  private void clearRows() {
    // A negative life marks a row as free for addRow.
    for (int i = 0; i < 75; i += 5)
      damageNumbers[i] = floatTexts[i] = -1; 
  }
  
  private void followCamera() {
    // Centres the hero and then clamps to the map: with screenWidth 240, a 960-wide map and player
    // x 900, 120 - 900 = -780 is raised to 240 - 960 = -720.
    cameraX = screenCenterX - player.x;
    if (cameraX > 0)
      cameraX = 0; 
    if (cameraX < screenWidth - GameData.mapWidths[mapIndex])
      cameraX = screenWidth - GameData.mapWidths[mapIndex]; 
    cameraY = 0;
    player.groundY = GameData.mapBounds[mapIndex][1] + cameraY;
  }
  
  private void updateWorldWait() {
    // WORLD_WAIT serves three waits: the death blackout, which ends with full hp on the hub; the
    // chapter end, which leads to the credits after chapter 9 and to the chapter screen otherwise;
    // and the fade-in, where loadPhase steps every 3 frames, from 1 to 2 and then past 2 into
    // WORLD.
    if (blackoutTimer >= 0) {
      if (--blackoutTimer < 0) {
        player.hp = player.maxHp;
        startMap(0, 100, 180);
      } 
    } else if (chapterEndTimer > 0) {
      if (--chapterEndTimer == 0)
        if (chapter == 9) {
          setState(CREDITS);
        } else {
          openChapters();
        }  
    } else if (frameCounter >= 3) {
      frameCounter = 0;
      if (++loadPhase > 2) {
        loadPhase = 0;
        mapLoaded = true;
        setState(WORLD);
        // The tutorial offer appears on the first arrival at the hub.
        if (mapIndex == 0 && tutorialStep == 0 && !tutorialDone)
          setState(TEACH); 
      } 
    } 
  }
  
  // --- the world
  
  private int enemiesLeft() {
    int count = 0;
    // Counts living units with kind 0 or more; the placeholder and the scarecrow only count if
    // their kind is 0 or more.
    for (int i = 0; i < units.length; i++)
      if (units[i].kind >= 0 && units[i].hp > 0)
        count++;  
    return count;
  }
  
  private void updateWorld(int key) {
    if (bannerTimer < bannerDuration)
      bannerTimer++; 
    if (popupTimer > 0)
      popupTimer--; 
    // Menu keys leave before the world step, so the world is frozen on that frame.
    switch (key) {
      case K_RSOFT:
        menuSelection = menuScroll = confirmReturn = 0;
        setState(PAUSE_MENU);
        return;
      case K_LSOFT:
        menuTab = 0;
        tradeStep = -1;
        confirmAbandon = 0;
        setState(GAME_MENU);
        return;
      case K_0:
        tutorialAction(3);
        mapScrollX = mapScrollY = 0;
        setState(MINIMAP);
        return;
      case K_9:
        // A full power gauge is spent before a charge; a partly filled gauge always costs a
        // charge.
        if (specialLevel > 0 && (power == 100 || specialCharges > 0)) {
          if (power == 100) {
            power = 0;
          } else {
            specialCharges--;
          } 
          tutorialAction(6);
          flashTimer = 0;
          setState(ULTIMATE);
          return;
        } 
        break;
      case K_7:
        // The special shot needs the hero idle and 20 power, or buff row 3, which makes it free;
        // it flies 12 pixels a frame in the facing direction (facing 0 is rightward).
        if (player.timer == 0 && (power >= 20 || pickupFlags[3] > 0)) {
          if (pickupFlags[3] == 0)
            power -= 20; 
          SpriteEffect shot = new SpriteEffect(GameData.ANIM_PROJECTILE, player.x, player.y - 10, player.animation.facing, true);
          shot.speedX = (player.animation.facing == 0) ? 12 : -12;
          projectiles.addElement(shot);
          player.setAction(Unit.ATTACK);
          player.timer = 4;
          tutorialAction(4);
        } 
        break;
      case K_FIRE:
        // Near a talkable marker, fire talks instead of attacking.
        if (selectedMarker >= 0) {
          talkTo(markers[selectedMarker][0]);
          return;
        } 
        attack();
        break;
    } 
    moveHero();
    updateUnits();
    updateEffects();
    // The combo ends 30 frames after the last hit.
    if (comboTimer > 0 && --comboTimer == 0)
      comboCount = comboLevel = 0; 
    if (shakeTimer > 0)
      shakeTimer--; 
    for (int i = 0; i < obstacles.length; i++) {
      Obstacle item = obstacles[i];
      if (item.active) {
        item.update();
        // A drop is picked up within 24 pixels on both axes, and its name floats 50 pixels above
        // it.
        if (abs(item.x - player.x) < 24 && abs(item.y - player.y) < 24) {
          item.active = false;
          itemCounts[item.item]++;
          addFloat("获得" + GameData.itemNames[item.item], item.x + cameraX, item.y + cameraY - 50);
          tutorialAction(5);
        } 
      } 
    } 
    for (int i = 0; i < hudSprites.length; i++)
      hudSprites[i].update(); 
    checkTask();
    // Set to 80 frames by checkTask when the goal is met, so the hero returns to the hub on their
    // own.
    if (returnTimer > 0 && --returnTimer == 0) {
      startMap(0, 100, 180);
      return;
    } 
    if (player.hp <= 0) {
      blackoutTimer = 30;
      setState(WORLD_WAIT);
      return;
    } 
    // A level-up is shown after the frame's world step has finished.
    if (pendingLevelUp) {
      setState(LEVEL_UP);
      pendingLevelUp = false;
      return;
    } 
    updateTutorial();
  }
  
  private void moveHero() {
    // While an attack or hurt timer runs, the hero cannot move; stand resumes when it reaches 0.
    if (player.timer > 0) {
      if (--player.timer == 0)
        player.setAction(Unit.STAND); 
      return;
    } 
    // Vertical speed is half the horizontal speed, truncated: speed 5 moves 2 pixels up or down.
    int dx = ((held[K_RIGHT] ? 1 : 0) - (held[K_LEFT] ? 1 : 0)) * speed;
    int dy = ((held[K_DOWN] ? 1 : 0) - (held[K_UP] ? 1 : 0)) * speed / 2;
    if (dx != 0)
      player.animation.facing = (dx > 0) ? 0 : 1; 
    int[] box = GameData.mapBounds[mapIndex];
    // The walkable box keeps the hero 20 pixels from the map edges: 20 to 940 on a 960-wide map,
    // and 130 to 230 in y.
    player.x = Math.max(box[0], Math.min(box[2], player.x + dx));
    player.y = Math.max(box[1], Math.min(box[3], player.y + dy));
    player.setAction((dx != 0 || dy != 0) ? Unit.WALK : Unit.STAND);
    followCamera();
    selectedMarker = -1;
    // Only markers with a role below 5 can be talked to, within 40 by 30 pixels; the last match
    // wins.
    for (int i = 0; i < markers.length; i++)
      if (markers[i][0] < 5 && abs(markers[i][1] - player.x) < 40 && abs(markers[i][2] - player.y) < 30)
        selectedMarker = i;  
    if (showExits) {
      short[][] exits = GameData.exits[mapIndex];
      // An exit triggers only while the hero walks toward its side (side 0 needs rightward
      // movement, any other side leftward). On map 1, walking right inside x 920 to 940 and y 130
      // to 230 arrives on map 2 at (60, 180).
      for (int i = 0; i < exits.length; i++)
        if (player.x >= exits[i][1] && player.x <= exits[i][3] && player.y >= exits[i][2] && 
          player.y <= exits[i][4] && dx != 0 && (dx > 0) == (exits[i][8] == 0)) {
          startMap(exits[i][0], exits[i][5], exits[i][6]);
          return;
        }  
    } 
  }
  
  private void attack() {
    // A new swing waits for the previous action's timer.
    if (player.timer > 0)
      return; 
    player.setAction(Unit.ATTACK);
    player.timer = 3;
    int dir = (player.animation.facing == 0) ? 1 : -1;
    for (int i = 0; i < units.length; i++) {
      Unit unit = units[i];
      int reach = (unit.x - player.x) * dir;
      // Reach is 0 to 60 pixels in the facing direction and under 24 vertically; every unit in
      // range is hit, each with its own critical roll, and a critical doubles the attack before
      // defense.
      if (unit.hp > 0 && unit.animation != null && reach >= 0 && reach <= 60 && abs(unit.y - player.y) < 24) {
        boolean critical = random.nextInt(100) < this.critical;
        hitUnit(i, critical ? (player.attack * 2) : player.attack, critical);
      } 
    } 
  }
  
  /** Damage is the attack less the target's defense, at least 1. */
  private static int damage(int attack, int defense) {
    // Attack 20 against defense 8 gives 12; any attack within 1 of the defense or below it gives
    // 1.
    return (attack - defense > 1) ? (attack - defense) : 1;
  }
  
  private void hitUnit(int index, int attack, boolean critical) {
    Unit unit = units[index];
    int value = damage(attack, unit.defense);
    // The number starts 60 pixels above the unit at screen position and lives damageCount frames.
    addRow(damageNumbers, damageCount, value, unit.x + cameraX, unit.y + cameraY - 60, critical ? 1 : 0);
    effects.addElement(new SpriteEffect(GameData.ANIM_HIT, unit.x, unit.y, 0, false));
    comboCount++;
    comboTimer = 30;
    // Every fifth hit raises the combo level; each hit adds 5 power up to 100.
    comboLevel = comboCount / 5;
    if (power < 100)
      power = Math.min(100, power + 5); 
    if (critical)
      shakeTimer = 4; 
    // Units with negative kind still give combo and power but never lose hp; hitting them is
    // tutorial action 1.
    if (unit.kind < 0) {
      tutorialAction(1);
      return;
    } 
    selectedUnit = index;
    unit.hp -= value;
    // Hurt changes the action, so an enemy hit before its attack timer reaches 6 loses the strike,
    // since updateUnits deals damage only while the action is ATTACK.
    unit.setAction(Unit.HURT);
    unit.timer = Math.max(unit.timer, 4);
    if (unit.hp <= 0)
      killUnit(unit); 
  }
  
  private void killUnit(Unit unit) {
    int[] kind = GameData.enemyKinds[unit.kind];
    unit.hp = 0;
    unit.visible = false;
    // With no animation, the dead unit is skipped by every loop that moves, draws or hits units.
    unit.animation = null;
    selectedUnit = -1;
    if (mapIndex == taskMapIndex)
      killCounts[unit.kind]++; 
    // The experience buff adds 50 percent: kind 0 gives 20, or 30 with the buff.
    gainExp(kind[6] * (100 + pickupFlags[2] * buffData[buffStride * 2 + 5]) / 100);
    money = Math.min(MONEY_CAP, money + kind[7]);
    // A drop takes the first inactive pickup; with all eight in use, nothing drops.
    if (random.nextInt(100) < kind[9])
      for (int i = 0; i < obstacles.length; i++)
        if (!obstacles[i].active) {
          obstacles[i].item = kind[8];
          obstacles[i].x = unit.x;
          obstacles[i].y = unit.y;
          obstacles[i].active = true;
          break;
        }   
    if (enemiesLeft() == 0)
      showExits = true; 
  }
  
  /**
   * The popup shows the gain for 20 frames; one gain can cross several levels, up to stored level
   * 98.
   */
  private void gainExp(int value) {
    popupKind = 0;
    popupValue = value;
    popupTimer = 20;
    int h = heroIndex;
    experience[h] += value;
    // Example: 90 of 100 plus 150 gives 240, one level up leaves 140 of 150 and the loop stops.
    // oldStats is taken only at the first level of a chain not yet shown.
    while (experience[h] >= maxExperience && heroLevels[h] < 98) {
      if (!pendingLevelUp)
        oldStats = statRow(); 
      experience[h] -= maxExperience;
      heroLevels[h]++;
      applyHero();
      player.hp = player.maxHp;
      newStats = statRow();
      pendingLevelUp = true;
    } 
  }
  
  private void updateUnits() {
    player.update();
    int alive = 0;
    for (int i = 0; i < units.length; i++) {
      Unit unit = units[i];
      if (unit.animation == null)
        continue; 
      unit.update();
      // The status icon marks the scarecrow during lesson 1 and the task's target kind while the
      // task runs; -1 hides it.
      unit.status.icons[0] = (byte)((unit.kind < 0) ? ((tutorialStep == 1) ? 2 : -1) : 
        ((taskState == 1 && unit.kind == killTargetIndex) ? 1 : -1));
      if (unit.kind < 0)
        continue; 
      alive++;
      if (unit.timer > 0) {
        unit.timer--;
        // An enemy attack lasts 12 frames and lands when the timer reaches 6, if the action is
        // still ATTACK and the hero is within 50 by 20 pixels.
        if (unit.timer == 6 && unit.isAction(Unit.ATTACK) && abs(unit.x - player.x) < 50 && abs(unit.y - player.y) < 20) {
          player.hp -= damage(unit.attack, player.defense);
          if (player.hp < 0)
            player.hp = 0; 
          effects.addElement(new SpriteEffect(GameData.ANIM_HIT, player.x, player.y, 0, false));
        } 
        continue;
      } 
      int dx = player.x - unit.x;
      int dy = player.y - unit.y;
      unit.animation.facing = (dx >= 0) ? 0 : 1;
      // Enemies close in on each axis separately at their kind's speed until within 40 pixels
      // horizontally and 8 vertically, then start an attack.
      if (abs(dx) > 40 || abs(dy) > 8) {
        int step = GameData.enemyKinds[unit.kind][10];
        unit.x += (abs(dx) > 40) ? ((dx > 0) ? step : -step) : 0;
        unit.y += (abs(dy) > 8) ? ((dy > 0) ? step : -step) : 0;
        unit.setAction(Unit.WALK);
      } else {
        unit.setAction(Unit.ATTACK);
        unit.timer = 12;
      } 
    } 
    heavyLoad = (alive > 3) ? 1 : 0;
  }
  
  private void updateEffects() {
    // Backwards, so removing an element does not skip the next one.
    for (int i = effects.size() - 1; i >= 0; i--) {
      SpriteEffect effect = (SpriteEffect)effects.elementAt(i);
      effect.update();
      if (effect.dead)
        effects.removeElementAt(i); 
    } 
    for (int i = projectiles.size() - 1; i >= 0; i--) {
      SpriteEffect shot = (SpriteEffect)projectiles.elementAt(i);
      shot.update();
      boolean hit = false;
      // A shot hits the first living unit within 20 pixels of it and 24 of its y minus 10, for
      // twice the attack without a critical; it is removed on a hit or on leaving the map width.
      for (int j = 0; j < units.length && !hit; j++) {
        if (units[j].hp > 0 && units[j].animation != null && abs(units[j].x - shot.x) < 20 && 
          abs(units[j].y - 10 - shot.y) < 24) {
          hitUnit(j, player.attack * 2, false);
          hit = true;
        } 
      } 
      if (hit || shot.x < 0 || shot.x > GameData.mapWidths[mapIndex])
        projectiles.removeElementAt(i); 
    } 
    // Each frame, a used row loses one frame of life and rises one pixel.
    for (int i = 0; i < 75; i += 5) {
      if (damageNumbers[i] >= 0) {
        damageNumbers[i]--;
        damageNumbers[i + 3]--;
      } 
      if (floatTexts[i] >= 0) {
        floatTexts[i]--;
        floatTexts[i + 3]--;
      } 
    } 
  }
  
  /**
   * Takes the first free row; with all 15 in use, the entry is dropped.
   */
  private void addRow(int[] rows, int life, int value, int x, int y, int last) {
    for (int i = 0; i < 75; i += 5)
      if (rows[i] < 0) {
        rows[i] = life;
        rows[i + 1] = value;
        rows[i + 2] = x;
        rows[i + 3] = y;
        rows[i + 4] = last;
        return;
      }  
  }
  
  private void addFloat(String s, int x, int y) {
    // Stores the string at the same row addRow will pick, as both scan floatTexts for the first
    // free row; the string has to be placed first, because addRow marks the row used.
    for (int i = 0; i < 75; i += 5)
      if (floatTexts[i] < 0) {
        floatStrings[i] = s;
        break;
      }  
    addRow(floatTexts, floatTextCount, 0, x, y, 0xFFFF00);
  }
  
  private void talkTo(int role) {
    switch (role) {
      case 0:
        // The task giver takes a finished task first, and otherwise opens the task list.
        if (taskState == 2) {
          setState(REWARD);
        } else {
          openTasks();
        } 
        break;
      case 1:
        setState(WEAPON_SHOP);
        break;
      case 2:
        potionCursor = 0;
        setState(POTION_SHOP);
        break;
      case 3:
        buffCursor = 0;
        setState(BUFF_SHOP);
        break;
      case 4:
        setState(MASTER);
        break;
    } 
  }
  
  private void updatePauseMenu(int key) {
    // Confirming goes straight to MENU; nothing on this path calls saveProgress.
    if (confirmReturn > 0) {
      if (key == K_LSOFT)
        setState(MENU); 
      if (key == K_RSOFT)
        confirmReturn = 0; 
      return;
    } 
    menuSelection = moveCursor(menuSelection, key, 5);
    // Five entries in a window of four: selecting entry 4 scrolls to 1.
    if (menuSelection < menuScroll)
      menuScroll = menuSelection; 
    if (menuSelection >= menuScroll + menuVisibleCount)
      menuScroll = menuSelection - menuVisibleCount + 1; 
    if (key == K_RSOFT)
      setState(WORLD); 
    if (key != K_FIRE && key != K_LSOFT)
      return; 
    switch (menuSelection) {
      case 0:
        setState(WORLD);
        break;
      case 1:
        volumeReturn = PAUSE_MENU;
        setState(VOLUME);
        break;
      case 2:
        helpActor = new Unit(GameData.heroAnims[heroIndex], 120, 140);
        helpActor.animation.setAnim(GameData.heroAnims[heroIndex] + Unit.ATTACK);
        setState(HELP_TEXT);
        break;
      case 3:
        confirmReturn = 1;
        break;
      case 4:
        // Only leaves for the hub when the hero is not already there.
        if (mapIndex != 0)
          startMap(0, 100, 180); 
        break;
    } 
  }
  
  private void updateGameMenu(int key) {
    if (popupTimer > 0)
      popupTimer--; 
    if (confirmAbandon > 0) {
      // Abandoning clears the task and the bought buffs, then saves.
      if (key == K_LSOFT) {
        endTask();
        saveProgress();
      } 
      if (key == K_LSOFT || key == K_RSOFT)
        confirmAbandon = 0; 
      return;
    } 
    if (tradeStep >= 0) {
      updateTrade(key);
      return;
    } 
    // Four tabs that wrap: 1 collection, 2 bag, 3 task.
    if (key == K_LEFT)
      menuTab = (byte)((menuTab + 3) % 4); 
    if (key == K_RIGHT)
      menuTab = (byte)((menuTab + 1) % 4); 
    if (key == K_RSOFT)
      setState(WORLD); 
    if (menuTab == 1)
      collectionIndex = moveCursor(collectionIndex, key, 3); 
    if (menuTab == 2) {
      selectedItem = moveCursor(selectedItem, key, ITEM_TOTAL);
      if (selectedItem < itemScroll)
        itemScroll = selectedItem; 
      if (selectedItem >= itemScroll + itemVisibleCount)
        itemScroll = selectedItem - itemVisibleCount + 1; 
      // Fire uses items 0 to 3: all but item 2 heal their percent of maxHp (item 0 adds 60 on a
      // 200 maxHp), and items 2 and 3 fill power.
      if (key == K_FIRE && selectedItem < 4 && itemCounts[selectedItem] > 0) {
        itemCounts[selectedItem]--;
        if (selectedItem != 2)
          player.hp = Math.min(player.maxHp, player.hp + player.maxHp * potionData[potionStride * selectedItem + 4] / 100); 
        if (selectedItem >= 2)
          power = 100; 
      } 
      // Trading is blocked while a finished task waits to be handed in.
      if (key == K_LSOFT && taskState != 2) {
        tradeStep = tradeMode = 0;
        tradeAmount = 1;
        itemPrice = GameData.itemPrices[selectedItem];
      } 
    } 
    // Only a task in progress can be abandoned.
    if (menuTab == 3 && key == K_LSOFT && taskState == 1)
      confirmAbandon = 1; 
  }
  
  private void updateTrade(int key) {
    // Right soft steps back; from step 0 it leaves trading.
    if (key == K_RSOFT) {
      tradeStep--;
      return;
    } 
    if (tradeStep == 0) {
      tradeMode = moveCursor(tradeMode, key, 2);
      if (key == K_FIRE)
        tradeStep = 1; 
    } else if (tradeStep == 1) {
      // Selling is limited to the items held, buying to 99 per trade; at a price of 5, selling 3
      // gives 15 and buying 3 costs 30.
      int max = (tradeMode == 0) ? itemCounts[selectedItem] : 99;
      if (key == K_LEFT && tradeAmount > 1)
        tradeAmount--; 
      if (key == K_RIGHT && tradeAmount < max)
        tradeAmount++; 
      if (key == K_FIRE) {
        int total = tradeAmount * itemPrice;
        if (tradeMode == 0 && tradeAmount <= itemCounts[selectedItem]) {
          // A sale past MONEY_CAP is refused with popup kind 1, and the trade stays open.
          if (money + total > MONEY_CAP) {
            popupKind = 1;
            popupTimer = 20;
            return;
          } 
          itemCounts[selectedItem] -= tradeAmount;
          money += total;
          tradeStep = 2;
          saveProgress();
        } else if (tradeMode == 1 && money >= total * 2) {
          itemCounts[selectedItem] += tradeAmount;
          money -= total * 2;
          tradeStep = 2;
          saveProgress();
        } 
      } 
    } else if (key == K_FIRE) {
      tradeStep = -1;
    } 
  }
  
  // --- tasks
  
  private void openTasks() {
    taskView = 0;
    tradeStep = -1;
    taskGiver = 0;
    for (int i = 0; i < GameData.TASKS_PER_CHAPTER; i++) {
      taskNames[i] = GameData.taskNames[chapter * GameData.TASKS_PER_CHAPTER + i];
      // 1 means available, 2 done and 0 locked; in a completed chapter every task is available
      // again, and for a chapter at taskProgress 1, task 0 shows done and task 1 available.
      taskStates[i] = (chapterStates[chapter] == 1 || i == taskProgress) ? 1 : ((i < taskProgress) ? 2 : 0);
    } 
    selectedTask = taskScroll = 0;
    setState(TASKS);
  }
  
  private void updateTasks(int key) {
    // After accepting, left soft opens the hero picker and right soft returns to the world.
    if (tradeStep == 3) {
      if (key == K_LSOFT) {
        tradeStep = -1;
        openHeroes(0, heroIndex);
      } else if (key == K_RSOFT) {
        tradeStep = -1;
        setState(WORLD);
      } 
    } else if (taskView == 0) {
      selectedTask = moveCursor(selectedTask, key, GameData.TASKS_PER_CHAPTER);
      if (selectedTask < taskScroll)
        taskScroll = selectedTask; 
      if (selectedTask >= taskScroll + taskVisibleCount)
        taskScroll = selectedTask - taskVisibleCount + 1; 
      if ((key == K_FIRE || key == K_LSOFT) && taskStates[selectedTask] == 1)
        taskView = 1; 
      if (key == K_RSOFT)
        setState(WORLD); 
    } else if ((key == K_FIRE || key == K_LSOFT) && taskState < 0) {
      // Tasks are stored chapter by chapter, so chapter 3 task 1 is index 7.
      dialogTask = chapter * GameData.TASKS_PER_CHAPTER + selectedTask;
      dialogGroup = GameData.tasks[dialogTask][7];
      dialogLine = 0;
      leftSpeaker = taskGiver;
      leftPortrait = GameData.portraits[taskGiver];
      rightSpeaker = heroNames[heroIndex];
      rightPortrait = GameData.portraits[rightSpeaker];
      setState(DIALOG);
    } else if (key == K_RSOFT) {
      taskView = 0;
    } 
  }
  
  /** Makes task t the active one: its texts, rewards and goal. */
  private void fillTask(int t) {
    // Example, task 3: map 3, kill two of kind 1, 100 money, 120 experience, reward item 21.
    // Writes the shared GameData.taskTexts.
    int[] task = GameData.tasks[t];
    activeTask = t;
    // Drops the two-character order prefix of the task name.
    GameData.taskTexts[0] = GameData.taskNames[t].substring(2);
    GameData.taskTexts[1] = GameData.names[taskGiver];
    GameData.taskTexts[2] = GameData.taskBriefs[t];
    GameData.taskTexts[3] = GameData.taskBriefs[t];
    // The goal prefix, the target kind's name, is set only for kill-a-kind tasks.
    GameData.taskTexts[4] = (task[1] == 0) ? (GameData.names[GameData.enemyKinds[task[2]][5]] + ":") : "";
    taskRewards = new int[] { 0, 0, task[5], task[4] };
    rewardItem = task[6];
    taskMapIndex = task[0];
    taskMarker = (task[1] == 2) ? task[2] : -1;
    killTargetIndex = (task[1] == 0) ? task[2] : -1;
    killTargetCount = task[3];
    killAll = (task[1] == 1) ? 1 : 0;
  }
  
  private void acceptTask(int t) {
    fillTask(t);
    taskState = 1;
    // Kills made before accepting do not count.
    killCounts = new int[4];
    tutorialAction(2);
  }
  
  private void checkTask() {
    // Progress is checked only on the task's map.
    if (taskState != 1 || mapIndex != taskMapIndex)
      return; 
    boolean done;
    if (killAll > 0) {
      // A kill-all task is done once the exits open, since the last kill opens them.
      done = showExits;
    } else if (killTargetIndex >= 0) {
      done = killCounts[killTargetIndex] >= killTargetCount;
    } else {
      done = abs(markers[taskMarker][1] - player.x) < 40 && abs(markers[taskMarker][2] - player.y) < 30;
    } 
    if (done) {
      taskState = 2;
      returnTimer = 16 * 5;
    } 
  }
  
  /**
   * Clearing pickupFlags and recomputing stats ends the buffs with the task.
   */
  private void endTask() {
    activeTask = taskState = taskMapIndex = taskMarker = killTargetIndex = -1;
    killAll = 0;
    pickupFlags = new int[4];
    applyHero();
  }
  
  private void handInTask() {
    int t = activeTask;
    money = Math.min(MONEY_CAP, money + taskRewards[3]);
    // Experience is given before anything else, so a level-up may already be pending when the
    // chain starts.
    gainExp(taskRewards[2]);
    // Items 21 and 23 are tokens: (21 - 21) / 2 = 0 and (23 - 21) / 2 = 1 pick the token kind.
    if (rewardItem == 21 || rewardItem == 23) {
      rewardHero = (byte)((rewardItem - 21) / 2);
      collectedCounts[rewardHero * 2]++;
      pendingToken = rewardHero;
    } else if (rewardItem >= 0) {
      itemCounts[rewardItem]++;
    } 
    // The story advances only when the handed-in task is the chapter's next one in an unfinished
    // chapter; the second such task completes the chapter, opens the next one and unlocks another
    // potion.
    if (chapterStates[chapter] != 1 && t % GameData.TASKS_PER_CHAPTER == taskProgress && 
      ++taskProgress == GameData.TASKS_PER_CHAPTER) {
      chapterStates[chapter] = 1;
      taskProgress = 0;
      if (potionUnlocked < 4)
        potionUnlocked++; 
      if (chapter < 9) {
        chapterStates[chapter + 1] = 0;
        currentStage = chapter + 1;
      } 
      pendingChapterEnd = true;
    } 
    endTask();
    // The tutorial is finished by the first hand-in after the last lesson.
    if (tutorialStep == 7)
      tutorialDone = true; 
    saveProgress();
    nextAfterReward();
  }
  
  /** What follows a reward or a level up: the level up, the token, the chapter end, the world. */
  private void nextAfterReward() {
    // Shows one pending result per call; LEVEL_UP and EVENT call back here on fire, so the order
    // is level up, token, chapter end and then the world.
    if (pendingLevelUp) {
      pendingLevelUp = false;
      setState(LEVEL_UP);
    } else if (pendingToken >= 0) {
      pendingToken = -1;
      rewardPage = 0;
      setState(EVENT);
    } else if (pendingChapterEnd) {
      pendingChapterEnd = false;
      chapterEndTimer = 50;
      setState(WORLD_WAIT);
    } else {
      setState(WORLD);
    } 
  }
  
  private void openChapters() {
    chapter = currentStage;
    revealTimer = 0;
    setState(CHAPTERS);
  }
  
  private void updateChapters(int key) {
    revealTimer++;
    int step = (key == K_UP) ? -1 : ((key == K_DOWN) ? 1 : 0);
    // Only chapters with state 0 or more can be selected.
    if (step != 0 && chapter + step >= 0 && chapter + step < 10 && chapterStates[chapter + step] >= 0) {
      chapter += step;
      revealTimer = 0;
    } 
    if (key == K_FIRE || key == K_LSOFT) {
      // A replay clears newGame, so the cutscene ends on the hub map instead of the hero picker.
      newGame = false;
      startStory(chapter);
    } 
    if (key == K_RSOFT)
      setState(MENU); 
  }
  
  // --- the tutorial
  
  private void tutorialAction(int step) {
    // Marks an action only when it is the one the current lesson asks for.
    if (!tutorialDone && tutorialStep == step)
      tutorialSeen[step] = 1; 
  }
  
  private void teach(int step) {
    tutorialStep = step;
    setState(TEACH);
  }
  
  private void updateTutorial() {
    // Lessons 1 to 3 move to the next lesson as soon as their action is done; lesson 4 passes
    // quietly to 5; lesson 5 is shown once power is full, and lesson 6 once the task goal is met.
    if (tutorialDone || tutorialSeen[tutorialStep] == 0)
      return; 
    switch (tutorialStep) {
      case 1:
      case 2:
      case 3:
        teach(tutorialStep + 1);
        break;
      case 4:
        tutorialStep = 5;
        break;
      case 5:
        if (power == 100)
          teach(5); 
        break;
      case 6:
        if (taskState == 2)
          teach(6); 
        break;
    } 
  }
  
  private void updateTeach(int key) {
    // At the offer, left soft starts lesson 1 and stays on this screen; right soft skips the
    // tutorial and removes the scarecrow from the last unit slot.
    if (tutorialStep == 0) {
      if (key == K_LSOFT) {
        tutorialStep = 1;
      } else if (key == K_RSOFT) {
        tutorialDone = true;
        units[units.length - 1].visible = false;
        units[units.length - 1].animation = null;
        setState(WORLD);
      } 
    } else if (key == K_FIRE) {
      // Confirming lesson 5 or 6 moves on to the next step; earlier lessons wait for their action
      // in the world.
      if (tutorialStep == 5 || tutorialStep == 6)
        tutorialStep++; 
      setState(WORLD);
    } 
  }
}
