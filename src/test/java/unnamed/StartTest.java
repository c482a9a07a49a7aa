/*
 * Holds the game start helper that the other test classes use, plus a counter of non-black pixels,
 * and tests setup itself. start points the save-directory property at the test's temporary folder
 * before building main, and fails the test if setup refuses the mode or stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public static int litPixels(BufferedImage image)
  {
    int lit = 0;
    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        // Ignores alpha, so any non-black colour counts as lit.
        if ((image.getRGB(x, y) & 0xFFFFFF) != 0)
        {
          lit++;
        }
      }
    }
    return lit;
  }

  public static main start(TemporaryFolder folder, String mode, int stage)
  {
    System.setProperty("game.saveDir", folder.getRoot().getPath());
    main game = new main();
    assertTrue(game.setup(mode, stage));
    return game;
  }

  @Test
  public void setupLoadsTheArchiveSelectsAVariantAndDrawsAFrame()
  {
    main game = start(folder, "shop", 2);
    assertEquals(0, game.display.variant);
    assertEquals(7, game.display.getGroupCount(183));
    assertTrue(game.display.entries[722] != null && game.display.entries[882] != null);
    // A fresh shop game loads variant 0 and entries 722 and 882. Its first frame keeps running and
    // lights over 1000 pixels.
    assertTrue(game.frame(50));
    assertTrue(litPixels(game.display.source.backBuffer) > 1000);
  }

  @Test
  public void setupRefusesAnUnknownModeOrStage()
  {
    System.setProperty("game.saveDir", folder.getRoot().getPath());
    // Stage 11 and the mode "dance" both make setup return false.
    assertEquals(false, new main().setup("play", 11));
    assertEquals(false, new main().setup("dance", 2));
  }
}
