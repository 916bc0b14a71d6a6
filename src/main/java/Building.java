/*
 * Models a map building that gathers task cards and name entries from stored records, then draws
 * its label and a status badge. The config-record constructor resolves task ids into Cards,
 * registering new ones in the party manager's id table. It also splits name records into plain
 * names and '#' group entries. The stage constructor only keeps its record and sets the stage
 * flag, so the card, name and group fields stay unset. updateBadgeType and collectActiveCells both
 * combine party members that match the current map and this building's theme with the building's
 * own cards. Because of that, setTheme should run before them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The record is a ConfigRecord or a SettingsRecord depending on the constructor used, and each
 * accessor casts to the type it expects.
 */
public final class Building extends SceneActor {
  private Card[] cellsFromIds;
  private Vector[] groupLists;
  private Card[] activeCells;
  private String[] names;
  private boolean isStageBld = false;
  private byte theme;
  private byte badgeType;
  private int groupCount;
  private TableRecord record;
  public short x;
  public short y;

  public Building(ConfigRecord record) {
    this.record = record;

    int[] idList;
    if ((idList = record.taskIds) != null) {
      Vector vec = new Vector(20);
      SlotStore slotStore = SlotStore.getInstance();
      PartyManager partyManager = PartyManager.getInstance();
      Card task;
      for (int i = 0; i < idList.length; i++) {
        // A Card already cached under this id is reused; otherwise one is loaded from slot 8,
        // refreshed and cached, so each id maps to one shared Card.
        if ((task = (Card) partyManager.byId.get(new Integer(idList[i]))) == null) {
          task = new Card((LevelRecord) slotStore.getEntry((byte) 8, idList[i], false));
          task.refresh();
          partyManager = PartyManager.getInstance();
          Hashtable byId = partyManager.byId;
          // The byId table is re-fetched here and only gets a new entry when the key is absent, so
          // an existing mapping is never overwritten.
          if (!byId.containsKey(task.record.getRecordIdObject())) {
            byId.put(task.record.getRecordIdObject(), task);
          }
          vec.addElement(task);
          task.assigned = true;
        } else {
          vec.addElement(task);
          task.assigned = true;
        }
      }
      cellsFromIds = new Card[vec.size()];
      vec.copyInto(cellsFromIds);
    }

    int[] nameIds = ((ConfigRecord) this.record).lineIds;
    // Room for ten groups is allocated across all '#' entries together, and parseSpecialEntry
    // fills it while the names loop runs.
    groupLists = new Vector[10];
    groupCount = 0;

    if (nameIds != null) {
      names = new String[nameIds.length];
      int len = 0;
      RecordTable table = SlotStore.getInstance().getSlot((byte) 14);
      for (int i = 0; i < nameIds.length; i++) {
        NamedRecord selectRecord = (NamedRecord) table.loadRecord(nameIds[i], true);
        // Entries that parseSpecialEntry consumes are left out of names, so len counts only
        // display names.
        if (!parseSpecialEntry(selectRecord.name)) {
          names[len++] = selectRecord.name;
        }
        selectRecord.release(true);
      }
      // The partly filled array is trimmed to len; if every entry was a '#' group entry, or none
      // existed, names becomes null.
      if (len > 0) {
        String[] newNames = new String[len];
        for (int i = 0; i < len; i++) {
          newNames[i] = names[i];
        }
        names = newNames;
      } else {
        names = null;
      }
    } else {
      names = null;
    }
  }

  public Building(SettingsRecord record) {
    isStageBld = true;
    this.record = record;
  }

