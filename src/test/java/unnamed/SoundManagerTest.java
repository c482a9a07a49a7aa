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
    SoundManager frames = game.display.frames;
    frames.stopAll();
    assertEquals(0, frames.play(1, 2, 0, 50, 1));
    assertEquals(1, frames.play(1, 2, 0, 50, 1));
    frames.slots[0].active = false;
    assertEquals(0, frames.play(3, 4, 0, 50, 1));
    assertEquals(3, frames.slots[0].startCursor.x);
    for (int i = 2; i < 20; i++)
    {
      assertEquals(i, frames.play(0, 0, 0, 50, 1));
    }
    assertEquals(-1, frames.play(0, 0, 0, 50, 1));
    frames.stopAll();
    assertEquals(0, frames.countActive());
    // released, then initialised again: the channels are built anew
    frames.releaseAll(game.display);
    frames.initialize(game.display);
    assertEquals(0, frames.play(0, 0, 1, 50, 1));
    frames.drawAll(game.display);
  }

  @Test
  public void advanceRepeatsAPassAndCarriesTheRest()
  {
    SoundManager frames = StartTest.start(folder, "battle", 0).display.frames;
    frames.stopAll();
    int slot = frames.play(0, 0, 0, 50, 2);
    int pass = frames.slots[slot].frameCount * 50;
    assertTrue(pass > 0);
    frames.advance(pass + 30);
    assertTrue(frames.slots[slot].active);
    assertEquals(1, frames.slots[slot].repeats);
    assertEquals(30, frames.slots[slot].elapsed);
    frames.advance(pass - 31);
    assertTrue(frames.slots[slot].active);
    frames.advance(1);
    assertFalse(frames.slots[slot].active);
  }
}
