/*
 * Runs one stage of a turn-based note game and keeps all of its state in public fields. init
 * builds the Track, an 11-slot conveyor of notes that step down a column of seven slots and along
 * a row of four. begin loads resources and either resets or resumes the stage, and end releases
 * them in reverse order. Each frame, update drives the phase machine (jingle pause, first turn,
 * play, timing gauge, item menu), the queued and scrolling status text, score banking and the
 * Track. A turn starts in handleCommand: scoreHits takes the marked row notes that match the
 * track's four lane bands and turns the combos into points, and nextHit later counts each taken
 * note toward the stage goal.
 */
package unnamed;

/**
 * All fields are public. begin resets most of them for a fresh stage but leaves them untouched
 * when resuming is true, so a resumed stage continues from the stored values.
 */
public final class PlayMode
{
    /**
     * Index into sequencer.stages. begin also passes it to the Track as its mode, where stage 2
     * gets a scripted opening, and stage 2 is excluded from the forced-goal flag in update.
     */
    public int stage;
    /**
     * Holds 0, 64 or 128, set in begin from the stage flags. With 128 the goal is a score:
     * goalValue is multiplied by 100 and progress follows bankedScore. Otherwise progress counts
     * taken notes whose lane is in the stage's laneMask.
     */
    public int goalMode;
    /**
     * 0 waits on a jingle, 1 is before the first turn, 2 is normal play, 3 runs the timing gauge,
     * 4 shows the item menu, and 5 is set when the menu closes. The menu can't open from 0, 3 or
     * 5.
     */
    public int phase;
    /**
     * Phase saved by playJingle and when the menu opens. handleCommand restores it after a jingle,
     * and an item used from a menu opened in phase 2 arms resultTimer.
     */
    public int lastPhase;
    public int[] jingles = new int[3];

    /**
     * Created once in init and kept across stages; begin calls load and start on it, and end calls
     * unload.
     */
    public Track trackState;
    /**
     * Set true when drawHud runs with x 0 and false for any other x, and begin clears it.
     * handleCommand starts a turn only while it is true, so no turn starts before the HUD has been
     * drawn in place.
     */
    public boolean dirty;
    public int turnsUsed;
    /**
     * One flag per generator slot, indexed by sequencer.focus. A slot can be played once, and only
     * unplayed slots get their notes marked in startSlot and their band frames shown in
     * drawLevels.
     */
    public byte[] played = new byte[12];
    /**
     * Bits 0 to 5 are the lane keys offered as menu entries 0 to 5. Using a key toggles its bit
     * off, because seekNext only stops on set bits.
     */
    public byte heldMask;
    /**
     * Copied from generator.turns on a fresh begin; turnsUsed reaching it drives the outcome
     * toward its end states.
     */
    public int turnLimit;
    /**
     * 0 open, 2 goal just reached, 3 goal reached with turns left, 4 out of turns without the
     * goal, 5 finished. update moves it one step at a time while no message is queued, and returns
     * false once it is 5 and waitTicks is 0.
     */
    public int outcome;
    /**
     * Nonzero tells the next advanceScore call to bank pendingScore.
     */
    public int changed;
    /**
     * Payout from the phase 2 window. advanceScore banks it on every call, whether or not changed
     * is set.
     */
    public int pendingBonus;
    /**
     * Points from the current turn's combos and gauge bonus, moved into bankedScore by
     * advanceScore.
     */
    public int pendingScore;
    /**
     * Sum of the turn points added in scoreHits. Window payouts from pendingBonus go only into
     * bankedScore.
     */
    public int totalScore;
    /**
     * Running score that pendingScore and pendingBonus are banked into. In goalMode 128, progress
     * is raised to match it.
     */
    public int bankedScore;
    /**
     * shownScore jumps to bankedScore only after prevShownScore has caught up, and prevShownScore
     * catches up once scrollTicks reaches 250. The shown value therefore changes at most once per
     * 250 ticks.
     */
    public int shownScore;
    public int prevShownScore;
    public int scrollTicks;
    /**
     * True while the phase 2 payout window is open. The out-of-turns outcome waits until it drops.
     */
    public boolean bonusMode;
    /**
     * Both arrays are indexed by combo number. 0 to 2 mean two, three or four taken notes of one
     * lane; 3 means four taken notes in four different lanes; 4 to 6 mean two, three or four taken
     * notes in total; 7 to 9 mean two, three or four strong track lanes.
     */
    public int[] comboCounts = new int[10];
    public int[] comboPoints = new int[10];
    /**
     * Used as a stack. queueMessage pushes at queuedCount, drawStatus shows the top entry, and
     * update pops one every 2000 ticks, so the latest message shows first.
     */
    public int queuedCount;
    public int[] messageQueue = new int[5 * 8];
    public int queueTicks;
    /**
     * Shared countdown. It slides a queued message up into place (240 down to 0), scrolls HUD and
     * menu text at one pixel per 25 ticks, and delays the finish. Reaching 0 triggers the next HUD
     * message or restarts the menu scroll. Negative values count up to 0.
     */
    public int waitTicks;
    /**
     * Minus the width of the text being scrolled, so text drawn at anchorX + waitTicks / 25 ends
     * at x equal to minus its width when waitTicks reaches 0.
     */
    public int anchorX;
    /**
     * True when countItems finds nothing, and also after any item is used. Either way it keeps the
     * menu shut until countItems runs again.
     */
    public boolean noItems;
    /**
     * When true at begin, the stored stage state is kept and only resources, MIDI output and the
     * dialog are rebuilt. begin then clears it.
     */
    public boolean resuming;
    /**
     * Stage goal from the stage data, multiplied by 100 in goalMode 128. On resume, begin divides
     * by it to set the stars.
     */
    public int goalValue;
    public int progress;
    /**
     * Timing gauge values for phase 3. Both fill by delta from 0 up to random limits of 2000 to
     * 3000.
     */
    public int gaugeX;
    public int gaugeY;
    public int gaugeLimitX;
    public int gaugeLimitY;
    /**
     * Gauge bonus of the last press: 100, 50, 25 or 0. drawStatus shows it in message 227, or in
     * 228 when it is 100.
     */
    public int bonusPoints;
    /**
     * Id of the current HUD ticker message, 0 when none; hudValue is the number formatted into it.
     */
    public int hudTag;
    public int hudValue;
    /**
     * Countdown armed to 5000 by drawStatus while the plain status line shows. When it reaches 0,
     * the HUD ticker starts.
     */
    public int idleTicks;
    /**
     * 0 while the phase 3 gauge waits for a press, and set to phaseToggle when a turn is scored.
     * phaseToggle starts at 1, and the XOR with 0x11 flips it between 1 and 16 on every scored
     * turn.
     */
    public int hitPhase;
    public int phaseToggle;
    /**
     * Slot of the last turn started. drawLevels animates the bars only while the focus is on this
     * slot.
     */
    public int lastSlot;
    /**
     * Phase 2 payout window set up by initTrack. elapsed counts ticks since the turn, prevElapsed
     * is the tick of the last payout, and maxElapsed is the window length, at most 3000.
     */
    public int elapsed;
    public int prevElapsed;
    public int windowTicks;
    public int stepScore;
    public int stepBase;
    public int maxElapsed;
    /**
     * Reset in begin and increased by goalValue when the key flag forces the goal.
     */
    public int sumProgress;
    /**
     * Menu entry 0 to 8. Entries 0 to 5 are lane keys and 6 to 8 are bonus items 4 to 6; the
     * entry's text is canvas.entries[255 + menuIndex].
     */
    public int menuIndex;
    public int itemCount;
    /**
     * X offset of the two arrow frames in drawStatus. update moves it toward -10 in the menu and
     * toward 0 otherwise.
     */
    public int slideX;
    public int drawTicks;
    /**
     * Notes taken by the last scoreHits, and how many of them nextHit has counted so far. On
     * resume, begin replays hitLanes up to hitsSoFar.
     */
    public int pendingHits;
    public int hitsSoFar;
    /**
     * Countdown in ticks. When it runs out, update calls sequencer.writeMidi(true) once.
     */
    public int resultTimer;
    /**
     * Band of each of the current track's four lanes. startSlot looks them up, and scoreHits
     * matches note lanes against them.
     */
    public int[] laneBands = new int[4];
    public int[] laneDelays = new int[6];
    /**
     * Lanes of the notes taken in the last scoreHits. At most one note is taken per track lane, so
     * four entries are enough.
     */
    public int[] hitLanes = new int[4];

