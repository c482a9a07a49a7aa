/*
 * Runs a three-tab shop. Tab 0 sells seven items at fixed prices, tab 1 sells entries of a 4-by-40
 * grid priced from the sequencer's levels, and tab 2 sells further level steps at cumulative
 * prices. setMode rebuilds the shared prices array for the active tab, where a price of 0 marks an
 * entry that cannot be bought, and moveCursor keeps the cursor on nonzero entries. handleInput
 * switches tabs and moves the cursor, draw renders from the same state, and purchase deducts gold
 * and calls setMode again so the prices follow the change. open must run first, and releaseIcons
 * frees what it loaded.
 */
package unnamed;

public final class PurchaseMenu {
    /**
     * Active tab, 0 to 2; handleInput wraps it in both directions.
     */
    public int mode;
    /**
     * Each tab's last cursor position, restored by setMode so that switching tabs returns to the
     * same entry.
     */
    public int upgradeCursor;
    public int tileCursor;
    public int levelCursor;
    /**
     * True when the active tab has no entry with a nonzero price; it blocks buying, cursor
     * movement and the tile preview.
     */
    public boolean nothingForSale;
    /**
     * Set after the tile preview effect plays, so it plays once per settled cursor position; any
     * key or scroll clears it.
     */
    public boolean previewPlayed;
    public int[] prices = new int[160];
    public int cursor;
    public int itemCount;
    /**
     * Number of entries with a nonzero price; draw shows the side arrows only when this exceeds 1.
     */
    public int forSaleCount;
    public boolean isScrolling;
    /**
     * Set to 200 or -200 by moveCursor and moved toward zero by handleInput; draw scales it to a
     * shift of up to 25 pixels.
     */
    public int scrollOffset;

    /**
     * Loads the three entry groups that releaseIcons frees, resets every tab's cursor and the
     * preview and scroll state, then opens tab 0.
     */
    public final void open(DjSequencer sequencer, SpriteArchive display, Generator generator) {
        display.loadSlotEntries(160);
        display.loadSlotEntries(338);
        display.loadSlotEntries(722);
        this.previewPlayed = false;
        this.isScrolling = false;
        this.levelCursor = 0;
        this.tileCursor = 0;
        this.upgradeCursor = 0;
        this.setMode(sequencer, generator, 0);
    }

    public final void releaseIcons(SpriteArchive display) {
        display.stopMusic();
        display.releaseEntries(160);
        display.releaseEntries(338);
        display.releaseEntries(722);
    }

    /**
     * A zero price means not for sale, so the check fails even with ample gold; it reads the
     * active tab's prices, so setMode must already have run for this tab.
     */
    public final boolean canAfford(Generator generator) {
        return this.prices[this.cursor] <= generator.gold && this.prices[this.cursor] != 0 && !this.nothingForSale;
    }

    public final void handleInput(DjSequencer sequencer, SpriteArchive display, Generator generator, int ticks, int key) {
        // While the item strip slides back into place, input is ignored
        if (this.isScrolling) {
            if (this.scrollOffset > 0) {
                // The offset moves toward zero by the elapsed ticks and is clamped so it never
                // passes zero; starting from 200 at 60 ticks a call, it reaches 0 on the fourth
                // call.
                this.scrollOffset = SpriteArchive.max(this.scrollOffset - ticks, 0);
            } else {
                this.scrollOffset = SpriteArchive.min(this.scrollOffset + ticks, 0);
            }

            this.isScrolling = this.scrollOffset != 0;
            key = 0;
        }

        // Keys come in pairs where either code does the same thing: 2/8192 next tab, 1/128
        // previous tab, 8/512 cursor back, 4/2048 cursor forward.
        if (key != 2 && key != 8192) {
            if (key != 1 && key != 128) {
                if (key != 8 && key != 512) {
                    if (key == 4 || key == 2048) {
                        this.moveCursor(1);
                        display.playEffect(993);
                    }
                } else {
                    this.moveCursor(-1);
                    display.playEffect(993);
                }
            } else {
                // The tab index wraps from 0 to 2 going back and from 2 to 0 going forward;
                // setMode then rebuilds prices for the new tab.
                --this.mode;
                if (this.mode < 0) {
                    this.mode = 2;
                }

                this.setMode(sequencer, generator, this.mode);
                display.playEffect(992);
            }
        } else {
            ++this.mode;
            if (this.mode == 3) {
                this.mode = 0;
            }

            this.setMode(sequencer, generator, this.mode);
            display.playEffect(992);
        }

        // The preview plays only on an idle call after the strip has settled, so rapid moves play
        // no preview until the cursor rests.
        if (key != 0 || this.isScrolling) {
            this.previewPlayed = false;
        } else if (this.mode == 1 && !this.previewPlayed && !this.isScrolling && !this.nothingForSale) {
            // cursor / 40 * 40 + column equals cursor, so the effect id is 1003 + cursor; for
            // cursor 85 that is 1003 + 80 + 5 = 1088.
            int column = this.cursor % 40;
            display.playEffect(1003 + this.cursor / 40 * 40 + column);
            this.previewPlayed = true;
        }
    }

