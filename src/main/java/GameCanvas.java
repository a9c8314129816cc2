/*
 * Draws every screen of the game on a MIDP Canvas and runs the frame loop that drives a
 * GameEngine. The constructor builds the engine at 320×240, copies its screen size back, and
 * starts a thread whose run loop calls engine.update, repaints synchronously, then sleeps out the
 * rest of a 70 or 150 ms frame. paint stores the Graphics in a field and calls engine.render, and
 * the draw methods here all draw through that field. Key events are mapped to engine key indices.
 * Image sets are loaded from packed resource files into images and imageRegions, which the sprite,
 * number and panel helpers read.
 */
import app.game.core.GameEngine;
import app.game.core.GameData;
import app.game.core.SpriteEffect;
import app.game.core.Unit;
import app.game.core.GameScreen;
import app.game.core.Obstacle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameScreen, Runnable {
  /**
   * Holds the game state; created in the constructor with this canvas as its screen, and read
   * directly by the draw methods below.
   */
  GameEngine engine;
  GameMIDlet midlet;
  
  /**
   * Frame budget in milliseconds. run() resets it to 70 at the start of each frame and raises it
   * to 150 while engine.heavyLoad is positive, so the 150 set in the constructor is only a
   * starting value.
   */
  public int frameDelay;
  
  public int width;
  
  public int height;
  
  public int centerX;
  
  public int centerY;
  
  /**
   * Negative platform key codes; mapKeyCode uses the same values as literal case labels rather
   * than reading these fields.
   */
  final int keySoftLeft;
  
  final int keySoftRight;
  
  final int keyBack;
  
  final int keyFire;
  
  final int keyLeft;
  
  final int keyRight;
  
  final int keyDown;
  
  final int keyUp;
  
  Graphics graphics;
  
  Font font;
  
  /**
   * Indexed by image set id 0..48. A set holds either one sheet image whose frames are cut out by
   * imageRegions[set], or several whole images addressed by index; loadImageSet decides which, and
   * drawAnimFrames tells the two apart by the array length.
   */
  Image[][] images;
  
  final byte ID_0;
  
  final byte ID_1;
  
  final byte ID_2;
  
  final byte ID_3;
  
  final byte ID_4;
  
  final byte ID_5;
  
  final byte ID_6;
  
  final byte ID_7;
  
  final byte ID_8;
  
  final byte ID_9;
  
  final byte ID_12;
  
  final byte ID_13;
  
  final byte ID_14;
  
  final byte ID_15;
  
  final byte ID_16;
  
  final byte ID_17;
  
  final byte ID_18;
  
  final byte ID_20;
  
  final byte ID_21;
  
  final byte ID_22;
  
  final byte ID_23;
  
  final byte ID_25;
  
  final byte ID_26;
  
  final byte ID_27;
  
  final byte ID_28;
  
  final byte ID_29;
  
  final byte ID_30;
  
  final byte ID_31;
  
  final byte ID_32;
  
  final byte ID_33;
  
  final byte ID_34;
  
  final byte ID_35;
  
  final byte ID_36;
  
  final byte ID_37;
  
  final byte ID_39;
  
  final byte ID_42;
  
  final byte ID_43;
  
  final byte ID_44;
  
  final byte ID_45;
  
  final byte ID_46;
  
  final byte ID_47;
  
  final byte ID_48;
  
  final byte ID_49;
  
  /**
   * Handed to engine.imageSetIds; its length, 23, is the total step count that drawLoadProgress
   * divides by.
   */
  public int[] engineIds;
  
  /**
   * Anchor values are sums of the MIDP Graphics flags HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP
   * 16 and BOTTOM 32, so 20 is TOP|LEFT, 33 is BOTTOM|HCENTER and 3 is the center; the drawing
   * code passes these sums as literals.
   */
  private final int ANCHOR_TOP_LEFT;
  
  private final int ANCHOR_TOP_RIGHT;
  
  private final int ANCHOR_BOTTOM_LEFT;
  
  private final int ANCHOR_BOTTOM_RIGHT;
  
  private final int ANCHOR_BOTTOM_CENTER;
  
  private final int ANCHOR_TOP_CENTER;
  
  private final int ANCHOR_CENTER;
  
  private final int ANCHOR_RIGHT_CENTER;
  
  private final int ANCHOR_LEFT_CENTER;
  
  /**
   * Row 0 draws a sprite as authored, row 1 mirrors it. Column 0 is XORed into each part's
   * transform (2 is the Sprite.TRANS_MIRROR value), and column 2 multiplies a part's x offset
   * before it is subtracted from the origin, so row 0 adds the offset and row 1 subtracts it.
   */
  private short[][] flipTable;
  
  /**
   * Identity map from a part's stored transform code to the Sprite transform passed to drawRegion.
   */
  int[] transforms;
  
  /**
   * Anchor for each stored transform code, with the row chosen by the flipTable row; row 1 swaps
   * LEFT and RIGHT (20 with 24, 36 with 40) so a mirrored part hangs from the opposite edge.
   */
  private int[][] transformAnchors;
  
  /**
   * Set by stopGame; the run loop checks it once per frame, so the loop ends after the frame in
   * progress.
   */
  public boolean stopped;
  
  private int textColor;
  
  private int colorMain;
  
  private int colorMainAlt;
  
  private int colorSub;
  
  private int colorLight;
  
  private int colorGold;
  
  private int colorRed;
  
  byte[] offsetBytes;
  
  public Image backdropImage;
  
  /**
   * Width of backdropImage in pixels, or -1 after loadBackgroundImage finds no backdrop;
   * drawWorldMap tiles the backdrop only when this is positive.
   */
  public short backdropWidth;
  
  public int backdropColor;
  
  public Image background;
  
  public Image bannerImage;
  
  /**
   * For each sheet set, rows of {x, y, w, h} into images[set][0], filled by engine.loadRegions.
   * drawNumberString and getDigitAdvance also read column 2 as a digit's width.
   */
  public short[][][] imageRegions;
  
  Image yesImage;
  
  Image noImage;
  
  private int tintColor;
  
  /**
   * Bar colors read in pairs by drawProgressBarFrame at index and index + 1, the outer edge then
   * the inner fill, so an index may be at most 24.
   */
  private int[] palette;
  
  private int[][] pickupIcons;
  
  /**
   * Tutorial texts indexed by engine.tutorialStep in drawTeachScreen. Entry 0 is the yes/no
   * question; the others go through drawWrappedText, so they use '$' highlighting and '|' line
   * breaks.
   */
  private String[] dialogTexts;
  
  /**
   * Scratch state shared by drawSpriteList, drawSpriteAnimated and drawAnimFrames. Each resets
   * spriteIndex from its data before looping, so one call has to finish before another starts.
   */
  int spriteTransform;
  
  int spriteIndex;
  
  /**
   * Maps a unit's first status icon id 0..9 to a frame of set 48 in drawUnitMarker; for example
   * icon 2 draws frame 12.
   */
  public byte[] unitFrameMap;
  
  /**
   * Scratch values for drawTileRow: the tile record range, the current record offset, and the
   * tile's screen rectangle.
   */
  private int tileStart;
  
  private int tileEnd;
  
  private int tileIndex;
  
  private int tileX;
  
  private int tileRight;
  
  private int tileY;
  
  private int tileBottom;
  
  /**
   * Box color schemes chosen by a kind index 0..10. drawBorderBox uses all eight colors of a row
   * from the outside in; drawBox and drawRoundedFrame use the first six.
   */
  private int[][] colorTable;
  
  private final byte MODE_0;
  
  private final byte MODE_1;
  
  private final byte MODE_2;
  
  private final byte MODE_3;
  
  private final byte MODE_4;
  
  private final byte MODE_5;
  
  private final byte MODE_6;
  
  private final byte MODE_7;
  
  private final byte MODE_8;
  
  /**
   * Arrow bounce distances, stepped every 2 frames by frameCounter / 2 % 4, so an arrow moves 1,
   * 2, 3, 2 pixels over an 8-frame cycle.
   */
  private byte[] bounceOffsets;
  
  /**
   * Exit-arrow offsets, stepped every 4 frames in drawExitArrow, so the arrow moves 7, 3, 0 pixels
   * over a 12-frame cycle.
   */
  private byte[] shakeOffsets;
  
  /**
   * Set 34 frames cycled one per frame for the chapter marker in drawCharCard.
   */
  public byte[] charFrames;
  
  /**
   * Set 35 frame for each chapter, shown in drawCharCard once revealTimer reaches 6.
   */
  public byte[] chapterIcons;
  
  private final byte MODE_20;
  
  private final byte MODE_30;
  
  private final byte MODE_37;
  
  public byte[] iconIds;
  
  public Image zoneImage;
  
  public GameCanvas(GameMIDlet midlet) {
    frameDelay = 150;
    keySoftLeft = -6;
    keySoftRight = -7;
    keyBack = -10;
    keyFire = -5;
    keyLeft = -3;
    keyRight = -4;
    keyDown = -2;
    keyUp = -1;
    images = null;
    ID_0 = 0;
    ID_1 = 1;
    ID_2 = 2;
    ID_3 = 3;
    ID_4 = 4;
    ID_5 = 5;
    ID_6 = 6;
    ID_7 = 7;
    ID_8 = 8;
    ID_9 = 9;
    ID_12 = 12;
    ID_13 = 13;
    ID_14 = 14;
    ID_15 = 15;
    ID_16 = 16;
    ID_17 = 17;
    ID_18 = 18;
    ID_20 = 20;
    ID_21 = 21;
    ID_22 = 22;
    ID_23 = 23;
    ID_25 = 25;
    ID_26 = 26;
    ID_27 = 27;
    ID_28 = 28;
    ID_29 = 29;
    ID_30 = 30;
    ID_31 = 31;
    ID_32 = 32;
    ID_33 = 33;
    ID_34 = 34;
    ID_35 = 35;
    ID_36 = 36;
    ID_37 = 37;
    ID_39 = 39;
    ID_42 = 42;
    ID_43 = 43;
    ID_44 = 44;
    ID_45 = 45;
    ID_46 = 46;
    ID_47 = 47;
    ID_48 = 48;
    ID_49 = 49;
    engineIds = new int[] { 
        35, 43, 36, 7, 14, 42, 44, 33, 45, 18, 
        20, 22, 23, 26, 34, 25, 15, 16, 17, 21, 
        46, 47, 48 };
    ANCHOR_TOP_LEFT = 20;
    ANCHOR_TOP_RIGHT = 24;
    ANCHOR_BOTTOM_LEFT = 36;
    ANCHOR_BOTTOM_RIGHT = 40;
    ANCHOR_BOTTOM_CENTER = 33;
    ANCHOR_TOP_CENTER = 17;
    ANCHOR_CENTER = 3;
    ANCHOR_RIGHT_CENTER = 10;
    ANCHOR_LEFT_CENTER = 6;
    flipTable = new short[][] { { 0, 20, -1 }, { 2, 24, 1 } };
    transforms = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    transformAnchors = new int[][] { { 20, 36, 24, 40, 20, 36, 24, 40 }, { 24, 40, 20, 36, 24, 40, 20, 36 } };
    stopped = false;
    textColor = 0;
    colorMain = 13745819;
    colorMainAlt = 13745819;
    colorSub = 8947848;
    colorLight = 1189162;
    colorGold = 1580065;
    colorRed = 16711680;
    offsetBytes = new byte[] { -2, 2, 0, 0 };
    backdropImage = null;
    backdropWidth = 0;
    backdropColor = 0;
    background = null;
    bannerImage = null;
    imageRegions = new short[49][][];
    yesImage = null;
    noImage = null;
    tintColor = -1;
    palette = new int[] { 
        10485784, 11796489, 11993088, 14944007, 14686208, 15745024, 14690304, 16277504, 15224832, 16287744, 
        15230976, 16291840, 15759360, 16295936, 15769600, 16306176, 16304128, 16312320, 16308224, 16314368, 
        16308224, 16314368, 5288176, 61680, 2146304, 5830680 };
    pickupIcons = new int[][] { { 97, 167, 11 }, { 98, 194, 11 }, { 99, 176, 37 }, { 100, 218, 8 } };
    dialogTexts = new String[] { 
        "是否开启教学", "按5+5+5+5键攻击$草人$。", "找头顶有$卷轴$的李靖接受任务。", "按$0键$可查看小地图。", "按$7键$发动特殊攻击", "内力已满！|按$9键$发动必杀吧！", 
        "与头顶有$问号$的李靖交任务吧。" };
    spriteTransform = 0;
    spriteIndex = 0;
    unitFrameMap = new byte[] { 8, 5, 12, 6, 9, 0, 2, 7, 3, 4 };
    tileStart = 0;
    tileEnd = 0;
    tileIndex = 0;
    tileX = 0;
    tileY = 0;
    tileRight = 0;
    tileBottom = 0;
    colorTable = new int[][] { 
        { 
          149055, 3192437, 2071665, 14286564, 7926720, 11861209, 0, 16777215 }, 
        { 
          149055, 3192437, 2071665, 11861244, 974828, 5831163, 0, 16777215 }, 
        { 
          149055, 2336938, 490894, 5699048, 2077103, 3854018, 0, 16777215 }, 
        { 
          149055, 2336938, 490894, 11598072, 3854018, 4127710, 0, 16777215 }, 
        { 
          3942657, 9525763, 8080386, 16710567, 15124739, 16314368, 0, 16777215 }, 
        { 
          149055, 3192437, 2071665, 11861244, 573901, 7798014, 3206896, 5831163 }, 
        { 
          3942657, 9525763, 8080386, 16710567, 12690435, 16773731, 16309760, 16314368 }, 
        { 
          11034648, 12566437, 11513741, 16316624, 15395527, 16316624, 0, 16777215 }, 
        { 
          149055, 3192437, 2071665, 15268087, 10153196, 11598072, 0, 16777215 }, 
        { 
          10514194, 13475102, 11699729, 16433724, 14524198, 16433724, 14524198, 16433724 }, 
        { 
          6439687, 12690435, 11372812, 16316624, 16314368, 16316624, 16313600, 16316624 } };
    MODE_0 = 0;
    MODE_1 = 1;
    MODE_2 = 2;
    MODE_3 = 3;
    MODE_4 = 4;
    MODE_5 = 5;
    MODE_6 = 6;
    MODE_7 = 7;
    MODE_8 = 8;
    bounceOffsets = new byte[] { 1, 2, 3, 2 };
    shakeOffsets = new byte[] { 7, 3, 0 };
    charFrames = new byte[] { 0, 1, 2, 1 };
    chapterIcons = new byte[] { 4, 3, 8, 2, 5, 3, 2, 1, 6, 7 };
    MODE_20 = 20;
    MODE_30 = 30;
    MODE_37 = 37;
    iconIds = new byte[] { 0, 5, 11, 13, 16, 19, 22, 25, 28 };
    zoneImage = null;
    images = new Image[49][];
    setFullScreenMode(true);
    this.midlet = midlet;
    // The engine gets this canvas and a fixed 320×240 size; the canvas copies that size and center
    // back instead of using getWidth and getHeight.
    engine = new GameEngine(this, 320, 240);
    width = engine.screenWidth;
    height = engine.screenHeight;
    centerX = engine.screenCenterX;
    centerY = engine.screenCenterY;
    // Set before the game thread is started, so the list is in place for the first engine.update.
    engine.imageSetIds = engineIds;
    (new Thread(this)).start();
    try {
      // The menu background and the banner are loaded after the thread starts; a failure only
      // prints a message and leaves the image null.
      background = Image.createImage("/data/pic/b.png");
      bannerImage = Image.createImage("/data/pic/100.png");
    } catch (Exception e) {
      System.out.println("image create error ");
    } 
  }
  
  public void run() {
    try {
      // Each frame picks a 70 ms budget, or 150 ms while engine.heavyLoad is positive, then
      // updates, paints and sleeps out what is left. A 40 ms frame at a 70 ms budget sleeps 30 ms;
      // a frame longer than its budget does not sleep at all.
      while (!stopped) {
        frameDelay = 70;
        long startTime = System.currentTimeMillis();
        if (engine.heavyLoad > 0)
          frameDelay = 150; 
        engine.update();
        this.repaint();
        // serviceRepaints blocks until paint has run, so the measured frame time includes drawing
        // and the next update does not start until this frame is painted.
        serviceRepaints();
        long frameTime = System.currentTimeMillis() - startTime;
        if (frameTime < frameDelay)
          Thread.sleep((frameDelay - frameTime)); 
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
    // Reached when stopGame sets stopped or when any exception, an interrupted sleep included,
    // ends the loop.
    GameMIDlet.exitGame();
  }
  
  /**
   * Stores the Graphics for all helpers and resets clip and font on every paint.
   */
  public void paint(Graphics graphics) {
    this.graphics = graphics;
    this.graphics.setClip(0, 0, width, height);
    // The same small system font is used later by drawWrappedText and the title-centering code to
    // measure text.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.graphics.setFont(font);
    engine.render();
  }
  
  /**
   * Codes that mapKeyCode does not know reach the engine as -1.
   */
  public void keyPressed(int keyCode) {
    engine.onKeyPressed(mapKeyCode(keyCode));
  }
  
  public void keyReleased(int keyCode) {
    engine.onKeyReleased(mapKeyCode(keyCode));
  }
  
  /**
   * Turns platform key codes into the engine's logical key indices 0..16. Each case accepts a
   * negative soft or arrow code, a digit code (KEY_NUM0..KEY_NUM9) or both, plus one extra code;
   * the arrows and fire are also the digits 2, 4, 6, 8 and 5. Any unlisted code yields -1.
   */
  private int mapKeyCode(int keyCode) {
    int keyIndex = -1;
    switch (keyCode) {
      case -7:
        keyIndex = GameEngine.K_RSOFT;
        break;
      case -6:
        keyIndex = GameEngine.K_LSOFT;
        break;
      case -5:
      case KEY_NUM5:
      case 103:
        keyIndex = GameEngine.K_FIRE;
        break;
      case -4:
      case KEY_NUM6:
      case 104:
        keyIndex = GameEngine.K_RIGHT;
        break;
      case -3:
      case KEY_NUM4:
      case 102:
        keyIndex = GameEngine.K_LEFT;
        break;
      case -2:
      case KEY_NUM8:
      case 98:
        keyIndex = GameEngine.K_DOWN;
        break;
      case -1:
      case KEY_NUM2:
      case 116:
        keyIndex = GameEngine.K_UP;
        break;
      case KEY_NUM0:
      case 109:
        keyIndex = GameEngine.K_0;
        break;
      case KEY_NUM1:
      case 114:
        keyIndex = 10;
        break;
      case KEY_NUM7:
      case 118:
        keyIndex = GameEngine.K_7;
        break;
      case KEY_NUM9:
      case 110:
        keyIndex = GameEngine.K_9;
        break;
      case 106:
        keyIndex = 16;
        break;
      case 117:
        keyIndex = 15;
        break;
      case 121:
        keyIndex = 11;
        break;
    } 
    return keyIndex;
  }
  
  /**
   * Pauses when the app is hidden, except in engine states LOGO, LOAD, PAUSED and EXIT. The current
   * state is saved in resumeState first, so pauseGame() cannot overwrite it.
   */
  protected void hideNotify() {
    if (engine.state != GameEngine.LOGO && engine.state != GameEngine.LOAD && 
      engine.state != GameEngine.PAUSED && engine.state != GameEngine.EXIT) {
      engine.resumeState = engine.state;
      engine.pauseGame();
      engine.pauseAudio();
    } 
  }
  
  /**
   * Draws frame `frame` of sheet set `set` with a Sprite transform; the source rectangle comes
   * from imageRegions and the transform rotates or mirrors it before it is anchored at (dstX,
   * dstY).
   */
  protected void drawRegionFrame(int set, int frame, int dstX, int dstY, int anchor, int transform) {
    graphics.drawRegion(images[set][0], imageRegions[set][frame][0], imageRegions[set][frame][1], 
        imageRegions[set][frame][2], imageRegions[set][frame][3], transform, dstX, 
        dstY, anchor);
  }
  
  /**
   * For multi-image sets: draws the whole image at `index` of the set, transformed.
   */
  protected void drawRegionIndex(int set, int index, int dstX, int dstY, int anchor, int transform) {
    graphics.drawRegion(images[set][index], 0, 0, images[set][index].getWidth(), 
        images[set][index].getHeight(), transform, dstX, dstY, anchor);
  }
  
  /**
   * The main drawing primitive of this class: frame `frame` of sheet set `set`, untransformed.
   * images[set][0] and imageRegions[set] must have been loaded by loadImageSet.
   */
  public void drawRegionPlain(int set, int frame, int x, int y, int anchor) {
    graphics.drawRegion(images[set][0], imageRegions[set][frame][0], 
        imageRegions[set][frame][1], imageRegions[set][frame][2], 
        imageRegions[set][frame][3], 0, x, y, anchor);
  }
  
  protected void drawImageRegion(Image image, int x, int y, int anchor, int transform) {
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
  
  public void drawLoadingScreen() {
    // Can be called before the first paint; without a Graphics it draws nothing.
    if (graphics == null)
      return; 
    // Sets 0 and 27 are loaded on first use. Images 0, 1 and 3 of set 0 are drawn here and 3 and 4
    // later by drawSplashImage; set 27 is the sheet many panel and arrow helpers draw from.
    if (images[0] == null) {
      loadImageSet(0);
      loadImageSet(27);
    } 
    clearScreen();
    // Counters 0..34: on a flat fill, image 1 is revealed left to right by a clip that grows 8 px
    // a frame (80 px at counter 10), and image 0 joins after counter 15. Counters 35..49 show the
    // banner centered, 50..79 drop the banner and show image 3; from 80 on only the cleared screen
    // remains.
    if (engine.frameCounter < 35) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, width, height);
      graphics.setClip(101, 168, engine.frameCounter * 8, 20);
      graphics.drawImage(images[0][1], 101, 168, 20);
      graphics.setClip(0, 0, width, height);
      if (engine.frameCounter > 15)
        graphics.drawImage(images[0][0], 101, 68, 20); 
    } else if (engine.frameCounter < 50) {
      fillRectColor(0, 0, width, height, 16777215);
      graphics.drawImage(bannerImage, width >> 1, height >> 1, 3);
    } else if (engine.frameCounter < 80 && engine.frameCounter >= 50) {
      // The banner is only loaded in the constructor, so once this reference is dropped it is
      // never shown again.
      bannerImage = null;
      graphics.drawImage(images[0][3], width >> 1, height >> 1, 3);
    } 
  }
  
  public void drawLoadProgress() {
    int length = engineIds.length;
    if (graphics == null)
      return; 
    // loadStep counts loading steps; nothing is drawn once it is more than one past the 23 entries
    // of engineIds.
    int progress = engine.loadStep;
    if (progress - 1 > length)
      return; 
    clearScreen();
    int[] colors = { 11793870, 16317364, 9368060, 365718 };
    // The loading text changes color with each step, cycling through the four colors.
    drawWrappedText(engine.loadingText, 60, 60, width - 40 - 80, 100, 
        colors[progress % colors.length]);
    // Integer percentage of the 23 steps: step 5 shows 5 * 100 / 23 = 21.
    drawStringColor(new StringBuffer().append("数据载入中")
        .append(progress * 100 / length)
        .append("%")
        .toString(), centerX, height - 45, 
        17, 16777215);
    // The bar is 196 px wide at full and runs one step behind the text: step 5 fills
    // scaleProgress(4, 23, 196) = 34 px.
    fillRectColor(68, 159, scaleProgress(progress - 1, length, 196), 26, 
        16295936);
    drawRegionPlain(27, 33, centerX, height - 90, 17);
  }
  
  public void drawSoundPrompt() {
    clearScreen();
    // Images 0..2 of set 0 are only needed by drawLoadingScreen, so they are released once, on the
    // first frame of this prompt; entries 3 and 4 stay for drawSplashImage.
    if (images[0][0] != null) {
      images[0][0] = null;
      images[0][1] = null;
      images[0][2] = null;
      runGarbageCollection();
    } 
    drawBackground();
    graphics.setColor(16777215);
    graphics.drawString("是否开启声音?", centerX, centerY, 33);
    graphics.drawString("(关闭声音游戏更流畅)", centerX, centerY + 22, 33);
    drawOkCancelButtons("y", "n");
    drawStringColor("是", 44, height - 5, 33, textColor);
    drawStringColor("否", width - 44, height - 5, 33, textColor);
  }
  
  public void drawTitleScreen() {
    drawBackground();
    // The sprite group follows frameCounter up to 18, holds at group 18 for counters 19..21 and at
    // group 19 from 22 on. The full-screen flash fires at counters 18 and 21, the two frames
    // showing group 18 whose counter is not 19 or 20.
    int frame = engine.frameCounter;
    if (frame > 18 && frame < 22)
      frame = 18; 
    if (frame >= 22)
      frame = 19; 
    if (frame == 18 && engine.frameCounter != 19 && engine.frameCounter != 20)
      fillScreen(16777215); 
    drawSpriteGroup(frame, 0, 40, -40);
    // The title art, the outlined caption and the confirm prompt appear only after counter 22.
    if (engine.frameCounter > 22) {
      drawRegionPlain(36, 7, centerX, height - 123, 17);
      drawOutlinedString("（星河）", centerX + 80, centerY + 60, 17, 
          149055, 16777215);
      drawConfirmButtons(5, centerX, height - 20);
    } 
  }
  
  public void drawIntroScreen() {
    // The two button images are loaded on first display; an IOException is ignored.
    if (yesImage == null)
      try {
        yesImage = Image.createImage("/data/pic/yes.png");
        noImage = Image.createImage("/data/pic/no.png");
      } catch (IOException iOException) {} 
    drawBackground();
    drawSpriteGroup(19, 0, 40, -40);
    drawRegionPlain(36, 7, centerX, height - 123, 17);
    drawOutlinedString("（星河）", centerX + 80, centerY + 60, 17, 
        149055, 16777215);
    drawArrowLeft(centerX - 50, centerY + 130 - 40, 1);
    drawArrowRight(centerX + 50, centerY + 130 - 40, 1);
    // Label id lists, one per intro option, indexed by engine.introIndex (0..5) and drawn centered
    // from set 43; the same lists appear on the volume, contact and mission menus.
    int[][] idRanges = { { 79, 80, 81, 82 }, { 89, 90, 77, 78 }, 
        { 77, 78, 83, 84 }, { 85, 86 }, { 87, 88 }, { 91, 92 } };
    drawIntList(idRanges[engine.introIndex], centerX, 202, 17, 20);
    graphics.drawImage(yesImage, 2, height - 8, 36);
    graphics.drawImage(noImage, width - 2, height - 8, 40);
  }
  
  public void drawClearArchivePrompt() {
    drawBackground();
    graphics.setColor(textColor);
    graphics.drawString("重新开始，存档清空?", centerX, centerY, 33);
    drawOkCancelButtons("yes", "no");
  }
  
  public void drawVolumeMenu() {
    drawBackground();
    drawBorderBox(centerX - 50, 8, 100, 30, 5);
    int[] labelIds = { 77, 78, 83, 84 };
    drawIntList(labelIds, centerX, 12, 17, 20);
    int x = 87;
    // Ten level icons in a row from x 87: unselected ones use frames 50..59 and advance 14 px, the
    // current one uses frame 60 + i with 5 px before and 19 after, giving it a 24 px slot. At
    // volume 0 the large icon sits at 92 and the next one starts at 111.
    for (int i = 0; i < 10; i++) {
      if (i != engine.volume) {
        drawRegionPlain(26, 50 + i, x, 160, 3);
        x += 14;
      } else {
        x += 5;
        drawRegionPlain(26, 60 + i, x, 160, 3);
        x += 19;
      } 
    } 
    // Frame 90 and a second copy of the current-level icon form the readout; the arrows hide at
    // the ends of the 0..9 range.
    drawRegionPlain(26, 90, 152, 74, 20);
    drawRegionPlain(26, 60 + engine.volume, 188, 94, 3);
    drawStringColor("当前音量:", 148, 106, 40, textColor);
    if (engine.volume > 0)
      drawArrowLeft(81, 162, 1); 
    if (engine.volume < 9)
      drawArrowRight(230, 162, 1); 
    drawOkCancelButtons("", "cancel");
  }
  
  public void drawHelpPage() {
    byte[] offsets = new byte[] { 0, 7, 15, 25, 34, 41 };
    byte page = engine.helpPage;
    drawBackground();
    drawBorderBox(centerX - 70, 8, 140, 30, 5);
    drawArrowLeft(centerX - 75, 20, 1);
    drawArrowRight(centerX + 75, 20, 1);
    String title = new StringBuffer().append(engine.helpLines[offsets[page]]).append("(").append(
        engine.helpPage + 1).append("/").append(engine.helpPageCount).append(")").toString();
    drawStringColor(title, centerX, 12, 17, textColor);
    graphics.setColor(16777215);
    for (int i = 1; i < (offsets[page + 1] - offsets[page]); i++) {
      String line = engine.helpLines[offsets[page] + i];
      graphics.drawString(line, 42, 25 + i * 18, 20);
    } 
    drawOkCancelButtons("", "cancel");
  }
  
  public void drawContactScreen() {
    drawBackground();
    drawBorderBox(centerX - 30, 8, 60, 30, 5);
    drawIntList(new int[] { 87, 88 }, centerX, 12, 17, 20);
    String[] contactLines = { "GAMECO.EXAMPLE", "星河网络集团,欢迎光临", "000-00000000", 
        "service@mail.example", "内容提供:星河" };
    graphics.setColor(16777215);
    for (int i = 0; i < contactLines.length; i++) {
      String line = contactLines[i];
      graphics.drawString(line, 15, 70 + i * 25, Graphics.LEFT | Graphics.TOP);
    } 
    drawOkCancelButtons("", "cancel");
  }
  
  public void drawReturnPrompt() {
    drawBackground();
    if (engine.returning) {
      drawStringColor("正在返回...", centerX, centerY, 33, 
          textColor);
    } else if (images[43] == null) {
      drawOutlinedString("按5键返回", centerX, centerY, 17, 0, 16777215);
    } else {
      drawReturnButton(5, centerX, centerY);
    } 
  }
  
  public void drawMissionMenu() {
    drawBackground();
    int[][] icons = { 
        { 93, 94, 77, 78 }, { 77, 78, 83, 84 }, { 85, -1, 86 }, { 93, 94, 97, 118 }, { 93, 94, 95, 96 } };
    // menuVisibleCount rows starting at menuScroll; the row equal to menuSelection - menuScroll
    // gets the active tab. icons has five entries, so menuScroll + menuVisibleCount must not
    // exceed 5.
    for (int i = 0; i < engine.menuVisibleCount; i++) {
      int y = 45 + 40 * i;
      if (i == engine.menuSelection - engine.menuScroll) {
        drawTabActive(20, y, width - 40);
      } else {
        drawTabIdle(20, y, width - 40);
      } 
      drawIntList(icons[engine.menuScroll + i], centerX, 70 + 40 * i, 33, 20);
    } 
    drawOkCancelButtons("ok", "cancel");
    // A positive confirmReturn overlays a confirmation panel and draws yes/no buttons over the
    // ok/cancel ones.
    if (engine.confirmReturn > 0) {
      drawPanel(56, 66, 208, 106, 4);
      drawStringColor("返回将失去当前", centerX, 90, 
          17, textColor);
      drawStringColor("未保存进度。", centerX, 120, 
          17, textColor);
      drawOkCancelButtons("yes", "no");
    } 
    drawArrowUp(centerX, 45, 1);
    drawArrowDown(centerX, 198, 1);
  }
  
  public void drawUltimateScreen() {
    // For flashTimer 0..9 the background alternates between colorRed and a second fill by parity;
    // from 10 on it stays colorRed. The scene is drawn without tiles, with the boss bar lower than
    // on the world map (y 278).
    if (engine.flashTimer >= 10) {
      fillScreen(colorRed);
    } else {
      fillScreen((engine.flashTimer % 2 == 0) ? colorRed : 16777215);
    } 
    int cameraX = engine.cameraX;
    int cameraY = engine.cameraY;
    drawSpritesByFlag1(engine.spriteFlags, cameraX, cameraY);
    drawObstacles(engine.obstacles, cameraX, cameraY);
    drawUnitGroup(engine.player, engine.units, cameraX, cameraY);
    drawVectorSprites(engine.effects, cameraX, cameraY);
    drawVectorSprites(engine.projectiles, cameraX, cameraY);
    drawBossBar(12, 278, engine.units[0]);
    drawFlaggedSprites(engine.spriteFlags);
    drawStatRows(engine.damageNumbers, engine.damageCount, 75, 5);
  }
  
  public void drawStoryPanel() {
    drawBackground();
    drawPanel(40, 2, width - 80, 32, 1);
    drawOutlinedString(GameData.chapterNames[engine.chapter], centerX, 10, 17, 5443076, 
        14944007);
    // The chapter name is drawn centered first, then its first three characters are redrawn
    // left-anchored at the centered string's left edge in other colors, so they cover the same
    // glyphs.
    int x = centerX - font.stringWidth(GameData.chapterNames[engine.chapter]) / 2;
    drawOutlinedString(GameData.chapterNames[engine.chapter].substring(0, 3), x, 10, 
        20, 149055, 16777215);
    // Typewriter effect: one more character every two frames. The next button shows while text is
    // still appearing, the confirm buttons once it is complete.
    int half = engine.frameCounter / 2;
    if (half < engine.storyText.length()) {
      if (half > 0)
        drawWrappedText(engine.storyText.substring(0, half), 10, 50, 
            width - 20, height, 16777215); 
      drawNextButton(0, centerX, height - 5);
    } else {
      drawWrappedText(engine.storyText, 10, 50, width - 20, height, 
          16777215);
      drawConfirmButtons(0, centerX, height - 5);
    } 
  }
  
  /**
   * Six label slots from set 43, 20 px apart and centered at x; the two -1 slots draw nothing but
   * keep their space. The blinking highlight is centered 20 px left of x and 10 px above y.
   */
  private void drawConfirmButtons(int highlight, int x, int y) {
    drawIntList(new int[] { 73, -1, -1, 74, 75, 76 }, x, y, 33, 
        20);
    drawHighlight(highlight, x - 20, y - 10);
  }
  
  /**
   * Same layout as drawConfirmButtons with different last labels, shifted 10 px right.
   */
  private void drawReturnButton(int highlight, int x, int y) {
    drawIntList(new int[] { 73, -1, -1, 74, 93, 94 }, x + 10, y, 
        33, 20);
    drawHighlight(highlight, x + 10 - 20, y - 10);
  }
  
  /**
   * Same layout as drawConfirmButtons with different last labels.
   */
  private void drawNextButton(int highlight, int x, int y) {
    drawIntList(new int[] { 73, -1, -1, 74, 89, 90 }, x, y, 
        33, 20);
    drawHighlight(highlight, x - 20, y - 10);
  }
  
  public void drawWorldMap() {
    clearScreen();
    int cameraX = engine.cameraX;
    int cameraY = engine.cameraY;
    int mapIndex = engine.mapIndex;
    tintColor = -1;
    // During a shake, andMask(shakeTimer, 2) is the low bit: even ticks move the camera +1, +1 and
    // tint with 16777215, odd ticks move it -1 in x and tint with colorRed. Either way tintColor
    // becomes non-negative, so the simplified scene below is used for the whole shake.
    if (engine.shakeTimer > 0)
      if (andMask(engine.shakeTimer, 2) == 0) {
        cameraX++;
        cameraY++;
        tintColor = 16777215;
      } else {
        cameraX--;
        tintColor = colorRed;
      }  
    // While a map is still loading only the player is drawn on the cleared screen, and only from
    // loadPhase 2.
    if (!engine.mapLoaded && engine.loadPhase > 0) {
      if (engine.player != null && engine.loadPhase > 1)
        drawSpriteList(engine.player.getFrame(cameraX, cameraY)); 
      return;
    } 
    fillRectColor(0, 0, width, height, backdropColor);
    // The backdrop image is tiled 4 times from x=0 and bottom-anchored at the player's ground line
    // plus groundOffset. backdropWidth is -1 when there is no backdrop, which skips this.
    if (backdropWidth > 0)
      for (int i = 0; i < 4; i++)
        graphics.drawImage(backdropImage, i * backdropWidth, 
            engine.player.groundY + engine.groundOffset, 36);  
    // A running blackout (blackoutTimer 0 or more) tints with 0 unless a shake already chose a
    // color.
    if (engine.blackoutTimer >= 0 && tintColor < 0)
      tintColor = 0; 
    // Tinted frames draw units, effects and sprites over a flat color and skip tiles, obstacles,
    // exits and most of the HUD.
    if (tintColor >= 0) {
      fillScreen(tintColor);
      drawSpritesByFlag3(engine.spriteFlags, cameraX, cameraY);
      drawUnitGroup(engine.player, engine.units, cameraX, cameraY);
      drawVectorSprites(engine.effects, cameraX, cameraY);
      drawSpritesByFlag1(engine.spriteFlags, cameraX, cameraY);
      drawFlaggedSprites(engine.spriteFlags);
      drawEnemyBars();
      drawStatRows(engine.damageNumbers, engine.damageCount, 75, 5);
    } else {
      // Draw order gives depth: tile layers 0..2, flag-3 sprites, obstacles, exits, units, effects
      // and projectiles, then tile layers 3 and 4 over them, flag-1 sprites, and the HUD layers
      // last.
      drawTileRow(engine.tileImageSet, 0, mapIndex, cameraX, cameraY);
      drawTileRow(engine.tileImageSet, 1, mapIndex, cameraX, cameraY);
      drawTileRow(engine.tileImageSet, 2, mapIndex, cameraX, cameraY);
      drawSpritesByFlag3(engine.spriteFlags, cameraX, cameraY);
      drawObstacles(engine.obstacles, cameraX, cameraY);
      drawExits(cameraX, cameraY);
      drawUnitGroup(engine.player, engine.units, cameraX, cameraY);
      drawVectorSprites(engine.effects, cameraX, cameraY);
      drawVectorSprites(engine.projectiles, cameraX, cameraY);
      drawTileRow(engine.tileImageSet, 3, mapIndex, cameraX, cameraY);
      drawTileRow(engine.tileImageSet, 4, mapIndex, cameraX, cameraY);
      drawSpritesByFlag1(engine.spriteFlags, cameraX, cameraY);
      drawPlayerPanel();
      drawEnemyBars();
      drawStatRows(engine.damageNumbers, engine.damageCount, 75, 5);
      drawFloatTexts(engine.floatTexts, engine.floatTextCount, 75, 5);
      drawTaskProgress(engine.killCounts, engine.taskState, engine.killTargetIndex, engine.killTargetCount);
      drawMarkers(engine.markers, engine.selectedMarker, cameraX, cameraY);
      drawFlaggedSprites(engine.spriteFlags);
      drawUnitAndMinions(engine.player, engine.units, cameraX, cameraY);
      drawBonusRow(engine.comboCount, engine.comboLevel);
      drawReturnCountdown(0, 50);
      // Icons 41 and 48 blink on both sides above the player while power is 100 or a special
      // charge is left, provided specialLevel is positive and exits are not shown.
      if (!engine.showExits && (
        engine.power == 100 || engine.specialCharges > 0) && engine.specialLevel > 0) {
        drawBlinkIcon(41, engine.player.x + cameraX - 20, 
            engine.player.y + cameraY - 60);
        drawBlinkIcon(48, engine.player.x + cameraX + 20, 
            engine.player.y + cameraY - 60);
      } 
      // The hint bar for the current tutorial step shows until tutorialSeen marks that step;
      // hints[0] is an empty string.
      if (!engine.tutorialDone && engine.tutorialStep >= 0 && engine.tutorialSeen[engine.tutorialStep] == 0) {
        String[] hints = { "", "请攻击稻草人!", "请到卷轴处接任务!", "请按0键", 
            "7键发动特殊攻击", "请拾取道具", "9键发动必杀", "请到问号处交任务!" };
        fillRectColor(0, 60, width, 30, 0);
        drawStringColor(hints[engine.tutorialStep], centerX, 62, 17, 
            16777215);
      } 
      // Chapter-end text: two lines for chapters 0..8, one line for chapter 9, nothing beyond.
      if (engine.chapterEndTimer > 0) {
        fillRectColor(0, 100, width, 60, 0);
        if (engine.chapter < 9) {
          drawStringColor("欲知后事如何", centerX, 102, 17, 16777215);
          drawStringColor("请听下回分解", centerX, 132, 17, 16777215);
        } else if (engine.chapter == 9) {
          drawStringColor("全剧终!", centerX, 122, 17, 16777215);
        } 
      } 
      if (engine.hudMode == 0) {
        drawLabelRow(95, 2, 0, height, 36, 20);
        drawLabelRow(109, 2, width - 40, height, 36, 20);
      } 
    } 
  }
  
  private void drawReturnCountdown(int x, int y) {
    if (engine.returnTimer > 0) {
      // Shows returnTimer / 16 + 1, so a timer of 40 shows 3 and 1..15 show 1. Only y places the
      // bar; the text is always centered.
      String s = new StringBuffer().append("还有").append(engine.returnTimer / 16 + 1)
        .append("秒返回大本营").toString();
      fillRectColor(0, y + 30, width, 26, 0);
      drawStringColor(s, centerX, y + 32, 17, colorRed);
    } 
  }
  
  private void drawMarkers(short[][] markers, int selected, int x, int y) {
    // markers rows hold [1] x, [2] y and [7] icon frame, relative to the camera offset (x, y). The
    // selected marker always gets the blinking icon 47, 70 px above its point.
    if (markers != null)
      for (int i = 0; i < markers.length; i++) {
        if (selected == i) {
          drawBlinkIcon(47, x + engine.markers[selected][1], y + engine.markers[selected][2] - 70);
        } else if (markers[i][7] > 90) {
          if (engine.taskState != 1 || engine.mapIndex != engine.taskMapIndex || i != 
            engine.taskMarker || engine.frameCounter / 4 % 2 != 0)
            drawRegionPlain(26, markers[i][7], 
                x + markers[i][1], y + markers[i][2] - 80, 
                3); 
        } else if (markers[i][7] < 90 && markers[i][7] >= 0) {
          // With taskState 2 on map 0 and marker 0 not selected, each icon in the 0..89 range is
          // replaced by frame 91 drawn at marker 0's position.
          if (engine.taskState == 2 && engine.mapIndex == 0 && selected != 0) {
            drawRegionPlain(26, 91, x + engine.markers[0][1], y + 
                engine.markers[0][2] - 80, 3);
          } else if (engine.taskState != 1 || engine.mapIndex != engine.taskMapIndex || i != 
            engine.taskMarker || engine.frameCounter / 4 % 2 != 0) {
            drawRegionPlain(48, markers[i][7], x + markers[i][1], y + 
                markers[i][2] - 80, 3);
          } 
        } 
      }  
  }
  
  private void drawPlayerPanel() {
    drawRegionPlain(27, 0, 7, 12, 20);
    drawRegionPlain(42, engine.player.artIndex, 67, 49, 40);
    // The HP bar's palette pair is barStyle / 5, so barStyle 12 uses palette[2] and palette[3].
    drawBarFrame(68, 17, 95, 14, engine.player.hp, engine.player.maxHp, 
        engine.player.barStyle);
    drawRegionPlain(27, 1 + engine.frameCounter % 3, 69, 33, 20);
    // Power uses palette pair 22 and flashes solid while full; experience uses pair 24.
    drawGaugeBar(82, 32, 81, 7, engine.power, 100);
    drawFilledBar(34, 50, 124, 7, engine.experience[engine.heroIndex], engine.maxExperience);
    drawLevelNumber(17, 57, engine.heroLevels[engine.heroIndex]);
    drawStarRow(engine.specialCharges, engine.maxSpecialCharges);
    // Pickup icons are rows of [frame, x, y]. pickupFlags needs at least 4 entries.
    for (int i = 0; i < pickupIcons.length; i++) {
      if (engine.pickupFlags[i] > 0)
        drawRegionPlain(26, pickupIcons[i][0], pickupIcons[i][1], 
            pickupIcons[i][2], 20); 
    } 
  }
  
  private void drawEnemyBars() {
    // drawBossBar returns 250 when units[0] is a boss (tier 0) and 270 otherwise, so the selected
    // enemy's bar sits at y 170 or 190.
    int slotY = drawBossBar(12, 198, engine.units[0]);
    if (engine.selectedUnit >= 0)
      drawEnemyBar(1, slotY - 80, engine.units[engine.selectedUnit]); 
  }
  
  private void drawEnemyBar(int x, int y, Unit unit) {
    // Tier 0 gets two middle segments, tier 1 one and tier 2 none; the bar is 42 px plus 16 per
    // segment, between a left cap (frame 37) and a right cap (frame 35). Tier 1 puts the caps at x
    // and x + 32 with a 58 px bar.
    int count = 2 - unit.tier;
    drawRegionPlain(27, 37, x, y + 26, 36);
    for (int i = 0; i < count; i++)
      drawRegionPlain(27, 36, x + (i + 1) * 16, y + 26, 36); 
    drawRegionPlain(27, 35, x + (count + 1) * 16, y + 26, 36);
    drawProgressBarFrame(x + 2, y + 17, 42 + count * 16, 7, unit.hp, unit.maxHp, 
        20);
    drawOutlinedString(GameData.names[unit.nameIndex], x, y - 6, 20, 0, 16777215);
  }
  
  /**
   * Draws nothing for a unit whose tier is not 0.
   */
  private int drawBossBar(int x, int y, Unit unit) {
    if (unit.tier != 0)
      return 270; 
    drawRegionPlain(27, 34, x, y, 20);
    drawProgressBarFrame(x + 10, y + 14, 192, 14, unit.hp, unit.maxHp, 
        20);
    return 250;
  }
  
  private void drawBarFrame(int x, int y, int w, int h, int value, int max, int index) {
    drawProgressBarFrame(x, y, w, h, value, max, index / 5);
  }
  
  /**
   * At full value the two-tone bar is replaced by a solid fill on every other 4-frame period.
   */
  private void drawGaugeBar(int x, int y, int w, int h, int value, int max) {
    if (value == max && engine.frameCounter / 4 % 2 == 0) {
      fillRectColor(x, y, w, h, 16777215);
    } else {
      drawProgressBarFrame(x, y, w, h, value, max, 22);
    } 
  }
  
  private void drawFilledBar(int x, int y, int w, int h, int value, int max) {
    drawProgressBarFrame(x, y, w, h, value, max, 24);
  }
  
  /**
   * Draws the number right-anchored at x, then the icon (set 27 frame 14) right-anchored 2 px left
   * of the number's left edge, which drawNumber returns for right anchors. 120 in 8 px digits at x
   * 300 ends at 276, so the icon's right edge is 274.
   */
  private void drawNumberWithIconRight(int value, int x, int y) {
    drawRegionPlain(27, 14, drawNumber(10, value, x, y, 40) - 2, y + 1, 40);
  }
  
  /**
   * Only anchor 40 (icon left of a right-anchored number) and anchor 36 (icon at x, number 12 px
   * after it) draw anything.
   */
  private void drawNumberWithIcon(int value, int x, int y, int anchor) {
    if (anchor == 40)
      drawNumberWithIconRight(value, x, y); 
    if (anchor == 36) {
      drawRegionPlain(27, 14, x, y + 1, 36);
      drawNumber(10, value, x + 12, y, 36);
    } 
  }
  
  /**
   * Levels are stored from 0, so the shown value is one higher; single-digit values move 4 px
   * right.
   */
  private void drawLevelNumber(int x, int y, int value) {
    if (++value < 10) {
      drawNumber(10, value, x + 4, y, 36);
    } else {
      drawNumber(10, value, x, y, 36);
    } 
  }
  
  /**
   * Every slot first gets the empty frame 25, then the first `filled` slots get frames cycling
   * 25..31 with a phase per star: at frameCounter 3, star 0 uses 31 - 3 = 28 and star 1 uses 27.
   */
  private void drawStarRow(int filled, int total) {
    int i;
    for (i = 0; i < total; i++)
      drawRegionPlain(27, 25, 85 + i * 8, 44, 3); 
    for (i = 0; i < filled; i++)
      drawRegionPlain(27, 31 - (i + engine.frameCounter) % 7, 85 + i * 8, 44, 
          3); 
  }
  
  /**
   * The fill width is value / max of w, capped at w; the second color is inset 1 px top and
   * bottom.
   */
  private void drawProgressBarFrame(int x, int y, int w, int h, int value, int max, int index) {
    int fill = scaleProgress(value, max, w);
    fillRectColor(x, y, fill, h, palette[index]);
    fillRectColor(x, y + 1, fill, h - 2, palette[index + 1]);
  }
  
  public void drawMainMenu() {
    int y, x, i;
    drawBackground();
    byte tab = engine.menuTab;
    // Four tabs left to right from x 54: the current one is 64×34 with label pair 109 + 2i, the
    // others 48×28 with pair 119 + 2i, each followed by a 1 px gap. With tab 1 selected the tabs
    // start at 54, 103, 168 and 217.
    for (x = 54, y = 39, i = 0; i < 4; i++) {
      if (tab == i) {
        drawBorderBox(x, y - 34 - 5, 64, 34, 6);
        drawLabelRow(109 + i * 2, 2, x + 32, y - 9 - 5, 33, 20);
        x += 64;
      } else {
        drawBorderBox(x, y - 28 - 5, 48, 28, 5);
        drawLabelRow(119 + i * 2, 2, x + 24, y - 6 - 5, 33, 20);
        x += 48;
      } 
      x++;
    } 
    drawArrowLeft(45, 19, 1);
    drawArrowRight(width - 15 - 30, 19, 1);
    switch (tab) {
      case 0: {
        drawPanel(0, 38, 96, 64, 2);
        drawPanel(98, 38, 112, 32, 3);
        drawBorderBox(98, 70, 112, 31, 5);
        drawPanel(0, 104, 208, 96, 0);
        drawPanel(210, 38, 110, 64, 1);
        drawPanel(210, 104, 110, 96, 2);
        // The clip keeps the large portrait inside its 90×56 window; it is reset right after.
        graphics.setClip(3, 41, 90, 56);
        drawRegionPlain(42, 6 + engine.player.artIndex, 93, 103, 40);
        graphics.setClip(0, 0, width, height);
        drawRegionPlain(43, 2 + engine.player.artIndex, 150, 60, 33);
        y = 0;
        // ids and values are parallel: level first, then four stats of the player and engine.
        short[] ids = { 133, 102, 138, 98, 142 };
        int[] values = { engine.heroLevels[engine.heroIndex] + 1, engine.player.attack, 
            engine.player.defense, engine.speed, engine.critical };
        // Row 0, the level, goes into the top panel. Rows 1..4 go into the lower panel with
        // equipStats[i] after an arrow frame, and row 4 then draws three labels over its first
        // two.
        for (i = 0; i < ids.length; i++) {
          if (i == 0) {
            x = 114;
            drawLabelRow(ids[i], 2, x, y + 93 + i * 20, 36, 20);
            drawNumber(10, values[i], x + 66, y + 88 + 20 * i, 
                40);
          } else {
            x = 8;
            drawLabelRow(ids[i], 2, x, y + 106 + i * 20, 36, 20);
            drawNumber(10, values[i], x + 96, y + 101 + 20 * i, 
                40);
            drawRegionPlain(26, 95, x + 126, y + 102 + 20 * i, 
                33);
            drawNumber(0, engine.equipStats[i], x + 176, y + 101 + 20 * i, 
                40);
            if (i == 4)
              drawLabelRow(ids[i], 3, x, y + 106 + i * 20, 36, 
                  20); 
          } 
        } 
        // Weapon art has 7 entries per hero art and the art index is capped at 2, so ids stay
        // within weaponId + 0..14.
        int art = engine.player.artIndex;
        if (art > 2)
          art = 2; 
        drawRegionPlain(46, engine.weaponIds[engine.heroIndex] + 7 * art, 286, 184, 40);
        graphics.setColor(0, 0, 0);
        graphics.drawString(
            GameData.weaponNames[engine.weaponIds[engine.heroIndex] + 7 * art], 
            221, 116, 20);
        drawLabelRow(98, 2, 213, 40, 20, 20);
        drawLabelRow(130, 2, 213, 70, 20, 20);
        drawRegionPlain(26, 96, 266, 70, 33);
        drawNumber(0, engine.player.hp, 261, 69, 40);
        drawNumber(10, engine.player.maxHp, 271, 69, 36);
        drawRegionPlain(26, 96, 266, 96, 33);
        // Clamping writes back into the engine, so opening this tab also caps stored experience
        // at maxExperience.
        i = engine.experience[engine.heroIndex];
        if (i > engine.maxExperience) {
          i = engine.maxExperience;
          engine.experience[engine.heroIndex] = i;
        } 
        drawNumber(0, i, 261, 95, 40);
        drawNumber(10, engine.maxExperience, 271, 95, 36);
        break;
      }
      case 1: {
        drawBigFrame(0, 65, engine.collectionIndex + 1);
        drawArrowUp(24, 63, 1);
        drawArrowDown(24, 115, 1);
        drawRegionPlain(43, 3 + engine.collectionIndex, 24, 158, 33);
        drawTabIdle(4, 163, 318);
        drawRegionPlain(44, 21 + engine.collectionIndex, 38, 194, 36);
        drawStringColor(GameData.itemNames[21 + engine.collectionIndex], 88, 192, 36, 
            textColor);
        drawRegionPlain(26, 96, 263, 185, 33);
        // Collected counts are capped at 5 and the cap is written back to the engine.
        if (engine.collectedCounts[engine.collectionIndex] > 5)
          engine.collectedCounts[engine.collectionIndex] = 5; 
        drawNumber(0, engine.collectedCounts[engine.collectionIndex], 253, 184, 40);
        drawNumber(10, 5, 273, 184, 36);
        drawPanel(52, 48, 126, 114, 1);
        int[] ids = { 98, 102, 100, 130 };
        for (i = 0; i < ids.length; i++)
          drawLabelRow(ids[i], 2, 56, 72 + i * 25, 36, 20); 
        drawStringLines(engine.heroStatTexts, 100, 53, 25, 20, textColor, 
            engine.collectionIndex * 4, engine.collectionIndex * 4 + 4);
        drawPanel(180, 48, 140, 114, 0);
        drawTokenHint(184, 53, engine.collectionIndex, "集齐");
        break;
      }
      case 2:
        // Visible item rows start at itemScroll; the selected one uses the active tab and its icon
        // bobs 1 px every 4 frames.
        for (i = 0; i < engine.itemVisibleCount; i++) {
          if (i == engine.selectedItem - engine.itemScroll) {
            drawTabActive(18, 49 + i * 36, 286);
            drawRegionPlain(44, engine.selectedItem, 60, 80 + i * 36 - 
                engine.frameCounter / 4 % 2, 36);
            drawOutlinedString(GameData.itemNames[engine.selectedItem], 100, 78 + i * 36, 
                36, textColor, 16777215);
          } else {
            drawTabIdle(18, 49 + i * 36, 286);
            drawRegionPlain(44, engine.itemScroll + i, 60, 80 + i * 36, 
                36);
            drawStringColor(GameData.itemNames[engine.itemScroll + i], 100, 78 + i * 36, 
                36, textColor);
          } 
          drawNumber(10, engine.itemCounts[engine.itemScroll + i], 258, 72 + i * 36, 
              40);
        } 
        drawPanel(18, 164, 286, 42, 0);
        drawWrappedText(GameData.itemDescriptions[engine.selectedItem], 22, 166, 286, 74, 
            textColor);
        drawArrowUp(centerX, 53, 1);
        drawArrowDown(centerX, 150, 1);
        // The trade button is shown unless taskState is 2; the trade dialog overlays the list
        // while tradeStep is 0 or more.
        if (engine.taskState != 2) {
          drawTabWithArrowLeft(2, height - 34, 78);
          drawStringColor("买卖", 32, height - 5, 33, textColor);
        } 
        if (engine.tradeStep >= 0)
          drawTradeDialog(engine.tradeStep); 
        break;
      case 3:
        drawTaskBrief(6 + engine.player.artIndex);
        if (engine.taskState == 1) {
          drawTabWithArrowLeft(2, height - 34, 78);
          drawStringColor("放弃", 44, height - 5, 33, textColor);
        } 
        break;
    } 
    // The money box and bottom buttons are shared by all tabs; a positive confirmAbandon overlays
    // a confirmation panel with yes/no buttons.
    drawBox(88, 216, 144, 16, 8);
    drawNumberWithIcon(engine.money, 193, 228, 40);
    drawOkCancelButtons("", "cancel");
    if (engine.confirmAbandon > 0) {
      drawPanel(56, 76, 208, 116, 4);
      drawStringColor("现在放弃将失去", centerX, 100, 17, 
          textColor);
      drawStringColor("当前任务进度", centerX, 130, 17, 
          textColor);
      drawOkCancelButtons("yes", "no");
    } 
  }
  
  /**
   * Lines start at centerY and rise 2 px a frame inside a clip that leaves 30 px free at the top
   * and bottom.
   */
  public void drawScrollingText() {
    drawBackground();
    graphics.setClip(0, 30, width, height - 60);
    drawStringLines(engine.creditLines, 10, centerY - engine.frameCounter * 2, 20, 20, 16777215, 0, 
        engine.creditLines.length);
    graphics.setClip(0, 0, width, height);
    drawOkCancelButtons("", "cancel");
  }
  
  public void drawBinaryChoice() {
    drawBackground();
    drawRegionPlain(43, 64, centerX - 30, 82, 3);
    drawRegionPlain(43, 65, centerX + 30, 82, 3);
    drawOkCancelButtons("", "cancel");
  }
  
  /**
   * Up to counter 30 image 3 is centered; afterwards image 4 is bottom-anchored at the center over
   * a flat fill.
   */
  public void drawSplashImage() {
    if (graphics == null)
      return; 
    clearScreen();
    if (engine.frameCounter <= 30) {
      graphics.drawImage(images[0][3], centerX, centerY, 3);
    } else {
      fillScreen(16777215);
      graphics.drawImage(images[0][4], centerX, centerY, 33);
    } 
  }
  
  public void drawDialogScreen() {
    drawWorldMap();
    graphics.setColor(0);
    // Black 1 px columns on every even x dim the world map behind the dialog.
    for (int x = 0; x < width; x += 2)
      graphics.fillRect(x, 0, 1, height); 
    drawPanel(56, 128, 208, 96, 0);
    // An entry of 0 or less is spoken by the left speaker and its negation indexes dialogs, so -12
    // shows dialogs[12]; a positive entry is the right speaker. A side's portrait and name show
    // only when its portrait index is 0 or more.
    int index = GameData.dialogIndex[engine.dialogGroup][engine.dialogLine];
    if (index <= 0) {
      if (engine.leftPortrait >= 0) {
        drawRegionPlain(42, engine.leftPortrait, 259, 128, 40);
        drawBox(60, 98, 100, 30, 8);
        drawStringColor(GameData.names[engine.leftSpeaker], 110, 125, 33, 
            textColor);
      } 
      index *= -1;
    } else if (engine.rightPortrait >= 0) {
      drawRegionPlain(42, engine.rightPortrait, 59, 128, 36);
      drawBox(160, 98, 100, 30, 8);
      drawStringColor(GameData.names[engine.rightSpeaker], 210, 125, 33, 
          textColor);
    } 
    drawWrappedText(GameData.dialogs[index], 60, 136, 200, 64, textColor);
    drawNextButton(5, centerX, height - 4);
  }
  
  /**
   * Step 0 asks a yes/no question; steps 1..6 show that entry of dialogTexts wrapped, with a next
   * button.
   */
  public void drawTeachScreen() {
    drawWorldMap();
    drawTabActive((width - 102) / 2, 44, 102);
    drawStringColor("教学", centerX, 74, 33, textColor);
    drawPanel(16, 76, 288, 116, 4);
    if (engine.tutorialStep == 0) {
      drawStringColor(dialogTexts[0], centerX, 100, 17, 
          textColor);
      drawOkCancelButtons("yes", "no");
    } else {
      drawWrappedText(dialogTexts[engine.tutorialStep], 20, 100, 
          width - 40, 100, textColor);
      drawNextButton(0, centerX, 222);
    } 
  }
  
  /**
   * Shows the task of engine.taskGiver: the giver's portrait clipped to its window, the task
   * title, and rewards taskRewards[3] and [2]; the reward item appears only when rewardItem is 0
   * or more.
   */
  public void drawStatPanel() {
    int y = 0;
    drawPanel(0, 63 + y, 110, 64, 2);
    drawRoundedFrame(0, 129 + y, 110, 64, 8);
    drawPanel(112, 48 + y, 208, 96, 0);
    drawPanel(112, 146, 208, 66, 1);
    graphics.setClip(10, 66 + y, 90, 56);
    drawRegionPlain(42, GameData.portraits[engine.taskGiver], 100, 128 + y, 40);
    graphics.setClip(0, 0, width, height);
    drawLabelRow(145, 4, 5, 137 + y, 20, 20);
    drawStringColor(GameData.taskTexts[0], 6, 161 + y, 20, textColor);
    drawLabelRow(149, 2, 140, 54 + y, 20, 20);
    drawLabelRow(135, 2, 206, 74 + y, 20, 20);
    drawLabelRow(130, 2, 206, 104 + y, 20, 20);
    drawNumber(10, engine.taskRewards[3], 266, 81 + y, 20);
    drawNumber(10, engine.taskRewards[2], 266, 111 + y, 20);
    if (engine.rewardItem >= 0) {
      drawLabelRow(113, 2, 140, 149 + y, 20, 20);
      drawRegionPlain(44, engine.rewardItem, 176, 169 + y, 20);
      drawStringColor(GameData.itemNames[engine.rewardItem], 227, 179 + y, 20, textColor);
    } 
    drawOkCancelButtons("ok", "");
  }
  
  public void drawEmpty() {}
  
  /**
   * The name box shows for bannerTimer 3 .. bannerDuration - 4; at 2 and at bannerDuration - 3
   * nothing is drawn, and outside that range only a 2 px line. With a duration of 20: line at 0..1
   * and 18..20, blank at 2 and 17, box at 3..16.
   */
  public void drawAreaBanner() {
    if (engine.bannerTimer >= 2 && engine.bannerTimer <= engine.bannerDuration - 3) {
      if (engine.bannerTimer != 2 && engine.bannerTimer != engine.bannerDuration - 3) {
        drawBox(10, 8, width - 20, 30, 8);
        drawStringColor(GameData.areaNames[engine.areaIndex], centerX, 12, 17, 
            textColor); 
      } 
    } else {
      fillRectColor(0, 8, width, 2, 16777215);
    } 
  }
  
  public void loadImageSet(int index) {
    images[index] = null;
    String numStr = Integer.toString(index);
    // Ids below 10 are zero-padded, so set 7 reads /data/pic/07.png and set 27 reads
    // /data/pic/27.png.
    if (index < 10)
      numStr = (new StringBuffer()).append("0").append(index).toString(); 
    Image[] frames = readImageFrames(
        new StringBuffer().append("/data/pic/").append(numStr).append(".png").toString(), 7);
    // A file holding one image is a sheet whose frame rectangles come from engine.loadRegions. Set
    // 45 is always a sheet and keeps only its first image. Any other multi-image file keeps every
    // image and gets no regions.
    if (frames.length <= 1 && index != 45) {
      imageRegions[index] = engine.loadRegions(index);
      images[index] = new Image[1];
      images[index][0] = frames[0];
    } else if (index == 45) {
      images[index] = new Image[1];
      images[index][0] = frames[0];
      imageRegions[index] = engine.loadRegions(index);
    } else {
      images[index] = frames;
    } 
  }
  
  private Image[] readImageFrames(String path, int key) {
    int[] sizes;
    byte[] sizeBytes, header = new byte[4];
    InputStream is = null;
    int count = 0, total = 0;
    byte[] data = null;
    // File layout: a big-endian 4-byte image count n, then n big-endian 4-byte sizes, then the
    // images back to back. Each payload byte is stored with `key` added, so reading subtracts it
    // and the byte cast wraps mod 256; with key 7 a stored 12 becomes 5.
    try {
      is = getClass().getResourceAsStream(path);
      int i;
      for (i = 0; i < 4; i++)
        header[i] = (byte)is.read(); 
      count = readIntFromBytes(header);
      sizeBytes = new byte[count * 4];
      sizes = new int[count];
      for (i = 0; i < sizeBytes.length; i++)
        sizeBytes[i] = (byte)is.read(); 
      for (i = 0; i < sizes.length; i++) {
        sizes[i] = packBytesToInt(sizeBytes[i * 4], sizeBytes[i * 4 + 1], sizeBytes[i * 4 + 2], 
            sizeBytes[i * 4 + 3]);
        total += sizes[i];
      } 
      data = new byte[total];
      for (i = 0; i < data.length; i++)
        data[i] = (byte)(is.read() - key); 
      is.close();
      is = null;
    } catch (Exception ex) {
      // Any read failure returns null, and so does a failing createImage below.
      ex.printStackTrace();
      return null;
    } 
    Image[] images = new Image[sizes.length];
    int offset = 0;
    try {
      for (int i = 0; i < sizes.length; i++) {
        // Each image is built from its own slice of the shared buffer, the slices following each
        // other from offset 0.
        images[i] = Image.createImage(data, offset, sizes[i]);
        offset += sizes[i];
      } 
      return images;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } 
  }
  
  /**
   * loadCharBody takes (character index, sheet), so `source` picks the character data file and
   * `index` picks both the PNG and the slot it replaces.
   */
  public void loadSingleImage(int index, int source) {
    images[index] = null;
    byte[] image = loadCharBody(source, index);
    images[index] = new Image[1];
    images[index][0] = Image.createImage(image, 0, image.length);
  }
  
  /**
   * Like clearImageSlot, but also asks for a garbage collection.
   */
  public void releaseImageSet(int index) {
    images[index] = null;
    runGarbageCollection();
  }
  
  public void clearImageSlot(int index) {
    images[index] = null;
  }
  
  public boolean isImageSlotEmpty(int index) {
    return (images[index] == null);
  }
  
  /**
   * Requests a collection and yields so other threads can run.
   */
  public void runGarbageCollection() {
    Runtime.getRuntime().gc();
    Thread.yield();
  }
  
  public void stopGame() {
    stopped = true;
  }
  
  /**
   * Big-endian assembly; masking with 0xFF stops sign extension, so bytes 0, 0, 1, -1 give
   * 0x000001FF = 511.
   */
  public int packBytesToInt(byte b1, byte b2, byte b3, byte b4) {
    return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | b4 & 0xFF;
  }
  
  public int readIntFromBytes(byte[] bytes) {
    return packBytesToInt(bytes[0], bytes[1], bytes[2], bytes[3]);
  }
  
  /**
   * Rebuilds sets 15, 16, 17 and 21 from character data mapResources[4..7]; these ids are all 10
   * or more, so the unpadded file names in loadCharBody match loadImageSet's.
   */
  public void loadEquipImages(int index) {
    loadSingleImage(15, engine.mapResources[4]);
    loadSingleImage(16, engine.mapResources[5]);
    loadSingleImage(17, engine.mapResources[6]);
    loadSingleImage(21, engine.mapResources[7]);
  }
  
  public void drawOkCancelButtons(String left, String right) {
    drawOkCancelButtonsOffset(left, right, 0);
  }
  
  /**
   * Labels are compared with ==, which matches here because callers pass string literals and Java
   * interns them. An empty string or null hides that side; "ok" and "cancel" draw label pairs 157
   * and 159 from set 43, "yes" and "no" frames 0 and 1, and any other text just the tab.
   */
  public void drawOkCancelButtonsOffset(String left, String right, int offset) {
    if (left != "" && left != null) {
      drawTabWithArrowLeft(2, height - 34, 78);
      if (left == "ok")
        drawLabelRow(157, 2, 44, 232, 33, 20); 
      if (left == "yes")
        drawRegionPlain(43, 0, 44, 232, 33); 
    } 
    if (right != "" && right != null) {
      drawTabWithArrowRight(width - 80, height - 34, 78);
      if (right == "cancel")
        drawLabelRow(159, 2, width - 44, 232, 33, 20); 
      if (right == "no")
        drawRegionPlain(43, 1, width - 44, 232, 33); 
    } 
  }
  
  public void fillScreen(int color) {
    fillRectColor(0, 0, width, height, color);
  }
  
  public void clearScreen() {
    fillRectColor(0, 0, width, height, 0);
  }
  
  private void fillRectColor(int x, int y, int w, int h, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }
  
  public void drawStringColor(String s, int x, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(s, x, y, anchor);
  }
  
  /**
   * Long arithmetic keeps value * 100 * range from overflowing; the result is capped at range. (4,
   * 23, 196): 78400 / 23 = 3408, / 100 = 34. max must be non-zero.
   */
  private int scaleProgress(int value, int max, int range) {
    long scaled = value * 100L * range / max / 100L;
    return (int)((scaled > range) ? range : scaled);
  }
  
  /**
   * Subtraction binds tighter than &, so this is value & (mask - 1); for a power-of-two mask that
   * equals value mod mask, e.g. andMask(7, 2) = 1.
   */
  public int andMask(int value, int mask) {
    return value & mask - 1;
  }
  
  /**
   * data describes one frame: [0] the row of GameData.animData, [1] and [2] the part range in that
   * row (end exclusive), [3] and [4] the origin, [5] the flipTable row. Each part takes five
   * entries: image set, frame, x offset, y offset, stored transform. Parts draw in order, so later
   * ones cover earlier ones.
   */
  public void drawSpriteList(int[] data) {
    spriteIndex = data[1];
    while (spriteIndex < data[2]) {
      spriteTransform = transforms[GameData.animData[data[0]][spriteIndex + 4]] ^ flipTable[data[5]][0];
      // Untransformed parts take the plain path. With origin x 100 and part offset 12, flip row 0
      // draws at 112 and row 1 at 88, mirrored and with the opposite anchor.
      if (spriteTransform == 0) {
        drawRegionPlain(GameData.animData[data[0]][spriteIndex], 
            GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]]);
      } else {
        drawRegionFrame(GameData.animData[data[0]][spriteIndex], 
            GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]], 
            spriteTransform);
      } 
      spriteIndex += 5;
    } 
  }
  
  /**
   * Draws status markers, not sprites: the unit first, then each entry of minions, which must all
   * be non-null.
   */
  public void drawUnitAndMinions(Unit unit, Unit[] minions, int x, int y) {
    drawUnitMarker(unit, x, y);
    for (int i = 0; i < minions.length; i++)
      drawUnitMarker(minions[i], x, y); 
  }
  
  /**
   * Skips invisible units and units whose first status icon is negative; others get frame
   * unitFrameMap[icon] of set 48, bottom-centered 60 px above the unit.
   */
  public void drawUnitMarker(Unit unit, int x, int y) {
    if (!unit.visible)
      return; 
    if (unit.status.icons[0] < 0)
      return; 
    drawRegionPlain(48, unitFrameMap[unit.status.icons[0]], unit.x + x, 
        unit.y - 60 + y, 33);
  }
  
  /**
   * Sprites of the unit, then each minion in array order, so later entries draw on top.
   */
  public void drawUnitGroup(Unit unit, Unit[] minions, int x, int y) {
    drawUnitSpriteList(unit, x, y);
    for (int i = 0; i < minions.length; i++)
      drawUnitSpriteList(minions[i], x, y); 
  }
  
  public void drawUnitSpriteList(Unit unit, int x, int y) {
    if (unit.animation != null)
      drawSpriteList(unit.animation.getFrame(x, y)); 
  }
  
  /**
   * Like drawSpriteList, but parts from image set `fromSet` are drawn from set `toSet` instead.
   */
  public void drawSpriteAnimated(int fromSet, int toSet, int[] data) {
    spriteIndex = data[1];
    while (spriteIndex < data[2]) {
      spriteTransform = transforms[GameData.animData[data[0]][spriteIndex + 4]] ^ flipTable[data[5]][0];
      int id = GameData.animData[data[0]][spriteIndex];
      if (id == fromSet)
        id = toSet; 
      if (spriteTransform == 0) {
        drawRegionPlain(id, GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]]);
      } else {
        drawRegionFrame(id, GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]], 
            spriteTransform);
      } 
      spriteIndex += 5;
    } 
  }
  
  /**
   * tileRanges holds a [start, end) pair per layer and five layers per map, so map 2 layer 3 reads
   * entries 26 and 27. Tile records are four ints apart with x, y and image index first; tileSizes
   * holds a width and height per image index.
   */
  public void drawTileRow(int set, int layer, int map, int x, int y) {
    int pos = map * 10 + layer * 2;
    tileStart = GameData.tileRanges[pos++];
    tileEnd = GameData.tileRanges[pos];
    if (tileStart != tileEnd)
      for (int i = tileStart; i < tileEnd; i++) {
        tileIndex = i * 4;
        tileX = GameData.tiles[tileIndex] + x;
        tileY = GameData.tiles[tileIndex + 1] + y;
        tileRight = tileX + GameData.tileSizes[GameData.tiles[tileIndex + 2] << 1];
        tileBottom = tileY + GameData.tileSizes[(GameData.tiles[tileIndex + 2] << 1) + 1];
        // Tiles entirely off screen are skipped by testing their offset rectangle against the
        // screen with engine.intersects; `set` must be a multi-image set.
        if (engine.intersects(0, 0, width, height, tileX, tileY, tileRight, 
          tileBottom))
          graphics.drawImage(images[set][GameData.tiles[tileIndex + 2]], tileX, 
              tileY, 20); 
      }  
  }
  
  /**
   * Every element must be a SpriteEffect; each one's frame at camera offset (x, y) is drawn in
   * Vector order.
   */
  public void drawVectorSprites(Vector vector, int x, int y) {
    int size = vector.size();
    for (int i = 0; i < size; i++)
      drawSpriteList(((SpriteEffect)vector.elementAt(i)).getFrame(x, y)); 
  }
  
  /**
   * hudSprites is parallel to spriteFlags: flag-3 sprites draw under the units in drawWorldMap,
   * flag-1 sprites over the effects, and flag-0 sprites at a fixed offset in drawFlaggedSprites.
   */
  public void drawSpritesByFlag1(byte[] flags, int x, int y) {
    int length = flags.length;
    for (int i = 0; i < length; i++) {
      if (flags[i] == 1)
        drawAnimFrames(engine.hudSprites[i].getFrame(x, y)); 
    } 
  }
  
  public void drawSpritesByFlag3(byte[] flags, int x, int y) {
    int length = flags.length;
    for (int i = 0; i < length; i++) {
      if (flags[i] == 3)
        drawAnimFrames(engine.hudSprites[i].getFrame(x, y)); 
    } 
  }
  
  /**
   * The cursor draws first unless dead, then the flag-0 sprites, both at offset (40, 0) instead of
   * the camera.
   */
  public void drawFlaggedSprites(byte[] flags) {
    if (!engine.cursor.dead)
      drawSpriteList(engine.cursor.getFrame(40, 0)); 
    int length = flags.length;
    for (int i = 0; i < length; i++) {
      if (flags[i] == 0)
        drawAnimFrames(engine.hudSprites[i].getFrame(40, 0)); 
    } 
  }
  
  /**
   * Like drawSpriteList, except that a part whose set holds several images draws the whole image
   * at index `frame`, transformed, instead of a sheet region.
   */
  public void drawAnimFrames(int[] data) {
    spriteIndex = data[1];
    while (spriteIndex < data[2]) {
      spriteTransform = transforms[GameData.animData[data[0]][spriteIndex + 4]] ^ flipTable[data[5]][0];
      if ((images[GameData.animData[data[0]][spriteIndex]]).length > 1) {
        drawRegionIndex(GameData.animData[data[0]][spriteIndex], 
            GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]], 
            spriteTransform);
      } else if (spriteTransform == 0) {
        drawRegionPlain(GameData.animData[data[0]][spriteIndex], 
            GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]]);
      } else {
        drawRegionFrame(GameData.animData[data[0]][spriteIndex], 
            GameData.animData[data[0]][spriteIndex + 1], 
            data[3] - GameData.animData[data[0]][spriteIndex + 2] * 
            flipTable[data[5]][2], 
            data[4] + GameData.animData[data[0]][spriteIndex + 3], 
            transformAnchors[data[5]][GameData.animData[data[0]][spriteIndex + 4]], 
            spriteTransform);
      } 
      spriteIndex += 5;
    } 
  }
  
  /**
   * rect is {x1, y1, x2, y2} relative to (x, y); the width is |x2 - x1| and the height y2 - y1.
   */
  public void drawRedRect(int[] rect, int x, int y) {
    graphics.setColor(colorRed);
    graphics.drawRect(rect[0] + x, rect[1] + y, GameEngine.abs(rect[2] - rect[0]), rect[3] - 
        rect[1]);
  }
  
  public void drawGreenRect(int[] rect, int x, int y) {
    graphics.setColor(65280);
    graphics.drawRect(rect[0] + x, rect[1] + y, GameEngine.abs(rect[2] - rect[0]), rect[3] - 
        rect[1]);
  }
  
  /**
   * Pairs of rectangles one pixel apart cut the corners. Color [0] is the outer body, [1] and [2]
   * a two-step band along the bottom, and [3]..[5] nested inner fills, each inset further.
   */
  private void drawRoundedFrame(int x, int y, int w, int h, int kind) {
    fillRectColor(x + 1, y, w - 2, h, colorTable[kind][0]);
    fillRectColor(x, y + 1, w, h - 2, colorTable[kind][0]);
    fillRectColor(x + 2, y + h - 8, w - 4, 7, colorTable[kind][1]);
    fillRectColor(x + 1, y + h - 8, w - 2, 6, colorTable[kind][1]);
    fillRectColor(x + 2, y + h - 9, w - 4, 7, colorTable[kind][2]);
    fillRectColor(x + 1, y + h - 9, w - 2, 6, colorTable[kind][2]);
    fillRectColor(x + 2, y + 1, w - 4, h - 4, colorTable[kind][3]);
    fillRectColor(x + 1, y + 2, w - 2, h - 6, colorTable[kind][3]);
    fillRectColor(x + 3, y + 2, w - 6, h - 6, colorTable[kind][4]);
    fillRectColor(x + 2, y + 3, w - 4, h - 8, colorTable[kind][4]);
    fillRectColor(x + 4, y + 3, w - 8, h - 8, colorTable[kind][5]);
    fillRectColor(x + 3, y + 4, w - 6, h - 10, colorTable[kind][5]);
  }
  
  /**
   * Six nested fills, each shorter at the bottom than the one before, give a bevelled box in
   * colorTable row kind.
   */
  private void drawBox(int x, int y, int w, int h, int kind) {
    fillRectColor(x, y, w, h, colorTable[kind][0]);
    fillRectColor(x + 1, y + 1, w - 2, h - 2, colorTable[kind][1]);
    fillRectColor(x + 1, y + 1, w - 2, h - 3, colorTable[kind][2]);
    fillRectColor(x + 1, y + 1, w - 2, h - 4, colorTable[kind][3]);
    fillRectColor(x + 2, y + 2, w - 4, h - 6, colorTable[kind][4]);
    fillRectColor(x + 3, y + 3, w - 6, h - 8, colorTable[kind][5]);
  }
  
  private void drawBoxFromArray(int[] values, int offset) {
    drawBox(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], 
        values[offset + 4]);
  }
  
  /**
   * Eight nested cut-corner fills from fillBorderBox, outside in, one for each color of colorTable
   * row kind.
   */
  private void drawBorderBox(int x, int y, int w, int h, int kind) {
    fillBorderBox(x, y, w, h, colorTable[kind][0]);
    fillBorderBox(x + 1, y + 1, w - 2, h - 2, colorTable[kind][1]);
    fillBorderBox(x + 1, y + 1, w - 2, h - 3, colorTable[kind][2]);
    fillBorderBox(x + 1, y + 1, w - 2, h - 4, colorTable[kind][3]);
    fillBorderBox(x + 2, y + 2, w - 4, h - 6, colorTable[kind][4]);
    fillBorderBox(x + 3, y + 3, w - 6, h - 8, colorTable[kind][5]);
    fillBorderBox(x + 4, y + 4, w - 8, h - 10, colorTable[kind][6]);
    fillBorderBox(x + 5, y + 5, w - 10, h - 12, colorTable[kind][7]);
  }
  
  private void drawBorderBoxFromArray(int[] values, int offset) {
    drawBorderBox(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], 
        values[offset + 4]);
  }
  
  /**
   * Three overlapping rectangles give a shape with 2 px cut corners: full width less 2 px at top
   * and bottom, full height less 2 px at the sides, and a 1 px inset fill joining them.
   */
  private void fillBorderBox(int x, int y, int w, int h, int color) {
    graphics.setColor(color);
    graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    graphics.fillRect(x + 2, y, w - 4, h);
    graphics.fillRect(x, y + 2, w, h - 4);
  }
  
  private void fillBorderBoxFromArray(int[] values, int offset) {
    fillBorderBox(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], 
        values[offset + 4]);
  }
  
  /**
   * The background image is tiled three times 240 px apart and slides left 1 px per scrollCounter
   * step, wrapping every 240. The bottom strip reuses the color fillScreen set. Border frames
   * every 96 px at y 6 and 214 slide right, starting one tile off screen so no gap opens at the
   * left.
   */
  private void drawBackground() {
    fillScreen(365718);
    int offsetX = engine.scrollCounter % 240;
    for (int i = 0; i < 3; i++)
      graphics.drawImage(background, -offsetX + 240 * i, 32, 20); 
    graphics.fillRect(0, height - 32, width, 32);
    int offsetY = engine.scrollCounter % 96;
    for (int i = 0; i < 5; i++) {
      drawRegionPlain(27, 32, -96 + offsetY + i * 96, 6, 20);
      drawRegionPlain(27, 32, -96 + offsetY + i * 96, 214, 20);
    } 
  }
  
  /**
   * Width is at least 54 and kind 3 is always 32 high. Corner decorations, set 27 frames 15 + 2k
   * and 16 + 2k, are clipped to the panel; the clip is reset to the full screen afterwards.
   */
  private void drawPanel(int x, int y, int w, int h, int kind) {
    if (w < 54)
      w = 54; 
    if (kind == 3)
      h = 32; 
    drawRoundedFrame(x, y, w, h, kind);
    graphics.setClip(x, y + 2, w, h);
    drawRegionPlain(27, 15 + kind * 2, x + 3, y + h - 5, 36);
    drawRegionPlain(27, 16 + kind * 2, x + w - 3, y + 3, 24);
    graphics.setClip(0, 0, width, height);
  }
  
  private void drawPanelFromArray(int[] values, int offset) {
    drawPanel(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], 
        values[offset + 4]);
  }
  
  /**
   * Tabs are 34 high; idle and arrow tabs use border kind 5, the active one kind 6, each with a
   * set 27 cap frame at its left edge, or its right edge for drawTabWithArrowRight.
   */
  private void drawTabIdle(int x, int y, int w) {
    drawBorderBox(x, y, w, 34, 5);
    drawRegionPlain(27, 5, x - 2, y - 1, 20);
  }
  
  private void drawTabActive(int x, int y, int w) {
    drawBorderBox(x, y, w, 34, 6);
    drawRegionPlain(27, 4, x - 2, y - 1, 20);
  }
  
  private void drawTabWithArrowLeft(int x, int y, int w) {
    drawBorderBox(x, y, w, 34, 5);
    drawRegionPlain(27, 6, x - 2, y - 1, 20);
  }
  
  private void drawTabWithArrowRight(int x, int y, int w) {
    drawBorderBox(x, y, w, 34, 5);
    drawRegionPlain(27, 7, x + w + 2, y - 1, 24);
  }
  
  /**
   * These four arrows hide while a trade dialog is open (tradeStep 0 or more); the Anim variants
   * below always draw and are used inside that dialog. Each arrow moves outward by a bounceOffsets
   * entry times scale: at frameCounter 5 that is bounceOffsets[2] = 3.
   */
  private void drawArrowLeft(int x, int y, int scale) {
    if (engine.tradeStep < 0) {
      int ax = x - bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
      drawRegionPlain(27, 10, ax, y, 10);
      drawRegionPlain(26, 14, ax - 3, y, 10);
    } 
  }
  
  private void drawArrowRight(int x, int y, int scale) {
    if (engine.tradeStep < 0) {
      int ax = x + bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
      drawRegionPlain(27, 12, ax, y, 6);
      drawRegionPlain(26, 16, ax + 3, y, 6);
    } 
  }
  
  private void drawArrowUp(int x, int y, int scale) {
    if (engine.tradeStep < 0) {
      int ay = y - bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
      drawRegionPlain(27, 11, x, ay, 33);
      drawRegionPlain(26, 12, x, ay - 3, 33);
    } 
  }
  
  private void drawArrowDown(int x, int y, int scale) {
    if (engine.tradeStep < 0) {
      int ay = y + bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
      drawRegionPlain(27, 13, x, ay, 17);
      drawRegionPlain(26, 18, x, ay + 3, 17);
    } 
  }
  
  private void drawArrowLeftAnim(int x, int y, int scale) {
    int ax = x - bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
    drawRegionPlain(27, 10, ax, y, 10);
    drawRegionPlain(26, 14, ax - 3, y, 10);
  }
  
  private void drawArrowRightAnim(int x, int y, int scale) {
    int ax = x + bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
    drawRegionPlain(27, 12, ax, y, 6);
    drawRegionPlain(26, 16, ax + 3, y, 6);
  }
  
  private void drawArrowUpAnim(int x, int y, int scale) {
    int ay = y - bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
    drawRegionPlain(27, 11, x, ay, 33);
    drawRegionPlain(26, 12, x, ay - 3, 33);
  }
  
  private void drawArrowDownAnim(int x, int y, int scale) {
    int ay = y + bounceOffsets[engine.frameCounter / 2 % bounceOffsets.length] * scale;
    drawRegionPlain(27, 13, x, ay, 17);
    drawRegionPlain(26, 18, x, ay + 3, 17);
  }
  
  /**
   * Negative values show as 0. Digits come from set 26, digit d of style digitSet being frame
   * digitSet + d, so '7' with digitSet 10 is frame 17.
   */
  private int drawNumber(int digitSet, int value, int x, int y, int anchor) {
    if (value < 0)
      value = 0; 
    return drawNumberString(digitSet, Integer.toString(value), x, y, anchor);
  }
  
  /**
   * Centered anchors start (length - 1) half digit widths left of x, using the width of frame
   * digitSet, and return the number's left edge. Left anchors draw forward and return x. Right
   * anchors draw from the last digit backwards and return the left edge reached. Other anchors
   * draw nothing.
   */
  private int drawNumberString(int digitSet, String s, int x, int y, int anchor) {
    int pos = x, pen = x, slen = s.length();
    switch (anchor) {
      case 33:
      case 17:
        pen = x - (slen - 1) * imageRegions[26][digitSet][2] / 2;
        pos = pen;
        x = pen - imageRegions[26][digitSet][2] / 2;
        for (int i = 0; i < slen; i++) {
          int digit = digitSet + s.charAt(i) - 48;
          drawRegionPlain(26, digit, pos, y, anchor);
          pos = getDigitAdvance(26, digit, pos, anchor);
        } 
        return x;
      case 20:
      case 36:
        for (int i = 0; i < slen; i++) {
          int digit = digitSet + s.charAt(i) - 48;
          drawRegionPlain(26, digit, pos, y, anchor);
          pos = getDigitAdvance(26, digit, pos, anchor);
        } 
        return x;
      case 24:
      case 40:
        for (int i = slen - 1; i >= 0; i--) {
          int digit = digitSet + s.charAt(i) - 48;
          drawRegionPlain(26, digit, pos, y, anchor);
          pos = getDigitAdvance(26, digit, pos, anchor);
        } 
        return pos;
    } 
    return x;
  }
  
  /**
   * Moves the pen by the frame's width: rightwards for left and centered anchors, leftwards for
   * right anchors; any other anchor leaves it.
   */
  public int getDigitAdvance(int set, int frame, int pen, int anchor) {
    switch (anchor) {
      case 33:
      case 17:
      case 20:
      case 36:
        return pen + imageRegions[set][frame][2];
      case 24:
      case 40:
        return pen - imageRegions[set][frame][2];
    } 
    return pen;
  }
  
  /**
   * Same five-entry part layout as drawSpriteList, read from GameData.groupData between
   * groupOffsets[group] and groupOffsets[group + 1]; every part goes through drawRegion with its
   * transform.
   */
  private void drawSpriteGroup(int group, int flip, int x, int y) {
    short start = GameData.groupOffsets[group];
    short end = GameData.groupOffsets[group + 1];
    for (int i = start; i < end; i += 5)
      drawRegionFrame(GameData.groupData[i], GameData.groupData[i + 1], x - 
          GameData.groupData[i + 2] * flipTable[flip][2], y + 
          GameData.groupData[i + 3], transformAnchors[flip][GameData.groupData[i + 4]], 
          transforms[GameData.groupData[i + 4]]); 
  }
  
  /**
   * Draws only part `index` of a group at its stored offset shifted by (40, -40) and returns that
   * part's groupData index, so the caller can reuse its offsets.
   */
  private int drawSlotSprite(int group, int index) {
    int i = GameData.groupOffsets[group] + index * 5;
    drawRegionPlain(GameData.groupData[i], GameData.groupData[i + 1], GameData.groupData[i + 2] + 40, 
        GameData.groupData[i + 3] - 40, 20);
    return i;
  }
  
  private int drawSlotSpriteOffset(int group, int index, int dx, int dy) {
    int i = GameData.groupOffsets[group] + index * 5;
    drawRegionPlain(GameData.groupData[i], GameData.groupData[i + 1], GameData.groupData[i + 2] + dx, 
        GameData.groupData[i + 3] + dy, 20);
    return i;
  }
  
  /**
   * Exit rectangles of the current map are drawn only while engine.showExits is set.
   */
  private void drawExits(int x, int y) {
    if (engine.showExits)
      for (int i = 0; i < (GameData.exits[engine.mapIndex]).length; i++)
        drawExitArrow(GameData.exits[engine.mapIndex][i], x, y);  
  }
  
  /**
   * part[1], part[2] is the top-left and part[3], part[4] the bottom-right, relative to the
   * camera; part[8] is a direction 0..3 that also picks group 31..34. The frame alternates every 2
   * frames. Direction 0 sits at the right edge pulled in by the shake offset, 1 above the top
   * edge, 2 at the left edge pushed in, 3 below the top edge.
   */
  private void drawExitArrow(short[] part, int offsetX, int offsetY) {
    int px = offsetX + part[1];
    int py = offsetY + part[2];
    switch (part[8]) {
      case 0:
        drawSlotSpriteOffset(part[8] + 31, engine.frameCounter / 2 % 2, 
            px - shakeOffsets[engine.frameCounter / 4 % shakeOffsets.length] + 
            (part[3] - part[1]), py + 
            (part[4] - part[2] >> 1));
        break;
      case 1:
        drawSlotSpriteOffset(part[8] + 31, engine.frameCounter / 2 % 2, 
            px + (part[3] - part[1] >> 1), py - 
            shakeOffsets[engine.frameCounter / 4 % shakeOffsets.length]);
        break;
      case 2:
        drawSlotSpriteOffset(part[8] + 31, engine.frameCounter / 2 % 2, 
            px + 
            shakeOffsets[engine.frameCounter / 4 % shakeOffsets.length], py + 
            (part[4] - part[2] >> 1));
        break;
      case 3:
        drawSlotSpriteOffset(part[8] + 31, engine.frameCounter / 2 % 2, 
            px + (part[3] - part[1] >> 1), py + 
            shakeOffsets[engine.frameCounter / 4 % shakeOffsets.length]);
        break;
    } 
  }
  
  /**
   * Outlines the part's rectangle in green through drawGreenRect.
   */
  private void drawShortSprite(short[] part, int x, int y) {
    drawGreenRect(new int[] { part[1], part[2], part[3], part[4] }, x, y);
  }
  
  /**
   * chapterStates above 0, equal to 0 or below 0 choose the name colors; the first two also draw a
   * badge, set 44 frames 36 and 35.
   */
  public void drawResultScreen() {
    drawBackground();
    drawPanel(56, 8, 208, 159, 0);
    drawRegionPlain(35, 0, 59, 11, 20);
    drawArrowUp(centerX, 190, 1);
    drawArrowDown(centerX, 216, 1);
    if (engine.chapterStates[engine.chapter] > 0) {
      drawOutlinedString(GameData.chapterNames[engine.chapter], centerX, 192, 17, 
          5443076, 15767552);
      drawRegionPlain(44, 36, centerX - 30, 170, 17);
    } else if (engine.chapterStates[engine.chapter] == 0) {
      drawOutlinedString(GameData.chapterNames[engine.chapter], centerX, 192, 17, 
          0, 2221063);
      drawRegionPlain(44, 35, centerX - 30, 170, 17);
    } else {
      drawOutlinedString(GameData.chapterNames[engine.chapter], centerX, 192, 17, 
          0, 13158600);
    } 
    int x = centerX - font.stringWidth(GameData.chapterNames[engine.chapter]) / 2;
    drawOutlinedString(GameData.chapterNames[engine.chapter].substring(0, 3), x, 192, 
        20, 149055, 16777215);
    drawCharCard(engine.chapter);
    drawOkCancelButtons("ok", "cancel");
  }
  
  /**
   * Marks the chapter at part `index` of group 20 and the stage at part currentStage, with
   * drawSlotSprite's (40, -40) shift. The label box grows 10 px a frame centered on x + 8:
   * revealTimer 2 gives a 30 px box; from 6 on it is 58 px with the chapter icon.
   */
  public void drawCharCard(int index) {
    int slot = drawSlotSprite(20, index);
    int x = GameData.groupData[slot + 2] + 40;
    int y = GameData.groupData[slot + 3] - 40;
    drawRegionPlain(34, charFrames[engine.frameCounter % charFrames.length], x + 2, y + 6, 36);
    int stageSlot = GameData.groupOffsets[20] + engine.currentStage * 5;
    drawRegionPlain(34, 5, GameData.groupData[stageSlot + 2] + 8 + 40, GameData.groupData[stageSlot + 3] + 10 - 
        40, 33);
    if (engine.revealTimer < 6) {
      int w = 5 * (engine.revealTimer + 1);
      drawBox(x + 8 - w, y + 18, w * 2, 24, 7);
    } else {
      drawBox(x + 8 - 30, y + 18, 58, 24, 7);
      drawRegionPlain(35, chapterIcons[engine.chapter], x + 8, y + 20, 17);
    } 
  }
  
  /**
   * Map group chapter + 21 is drawn scrolled by mapScrollX and mapScrollY; an arrow shows when a
   * scroll value is below 0 or above its limit.
   */
  public void drawMissionDetail() {
    drawBackground();
    drawPanel(16, 48, 288, 109, 0);
    drawPanel(16, 165, 288, 48, 1);
    fillRectColor(19, 51, 282, 101, 15767552);
    fillRectColor(20, 52, 280, 99, 16306232);
    drawMissionRow(engine.chapter + 21, 155 + engine.mapScrollX, 51 + engine.mapScrollY);
    if (engine.mapScrollX < 0)
      drawArrowLeft(20, 100, 1); 
    if (engine.mapScrollY < 0)
      drawArrowUp(centerX, 52, 1); 
    if (engine.mapScrollX > engine.mapScrollLimitX)
      drawArrowRight(301, 100, 1); 
    if (engine.mapScrollY > engine.mapScrollLimitY)
      drawArrowDown(centerX, 150, 1); 
    drawBox(centerX - 40, 5, 80, 24, 7);
    String s = "";
    // The status line is the task text while taskState is 1, a fixed prompt when negative, and
    // another when 2; any other state leaves it empty.
    if (engine.taskState == 1) {
      s = GameData.taskTexts[3];
    } else if (engine.taskState < 0) {
      s = "请到$大本营$接受任务";
    } 
    if (engine.taskState == 2)
      s = "任务已$完成$！|请$返回$大本营！"; 
    drawWrappedText(s, 20, 169, 280, 60, textColor);
    drawReturnButton(0, centerX, height - 5);
    drawStringColor(GameData.missionTitles[engine.chapter], centerX, 27, 33, textColor);
  }
  
  /**
   * Everything here is clipped to the inner map area: the map art, the current location's frames,
   * a label at location 0, a blinking task icon at taskMapIndex when it is 0 or more, and the
   * current-location icon.
   */
  private void drawMissionRow(int set, int x, int y) {
    graphics.setClip(20, 52, 280, 99);
    drawSpriteGroup(set, 0, x, y);
    drawMissionFrame(x, y, set, engine.currentLocation, 1, 4);
    drawMissionLabel(x, y, set, 0, "大本营");
    if (engine.taskMapIndex >= 0)
      drawMissionIcon(x, y, set, engine.taskMapIndex, 6 + engine.frameCounter / 4 % 2, 3); 
    drawMissionIcon(x, y, set, engine.currentLocation, 5, 33);
    graphics.setClip(0, 0, width, height);
  }
  
  /**
   * Each location uses two consecutive parts (ten entries): the first drawn with frame + dy, the
   * second with frame + count, so location 2 starts at groupOffsets[set] + 20.
   */
  private void drawMissionFrame(int x, int y, int set, int index, int dy, int count) {
    int i = GameData.groupOffsets[set] + index * 2 * 5;
    drawRegionPlain(GameData.groupData[i], GameData.groupData[i + 1] + dy, x + 
        GameData.groupData[i + 2], y + GameData.groupData[i + 3], 20);
    i += 5;
    drawRegionPlain(GameData.groupData[i], GameData.groupData[i + 1] + count, x + 
        GameData.groupData[i + 2], y + GameData.groupData[i + 3], 20);
  }
  
  private void drawMissionIcon(int x, int y, int set, int index, int frame, int anchor) {
    int i = GameData.groupOffsets[set] + index * 2 * 5;
    drawRegionPlain(34, frame, x + GameData.groupData[i + 2] + 24, y + 
        GameData.groupData[i + 3] + 12, anchor);
  }
  
  private void drawMissionLabel(int x, int y, int set, int index, String s) {
    int i = GameData.groupOffsets[set] + index * 2 * 5;
    int left = x + GameData.groupData[i + 2];
    int top = y + GameData.groupData[i + 3];
    drawBorderBox(left - 10, top, 68, 28, 10);
    drawStringColor(s, left + 24, top, 17, textColor);
  }
  
  /**
   * A null list draws nothing; only obstacles that are active and not dead draw.
   */
  public void drawObstacles(Obstacle[] list, int x, int y) {
    if (list != null)
      for (int i = 0; i < list.length; i++) {
        if (list[i].active && !list[i].dead)
          drawSpriteList(list[i].getFrame(x, y)); 
      }  
  }
  
  /**
   * cutsceneType 0 and 1 show the hero list, 1 adding a tagline, and 2 and 3 the preview; the
   * cursor and flag-0 sprites draw over each case.
   */
  public void drawHeroScreen() {
    switch (engine.cutsceneType) {
      case 0:
        drawHeroList();
        break;
      case 1:
        drawHeroList();
        drawHeroTagline();
        break;
      case 2:
        drawHeroPreview();
        break;
      case 3:
        drawHeroPreview();
        break;
    } 
    drawFlaggedSprites(engine.spriteFlags);
  }
  
  /**
   * For the first 10 frames the preview flashes between two fills every 4 frames; afterwards it is
   * drawn on a cleared screen.
   */
  private void drawHeroPreview() {
    if (engine.frameCounter < 10) {
      fillScreen(16777215);
      if (engine.frameCounter / 4 % 2 == 0)
        fillScreen(5831163); 
      drawSpriteAnimated(engine.heroSpriteSets[engine.heroCursor], engine.heroSpriteSets[engine.heroCursor], 
          engine.heroPreview.getFrame(0, 0));
    } else {
      clearScreen();
      drawSpriteList(engine.heroPreview.getFrame(0, 0));
    } 
  }
  
  /**
   * heroCursor indexes the three taglines, so it must be 0..2.
   */
  private void drawHeroTagline() {
    drawPanel(20, height - 120 - 40, width - 40, 75, 0);
    graphics.setColor(0);
    String[] hints = { "当主角很辛苦！", "惩恶锄奸，义不容辞！", "靠山王，汝等之靠山！" };
    drawWrappedText(hints[engine.heroCursor], 25, height - 110 - 40, width - 50, 100, textColor);
  }
  
  private void drawHeroList() {
    byte cursor;
    int i;
    cursor = engine.heroCursor;
    drawBackground();
    drawPanel(70, 11, 100, 64, 2);
    // Hero slot 2 uses art index 3, so the cursor is remapped before it selects portraits, items
    // and label frames.
    if (cursor == 2)
      cursor = 3; 
    drawRegionPlain(42, cursor + 6, 167, 70, 40);
    drawPanel(171, 43, 77, 32, 3);
    // heroLocks 0 means the hero can be used and shows its name label; otherwise the hero's item
    // shows with its count out of 5, capped and written back, and a label that alternates every 2
    // frames.
    if (engine.heroLocks[engine.heroCursor] == 0) {
      drawRegionPlain(43, 2 + cursor, 210, 68, 33);
    } else {
      drawRegionPlain(44, 20 + cursor, 176, 40, 36);
      drawRegionPlain(26, 96, 230, 40, 33);
      if (engine.collectedCounts[cursor - 1] > 5)
        engine.collectedCounts[cursor - 1] = 5; 
      drawNumber(0, engine.collectedCounts[cursor - 1], 225, 39, 40);
      drawNumber(10, 5, 235, 39, 36);
      drawLabelRow((engine.frameCounter / 2 % 2 == 0) ? 111 : 121, 2, 210, 68, 
          33, 20);
    } 
    drawPanel(80, 161, 159, 66, 0);
    if (cursor > 0) {
      String[] stats = { 
          (new StringBuffer()).append("生命")
          .append(engine.heroStatTexts[(cursor - 1) * 4]).toString(), 
          (new StringBuffer()).append("攻击")
          .append(engine.heroStatTexts[(cursor - 1) * 4 + 1]).toString(), 
          (new StringBuffer()).append("内力")
          .append(engine.heroStatTexts[(cursor - 1) * 4 + 2]).toString(), 
          (new StringBuffer()).append("经验")
          .append(engine.heroStatTexts[(cursor - 1) * 4 + 3]).toString() };
      graphics.setClip(80, 163, 164, 60);
      // The stat lines scroll up 2 px a frame and repeat every 80 frames, from y 227 up to 69.
      drawStringLines(stats, 90, 227 - engine.frameCounter % 80 * 2, 25, 20, 
          textColor, 0, 4);
      graphics.setClip(0, 0, width, height);
    } 
    drawArrowUp(42, 27, 1);
    drawArrowDown(42, 184, 1);
    // The selected slot gets the blinking big frame and the others the small one; locked slots
    // show frame 23 instead of the portrait.
    for (i = 0; i < engine.heroCount; i++) {
      if (i == engine.heroCursor) {
        drawBigFrame(18, 30 + i * 51, 
            (engine.heroLocks[engine.heroCursor] == 0) ? cursor : 23);
      } else {
        drawSmallFrame(18, 30 + i * 51, 
            (engine.heroLocks[i] == 0) ? ((i == 2) ? 3 : i) : 
            23);
      } 
    } 
    drawPanel(80, 77, 159, 81, 1);
    // A locked hero other than slot 0 shows how to unlock it; otherwise the animated preview is
    // drawn in this panel.
    if (engine.heroCursor > 0 && engine.heroLocks[engine.heroCursor] == 1) {
      drawTokenHint(85, 80, cursor - 1, "");
    } else {
      drawSpriteAnimated(engine.heroSpriteSets[engine.heroCursor], engine.heroSpriteSets[engine.heroCursor], 
          engine.heroPreview.getFrame(20, -30));
    } 
    drawOkCancelButtons("ok", "cancel");
  }
  
  /**
   * Each highlighted line is drawn whole in colorRed, then its fixed prefix is redrawn over it in
   * textColor, leaving only the name red; the closing text starts after the measured width of the
   * whole string. An empty s moves the lines up 20 px.
   */
  private void drawTokenHint(int x, int y, int index, String s) {
    if (!s.equals("")) {
      drawStringColor(s, x, y, 20, textColor);
    } else {
      y -= 20;
    } 
    String s1 = (new StringBuffer()).append("【").append(GameData.itemNames[21 + index]).toString();
    drawStringColor(s1, x - 3 - 3, y + 20, 20, colorRed);
    drawStringColor("【", x - 3 - 3, y + 20, 20, textColor);
    drawStringColor("】5个,", x + font.stringWidth(s1), y + 20, 20, textColor);
    String s2 = (new StringBuffer()).append("即可得【").append(GameData.names[2 + index]).toString();
    drawStringColor(s2, x, 40 + y, 20, colorRed);
    drawStringColor("即可得【", x, 40 + y, 20, textColor);
    drawStringColor("】！", x + font.stringWidth(s2), 40 + y, 20, 
        textColor);
    drawStringColor("可在任务中出战！", x, 60 + y, 20, textColor);
  }
  
  /**
   * The portrait is clipped to the 49×49 inside of the frame, and the 1 px border blinks every 4
   * frames.
   */
  public void drawBigFrame(int x, int y, int frame) {
    drawRegionPlain(27, 8, x, y, 20);
    graphics.setClip(x + 1, y + 1, 49, 49);
    drawRegionPlain(42, frame, x + 47, y + 47, 40);
    graphics.setClip(0, 0, width, height);
    if (engine.frameCounter / 4 % 2 == 0) {
      graphics.setColor(16777215);
      graphics.fillRect(x, y, 1, 50);
      graphics.fillRect(x, y, 50, 1);
      graphics.fillRect(x + 49, y, 1, 50);
      graphics.fillRect(x, y + 49, 50, 1);
    } 
  }
  
  public void drawSmallFrame(int x, int y, int frame) {
    drawRegionPlain(27, 9, x, y, 20);
    graphics.setClip(x + 1, y + 1, 49, 49);
    drawRegionPlain(42, frame, x + 47, y + 47, 40);
    graphics.setClip(0, 0, width, height);
  }
  
  /**
   * Entries are set 43 frames placed step apart; right anchors (24, 40, 10) run leftwards and
   * centered ones (17, 33) shift the start so the row centers on x. -1 entries leave a gap. Four
   * entries centered at 160 with step 20 land at 130, 150, 170 and 190.
   */
  public void drawIntList(int[] list, int x, int y, int anchor, int step) {
    if (anchor == 24 || anchor == 40 || anchor == 10)
      step *= -1; 
    if (anchor == 17 || anchor == 33)
      x -= step * (list.length - 1) / 2; 
    for (int i = 0; i < list.length; i++) {
      if (list[i] >= 0)
        drawRegionPlain(43, list[i], x, y, anchor); 
      x += step;
    } 
  }
  
  /**
   * Same placement as drawIntList for the consecutive frames start .. start + count - 1, which
   * together form one label.
   */
  public void drawLabelRow(int start, int count, int x, int y, int anchor, int step) {
    if (anchor == 24 || anchor == 40 || anchor == 10)
      step *= -1; 
    if (anchor == 17 || anchor == 33)
      x -= step * (count - 1) / 2; 
    for (int i = start; i < start + count; i++) {
      drawRegionPlain(43, i, x, y, anchor);
      x += step;
    } 
  }
  
  /**
   * rows holds slots of five ints: [0] negative when empty, [1] value, [2] x, [3] y, [4] style.
   * Styled slots use digit set 60 and, when [0] is at least count - 2, frame 90 beside the number;
   * plain ones use digit set 0. Length 75 with step 5 gives 15 slots.
   */
  public void drawStatRows(int[] rows, int count, int length, int step) {
    for (int i = 0; i < length; i += step) {
      if (rows[i] >= 0)
        if (rows[i + 4] > 0) {
          if (rows[i] >= count - 2)
            drawRegionPlain(26, 90, rows[i + 2] - 8, 
                rows[i + 3] + 9, 36); 
          drawNumber(60, rows[i + 1], rows[i + 2], rows[i + 3], 
              36);
        } else {
          drawNumber(0, rows[i + 1], rows[i + 2], rows[i + 3], 
              36);
        }  
    } 
  }
  
  /**
   * Same slot layout as drawStatRows; floatStrings is indexed by the slot's start offset, and [1]
   * and [4] are the outline and center colors.
   */
  public void drawFloatTexts(int[] rows, int count, int length, int step) {
    for (int j = 0; j < length; j += step) {
      if (rows[j] >= 0)
        drawOutlinedString(engine.floatStrings[j], rows[j + 2], rows[j + 3], 
            33, rows[j + 1], rows[j + 4]); 
    } 
  }
  
  /**
   * Nothing for a zero count. Levels above 1 use digit set 80 with an icon that shifts 2 px by the
   * level's parity; level 1 uses digit set 70 and, once comboTimer is below 20, is hidden on every
   * tick divisible by 3.
   */
  public void drawBonusRow(int count, int level) {
    if (count > 0)
      if (level > 1) {
        drawNumber(80, count, 223, 77, 40);
        if (level % 2 == 0) {
          drawRegionPlain(43, 66, 227, 41, 20);
        } else {
          drawRegionPlain(43, 66, 227, 39, 20);
        } 
      } else if (engine.comboTimer >= 20 || engine.comboTimer % 3 != 0) {
        drawNumber(70, count, 223, 78, 40);
        drawRegionPlain(43, 66, 227, 42, 20);
      }  
  }
  
  public void drawShopScreen() {
    drawBackground();
    drawPanel(0, 38, 108, 74, 2);
    drawRoundedFrame(0, 128, 108, 74, 8);
    drawPanel(112, 38, 208, 96, 0);
    drawPanel(112, 136, 208, 66, 1);
    drawNumberWithIconRight(engine.money, 300, 20);
    graphics.setColor(0);
    // Weapon art and names have seven entries per hero, so hero 1's level 2 weapon is entry 9.
    drawRegionPlain(46, engine.equipStats[0] + 7 * engine.heroIndex, 88, 106, 40);
    int index = engine.weaponLevel + 7 * engine.heroIndex;
    graphics.drawString(GameData.weaponNames[index], 4, 42, 20);
    drawRegionPlain(27, 13, 45, 112, 20);
    if (engine.nextWeaponLevel > 0) {
      drawRegionPlain(46, engine.nextEquipStats[0] + 7 * engine.heroIndex, 88, 196, 40);
      int nextIndex = engine.nextWeaponLevel + 7 * engine.heroIndex;
      graphics.drawString(GameData.weaponNames[nextIndex], 2, 132, 20);
    } 
    short[] ids = { 102, 138, 98, 142 };
    int offsetX = 120;
    for (int i = 0; i < ids.length; i++) {
      drawLabelRow(ids[i], 2, offsetX, 64 + i * 20, 36, 20);
      drawNumber(10, engine.equipStats[i + 1], offsetX + 96, 59 + 20 * i, 
          40);
      if (engine.nextWeaponLevel > 0) {
        drawRegionPlain(26, 93, offsetX + 126, 64 + 20 * i, 33);
        drawNumber(0, engine.nextEquipStats[i + 1], offsetX + 176, 59 + 20 * i, 
            40);
      } 
    } 
    if (engine.nextWeaponLevel > 0) {
      drawStringColor("需求", offsetX, 136, 20, textColor);
      // A lacking requirement (its weaponLacks entry above 0) blinks, showing only while
      // frameCounter / 2 is odd.
      if (engine.weaponLacks[0] <= 0 || engine.frameCounter / 2 % 2 != 0) {
        drawLabelRow(133, 2, offsetX + 76, 144, 20, 20);
        drawNumber(10, engine.nextEquipStats[5], offsetX + 124, 152, 20);
      } 
      if (engine.weaponLacks[1] <= 0 || engine.frameCounter / 2 % 2 != 0) {
        drawRegionPlain(44, 17, offsetX + 92, 158, 20);
        drawNumber(10, engine.nextEquipStats[6], offsetX + 124, 170, 20);
      } 
      if (engine.weaponLacks[2] <= 0 || engine.frameCounter / 2 % 2 != 0)
        drawNumberWithIcon(engine.nextEquipStats[7], offsetX + 108, 194, 36); 
    } else {
      drawStringColor("已达到最高级!", centerX + 30, height - 64, 33, 
          textColor);
      drawOkCancelButtons("", "cancel");
    } 
    // The ok button appears only when checkWeaponUpgrade() returns 7; otherwise, while an upgrade
    // exists, a blinking notice and cancel only.
    if (engine.checkWeaponUpgrade() == 7) {
      drawOkCancelButtons("ok", "cancel");
    } else if (engine.nextWeaponLevel > 0) {
      if (engine.frameCounter / 4 % 2 != 0)
        drawOutlinedString("不能满足需求", 2, height - 2, 
            36, 16777215, textColor); 
      drawOkCancelButtons("", "cancel");
    } 
  }
  
  public void drawTaskScreen() {
    drawBackground();
    if (engine.taskView == 0) {
      // taskStates values 0..2 index the suffix and both color arrays.
      String[] states = { "(未开启)", "(已开启)", "(已完成)" };
      int[] colorsOn = { 13158600, 2221063, 15767552 };
      int[] colorsOff = { 0, 0, 5443076 };
      drawPanel(16, 38, 141, 64, 2);
      drawRoundedFrame(164, 38, 140, 64, 8);
      graphics.setClip(44, 41, 90, 56);
      drawRegionPlain(42, GameData.portraits[engine.taskGiver], 134, 103, 40);
      graphics.setClip(0, 0, width, height);
      // substring(2) drops the first two characters of the task name for the header.
      drawStringColor(engine.taskNames[engine.selectedTask].substring(2), 
          180, 70, 20, textColor);
      drawLabelRow(145, 4, 179, 46, 20, 20);
      for (int i = 0; i < engine.taskVisibleCount; i++) {
        if (i == engine.selectedTask - engine.taskScroll) {
          drawTabActive(16, 115 + i * 38, 286);
        } else {
          drawTabIdle(16, 115 + i * 38, 286);
        } 
        drawOutlinedString(
            new StringBuffer().append((engine.taskNames[engine.taskScroll + i])).append(
              states[engine.taskStates[engine.taskScroll + i]]).toString(), 
            centerX, 146 + i * 38, 33, 
            colorsOff[engine.taskStates[engine.taskScroll + i]], 
            colorsOn[engine.taskStates[engine.taskScroll + i]]);
      } 
      drawArrowUp(centerX, 113, 1);
      drawArrowDown(centerX, 186, 1);
    } else {
      drawTaskBrief(GameData.portraits[engine.taskGiver]);
      if (engine.tradeStep >= 0)
        drawTradeDialog(engine.tradeStep); 
    } 
    drawOkCancelButtons("ok", "cancel");
  }
  
  private void drawTaskBrief(int portrait) {
    drawPanel(16, 38, 136, 64, 2);
    drawRoundedFrame(154, 38, 150, 64, 8);
    drawPanel(154, 104, 150, 101, 0);
    drawPanel(16, 104, 136, 101, 1);
    graphics.setClip(39, 41, 90, 56);
    drawRegionPlain(42, portrait, 129, 103, 40);
    graphics.setClip(0, 0, width, height);
    if (engine.activeTask >= 0 && engine.taskState > 0) {
      drawStringColor(GameData.taskTexts[0], 225, 70, 17, textColor);
      graphics.setClip(158, 110, 142, 89);
      // Texts longer than 24 characters scroll up one pixel a frame inside the clip, repeating
      // every 200 frames; shorter ones stay at y 110.
      int y = (GameData.taskTexts[2].length() > 24) ? (220 - engine.frameCounter % 200) : 
        125;
      drawWrappedText(GameData.taskTexts[2], 158, y - 15, 142, 180, textColor);
      graphics.setClip(0, 0, width, height);
      drawLabelRow(145, 4, 189, 46, 20, 20);
      drawLabelRow(149, 2, 19, 107, 20, 20);
      drawLabelRow(135, 2, 55, 127, 20, 20);
      drawLabelRow(130, 2, 55, 147, 20, 20);
      drawNumber(10, engine.taskRewards[3], 115, 132, 20);
      drawNumber(10, engine.taskRewards[2], 115, 152, 20);
      if (engine.rewardItem >= 0) {
        drawLabelRow(123, 2, 55, 172, 20, 20);
        drawRegionPlain(44, engine.rewardItem, 110, 167, 20);
      } 
    } else {
      drawStringColor("尚未接受任务!", 25, 115, 20, textColor);
    } 
  }
  
  /**
   * The number follows the text 2 px after its measured width.
   */
  public void drawStringWithNumber(String s, int value, int x, int y, int color) {
    drawStringColor(s, x, y, 20, color);
    drawNumber(0, value, x + (font.stringWidth(s) + 2), y, 20);
  }
  
  /**
   * Four copies one pixel left, right, up and down in `color` form the outline; the center copy in
   * `shadow` is drawn on top.
   */
  public void drawOutlinedString(String s, int x, int y, int anchor, int color, int shadow) {
    graphics.setColor(color);
    graphics.drawString(s, x - 1, y, anchor);
    graphics.drawString(s, x + 1, y, anchor);
    graphics.drawString(s, x, y - 1, anchor);
    graphics.drawString(s, x, y + 1, anchor);
    graphics.setColor(shadow);
    graphics.drawString(s, x, y, anchor);
  }
  
  /**
   * Takes the first image of /data/pic/<sheet>.png (no zero padding) and overwrites its bytes from
   * offset 41 on with the character's data, so one base image is varied per character. Both reads
   * must succeed and the data must fit in the image.
   */
  public byte[] loadCharBody(int index, int sheet) {
    byte[] image = readImageSlice(new StringBuffer().append("/data/pic/")
      .append(sheet).append(".png").toString(), 7, 0);
    byte[] charData = loadCharData(index);
    for (int i = 0; i < charData.length; i++)
      image[41 + i] = charData[i]; 
    return image;
  }
  
  /**
   * The file starts with a big-endian length that counts its own 4 bytes; the remaining bytes are
   * returned. A failure prints a message and returns null.
   */
  private byte[] loadCharData(int index) {
    byte[] colorData = null;
    try {
      DataInputStream is = new DataInputStream(
          getClass().getResourceAsStream(new StringBuffer()
            .append("/data/ch/").append(engine.getCharDataName(index))
            .append(".data").toString()));
      byte[] header = new byte[4];
      int i;
      for (i = 0; i < 4; i++)
        header[i] = is.readByte(); 
      colorData = new byte[readIntFromBytes(header) - 4];
      is.readFully(colorData);
      is.close();
    } catch (Exception e) {
      System.out.println("getColor ERROR!");
    } 
    return colorData;
  }
  
  /**
   * Same format and key as readImageFrames, but returns the raw bytes of image `slice`, which
   * starts at the sum of the earlier sizes. An out-of-range slice or a read failure gives null.
   */
  private byte[] readImageSlice(String path, int key, int slice) {
    InputStream is = null;
    byte[] data = null;
    byte[] header = new byte[4];
    int[] sizes = null;
    int total = 0, i;
    try {
      is = getClass().getResourceAsStream(path);
      for (i = 0; i < 4; i++)
        header[i] = (byte)is.read(); 
      int count = readIntFromBytes(header);
      byte[] lenBuffer = new byte[count * 4];
      sizes = new int[count];
      for (i = 0; i < lenBuffer.length; i++)
        lenBuffer[i] = (byte)is.read(); 
      for (i = 0; i < sizes.length; i++) {
        sizes[i] = packBytesToInt(lenBuffer[i * 4], lenBuffer[i * 4 + 1], lenBuffer[i * 4 + 2], 
            lenBuffer[i * 4 + 3]);
        total += sizes[i];
      } 
      data = new byte[total];
      for (i = 0; i < data.length; i++)
        data[i] = (byte)(is.read() - key); 
      is.close();
      is = null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } 
    if (slice >= sizes.length)
      return null; 
    int start = 0;
    for (i = 0; i < slice; i++)
      start += sizes[i]; 
    byte[] result = new byte[sizes[slice]];
    for (i = 0; i < result.length; i++)
      result[i] = data[start + i]; 
    return result;
  }
  
  // '$' toggles red highlighting, '|' starts a new line
  void drawWrappedText(String s, int x, int y, int w, int h, int color) {
    if (s != null && s.length() != 0) {
      // Every character advances by the width of one wide glyph, so text sits on a fixed grid that
      // indent centers in w. With w 200 and a 12 px glyph, 200 % 12 = 8 gives indent 4, and 16
      // characters fit before the pen passes x + 188 and wraps.
      int charWidth = font.charWidth('国');
      int lineHeight = 20;
      int indent = w % charWidth / 2;
      int penX = x + indent;
      int penY = y;
      int chColor = color;
      graphics.setColor(color);
      char[] schar = s.toCharArray();
      for (int i = 0; i < schar.length; i++) {
        char ch = schar[i];
        if (ch == '$') {
          if (chColor == color) {
            chColor = colorRed;
          } else {
            chColor = color;
          } 
          graphics.setColor(chColor);
        } else if (ch == '|') {
          penX = x + indent;
          penY += lineHeight;
        } else {
          graphics.drawChar(ch, penX, penY, 20);
          penX += charWidth;
          if (penX > x + w - charWidth) {
            penX = x + indent;
            penY += lineHeight;
          } 
        } 
      } 
    } 
  }
  
  /**
   * mapResources[8] is the backdrop number and also indexes `colors`, so it must be 0..4. A
   * negative value removes the backdrop and sets backdropWidth to -1, which drawWorldMap skips.
   */
  public void loadBackgroundImage(int stage) {
    int[] colors = { 8958160, 2130064, 11900245, 13815984, 13616273 };
    if (engine.mapResources[8] < 0) {
      backdropImage = null;
      backdropWidth = -1;
      backdropColor = 0;
      runGarbageCollection();
      return;
    } 
    try {
      backdropImage = Image.createImage(new StringBuffer().append("/data/pic/b/")
          .append(engine.mapResources[8]).append(".png").toString());
      backdropWidth = (short)backdropImage.getWidth();
      backdropColor = colors[engine.mapResources[8]];
      engine.groundOffset = engine.readIntArray("/data/dat/earth.data")[stage];
    } catch (Exception e) {
      // A failure only prints; fields assigned before the failing step keep their new values.
      System.out.println("image create error ");
    } 
  }
  
  /**
   * While skillUpgradesLeft is positive the next level (skillLevel + 2) and the costs
   * skillCosts[1..3] show, each blinking while its skillLacks entry is positive; ok appears only
   * when checkSkillUpgrade() returns 7.
   */
  public void drawAbilityScreen() {
    drawBackground();
    drawPanel(0, 48, 140, 64, 2);
    drawRoundedFrame(142, 48, 178, 64, 8);
    drawPanel(0, 114, 140, 86, 0);
    drawPanel(142, 114, 178, 86, 1);
    drawNumberWithIconRight(engine.money, 300, 20);
    graphics.setClip(25, 51, 90, 56);
    drawRegionPlain(42, GameData.portraits[engine.masterIndex], 115, 113, 40);
    graphics.setClip(0, 0, width, height);
    if (engine.skillUpgradesLeft > 0) {
      drawStringColor("有进步了啊", 175, 75, 36, textColor);
      drawStringColor("要提升功力吗", 175, 100, 36, textColor);
      drawStringColor((new StringBuffer()).append("提升功力:")
          .append(engine.skillLevel + 2).append("成").toString(), 8, 120, 
          20, textColor);
      drawStringColor((new StringBuffer()).append("必杀次数:")
          .append(engine.skillCosts[4]).append("次").toString(), 8, 150, 
          20, textColor);
    } else {
      drawStringColor("已达到", 175, 75, 36, textColor);
      drawStringColor("最高级!", 175, 100, 36, textColor);
      drawStringColor("当前功力:10成", 8, 120, 20, textColor);
      drawStringColor("当前必杀:10次", 8, 150, 20, textColor);
    } 
    if (engine.skillUpgradesLeft > 0) {
      drawStringColor("需求", 150, 124, 20, textColor);
      if (engine.skillLacks[0] <= 0 || engine.frameCounter / 2 % 2 != 0) {
        drawLabelRow(133, 2, 206, 132, 20, 20);
        drawNumber(10, engine.skillCosts[1], 254, 140, 20);
      } 
      if (engine.skillLacks[1] <= 0 || engine.frameCounter / 2 % 2 != 0) {
        drawRegionPlain(44, 17, 222, 146, 20);
        drawNumber(10, engine.skillCosts[2], 254, 158, 20);
      } 
      if (engine.skillLacks[2] <= 0 || engine.frameCounter / 2 % 2 != 0)
        drawNumberWithIcon(engine.skillCosts[3], 238, 182, 36); 
    } 
    if (engine.checkSkillUpgrade() == 7) {
      drawOkCancelButtons("ok", "cancel");
    } else {
      if (engine.skillUpgradesLeft > 0 && engine.frameCounter / 2 % 2 != 0)
        drawOutlinedString("不能满足需求", 2, height - 2, 
            36, 16777215, textColor); 
      drawOkCancelButtons("", "cancel");
    } 
  }
  
  /**
   * Draws ss[indices[i]] on consecutive lines step apart; the int overload below draws ss[from] ..
   * ss[to - 1] the same way.
   */
  public void drawStringLines(String[] ss, int x, int y, int step, int anchor, int color, byte[] indices) {
    graphics.setColor(color);
    for (int i = 0; i < indices.length; i++) {
      String s = ss[indices[i]];
      graphics.drawString(s, x, y + i * step, anchor);
    } 
  }

  public void drawStringLines(String[] ss, int x, int y, int step, int anchor, int color, int from, int to) {
    graphics.setColor(color);
    int j = 0;
    for (int i = from; i < to; i++, j++) {
      String s = ss[i];
      graphics.drawString(s, x, y + j * step, anchor);
    } 
  }
  
  public void drawPotionShop() {
    String[] labels = { 
        (new StringBuffer()).append("生命回复")
        .append(engine.potionData[engine.potionStride * 0 + 4]).append("%")
        .toString(), 
        (new StringBuffer()).append("生命回复")
        .append(engine.potionData[engine.potionStride * 1 + 4]).append("%")
        .toString(), "内力全满", "生命内力全满" };
    // potionData has potionStride entries per potion: [3] item icon plus 25, [4] a percentage, [5]
    // price. Rows below potionUnlocked show the price, the rest labels 127..129; a hero other than
    // 0 gets a different first description.
    byte unlocked = engine.potionUnlocked;
    byte selected = engine.potionCursor;
    if (engine.heroIndex > 0)
      labels[0] = "速度提升"; 
    drawBackground();
    graphics.setClip(22, 0, width - 22, 51);
    drawPlayerPanel();
    graphics.setClip(0, 0, width, height);
    drawNumberWithIconRight(engine.money, 300, 20);
    drawPanel(0, 58, 128, 64, 2);
    drawRoundedFrame(0, 125, 128, 71, 8);
    graphics.setClip(19, 61, 90, 56);
    drawRegionPlain(42, GameData.portraits[engine.potionSeller], 109, 123, 40);
    graphics.setClip(0, 0, width, height);
    for (int i = 0; i < 4; i++) {
      // An entry of 30 in column 3 selects item icon 5.
      int icon = engine.potionData[engine.potionStride * i + 3] - 25;
      if (i == selected) {
        drawTabActive(130, 58 + i * 35, 190);
        drawRegionPlain(44, icon, 152, 89 + i * 35 - engine.frameCounter / 
            4 % 2, 36);
        drawOutlinedString(GameData.itemNames[icon], 192, 
            87 + i * 35, 36, textColor, 
            16777215);
      } else {
        drawTabIdle(130, 58 + i * 35, 190);
        drawRegionPlain(44, icon, 152, 89 + i * 35, 36);
        drawStringColor(GameData.itemNames[icon], 192, 87 + i * 35, 
            36, textColor);
      } 
      if (i < unlocked) {
        drawNumberWithIconRight(engine.potionData[engine.potionStride * i + 5], 
            314, 81 + i * 35);
      } else {
        drawLabelRow(127, 3, 267, 85 + i * 35, 36, 20);
      } 
    } 
    drawArrowUp(centerX + 46 + 16, 60, 1);
    drawArrowDown(centerX + 46 + 16, 193, 1);
    int selectedIcon = engine.potionData[engine.potionStride * selected + 3] - 25;
    drawStringColor(GameData.itemNames[selectedIcon], 4, 152, 36, textColor);
    drawStringColor(labels[selected], 4, 172, 36, textColor);
    drawOkCancelButtons("ok", "cancel");
  }
  
  public void drawUpgradeScreen() {
    String[] labels = { 
        (new StringBuffer()).append("攻击").append(
          engine.buffData[engine.buffStride * 0 + 5])
        .append("%").toString(), 
        (new StringBuffer()).append("生命").append(
          engine.buffData[engine.buffStride * 1 + 5])
        .append("%").toString(), 
        (new StringBuffer()).append("经验").append(
          engine.buffData[engine.buffStride * 2 + 5])
        .append("%").toString(), "内力无限" };
    // buffData rows are buffStride long: [3] cost, [5] percentage, [6] name and portrait index.
    // buffCursor must be 0..3 to match labels and pickupIcons.
    byte cursor = engine.buffCursor;
    int top = 56;
    drawBackground();
    // The player panel is clipped to the top 87 px so it stays above this page's panels.
    graphics.setClip(0, 0, width, 31 + top);
    drawPlayerPanel();
    graphics.setClip(0, 0, width, height);
    drawPanel(8, 32 + top, 112, 64, 2);
    drawRoundedFrame(120 + 2, 32 + top, width - 16 - 112, 64, 8);
    graphics.setClip(8 + 3, 32 + 3 + top, 90, 56);
    drawRegionPlain(42, GameData.portraits[engine.buffData[engine.buffStride * cursor + 6]], 98 + 3, 
        97 + top, 40);
    graphics.setClip(0, 0, width, height);
    drawRegionPlain(26, pickupIcons[cursor][0], 120 + 24, 48 + 4 + top, 3);
    int icon = engine.buffData[engine.buffStride * cursor + 6];
    drawOutlinedString(GameData.names[icon], 118, 36 + top, 24, 
        textColor, 16777215);
    drawStringColor("一次任务内", 160 + 26, 34 + top, 20, textColor);
    drawStringColor(labels[cursor], 186, 54 + top, 20, textColor);
    drawStringColor("花费:", 120 + 14, 74 + top, 20, textColor);
    drawNumberWithIcon(engine.buffData[engine.buffStride * cursor + 3], 186, 87 + 
        top, 36);
    drawNumberWithIcon(engine.money, 300, 20, 40);
    drawOkCancelButtons("ok", "cancel");
  }
  
  /**
   * oldStats and newStats are parallel to the five label ids and drawn with an arrow between them.
   */
  public void drawLevelUpScreen() {
    drawWorldMap();
    drawTabActive((width - 102) / 2, 24, 102);
    drawStringColor("等级提升", centerX, 54, 33, textColor);
    drawPanel(56, 56, 208, 146, 4);
    short[] ids = { 133, 102, 138, 98, 142 };
    for (int i = 0; i < ids.length; i++) {
      drawLabelRow(ids[i], 2, 64, 80 + i * 20, 36, 20);
      drawNumber(10, engine.oldStats[i], 160, 75 + 20 * i, 40);
      drawRegionPlain(26, 93, 190, 80 + 20 * i, 33);
      drawNumber(0, engine.newStats[i], 240, 75 + 20 * i, 40);
    } 
    drawNextButton(0, centerX, 192);
  }
  
  /**
   * Draws only for state 1, the killAll notice and a current/target count for killTargetIndex, and
   * for state 2; all these lines share one position.
   */
  private void drawTaskProgress(int[] counts, int state, int index, int target) {
    if (state == 1) {
      if (engine.killAll > 0)
        drawOutlinedString("杀死全部敌人！", 3, 60, 20, 
            textColor, 16777215); 
      if (index >= 0)
        drawOutlinedString((new StringBuffer()).append(
            GameData.taskTexts[4]).append(counts[index]).append("/")
            .append(target).toString(), 3, 60, 20, textColor, 
            1048575); 
    } else if (state == 2) {
      drawOutlinedString("任务已完成！", 3, 60, 20, textColor, 
          1048575);
    } 
  }
  
  /**
   * Frames 70 + kind and 80 + kind of set 26 alternate every 4 frames.
   */
  private void drawHighlight(int kind, int x, int y) {
    drawRegionPlain(26, ((engine.frameCounter / 4 % 2 == 0) ? 70 : 80) + kind, 
        x, y, 3);
  }
  
  /**
   * tradeStep 0 is the sell/buy chooser beside the selected item row (rows 38 px apart from y 52)
   * with tradeMode highlighted; 1 the amount screen; 2 the result text; 3 the hero change
   * question.
   */
  private void drawTradeDialog(int mode) {
    switch (mode) {
      case 0:
        int y = 52 + 38 * (engine.selectedItem - engine.itemScroll);
        drawBorderBox(140, y, 48, 28, 5);
        drawBorderBox(140, y + 30, 48, 28, 5);
        drawBorderBox(140, y + engine.tradeMode * 30, 48, 28, 6);
        drawArrowUpAnim(164, y, 1);
        drawArrowDownAnim(164, y + 58, 1);
        drawStringColor("卖出", 145, y + 2, 20, textColor);
        drawStringColor("买入", 145, y + 32, 20, textColor);
        break;
      case 1:
        drawPanel(16, 48, 288, 148, 0);
        graphics.setColor(textColor);
        graphics.drawString("道具名称:", 70, 60, 20);
        graphics.drawString("现有数量:", 70, 90, 20);
        graphics.drawString((new StringBuffer()).append(
            (engine.tradeMode == 0) ? "卖出" : "买入").append("数量:")
            .toString(), 70, 120, 20);
        graphics.drawString("交易金额:", 70, 150, 20);
        drawRegionPlain(44, engine.selectedItem, 160, 86, 36);
        graphics.drawString(GameData.itemNames[engine.selectedItem], 200, 84, 36);
        drawNumber(10, engine.itemCounts[engine.selectedItem], 177, 106, 36);
        drawNumber(20, engine.tradeAmount, 210, 137, 40);
        // Buying (tradeMode above 0) costs twice the price: 3 items at price 10 sell for 30 and
        // buy for 60.
        int total = engine.tradeAmount * engine.itemPrice;
        if (engine.tradeMode > 0)
          total *= 2; 
        drawNumberWithIcon(total, 175, 166, 36);
        drawArrowLeftAnim(178, 132, 1);
        drawArrowRightAnim(230, 132, 1);
        break;
      case 2:
        drawPanel(16, 70, width - 32, 100, 4);
        drawWrappedText(
            (new StringBuffer()).append(
              (engine.tradeMode == 0) ? "卖出" : "买入")
            .append(GameData.itemNames[engine.selectedItem]).append(engine.tradeAmount)
            .append("个").toString(), 
            20, 74, width - 40, 100, textColor);
        drawNextButton(5, centerX, 162);
        break;
      case 3:
        // Indexed by heroIndex, so it must be 0..2.
        String[] names = { "风云", "秦琼", "杨林" };
        drawPanel(16, 80, width - 32, 100, 4);
        drawStringColor(
            (new StringBuffer()).append("当前主角为")
            .append(names[engine.heroIndex]).toString(), centerX, 
            100, 17, textColor);
        drawStringColor("是否更换!", centerX, 130, 17, textColor);
        drawOkCancelButtons("yes", "no");
        break;
    } 
  }
  
  public void drawMapView() {
    drawWorldMap();
  }
  
  /**
   * On failure zoneImageVisible is reset to 0, so drawCutscene does not try to draw the missing
   * image.
   */
  public void loadZoneImage(int index) {
    try {
      zoneImage = Image.createImage(new StringBuffer().append("/data/pic/z/")
          .append(index).append(".png").toString());
    } catch (Exception e) {
      zoneImage = null;
      engine.zoneImageVisible = 0;
    } 
  }
  
  public void clearZoneImage() {
    zoneImage = null;
    runGarbageCollection();
  }
  
  /**
   * Same as drawSpriteGroup but reads the engine's cutscene arrays.
   */
  private void drawSpriteByList(int group, int flip, int x, int y) {
    short start = engine.cutsceneOffsets[group];
    short end = engine.cutsceneOffsets[group + 1];
    for (int i = start; i < end; i += 5)
      drawRegionFrame(engine.cutsceneData[i], engine.cutsceneData[i + 1], x - engine.cutsceneData[i + 2] * flipTable[flip][2], 
          y + engine.cutsceneData[i + 3], transformAnchors[flip][engine.cutsceneData[i + 4]], 
          transforms[engine.cutsceneData[i + 4]]); 
  }
  
  public void drawCutscene() {
    fillScreen(engine.sceneColor);
    drawOutlinedString(engine.sceneTitles[engine.sceneIndex], centerX, centerY - 20, 33, 16777148, 
        11029248);
    if (engine.zoneImageVisible > 0)
      graphics.drawImage(zoneImage, 40, -80, 20); 
    if (engine.cutsceneSpriteVisible > 0)
      drawSpriteByList(engine.cutsceneGroup, 0, 140, 20); 
    graphics.setColor(0);
    // The 40 px black bars at both sides are drawn after the scene, covering anything drawn there.
    graphics.fillRect(0, 0, 40, height);
    graphics.fillRect(width - 40, 0, 40, height);
    if (engine.skippable)
      drawStringColor("0键跳过", centerX, height - 2, 33, 255); 
  }
  
  /**
   * Unlike drawLoadProgress, the total is the current load list's length and the step counts from
   * 0, so step 4 of a 10-entry list shows 50%.
   */
  public void drawLoadingBar() {
    clearScreen();
    int progress = engine.loadStep;
    int[] colors = { 11793870, 16317364, 9368060, 365718 };
    drawWrappedText(engine.loadingText, 60, 60, width - 40 - 80, 100, 
        colors[progress % colors.length]);
    drawStringColor(new StringBuffer().append("数据载入中")
        .append((progress + 1) * 100 / (engine.loadLists[engine.loadListIndex]).length)
        .append("%")
        .toString(), centerX, height - 45, 
        17, 16777215);
    fillRectColor(68, 159, scaleProgress(progress + 1, 
          (engine.loadLists[engine.loadListIndex]).length, 196), 26, 16295936);
    drawRegionPlain(27, 33, centerX, height - 90, 17);
  }
  
  /**
   * Every 4 frames the base switches between frames 45 and 46 and the icon between 10 and 6 px
   * above it.
   */
  public void drawBlinkIcon(int icon, int x, int y) {
    if (engine.frameCounter / 4 % 2 == 0) {
      drawRegionPlain(44, 45, x, y, 33);
      drawRegionPlain(44, icon, x, y - 10, 33);
    } else {
      drawRegionPlain(44, 46, x, y, 33);
      drawRegionPlain(44, icon, x, y - 6, 33);
    } 
  }
  
  /**
   * rewardHero 0 or 1 picks the item and hero texts. Page 0 shows the item with
   * collectedCounts[hero * 2] out of 5; page 1 shows the hero portrait clipped to the title panel.
   */
  public void drawEventPopup() {
    byte hero = engine.rewardHero;
    byte page = engine.rewardPage;
    int offsetY = 50;
    short[][] slots = { 
        { 44, (short)(21 + hero * 2), (short)centerX, 61 }, 
        { 42, (short)(1 + hero * 2), (short)centerX, 61 } };
    String[] names = { "秦琼", "杨林" };
    String[] counts = { "二", "五" };
    String[] titles = { "秦琼马鞍", "杨林虎符" };
    String[] bodies = new String[2];
    bodies[0] = (new StringBuffer()).append("恭喜您获得贵重道具！|只要集满")
      .append(5)
      .append("个，就能获得这位【英雄】！").append("|推荐在第")
      .append(counts[hero]).append("章最后一个任务反复获得").toString();
    bodies[1] = (new StringBuffer()).append(
        "恭喜您获得【$").append(names[hero])
      .append("$】！|在任务中可以使用了！|").append(
        "全新的武器，全新的必杀技|")
      .append("再次体验升级的快感吧！").toString();
    drawWorldMap();
    drawPanel(16, 30, width - 32, 30, 4);
    if (page == 0)
      drawStringColor(titles[hero], 20, -15 + offsetY, 20, 
          textColor); 
    drawPanel(16, 80 + offsetY - 60, width - 32, 146, 4);
    if (page == 1)
      graphics.setClip(16, 30, width - 32, 30); 
    if (page == 0) {
      drawRegionPlain(slots[page][0], slots[page][1], slots[page][2], 
          slots[page][3] + 42 - 60, 3);
      drawRegionPlain(26, 96, 250, 52, 33);
      drawNumber(0, engine.collectedCounts[hero * 2], 245, 50, 40);
      drawNumber(10, 5, 258, 50, 36);
    } else if (page == 1) {
      drawRegionPlain(slots[page][0], slots[page][1], slots[page][2], 
          slots[page][3], 33);
    } 
    graphics.setClip(0, 0, width, height);
    drawWrappedText(bodies[page], 20, 22 + offsetY, width - 40, 100, 
        textColor);
    drawNextButton(0, centerX, 156 + offsetY);
  }
  
  /**
   * helpActor is drawn at offset (40, -20) over a cleared screen, with the wrapped help text in a
   * panel below.
   */
  public void drawHelpText() {
    clearScreen();
    drawUnitSpriteList(engine.helpActor, 40, -20);
    drawPanel(8, 162, width - 16, 70, 0);
    drawWrappedText(engine.helpText, 10, 164, width - 20, 100, 
        textColor);
    drawLabelRow(159, 2, width - 40, height, 36, 20);
  }
  
  /**
   * Draws nothing unless visible is positive; kind 0 shows an experience gain with value, kind 1 a
   * fixed message, other kinds nothing.
   */
  public void drawPopupText(int kind, int value, int visible, int x, int y, int anchor) {
    if (visible > 0) {
      String s;
      switch (kind) {
        case 0:
          s = (new StringBuffer()).append("经验+").append(value).toString();
          drawStringColor(s, x, y, anchor, textColor);
          break;
        case 1:
          s = "金钱上限不足！";
          drawStringColor(s, x, y, anchor, textColor);
          break;
      } 
    } 
  }
  
  /**
   * Asks the platform, through the MIDlet, to open a fixed link; ConnectionNotFoundException is
   * only printed.
   */
  public void openWebsite() {
    try {
      midlet.platformRequest(
          "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
    } catch (ConnectionNotFoundException ex) {
      ex.printStackTrace();
    } 
  }
  
  public void noop() {}
  
  /**
   * Full-screen prompt with its two choice labels in the bottom corners, drawn straight to the
   * Graphics.
   */
  public void drawExitConfirm() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(16777215);
    graphics.drawString("确认退出？", centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawString("否", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
    graphics.drawString("是", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }
}
