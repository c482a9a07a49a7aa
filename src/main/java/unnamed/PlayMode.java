package unnamed;

public final class PlayMode
{
    public int actionIndex;
    public int speedMode;
    public int phase;
    public int lastPhase;
    public int[] soundIds = new int[3];

    public Track trackState;
    public boolean dirty;
    public int cursor;
    public byte[] noteCounts = new byte[12];
    public byte heldMask;
    public int cursorLimit;
    public int outcome;
    public int changed;
    public int pendingBonus;
    public int pendingScore;
    public int totalScore;
    public int bankedScore;
    public int shownScore;
    public int prevShownScore;
    public int scrollTicks;
    public boolean bonusMode;
    public int[] hitCounts = new int[10];
    public int[] hitLanes = new int[10];
    public int queuedCount;
    public int[] actionQueue = new int[5 * 8];
    public int queueTicks;
    public int waitTicks;
    public int anchorX;
    public boolean noItems;
    public boolean firstRun;
    public int goalValue;
    public int progress;
    public int cursorX;
    public int cursorY;
    public int limitX;
    public int limitY;
    public int bonusPoints;
    public int hudTag;
    public int hudValue;
    public int idleTicks;
    public int hitPhase;
    public int phaseToggle;
    public int lastSlot;
    public int elapsed;
    public int prevElapsed;
    public int windowTicks;
    public int stepScore;
    public int stepBase;
    public int maxElapsed;
    public int sumProgress;
    public int cursorIndex;
    public int totalNotes;
    public int slideX;
    public int drawTicks;
    public int pendingHits;
    public int hitsSoFar;
    public int resultTimer;
    public int[] slotResults = new int[4];
    public int[] laneDelays = new int[6];
    public int[] hitSlots = new int[4];

