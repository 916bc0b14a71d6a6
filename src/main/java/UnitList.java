/**
 * Keeps up to 50 FollowerChain entries in an array that starts at 10 slots, doubles when full up
 * to 50, and halves, never below 10, once fewer than half the slots are used. add stores entries
 * until 50 are held; after that only GameUtil.followerChain is accepted, and it overwrites slot 0.
 * Removal by id or index moves the last entry into the gap, so order is not kept. removeAt also
 * clears inGrid and passes the unit to SquadManager.enqueue, while takeById returns the entry
 * without shrinking. Other code reads count and items directly.
 */
public final class UnitList {
  private int capacity = 10;
  int count;
  FollowerChain[] items = null;

  public UnitList() {
    count = 0;
    items = new FollowerChain[capacity];
    count = 0;
  }

  public final void add(final FollowerChain unit) {
    if(count<50) //不得溢出最大队伍数量
    {
      items[count] = unit;
      count++;
    }else if(unit == GameUtil.followerChain) //队伍已满时英雄入队,强制替换第一个位置
    {
      items[0]=unit;
    }
    if (count >= capacity && capacity < 50) {
      capacity <<= 1;
      if (capacity > 50) {
        capacity = 50;
      }
      FollowerChain[] list = new FollowerChain[capacity];
      System.arraycopy(items, 0, list, 0, count);


      items = list;
      for (int i = 0; i < count; i++) {
        String msg=new StringBuffer().append("队伍ID:").append(items[i].getOwnerId()).toString();
      }
    }
  }

  public final boolean removeById(final int id) {
    for (int i = 0; i < count; i++) {
      if (items[i].owner.id == id) {
        items[i] = items[count - 1];
        items[count - 1] = null;
        count--;
        shrink();
        return true;
      }
    }
    return false;
  }
  public final FollowerChain takeById(final int id) {
    for (int i = 0; i < count; i++) {
      if (items[i].owner.id == id) {
        FollowerChain hero = items[i];
        items[i] = items[count - 1];
        items[count - 1] = null;
        count--;
        return hero;
      }
    }
    return null;
  }
  public final void removeAt(final int index) {
    items[index].inGrid=false;

    SquadManager.enqueue(items[index]);
    items[index] = items[count - 1];
    items[count - 1] = null;
    count--;
    shrink();
  }

  /**
   * 成员数量不足容量一半时将数组容量减半(最少10)
   */
  public final void shrink() {

    int tmpCap = capacity;
    if (capacity > 10 && count < (capacity >> 1)) {
      capacity = capacity >> 1;
      if (capacity < 10) {
        capacity = 10;
      }
      if (capacity != tmpCap) {
        FollowerChain[] tmpList = new FollowerChain[capacity];
        System.arraycopy(items, 0, tmpList, 0, count);
        items = tmpList;
      }
    }
  }

}
