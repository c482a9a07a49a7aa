package unnamed;

import java.awt.image.BufferedImage;

/**
 * A decoded image and its size; image is null until decodeImage fills it.
 */
public final class Sprite
{
  public BufferedImage image;
  public int width;
  public int height;
}