  // Names starting with '#' hold pairs of group id and count instead of a display name.
  private boolean parseSpecialEntry(String name) {
    boolean result = false;
    // Only the first character is checked; the rest is parsed as an int array read two values at a
    // time.
    String prefix = name.substring(0, 1);
    if (prefix.equals("#")) {
      String content = name.substring(1, name.length());
      int[] arr = GameUtil.parseIntArray(content);
      for (int i = 0; i < arr.length; i += 2) {
        int groupIndex = arr[i];
        int count = arr[i + 1];
        int force = count * 10;
        SettingsRecord group = (SettingsRecord) SlotStore.getInstance().getEntry((byte) 9, groupIndex, true);
        int score = group.targetMapId;
        // Each group vector holds, in order: group id, count, stage name and force (count times
        // ten). For example, the pair 3, 2 gives [3, 2, name of group 3's stage, 20].
        groupLists[groupCount] = new Vector();
        groupLists[groupCount].addElement(new Integer(groupIndex));
        groupLists[groupCount].addElement(new Integer(count));
        groupLists[groupCount].addElement(new String(GameUtil.stageNames[score]));
        groupLists[groupCount].addElement(new Integer(force));
        groupCount++;
        group.release(true);
      }
      result = true;
    }
    return result;
  }

  public final void draw(Graphics g) {
    // The black copy is drawn one pixel right and down first, so the colored label sits over it as
    // a drop shadow, 38 pixels above the actor's screen position.
    g.setColor(0);
    g.drawString(label, screenX + 1, screenY - 38 + 1, Graphics.HCENTER | Graphics.BOTTOM);
    g.setColor(2932726);
    g.drawString(label, screenX, screenY - 38, Graphics.HCENTER | Graphics.BOTTOM);
  }

  public final void drawInView(Graphics g, int mapX, int mapY) {
    // Nothing is drawn when the actor is off screen; updateOnScreen also refreshes screenX and
    // screenY used below.
    if (!updateOnScreen()) {
      return;
    }
    drawAt(g, screenX, screenY);

    // Only type code 1 gets the label and the badge; badge 0 draws no icon.
    if (typeCode == 1) {
      draw(g);
      switch (badgeType) {
        case 1:
          GameUtil.iconSprite.drawImage(g, screenX, screenY - 70, 35, 20);
          break;

        case 2:
          GameUtil.iconSprite.drawImage(g, screenX, screenY - 70, 32, 20);
          break;

        case 3:
          GameUtil.iconSprite.drawImage(g, screenX, screenY - 70, 31, 20);
          break;
      }
    }
  }

  public final void drawIcon(Graphics g, int x, int y, int id) {
    switch (badgeType) {
      case 1:
        GameUtil.iconSprite.drawImage(g, x, y, 35, 17);
        break;

      case 2:
        GameUtil.iconSprite.drawImage(g, x, y, 32, 17);
        break;

      case 3:
        GameUtil.iconSprite.drawImage(g, x, y, 31, 17);
        break;
    }
  }

  public final Vector[] getGroupLists() {
    return groupLists;
  }

  public final Card[] collectActiveCells() {
    Card selectedMember;
    int available;

    // The result joins party members on this map with this theme and the building's own cards that
    // report status 1.
    Vector vec = new Vector(10);

    Card[] members;
    if ((members = PartyManager.getInstance().toArray()) != null) {
      for (int i = 0; i < members.length; i++) {
        if (matchesTheme(members[i])) {
          vec.addElement(members[i]);
        }
      }
    }

    if (cellsFromIds != null) {
      for (int i = 0; i < cellsFromIds.length; i++) {
        selectedMember = cellsFromIds[i];
        // Each own card is refreshed before its status is read, and only status 1 counts; prepare
        // runs only on the cards that are added.
        selectedMember.refresh();

        switch (selectedMember.getStatus()) {
          case 0:
            available = 0;
            break;

          case 1:
            available = 1;
            break;

          case 2:
          case 3:
          case 4:
            available = 0;
            break;

          default:
            available = 0;
        }

        if (available != 0) {
          cellsFromIds[i].prepare();
          vec.addElement(cellsFromIds[i]);
        }
      }
    }

    // The result is also kept in activeCells; an empty collection returns null and leaves the
    // earlier activeCells unchanged.
    if (vec.size() > 0) {
      activeCells = new Card[vec.size()];
      vec.copyInto(activeCells);
      return activeCells;
    }
    return null;
  }

  public final String randomName() {
    // names must be non-null here, and that holds only when the config record gave at least one
    // plain name.
    int index = GameUtil.nextRandom() % names.length;
    return names[index];
  }

  public final String[] getNames() {
    return names;
  }