    public final void draw(DjSequencer sequencer, SpriteArchive display, Generator generator, int x, int y) {
        // Label centring uses the selected-tab sprite's size for all three tabs, which are stacked
        // 24 pixels apart from y + 13.
        int halfTabWidth = display.getSpriteWidth(47) / 2;
        int halfTabHeight = display.getSpriteHeight(47) / 2;

        for(int tab = 0; tab < 3; ++tab) {
            int tabSprite = tab == this.mode ? 47 : 48;
            display.drawSpriteFlags(tabSprite, x, y + 13 + tab * 24, 9);
            int tabSlot = tab == this.mode ? 130 : 131;
            display.setCurrentSlot(tabSlot);
            display.drawEntryBasic(339 + tab, x + halfTabWidth, y + 13 + tab * 24 + halfTabHeight, 16777215, 18);
        }

        int panelWidth = display.getSpriteWidth(44);
        // Midpoint between offset 49 and the panel's right edge.
        int centerX = (panelWidth + 49) / 2;
        if (this.nothingForSale) {
            display.setCurrentSlot(130);
            display.drawEntryBasic(347, x + centerX, y + 30, 16777215, 18);
        } else {
            display.setClipRect(54, 0, panelWidth - 54, 0);
            display.setCurrentSlot(131);
            if (this.mode == 0) {
                int iconsWidth = display.getSpriteWidth(50);
                // The sprite is split into itemCount equal frames, so each item's icon width is
                // the sheet width divided by itemCount.
                int itemWidth = iconsWidth / this.itemCount;
                int textWidth = panelWidth - 49 - 20 - itemWidth;
                display.drawFrame(50, this.cursor, this.itemCount, x + 49 + 5, y + 30, 10);
                display.source.format(display.entries[973], display.entries[342], display.entries[348 + this.cursor]);
                int measured = display.measure(display.entries[973], 0);
                int textHeight = 0;
                // Text wider than its box is raised half a line, keeping two wrapped lines centred
                // on y + 30.
                if (measured > textWidth) {
                    textHeight -= display.lineHeight / 2;
                }

                display.drawEntryFull(973, x + 49 + 5 + itemWidth + 5, y + 30 + textHeight, 16777215, 255, 10, textWidth);
            } else {
                int drawCount;
                int band;
                int index;
                if (this.mode == 1) {
                    // Neighbouring tiles are drawn beside the selected one, shifted while scrolling
                    int stripX = centerX + this.scrollOffset * 25 / 200;
                    drawCount = 0;
                    index = this.cursor;

                    // index-- > 0 tests before decrementing, so the scan starts at cursor - 1 and
                    // stops at 0; only priced entries are drawn, at most three, each 25 pixels
                    // further left.
                    while(index-- > 0 && drawCount < 3) {
                        if (this.prices[index] != 0) {
                            band = sequencer.findBand(index % 40);
                            display.drawFrame(52, band, 6, x + stripX - (25 + drawCount * 25), y + 30, 18);
                            ++drawCount;
                        }
                    }

                    band = sequencer.findBand(this.cursor % 40);
                    display.drawFrame(51, band, 6, x + stripX, y + 30, 18);
                    drawCount = 0;
                    index = this.cursor;

                    // index++ < itemCount - 1 likewise starts at cursor + 1 and ends at the last
                    // entry, drawing rightward.
                    while(index++ < this.itemCount - 1 && drawCount < 3) {
                        if (this.prices[index] != 0) {
                            band = sequencer.findBand(index % 40);
                            display.drawFrame(52, band, 6, x + stripX + (25 + drawCount * 25), y + 30, 18);
                            ++drawCount;
                        }
                    }
                } else {
                    // The number shown is the level reached by buying this entry; entry 0 adds one
                    // level.
                    display.source.format(display.entries[973], display.entries[374], generator.level + this.cursor + 1);
                    display.drawEntryBasic(973, x + centerX, y + 30, 16777215, 18);
                }
            }

            display.setClipRect(0, 0, 0, 0);
            // The arrows appear only when there is another priced entry to move to.
            if (this.forSaleCount > 1) {
                display.drawFrame(49, 0, 2, x + 49, y + 30, 18);
                display.drawFrame(49, 1, 2, x + panelWidth - 5, y + 30, 18);
            }

            if (this.mode == 0) {
                int wrapWidth = panelWidth - 54;
                int lineCount = display.measureEntryHeight(355 + this.cursor, 0, 0, 131, 10, wrapWidth) / display.lineHeight;
                // Moves the description up half a line for each extra line so it stays centred on
                // y + 73; three lines move it up one full line.
                int textYOffset = (lineCount - 1) * display.lineHeight / 2;
                display.drawEntryFull(355 + this.cursor, x + 49 + 5, y + 73 - textYOffset, 16777215, 255, 10, wrapWidth);
            } else if (this.mode == 1) {
                int column = this.cursor % 40;
                int band = sequencer.findBand(column);
                int row = this.cursor / 40;
                // The tile price is (levels - 1) * 1000, so a levels value of 3 costs 2000; the
                // string entry here is picked by levels - 2.
                int levelIndex = sequencer.levels[row][column] - 2;
                display.source.format(display.entries[973], display.entries[344 + levelIndex], display.entries[722 + column * 4 + row], display.entries[362 + band], display.entries[368 + row]);
                display.drawEntryBasic(973, x + 49 + 5, y + 73 - display.lineHeight / 2, 16777215, 10);
            } else {
                display.source.format(display.entries[973], display.entries[373], generator.level);
                display.drawEntryBasic(973, x + 49 + 5, y + 73, 16777215, 10);
            }

            // Slot 132 is used when canAfford accepts the price and 133 otherwise.
            int priceSlot = 132;
            if (!this.canAfford(generator)) {
                priceSlot = 133;
            }

            display.setCurrentSlot(priceSlot);
            display.source.format(display.entries[973], display.entries[343], this.prices[this.cursor]);
            display.drawEntryBasic(973, x + 49 + 5, y + 108, 16777215, 10);
        }
    }

