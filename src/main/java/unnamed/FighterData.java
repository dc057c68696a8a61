package unnamed;

/**
 * One record of /event.bin: a party member's or monster's name, its 21 stat values, its skill list
 * (the AI script for monsters) and its drops as pairs of item id and chance.
 */
public final class FighterData {
    public String name;
    public int[] stats;
    public short[] items;
    public short[] passives;

    public FighterData(String name, int[] stats, short[] items, short[] passives, short[] unused) {
        this.name = name;
        this.stats = stats;
        this.items = items;
        this.passives = passives;
    }
}
