/*
 * Keeps a pool of 20 timed frame animations, each drawing frames from one of four sprite channels
 * at a fixed position. initialize loads the channels once and marks every slot inactive. play
 * claims the first free slot, advance moves each active slot's clock and retires it once its
 * repeats run out, and drawAll picks and draws the current frame. stopAll frees every slot, while
 * releaseAll frees the channels and sets slotCount to 0, so the next initialize loads them again.
 */
package unnamed;

public final class SoundManager {
    /**
     * Zero until initialize loads the channels, and it also serves as the flag that loading has
     * happened.
     */
    public int slotCount = 0;
    public SoundManager.SoundSlot[] slots = new SoundManager.SoundSlot[20];
    public SpriteSlot[] channels = new SpriteSlot[4];

    public final void initialize(SpriteArchive display) {
        if (this.slotCount == 0) {
            // Pairs of channel id and volume percentage
            int[] pairs = new int[]{135, 100, 136, 100, 137, 100, 138, 100};
            int pairIndex = 0;

            for(int channelIdx = 0; channelIdx < 4; ++channelIdx) {
                this.channels[channelIdx] = null;
                // Converts a percentage to 0–255, so 100 gives 255; reaching 255 is also the flag
                // passed to loadSlotGroup.
                int volume = pairs[pairIndex + 1] * 255 / 100;
                if (display.loadSlotGroup(pairs[pairIndex], volume == 255)) {
                    // Display slots are indexed from 129, so id 135 reads slot 6; a failed load
                    // leaves the channel null.
                    this.channels[channelIdx] = display.slots[pairs[pairIndex] - 129];
                }

                if (this.channels[channelIdx] != null) {
                    this.channels[channelIdx].volume = volume;
                }

                pairIndex += 2;
            }

            this.slotCount = 20;

            for(int slot = 0; slot < this.slotCount; ++slot) {
                this.slots[slot] = new SoundManager.SoundSlot();
                this.slots[slot].startCursor = display.source.createPoint();
                this.slots[slot].currentCursor = display.source.createPoint();
                this.slots[slot].endCursor = display.source.createPoint();
                this.slots[slot].stepCursor = display.source.createPoint();
            }
        }

        // Runs on every call, including calls that skip loading.
        for(int s = 0; s < this.slotCount; ++s) {
            this.slots[s].active = false;
        }

    }

    public final void advance(int ticks) {
        for(int s = 0; s < this.slotCount; ++s) {
            if (this.slots[s].active) {
                this.slots[s].elapsed += ticks;
                // One cycle lasts frameCount * frameTicks ticks and any overshoot carries into the
                // next cycle; with 4 frames of 50 ticks, an elapsed of 230 leaves 30.
                if (this.slots[s].elapsed >= this.slots[s].frameCount * this.slots[s].frameTicks) {
                    --this.slots[s].repeats;
                    // A repeats value of 0 or less goes below zero and never equals 0, so such a
                    // slot keeps cycling until stopAll or initialize.
                    if (this.slots[s].repeats == 0) {
                        this.slots[s].active = false;
                    } else {
                        this.slots[s].elapsed -= this.slots[s].frameCount * this.slots[s].frameTicks;
                    }
                }
            }
        }

    }

    public final int countActive() {
        int count = 0;

        for(int slot = 0; slot < this.slotCount; ++slot) {
            if (this.slots[slot].active) {
                ++count;
            }
        }

        return count;
    }

    public final void drawAll(SpriteArchive display) {
        for(int s = 0; s < this.slotCount; ++s) {
            if (this.slots[s].active) {
                int channel = this.slots[s].channel;
                // The frame index comes from elapsed time, so 130 ticks at 50 per frame gives
                // frame 2; reversed shows frameCount - 1 - frame instead.
                int frame = this.slots[s].elapsed / this.slots[s].frameTicks % this.slots[s].frameCount;
                if (this.slots[s].reversed) {
                    frame = this.slots[s].frameCount - 1 - frame;
                }

                // Only startCursor positions the drawing; the other cursors are not read in this
                // class.
                this.channels[channel].draw(this.slots[s].startCursor.x, this.slots[s].startCursor.y, frame, false, display);
            }
        }

    }

    public final int play(int x, int y, int channel, int frameTicks, int repeats) {
        // Returns -1 when all 20 slots are busy, and in that case the request is dropped.
        int target = -1;

        int freeSlot;
        for(freeSlot = 0; freeSlot < this.slotCount; ++freeSlot) {
            if (!this.slots[freeSlot].active) {
                target = freeSlot;
                break;
            }
        }

        if (target == -1) {
            return target;
        } else {
            this.slots[target].startCursor.x = x;
            this.slots[target].startCursor.y = y;
            this.slots[target].currentCursor.x = 0;
            this.slots[target].currentCursor.y = 0;
            this.slots[target].endCursor.x = 0;
            this.slots[target].endCursor.y = 0;
            this.slots[target].stepCursor.x = 0;
            this.slots[target].stepCursor.y = 0;
            this.slots[target].elapsed = 0;
            this.slots[target].frameTicks = frameTicks;
            this.slots[target].repeats = repeats;
            this.slots[target].channel = channel;
            // channel must name a loaded channel, because its frame count is read here.
            this.slots[target].frameCount = this.channels[channel].frames;
            this.slots[target].reversed = false;
            this.slots[target].active = true;
            return target;
        }
    }

    public final void stopAll() {
        for(int slot = 0; slot < this.slotCount; ++slot) {
            this.slots[slot].active = false;
        }

    }

    public final void releaseAll(SpriteArchive display) {
        for(int c = 0; c < 4; ++c) {
            if (this.channels[c] != null) {
                // Null channels left by failed loads are skipped, and every entry is cleared
                // afterwards.
                this.channels[c].release(display);
            }

            this.channels[c] = null;
        }

        this.slotCount = 0;
    }

    /**
     * State for one animation; active marks the slot as in use, and play rewrites every field
     * except the cursor objects themselves before reusing it.
     */
    public static final class SoundSlot {
        public boolean active = false;
        public int elapsed = 0;
        public int frameTicks;
        public int channel;
        public int frameCount;
        public int repeats;
        public boolean reversed;
        public Cursor startCursor;
        public Cursor currentCursor;
        public Cursor endCursor;
        public Cursor stepCursor;
    }
}
