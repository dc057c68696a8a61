/*
 * Opens shops from a new game by entering a trigger and checks buying, selling and which items may
 * be sold, reading the shop UI's private fields through field. openShop returns the first menu
 * entry so a test can compare its count and price before and after two FIRE presses. The expected
 * values rest on a new game starting with 100 money and three of item 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends LaneTestCase {
    private Item openShop(int x) throws Exception {
        newGame();
        enterNorthTrigger(x, -1);
        waitFor("shop", () -> layer() == 2, 5000);
        // Two frames pass before the first menu entry is read.
        frames(2);
        return (Item) ((MenuList) field(field(game(), "shopUI"), "menu")).getItemObject(0);
    }

    @Test
    public void buyTakesThePriceAndAddsTheItem() throws Exception {
        Item item = openShop(11);   // first entry: item 1, price 10, 3 owned
        press(FIRE);                // the item
        press(FIRE);                // 购买
        assertEquals(1, item.id);
        // 100 minus price 10 gives 90, and the count goes from 3 to 4.
        assertEquals(90, game().money);
        assertEquals(4, item.count);
    }

    @Test
    public void buyWithoutEnoughMoneyIsRefused() throws Exception {
        newGame();
        game().money = 5;
        enterNorthTrigger(11, -1);
        waitFor("shop", () -> layer() == 2, 5000);
        // With 5 money the price-10 item is refused on the first press, leaving money and the
        // count of 3 unchanged.
        press(FIRE);
        assertEquals("余额不足", dialogText());
        assertEquals(5, game().money);
        assertEquals(3, GameData.getItem(1).count);
    }

    @Test
    public void sellPaysBackItsShareAndRemovesOne() throws Exception {
        Item item = openShop(14);   // item 1 (10) or item 10 (60), in hashtable order
        int count = item.count;
        press(FIRE);
        press(FIRE);                // 卖出
        // Selling pays 60 percent, rounded down by integer division: price 10 gives 100 + 6 = 106,
        // price 60 gives 100 + 36 = 136.
        assertEquals(100 + item.price * 60 / 100, game().money);
        assertEquals(count - 1, item.count);
    }

    @Test
    public void equippedPiecesAreNotForSale() throws Exception {
        newGame();
        ((Fighter) game().party.elementAt(0)).setEquipped(GameData.getItem(10), true);
        // With item 10 equipped, the sale list keeps only one ItemRef, index 1.
        enterNorthTrigger(14, -1);
        waitFor("shop", () -> layer() == 2, 5000);
        frames(2);
        java.util.Vector forSale = (java.util.Vector) field(field(game(), "shopUI"), "shopItems");
        assertEquals(1, forSale.size());
        assertEquals(1, ((ItemRef) forSale.elementAt(0)).index);
    }
}
