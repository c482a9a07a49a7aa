/*
 * Runs a four-slot rhythm-timing round and draws it. enter resets the round, and tick then drives
 * each slot through three states: 1 swings the cursor out and settles the meter, 2 grades inputs
 * against the timeline, and 3 swings back and moves to the next slot. tick returns false after the
 * fourth slot. During state 2, scanQueue grades the nearest pending timeline entry into
 * resultCode, which tick reads. tick feeds applyDamage and applyHit, and these turn the shared
 * gauge into efficiency and bar heights. draw stores the panel position in x and y, which tick
 * later uses to place effects. initTables must run before enter, because enter reads stepDeltas
 * and the other tables it fills.
 */
package unnamed;

public final class BattleSlot {

    // ═══════════════════════════════════
    // RHYTHM TIMELINE
    // ═══════════════════════════════════
    public int[] timeline = new int[200];     // timestamps; negated once handled
    /**
     * A tag of exactly 2 gets no marker in draw, and scanQueue does not flag it when it is
     * overdue.
     */
    public int[] tags = new int[200];          // >= 2 marks linked (combo) entries
    public int queueTail;                       // end of pending entries
    public int queueHead;                       // first pending entry
    public int cursor;                          // current index
    /**
     * Values from 292 up are also used as indexes into stepDeltas through event - 292 in
     * applyDamage.
     */
    public int resultCode;                      // 293 = nothing due, 294-296 = hit results

    // ═══════════════════════════════════
    // SLOT STATE
    // ═══════════════════════════════════
    public int state;
    /**
     * slot is 0..3; nextSlot becomes slot + 1 when a slot settles, and a value of 4 ends the round
     * in tick and hides the HUD marker.
     */
    public int slot;
    public int nextSlot;
    /**
     * Pixel heights from 0 to 61, scaled from gauge.
     */
    public int[] barHeight = new int[4];
    /**
     * Per-slot delay from the slot's level: levelIdx * 50 + 100.
     */
    public int[] delays = new int[4];
    /**
     * Percent score per slot, capped at 100 by applyHit.
     */
    public int[] efficiency = new int[4];
    public int totalDelay;
    public int damage;
    public int average;
    /**
     * When set, enter keeps the previous per-slot totals and only clears the flag.
     */
    public boolean skipTurn;
    public boolean inCombo;
    public boolean comboStart;

    // ═══════════════════════════════════
    // CURSOR AND METER
    // ═══════════════════════════════════
    public int gauge;
    /**
     * Moved one step at a time toward a target by advanceMeter and used as a frame index for
     * sprite 105.
     */
    public int swayOffset;
    public int moveAccum;
    /**
     * Clamped to 0..500 by shiftCursor.
     */
    public int swing;
    public int swayX;
    public int swayY;
    /**
     * Band index from loadFrame, used as a row in bandColors and the palette table, so it must
     * stay within 0..5.
     */
    public int frame;

    // ═══════════════════════════════════
    // DRAWING CONFIG
    // ═══════════════════════════════════
    public Cursor[] anchors = new Cursor[4];
    public int[] animSpeed = new int[4];
    public int[] arcEnd = new int[4];
    public int[] hitRange = new int[4];
    public int[] phase = new int[4];
    public int[] speedMul = new int[4];
    public int[] cutoff = new int[4];
    public int[] leadIn = new int[4];
    public int[] bandColors = new int[6];
    /**
     * Index 2 is the miss and 294 step, and index 4 is the combo multiplier, kept between 1 and 5.
     */
    public int[] stepDeltas = new int[5];
    /**
     * Indexed by hitCount - 2 in applyHit.
     */
    public int[] comboBonuses = new int[5];

    // ═══════════════════════════════════
    // COMBO / FEEDBACK STATE
    // ═══════════════════════════════════
    public int hitCount;
    /**
     * One bit per slot that has been played.
     */
    public int usedMask;
    /**
     * Both timers count down from 2000 in tick; drawHud animates the bonus label and the blink
     * with them.
     */
    public int bonusTimer;
    public int bonusLevel;
    public int blinkTimer;
    /**
     * 0, 1 or 2, set in applyDamage from gauge threshold crossings.
     */
    public int blinkLevel;
    public boolean attacked;

    // Position
    public int x;
    public int y;

