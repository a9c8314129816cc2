import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameCanvas, shown once. Keeps itself in a static field so that the canvas
 * can end the application through exitGame().
 */
public class GameMIDlet extends MIDlet {
  static GameMIDlet instance;
  
  GameCanvas canvas;
  
  public GameMIDlet() {
    instance = this;
  }
  
  protected void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
    } 
  }
  
  protected void pauseApp() {
    if (canvas != null)
      canvas.hideNotify(); 
  }
  
  protected void destroyApp(boolean unconditional) {}
  
  public static void exitGame() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
