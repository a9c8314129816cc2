package app.game.core;

/**
 * What is shown over a unit: icons[0] indexes GameCanvas.unitFrameMap, -1 for none.
 */
public class UnitStatus {
  public byte[] icons = { -1 };
}