  public final int getDataValue(int index) {
    // Indexes 0 to 2 select shop, flagB and flagC; any other index returns -1.
    byte result = -1;

    switch (index) {
      case 0:
        result = ((ConfigRecord) record).shop;
        break;

      case 1:
        result = ((ConfigRecord) record).flagB;
        break;

      case 2:
        result = ((ConfigRecord) record).flagC;
        break;
    }

    return result;
  }

  public final int getLevel() {
    return record.getRecordId();
  }

  public final byte getBadgeType() {
    return badgeType;
  }
  public final int getGroupCount() {
    return groupCount;
  }

  public final int getCurrentLevel() {
    // The first set flag picks the level in the order shop, flagB, flagC; with none set the level
    // is 1.
    int level = 1;
    if (((ConfigRecord) record).shop == 1) {
      level = ((ConfigRecord) record).valueH;
    } else if (((ConfigRecord) record).flagB == 1) {
      level = ((ConfigRecord) record).valueI;
    } else if (((ConfigRecord) record).flagC == 1) {
      level = ((ConfigRecord) record).valueJ;
    }
    return level;
  }

  public final TableRecord getRecord() {
    return record;
  }

  public final int getStage() {
    // This assumes the record came from the SettingsRecord constructor.
    return ((SettingsRecord) record).targetMapId;
  }
  private boolean matchesTheme(Card order) {
    boolean matched = false;
    Card card = order;
    // A card matches only when it is on the current map and has the same theme as this building.
    if (card.record.mapId == GameMap.currentMapId) {
      card = order;
      if (card.record.theme == theme) {
        matched = true;
      }
    }
    return matched;
  }

  public final boolean isFromStage() {
    return isStageBld;
  }

  public final boolean isStageMode() {
    return GameMap.currentMapId == ((SettingsRecord) record).targetMapId;
  }

  public final void updateBadgeType() {
    Card member;
    Card[] members;
    // Indexed by card status, so statuses must stay within 0 to 4.
    boolean[] presentTypes = new boolean[5];
    if ((members = PartyManager.getInstance().toArray()) != null) {
      for (int i = 0; i < members.length; i++) {
        if (matchesTheme(members[i])) {
          presentTypes[members[i].getStatus()] = true;
        }
      }
    }

    if (cellsFromIds != null) {
      for (int i = 0; i < cellsFromIds.length; i++) {
        member = cellsFromIds[i];
        member.refresh();
        // Own cards with status 2 or 3 are skipped, while matching party members count at any
        // status.
        switch (member.getStatus()) {
          case 2:
          case 3:
            break;

          default:
            presentTypes[cellsFromIds[i].getStatus()] = true;
            break;
        }
      }
    }

    // The highest flagged status wins. For example, a matching party card at status 2 plus an own
    // card at status 1 gives badge 2.
    if (presentTypes[3]) {
      badgeType = 3;
    } else if (presentTypes[2]) {
      badgeType = 2;
    } else if (presentTypes[1]) {
      badgeType = 1;
    } else {
      badgeType = 0;
    }
  }

  public final void reset() {
    // The record is released before the own cards are disposed; null slots in the array are
    // skipped.
    record.release(false);
    if (cellsFromIds == null) {
      return;
    } else {
      int i = 0;
      do {
        if (i >= cellsFromIds.length) {
          break;
        }
        if (cellsFromIds[i] != null) {
          cellsFromIds[i].dispose();
        }
        i++;
      } while (true);
    }
  }

  public final void setDirection(byte type) {
  }

  public final void setTheme(byte theme) {
    this.theme = theme;
    SpawnPoints manager = SpawnPoints.getInstance();
    // The position is taken from columns 1 and 2 of the first spawn point whose column 9 equals
    // the theme; if none matches, the position stays as it was.
    for (int i = 0; i < manager.count; i++) {
      if (manager.pointData[i][9] == theme) {
        posX = manager.pointData[i][1];
        posY = manager.pointData[i][2];
        break;
      }
    }
  }

  public final void setState(byte signal) {
  }

  public final void tick() {
    // Each tick advances the actor's animation by one frame.
    nextFrame();
  }
}
