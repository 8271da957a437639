/**
 * A position in world units (4 to a pixel).
 */
public class Point {
  public int x, y;
}
