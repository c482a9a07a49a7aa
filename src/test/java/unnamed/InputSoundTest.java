/*
 * Checks SpriteArchive's key handling and sound gating. Key events only set pending bits.
 * updateFlags turns those bits into this call's active and held flags and repeats a held key after
 * a delay. resetFlags clears pending and current state alike. The sound test installs its own MIDI
 * sequencer on the source and confirms that effects, music volume and vibration reach it only
 * while sound or vibration is enabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import javax.sound.midi.Sequencer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputSoundTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void aHeldKeyRepeatsOnTheTwelfthCallThenEveryThird()
  {
    SpriteArchive a = new SpriteArchive();
    a.addFlagBits(KeyEvent.VK_UP, true);
    StringBuilder up = new StringBuilder();
    // Each call advances 50 ms, and the up key stays held throughout.
    for (int call = 1; call <= 19; call = call + 1)
    {
      if (call == 16)
      {
        a.addFlagBits(KeyEvent.VK_RIGHT, true);
      }
      a.updateFlags(50);
      up.append(a.activeFlags);
      assertTrue(a.isFlagHeld(1));
    }
    // A new key on call 16 counts as pressed and restarts the timer, so call 18 repeats nothing.
    assertEquals("1000000000010014000", up.toString());
  }

  @Test
  public void pressReleaseInOneCallUnmappedKeysAndReset()
  {
    SpriteArchive a = new SpriteArchive();
    a.addFlagBits(KeyEvent.VK_ENTER, true);
    // A press and release before the same update still show as active for that one call, but never
    // as held. VK_A maps to no flag.
    a.addFlagBits(KeyEvent.VK_ENTER, false);
    a.addFlagBits(KeyEvent.VK_A, true);
    a.updateFlags(50);
    assertEquals(16, a.activeFlags);
    assertEquals(0, a.heldFlags);

    a.addFlagBits(KeyEvent.VK_A, true);
    a.addFlagBits(KeyEvent.VK_DOWN, true);
    a.addFlagBits(KeyEvent.VK_ESCAPE, true);
    // The unmapped A adds nothing to the pending bits.
    assertEquals(34, a.pendingFlagsOn);
    a.updateFlags(50);
    a.addFlagBits(KeyEvent.VK_LEFT, true);
    a.addFlagBits(KeyEvent.VK_DOWN, false);
    // resetFlags also discards the pending left and down events, so the next update produces
    // nothing.
    a.resetFlags();
    assertEquals(0, a.activeFlags | a.heldFlags | a.pendingFlagsOn | a.pendingFlagsOff);
    a.updateFlags(50);
    assertEquals(0, a.activeFlags | a.heldFlags);
  }

  @Test
  public void soundReachesTheSourceOnlyWhileReady()
  {
    SpriteArchive a = StartTest.start(folder, "shop", 2).display;
    ArchiveSource source = a.source;
    // A dedicated sequencer is installed as the effects player and shut down in finally.
    Sequencer effects = source.openSequencer();
    source.effects = effects;
    byte[] song = DjSequencer.midi(120, new int[4], 4);
    try
    {
      // With sound off, playSound leaves the volume at 255 and loads no sequence, and playEffect
      // is refused. playMusic still returns true but nothing plays.
      a.soundEnabled = false;
      a.stopMusic();
      a.playSound(986, 100, 1);
      assertFalse(a.playEffect(song, song.length, 0));
      assertTrue(a.playMusic(song, song.length, true, -1));
      assertNull(effects.getSequence());
      assertEquals(255, source.volume);
      assertFalse(a.isMusicPlaying());

      a.soundEnabled = true;
      // Once enabled, the volume passes through and the effect sequence runs.
      a.playSound(986, 100, 1);
      assertEquals(100, source.volume);
      assertTrue(effects.getSequence() != null && effects.isRunning());
      effects.stop();
      assertTrue(a.playEffect(song, song.length, 0));
      assertTrue(effects.isRunning());
      assertTrue(a.playMusic(song, song.length, true, -1));
      assertTrue(a.isMusicPlaying());
      a.stopMusic();
      assertFalse(a.isMusicPlaying());

      a.vibrate(300);
      assertEquals(300, source.vibration);
      // With vibration off, the source keeps the last duration of 300.
      a.vibrationEnabled = false;
      a.vibrate(40);
      assertEquals(300, source.vibration);
    }
    finally
    {
      source.shutdown();
    }
  }
}