    /**
     * Builds the Track and fills the fixed lane and combo tables. It loads no resources; begin
     * does that.
     */
    public final void init(SpriteArchive canvas)
    {
        // The Track is an 11-slot conveyor. Slots 0 to 6 form a column, and new notes enter at its
        // top, slot 0. Slots 7 to 10 form a row where notes can be marked, taken and burst. A note
        // steps into the next slot once that slot is empty and the note is at rest, then slides
        // toward the new slot's rest point.
        this.trackState = new Track()
        {
            // -1 until the first start, then the ticks accumulated by update. Movement steps and
            // animation frames are derived from it.
            public int clock = -1;
            // Height a taken note climbs to, set to sprite 80's height in start.
            public int riseHeight;
            public int animFrame;
            // Notes still to be dealt per lane. fillSlot draws from it until countRemaining is 0.
            public int[] notesLeft = new int[6];
            // Marks of kind 0 and 1 still to be placed; marksLeft is their sum.
            public int[] marksOwed = new int[2];
            // Lane of the note in each slot, -1 when empty. slotMarks holds the note's mark kind,
            // 0 or 1, or -1 for none.
            public int[] slotLanes = new int[11];
            public int[] slotMarks = new int[11];
            // Fixed rest point of each slot from start, the note's current point, and the offset
            // of a taken note's rise.
            public Cursor[] restPositions = new Cursor[11];
            public Cursor[] notePositions = new Cursor[11];
            public Cursor[] riseOffsets = new Cursor[11];
            // 0 not marked, 1 marked for the current track, 2 playing its burst after being taken.
            // Only row slots 7 to 10 are ever set.
            public int[] slotStates = new int[11];
            public int[] burstStarts = new int[11];
            public int[] burstFrames = new int[11];
            // Layout staged by applyItem or shuffle. While redraw is set, update copies it into
            // slotLanes and slotMarks.
            public int[] stagedLanes = new int[11];
            public int[] stagedMarks = new int[11];
            public boolean redraw;
            // Set by item 6. While it is set, mark marks any unmarked row slot and take accepts
            // any lane, until unlock clears it.
            public boolean locked;
            // Moves made by the current and the previous update. Comparing them detects the moment
            // the Track comes to rest.
            public int moveCount;
            public int lastMoves;
            public int marksLeft;
            // Notes to deal before the next mark; laneCarry is what remains of the current window
            // after that mark.
            public int notesToMark;
            public int laneCarry;
            public int markWindow;
            // Copy of the stage number; 2 selects the scripted opening in fillSlot.
            public int mode;
            // Notes dealt by the scripted opening, up to 8.
            public int fixedCount;

            // Holds sprites 80, 99 and 100 for the Track; unload releases the same three.
            public final void load(SpriteArchive canvas)
            {
                int slot;
                // clock is -1 only before the first start, so the sprites are created once per
                // Track and reused on every later load.
                if (this.clock == -1)
                {
                    for (slot = 0; slot < 11; ++slot)
                    {
                        this.restPositions[slot] = canvas.source.createPoint();
                        this.notePositions[slot] = canvas.source.createPoint();
                        this.riseOffsets[slot] = canvas.source.createPoint();
                    }
                }

                canvas.ensureSprite(80);
                canvas.ensureSprite(99);
                canvas.ensureSprite(100);
            }

            // Resets the Track for a stage. It copies the six lane counts and two mark counts,
            // lays out the rest points and empties every slot. It must follow load, which creates
            // the Cursor objects it writes into.
            public final void start(SpriteArchive canvas, int mode, byte[] laneNotes, byte[] marks)
            {
                this.mode = mode;
                this.fixedCount = 0;

                for (int lane = 0; lane < 6; ++lane)
                {
                    this.notesLeft[lane] = laneNotes[lane];
                }

                this.marksOwed[0] = marks[0];
                this.marksOwed[1] = marks[1];
                this.marksLeft = this.marksOwed[0] + this.marksOwed[1];
                if (this.marksLeft > 0)
                {
                    // Splits the lane notes into equal windows with one bonus mark each. Example:
                    // 24 notes and 3 marks give markWindow 8. If notesToMark is 5, the first mark
                    // lands on note 5 and laneCarry is 2, the notes left in that window.
                    this.markWindow = this.countRemaining() / this.marksLeft;
                    this.notesToMark = canvas.randomBelow(this.markWindow);
                    this.laneCarry = this.markWindow - this.notesToMark - 1;
                }

                // Column slots are spaced by the height of sprite 86 plus 3, and row slots by the
                // width of sprite 80 plus 2. These are the sprites drawNotes uses for each part.
                int noteWidth = canvas.getSpriteWidth(80);
                int noteHeight = canvas.getSpriteHeight(86);
                // Eleven pairs of x and distance from the bottom edge. Slot 0 sits 179 above the
                // bottom, and each later column slot is one note height plus 3 lower. Slots 7 to
                // 10 sit 81 above the bottom, starting at x 76 and spaced one note width plus 2 to
                // the right.
                int[] layout = new int[]{3, 179, 3, 179 - (noteHeight + 3) * 1, 3, 179 - (noteHeight + 3) * 2, 3, 179 - (noteHeight + 3) * 3, 3, 179 - (noteHeight + 3) * 4, 3, 179 - (noteHeight + 3) * 5, 3, 179 - (noteHeight + 3) * 6, 76, 81, 76 + (noteWidth + 2) * 1, 81, 76 + (noteWidth + 2) * 2, 81, 76 + (noteWidth + 2) * 3, 81};
                this.clock = 0;
                this.animFrame = 0;
                this.redraw = false;
                this.locked = false;
                this.riseHeight = canvas.getSpriteHeight(80);
                int pos = 0;

                for (int slot = 0; slot < 11; ++slot)
                {
                    this.slotLanes[slot] = -1;
                    this.slotMarks[slot] = -1;
                    this.restPositions[slot].x = layout[pos++];
                    this.restPositions[slot].y = canvas.height - layout[pos++];
                    // Clearing offsets and states here means no rise or burst carries over from
                    // the previous stage.
                    this.riseOffsets[slot].x = this.riseOffsets[slot].y = 0;
                    this.slotStates[slot] = 0;
                }

            }

            // Deals the next note into a slot, or leaves the slot empty when no notes remain.
            public final void fillSlot(SpriteArchive canvas, int slot)
            {
                this.slotLanes[slot] = -1;
                this.slotMarks[slot] = -1;
                if (this.isEmpty())
                {
                    return;
                }

                int lane;
                // Stage 2 deals a fixed opening of lanes 0, 0, 0, 0, 1, 0, 1, 0 before going
                // random. These scripted notes never take a mark and don't count down notesToMark.
                if (this.mode == 2 && this.fixedCount < 8)
                {
                    if (this.fixedCount < 4)
                    {
                        lane = 0;
                    }
                    else if ((this.fixedCount & 1) == 1)
                    {
                        lane = 0;
                    }
                    else
                    {
                        lane = 1;
                    }

                    --this.notesLeft[lane];
                    this.slotLanes[slot] = lane;
                    ++this.fixedCount;
                }
                else
                {
                    // Retries random lanes, so the pick is uniform among lanes that still have
                    // notes. The loop ends because isEmpty returned false.
                    do
                    {
                        lane = canvas.randomBelow(6);
                    } while (this.notesLeft[lane] == 0);

                    --this.notesLeft[lane];
                    this.slotLanes[slot] = lane;
                    if (this.marksLeft > 0)
                    {
                        // The post-decrement means notesToMark 5 places the mark on the sixth
                        // note filled.
                        if (this.notesToMark-- == 0)
                        {
                            // Picks mark kind 0 or 1 weighted by how many of each are still owed.
                            // Each marksOwed entry only reaches 0 through its own branch.
                            lane = canvas.randomBelow(this.marksLeft) < this.marksOwed[0] ? 0 : 1;
                            this.slotMarks[slot] = lane;
                            --this.marksOwed[lane];
                            --this.marksLeft;
                            // The next gap is the rest of the current window plus a random offset,
                            // so the next mark falls inside the next window of markWindow notes.
                            this.notesToMark = canvas.randomBelow(this.markWindow) + this.laneCarry;
                            this.laneCarry = this.markWindow - (this.notesToMark - this.laneCarry) - 1;
                        }
                    }
                }

            }

            // Total notes left over all six lanes; start divides it by the mark count to size the
            // mark windows.
            public final int countRemaining()
            {
                int total = 0;

                for (int lane = 0; lane < 6; ++lane)
                {
                    total += this.notesLeft[lane];
                }

                return total;
            }

            public final boolean isEmpty()
            {
                return this.countRemaining() == 0;
            }

            // Clears the lock set by item 6 and always returns true.
            public final boolean unlock()
            {
                this.locked = false;
                return true;
            }

            // Advances the Track by delta ticks. It returns true only on the call where notes stop
            // moving after moving on the previous call, and PlayMode uses that signal to re-mark
            // the focused slot.
            public final boolean update(SpriteArchive canvas, int delta)
            {
                int previous = this.clock;
                this.clock += delta;
                // Notes move one pixel per 4 ticks, counted from the accumulated clock so
                // remainders aren't lost. Example: clock 6 plus delta 5 gives 11 / 4 - 6 / 4 = 1.
                int step = this.clock / 4 - previous / 4;
                // Cycles 0 to 3, one frame per 62 ticks, for the marked-slot animation.
                this.animFrame = this.clock / 62 % 4;
                this.lastMoves = this.moveCount;
                this.moveCount = 0;
                // While a staged layout is pending, each call copies one differing slot and
                // returns false, so changes appear one slot per frame. Once no slot differs,
                // lastMoves is set to 11. This call then returns true if nothing moves, which
                // gives the settle signal even when the layout didn't change.
                if (this.redraw)
                {
                    int slot;
                    for (slot = 0; slot < 11; ++slot)
                    {
                        if (this.slotLanes[slot] != this.stagedLanes[slot] || this.slotMarks[slot] != this.stagedMarks[slot])
                        {
                            this.slotLanes[slot] = this.stagedLanes[slot];
                            this.slotMarks[slot] = this.stagedMarks[slot];
                            return false;
                        }
                    }

                    this.redraw = false;
                    this.lastMoves = 11;
                }

                // Walking from the last slot back lets a run of resting notes each step down one
                // slot in the same call, because each pull empties the slot that is checked next.
                for (int slot = 10; slot >= 0; --slot)
                {
                    int prev;
                    if (this.slotLanes[slot] == -1)
                    {
                        // An empty slot 0 deals a new note off screen at x -12, on slot 0's row,
                        // and the note slides in from there.
                        if ((prev = slot - 1) == -1)
                        {
                            this.fillSlot(canvas, slot);
                            this.notePositions[slot].x = 0 - 12;
                            this.notePositions[slot].y = this.restPositions[0].y;
                            if (this.slotLanes[slot] >= 0)
                            {
                                ++this.moveCount;
                            }
                        }
                        else if (this.slotLanes[prev] >= 0 && this.notePositions[prev].x == this.restPositions[prev].x && this.notePositions[prev].y == this.restPositions[prev].y)
                        {
                            // The note keeps its old position and slides on toward the new slot's
                            // rest point from there.
                            this.slotLanes[slot] = this.slotLanes[prev];
                            this.slotMarks[slot] = this.slotMarks[prev];
                            this.notePositions[slot].x = this.notePositions[prev].x;
                            this.notePositions[slot].y = this.notePositions[prev].y;
                            this.slotLanes[prev] = -1;
                            this.slotMarks[prev] = -1;
                            ++this.moveCount;
                        }
                    }
                    else
                    {
                        // Notes only slide toward larger x and y; a coordinate already past its
                        // rest value is left as it is.
                        if (this.notePositions[slot].x < this.restPositions[slot].x)
                        {
                            this.notePositions[slot].x = SpriteArchive.min(this.notePositions[slot].x + step, this.restPositions[slot].x);
                            ++this.moveCount;
                        }

                        if (this.notePositions[slot].y < this.restPositions[slot].y)
                        {
                            this.notePositions[slot].y = SpriteArchive.min(this.notePositions[slot].y + step, this.restPositions[slot].y);
                            ++this.moveCount;
                        }

                        // A nonzero rise offset means take() started the rise. The note climbs by
                        // half speed up to riseHeight, then state 1 becomes 2 and plays a 5-frame
                        // burst of 62 ticks each before the slot is cleared.
                        if (this.riseOffsets[slot].y != 0)
                        {
                            if (this.riseOffsets[slot].y < this.riseHeight)
                            {
                                this.riseOffsets[slot].y = SpriteArchive.min(this.riseOffsets[slot].y + step / 2, this.riseHeight);
                            }
                            else if (this.slotStates[slot] == 1)
                            {
                                this.slotStates[slot] = 2;
                                this.burstFrames[slot] = 0;
                                this.burstStarts[slot] = this.clock;
                            }
                            else
                            {
                                this.burstFrames[slot] = (this.clock - this.burstStarts[slot]) / 62;
                                if (this.burstFrames[slot] >= 5)
                                {
                                    this.slotLanes[slot] = -1;
                                    this.slotMarks[slot] = -1;
                                    this.riseOffsets[slot].x = this.riseOffsets[slot].y = 0;
                                    this.slotStates[slot] = 0;
                                }
                            }
                        }
                    }
                }

                if (this.lastMoves > 0 && this.moveCount == 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

            // Draws two background boxes at the column and row origins, then every note not in its
            // burst. Column slots use sprites 86 to 91 by lane, and row slots use sprites 80 to
            // 85.
            public final void drawNotes(SpriteArchive canvas, int x, int y)
            {
                canvas.fillBox(x + this.restPositions[0].x, y + this.restPositions[0].y, 12, 109, 2171970, 2171970);
                canvas.fillBox(x + this.restPositions[7].x, y + this.restPositions[7].y, 90, 21, 2171970, 2171970);

                for (int slot = 0; slot < 11; ++slot)
                {
                    if (this.slotLanes[slot] >= 0)
                    {
                        int drawX = x + this.notePositions[slot].x + this.riseOffsets[slot].x;
                        int drawY = this.notePositions[slot].y - this.riseOffsets[slot].y;
                        if (this.slotStates[slot] < 2)
                        {
                            if (slot < 7)
                            {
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

            // Draws marks and marked-slot effects on top of drawNotes. A mark is hidden once its
            // note starts rising. Column marks use sprite 94 or 95 to the right of the note, and
            // row marks use sprite 92 or 93 just above it.
            public final void drawOverlay(SpriteArchive canvas, int x, int y)
            {
                int noteWidth = canvas.getSpriteWidth(86);

                for (int slot = 0; slot < 11; ++slot)
                {
                    if (this.slotLanes[slot] >= 0)
                    {
                        int drawX = x + this.notePositions[slot].x + this.riseOffsets[slot].x;
                        int drawY = this.notePositions[slot].y - this.riseOffsets[slot].y;
                        if (this.slotMarks[slot] != -1 && this.riseOffsets[slot].y == 0)
                        {
                            if (slot < 7)
                            {
                                canvas.drawSpriteFlags(94 + this.slotMarks[slot], drawX + noteWidth + 5, drawY, 9);
                            }
                            else
                            {
                                canvas.drawSpriteFlags(92 + this.slotMarks[slot], drawX, drawY - 3, 12);
                            }
                        }

                        // Only row slots 7 to 10 can be marked. State 2 adds the burst frame
                        // indexed by burstFrames, 0 to 4.
                        if (slot >= 7 && this.slotStates[slot] > 0)
                        {
                            canvas.drawFrame(99, this.animFrame, 4, drawX, drawY, 9);
                            if (this.slotStates[slot] == 2)
                            {
                                canvas.drawFrame(100, this.burstFrames[slot], 5, drawX + 10, drawY + 5, 18);
                            }
                        }
                    }
                }

            }

            // Unmarks the whole row so the next startSlot can mark it for another track.
            public final void clearMarks()
            {
                for (int slot = 7; slot < 11; ++slot)
                {
                    this.slotStates[slot] = 0;
                }

            }

            // Marks at most one row slot per call. It tries mark kind 1 first, then kind 0, then
            // unmarked notes, each from slot 10 down to 7; kind 0 needs a level of at least 45 and
            // kind 1 at least 85. Example: lane 2 at level 60 skips kind-1 notes, takes a kind-0
            // note of lane 2 if there is one, and otherwise an unmarked one. While locked, lane
            // and level are ignored and the first unmarked slot from 10 down is taken.
            public final void mark(int lane, int level)
            {
                for (int kind = 1; kind >= -1; --kind)
                {
                    for (int slot = 10; slot >= 7; --slot)
                    {
                        if (this.locked)
                        {
                            if (this.slotStates[slot] == 0)
                            {
                                this.slotStates[slot] = 1;
                                return;
                            }
                        }
                        else if (this.slotLanes[slot] == lane && this.slotStates[slot] == 0 && this.slotMarks[slot] == kind && (kind == -1 || level >= (kind == 0 ? 45 : 85)))
                        {
                            this.slotStates[slot] = 1;
                            return;
                        }
                    }
                }

            }

            // Takes a slot only if it is marked (state 1) and not already rising, so each marked
            // note can be taken once. Setting the rise offset to 1 starts the rise in update.
            public final int take(int slot, int lane)
            {
                if ((this.slotLanes[slot] == lane || this.locked) && this.riseOffsets[slot].y == 0 && this.slotStates[slot] == 1)
                {
                    this.riseOffsets[slot].x = 0;
                    this.riseOffsets[slot].y = 1;
                    return this.slotLanes[slot];
                }
                else
                {
                    return -1;
                }
            }

            // Stages a changed layout in stagedLanes and stagedMarks. update then copies it in slot
            // by slot. Marks are carried over unchanged.
            public final void applyItem(SpriteArchive canvas, int lane, int item)
            {
                int count;
                int slot;
                switch (item)
                {
                    // Item 5 picks one random note of another lane and turns every note of that
                    // lane into the given lane. If there is no such note, the staged layout equals
                    // the current one and only the settle signal results.
                    case 5:
                        count = 0;

                        for (slot = 0; slot < 11; ++slot)
                        {
                            this.stagedLanes[slot] = this.slotLanes[slot];
                            this.stagedMarks[slot] = this.slotMarks[slot];
                            if (this.stagedLanes[slot] != lane && this.stagedLanes[slot] != -1)
                            {
                                ++count;
                            }
                        }

                        if (count > 0)
                        {
                            // Retries until it lands on a note of another lane, and count > 0
                            // guarantees one exists. item is reused here to hold that lane.
                            do
                            {
                                slot = canvas.randomBelow(11);
                            } while ((item = this.stagedLanes[slot]) == lane || item == -1);

                            for (count = 0; count < 11; ++count)
                            {
                                if (this.stagedLanes[count] == item)
                                {
                                    this.stagedLanes[count] = lane;
                                }
                            }
                        }
                        break;
                    // Item 6 only locks the Track. It stages nothing and sets no redraw, so
                    // PlayMode calls startSlot itself afterwards.
                    case 6:
                        this.locked = true;
                        return;
                    // Other items, including the 0 used for lane keys, convert up to three random
                    // notes of other lanes to the given lane. The loop ends because count never
                    // exceeds the notes still eligible, and each conversion removes exactly one.
                    default:
                        count = 0;

                        for (slot = 0; slot < 11; ++slot)
                        {
                            this.stagedLanes[slot] = this.slotLanes[slot];
                            this.stagedMarks[slot] = this.slotMarks[slot];
                            if (this.stagedLanes[slot] != -1 && this.stagedLanes[slot] != lane)
                            {
                                ++count;
                            }
                        }

                        count = SpriteArchive.min(count, 3);

                        while (count > 0)
                        {
                            slot = canvas.randomBelow(11);
                            if (this.stagedLanes[slot] != -1 && this.stagedLanes[slot] != lane)
                            {
                                this.stagedLanes[slot] = lane;
                                --count;
                            }
                        }
                }

                this.redraw = true;
            }

            // Stages a random permutation of all 11 slots, empty ones included, and marks move
            // with their notes. -2 flags an unused target because -1 already means empty, and each
            // slot's content is placed by retrying until a free target is found. Note positions
            // stay put, so the new lanes appear in place when update copies them.
            public final void shuffle(SpriteArchive canvas)
            {
                int slot;
                for (slot = 0; slot < 11; ++slot)
                {
                    this.stagedLanes[slot] = -2;
                }

                for (slot = 0; slot < 11; ++slot)
                {
                    int target;
                    do
                    {
                        target = canvas.randomBelow(11);
                    } while (this.stagedLanes[target] != -2);

                    this.stagedLanes[target] = this.slotLanes[slot];
                    this.stagedMarks[target] = this.slotMarks[slot];
                }

                this.redraw = true;
            }

            // Releases the three sprites that load holds.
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
        // Points per combo number, using the indexes described at comboCounts. Example: a
        // same-lane four is worth 1000, and four different lanes are worth 500.
        this.comboPoints[0] = 100;
        this.comboPoints[1] = 250;
        this.comboPoints[2] = 1000;
        this.comboPoints[3] = 500;
        this.comboPoints[4] = 50;
        this.comboPoints[5] = 100;
        this.comboPoints[6] = 250;
        this.comboPoints[7] = 50;
        this.comboPoints[8] = 200;
        this.comboPoints[9] = 500;
        this.resuming = false;
    }

    /**
     * Loads the Track and the stage's sounds and sprites. It then either restores a resumed stage
     * or resets every counter and starts a fresh one with the opening jingle. end releases what is
     * loaded here.
     */
    public final void begin(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int stage)
    {
        int n = 0;
        this.trackState.load(canvas);
        this.stage = stage;
        // Flag bit 1 forces goalMode 64 and rewrites the stored flags to match. Otherwise
        // goalMode is 0 or 128 from bit 128.
        if ((sequencer.stages[this.stage].flags & 1) == 1)
        {
            this.goalMode = 64;
            sequencer.stages[this.stage].flags &= -129;
            sequencer.stages[this.stage].flags |= 64;
        }
        else
        {
            this.goalMode = sequencer.stages[this.stage].flags & 128;
        }

        // jingles[0] is played at start, [2] on reaching the goal and [1] on failing. Stages 9
        // and 10 ignore goalMode.
        switch (this.stage)
        {
            case 2:
            case 3:
                this.jingles[0] = this.goalMode != 64 ? 534 : 595;
                this.jingles[2] = this.goalMode != 64 ? 536 : 597;
                this.jingles[1] = this.goalMode != 64 ? 541 : 598;
                break;
            case 4:
                this.jingles[0] = this.goalMode != 64 ? 543 : 599;
                this.jingles[2] = this.goalMode != 64 ? 546 : 601;
                this.jingles[1] = this.goalMode != 64 ? 549 : 602;
                break;
            case 5:
                this.jingles[0] = this.goalMode != 64 ? 551 : 603;
                this.jingles[2] = this.goalMode != 64 ? 553 : 605;
                this.jingles[1] = this.goalMode != 64 ? 555 : 606;
                break;
            case 6:
                this.jingles[0] = this.goalMode != 64 ? 557 : 607;
                this.jingles[2] = this.goalMode != 64 ? 559 : 609;
                this.jingles[1] = this.goalMode != 64 ? 561 : 610;
                break;
            case 7:
                this.jingles[0] = this.goalMode != 64 ? 563 : 611;
                this.jingles[2] = this.goalMode != 64 ? 571 : 613;
                this.jingles[1] = this.goalMode != 64 ? 573 : 614;
                break;
            case 8:
                this.jingles[0] = this.goalMode != 64 ? 576 : 615;
                this.jingles[2] = this.goalMode != 64 ? 578 : 616;
                this.jingles[1] = this.goalMode != 64 ? 580 : 617;
                break;
            case 9:
                this.jingles[0] = 582;
                this.jingles[2] = 583;
                this.jingles[1] = 586;
                break;
            case 10:
                this.jingles[0] = 588;
                this.jingles[2] = 592;
                this.jingles[1] = 594;
        }

        // end releases these entries in reverse order.
        canvas.loadSlotEntries(this.jingles[0]);
        canvas.loadSlotEntries(this.jingles[2]);
        canvas.loadSlotEntries(this.jingles[1]);
        canvas.loadSlotEntries(183);
        canvas.loadSlotEntries(221);
        canvas.ensureSprite(75);
        canvas.ensureSprite(96);
        // Resuming keeps phase, scores and the Track as they are. It restarts MIDI output if play
        // was under way, rebuilds the dialog's hit list and sets stars from progress. Example:
        // progress 20 of goal 30 is 66 percent, and 66 / 33 gives 2 stars; progress at or over the
        // goal gives 3.
        if (this.resuming)
        {
            if (this.phase == 2)
            {
                sequencer.writeMidi(true);
            }

            this.resuming = false;

            for (n = 0; n < this.hitsSoFar; ++n)
            {
                sequencer.dialog.addItem(this.hitLanes[n]);
            }

            n = SpriteArchive.min(this.progress, this.goalValue) * 100 / this.goalValue;
            sequencer.dialog.setStars(n / 33);
            this.resultTimer = 0;
            this.dirty = false;
        }
        else
        {
            this.phase = 1;
            this.turnsUsed = 0;
            this.turnLimit = generator.turns;

            for (n = 0; n < 12; ++n)
            {
                this.played[n] = 0;
            }

            for (n = 0; n < 10; ++n)
            {
                this.comboCounts[n] = 0;
            }

            // Lane keys come from the generator. seekNext with step 0 first checks the current
            // index 0, then walks forward to the first held item.
            this.heldMask = generator.laneItems;
            this.itemCount = this.countItems(generator);
            this.menuIndex = 0;
            this.seekNext(canvas, generator, 0);
            this.bonusMode = false;
            this.changed = 0;
            this.totalScore = 0;
            this.prevShownScore = 0;
            this.shownScore = 0;
            this.bankedScore = 0;
            this.hitPhase = 0;
            // phaseToggle starts at 1, so the first scored turn sets hitPhase to 1 and the next
            // one to 16.
            this.phaseToggle = 1;
            this.pendingScore = 0;
            this.goalValue = sequencer.stages[this.stage].goal;
            // In goalMode 128 progress follows bankedScore, so the goal is scaled to score units.
            if (this.goalMode == 128)
            {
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
            // The stage number doubles as the Track mode, and the stage's lane and mark counts set
            // up the deal.
            this.trackState.start(canvas, this.stage, sequencer.stages[this.stage].laneCounts, sequencer.stages[this.stage].bonusCounts);
            // Leaves the stage in phase 0 until handleCommand acknowledges the jingle, with
            // lastPhase 1 to return to.
            this.playJingle(sequencer, 0);
        }
    }

    /**
     * Undoes begin. It masks flag set 129 to 0, releases the Track sprites, stops sound, and
     * releases the entries and sprites begin loaded in the reverse order.
     */
    public final void end(DjSequencer sequencer, SpriteArchive canvas)
    {
        canvas.maskActiveFlags(129, 0);
        this.trackState.unload(canvas);
        sequencer.resetClock();
        canvas.effects.stopAll();
        canvas.releaseEntries(221);
        canvas.releaseEntries(183);
        canvas.releaseEntries(this.jingles[1]);
        canvas.releaseEntries(this.jingles[2]);
        canvas.releaseEntries(this.jingles[0]);
        canvas.releaseSprite(75);
        canvas.releaseSprite(96);
    }


    /**
     * Runs one frame and returns false only when the stage has finished. The order is timers, then
     * menu or gauge input, the outcome steps, the phase 2 payout window, score banking and finally
     * the Track, whose settle signal re-marks the focused slot.
     */
    public final boolean update(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int delta)
    {
        int target = 0;

        if (this.phase == 4)
        {
            target = -10;
        }
        else
        {
            target = 0;
        }


        // slideX eases toward -10 while the menu is open and toward 0 otherwise, moving the status
        // arrows.
        if (this.slideX != target)
        {
            this.slideX = sequencer.approach(this.slideX, target, 25);
        }


        // The idle countdown armed by drawStatus starts the HUD ticker when it runs out.
        if (this.idleTicks > 0)
        {
            this.idleTicks = SpriteArchive.max(this.idleTicks - delta, 0);

            if (this.idleTicks == 0)
            {
                this.nextHudMessage(canvas);
            }
        }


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

            // At 0, the menu text restarts from the right edge, or a running HUD ticker moves to
            // its next message. Example: width 240 and text 60 wide give anchorX -60 and waitTicks
            // 25 * 300 = 7500, so the text starts at x 240 and reaches -60 after 7500 ticks.
            if (this.waitTicks == 0)
            {
                if (this.phase == 4)
                {
                    this.waitTicks = 25 * (canvas.width - this.anchorX);
                }
                else if (this.hudTag != 0)
                {
                    this.nextHudMessage(canvas);
                }
            }
        }

        // The top queued message stays for 2000 ticks. Popping it sets waitTicks to 240, so the
        // message below slides in.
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

        // When this flag is active outside stage 2, the goal is met and all turns are used at
        // once, with five stars.
        if (canvas.hasActiveFlag(sequencer.keyMask & 0x4000) && this.stage != 2)
        {
            this.progress = this.goalValue;
            this.sumProgress += this.goalValue;
            this.turnsUsed = this.turnLimit;
            sequencer.dialog.setStars(5);
        }

        if (this.phase == 3)
        {
            // The gauges fill by themselves. If either reaches its limit before a press, the turn
            // is scored without a gauge bonus and the miss message 229 is queued.
            if (this.hitPhase == 0)
            {
                this.gaugeX = SpriteArchive.min(this.gaugeX + delta, this.gaugeLimitX);
                this.gaugeY = SpriteArchive.min(this.gaugeY + delta, this.gaugeLimitY);
                if (this.gaugeX == this.gaugeLimitX || this.gaugeY == this.gaugeLimitY)
                {
                    sequencer.resetClock();
                    canvas.playEffect(canvas.randomInRange(990, 991));
                    this.hitPhase = this.phaseToggle;
                    this.phaseToggle ^= 0x11;
                    this.scoreHits(sequencer, canvas, generator, sequencer.currentTrack);
                    this.resultTimer = 1000;
                    this.queueMessage(canvas, 229);
                }
            }
            else if (sequencer.frameCounter > 250)
            {
                // Once scored, play returns to phase 2 after the sequencer's frame counter passes
                // 250, and items are recounted so the menu can open again.
                this.itemCount = this.countItems(generator);
                this.phase = 2;
            }
        }
        else
        {
            if (this.phase == 4)
            {
                // Menu input: flags 520 and 2052 step to the previous or next held item, 8194
                // closes the menu, and 1040 uses the selected item. Each step restarts the entry's
                // text at x width / 2.
                if (canvas.hasActiveFlag(520))
                {
                    this.seekNext(canvas, generator, -1);
                    this.anchorX = -canvas.measure(canvas.entries[0xff + this.menuIndex], 0);
                    this.waitTicks = 25 * (canvas.width / 2 - this.anchorX);
                }
                else if (canvas.hasActiveFlag(2052))
                {
                    this.seekNext(canvas, generator, 1);
                    this.anchorX = -canvas.measure(canvas.entries[0xff + this.menuIndex], 0);
                    this.waitTicks = 25 * (canvas.width / 2 - this.anchorX);
                }
                else if (canvas.hasActiveFlag(8194))
                {
                    this.phase = 5;
                    this.waitTicks = 2 * sequencer.display.speed;
                }
                else if (canvas.hasActiveFlag(1040))
                {
                    // Marks are cleared because the layout is about to change; they are rebuilt
                    // once the changed layout settles.
                    this.trackState.clearMarks();
                    int lane;
                    int value;
                    if (this.menuIndex < 6)
                    {
                        // Entries 0 to 5 are lane keys. The bit is toggled off, lane is its bit
                        // index (equal to menuIndex), and up to three notes become that lane.
                        value = 1 << this.menuIndex;
                        this.heldMask ^= value;

                        // bit position of the toggled key
                        for (lane = 0; value != 1; value >>= 1)
                        {
                            ++lane;
                        }

                        this.queueMessage(canvas, lane + 246);
                        this.trackState.applyItem(canvas, lane, 0);
                        sequencer.resetClock();
                        canvas.playEffect(lane + 995);
                        if (this.lastPhase == 2)
                        {
                            this.resultTimer = 1000;
                        }
                    }
                    else
                    {
                        // Entries 6 to 8 spend one of generator.bonuses[4] to [6]. Item 4 shuffles
                        // the Track, item 5 turns one lane into the stage's target lane, and item
                        // 6 locks the Track and re-marks the focused slot at once.
                        value = 4 + (this.menuIndex - 6);
                        generator.bonuses[value]--;
                        this.queueMessage(canvas, value - 4 + 252);
                        if (value == 4)
                        {
                            this.trackState.shuffle(canvas);
                        }
                        else
                        {
                            this.trackState.applyItem(canvas, sequencer.stages[this.stage].targetLane, value);
                            if (value == 6)
                            {
                                this.startSlot(sequencer, generator, sequencer.focus, 0);
                            }
                        }

                        sequencer.resetClock();
                        canvas.playEffect(canvas.randomInRange(987, 989));
                        if (this.lastPhase == 2)
                        {
                            this.resultTimer = 1000;
                        }
                    }

                    // noItems keeps the menu shut until countItems runs again after the next
                    // scored turn, so only one item is used per turn.
                    this.noItems = true;
                    this.seekNext(canvas, generator, 0);
                    this.phase = 5;
                    this.waitTicks = 2 * sequencer.display.speed;
                }
            }
            else if (this.phase != 5 && this.phase != 0 && this.phase != 3 && !this.noItems && sequencer.atEnd && this.queuedCount == 0 && canvas.hasActiveFlag(129))
            {
                // The menu opens only from phase 1 or 2, with items in stock, the sequencer at its
                // end, no message queued and flag 129 active. The current phase is saved so it can
                // be compared later.
                this.lastPhase = this.phase;
                this.phase = 4;
                this.anchorX = -canvas.measure(canvas.entries[0xff + this.menuIndex], 0);
                this.waitTicks = 25 * (canvas.width / 2 - this.anchorX);
                this.hudTag = 0;
                this.idleTicks = 0;
            }

            // The outcome moves one step per frame, and only while no message is queued and no
            // jingle is playing, so each message and jingle finishes before the next step. A
            // reached goal wins over running out of turns, and running out waits while the payout
            // window is open.
            if (this.queuedCount == 0 && this.phase != 0)
            {
                if (this.outcome == 0)
                {
                    if (this.progress >= this.goalValue)
                    {
                        this.outcome = 2;
                        this.playJingle(sequencer, 2);
                    }
                    else if (this.turnsUsed == this.turnLimit && !this.bonusMode)
                    {
                        this.outcome = 4;
                        this.queueMessage(canvas, 234);
                    }
                }
                else if (this.outcome == 2)
                {
                    // With turns left after the goal, play continues in outcome 3 until turnsUsed
                    // reaches turnLimit.
                    if (this.turnsUsed < this.turnLimit)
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
                    if (this.turnsUsed == this.turnLimit)
                    {
                        this.outcome = 5;
                        this.queueMessage(canvas, 233);
                    }
                }
                else if (this.outcome == 4)
                {
                    this.outcome = 5;
                    this.playJingle(sequencer, 1);
                    sequencer.resetClock();
                }
                else if (this.outcome == 5 && this.waitTicks == 0)
                {
                    // Finishing waits for waitTicks to reach 0, so the last message has finished
                    // its slide.
                    return false;
                }
            }
        }

        // The payout window runs for maxElapsed ticks after a turn. target is the gap in ticks
        // between payouts: 1000 at either end of the window and 0 at its middle. share scales
        // stepScore up toward the middle, and each payout is the growth of elapsed * share / 1000
        // since the last payout. Example: maxElapsed 3000, stepScore 20, elapsed 1500 and
        // prevElapsed 1480 give target 0, share 20 and a payout of 30 - 29 = 1.
        if (this.phase == 2)
        {
            this.elapsed += delta;

            // The first crossing of the window's end is clamped, so a final payout always happens
            // at exactly maxElapsed.
            if (this.prevElapsed < this.maxElapsed && this.elapsed >= this.maxElapsed)
            {
                this.elapsed = this.maxElapsed;
            }

            if (this.elapsed <= this.maxElapsed && this.maxElapsed > 0)
            {
                target = SpriteArchive.abs(this.maxElapsed / 2 - this.elapsed) * 1000 / (this.maxElapsed / 2);
                if (this.elapsed - this.prevElapsed >= target || this.elapsed == this.maxElapsed)
                {
                    int share = this.stepScore * (1000 - target) / 1000;
                    this.pendingBonus = SpriteArchive.max(this.elapsed * share / 1000 - this.prevElapsed * share / 1000, 0);
                    this.prevElapsed = this.elapsed;
                    this.changed = 1;
                }

                this.bonusMode = true;
                this.phase = 2;
            }
            else if ((this.elapsed - this.maxElapsed) / 1000 != (this.prevElapsed - this.maxElapsed) / 1000)
            {
                // After the window, bonusMode drops on each 1000-tick boundary past maxElapsed,
                // which lets the out-of-turns outcome proceed.
                this.bonusMode = false;
                this.prevElapsed = this.elapsed;
            }
        }

        this.advanceScore(canvas, delta);
        // The Track's settle signal re-marks the focused slot against the new layout.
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

    /**
     * Focuses a generator slot. It selects the slot's track, resets the ticker and unmarks the
     * row. For an unplayed slot, each of the track's four lanes marks one matching row note under
     * mark's level rule, which shows the notes a turn would take. delayFactor 0 means no wait.
     */
    public final void startSlot(DjSequencer sequencer, Generator generator, int focus, int delayFactor)
    {
        sequencer.focus = focus;
        sequencer.currentTrack = generator.slotTracks[sequencer.focus];
        this.waitTicks = 2 * sequencer.display.speed * delayFactor;
        this.hudTag = 0;
        this.idleTicks = 0;
        this.trackState.clearMarks();

        for (int lane = 0; lane < 4; ++lane)
        {
            this.laneBands[lane] = sequencer.findBand(generator.entries[sequencer.currentTrack].laneIds[lane]);
            if (this.played[sequencer.focus] == 0)
            {
                this.trackState.mark(this.laneBands[lane], generator.entries[sequencer.currentTrack].laneLevels[lane]);
            }
        }

    }

    /**
     * Sets up the phase 2 payout window for a track. Example: stepRate 600 and stepPercent 50 give
     * stepScore 20, stepBase 15 and maxElapsed 15000, capped to 3000. stepPercent 5 gives stepBase
     * 1 and a 1000-tick window. prevElapsed -1 means nothing has been paid yet.
     */
    public final void initTrack(SpriteArchive canvas, Generator generator, int track)
    {
        this.elapsed = 0;
        this.prevElapsed = -1;
        this.windowTicks = 30;
        this.stepScore = generator.entries[track].stepRate / this.windowTicks;
        this.stepBase = generator.entries[track].stepPercent * this.windowTicks / 100;
        this.maxElapsed = this.stepBase * 1000;
        this.maxElapsed = SpriteArchive.min(this.maxElapsed, 3000);
    }

    /**
     * Scores a turn. It takes at most one marked row note per track lane, searching from slot 10
     * down to 7, then adds combo points to pendingScore and totalScore. Example: taken lanes 1, 1
     * and 3 give combo 5 for three hits (100) plus bonuses[2], and combo 0 for the lane-1 pair
     * (100).
     */
    public final void scoreHits(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int track)
    {
        int[] laneHits = new int[6];

        for (int lane = 0; lane < 6; ++lane)
        {
            laneHits[lane] = 0;
        }

        // turnsUsed already counts this turn, so 232 marks the final turn and 231 the others.
        if (this.turnsUsed < this.turnLimit)
        {
            this.queueMessage(canvas, this.turnsUsed == this.turnLimit - 1 ? 232 : 231);
        }

        int hits = 0;
        int strong = 0;

        // A track lane at level 100 or more counts as strong, and two or more strong lanes earn
        // combos 7 to 9.
        for (int lane = 0; lane < 4; ++lane)
        {
            if (generator.entries[track].laneLevels[lane] >= 100)
            {
                ++strong;
            }

            int wanted = this.laneBands[lane];
            for (int slot = 10; slot >= 7; --slot)
            {
                int taken;
                if ((taken = this.trackState.take(slot, wanted)) != -1)
                {
                    this.hitLanes[hits++] = taken;
                    ++laneHits[taken];
                    break;
                }
            }
        }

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

        // Four singles need four taken notes in four different lanes, which with four track lanes
        // means every take went to a different lane.
        if (singles == 4)
        {
            this.pendingScore += this.awardCombo(canvas, 3);
        }

        // A 10 percent chance adds generator.bonuses[1].
        if (canvas.randomBelow(100) < 10)
        {
            this.pendingScore += generator.bonuses[1];
        }

        if (this.pendingScore > 0)
        {
            this.totalScore += this.pendingScore;
            this.changed = 1;
        }

        // hitLanes[0 .. hits-1] is later consumed one entry at a time by nextHit.
        this.pendingHits = hits;
        this.hitsSoFar = 0;
        // With nothing taken there is nothing for nextHit to count, and the sequencer's frame
        // counter is reset to 0.
        if (this.pendingHits == 0)
        {
            sequencer.frameCounter = 0;
        }

    }

    /**
     * Counts a combo and queues its message 236 + combo, which drawStatus fills in with the
     * points. Returns those points.
     */
    public final int awardCombo(SpriteArchive canvas, int combo)
    {
        ++this.comboCounts[combo];
        this.queueMessage(canvas, combo + 236);
        return this.comboPoints[combo];
    }

    /**
     * Banks the pending points once per frame. The displayed score is paced: shownScore takes the
     * new banked value, then prevShownScore catches up 250 ticks later, and a further change waits
     * until then. Example: bankedScore goes from 0 to 100, shownScore becomes 100 with scrollTicks
     * 0, and 250 ticks later prevShownScore becomes 100 too.
     */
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
        if (this.goalMode == 128 && this.progress < this.bankedScore)
        {
            this.progress = this.bankedScore;
        }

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

    /**
     * Draws the status line. The menu text takes priority, then the top queued message, then the
     * gauge prompt, the HUD ticker or the plain slot line. Arrow frames show while turns remain.
     */
    public final void drawStatus(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int x, int y)
    {
        int message;
        if (this.phase == 4)
        {
            canvas.setCurrentSlot(131);
            canvas.drawEntryBasic(255 + this.menuIndex, this.anchorX + this.waitTicks / 25, y + 8, 0xffffff, 10);
        }
        else if (this.queuedCount > 0)
        {
            canvas.setCurrentSlot(132);
            message = this.messageQueue[this.queuedCount - 1];
            // Combo messages 236 to 245 are filled with their points, 227 with the gauge bonus
            // (228 at 100), and the turn messages 231 and 232 with the turns left. Other messages
            // draw as they are. Entry 973 is the shared format buffer.
            if (message >= 236 && message < 246)
            {
                canvas.source.format(canvas.entries[973], canvas.entries[message], this.comboPoints[message - 236]);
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

                    canvas.source.format(canvas.entries[973], canvas.entries[message], this.bonusPoints);
                    message = 973;
                }
            }
            else
            {
                canvas.source.format(canvas.entries[973], canvas.entries[message], this.turnLimit - this.turnsUsed);
                message = 973;
            }

            // waitTicks / 12 lowers the message by up to 20 pixels, so it rises into place as
            // waitTicks counts down from 240.
            canvas.drawEntryBasic(message, canvas.width / 2, y + (8 + this.waitTicks / 12), 0xffffff, 18);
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
                canvas.source.format(canvas.entries[973], canvas.entries[this.hudTag], this.hudValue);
                canvas.drawEntryBasic(973, this.anchorX + this.waitTicks / 25, y + 8, 0xffffff, 10);
            }
            else if (this.outcome != 5)
            {
                // Showing the plain line arms the 5000-tick idle countdown that starts the HUD
                // ticker, except in phase 0.
                if (this.idleTicks == 0 && this.phase != 0)
                {
                    this.idleTicks = 5000;
                }

                canvas.setCurrentSlot(131);
                // 224 is for an unplayed slot and 225 for one already played.
                message = this.played[sequencer.focus] == 0 ? 224 : 225;
                canvas.source.format(canvas.entries[973], canvas.entries[message], generator.entryValue(sequencer.currentTrack));
                canvas.drawEntryBasic(973, canvas.width / 2 + this.waitTicks / 2, y + 8, 0xffffff, 18);
            }

            if (this.turnsUsed < this.turnLimit && this.phase != 0)
            {
                canvas.drawFrame(72, 2, 6, this.slideX, y + 8, 10);
                canvas.drawFrame(72, 3, 6, canvas.width - this.slideX, y + 8, 34);
            }
        }

    }

    /**
     * Draws progress against the goal and the Track overlay. Drawing at x 0 also sets dirty, which
     * lets handleCommand start a turn.
     */
    public final void drawHud(SpriteArchive canvas, int x, int y)
    {
        canvas.setCurrentSlot(131);
        canvas.source.format(canvas.entries[973], canvas.entries[223], this.progress, this.goalValue);
        if (this.goalMode == 128)
        {
            canvas.drawEntryBasic(973, x + 64, 12, 0xffffff, 18);
        }
        else
        {
            canvas.drawEntryBasic(973, x + 32, 12, 0xffffff, 18);
        }

        this.trackState.drawOverlay(canvas, x, y);
        this.dirty = x == 0;
    }

    /**
     * Draws the track's four lane bars, each clipped to the lane's level, and the timing gauge
     * during phase 3.
     */
    public final void drawLevels(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int x, int y)
    {
        if (y < canvas.height && sequencer.focus != -1)
        {
            int beat = 60000 / sequencer.tempos[generator.entries[sequencer.currentTrack].tempo];
            int offsetY = 10;
            // pulse falls from 10 toward 1 over each beat. Example: beat 500 and frameCounter 1250
            // give 250 * 10 / 500 = 5, so pulse is 5.
            int pulse = 10 - sequencer.frameCounter % beat * 10 / beat;
            int barHeight = canvas.getSpriteHeight(75) - 10;
            int barX = x + (canvas.getSpriteWidth(122) / 2 - 16);
            // The bars stay still, at full height with pulse 5, unless the focus is on the slot
            // just played and the gauge isn't showing.
            if (sequencer.focus != this.lastSlot || this.phase == 3)
            {
                barHeight += 10;
                pulse = 5;
                offsetY = 0;
            }

            for (int lane = 0; lane < 4; ++lane)
            {
                // fill is the level as a share of barHeight, and the clip covers the lowest fill +
                // pulse pixels of the bar, so the bar bounces by the pulse.
                int fill = generator.entries[sequencer.currentTrack].laneLevels[lane] * barHeight / 100;
                int barWidth = canvas.getSpriteWidth(75 + lane) / 7;
                int top = barHeight - (fill + pulse);
                canvas.setClipRect(barX, y + 19 + offsetY + top, barWidth, barHeight - top);
                // Unplayed slots show each lane's band frame, and played slots show frame 6 of 7.
                canvas.drawFrame(75 + lane, this.played[sequencer.focus] == 0 ? this.laneBands[lane] : 6, 7, barX, y + 18, 9);
                barX += barWidth;
            }

            canvas.setClipRect(0, 0, 0, 0);
        }

        if (this.phase == 3)
        {
            int centerX = canvas.width / 2;
            int centerY = canvas.height / 2 - 40;
            // Gauge fill as a percentage, 0 to 100. gaugeLimitX and gaugeLimitY are set to at least
            // 2000 before phase 3.
            int fillX = 100 * this.gaugeX / this.gaugeLimitX;
            int fillY = 100 * this.gaugeY / this.gaugeLimitY;
            canvas.drawSpriteFlags(96, centerX, centerY, 18);
            // The top bar shows fillX from its left end and its marker moves right. The bottom bar
            // shows 100 - fillY and its marker moves left. The markers meet where handleCommand
            // pays the full bonus.
            canvas.setClipRect(centerX - 50, 0, fillX, 0);
            canvas.drawSpriteFlags(97, centerX, centerY - 3, 18);
            canvas.setClipRect(centerX - 50, 0, 100 - fillY, 0);
            canvas.drawSpriteFlags(97, centerX, centerY + 3, 18);
            canvas.setClipRect(0, 0, 0, 0);
            canvas.drawSpriteFlags(98, centerX - 50 + fillX, centerY - 3, 18);
            canvas.drawSpriteFlags(98, centerX + 50 - fillY, centerY + 3, 18);
        }

    }

    /**
     * Command 1 acts according to the phase, as below; command 2 only plays effect 994.
     */
    public final void handleCommand(DjSequencer sequencer, SpriteArchive canvas, Generator generator, int command)
    {
        if (command == 1)
        {
            if (this.phase == 0)
            {
                // In a jingle pause, a true sequencer.advance() returns to the phase saved by
                // playJingle.
                if (sequencer.mode == 0)
                {
                    if (sequencer.advance())
                    {
                        this.phase = this.lastPhase;
                        return;
                    }
                }
            }
            else if (this.phase == 1 || this.phase == 2)
            {
                // While outcome is 2 and either condition holds, command 1 goes to
                // sequencer.game.update(25) instead of starting a turn.
                if (this.outcome == 2 && (this.progress < this.goalValue || this.turnsUsed == this.turnLimit))
                {
                    sequencer.game.update(25);
                    return;
                }

                // A turn needs an unplayed focused slot, the HUD drawn in place and turns left.
                // The first turn, in phase 1, scores at once and moves to phase 2 with
                // frameCounter at -1000. Later turns open the phase 3 gauge with random limits of
                // 2000 to 3000.
                if (this.played[sequencer.focus] == 0 && this.dirty && this.turnsUsed < this.turnLimit)
                {
                    this.hitPhase = 0;
                    sequencer.currentTrack = generator.slotTracks[sequencer.focus];
                    generator.assign(sequencer.currentTrack, generator.level);
                    sequencer.tempo = generator.entries[sequencer.currentTrack].tempo;
                    this.played[sequencer.focus] = 1;
                    ++this.turnsUsed;
                    this.lastSlot = sequencer.focus;
                    this.initTrack(canvas, generator, sequencer.currentTrack);
                    if (this.phase == 1)
                    {
                        this.scoreHits(sequencer, canvas, generator, sequencer.currentTrack);
                        this.hitPhase = this.phaseToggle;
                        this.phaseToggle ^= 0x11;
                        this.itemCount = this.countItems(generator);
                        sequencer.writeMidi(true);
                        sequencer.frameCounter = -1000;
                        this.phase = 2;
                    }
                    else
                    {
                        this.gaugeY = 0;
                        this.gaugeX = 0;
                        this.gaugeLimitX = canvas.randomInRange(2000, 3000);
                        this.gaugeLimitY = canvas.randomInRange(2000, 3000);
                        this.phase = 3;
                        this.hudTag = 0;
                        this.idleTicks = 0;
                    }
                }
            }
            else if (this.phase == 3)
            {
                // A press after the gauge has already resolved is ignored.
                if (this.hitPhase != 0)
                {
                    return;
                }

                // The offset is |pX + pY - 100|, where pX and pY are the two gauges' fill
                // percentages. It is 0 when the top gauge's front (centerX - 50 + pX) meets the
                // bottom gauge's front (centerX + 50 - pY). Example: gaugeX 1250 of 2500 gives
                // 50, and gaugeY 1000 of 2000 gives 50, so the offset is 0 and the bonus is 100.
                int offset = SpriteArchive.abs(100 * this.gaugeX / this.gaugeLimitX - 50 - (50 - 100 * this.gaugeY / this.gaugeLimitY));
                this.bonusPoints = 0;
                // An offset of 0 pays 100, 1 to 4 pays 50, 5 to 9 pays 25, and anything larger
                // pays nothing.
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
                sequencer.resetClock();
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

    /**
     * Counts the next taken note from hitLanes. Outside goalMode 128 it adds 1 to progress when
     * the note's lane bit is set in the stage's laneMask; for example, lane 3 tests bit 8.
     */
    public final int nextHit(DjSequencer sequencer, int index)
    {
        ++this.hitsSoFar;
        if (this.goalMode != 128)
        {
            int bit = 1 << this.hitLanes[index];
            if ((sequencer.stages[this.stage].laneMask & bit) == bit)
            {
                ++this.progress;
            }
        }

        return this.hitLanes[index];
    }

    /**
     * Counts held lane keys plus the stock of bonus items 4 to 6, matching the nine menu entries,
     * and sets noItems when the count is 0.
     */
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

        this.noItems = count == 0;
        return count;
    }

    public final boolean unlock()
    {
        return this.trackState.unlock();
    }

    /**
     * step is -1 or 1 to move, or 0 to keep the current entry if it holds an item. Example:
     * menuIndex 0, step 0 and a heldMask with only bit 2 set check 0, then 1, then stop at 2.
     */
    public final void seekNext(SpriteArchive canvas, Generator generator, int step)
    {
        // Finds the next menu entry that holds an item, wrapping through 0 to 8. If nothing is
        // held, menuIndex is left as is.
        while (this.heldMask != 0 || generator.hasMoreItems()) {
            this.menuIndex += step;

            if (step == 0) {
                step = 1;
            }

            // Wraps both ways: below 0 goes to 8, and 9 goes to 0.
            if (this.menuIndex < 0) {
                this.menuIndex = 8;
            }

            if (this.menuIndex >= 9) {
                this.menuIndex = 0;
            }

            if (this.menuIndex < 6) {
                int bit = 1 << this.menuIndex;

                if ((this.heldMask & bit) != 0) {
                    break;
                }
            } else {
                int item = 4 + (this.menuIndex - 6);

                if (generator.bonuses[item] != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Plays jingles[index] and pauses in phase 0, saving the phase for handleCommand to restore.
     * It also stops the HUD ticker.
     */
    public final void playJingle(DjSequencer sequencer, int index)
    {
        sequencer.playSound(this.jingles[index], -1);
        this.lastPhase = this.phase;
        this.phase = 0;
        this.hudTag = 0;
        this.idleTicks = 0;
    }

    /**
     * Pushes a message on top of the stack and sets waitTicks to 240 so it slides into place.
     */
    public final void queueMessage(SpriteArchive canvas, int message)
    {
        this.messageQueue[this.queuedCount++] = message;
        this.waitTicks = 240;
    }

    /**
     * Advances the HUD ticker through score (230), goal (183 and its variants) and turns left (231
     * or 232). It skips the goal in phase 1 or once an outcome is set, and skips the turns when
     * none are left. The chosen text is formatted and starts at the right edge.
     */
    public final void nextHudMessage(SpriteArchive canvas)
    {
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

        if (tag == 230 && this.phase == 1)
        {
            tag = 183;
        }

        if (tag == 183 && this.outcome != 0)
        {
            tag = 231;
        }

        if (tag == 231 && this.turnsUsed == this.turnLimit)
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
            if (this.goalMode == 128)
            {
                ++this.hudTag; // 184
            }
            else if (this.goalMode == 64)
            {
                // In goalMode 64 the goal message depends on the stage; for example, stage 3 gives
                // 185.
                this.hudTag += this.stage - 2 + 1;
            }

            this.hudValue = this.goalValue;
        }
        else if (this.hudTag == 231)
        {
            if (this.turnsUsed == this.turnLimit - 1)
            {
                this.hudTag = 232;
            }

            this.hudValue = this.turnLimit - this.turnsUsed;
        }

        canvas.source.format(canvas.entries[973], canvas.entries[this.hudTag], this.hudValue);
        // anchorX is minus the text's width, and waitTicks places the text at the right edge, from
        // where it scrolls one pixel per 25 ticks.
        this.anchorX = -canvas.measure(canvas.entries[973], 0);
        this.waitTicks = 25 * (canvas.width - this.anchorX);
    }
}
