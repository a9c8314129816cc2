package app.game.core;

/**
 * One running animation at a position. An animation is a row of GameData.animData holding one
 * part (set, frame, dx, dy, transform index) per frame.
 */
public class SpriteEffect {
  public int anim;
  
  public int frame;
  
  public int x;
  
  public int y;
  
  /** 0 faces right, 1 faces left (mirrored). */
  public int facing;
  
  public int speedX;
  
  public boolean loop;
  
  public boolean active = true;
  
  public boolean dead;
  
  private int[] frameData = new int[6];
  
  public SpriteEffect(int anim, int x, int y, int facing, boolean loop) {
    this.anim = anim;
    this.x = x;
    this.y = y;
    this.facing = facing;
    this.loop = loop;
  }
  
  /** Switches to another animation from its first frame; the same one keeps running. */
  public void setAnim(int anim) {
    if (this.anim != anim) {
      this.anim = anim;
      frame = 0;
      dead = false;
    } 
  }
  
  public void update() {
    x += speedX;
    if (++frame >= GameData.animData[anim].length / 5)
      if (loop) {
        frame = 0;
      } else {
        frame--;
        dead = true;
      }  
  }
  
  public int[] getFrame(int offsetX, int offsetY) {
    frameData[0] = anim;
    frameData[1] = frame * 5;
    frameData[2] = frame * 5 + 5;
    frameData[3] = x + offsetX;
    frameData[4] = y + offsetY;
    frameData[5] = facing;
    return frameData;
  }
}