    // ═══════════════════════════════════════════════
    // INIT
    // ═══════════════════════════════════════════════
    public final void initTables(SpriteArchive gfx) {
        int[] anchorPos = {30, -1, 38, 9, 44, 18, 55, 24};
        int[] animSpeeds = {80, 80, 110, 130};
        int[] arcEnds = {88, 132, 176, 220};
        int[] hitRanges = {30, 40, 48, 59};
        int[] phases = {-5, 15, 15, 15};
        int[] cutoffs = {-10, -3, -10, -40};
        int[] leadIns = {-1500, -2500, -3500, -4500};
        int[] speeds = {3, 5, 4, 5};

        int index = 0;
        // anchorPos holds x,y pairs, so index moves two per slot; for example, slot 1 gets (70 +
        // 38, 72 + 9) = (108, 81).
        for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
            anchors[slotIdx] = gfx.source.createPoint();
            anchors[slotIdx].x = 70 + anchorPos[index++];
            anchors[slotIdx].y = 72 + anchorPos[index++];
            animSpeed[slotIdx] = animSpeeds[slotIdx];
            arcEnd[slotIdx] = arcEnds[slotIdx];
            hitRange[slotIdx] = hitRanges[slotIdx];
            phase[slotIdx] = phases[slotIdx];
            speedMul[slotIdx] = speeds[slotIdx];
            cutoff[slotIdx] = cutoffs[slotIdx];
            leadIn[slotIdx] = leadIns[slotIdx];
        }

        bandColors[0] = 0x45000E;
        bandColors[1] = 0x6E0062;
        bandColors[2] = 0x460061;
        bandColors[3] = 0x664000;
        bandColors[4] = 0x15677F;
        bandColors[5] = 0x015300;

