/*
 * Tests the play mode by starting a "play" game at stage 2 in a temporary save folder before each
 * test. Some tests drive whole 50 ms frames with simulated key presses; others set play and track
 * state by hand and call single methods. Track fields and fillSlot are reached through reflection
 * by the field and fill helpers. The row helper resets row slots 7 to 10 before mark and take are
 * probed. All tests share the fields set in startGig, so a test that starts another game must
 * reassign the fields it then uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayTest
{
  /**
   * JUnit gives each test a fresh folder, and start points the save directory at it, so gold saved
   * by one test cannot show up in another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  main game;
  PlayMode play;
  Track track;
  SpriteArchive display;

  @Before
  public void startGig()
  {
    game = StartTest.start(folder, "play", 2);
    play = game.play;
    track = play.trackState;
    display = game.display;
  }

  int[] field(String name) throws Exception
  {
    // Field.get returns the track's own array reference, so writes through the result change the
    // live track state and later reads see the track's own updates.
    return (int[]) track.getClass().getField(name).get(track);
  }

  void fill(int slot) throws Exception
  {
    // getMethod finds only public methods, so this call needs fillSlot to stay public with exactly
    // the (SpriteArchive, int) parameters.
    track.getClass().getMethod("fillSlot", SpriteArchive.class, int.class).invoke(track, display, slot);
  }

  /** Sets the row slots 7..10 to the given lanes and mark kinds, unmarked and at rest. */
  void row(int[] lanes, int[] kinds) throws Exception
  {
    // Both arrays passed in need at least four entries, which land in slots 7, 8, 9 and 10.
    System.arraycopy(lanes, 0, field("slotLanes"), 7, 4);
    System.arraycopy(kinds, 0, field("slotMarks"), 7, 4);
    // riseOffsets is read as a Cursor array; zeroing each y puts the slots at rest, and clearMarks
    // then removes any mark left from earlier calls.
    for (Cursor rise : (Cursor[]) track.getClass().getField("riseOffsets").get(track))
    {
      rise.y = 0;
    }
    track.clearMarks();
  }

  /** Plays on through the frame, fire every period frames and Right to an unplayed record between; true if still going. */
  boolean playOn(int period, int frames)
  {
    // Stops at the frame limit or at the first frame that reports the game is over, whichever
    // comes first.
    boolean going = true;
    for (int f = 0; f < frames && going; f++)
    {
      int key = 0;
      // Enter goes on every frame in phase 0, every 20th frame in phase 3, and every period-th
      // frame in phases 1 and 2. With period 40, Enter falls on frames 0, 40 and 80, and Right may
      // fall on frames 20 and 60. Right is sent only if the record under the sequencer focus has a
      // nonzero played entry.
      if (play.phase == 0 || play.phase == 3 && f % 20 == 0 || (play.phase == 1 || play.phase == 2) && f % period == 0)
      {
        key = KeyEvent.VK_ENTER;
      }
      else if ((play.phase == 1 || play.phase == 2) && f % period == period / 2 && play.played[game.sequencer.focus] != 0)
      {
        key = KeyEvent.VK_RIGHT;
      }
      if (key != 0)
      {
        // The key is held for exactly one frame: it is set before game.frame and cleared after it.
        display.addFlagBits(key, true);
      }
      going = game.frame(50);
      if (key != 0)
      {
        display.addFlagBits(key, false);
      }
      // Checked after every frame, so a single frame that lets turnsUsed pass turnLimit fails the
      // test.
      assertTrue(play.turnsUsed <= play.turnLimit);
    }
    return going;
  }

  @Test
  public void aGigIsPlayedToItsEndAndItsScoreGoesToGold()
  {
    // 20000 frames is only an upper bound; the gig must end before it for going to be false.
    boolean going = playOn(40, 20000);
    assertFalse(going);
    assertEquals(5, play.outcome);
    assertEquals(game.sequencer.dialog.itemCount, play.progress);
    assertTrue(play.progress >= play.goalValue || play.turnsUsed == play.turnLimit);
    // A fresh save folder starts with 2000 gold, so the banked score must be added exactly once.
    assertEquals(2000 + play.bankedScore, game.generator.gold);
    // Starting a new shop game on the same folder reads the gold back from the save.
    assertEquals(game.generator.gold, StartTest.start(folder, "shop", 2).generator.gold);
  }

  @Test
  public void aBriskGigPlaysNoRecordPastItsTurnsAndEnds()
  {
    // Only game, play and display are reassigned, because this test does not use track.
    game = StartTest.start(folder, "play", 4);
    play = game.play;
    display = game.display;
    assertFalse(playOn(24, 20000));
    assertEquals(5, play.outcome);
  }

  @Test
  public void fillSlotFollowsStageTwosOrderThenPlacesOneMarkAWindow() throws Exception
  {
    DjSequencer.Stage stage = game.sequencer.stages[2];
    // The stage's lane and bonus counts are passed in unchanged.
    track.start(display, 2, stage.laneCounts, stage.bonusCounts);
    String lanes = "";
    for (int i = 0; i < 8; i++)
    {
      fill(0);
      lanes += field("slotLanes")[0];
      assertEquals(-1, field("slotMarks")[0]);
    }
    // At stage 2 the first eight fills of slot 0 give lanes 0,0,0,0,1,0,1,0, and none of them
    // places a mark.
    assertEquals("00001010", lanes);

    stage = game.sequencer.stages[5];
    track.start(display, 5, stage.laneCounts, stage.bonusCounts);
    // 48 / 7 is 6 in integer division, so 48 notes fall into 8 windows of 6. Window 7 covers notes
    // 42 to 47 and must stay empty, while windows 0 to 6 get one mark each.
    int window = 48 / 7;
    int[] marksPerWindow = new int[8];
    int[] kinds = new int[2];
    for (int note = 0; note < 48; note++)
    {
      fill(0);
      int kind = field("slotMarks")[0];
      if (kind != -1)
      {
        marksPerWindow[note / window]++;
        kinds[kind]++;
      }
    }
    assertEquals("[1, 1, 1, 1, 1, 1, 1, 0]", java.util.Arrays.toString(marksPerWindow));
    assertEquals(4, kinds[0]);
    assertEquals(3, kinds[1]);
  }

  @Test
  public void markPrefersStrongKindsAndTakeTakesAMarkOnce() throws Exception
  {
    // Slots 7 to 10 get lanes 2, 2, 2, 3 with kinds 1, 0, -1, 1.
    row(new int[] {2, 2, 2, 3}, new int[] {1, 0, -1, 1});
    // This is the live array, so the assertions below see what each mark call changed.
    int[] states = field("slotStates");
    // At 90, the first lane-2 mark goes to slot 7 with kind 1, and the repeat calls mark slots 8
    // and then 9.
    track.mark(2, 90);
    assertEquals("[1, 0, 0, 0]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(states, 7, 11)));
    track.mark(2, 90);
    assertEquals(1, states[8]);
    track.mark(2, 90);
    assertEquals(1, states[9]);
    track.clearMarks();
    // After clearing, 50 on lane 2 marks slot 8 (kind 0) rather than slot 7. Lane 3 at 50 leaves
    // slot 10 (kind 1) unmarked, and lane 2 at 10 marks slot 9 (kind -1).
    track.mark(2, 50);
    assertEquals(1, states[8]);
    track.mark(3, 50);
    assertEquals(0, states[10]);
    track.mark(2, 10);
    assertEquals(1, states[9]);
    assertEquals(0, states[7]);

    // take on marked slot 8 returns 2 once and -1 after that. It also returns -1 for unmarked slot
    // 7 and for slot 9 asked with lane 3.
    assertEquals(2, track.take(8, 2));
    assertEquals(-1, track.take(8, 2));
    assertEquals(-1, track.take(7, 2));
    assertEquals(-1, track.take(9, 3));

    // After item 6, mark on lane 5 at 0 marks slot 10, and take returns 3 for it.
    track.applyItem(display, 0, 6);
    track.mark(5, 0);
    assertEquals(1, states[10]);
    assertEquals(3, track.take(10, 5));
  }

  @Test
  public void itemsRecolourAtMostThreeNotesOrAWholeLaneAndLockOnlyLocks() throws Exception
  {
    int[] lanes = field("slotLanes");
    int[] staged = field("stagedLanes");
    // Eleven lanes, including -1 at index 9 and 0 at index 10.
    int[] start = {1, 1, 2, 2, 2, 3, 4, 5, 5, -1, 0};
    System.arraycopy(start, 0, lanes, 0, 11);
    // Item 6 leaves every staged lane at 0 and does not set redraw.
    track.applyItem(display, 0, 6);
    assertTrue(java.util.Arrays.stream(staged).allMatch(v -> v == 0));
    assertFalse(track.getClass().getField("redraw").getBoolean(track));

    track.applyItem(display, 0, 0);
    int changed = 0;
    for (int i = 0; i < 11; i++)
    {
      changed += staged[i] != start[i] ? 1 : 0;
      // Every staged entry either keeps its start lane or becomes 0, and exactly three change.
      assertTrue(staged[i] == start[i] || staged[i] == 0);
    }
    assertEquals(3, changed);

    track.applyItem(display, 0, 5);
    int turned = -1;
    for (int i = 0; i < 11; i++)
    {
      if (staged[i] != start[i])
      {
        assertEquals(0, staged[i]);
        // Every changed entry must come from one start lane, and turned records which lane that
        // is.
        assertTrue(turned == -1 || turned == start[i]);
        turned = start[i];
      }
    }
    assertTrue(turned > 0);
    // Every slot of the turned lane must now be 0, so the whole lane was recoloured, not just some
    // of its notes.
    for (int i = 0; i < 11; i++)
    {
      assertTrue(start[i] != turned || staged[i] == 0);
    }
  }

  void score(int[] wanted, int[] rowLanes, int strong) throws Exception
  {
    // The row gets no mark kinds, and all four row slots are then set to state 1 directly.
    row(rowLanes, new int[] {-1, -1, -1, -1});
    int[] states = field("slotStates");
    for (int i = 7; i < 11; i++)
    {
      states[i] = 1;
    }
    play.laneBands = wanted;
    Generator.Entry entry = game.generator.entries[0];
    for (int lane = 0; lane < 4; lane++)
    {
      // The first strong lanes get level 100 and the rest get 99; strong 2 gives 100, 100, 99, 99.
      entry.laneLevels[lane] = lane < strong ? 100 : 99;
    }
    // The score counters and the message queue are cleared so each call's totals stand alone.
    play.pendingScore = 0;
    play.totalScore = 0;
    play.queuedCount = 0;
    play.scoreHits(game.sequencer, display, game.generator, 0);
  }

  @Test
  public void scoreHitsAwardsCombosAndSingles() throws Exception
  {
    game.generator.bonuses[1] = 0;
    game.generator.bonuses[2] = 7;
    score(new int[] {0, 1, 2, 3}, new int[] {3, 2, 1, 0}, 0);
    assertEquals(4, play.pendingHits);
    // The expected totals are written as sums; the 7 set in bonuses[2] appears in both of the
    // first two.
    assertEquals(250 + 7 + 500, play.totalScore);
    score(new int[] {0, 0, 1, 1}, new int[] {1, 1, 0, 0}, 2);
    assertEquals(50 + 250 + 7 + 100 + 100, play.totalScore);
    score(new int[] {4, 5, 4, 4}, new int[] {0, 0, 0, 4}, 0);
    assertEquals(1, play.pendingHits);
    assertEquals(0, play.totalScore);
    game.sequencer.frameCounter = 500;
    // With no hit, scoreHits resets frameCounter from 500 to 0.
    score(new int[] {5, 5, 5, 5}, new int[] {0, 0, 0, 4}, 0);
    assertEquals(0, play.pendingHits);
    assertEquals(0, game.sequencer.frameCounter);
  }

  int timing(int gaugeX, int gaugeY)
  {
    // Phase 3, hit phase 0, both gauge limits at 2000 and an empty queue, then command 1; the
    // bonus is read from bonusPoints.
    play.phase = 3;
    play.hitPhase = 0;
    play.gaugeLimitX = 2000;
    play.gaugeLimitY = 2000;
    play.gaugeX = gaugeX;
    play.gaugeY = gaugeY;
    play.queuedCount = 0;
    play.handleCommand(game.sequencer, display, game.generator, 1);
    return play.bonusPoints;
  }

  @Test
  public void theTimingBonusFollowsHowCloseTheGaugesMeet()
  {
    // Equal gauges give 100, a gap of 80 gives 50, 180 gives 25 and 200 gives 0. The message
    // queued for the exact hit differs from the one queued for the miss.
    assertEquals(100, timing(1000, 1000));
    assertEquals(227, play.messageQueue[play.queuedCount - 1]);
    assertEquals(50, timing(1000, 1080));
    assertEquals(25, timing(1000, 1180));
    assertEquals(0, timing(1000, 1200));
    assertEquals(229, play.messageQueue[play.queuedCount - 1]);
  }

  @Test
  public void modeOneTwentyEightTiesProgressToTheBankedScore()
  {
    play.goalMode = 128;
    play.progress = 0;
    play.pendingScore = 300;
    play.changed = 1;
    play.pendingBonus = 20;
    // In mode 128 the pending score of 300 and bonus of 20 are banked as 320, and progress follows
    // to 320. In mode 0 a further bonus leaves progress at 320.
    play.advanceScore(display, 50);
    assertEquals(320, play.bankedScore);
    assertEquals(320, play.progress);
    play.goalMode = 0;
    play.pendingBonus = 30;
    play.advanceScore(display, 50);
    assertEquals(320, play.progress);
  }

  String rotation(int steps)
  {
    // Collects hudTag after each nextHudMessage call, separated by spaces.
    String tags = "";
    for (int i = 0; i < steps; i++)
    {
      play.nextHudMessage(display);
      tags += play.hudTag + " ";
    }
    return tags.trim();
  }

  @Test
  public void theHudRotatesScoreGoalAndTurnsAndSkipsWhatDoesNotApply()
  {
    play.hudTag = 0;
    play.phase = 2;
    play.turnsUsed = 2;
    play.turnLimit = 8;
    // In phase 2 with turns left, the tags cycle through three values. Phase 1 drops 230 from the
    // cycle.
    assertEquals("230 183 231 230", rotation(4));
    play.phase = 1;
    play.hudTag = 0;
    assertEquals("183 231 183", rotation(3));
    play.phase = 2;
    play.outcome = 2;
    play.hudTag = 230;
    play.turnsUsed = 7;
    // With outcome 2, 232 appears at 7 of 8 turns but is skipped once turnsUsed reaches the limit.
    assertEquals("232 230", rotation(2));
    play.turnsUsed = 8;
    assertEquals("230 230", rotation(2));
    play.outcome = 0;
    play.goalMode = 64;
    play.stage = 3;
    // Goal modes 64 and 128 each show a single tag of their own.
    assertEquals("185", rotation(1));
    play.goalMode = 128;
    play.hudTag = 230;
    assertEquals("184", rotation(1));
  }

  @Test
  public void countItemsAndSeekNextWrapThroughHeldItems()
  {
    // 0x22 sets bits 1 and 5 of the held mask.
    play.heldMask = (byte) 0x22;
    game.generator.bonuses[4] = 0;
    game.generator.bonuses[5] = 2;
    game.generator.bonuses[6] = 0;
    assertEquals(4, play.countItems(game.generator));
    assertFalse(play.noItems);
    play.menuIndex = 7;
    // Stepping forward from 7 wraps to 1 and stepping back from 1 wraps to 7; a step of 0 leaves
    // the index at 7.
    play.seekNext(display, game.generator, 1);
    assertEquals(1, play.menuIndex);
    play.seekNext(display, game.generator, -1);
    assertEquals(7, play.menuIndex);
    play.seekNext(display, game.generator, 0);
    assertEquals(7, play.menuIndex);
    play.heldMask = 0;
    game.generator.bonuses[5] = 0;
    // With no held bits and no bonuses, the count is 0 and noItems is set.
    assertEquals(0, play.countItems(game.generator));
    assertTrue(play.noItems);
  }
}
