/*
 * Declares the output and resource callbacks the game engine relies on. There is one parameterless
 * draw method per screen or overlay, and int-indexed loaders and releasers for image sets,
 * equipment, backgrounds and zone art. Two further methods act on the application itself: opening
 * a website and stopping the game. Only drawPopupText takes drawing arguments; every other draw
 * method takes none.
 */
package app.game.core;

/**
 * The canvas methods that GameEngine calls: screens, image loading and the application itself.
 */
public interface GameScreen {
  void drawLoadingScreen();
  
  void drawLoadProgress();
  
  void drawSoundPrompt();
  
  void drawSplashImage();
  
  void drawTitleScreen();
  
  void drawIntroScreen();
  
  void drawClearArchivePrompt();
  
  void drawVolumeMenu();
  
  void drawHelpPage();
  
  void drawContactScreen();
  
  void drawBinaryChoice();
  
  void drawExitConfirm();
  
  void drawReturnPrompt();
  
  void drawStoryPanel();
  
  void drawCutscene();
  
  void drawHeroScreen();
  
  void drawLoadingBar();
  
  void drawMapView();
  
  void drawWorldMap();
  
  void drawAreaBanner();
  
  void drawPopupText(int kind, int value, int visible, int x, int y, int anchor);
  
  void drawUltimateScreen();
  
  void drawMissionDetail();
  
  void drawMissionMenu();
  
  void drawHelpText();
  
  void drawMainMenu();
  
  void drawDialogScreen();
  
  void drawTeachScreen();
  
  void drawTaskScreen();
  
  void drawStatPanel();
  
  void drawLevelUpScreen();
  
  void drawEventPopup();
  
  void drawResultScreen();
  
  void drawShopScreen();
  
  void drawPotionShop();
  
  void drawUpgradeScreen();
  
  void drawAbilityScreen();
  
  void drawScrollingText();
  
  void loadImageSet(int index);
  
  void loadEquipImages(int index);
  
  void loadBackgroundImage(int stage);
  
  void releaseImageSet(int index);
  
  /**
   * Works on the same index space as loadImageSet and releaseImageSet, so a caller can test a slot
   * before filling it or after releasing it.
   */
  boolean isImageSlotEmpty(int index);
  
  void loadZoneImage(int index);
  
  /**
   * Unlike loadZoneImage and the other image methods, clearing zone art takes no index.
   */
  void clearZoneImage();
  
  void openWebsite();
  
  void stopGame();
}