        // Alternating step deltas and combo bonuses.
        int[] deltaPairs = {-15, 5, -15, 8, 2, 11, 5, 13, 5, 18};
        index = 0;
        // This gives stepDeltas {-15, -15, 2, 5, 5} and comboBonuses {5, 8, 11, 13, 18}.
        for (int stepIdx = 0; stepIdx < 5; stepIdx++) {
            stepDeltas[stepIdx] = deltaPairs[index++];
            comboBonuses[stepIdx] = deltaPairs[index++];
        }
        skipTurn = false;
    }

    // ═══════════════════════════════════════════════
    // ENTER
    // ═══════════════════════════════════════════════
    public final void enter(DjSequencer b, SpriteArchive gfx) {
        gfx.loadSlotEntries(722);
        gfx.ensureSprite(28);
        gfx.ensureSpriteData(112, false);

        if (skipTurn) {
            skipTurn = false;
        } else {
            usedMask = 0;
            gauge = 0;
            totalDelay = 0;
            for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                // Only slot 0 gets its column now; the other slots stay at -1 until tick state 3
                // reaches them.
                if (slotIdx == 0) {
                    b.tags[slotIdx] = b.tileColumns[slotIdx];
                } else {
                    b.tags[slotIdx] = -1;
                }
                b.rivalChoices[slotIdx] = b.rivalPicks[slotIdx];
                // Levels are 1-based; for example, level 3 gives levelIdx 2 and a delay of 200.
                int levelIdx = b.levels[slotIdx][b.tileColumns[slotIdx]] - 1;
                delays[slotIdx] = levelIdx * 50 + 100;
                efficiency[slotIdx] = 0;
                totalDelay += delays[slotIdx];
                barHeight[slotIdx] = 0;
            }
            average = 0;
            slot = 0;
            nextSlot = slot;

            // A percentage bonus replaces both first step deltas; for example, a bonus of 40 makes
            // each -15 * 40 / 100 = -6.
            if (b.stats.bonuses[3] > 0) {
                stepDeltas[0] = -15 * b.stats.bonuses[3] / 100;
                stepDeltas[1] = -15 * b.stats.bonuses[3] / 100;
            }
        }

        attacked = false;
        inCombo = false;
        comboStart = false;
        swayOffset = 0;
        moveAccum = 0;
        swing = 0;
        hitCount = 0;
        bonusTimer = 0;
        blinkTimer = 0;
        blinkLevel = 0;

        // With a time of 0 the swing does not move; this only recomputes swayX and swayY for the
        // first draw.
        shiftCursor(b, 0, 128);

        state = 1;
        b.writeMidi(false);
        loadFrame(b, gfx, slot);
    }

    // ═══════════════════════════════════════════════
    // EXIT
    // ═══════════════════════════════════════════════
    public final void exit(SpriteArchive gfx) {
        updateTotals();
        gfx.effects.stopAll();
        gfx.loadSlotEntries(722);
        gfx.releaseSprite(28);
        gfx.releaseSprite(112);
        gfx.releaseSprite(114);
    }

    /**
     * For example, efficiencies 100, 50, 0 and 50 give an average of 50, and a delay of 200 at 50
     * percent adds 100 damage; each term truncates on its own.
     */
    public final void updateTotals() {
        average = 0;
        damage = 0;
        for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
            average += efficiency[slotIdx];
            damage += delays[slotIdx] * efficiency[slotIdx] / 100;
        }
        average /= 4;
    }

    // ═══════════════════════════════════════════════
    // TICK
    // ═══════════════════════════════════════════════
    public final boolean tick(DjSequencer b, SpriteArchive gfx, int time) {
        bonusTimer = SpriteArchive.max(bonusTimer - time, 0);
        blinkTimer = SpriteArchive.max(blinkTimer - time, 0);
        switch (state) {
            case 1:
                // Because of the short-circuit, advanceMeter only runs once the swing has fully
                // extended (angle 192 at swing 500), and the meter then settles at 2.
                if (shiftCursor(b, time, 192) && advanceMeter(time, 2)) {
                    gauge = 0;
                    usedMask |= 1 << slot;
                    state = 2;
                    // frameCounter starts negative, for example -1500 for slot 0, so timeline
                    // stamps are reached after the lead-in.
                    b.frameCounter = leadIn[slot];
                    b.inputTime = b.frameCounter;
                    // Each slot starts with the full combo multiplier.
                    stepDeltas[4] = 5;
                    gfx.effects.stopAll();
                }
                break;
            case 2:
                // The grade that scanQueue left in resultCode is passed to the sequencer only
                // while flag 1040 is active.
                if (gfx.hasActiveFlag(1040)) {
                    b.pendingResult = resultCode;
                    // Nothing is due: the result is 0 before time zero or when beatsLeft is clear;
                    // otherwise it counts as a miss, with vibration, sound and effect variant 1.
                    if (b.pendingResult == 293) {
                        if (!b.beatsLeft || b.frameCounter < 0) {
                            b.pendingResult = 0;
                        } else {
                            gfx.vibrate(200);
                            playSound(b, gfx, 0);
                            gfx.effects.play(x + anchors[slot].x, y + anchors[slot].y, 1, 50, 1);
                        }
                    } else {
                        // Within a linked run, only the first entry keeps its grade; later ones
                        // report 294.
                        if (inCombo && !comboStart) {
                            b.pendingResult = 294;
                        }
                        attacked = true;
                        // Negating marks the entry handled, so scanQueue skips it and draw shows
                        // the alternate marker.
                        timeline[cursor] *= -1;
                        if (timeline[cursor] == 0) {
                            timeline[cursor] = -1;
                        }
                        gfx.effects.play(x + anchors[slot].x, y + anchors[slot].y, 0, 50, 1);
                        gfx.effects.play(x + anchors[slot].x, y + anchors[slot].y, 2, 50, 1);
                    }
                }
                // Once the frame counter passes 1000 the slot is settled, unless beatsLeft is set.
                // In that case the slot settles only through the gauge check below.
                if (b.frameCounter > 1000 && !b.beatsLeft) {
                    applyHit(gfx, b.stats.bonuses[0]);
                    b.resetClock();
                    nextSlot = slot + 1;
                    state = 3;
                } else if (inCombo) {
                    if (attacked) {
                        if (resultCode >= 295) {
                            applyDamage(b, 294);
                            timeline[cursor] *= -1;
                            gfx.effects.play(x + anchors[slot].x, y + anchors[slot].y, 0, 25, 1);
                        }
                    } else {
                        applyDamage(b, 0);
                        gfx.vibrate(50);
                        gfx.effects.play(x + anchors[slot].x, y + anchors[slot].y, 1, 50, 1);
                    }
                } else if (gfx.hasActiveFlag(b.keyMask & 16384)) {
                    hitCount = 0;
                    usedMask |= 1 << slot;
                    gauge = gfx.randomInRange(0, 300);
                    applyHit(gfx, b.stats.bonuses[0]);
                    b.resetClock();
                    nextSlot = slot + 1;
                    state = 3;
                    b.frameCounter = 0;
                }
                // With beatsLeft, the slot settles once the gauge reaches 255 and the blink for
                // that threshold has run out.
                if (b.beatsLeft && gauge >= 255 && blinkTimer == 0) {
                    applyHit(gfx, b.stats.bonuses[0]);
                    b.resetClock();
                    nextSlot = slot + 1;
                    state = 3;
                }
                break;
            case 3:
                // advanceMeter returns swayOffset to 0 first; the swing then retracts, and the
                // slot changes only after frameCounter passes 1000.
                if (advanceMeter(time, 0) && shiftCursor(b, time, 128) && b.frameCounter > 1000) {
                    if (nextSlot == 4) {
                        return false;
                    }
                    slot = nextSlot;
                    loadFrame(b, gfx, slot);
                    state = 1;
                    // The new slot receives its column here, since enter set it to -1.
                    b.tags[slot] = b.tileColumns[slot];
                    b.writeMidi(false);
                }

                break;
        }
        return true;
    }

    /**
     * Event 0 subtracts stepDeltas[2] and then counts as 292; any other event adds
     * stepDeltas[event - 292]. For example, a gauge of 100 with event 0 becomes 98.
     */
    public final void applyDamage(DjSequencer b, int event) {
        int previous = gauge;
        if (event == 0) {
            gauge = SpriteArchive.min(SpriteArchive.max(gauge - stepDeltas[2], 0), 300);
            event = 292;
        } else {
            gauge = SpriteArchive.min(SpriteArchive.max(gauge + stepDeltas[event - 292], 0), 300);
        }
        if (event == 296) {
            hitCount++;
        }
        // A run is paid out when it reaches 5 hits or a grade of 293 or below ends it; 2 *
        // stepDeltas[4] * hitCount / 3 with multiplier 5 and 3 hits gives 10, tripled to 30 on
        // slot 2 with tag 25.
        if (hitCount == 5 || event <= 293) {
            if (event <= 293) {
                stepDeltas[4] = SpriteArchive.max(stepDeltas[4] - 1, 1);
            }
            if (hitCount >= 2) {
                bonusTimer = 2000;
                bonusLevel = hitCount - 2;
                int bonus = 2 * stepDeltas[4] * hitCount / 3;
                if (slot == 2 && b.tags[slot] == 25) {
                    bonus *= 3;
                }
                gauge = SpriteArchive.min(SpriteArchive.max(gauge + bonus, 0), 300);
                stepDeltas[4] = SpriteArchive.min(stepDeltas[4] + hitCount, 5);
            }
            hitCount = 0;
        }

        // Rising past 255 gives level 2 and rising past 135 gives level 1, each starting a 2000
        // blink; falling under 67 resets the level to 0, and falling under 195 lowers 2 to 1.
        if (previous < 255 && gauge >= 255 && blinkLevel <= 1) {
            blinkLevel = 2;
            blinkTimer = 2000;
        } else if (previous < 135 && gauge >= 135 && blinkLevel == 0) {
            blinkLevel = 1;
            blinkTimer = 2000;
        } else if (gauge < 67) {
            blinkLevel = 0;
        } else if (gauge < 195 && blinkLevel == 2) {
            blinkLevel = 1;
        }
    }

    /**
     * Pays any pending run from comboBonuses and then scores the slot; for example, a gauge of 150
     * and an event of 10 give 50 + 10 = 60 percent and a bar of 150 * 61 / 300 = 30.
     */
    public final void applyHit(SpriteArchive gfx, int event) {
        if (hitCount >= 2) {
            gauge = SpriteArchive.min(SpriteArchive.max(gauge + comboBonuses[hitCount - 2], 0), 300);
        }
        hitCount = 0;
        int rawValue = gauge * 100 / 300;
        int clamped = rawValue + event;
        if (clamped > 100) {
            clamped = 100;
        }
        efficiency[slot] = clamped;
        int barValue = gauge * 61 / 300;
        barHeight[slot] = SpriteArchive.max(SpriteArchive.min(barValue, 61), 0);
    }

    // Finds the first pending entry near the current time and sets resultCode
    // (293 when nothing is due).
    public final void scanQueue(DjSequencer b, SpriteArchive gfx, int time) {
        int barValue = gauge * 61 / 300;
        // Unlike applyHit, the bar is kept at least 2 high while the slot is live.
        barHeight[slot] = SpriteArchive.max(SpriteArchive.min(barValue, 61), 2);
        resultCode = 293;
        inCombo = false;
        // inCombo and comboStart follow the last entry examined, so comboStart is true only when
        // that entry is tagged and the one examined before it in this scan was not.
        for (int index = queueHead, end = queueTail; index < end; ) {
            cursor = index++;
            if (timeline[cursor] < 0) {
                continue;
            }
            boolean tagged = tags[cursor] >= 2;
            comboStart = !inCombo && tagged;
            inCombo = tagged;
            // The division happens before abs and truncates toward zero. So an offset from -39 to
            // 39 gives 296, up to 79 gives 295, and up to 119 (a distance of 5) gives 294.
            int dist = SpriteArchive.abs((timeline[cursor] - b.frameCounter) / 20);
            if (dist <= 1) {
                resultCode = 296;
                break;
            }
            if (dist <= 3) {
                resultCode = 295;
                break;
            }
            if (dist <= 5) {
                resultCode = 294;
                break;
            }
            // An entry more than 5 steps in the future ends the scan with nothing due.
            if (timeline[cursor] > b.frameCounter) {
                resultCode = 293;
                break;
            }
            // An overdue entry is passed over. If its tag is not 2 and it lies within about 5
            // steps of inputTime, pendingResult is also set to 292.
            if (tags[cursor] != 2 && (timeline[cursor] - b.inputTime) / 20 + 5 >= 0) {
                b.pendingResult = 292;
            }
        }
        // attacked survives only while flag 1040 is held inside a linked run.
        if (!gfx.isFlagHeld(1040) || !inCombo) {
            attacked = false;
        }
        gfx.effects.advance(time);
    }

    // ═══════════════════════════════════════════════
    // DRAW SELECTION (state 2 only)
    // ═══════════════════════════════════════════════
    public final void drawSelection(DjSequencer b, SpriteArchive gfx, EnemyData enemy, int left, int top) {
        if (state == 2) {
            gfx.setCurrentSlot(131);
            int spriteIdx = slot + enemy.tileColumns[slot][b.rivalChoices[slot]] * 4;
            gfx.source.format(gfx.entries[973], gfx.entries[882], gfx.entries[722 + spriteIdx]);
            gfx.drawEntryBasic(973, gfx.width / 2 - 17, top + 14, 16777215, 18);
        }
    }

    // ═══════════════════════════════════════════════
    // DRAW (per-frame)
    // ═══════════════════════════════════════════════
    public final void draw(DjSequencer b, SpriteArchive gfx, int offsetX, int offsetY) {
        x = offsetX;
        y = offsetY;
        if (state != 2) {
            gfx.drawFrame(103, 0, 2, offsetX + 70 - 70, offsetY + 72 - 60, 9);
            gfx.fillBox(offsetX + swayX + 39, offsetY + swayY + 35, 46, 46, bandColors[frame], bandColors[frame]);
            gfx.drawSpriteFlags(102, offsetX + swayX, offsetY + swayY, 9);
            gfx.drawFrame(105, swayOffset, 3, offsetX + 70 + 36, offsetY + 72 - 69, 9);
            gfx.drawSpriteFlags(104, offsetX + 70 - 29, offsetY + 72 + 23, 9);
            return;
        }
        int px = 0;
        int py = 0;
        int lx = 0;
        int ly = 0;
        int ls = 0;

        gfx.fillBox(offsetX + swayX + 39, offsetY + swayY + 35, 46, 46, bandColors[frame], bandColors[frame]);
        // Alternates between 0 and 1 every animSpeed units; for example, 250 / 80 = 3 gives frame
        // 1.
        int frameIdx = SpriteArchive.abs(b.frameCounter) / animSpeed[slot] % 2;
        gfx.drawSpriteFlags(102, offsetX + swayX, offsetY + swayY, 9);
        gfx.drawFrame(103, frameIdx, 2, offsetX + 70 - 70, offsetY + 72 - 60, 9);

        // Scan drawing route
        int barLimit = 147;
        int arcLimit = arcEnd[slot];
        int hitR = hitRange[slot];
        int speed = speedMul[slot];
        int phaseVal = phase[slot];
        int cut = cutoff[slot];
        int paired = 0;
        int pairedTime = 0;

        // Draws connector segments for linked runs; an odd paired count means a start point has
        // been recorded and is waiting for its end.
        for (int index = queueHead, end = queueTail; index < end; ) {
            // Each 20 units of time ahead moves a stamp one step along the arc, and the arc starts
            // at step 20. Stamps at or beyond arcLimit are not drawn yet.
            int pos = 20 + (SpriteArchive.abs(timeline[index++]) - b.frameCounter) / 20;
            if (pos < arcLimit) {
                // Entries behind the start of the arc, and handled entries, add nothing to a
                // segment.
                if (pos - 20 < 0 || timeline[index - 1] <= 0) continue;
                if (tags[index - 1] >= 2) {
                    if ((paired & 1) == 0) {
                        // The segment starts at the entry just before the first linked one.
                        pairedTime = timeline[index - 2];
                        int rel = 20 + (SpriteArchive.abs(pairedTime) - b.frameCounter) / 20;
                        rel -= 20;
                        int span = arcLimit - 20;
                        int half = span / 2;
                        // rel from 0 to span maps onto 0 to 192 of a 256-step circle, shifted by
                        // phase; for example, slot 0 (span 68, half 34) at rel 34 gives 96 + 5 =
                        // 101, and amp = 30 - 34 * 5 / 34 = 25 dips at mid-arc.
                        int angle = (192 * rel / span - phaseVal) & 0xFF;
                        int amp = hitR - (half - SpriteArchive.abs(rel - half)) * 5 / half;
                        if (rel >= 0) {
                            // The shift by 16 treats the table values as fixed point with 16
                            // fraction bits.
                            px = 70 + (b.cosTable[angle] * amp >> 16);
                            barLimit = 72 - (b.sinTable[angle] * amp >> 16);
                        } else {
                            // A start that has already passed is pinned to the slot's anchor.
                            px = anchors[slot].x;
                            barLimit = anchors[slot].y;
                        }
                        paired++;
                    }
                    int time = 20 + (SpriteArchive.abs(timeline[index - 1]) - b.frameCounter) / 20;
                    time -= 20;
                    int span = arcLimit - 20;
                    int half = span / 2;
                    int angle = (192 * time / span - phaseVal) & 0xFF;
                    int amp = hitR - (half - SpriteArchive.abs(time - half)) * speed / half;
                    lx = 70 + (b.cosTable[angle] * amp >> 16);
                    ly = 72 - (b.sinTable[angle] * amp >> 16);
                } else if ((paired & 1) == 1) {
                    drawSegment(gfx, px, barLimit, lx, ly, offsetX, offsetY, hitR, inCombo && attacked && pairedTime - b.frameCounter <= 200);
                    paired++;
                }
            } else {
                if (tags[index - 1] >= 2) {
                    lx = 70;
                    ly = 72 + hitR;
                    if ((paired & 1) == 0 && index - 1 != queueHead) {
                        pairedTime = timeline[index - 2];
                        int time = 20 + (SpriteArchive.abs(pairedTime) - b.frameCounter) / 20;
                        time -= 20;
                        int span = arcLimit - 20;
                        int half = span / 2;
                        int angle = (192 * time / span - phaseVal) & 0xFF;
                        int amp = hitR - (half - SpriteArchive.abs(time - half)) * 5 / half;
                        if (time >= 0) {
                            px = 70 + (b.cosTable[angle] * amp >> 16);
                            barLimit = 72 - (b.sinTable[angle] * amp >> 16);
                        } else {
                            px = anchors[slot].x;
                            barLimit = anchors[slot].y;
                        }
                        paired++;
                    }
                }
                break;
            }
        }
        // A segment still open after the loop is drawn here.
        if ((paired & 1) == 1) {
            drawSegment(gfx, px, barLimit, lx, ly, offsetX, offsetY, hitR, inCombo && attacked && pairedTime - b.frameCounter <= 200);
        }
        gfx.setClipRect(0, 0, 0, 0);

        // Draw approaching entry markers and drop entries that have passed.
        for (int index = queueHead, end = queueTail; index < end; ) {
            int stamp = timeline[index++];
            int pos = 20 + (SpriteArchive.abs(stamp) - b.frameCounter) / 20;
            if (pos >= arcLimit) break;
            if (pos < cut) {
                queueHead++;
                continue;
            }
            // Handled entries and tag-2 entries get no marker.
            if (timeline[index - 1] < 0 || tags[index - 1] == 2) continue;
            pos -= 20;
            int span = arcLimit - 20;
            int half = span / 2;
            int angle = (192 * pos / span - phaseVal) & 0xFF;
            int amp = hitR - (half - SpriteArchive.abs(pos - half)) * speed / half;
            // Sprite 113 marks entries more than 5 steps past or already handled.
            int altSprite = (pos < -5 || stamp < 0) ? 1 : 0;
            int sx = offsetX + 70 + (b.cosTable[angle] * amp >> 16);
            int sy = offsetY + 72 - (b.sinTable[angle] * amp >> 16);
            gfx.drawSprite(112 + altSprite, frame, 6, sx, sy, 255, 18);
        }

        // Draw effects and the overlay sprites.
        gfx.effects.drawAll(gfx);
        gfx.drawSpriteFlags(104, offsetX + 70 - 29, offsetY + 72 + 23, 9);
        gfx.drawFrame(105, swayOffset, 3, offsetX + 70 + 36, offsetY + 72 - 69, 9);
        // Sprite 111 cycles through 12 frames, one per 100 time units, at the slot anchor.
        gfx.drawFrame(111, SpriteArchive.abs(b.frameCounter) / 100 % 12, 12, offsetX + anchors[slot].x, offsetY + anchors[slot].y, 18);
        gfx.setClipRect(0, 0, 0, 0);
    }

    // Draw a clipped segment between two beat sprites.
    public final void drawSegment(SpriteArchive gfx, int sx, int sy, int ex, int ey, int ox, int oy, int radius, boolean flag) {
        int[] offsets = {0, 2, 3, 4};
        int startQuad = sx > 70 ? sy > 72 ? 0 : 1 : sy < 72 ? 2 : 3;
        int endQuad = ex > 70 ? ey > 72 ? 0 : 1 : ey < 72 ? 2 : 3;
        // An end before the start is not wrapped; the drawing runs only to quadrant 3.
        if (endQuad < startQuad) {
            endQuad = 3;
        }
        for (int quad = startQuad; quad <= endQuad; quad++) {
            int px = ex;
            int py = ey;
            if (quad < endQuad) {
                // Intermediate stops are the ring points where one quadrant meets the next: (70 +
                // r, 72), (70, 72 - r), (70 - r, 72) and (70, 72 + r).
                px = quad == 0 ? 70 + radius : quad == 2 ? 70 - radius : 70;
                py = quad == 1 ? 72 - radius : quad == 3 ? 72 + radius : 72;
            }
            // The whole sprite is drawn each time, and only the padded box between the current
            // point and the next stop shows it.
            gfx.setClipRect(ox + SpriteArchive.min(sx, px) - 3, oy + SpriteArchive.min(sy, py) - 3, SpriteArchive.abs(px - sx) + 6, SpriteArchive.abs(py - sy) + 6 + offsets[2]);
            // Sprite 115 marks an attacked combo whose start is within 200 units.
            if (!flag) {
                gfx.drawSpriteAlpha(114, ox + 70, oy + 72 + offsets[2], 229, 18);
            } else {
                gfx.drawSpriteAlpha(115, ox + 70, oy + 72 + offsets[2], 229, 18);
            }
            sx = px;
            sy = py;
        }
    }

    // ═══════════════════════════════════════════════
    // DRAW HUD
    // ═══════════════════════════════════════════════
    public final void drawHud(DjSequencer b, SpriteArchive gfx, int hudX, int hudY) {
        int top = hudY + 9;

        if (nextSlot < 4) {
            int blink = 6;
            // The blink frame shows during the even 200-unit halves of the timer.
            if (blinkTimer > 0 && ((blinkTimer / 200) & 1) == 0) {
                blink = 6 + blinkLevel;
            }
            gfx.drawFrame(107, blink, 9, hudX + 6 + nextSlot * 6, top, 9);
        }
        // For example, a tempo of 120 gives perBar 500. The offset then falls from 10 toward 0
        // once per period. A value of 0 in tempos would throw ArithmeticException.
        int perBar = 60000 / b.tempos[b.tempo];
        int offset = 10 - b.frameCounter % perBar * 10 / perBar;
        for (int bar = 0; bar < 4; bar++) {
            // Outside state 2 the bars do not bob.
            if (state != 2) {
                offset = 10;
            }
            // A bar is drawn only when its height plus offset is above 0; for example, a height of
            // 30 with an offset of 10 shows a clip 40 high.
            int barY = 61 - (barHeight[bar] + offset);
            if (61 - barY > 0) {
                int band = b.findBand(b.tileColumns[bar]);
                int spriteId = 106 + (bar == nextSlot ? 1 : 0);
                gfx.setClipRect(0, top + 10 + barY, gfx.width, 61 - barY);
                gfx.drawFrame(spriteId, band, 9, hudX + 6 + bar * 6, top, 9);
            }
        }

        gfx.setClipRect(0, 0, 0, 0);
        if (hitCount >= 2) {
            gfx.setCurrentSlot(131);
            gfx.drawEntryBasic(298 + hitCount - 2, hudX + 17, hudY + 108, 16777215, 18);
        }
        if (bonusTimer > 0) {
            // The label slides from y 100 up to y 70 as the timer runs down; for example, 1000
            // remaining gives 85.
            int bonusY = 70 + 30 * bonusTimer / 2000;
            gfx.setCurrentSlot(129);
            gfx.drawEntryBasic(298 + bonusLevel, hudX + 17, hudY + bonusY, 16777215, 18);
        }
        if (blinkTimer > 0 && ((blinkTimer / 200) & 1) == 0) {
            gfx.drawFrame(28, blinkLevel, 3, x + 70, y + 72 + 2, 18);
        }
    }

    // ═══════════════════════════════════════════════
    // MOVEMENT HELPERS
    // ═══════════════════════════════════════════════
    public final boolean shiftCursor(DjSequencer b, int time, int target) {
        if (target == 128) {
            swing = SpriteArchive.max(swing - time, 0);
        } else {
            swing = SpriteArchive.min(swing + time, 500);
        }
        int angleIdx = 64 * swing / 500 + 128;
        // swayY does not depend on swing; only swayX follows the angle.
        swayX = 8 + (b.cosTable[angleIdx] * 141 >> 16) * 2;
        swayY = b.display.getSpriteHeight(101) - 141;
        if (angleIdx == target) {
            return true;
        }
        return false;
    }

    /**
     * Steps swayOffset once for each 100 units of accumulated time; for example, steps of 16 need
     * 7 calls to reach 112, leaving 12. It returns true only on a call that finds swayOffset
     * already at the target, and it then clears the accumulator.
     */
    public final boolean advanceMeter(int step, int target) {
        if (swayOffset == target) {
            moveAccum = 0;
            return true;
        }
        moveAccum += step;
        if (moveAccum > 100) {
            moveAccum -= 100;
            if (swayOffset < target) {
                swayOffset++;
            } else {
                swayOffset--;
            }
        }
        return false;
    }

    // ═══════════════════════════════════════════════
    // FRAME LOADING
    // ═══════════════════════════════════════════════
    public final void loadFrame(DjSequencer b, SpriteArchive gfx, int slotIndex) {
        // Picks the slot's band and tints sprites 114 and 115 with the matching palette row.
        frame = b.findBand(b.tileColumns[slotIndex]);
        gfx.releaseSprite(114);
        byte[] palette = new byte[3];
        byte[] paletteTable = {1, 0, 0, 1, 0, 1, 2, 0, 1, 1, 1, 0, 8, 1, 1, 8, 1, 0};
        for (int i = 0; i < 3; i++) {
            // The table has six rows of three values, so findBand must return 0..5. bandColors,
            // indexed by frame, has the same bound.
            palette[i] = paletteTable[frame * 3 + i];
        }
        gfx.writeTintedPalette(114, 1, 15, palette, false);
        gfx.writeTintedPalette(115, 1, 15, palette, false);
    }

    // ═══════════════════════════════════════════════
    // SOUND
    // ═══════════════════════════════════════════════
    public final void playSound(DjSequencer b, SpriteArchive gfx, int overlayIdx) {
        if (gfx.soundEnabled) {
            gfx.playSound(b.overlays[overlayIdx].id, b.overlays[overlayIdx].volume, 1);
        }
    }
}
