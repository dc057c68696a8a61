/*
 * Shop screen that buys or sells depending on buying. A MenuList holds three lists: the items (id
 * 0) and the confirm buttons for buying (id 1) and selling (id 2). onActiveChanged rebuilds the
 * item list and loads the "gold" image. update handles input while the owner's dialog is closed
 * and changes owner.money and item counts on confirm. drawPart draws the price and balance box
 * that the menu calls back for.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends BaseScreen {
	private int panelWidth = 176;
	private int panelHeight = 220;
	public int[] itemIndexes;
	private int frame;
	public boolean buying = true;
	public int quantity = 1;
	public Vector shopItems = new Vector();
	private Vector buyButtons = new Vector();
	private Vector sellButtons = new Vector();
	private MenuList menu = new MenuList(new Vector[] { this.shopItems,
			this.buyButtons, this.sellButtons }, new short[][] {
			{ (short) (this.panelWidth - 14), 5, 2, 1, 0, 7, 12 },
			{ 51, 2, 0, 0, 1, -1, -1 }, { 51, 2, 0, 0, 1, -1, -1 } });
	/**
	 * Item types offered for sale in sell mode.
	 */
	private short[] itemTypes = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11,
			12, 13, 14 };

	public ShopPanel(GameEngine owner) {
		super(owner);
		GameUtil.fillMenu(this.buyButtons, new String[] { "购买", "取消" }, null,
				null);
		GameUtil.fillMenu(this.sellButtons, new String[] { "卖出", "取消" }, null,
				null);
		this.menu.padding = 5;
	}

	/**
	 * Buy mode lists the fixed itemIndexes, marking each with category 1.
	 */
	private void refreshItems() {
		this.shopItems.removeAllElements();
		for (int i = 0; i < this.itemIndexes.length; i++) {
			Item item = GameData.getItem(this.itemIndexes[i]);
			item.category = 1;
			this.shopItems.addElement(new ItemRef(item.id));
		}
	}

	/**
	 * Sell mode lists owned items of itemTypes and drops any whose copies are all equipped. i
	 * steps back after a removal so the next entry isn't skipped.
	 */
	private void removeSoldOut() {
		GameData.collectActiveItems(this.itemTypes, this.shopItems, 2);
		for (int i = 0; i < this.shopItems.size(); i++) {
			Item item = GameData.getItem(((ItemRef) this.shopItems
					.elementAt(i)).index);
			if (item.count == item.equippedCount) {
				this.shopItems.removeElementAt(i);
				i--;
			}
		}
	}

	@Override
	public final void update() {
		this.frame++;
		if (this.owner.dialog.isClosed()) {
			int action = this.menu.handleInput();
			int listId = this.menu.getListId(this.menu.depth);
			int selection = this.menu.getValue(this.menu.depth);
			Item item = (Item) this.menu.getItemObject(0);
			switch (listId) {
			case 0:
				// A purchase is refused for lack of money or at 99 held; pendingPops is set as
				// after a confirm.
				if (action == 2 && this.buying) {
					if (this.owner.money < item.price * this.quantity) {
						this.menu.pendingPops = 1;
						this.owner.showMessage(-1, 0, "余额不足", null, true);
					} else if (item.count >= 99) {
						this.menu.pendingPops = 1;
						this.owner.showMessage(-1, 0, "已达该物品上限", null, true);
					}
				}
				if (action == 3) {
					this.owner.switchLayer(4, 0);
				}
				break;

			case 1:
			case 2:
				// Button 0 confirms. Selling pays 60 percent, so a price of 50 returns 30, and the
				// list is rebuilt so emptied entries vanish.
				if (action == 2) {
					if (selection == 0) {
						if (this.buying) {
							this.owner.money -= item.price * this.quantity;
							GameData.addItemCount(item.id, 1);
						} else {
							this.owner.money += item.price * 60 / 100;
							GameData.addItemCount(item.id, -1);
							this.removeSoldOut();
						}
					}
					this.menu.pendingPops = 1;
				}
			}
		}
	}

	@Override
	public final void paint(Graphics g) {
		g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
		// The offset cycles from -52 up to -1 as frame grows, scrolling the background.
		GameUtil.drawBackground(g, -52 + this.frame % 52);
		g.translate(32, 50);
		g.setColor(9414277);
		g.fillRect(0, 0, this.panelWidth, this.panelHeight);
		this.menu.paintItems(this, g);
		g.translate(-32, -50);
	}

	@Override
	public final void drawItemSuffix(Graphics g, int level, Object entry, int x,
			int y) {
		if (this.menu.getListId(level) == 0) {
			Item item = (Item) entry;
			// In sell mode each entry shows how many unequipped copies can be sold.
			if (!this.buying) {
				GameUtil.drawSignedNumber(item.count - item.equippedCount, false, 2, g, x
						+ this.menu.itemWidth - this.menu.scrollBarWidth - 6, y);
			}
		}
	}

	@Override
	public final void onActiveChanged(boolean shown) {
		// "gold" is loaded only while shown, and drawPart relies on it.
		if (shown) {
			this.menu.reset();
			if (this.buying) {
				this.refreshItems();
			} else {
				this.removeSoldOut();
			}
			this.menu.setItemValue(0, 0);
			GameData.loadMedia("/other/47.png", "gold");
		} else {
			GameData.removeMedia("gold");
		}
	}

	@Override
	public final boolean drawPart(Graphics g, int level) {
		int listId = this.menu.getListId(level);
		if (listId == 0) {
			this.menu.compact = true;
		} else {
			this.menu.compact = false;
		}
		// Draws the price row for the selected item, then the balance row 27 pixels lower, inside
		// the framed panel. If no item object can be read, nothing is drawn.
		if (listId <= 0) {

			Item item;
			try {
				item = (Item) this.menu.getItemObject(level);
			} catch (Exception e) {
				return false;
			}

			int x = this.menu.itemX;
			int boxTop = this.panelHeight - 59;
			MenuList.drawShadow(g, 4, 2, this.panelWidth - 8,
					this.panelHeight - 5, 0);
			g.setClip(0, 0, this.panelWidth, this.panelHeight);
			if (item != null) {
				g.setColor(9414277);
				g.drawLine(3, 112, this.panelWidth - 4, 112);
				g.drawLine(3, boxTop, this.panelWidth - 4, boxTop);
				GameData.getMedia("gold").draw(g, x + 2, boxTop + 6);

				int price;
				String label;
				if (this.buying) {
					price = item.price * this.quantity;
					label = "买入价格";
				} else {
					price = item.price * 60 / 100;
					label = "卖出价格";
				}
				GameUtil
						.drawText(label, 100, 0, 1, g, x + 28, boxTop + 5);
				GameUtil.drawSignedNumber(price, false, 2, g,
						this.panelWidth - 8, boxTop + 5);
			}
			boxTop += 27;
			g.setColor(9414277);
			g.drawLine(3, boxTop, this.panelWidth - 4, boxTop);
			GameData.getMedia("gold").draw(g, x + 2, boxTop + 6);
			GameUtil.drawText("当前余额", 100, 0, 1, g, x + 28, boxTop + 5);
			GameUtil.drawSignedNumber(this.owner.money, false, 2, g,
					this.panelWidth - 8, boxTop + 5);
			MenuList.drawFrame(g, 4, 2, this.panelWidth - 8,
					this.panelHeight - 5, 0, 2);
		}
		return false;
	}
}
