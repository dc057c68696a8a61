/*
 * Wraps an item index for GameData.getItem lookup; equals and hashCode use only that index.
 */
package unnamed;

public final class ItemRef {
  public int index;

  public ItemRef() {}

  public ItemRef(int index) {
    this.index = index;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof ItemRef) {
      return ((ItemRef) obj).index == index;
    }
    return false;
  }
  
  @Override
  public final int hashCode() {
    return index;
  }
}
