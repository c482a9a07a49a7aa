/*
 * Tests the shop's purchase menu by starting "shop" games at stage 0 in a temporary save folder.
 * Some tests work it through key presses and frames, as a player would; others call setMode,
 * moveCursor and canAfford directly. The buying tests check gold, ownership, prices and the cursor
 * after each purchase, and start a second game on the same folder to confirm these were saved.
 * setMode is the call that recounts what is for sale and moves the cursor off sold entries, so any
 * direct change to generator state is followed by it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShopTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Holds the key for one 50 ms frame and releases it during the next, so each call takes two
   * frames and acts as a single press.
   */
  public static void press(main game, int key)
  {
    game.display.addFlagBits(key, true);
    game.frame(50);
    game.display.addFlagBits(key, false);
    game.frame(50);
  }

  @Test
  public void buyingAnUpgradeSpendsGoldAndIsKeptAcrossAStart()
  {
    main game = StartTest.start(folder, "shop", 0);
    press(game, KeyEvent.VK_RIGHT);
    assertEquals(1, game.shop.cursor);
    for (int i = 0; i < 4; i++)
    {
      game.frame(50);
    }
    press(game, KeyEvent.VK_ENTER);
    // A fresh save starts with 2000 gold, and upgrade 1 costs 1500.
    assertEquals(2000 - 1500, game.generator.gold);
    assertEquals(1, game.generator.owned[1]);
    assertEquals(100, game.generator.bonuses[1]);
    // A sold entry's price drops to 0, and the cursor moves on to entry 2.
    assertEquals(0, game.shop.prices[1]);
    assertEquals(2, game.shop.cursor);

    // The second game reads the same folder, so gold and the upgrade come back from the save while
    // upgrade 0 is still priced 500.
    main again = StartTest.start(folder, "shop", 0);
    assertEquals(500, again.generator.gold);
    assertEquals(100, again.generator.bonuses[1]);
    assertEquals(0, again.shop.prices[1]);
    assertEquals(500, again.shop.prices[0]);
  }

  @Test
  public void tilesAndLevelsAreBoughtThroughTheirTabs()
  {
    main game = StartTest.start(folder, "shop", 0);
    press(game, KeyEvent.VK_DOWN);
    assertEquals(1, game.shop.mode);
    int tile = game.shop.cursor;
    // Tile indexes pack row and column as row * 40 + column, and the price is (level - 1) * 1000.
    // A tile of level 3 costs 2000.
    assertEquals((game.sequencer.levels[tile / 40][tile % 40] - 1) * 1000, game.shop.prices[tile]);
    press(game, KeyEvent.VK_ENTER);
    assertFalse(game.generator.isAvailable(game.sequencer, tile / 40, tile % 40));
    assertEquals(0, game.shop.prices[tile]);
    assertTrue(game.shop.isScrolling);
    press(game, KeyEvent.VK_UP);
    assertEquals(1, game.shop.mode);
    for (int i = 0; i < 4; i++)
    {
      game.frame(50);
    }
    press(game, KeyEvent.VK_UP);
    press(game, KeyEvent.VK_UP);
    // Two Up presses from the tiles tab reach mode 2.
    assertEquals(2, game.shop.mode);
    press(game, KeyEvent.VK_RIGHT);
    assertEquals(1, game.shop.cursor);
    assertEquals(1500, game.shop.prices[1]);
    for (int i = 0; i < 4; i++)
    {
      game.frame(50);
    }
    press(game, KeyEvent.VK_LEFT);
    int gold = game.generator.gold;
    press(game, KeyEvent.VK_ENTER);
    // Confirming on entry 0 raises the level to 7 for 500 gold, and entry 0's price then becomes
    // 1000.
    assertEquals(7, game.generator.level);
    assertEquals(gold - 500, game.generator.gold);
    assertEquals(1000, game.shop.prices[0]);
  }

  @Test
  public void setModeCountsWhatIsForSaleAndMovesTheCursorOffSoldEntries()
  {
    main game = StartTest.start(folder, "shop", 0);
    PurchaseMenu shop = game.shop;
    Generator generator = game.generator;
    // A fresh game has 7 upgrades and 120 tiles for sale.
    assertEquals(7, shop.forSaleCount);
    assertEquals(120, countForSale(shop, 1, game));

    generator.owned[3] = 1;
    shop.upgradeCursor = 3;
    shop.setMode(game.sequencer, generator, 0);
    assertEquals(6, shop.forSaleCount);
    // With upgrade 3 owned and the cursor on it, setMode counts 6 for sale and moves the cursor to
    // 4.
    assertEquals(4, shop.cursor);

    for (int i = 0; i < 7; i++)
    {
      generator.owned[i] = 1;
    }
    shop.setMode(game.sequencer, generator, 0);
    assertTrue(shop.nothingForSale);
    assertEquals(0, shop.forSaleCount);

    generator.level = 9;
    shop.setMode(game.sequencer, generator, 2);
    // At level 9, mode 2 offers three entries priced from 3000 to 12000. At level 12 nothing is
    // for sale.
    assertEquals(3, shop.forSaleCount);
    assertEquals(3000, shop.prices[0]);
    assertEquals(12000, shop.prices[2]);
    generator.level = 12;
    shop.setMode(game.sequencer, generator, 2);
    assertTrue(shop.nothingForSale);
  }

  public static int countForSale(PurchaseMenu shop, int mode, main game)
  {
    shop.setMode(game.sequencer, game.generator, mode);
    int count = shop.forSaleCount;
    // Switching back to mode 0 leaves the menu on the upgrades tab, so callers can carry on as
    // before.
    shop.setMode(game.sequencer, game.generator, 0);
    return count;
  }

  @Test
  public void moveCursorWrapsAndCanAffordRefusesUnpricedAndShortGold()
  {
    main game = StartTest.start(folder, "shop", 0);
    PurchaseMenu shop = game.shop;
    // Seven upgrades are listed, so -1 from 0 wraps to 6 and +1 from 6 wraps back to 0. In mode 0,
    // upgradeCursor follows cursor.
    shop.moveCursor(-1);
    assertEquals(6, shop.cursor);
    assertEquals(6, shop.upgradeCursor);
    shop.moveCursor(1);
    assertEquals(0, shop.cursor);

    assertTrue(shop.canAfford(game.generator));
    game.generator.gold = 499;
    assertFalse(shop.canAfford(game.generator));
    game.generator.gold = 100000;
    shop.prices[0] = 0;
    // A price of 0 marks an entry as sold, so canAfford refuses it even with 100000 gold.
    assertFalse(shop.canAfford(game.generator));
  }
}