    public final void init(SpriteArchive canvas)
    {
        this.trackState = new Track()
        {
            public int lastNote = -1;
            public int noteTime;
            public int noteOffset;
            public int[] laneStarts = new int[6];
            public int[] laneCounts = new int[2];
            public int[] slotLanes = new int[11];
            public int[] slotTimes = new int[11];
            public Cursor[] noteSprites = new Cursor[11];
            public Cursor[] judgeSprites = new Cursor[11];
            public Cursor[] effectSprites = new Cursor[11];
            public int[] slotStates = new int[11];
            public int[] slotStarts = new int[11];
            public int[] slotHits = new int[11];
            public int[] slotTicks = new int[11];
            public int[] slotDeltas = new int[11];
            public boolean redraw;
            public boolean locked;
            public int moveCount;
            public int lastMoves;
            public int pendingLanes;
            public int pendingTicks;
            public int laneCarry;
            public int laneRange;
            public int trackOffset;
            public int trackIndex;

            public final void load(SpriteArchive canvas)
            {
                int slot;
                // lastNote is -1 only before the first start, so the sprites are created once per
                // Track and reused on every later load.
                if (this.lastNote == -1)
                {
                    for (slot = 0; slot < 11; ++slot)
                    {
                        this.noteSprites[slot] = canvas.source.createPoint();
                        this.judgeSprites[slot] = canvas.source.createPoint();
                        this.effectSprites[slot] = canvas.source.createPoint();
                    }
                }

                canvas.ensureSprite(80);
                canvas.ensureSprite(99);
                canvas.ensureSprite(100);
            }

            public final void start(SpriteArchive canvas, int mode, byte[] starts, byte[] counts)
            {
                this.trackOffset = mode;
                this.trackIndex = 0;

                for (int lane = 0; lane < 6; ++lane)
                {
                    this.laneStarts[lane] = starts[lane];
                }

                this.laneCounts[0] = counts[0];
                this.laneCounts[1] = counts[1];
                this.pendingLanes = this.laneCounts[0] + this.laneCounts[1];
                if (this.pendingLanes > 0)
                {
                    // Splits the lane notes into equal windows with one bonus mark each. Example:
                    // 24 notes and 3 marks give laneRange 8. If pendingTicks is 5, the first mark
                    // lands on note 5 and laneCarry is 2, the notes left in that window.
                    this.laneRange = this.countRemaining() / this.pendingLanes;
                    this.pendingTicks = canvas.randomBelow(this.laneRange);
                    this.laneCarry = this.laneRange - this.pendingTicks - 1;
                }

                int noteWidth = canvas.getSpriteWidth(80);
                int noteHeight = canvas.getSpriteHeight(86);
                // Pairs of x and distance from the bottom edge. Slots 0 to 6 form a column at x 3,
                // spaced one note height plus 3 apart. Slots 7 to 10 form a row at distance 81
                // from the bottom, spaced one note width plus 2 apart.
                int[] layout = new int[]{3, 179, 3, 179 - (noteHeight + 3) * 1, 3, 179 - (noteHeight + 3) * 2, 3, 179 - (noteHeight + 3) * 3, 3, 179 - (noteHeight + 3) * 4, 3, 179 - (noteHeight + 3) * 5, 3, 179 - (noteHeight + 3) * 6, 76, 81, 76 + (noteWidth + 2) * 1, 81, 76 + (noteWidth + 2) * 2, 81, 76 + (noteWidth + 2) * 3, 81};
                this.lastNote = 0;
                this.noteOffset = 0;
                this.redraw = false;
                this.locked = false;
                this.noteTime = canvas.getSpriteHeight(80);
                int pos = 0;

                for (int slot = 0; slot < 11; ++slot)
                {
                    this.slotLanes[slot] = -1;
                    this.slotTimes[slot] = -1;
                    this.noteSprites[slot].x = layout[pos++];
                    this.noteSprites[slot].y = canvas.height - layout[pos++];
                    this.effectSprites[slot].x = this.effectSprites[slot].y = 0;
                    this.slotStates[slot] = 0;
                }

            }

            public final void fillSlot(SpriteArchive canvas, int slot)
            {
                this.slotLanes[slot] = -1;
                this.slotTimes[slot] = -1;
                if (this.isEmpty())
                {
                    return;
                }

                int lane;
                // In mode 2 the first eight notes follow a fixed order with no marks: four of lane
                // 0, then lanes 1, 0, 1, 0.
                if (this.trackOffset == 2 && this.trackIndex < 8)
                {
                    if (this.trackIndex < 4)
                    {
                        lane = 0;
                    }
                    else if ((this.trackIndex & 1) == 1)
                    {
                        lane = 0;
                    }
                    else
                    {
                        lane = 1;
                    }

                    --this.laneStarts[lane];
                    this.slotLanes[slot] = lane;
                    ++this.trackIndex;
                }
                else
                {
                    // This loop ends because the isEmpty return above guarantees at least one lane
                    // has notes left.
                    do
                    {
                        lane = canvas.randomBelow(6);
                    } while (this.laneStarts[lane] == 0);

                    --this.laneStarts[lane];
                    this.slotLanes[slot] = lane;
                    if (this.pendingLanes > 0)
                    {
                        // The post-decrement means pendingTicks 5 places the mark on the sixth
                        // note filled.
                        if (this.pendingTicks-- == 0)
                        {
                            // Picks mark kind 0 or 1 weighted by how many of each are still owed.
                            // Each laneCounts entry only reaches 0 through its own branch.
                            lane = canvas.randomBelow(this.pendingLanes) < this.laneCounts[0] ? 0 : 1;
                            this.slotTimes[slot] = lane;
                            --this.laneCounts[lane];
                            --this.pendingLanes;
                            // The next gap is the rest of the current window plus a random offset,
                            // so the next mark falls inside the next window of laneRange notes.
                            this.pendingTicks = canvas.randomBelow(this.laneRange) + this.laneCarry;
                            // Recomputes what is left of the new window after the chosen offset,
                            // keeping one mark per window.
                            this.laneCarry = this.laneRange - (this.pendingTicks - this.laneCarry) - 1;
                        }
                    }
                }

            }

            public final int countRemaining()
            {
                int total = 0;

                for (int lane = 0; lane < 6; ++lane)
                {
                    total += this.laneStarts[lane];
                }

                return total;
            }

            public final boolean isEmpty()
            {
                return this.countRemaining() == 0;
            }

            public final boolean unlock()
            {
                this.locked = false;
                return true;
            }

            public final boolean update(SpriteArchive canvas, int delta)
            {
                int previous = this.lastNote;
                this.lastNote += delta;
                // Counts how many 4-tick boundaries were crossed, so sprites move one pixel per 4
                // ticks whatever the frame length. Example: 6 to 13 gives 3 - 1 = 2.
                int step = this.lastNote / 4 - previous / 4;
                // Animation frame 0 to 3, advancing every 62 ticks.
                this.noteOffset = this.lastNote / 62 % 4;
                this.lastMoves = this.moveCount;
                this.moveCount = 0;
                // After shuffle or applyItem, the staged lanes and marks are copied in one slot
                // per call, so the change appears gradually. The early return skips all movement
                // during that time.
                if (this.redraw)
                {
                    int slot;
                    for (slot = 0; slot < 11; ++slot)
                    {
                        if (this.slotLanes[slot] != this.slotTicks[slot] || this.slotTimes[slot] != this.slotDeltas[slot])
                        {
                            this.slotLanes[slot] = this.slotTicks[slot];
                            this.slotTimes[slot] = this.slotDeltas[slot];
                            return false;
                        }
                    }

                    this.redraw = false;
                    // Forces lastMoves above 0 so the settle test below reports true once the
                    // restaged notes stop moving.
                    this.lastMoves = 11;
                }

                // Walking from slot 10 down lets every note whose next slot is free advance in one
                // pass. Each note moves at most one slot per call.
                for (int slot = 10; slot >= 0; --slot)
                {
                    int prev;
                    if (this.slotLanes[slot] == -1)
                    {
                        if ((prev = slot - 1) == -1)
                        {
                            // Slot 0 is fed from the track, and the new note enters from 12 pixels
                            // left of the screen. If the track is empty, the slot stays -1 and
                            // counts no move.
                            this.fillSlot(canvas, slot);
                            this.judgeSprites[slot].x = 0 - 12;
                            this.judgeSprites[slot].y = this.noteSprites[0].y;
                            if (this.slotLanes[slot] >= 0)
                            {
                                ++this.moveCount;
                            }
                        }
                        else if (this.slotLanes[prev] >= 0 && this.judgeSprites[prev].x == this.noteSprites[prev].x && this.judgeSprites[prev].y == this.noteSprites[prev].y)
                        {
                            // A note moves on only once it has reached its own rest position. Its
                            // current sprite position is carried over so it slides instead of
                            // jumping.
                            this.slotLanes[slot] = this.slotLanes[prev];
                            this.slotTimes[slot] = this.slotTimes[prev];
                            this.judgeSprites[slot].x = this.judgeSprites[prev].x;
                            this.judgeSprites[slot].y = this.judgeSprites[prev].y;
                            this.slotLanes[prev] = -1;
                            this.slotTimes[prev] = -1;
                            ++this.moveCount;
                        }
                    }
                    else
                    {
                        // Rest positions only ever lie right of or below the previous slot, so
                        // motion only needs to increase x and y.
                        if (this.judgeSprites[slot].x < this.noteSprites[slot].x)
                        {
                            this.judgeSprites[slot].x = SpriteArchive.min(this.judgeSprites[slot].x + step, this.noteSprites[slot].x);
                            ++this.moveCount;
                        }

                        if (this.judgeSprites[slot].y < this.noteSprites[slot].y)
                        {
                            this.judgeSprites[slot].y = SpriteArchive.min(this.judgeSprites[slot].y + step, this.noteSprites[slot].y);
                            ++this.moveCount;
                        }

                        // A nonzero effect y means take() started the rise. The note climbs by
                        // half speed up to noteTime, then state 1 becomes 2 and plays a 5-frame
                        // burst of 62 ticks each before the slot is cleared.
                        if (this.effectSprites[slot].y != 0)
                        {
                            if (this.effectSprites[slot].y < this.noteTime)
                            {
                                this.effectSprites[slot].y = SpriteArchive.min(this.effectSprites[slot].y + step / 2, this.noteTime);
                            }
                            else if (this.slotStates[slot] == 1)
                            {
                                this.slotStates[slot] = 2;
                                this.slotHits[slot] = 0;
                                this.slotStarts[slot] = this.lastNote;
                            }
                            else
                            {
                                this.slotHits[slot] = (this.lastNote - this.slotStarts[slot]) / 62;
                                if (this.slotHits[slot] >= 5)
                                {
                                    this.slotLanes[slot] = -1;
                                    this.slotTimes[slot] = -1;
                                    this.effectSprites[slot].x = this.effectSprites[slot].y = 0;
                                    this.slotStates[slot] = 0;
                                }
                            }
                        }
                    }
                }

                // Reports true only on the first call after motion stops, which lets the caller
                // re-mark the settled queue once.
                if (this.lastMoves > 0 && this.moveCount == 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

            public final void drawNotes(SpriteArchive canvas, int x, int y)
            {
                // Background strips behind the column (from slot 0) and the row (from slot 7).
                canvas.fillBox(x + this.noteSprites[0].x, y + this.noteSprites[0].y, 12, 109, 2171970, 2171970);
                canvas.fillBox(x + this.noteSprites[7].x, y + this.noteSprites[7].y, 90, 21, 2171970, 2171970);

                for (int slot = 0; slot < 11; ++slot)
                {
                    if (this.slotLanes[slot] >= 0)
                    {
                        int drawX = x + this.judgeSprites[slot].x + this.effectSprites[slot].x;
                        int drawY = this.judgeSprites[slot].y - this.effectSprites[slot].y;
                        if (this.slotStates[slot] < 2)
                        {
                            if (slot < 7)
                            {
                                // Column notes use images 86 plus lane and row notes use 80 plus
                                // lane, so lanes are expected in 0 to 5.
                                canvas.drawSpriteFlags(this.slotLanes[slot] + 86, drawX, drawY, 9);
                            }
                            else
                            {
                                canvas.drawSpriteFlags(this.slotLanes[slot] + 80, drawX, drawY, 9);
                            }
                        }
                    }
                }

            }

            public final void drawOverlay(SpriteArchive canvas, int x, int y)
            {
                int noteWidth = canvas.getSpriteWidth(86);

                for (int slot = 0; slot < 11; ++slot)
                {
                    if (this.slotLanes[slot] >= 0)
                    {
                        int drawX = x + this.judgeSprites[slot].x + this.effectSprites[slot].x;
                        int drawY = this.judgeSprites[slot].y - this.effectSprites[slot].y;
                        // Mark icons are hidden while the rise effect is running. Column slots
                        // place them right of the note, row slots above it.
                        if (this.slotTimes[slot] != -1 && this.effectSprites[slot].y == 0)
                        {
                            if (slot < 7)
                            {
                                canvas.drawSpriteFlags(94 + this.slotTimes[slot], drawX + noteWidth + 5, drawY, 9);
                            }
                            else
                            {
                                canvas.drawSpriteFlags(92 + this.slotTimes[slot], drawX, drawY - 3, 12);
                            }
                        }

                        // Only row slots 7 to 10 can be marked. State 2 adds the burst frame
                        // indexed by slotHits, 0 to 4.
                        if (slot >= 7 && this.slotStates[slot] > 0)
                        {
                            canvas.drawFrame(99, this.noteOffset, 4, drawX, drawY, 9);
                            if (this.slotStates[slot] == 2)
                            {
                                canvas.drawFrame(100, this.slotHits[slot], 5, drawX + 10, drawY + 5, 18);
                            }
                        }
                    }
                }

            }

            public final void clearMarks()
            {
                for (int slot = 7; slot < 11; ++slot)
                {
                    this.slotStates[slot] = 0;
                }

            }

            // Marks one free row slot for a lane, preferring kind 1 (level at least 85), then kind
            // 0 (at least 45), then an unmarked note (any level). Within each kind it searches
            // from slot 10 down, and it marks at most one slot per call.
            public final void mark(int lane, int level)
            {
                for (int kind = 1; kind >= -1; --kind)
                {
                    for (int slot = 10; slot >= 7; --slot)
                    {
                        // While locked, the first free row slot is marked whatever its lane or
                        // kind.
                        if (this.locked)
                        {
                            if (this.slotStates[slot] == 0)
                            {
                                this.slotStates[slot] = 1;
                                return;
                            }
                        }
                        else if (this.slotLanes[slot] == lane && this.slotStates[slot] == 0 && this.slotTimes[slot] == kind && (kind == -1 || level >= (kind == 0 ? 45 : 85)))
                        {
                            this.slotStates[slot] = 1;
                            return;
                        }
                    }
                }

            }

            // Takes a slot only if it is marked (state 1) and not already rising, so each marked
            // note can be taken once. Setting effect y to 1 starts the rise in update.
            public final int take(int slot, int lane)
            {
                if ((this.slotLanes[slot] == lane || this.locked) && this.effectSprites[slot].y == 0 && this.slotStates[slot] == 1)
                {
                    this.effectSprites[slot].x = 0;
                    this.effectSprites[slot].y = 1;
                    return this.slotLanes[slot];
                }
                else
                {
                    return -1;
                }
            }

            // Stages a changed layout in slotTicks and slotDeltas. update then copies it in slot
            // by slot. Marks are carried over unchanged.
            public final void applyItem(SpriteArchive canvas, int lane, int item)
            {
                int count;
                int slot;
                switch (item)
                {
                    case 5:
                        count = 0;

                        for (slot = 0; slot < 11; ++slot)
                        {
                            this.slotTicks[slot] = this.slotLanes[slot];
                            this.slotDeltas[slot] = this.slotTimes[slot];
                            if (this.slotTicks[slot] != lane && this.slotTicks[slot] != -1)
                            {
                                ++count;
                            }
                        }

                        // The random pick below needs a note of another lane to exist, or it would
                        // never end.
                        if (count > 0)
                        {
                            do
                            {
                                // item is reused here to hold the picked lane. Every note of that
                                // lane is turned into the target lane.
                                slot = canvas.randomBelow(11);
                            } while ((item = this.slotTicks[slot]) == lane || item == -1);

                            for (count = 0; count < 11; ++count)
                            {
                                if (this.slotTicks[count] == item)
                                {
                                    this.slotTicks[count] = lane;
                                }
                            }
                        }
                        break;
                    // Item 6 only locks. Nothing is staged, so no redraw is requested.
                    case 6:
                        this.locked = true;
                        return;
                    default:
                        count = 0;

                        for (slot = 0; slot < 11; ++slot)
                        {
                            this.slotTicks[slot] = this.slotLanes[slot];
                            this.slotDeltas[slot] = this.slotTimes[slot];
                            if (this.slotTicks[slot] != -1 && this.slotTicks[slot] != lane)
                            {
                                ++count;
                            }
                        }

                        // At most three notes of other lanes become the target lane. The cap is no
                        // larger than the eligible count, so the loop below ends.
                        count = SpriteArchive.min(count, 3);

                        while (count > 0)
                        {
                            slot = canvas.randomBelow(11);
                            if (this.slotTicks[slot] != -1 && this.slotTicks[slot] != lane)
                            {
                                this.slotTicks[slot] = lane;
                                --count;
                            }
                        }
                }

                this.redraw = true;
            }

            public final void shuffle(SpriteArchive canvas)
            {
                int slot;
                for (slot = 0; slot < 11; ++slot)
                {
                    // -2 marks a staging slot not yet filled. -1 cannot serve, because empty slots
                    // copy their -1 across.
                    this.slotTicks[slot] = -2;
                }

                for (slot = 0; slot < 11; ++slot)
                {
                    int target;
                    do
                    {
                        target = canvas.randomBelow(11);
                    } while (this.slotTicks[target] != -2);

                    this.slotTicks[target] = this.slotLanes[slot];
                    this.slotDeltas[target] = this.slotTimes[slot];
                }

                this.redraw = true;
            }

            public final void unload(SpriteArchive canvas)
            {
                canvas.releaseSprite(80);
                canvas.releaseSprite(99);
                canvas.releaseSprite(100);
            }
        };
        this.laneDelays[0] = 200;
        this.laneDelays[1] = 300;
        this.laneDelays[2] = 200;
        this.laneDelays[3] = 300;
        this.laneDelays[4] = 300;
        this.laneDelays[5] = 200;
        // Points per combo index, returned by awardCombo and shown in combo messages. Indices 0 to
        // 2 are 2 to 4 hits on one lane, 3 is four different lanes, 4 to 6 are 2 to 4 hits, and 7
        // to 9 are 2 to 4 strong levels.
        this.hitLanes[0] = 100;
        this.hitLanes[1] = 250;
        this.hitLanes[2] = 1000;
        this.hitLanes[3] = 500;
        this.hitLanes[4] = 50;
        this.hitLanes[5] = 100;
        this.hitLanes[6] = 250;
        this.hitLanes[7] = 50;
        this.hitLanes[8] = 200;
        this.hitLanes[9] = 500;
        this.firstRun = false;
    }

    public final void begin(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int stage)
    {
        int n = 0;
        this.trackState.load(canvas);
        this.actionIndex = stage;
        // Flag bit 1 forces speedMode 64 and rewrites the stored flags to match. Otherwise
        // speedMode is 0 or 128 from bit 128.
        if ((sequencer.slots[this.actionIndex].flags & 1) == 1)
        {
            this.speedMode = 64;
            sequencer.slots[this.actionIndex].flags &= -129;
            sequencer.slots[this.actionIndex].flags |= 64;
        }
        else
        {
            this.speedMode = sequencer.slots[this.actionIndex].flags & 128;
        }

        // soundIds[0] is played at start, [2] on reaching the goal and [1] on failing. Stages 9
        // and 10 ignore speedMode.
        switch (this.actionIndex)
        {
            case 2:
            case 3:
                this.soundIds[0] = this.speedMode != 64 ? 534 : 595;
                this.soundIds[2] = this.speedMode != 64 ? 536 : 597;
                this.soundIds[1] = this.speedMode != 64 ? 541 : 598;
                break;
            case 4:
                this.soundIds[0] = this.speedMode != 64 ? 543 : 599;
                this.soundIds[2] = this.speedMode != 64 ? 546 : 601;
                this.soundIds[1] = this.speedMode != 64 ? 549 : 602;
                break;
            case 5:
                this.soundIds[0] = this.speedMode != 64 ? 551 : 603;
                this.soundIds[2] = this.speedMode != 64 ? 553 : 605;
                this.soundIds[1] = this.speedMode != 64 ? 555 : 606;
                break;
            case 6:
                this.soundIds[0] = this.speedMode != 64 ? 557 : 607;
                this.soundIds[2] = this.speedMode != 64 ? 559 : 609;
                this.soundIds[1] = this.speedMode != 64 ? 561 : 610;
                break;
            case 7:
                this.soundIds[0] = this.speedMode != 64 ? 563 : 611;
                this.soundIds[2] = this.speedMode != 64 ? 571 : 613;
                this.soundIds[1] = this.speedMode != 64 ? 573 : 614;
                break;
            case 8:
                this.soundIds[0] = this.speedMode != 64 ? 576 : 615;
                this.soundIds[2] = this.speedMode != 64 ? 578 : 616;
                this.soundIds[1] = this.speedMode != 64 ? 580 : 617;
                break;
            case 9:
                this.soundIds[0] = 582;
                this.soundIds[2] = 583;
                this.soundIds[1] = 586;
                break;
            case 10:
                this.soundIds[0] = 588;
                this.soundIds[2] = 592;
                this.soundIds[1] = 594;
        }

        canvas.loadSlotEntries(this.soundIds[0]);
        canvas.loadSlotEntries(this.soundIds[2]);
        canvas.loadSlotEntries(this.soundIds[1]);
        canvas.loadSlotEntries(183);
        canvas.loadSlotEntries(221);
        canvas.ensureSprite(75);
        canvas.ensureSprite(96);
        // Resume path: restores the dialog's item list and star count without resetting the round.
        if (this.firstRun)
        {
            if (this.phase == 2)
            {
                sequencer.writeMidi(true);
            }

            this.firstRun = false;

            for (n = 0; n < this.hitsSoFar; ++n)
            {
                sequencer.dialog.addItem(this.hitSlots[n]);
            }

            // Stars are the percentage of the goal divided by 33. Example: progress 50 of 75 gives
            // 66%, which is 2 stars.
            n = SpriteArchive.min(this.progress, this.goalValue) * 100 / this.goalValue;
            sequencer.dialog.setStars(n / 33);
            this.resultTimer = 0;
            this.dirty = false;
        }
        else
        {
            this.phase = 1;
            this.cursor = 0;
            this.cursorLimit = generator.turns;

            for (n = 0; n < 12; ++n)
            {
                this.noteCounts[n] = 0;
            }

            for (n = 0; n < 10; ++n)
            {
                this.hitCounts[n] = 0;
            }

            this.heldMask = generator.heldKeys;
            this.totalNotes = this.countItems(generator);
            this.cursorIndex = 0;
            this.seekNext(canvas, generator, 0);
            this.bonusMode = false;
            this.changed = 0;
            this.totalScore = 0;
            this.prevShownScore = 0;
            this.shownScore = 0;
            this.bankedScore = 0;
            this.hitPhase = 0;
            this.phaseToggle = 1;
            this.pendingScore = 0;
            this.goalValue = sequencer.slots[this.actionIndex].goal;
            if (this.speedMode == 128)
            {
                // In mode 128 progress follows the banked score (see advanceScore), so the goal is
                // scaled up to match.
                this.goalValue *= 100;
            }

            this.progress = 0;
            this.sumProgress = 0;
            this.lastSlot = -1;
            this.outcome = 0;
            this.slideX = 0;
            this.drawTicks = 0;
            this.pendingHits = 0;
            this.hitsSoFar = 0;
            this.queuedCount = 0;
            this.queueTicks = 0;
            this.waitTicks = 0;
            this.hudTag = 0;
            this.idleTicks = 0;
            this.dirty = false;
            this.resultTimer = 0;
            sequencer.dialog.setStars(0);
            this.trackState.start(canvas, this.actionIndex, sequencer.slots[this.actionIndex].laneCounts, sequencer.slots[this.actionIndex].bonusCounts);
            this.playJingle(sequencer, 0);
        }
    }

    public final void end(DjSequencer sequencer, SpriteArchive canvas)
    {
        canvas.maskActiveFlags(129, 0);
        this.trackState.unload(canvas);
        sequencer.reset2();
        canvas.effects.stopAll();
        canvas.releaseEntries(221);
        canvas.releaseEntries(183);
        canvas.releaseEntries(this.soundIds[1]);
        canvas.releaseEntries(this.soundIds[2]);
        canvas.releaseEntries(this.soundIds[0]);
        canvas.releaseSprite(75);
        canvas.releaseSprite(96);
    }


    public final boolean update(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int delta)
    {
        int target = 0;

        // The side arrows slide 10 pixels out while the item menu is open.
        if (this.phase == 4)
        {
            target = -10;
        }
        else
        {
            target = 0;
        }


        if (this.slideX != target)
        {
            this.slideX = sequencer.approach(this.slideX, target, 25);
        }


        if (this.idleTicks > 0)
        {
            this.idleTicks = SpriteArchive.max(this.idleTicks - delta, 0);

            if (this.idleTicks == 0)
            {
                this.nextHudMessage(canvas);
            }
        }


        // waitTicks runs toward 0 from either sign. It drives message drop-in and text scrolling.
        if (this.waitTicks != 0)
        {
            if (this.waitTicks > 0)
            {
                this.waitTicks = SpriteArchive.max(this.waitTicks - delta, 0);
            }
            else
            {
                this.waitTicks = SpriteArchive.min(this.waitTicks + delta, 0);
            }

            if (this.waitTicks == 0)
            {
                if (this.phase == 4)
                {
                    // Restarts the item name from the right edge once it has scrolled fully off
                    // the left. Text x is anchorX + waitTicks / 25, so it moves one pixel per 25
                    // ticks.
                    this.waitTicks = 25 * (canvas.width - this.anchorX);
                }
                else if (this.hudTag != 0)
                {
                    this.nextHudMessage(canvas);
                }
            }
        }

        // Each queued message shows for 2000 ticks before the next one, and each gets a new
        // 240-tick drop-in.
        if (this.queuedCount > 0)
        {
            this.queueTicks += delta;

            if (this.queueTicks > 2000)
            {
                --this.queuedCount;
                this.queueTicks = 0;
                this.waitTicks = 240;
            }
        }

        // The 0x4000 key bit fills the goal and uses up all turns, except on stage 2.
        if (canvas.hasActiveFlag(sequencer.keyMask & 0x4000) && this.actionIndex != 2)
        {
            this.progress = this.goalValue;
            this.sumProgress += this.goalValue;
            this.cursor = this.cursorLimit;
            sequencer.dialog.setStars(5);
        }

        if (this.phase == 3)
        {
            if (this.hitPhase == 0)
            {
                this.cursorX = SpriteArchive.min(this.cursorX + delta, this.limitX);
                this.cursorY = SpriteArchive.min(this.cursorY + delta, this.limitY);
                // If either gauge fills before a press, the round resolves with no timing bonus.
                if (this.cursorX == this.limitX || this.cursorY == this.limitY)
                {
                    sequencer.reset2();
                    canvas.playEffect(canvas.randomInRange(990, 991));
                    this.hitPhase = this.phaseToggle;
                    // phaseToggle alternates between 1 and 16 (0x10), so hitPhase is never 0 after
                    // scoring.
                    this.phaseToggle ^= 0x11;
                    this.scoreHits(sequencer, canvas, generator, sequencer.currentTrack);
                    this.resultTimer = 1000;
                    this.queueMessage(canvas, 229);
                }
            }
            else if (sequencer.frameCounter > 250)
            {
                // Playing resumes only once the sequencer frame counter passes 250, and the item
                // count is refreshed first.
                this.totalNotes = this.countItems(generator);
                this.phase = 2;
            }
        }
        else
        {
            if (this.phase == 4)
            {
                if (canvas.hasActiveFlag(520))
                {
                    this.seekNext(canvas, generator, -1);
                    this.anchorX = -canvas.measure(canvas.entries[0xff + this.cursorIndex], 0);
                    this.waitTicks = 25 * (canvas.width / 2 - this.anchorX);
                }
                else if (canvas.hasActiveFlag(2052))
                {
                    this.seekNext(canvas, generator, 1);
                    this.anchorX = -canvas.measure(canvas.entries[0xff + this.cursorIndex], 0);
                    this.waitTicks = 25 * (canvas.width / 2 - this.anchorX);
                }
                else if (canvas.hasActiveFlag(8194))
                {
                    this.phase = 5;
                    this.waitTicks = 2 * sequencer.display.speed;
                }
                else if (canvas.hasActiveFlag(1040))
                {
                    this.trackState.clearMarks();
                    int lane;
                    int value;
                    if (this.cursorIndex < 6)
                    {
                        // seekNext only stops on a set bit, so this XOR uses up the held key. The
                        // loop below recovers its index.
                        value = 1 << this.cursorIndex;
                        this.heldMask ^= value;

                        // bit position of the toggled key
                        for (lane = 0; value != 1; value >>= 1)
                        {
                            ++lane;
                        }

                        this.queueMessage(canvas, lane + 246);
                        this.trackState.applyItem(canvas, lane, 0);
                        sequencer.reset2();
                        canvas.playEffect(lane + 995);
                        if (this.lastPhase == 2)
                        {
                            this.resultTimer = 1000;
                        }
                    }
                    else
                    {
                        // Menu entries 6 to 8 map to bonuses 4 to 6: shuffle, recolor to the
                        // stage's target lane, and lock.
                        value = 4 + (this.cursorIndex - 6);
                        generator.bonuses[value]--;
                        this.queueMessage(canvas, value - 4 + 252);
                        if (value == 4)
                        {
                            this.trackState.shuffle(canvas);
                        }
                        else
                        {
                            this.trackState.applyItem(canvas, sequencer.slots[this.actionIndex].targetLane, value);
                            if (value == 6)
                            {
                                // After locking, the focused slot is re-marked so every free row
                                // slot can be taken.
                                this.startSlot(sequencer, generator, sequencer.focus, 0);
                            }
                        }

                        sequencer.reset2();
                        canvas.playEffect(canvas.randomInRange(987, 989));
                        if (this.lastPhase == 2)
                        {
                            this.resultTimer = 1000;
                        }
                    }

                    // noItems stays set until countItems runs again, which allows one item per
                    // round.
                    this.noItems = true;
                    this.seekNext(canvas, generator, 0);
                    this.phase = 5;
                    this.waitTicks = 2 * sequencer.display.speed;
                }
            }
            else if (this.phase != 5 && this.phase != 0 && this.phase != 3 && !this.noItems && sequencer.atEnd && this.queuedCount == 0 && canvas.hasActiveFlag(129))
            {
                // The menu opens only when not paused, in timing play or just after an item, with
                // items held, the sequencer at its end and no messages queued.
                this.lastPhase = this.phase;
                this.phase = 4;
                this.anchorX = -canvas.measure(canvas.entries[0xff + this.cursorIndex], 0);
                this.waitTicks = 25 * (canvas.width / 2 - this.anchorX);
                this.hudTag = 0;
                this.idleTicks = 0;
            }

            // Outcome states: 0 undecided, 2 goal reached, 3 goal reached with turns left, 4 out
            // of turns, 5 finished. They advance only when no messages are queued and no jingle is
            // holding phase 0.
            if (this.queuedCount == 0 && this.phase != 0)
            {
                if (this.outcome == 0)
                {
                    if (this.progress >= this.goalValue)
                    {
                        this.outcome = 2;
                        this.playJingle(sequencer, 2);
                    }
                    else if (this.cursor == this.cursorLimit && !this.bonusMode)
                    {
                        this.outcome = 4;
                        this.queueMessage(canvas, 234);
                    }
                }
                else if (this.outcome == 2)
                {
                    // Runs only after the win jingle has ended, because phase 0 blocks this block.
                    if (this.cursor < this.cursorLimit)
                    {
                        this.outcome = 3;
                        this.queueMessage(canvas, 235);
                    }
                    else
                    {
                        this.outcome = 5;
                        this.queueMessage(canvas, 233);
                    }
                }
                else if (this.outcome == 3)
                {
                    if (this.cursor == this.cursorLimit)
                    {
                        this.outcome = 5;
                        this.queueMessage(canvas, 233);
                    }
                }
                else if (this.outcome == 4)
                {
                    this.outcome = 5;
                    this.playJingle(sequencer, 1);
                    sequencer.reset2();
                }
                else if (this.outcome == 5 && this.waitTicks == 0)
                {
                    // Ends the mode only after the final message has scrolled out.
                    return false;
                }
            }
        }

        if (this.phase == 2)
        {
            this.elapsed += delta;

            // Clamps elapsed to maxElapsed only on the frame that crosses the end, so the final
            // payout happens at exactly maxElapsed.
            if (this.prevElapsed < this.maxElapsed && this.elapsed >= this.maxElapsed)
            {
                this.elapsed = this.maxElapsed;
            }

            if (this.elapsed <= this.maxElapsed && this.maxElapsed > 0)
            {
                // Distance from the middle of the bonus window, scaled so the middle gives 0 and
                // either edge gives 1000. maxElapsed is either 0 or at least 1000, so halving it
                // never divides by zero once the maxElapsed > 0 test passes.
                target = SpriteArchive.abs(this.maxElapsed / 2 - this.elapsed) * 1000 / (this.maxElapsed / 2);
                // A payout waits until elapsed has moved on by at least target ticks, so payouts
                // come often near the middle and rarely near the edges. Reaching the exact end
                // always pays.
                if (this.elapsed - this.prevElapsed >= target || this.elapsed == this.maxElapsed)
                {
                    int share = this.stepScore * (1000 - target) / 1000;
                    // Pays the growth of elapsed * share / 1000 since the last payout. Example:
                    // stepScore 40 at the middle gives share 40, and going from 900 to 1000 pays
                    // 40 - 36 = 4. The max with 0 keeps a shrinking share from giving a negative
                    // payout.
                    this.pendingBonus = SpriteArchive.max(this.elapsed * share / 1000 - this.prevElapsed * share / 1000, 0);
                    this.prevElapsed = this.elapsed;
                    this.changed = 1;
                }

                this.bonusMode = true;
                this.phase = 2;
            }
            else if ((this.elapsed - this.maxElapsed) / 1000 != (this.prevElapsed - this.maxElapsed) / 1000)
            {
                // Reached only after 1000 more ticks have passed since the end of the window.
                // bonusMode stays true until then, which holds off the out-of-turns loss in the
                // outcome checks.
                this.bonusMode = false;
                this.prevElapsed = this.elapsed;
            }
        }

        this.advanceScore(canvas, delta);
        // When the note queue settles, the focused slot is re-marked.
        if (this.trackState.update(canvas, delta) && sequencer.focus != -1)
        {
            this.startSlot(sequencer, generator, sequencer.focus, 0);
        }

        if (this.resultTimer > 0)
        {
            this.resultTimer -= delta;

            if (this.resultTimer <= 0)
            {
                sequencer.writeMidi(true);
                this.resultTimer = 0;
            }
        }

        return true;
    }

    public final void startSlot(DjSequencer sequencer, Generator generator, int focus, int delayFactor)
    {
        sequencer.focus = focus;
        sequencer.currentTrack = generator.slotTracks[sequencer.focus];
        // A delayFactor of 0 starts with no wait.
        this.waitTicks = 2 * sequencer.display.speed * delayFactor;
        this.hudTag = 0;
        this.idleTicks = 0;
        this.trackState.clearMarks();

        for (int lane = 0; lane < 4; ++lane)
        {
            this.slotResults[lane] = sequencer.findBand(generator.entries[sequencer.currentTrack].laneIds[lane]);
            // Only a slot not yet played gets its lanes marked.
            if (this.noteCounts[sequencer.focus] == 0)
            {
                this.trackState.mark(this.slotResults[lane], generator.entries[sequencer.currentTrack].laneLevels[lane]);
            }
        }

    }

    public final void initTrack(SpriteArchive canvas, Generator generator, int track)
    {
        this.elapsed = 0;
        this.prevElapsed = -1;
        this.windowTicks = 30;
        // Example: stepRate 300 gives stepScore 10. stepPercent 10 gives stepBase 3 and a
        // 3000-tick window, the cap. A stepPercent below 4 gives stepBase 0, so there is no bonus
        // window.
        this.stepScore = generator.entries[track].stepRate / this.windowTicks;
        this.stepBase = generator.entries[track].stepPercent * this.windowTicks / 100;
        this.maxElapsed = this.stepBase * 1000;
        this.maxElapsed = SpriteArchive.min(this.maxElapsed, 3000);
    }

    public final void scoreHits(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int track)
    {
        int[] laneHits = new int[6];

        for (int lane = 0; lane < 6; ++lane)
        {
            laneHits[lane] = 0;
        }

        if (this.cursor < this.cursorLimit)
        {
            this.queueMessage(canvas, this.cursor == this.cursorLimit - 1 ? 232 : 231);
        }

        int hits = 0;
        int strong = 0;

        // For each of the four wanted lanes, takes the first marked row slot from 10 down. take()
        // keeps one slot from being counted twice.
        for (int lane = 0; lane < 4; ++lane)
        {
            if (generator.entries[track].laneLevels[lane] >= 100)
            {
                ++strong;
            }

            int wanted = this.slotResults[lane];
            for (int slot = 10; slot >= 7; --slot)
            {
                int taken;
                if ((taken = this.trackState.take(slot, wanted)) != -1)
                {
                    this.hitSlots[hits++] = taken;
                    ++laneHits[taken];
                    break;
                }
            }
        }

        // Combo indices: 7 to 9 for 2 to 4 strong levels, 4 to 6 for 2 to 4 hits, 0 to 2 for
        // repeats on one lane, and 3 for four distinct lanes.
        if (strong >= 2)
        {
            this.pendingScore += this.awardCombo(canvas, 7 + strong - 2);
        }

        if (hits >= 2)
        {
            this.pendingScore += this.awardCombo(canvas, 4 + hits - 2);
            this.pendingScore += generator.bonuses[2];
        }

        int singles = 0;

        for (int kind = 0; kind < 6; ++kind)
        {
            if (laneHits[kind] >= 2)
            {
                this.pendingScore += this.awardCombo(canvas, 0 + laneHits[kind] - 2);
            }
            else if (laneHits[kind] == 1)
            {
                ++singles;
            }
        }

        if (singles == 4)
        {
            this.pendingScore += this.awardCombo(canvas, 3);
        }

        if (canvas.randomBelow(100) < 10)
        {
            this.pendingScore += generator.bonuses[1];
        }

        // pendingScore may already hold the timing bonus added by handleCommand, so it is counted
        // here too.
        if (this.pendingScore > 0)
        {
            this.totalScore += this.pendingScore;
            this.changed = 1;
        }

        // hitSlots[0 .. hits-1] is later consumed one entry at a time by nextHit.
        this.pendingHits = hits;
        this.hitsSoFar = 0;
        if (this.pendingHits == 0)
        {
            sequencer.frameCounter = 0;
        }

    }

    public final int awardCombo(SpriteArchive canvas, int combo)
    {
        // Also queues message 236 plus combo, which drawStatus shows with the same points.
        ++this.hitCounts[combo];
        this.queueMessage(canvas, combo + 236);
        return this.hitLanes[combo];
    }

    public final void advanceScore(SpriteArchive canvas, int delta)
    {
        if (this.changed != 0)
        {
            this.bankedScore += this.pendingScore;
            this.pendingScore = 0;
            this.changed = 0;
        }

        this.bankedScore += this.pendingBonus;
        this.pendingBonus = 0;
        // In mode 128 progress never falls below the banked score.
        if (this.speedMode == 128 && this.progress < this.bankedScore)
        {
            this.progress = this.bankedScore;
        }

        // The shown score animates one change over 250 ticks before picking up the next banked
        // value.
        if (this.shownScore != this.prevShownScore)
        {
            if (this.scrollTicks >= 250)
            {
                this.prevShownScore = this.shownScore;
            }
            else
            {
                this.scrollTicks = SpriteArchive.min(this.scrollTicks + delta, 250);
            }
        }
        else if (this.shownScore != this.bankedScore)
        {
            this.shownScore = this.bankedScore;
            this.scrollTicks = 0;
        }

    }

    public final void drawStatus(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int x, int y)
    {
        int message;
        if (this.phase == 4)
        {
            canvas.setCurrentSlot(131);
            message = this.anchorX + this.waitTicks / 25;
            canvas.drawEntryBasic(255 + this.cursorIndex, message, y + 8, 0xffffff, 10);
        }
        else if (this.queuedCount > 0)
        {
            canvas.setCurrentSlot(132);
            // Shows the last queued message first, because update removes from the end of the
            // queue.
            message = this.actionQueue[this.queuedCount - 1];
            int text;
            if (message >= 236 && message < 246)
            {
                canvas.source.format(canvas.entries[973], canvas.entries[message], this.hitLanes[message - 236]);
                message = 973;
            }
            else if (message != 231 && message != 232)
            {
                if (message == 227)
                {
                    if (this.bonusPoints == 100)
                    {
                        message = 228;
                    }

                    text = 973;
                    canvas.source.format(canvas.entries[text], canvas.entries[message], this.bonusPoints);
                    message = text;
                }
            }
            else
            {
                text = 973;
                canvas.source.format(canvas.entries[text], canvas.entries[message], this.cursorLimit - this.cursor);
                message = text;
            }

            // Messages drop in from 20 pixels lower as waitTicks falls from 240 to 0.
            x = y + (8 + this.waitTicks / 12);
            canvas.drawEntryBasic(message, canvas.width / 2, x, 0xffffff, 18);
        }
        else if (y < canvas.height && sequencer.focus != -1)
        {
            if (this.phase == 3)
            {
                canvas.setCurrentSlot(130);
                canvas.drawEntryBasic(226, canvas.width / 2, y + 8, 0xffffff, 18);
            }
            else if (this.hudTag != 0)
            {
                canvas.setCurrentSlot(131);
                message = this.anchorX + this.waitTicks / 25;
                canvas.source.format(canvas.entries[973], canvas.entries[this.hudTag], this.hudValue);
                canvas.drawEntryBasic(973, message, y + 8, 0xffffff, 10);
            }
            else if (this.outcome != 5)
            {
                // After 5000 idle ticks, update starts the HUD message rotation.
                if (this.idleTicks == 0 && this.phase != 0)
                {
                    this.idleTicks = 5000;
                }

                canvas.setCurrentSlot(131);
                message = this.noteCounts[sequencer.focus] == 0 ? 224 : 225;
                canvas.source.format(canvas.entries[973], canvas.entries[message], generator.entryValue(sequencer.currentTrack));
                canvas.drawEntryBasic(973, canvas.width / 2 + this.waitTicks / 2, y + 8, 0xffffff, 18);
            }

            if (this.cursor < this.cursorLimit && this.phase != 0)
            {
                canvas.drawFrame(72, 2, 6, this.slideX, y + 8, 10);
                canvas.drawFrame(72, 3, 6, canvas.width - this.slideX, y + 8, 34);
            }
        }

    }

    public final void drawHud(SpriteArchive canvas, int x, int y)
    {
        canvas.setCurrentSlot(131);
        canvas.source.format(canvas.entries[973], canvas.entries[223], this.progress, this.goalValue);
        if (this.speedMode == 128)
        {
            canvas.drawEntryBasic(973, x + 64, 12, 0xffffff, 18);
        }
        else
        {
            canvas.drawEntryBasic(973, x + 32, 12, 0xffffff, 18);
        }

        this.trackState.drawOverlay(canvas, x, y);
        // handleCommand plays a slot only after a HUD frame drawn at x 0.
        this.dirty = x == 0;
    }

    public final void drawLevels(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int x, int y)
    {
        if (y < canvas.height && sequencer.focus != -1)
        {
            int beat = 60000 / sequencer.extras[generator.entries[sequencer.currentTrack].tempo];
            int offsetY = 10;
            // Pulse falls from 10 to 1 across each beat.
            int pulse = 10 - sequencer.frameCounter % beat * 10 / beat;
            int barHeight = canvas.getSpriteHeight(75) - 10;
            int barX = x + (canvas.getSpriteWidth(122) / 2 - 16);
            // A slot that is not the last one played, or the timing game, shows full bars with no
            // pulse.
            if (sequencer.focus != this.lastSlot || this.phase == 3)
            {
                barHeight += 10;
                pulse = 5;
                offsetY = 0;
            }

            for (int lane = 0; lane < 4; ++lane)
            {
                int fill = generator.entries[sequencer.currentTrack].laneLevels[lane] * barHeight / 100;
                int barWidth = canvas.getSpriteWidth(75 + lane) / 7;
                int top = barHeight - (fill + pulse);
                canvas.setClipRect(barX, y + 19 + offsetY + top, barWidth, barHeight - top);
                canvas.drawFrame(75 + lane, this.noteCounts[sequencer.focus] == 0 ? this.slotResults[lane] : 6, 7, barX, y + 18, 9);
                barX += barWidth;
            }

            canvas.setClipRect(0, 0, 0, 0);
        }

        if (this.phase == 3)
        {
            int centerX = canvas.width / 2;
            int centerY = canvas.height / 2 - 40;
            // Gauge fill as a percentage, 0 to 100. limitX and limitY are set to at least 2000
            // before phase 3.
            int fillX = 100 * this.cursorX / this.limitX;
            int fillY = 100 * this.cursorY / this.limitY;
            canvas.drawSpriteFlags(96, centerX, centerY, 18);
            canvas.setClipRect(centerX - 50, 0, fillX, 0);
            canvas.drawSpriteFlags(97, centerX, centerY - 3, 18);
            canvas.setClipRect(centerX - 50, 0, 100 - fillY, 0);
            canvas.drawSpriteFlags(97, centerX, centerY + 3, 18);
            canvas.setClipRect(0, 0, 0, 0);
            canvas.drawSpriteFlags(98, centerX - 50 + fillX, centerY - 3, 18);
            canvas.drawSpriteFlags(98, centerX + 50 - fillY, centerY + 3, 18);
        }

    }

    public final void handleCommand(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int command)
    {
        if (command == 1)
        {
            if (this.phase == 0)
            {
                if (sequencer.mode == 0)
                {
                    // When the sequencer advances, the phase saved by playJingle comes back.
                    if (sequencer.advance())
                    {
                        this.phase = this.lastPhase;
                        return;
                    }
                }
            }
            else if (this.phase == 1 || this.phase == 2)
            {
                if (this.outcome == 2 && (this.progress < this.goalValue || this.cursor == this.cursorLimit))
                {
                    sequencer.state.update(25);
                    return;
                }

                // Each slot can be played once, which uses up one turn.
                if (this.noteCounts[sequencer.focus] == 0 && this.dirty && this.cursor < this.cursorLimit)
                {
                    this.hitPhase = 0;
                    sequencer.currentTrack = generator.slotTracks[sequencer.focus];
                    generator.assign(sequencer.currentTrack, generator.level);
                    sequencer.count = generator.entries[sequencer.currentTrack].tempo;
                    this.noteCounts[sequencer.focus] = 1;
                    ++this.cursor;
                    this.lastSlot = sequencer.focus;
                    this.initTrack(canvas, generator, sequencer.currentTrack);
                    // The first turn is scored at once without the timing game.
                    if (this.phase == 1)
                    {
                        this.scoreHits(sequencer, canvas, generator, sequencer.currentTrack);
                        this.hitPhase = this.phaseToggle;
                        this.phaseToggle ^= 0x11;
                        this.totalNotes = this.countItems(generator);
                        sequencer.writeMidi(true);
                        sequencer.frameCounter = -1000;
                        this.phase = 2;
                    }
                    else
                    {
                        this.cursorY = 0;
                        this.cursorX = 0;
                        // Gauges fill one unit per tick toward random limits of 2000 to 3000.
                        this.limitX = canvas.randomInRange(2000, 3000);
                        this.limitY = canvas.randomInRange(2000, 3000);
                        this.phase = 3;
                        this.hudTag = 0;
                        this.idleTicks = 0;
                    }
                }
            }
            else if (this.phase == 3)
            {
                // Only one press counts per timing round.
                if (this.hitPhase != 0)
                {
                    return;
                }

                // The offset is |pX + pY - 100|, where pX and pY are the two gauges' fill
                // percentages. It is 0 when the top gauge's front (centerX - 50 + pX) meets the
                // bottom gauge's front (centerX + 50 - pY). Example: cursorX 1250 of 2500 gives
                // 50, and cursorY 1000 of 2000 gives 50, so the offset is 0 and the bonus is 100.
                int offset = SpriteArchive.abs(100 * this.cursorX / this.limitX - 50 - (50 - 100 * this.cursorY / this.limitY));
                this.bonusPoints = 0;
                if (offset == 0)
                {
                    this.bonusPoints = 100;
                }
                else if (offset < 5)
                {
                    this.bonusPoints = 50;
                }
                else if (offset < 10)
                {
                    this.bonusPoints = 25;
                }

                this.pendingScore += this.bonusPoints;
                this.changed = 1;
                this.scoreHits(sequencer, canvas, generator, sequencer.currentTrack);
                sequencer.reset2();
                canvas.playEffect(canvas.randomInRange(990, 991));
                this.hitPhase = this.phaseToggle;
                this.phaseToggle ^= 0x11;
                this.resultTimer = 1000;
                if (this.bonusPoints > 0)
                {
                    this.queueMessage(canvas, 227);
                    return;
                }

                this.queueMessage(canvas, 229);
            }
        }
        else if (command == 2)
        {
            canvas.playEffect(994);
        }

    }

    public final int nextHit(DjSequencer sequencer, int index)
    {
        ++this.hitsSoFar;
        // In modes other than 128, progress counts hits on lanes whose bit is set in the stage's
        // laneMask.
        if (this.speedMode != 128)
        {
            int bit = 1 << this.hitSlots[index];
            if ((sequencer.slots[this.actionIndex].laneMask & bit) == bit)
            {
                ++this.progress;
            }
        }

        return this.hitSlots[index];
    }

    public final int countItems(Generator generator)
    {
        int count = 0;

        for (int item = 0; item < 9; ++item)
        {
            if (item < 6)
            {
                if ((this.heldMask & 1 << item) != 0)
                {
                    ++count;
                }
            }
            else
            {
                count += generator.bonuses[4 + (item - 6)];
            }
        }

        // noItems gates the item menu in update.
        this.noItems = count == 0;
        return count;
    }

    public final boolean unlock()
    {
        return this.trackState.unlock();
    }

    public final void seekNext(SpriteArchive canvas, Generator generator, int step)
    {
        // Finds the next menu entry that holds an item, wrapping through 0 to 8. If nothing is
        // held, cursorIndex is left as is.
        while (this.heldMask != 0 || generator.hasMoreItems()) {
            this.cursorIndex += step;

            // A step of 0 checks the current entry first and then searches forward.
            if (step == 0) {
                step = 1;
            }

            if (this.cursorIndex < 0) {
                this.cursorIndex = 8;
            }

            if (this.cursorIndex >= 9) {
                this.cursorIndex = 0;
            }

            if (this.cursorIndex < 6) {
                int bit = 1 << this.cursorIndex;

                if ((this.heldMask & bit) != 0) {
                    break;
                }
            } else {
                int item = 4 + (this.cursorIndex - 6);

                if (generator.bonuses[item] != 0) {
                    break;
                }
            }
        }
    }

    public final void playJingle(DjSequencer sequencer, int index)
    {
        sequencer.playSound(this.soundIds[index], -1);
        // Saves the phase so handleCommand can restore it when the jingle ends.
        this.lastPhase = this.phase;
        this.phase = 0;
        this.hudTag = 0;
        this.idleTicks = 0;
    }

    public final void queueMessage(SpriteArchive canvas, int message)
    {
        // waitTicks 240 drives the drop-in in drawStatus.
        this.actionQueue[this.queuedCount++] = message;
        this.waitTicks = 240;
    }

    public final void nextHudMessage(SpriteArchive canvas)
    {
        // Rotates score (230), then goal (183), then turns left (231). Tags 184 to 189 are goal
        // variants and 232 is the last-turn form.
        int tag = this.hudTag;
        if (tag == 0)
        {
            tag = 230;
        }
        else if (tag == 230)
        {
            tag = 183;
        }
        else if (tag >= 183 && tag <= 189)
        {
            tag = 231;
        }
        else if (tag == 231 || tag == 232)
        {
            tag = 230;
        }

        // The rotation skips score in phase 1, skips the goal once an outcome is set, and skips
        // turns left when none remain.
        if (tag == 230 && this.phase == 1)
        {
            tag = 183;
        }

        if (tag == 183 && this.outcome != 0)
        {
            tag = 231;
        }

        if (tag == 231 && this.cursor == this.cursorLimit)
        {
            tag = 230;
        }

        this.hudValue = 0;
        this.hudTag = tag;
        if (this.hudTag == 230)
        {
            this.hudValue = this.bankedScore;
        }
        else if (this.hudTag == 183)
        {
            if (this.speedMode == 128)
            {
                ++this.hudTag; // 184
            }
            else if (this.speedMode == 64)
            {
                // Mode 64 uses a goal text per stage. Example: stage 3 gives 185.
                this.hudTag += this.actionIndex - 2 + 1;
            }

            this.hudValue = this.goalValue;
        }
        else if (this.hudTag == 231)
        {
            if (this.cursor == this.cursorLimit - 1)
            {
                this.hudTag = 232;
            }

            this.hudValue = this.cursorLimit - this.cursor;
        }

        canvas.source.format(canvas.entries[973], canvas.entries[this.hudTag], this.hudValue);
        this.anchorX = -canvas.measure(canvas.entries[973], 0);
        // The message starts at the right edge and scrolls until it is fully off the left.
        this.waitTicks = 25 * (canvas.width - this.anchorX);
    }
}
