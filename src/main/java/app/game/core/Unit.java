package app.game.core;

/**
 * A character: the hero, an enemy, the tutorial scarecrow or the help actor. Its animation rows
 * start at animBase: stand, walk, attack, hurt.
 */
public class Unit {
  public static final int STAND = 0;
  
  public static final int WALK = 1;
  
  public static final int ATTACK = 2;
  
  public static final int HURT = 3;
  
  public int x;
  
  public int y;
  
  public int hp;
  
  public int maxHp;
  
  public int attack;
  
  public int defense;
  
  /** Art index of the hero: 0, 1 or 3. */
  public int artIndex;
  
  public int barStyle;
  
  public int groundY;
  
  public int nameIndex;
  
  /** 0 boss (big bar), 1 and 2 smaller enemies. */
  public int tier;
  
  /** Row of GameData.enemyKinds, -1 for a unit that is no enemy. */
  public int kind = -1;
  
  public int animBase;
  
  public int timer;
  
  public boolean visible = true;
  
  public UnitStatus status = new UnitStatus();
  
  public SpriteEffect animation;
  
  public Unit(int animBase, int x, int y) {
    this.animBase = animBase;
    this.x = x;
    this.y = y;
    animation = new SpriteEffect(animBase, x, y, 0, true);
  }
  
  public void setAction(int action) {
    animation.setAnim(animBase + action);
  }
  
  public boolean isAction(int action) {
    return animation.anim == animBase + action;
  }
  
  public void update() {
    animation.x = x;
    animation.y = y;
    animation.update();
    barStyle = (maxHp > 0) ? hp * 100 / maxHp : 0;
  }
  
  public int[] getFrame(int offsetX, int offsetY) {
    animation.x = x;
    animation.y = y;
    return animation.getFrame(offsetX, offsetY);
  }
}
