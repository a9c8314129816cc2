package app.game.core;

/**
 * A thing lying on a map: a dropped item that the hero picks up by walking over it.
 */
public class Obstacle extends SpriteEffect {
  public int item;
  
  public Obstacle(int item, int x, int y) {
    super(GameData.ANIM_DROP, x, y, 0, true);
    this.item = item;
  }
}
