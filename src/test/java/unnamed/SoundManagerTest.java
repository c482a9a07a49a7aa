/*
 * Tests the SoundManager's twenty effect slots in a "battle" game. play returns the first inactive
 * slot or -1 when all are busy. advance spends elapsed milliseconds on whole passes and counts
 * down repeats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundManagerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void playTakesTheFirstFreeSlotUntilAllTwentyAreBusy()
  {
    main game = StartTest.start(folder, "battle", 0);
    SoundManager effects = game.display.effects;
    effects.stopAll();
    assertEquals(0, effects.play(1, 2, 0, 50, 1));
    assertEquals(1, effects.play(1, 2, 0, 50, 1));
    // Clearing active frees slot 0, so the next play takes it and stores its first argument in
    // startCursor.x.
    effects.slots[0].active = false;
    assertEquals(0, effects.play(3, 4, 0, 50, 1));
    assertEquals(3, effects.slots[0].startCursor.x);
    for (int i = 2; i < 20; i++)
    {
      assertEquals(i, effects.play(0, 0, 0, 50, 1));
    }
    assertEquals(-1, effects.play(0, 0, 0, 50, 1));
    effects.stopAll();
    assertEquals(0, effects.countActive());
    // released, then initialised again: the channels are built anew
    effects.releaseAll(game.display);
    effects.initialize(game.display);
    assertEquals(0, effects.play(0, 0, 1, 50, 1));
    effects.drawAll(game.display);
  }

  @Test
  public void advanceRepeatsAPassAndCarriesTheRest()
  {
    SoundManager effects = StartTest.start(folder, "battle", 0).display.effects;
    effects.stopAll();
    int slot = effects.play(0, 0, 0, 50, 2);
    // One pass lasts frameCount * 50 ms. Advancing pass + 30 ends the first pass, drops repeats
    // from 2 to 1 and carries 30 ms. pass - 31 more reaches pass - 1, and one more millisecond
    // ends the slot.
    int pass = effects.slots[slot].frameCount * 50;
    assertTrue(pass > 0);
    effects.advance(pass + 30);
    assertTrue(effects.slots[slot].active);
    assertEquals(1, effects.slots[slot].repeats);
    assertEquals(30, effects.slots[slot].elapsed);
    effects.advance(pass - 31);
    assertTrue(effects.slots[slot].active);
    effects.advance(1);
    assertFalse(effects.slots[slot].active);
  }
}
