/*
 * Drives the battle mode through whole frames and also tests BattleSlot's scoring steps one by
 * one. The full-run test presses space just before each queued beat and checks that all four slots
 * play and that the damage ends up in the saved gold. The unit tests use a separate BattleSlot
 * with hand-set timelines and gauges, covering beat windows, damage chains, multipliers, blinking
 * levels, the gauge-to-bar mapping and the meter and cursor animations.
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

public class BattleTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  main game;
  DjSequencer seq;
  BattleSlot slot;

  @Before
  public void startBattle()
  {
    // The battle starts from a temporary save folder, and a second slot is prepared for the unit
    // tests.
    game = StartTest.start(folder, "battle", 0);
    seq = game.sequencer;
    slot = new BattleSlot();
    slot.initTables(game.display);
  }

  /**
   * A beat counts as due when it is unhandled, meaning its time is not negative, and within 39 ms,
   * because the integer division by 20 maps a difference of 39 to 1 and 40 to 2.
   */
  boolean beatDueAt(int time)
  {
    BattleSlot battle = game.battle;
    for (int i = battle.queueHead; i < battle.queueTail; i++)
    {
      if (battle.timeline[i] >= 0 && Math.abs((battle.timeline[i] - time) / 20) <= 1)
      {
        return true;
      }
    }
    return false;
  }

  @Test
  public void fireOnTheBeatsFillsFourSlotsAndEndsWithDamageAddedToGold()
  {
    BattleSlot battle = game.battle;
    String slotsPlayed = "";
    boolean held = false;
    boolean going = true;
    for (int f = 0; f < 20000 && going; f++)
    {
      // Checking 50 ms ahead finds a beat that falls inside the next frame. The key is released on
      // the following frame, so each press is a single edge.
      boolean press = battle.state == 2 && !held && beatDueAt(seq.frameCounter + 50);
      if (press || held)
      {
        game.display.addFlagBits(KeyEvent.VK_SPACE, press);
      }
      held = press;
      going = game.frame(50);
      if (press)
      {
        // A press is consumed in the same frame, so inputTime equals the frame counter.
        assertEquals(seq.frameCounter, seq.inputTime);
      }
      // Records each slot index the first time it shows in state 2.
      if (battle.state == 2 && !slotsPlayed.endsWith("" + battle.slot))
      {
        slotsPlayed += battle.slot;
      }
    }
    assertFalse(going);
    assertEquals("0123", slotsPlayed);
    assertEquals(4, battle.nextSlot);
    for (int s = 0; s < 4; s++)
    {
      assertTrue("slot " + s, battle.efficiency[s] > 0 && battle.barHeight[s] > 0);
    }
    assertTrue(battle.damage > 0);
    // The starting gold of 2000 plus the damage is saved, and a fresh start in shop mode reads it
    // back.
    assertEquals(2000 + battle.damage, game.generator.gold);
    assertEquals(game.generator.gold, StartTest.start(folder, "shop", 2).generator.gold);
  }

  void scan(int now, int inputTime)
  {
    // pendingResult is cleared before each scan, so each assertion sees only that scan's miss.
    seq.frameCounter = now;
    seq.inputTime = inputTime;
    seq.pendingResult = 0;
    slot.scanQueue(seq, game.display, 50);
  }

  @Test
  public void scanQueueFindsTheFirstPendingBeatAndFlagsMissesAfterTheLastInput()
  {
    slot.timeline = new int[] {1000, 1500, 2000};
    slot.tags = new int[] {0, 0, 0};
    slot.queueTail = 3;
    // due: 296 up to 39 ms off, 295 up to 79 and 294 up to 119
    scan(961, 0);
    assertEquals(296, slot.resultCode);
    // 1079 is 79 ms early of 1000, the edge of 295. 1119 is 119 ms late, the edge of 294.
    scan(1079, 0);
    assertEquals(295, slot.resultCode);
    scan(1119, 0);
    assertEquals(294, slot.resultCode);
    assertEquals(0, slot.cursor);
    assertEquals(0, seq.pendingResult);
    // overdue and near inputTime: a miss, then the next beat is in the future
    scan(1120, 1050);
    assertEquals(292, seq.pendingResult);
    assertEquals(293, slot.resultCode);
    assertEquals(1, slot.cursor);
    // overdue but long before inputTime: no miss, the next beat is due
    scan(1480, 1480);
    assertEquals(0, seq.pendingResult);
    assertEquals(296, slot.resultCode);
    assertEquals(1, slot.cursor);
    // an overdue held beat (tag 2) is no miss
    slot.tags[0] = 2;
    scan(1400, 1000);
    assertEquals(0, seq.pendingResult);
    // handled beats are passed over, a handled beat at 0 is kept as -1
    slot.timeline[0] = -1;
    slot.timeline[1] = -1500;
    scan(0, 0);
    // Both handled beats are skipped, so the cursor lands on 2000, which is too far off to be due.
    assertEquals(293, slot.resultCode);
    assertEquals(2, slot.cursor);
  }

  void damage(int gauge, int event)
  {
    slot.gauge = gauge;
    slot.applyDamage(seq, event);
  }

  @Test
  public void applyDamageChainsMultipliesAndBlinks()
  {
    for (int i = 0; i < 5; i++)
    {
      slot.applyDamage(seq, 296);
    }
    // 5 hits of 5, then a bonus of 2 * 5 * 5 / 3; the multiplier stays capped at 5
    assertEquals(41, slot.gauge);
    assertEquals(0, slot.hitCount);
    assertEquals(3, slot.bonusLevel);
    assertEquals(2000, slot.bonusTimer);
    assertEquals(5, slot.stepDeltas[4]);

    slot.stepDeltas[4] = 2;
    // A low result with a multiplier of 2 drops the gauge by 15, from 41 to 26, and the multiplier
    // falls to 1.
    slot.applyDamage(seq, 293);
    assertEquals(26, slot.gauge);
    assertEquals(1, slot.stepDeltas[4]);
    slot.applyDamage(seq, 292);
    assertEquals(11, slot.gauge);
    assertEquals(1, slot.stepDeltas[4]);
    // a chain of two closed by a low result: the multiplier grows by 2 after the drop
    slot.applyDamage(seq, 296);
    slot.applyDamage(seq, 296);
    slot.applyDamage(seq, 293);
    assertEquals(3, slot.stepDeltas[4]);

    slot.stepDeltas[4] = 5;
    // Gauges of 130 and 250 raise the blink level to 1 and 2 and restart its 2000 ms timer.
    // Dropping to 209 and then 81 lowers it to 1 and then 0.
    damage(130, 296);
    assertEquals(1, slot.blinkLevel);
    assertEquals(2000, slot.blinkTimer);
    slot.hitCount = 0;
    slot.blinkTimer = 0;
    damage(250, 296);
    assertEquals(2, slot.blinkLevel);
    assertEquals(2000, slot.blinkTimer);
    damage(209, 293);
    assertEquals(1, slot.blinkLevel);
    damage(81, 293);
    assertEquals(0, slot.blinkLevel);
  }

  @Test
  public void applyHitMapsTheGaugeOntoEfficiencyAndBar()
  {
    slot.slot = 1;
    slot.gauge = 150;
    slot.applyHit(game.display, 10);
    // A gauge of 150 gives efficiency 60 and bar 30, and a gauge of 300 reaches the cap of 100 and
    // bar 61.
    assertEquals(60, slot.efficiency[1]);
    assertEquals(30, slot.barHeight[1]);
    slot.gauge = 300;
    slot.applyHit(game.display, 10);
    assertEquals(100, slot.efficiency[1]);
    assertEquals(61, slot.barHeight[1]);
    // a chain of 3 first adds comboBonuses[1] = 8
    slot.gauge = 150;
    slot.hitCount = 3;
    slot.applyHit(game.display, 0);
    assertEquals(158, slot.gauge);
    assertEquals(52, slot.efficiency[1]);
    assertEquals(32, slot.barHeight[1]);
    assertEquals(0, slot.hitCount);
  }

  @Test
  public void advanceMeterAndShiftCursorReachTheirTargets()
  {
    int[] targets = {2, 0};
    for (int target : targets)
    {
      int calls = 1;
      // At 50 ms a step, advanceMeter reaches its target on the 6th call, both going out to 2 and
      // coming back to 0, and leaves no remainder in moveAccum.
      while (!slot.advanceMeter(50, target) && calls < 100)
      {
        calls++;
      }
      assertEquals(6, calls);
      assertEquals(target, slot.swayOffset);
      assertEquals(0, slot.moveAccum);
    }
    targets = new int[] {192, 128};
    for (int target : targets)
    {
      int calls = 1;
      // shiftCursor needs 10 calls for each target and keeps returning true once the target is
      // reached.
      while (!slot.shiftCursor(seq, 50, target) && calls < 100)
      {
        calls++;
      }
      assertEquals(10, calls);
      assertTrue(slot.shiftCursor(seq, 50, target));
    }
    assertEquals(0, slot.swing);
  }
}