    public final void purchase(DjSequencer sequencer, Generator generator) {
        // Nothing happens unless canAfford passes, so a zero price or too little gold leaves all
        // state unchanged.
        if (this.canAfford(generator)) {
            sequencer.display.playEffect(993);
            generator.gold -= this.prices[this.cursor];
            switch(this.mode) {
                case 0:
                    generator.applyUpgrade(this.cursor);
                    break;
                case 1:
                    // The cursor splits back into the row (cursor / 40) and the column (cursor %
                    // 40) that setMode used when building prices.
                    generator.unlockTile(sequencer, this.cursor / 40, this.cursor % 40);
                    // Music stops and previewPlayed is cleared, so the next idle handleInput plays
                    // the preview for wherever the cursor lands.
                    sequencer.display.stopMusic();
                    this.previewPlayed = false;
                    break;
                case 2:
                    // Entry n adds n + 1 levels; the list is then rebuilt from the new level, so
                    // the cursor goes back to the first step.
                    generator.level += this.cursor + 1;
                    this.levelCursor = 0;
                    break;
                default:
                    break;
            }

            // Rebuilding prices from the changed generator state moves the cursor off the bought
            // entry if its price is now zero.
            this.setMode(sequencer, generator, this.mode);
        }
    }

    /**
     * Each tab starts as nothingForSale and clears that only if at least one entry gets a nonzero
     * price; forSaleCount counts entries for sale, not entries the gold covers.
     */
    public final void setMode(DjSequencer sequencer, Generator generator, int mode) {
        this.mode = mode;
        int i;
        switch(this.mode) {
            case 0:
                this.forSaleCount = 0;
                this.nothingForSale = true;
                this.cursor = this.upgradeCursor;
                this.itemCount = 7;
                // Index i pairs with generator.owned[i]; a nonzero owned value gives the item a
                // price of 0.
                int[] upgradePrices = new int[]{500, 1500, 4000, 4000, 500, 500, 1500};

                for(i = 0; i < this.itemCount; ++i) {
                    if (generator.owned[i] == 0) {
                        this.prices[i] = upgradePrices[i];
                        this.nothingForSale = false;
                        ++this.forSaleCount;
                    } else {
                        this.prices[i] = 0;
                    }
                }
                break;
            case 1:
                this.forSaleCount = 0;
                this.nothingForSale = true;
                this.cursor = this.tileCursor;
                this.itemCount = 160;

                int row;
                for(i = 0; i < this.itemCount; ++i) {
                    row = i / 40;
                    int column = i % 40;
                    if (generator.isAvailable(sequencer, row, column)) {
                        // For example, levels[1][5] = 4 gives entry 45 a price of 3000.
                        this.prices[i] = (sequencer.levels[row][column] - 1) * 1000;
                        this.nothingForSale = false;
                        ++this.forSaleCount;
                    } else {
                        this.prices[i] = 0;
                    }
                }
                break;
            case 2:
                this.forSaleCount = 0;
                this.nothingForSale = true;
                this.cursor = this.levelCursor;
                // Never negative; at level 12 or above the tab lists nothing and stays
                // nothingForSale.
                this.itemCount = SpriteArchive.max(12 - generator.level, 0);
                int total = 0;
                int[] levelPrices = new int[]{500, 1000, 2000, 3000, 4000, 5000};

                // Each further level costs the sum of all level steps up to it
                for(int step = 0; step < this.itemCount; ++step) {
                    // Tiers count from level 6 and are capped at the last price. At level 8 the
                    // four steps cost 2000, 3000, 4000 and 5000, so prices become 2000, 5000, 9000
                    // and 14000.
                    int tier = generator.level - 6 + step;
                    int stepPrice = tier < 6 ? levelPrices[tier] : levelPrices[5];
                    total += stepPrice;
                    this.prices[step] = total;
                    this.nothingForSale = false;
                    ++this.forSaleCount;
                }
                break;
            default:
                break;
        }

        // The restored cursor may point at an entry that is no longer for sale; moveCursor steps
        // forward to the next priced one, or does nothing when the tab is empty.
        if (this.prices[this.cursor] == 0) {
            this.moveCursor(1);
        }
    }

