/*
 * Bundles one item's data in public fields that other code reads and changes in place; the
 * constructor sets the catalogue values and keeps references to the buffs and effects arrays it is
 * given.
 */
package unnamed;

/**
 * One item, skill, equipment piece or menu entry. effects holds the main parameters (icon, effect
 * id, cost, amounts), buffs the groups of four {stat row, mode, amount, turns}. count is the number
 * owned, equippedCount the number equipped, category the menu list pushed on confirm (-1 none).
 */
public final class Item {
    public int id;
    public byte type;
    public String name;
    public String description;
    public short price;
    public short[] buffs;
    public short[] effects;
    public byte count;
    public byte equippedCount;
    public byte category;

    /**
     * count, equippedCount and category are not set here, so they start at 0 until other code
     * assigns them, including the -1 that marks no category.
     */
    public Item(int id, byte type, String name, String description, short price, short[] buffs,
            short[] effects) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.buffs = buffs;
        this.effects = effects;
    }
}
