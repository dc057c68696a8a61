/*
 * Holds one fighter record in public fields that other code reads and changes; the constructor
 * stores the given arrays as references, so the caller and the record share them.
 */
package unnamed;

/**
 * One record of /event.bin: a party member's or monster's name, its 21 stat values, its skill list
 * (the AI script for monsters) and its drops as pairs of item id and chance.
 */
public final class FighterData {
    public String name;
    public int[] stats;
    public short[] skills;
    public short[] drops;

    public FighterData(String name, int[] stats, short[] skills, short[] drops, short[] unused) {
        this.name = name;
        this.stats = stats;
        this.skills = skills;
        this.drops = drops;
    }
}