    /**
     * Does nothing while nothingForSale; otherwise at least one entry in range has a nonzero price,
     * which is what lets the loop end.
     */
    public final void moveCursor(int delta) {
        if (!this.nothingForSale) {
            int prev = this.cursor;

            // Skip entries that cannot be bought, wrapping around the list
            do {
                this.cursor += delta;
                if (this.cursor < 0) {
                    // Stepping back from 0 wraps to the last entry, and stepping forward past the
                    // end wraps to 0.
                    this.cursor = this.itemCount - 1;
                } else if (this.cursor >= this.itemCount) {
                    this.cursor = 0;
                }
            } while(this.prices[this.cursor] == 0);

            // Saving the position for each tab is what lets setMode restore it later.
            if (this.mode == 0) {
                this.upgradeCursor = this.cursor;
            }

            if (this.mode == 1) {
                this.tileCursor = this.cursor;
            }

            if (this.mode == 2) {
                this.levelCursor = this.cursor;
            }

            // With a single priced entry the loop comes back to it, so no scroll starts.
            this.isScrolling = this.cursor != prev;
            if (this.isScrolling) {
                // A delta of +1 starts the strip at 200 and -1 at -200; handleInput then brings it
                // to 0 while draw shifts the strip by up to 25 pixels.
                this.scrollOffset = 200 * delta;
            }

        }
    }
}
