/*
 * Keeps the squads (FollowerChain) near the local leader chain in a 3×3 grid of UnitList cells
 * centred on the leader's cell, and moves squads outside that ring into the bounded pending array
 * held in GameUtil. Each tick it steps, moves and prunes the grid squads, and it periodically
 * rebuilds a cache of on-screen squads that paint draws. Grid cells come from shifting positions
 * right by 14 bits, and pixels from shifting right by 7. All state is static and shared: the
 * firstSquad/nextSquad cursor is a single global, and find, take and relocate pass results through
 * lastSource. reset allocates visibleSquads, so it must run before refreshVisible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 军队注册簿 & 绘制器.
 * 9 × UnitList 网格 + 可见领队缓存 + 全集遍历游标.
 */
public final class SquadManager {

    // ── Grid storage ─────────────────────────────────────
    private static UnitList[][] cells = new UnitList[3][3];

    static {
        // Fills every cell up front so lookups never meet a null UnitList before reset runs.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                cells[r][c] = new UnitList();
    }

    // ── Traversal cursor ─────────────────────────────────
    private static int cursorRow;
    /**
     * Cursor shared by firstSquad, nextSquad and tickAll; any traversal started while another is
     * running moves it for both.
     */
    private static int cursorCol;
    /**
     * Short so tickAll can step it back to -1 and have nextSquad's pre-increment land on 0.
     */
    private static short cursorIndex;

    // ── Visible squad cache ──────────────────────────────
    private static FollowerChain[] visibleSquads = null;
    /**
     * Number of leading entries of visibleSquads filled by the last refreshVisible.
     */
    private static short visibleCount = 0;
    /**
     * Both the length of visibleSquads and the follower budget refreshVisible uses to decide
     * between showing every squad and a viewport scan.
     */
    private static short capacity = 30;
    /**
     * Counts tickAll calls since the last refreshVisible, which zeroes it.
     */
    private static short tickCounter = 0;

    /**
     * Set by find and take: 1 = found in the grid, 2 = found in the pending array, 0 = not found;
     * relocate reads it right after find.
     */
    private static byte lastSource = 0;

    // ── Public API ───────────────────────────────────────

    public static void place(FollowerChain chain) {
        // Accepts the chain when others are shown online outside view mode 1, or when it is the
        // leader chain or owned by the player; any other chain is dropped without touching inGrid.
        if (!(GameUtil.viewMode != 1 && GameUtil.isOnlineMode()
                || chain == GameUtil.followerChain || chain.owner == GameUtil.player)) {
            return;
        }

        // One cell spans 16384 position units, e.g. posY 40000 >> 14 = row 2.
        final int ownRow = chain.owner.posY >> 14;
        final int ownCol = chain.owner.posX >> 14;
        final int leadRow = GameUtil.followerChain.owner.posY >> 14;
        final int leadCol = GameUtil.followerChain.owner.posX >> 14;

        // Set before the branches so each of the nine early returns leaves it true; the overflow
        // path clears it again.
        chain.inGrid = true;

        // Try buffered placement first (3×3 ring around leader)
        int rowDelta = ownRow - leadRow;
        // Row and column deltas of -1, 0 and 1 map to indices 0, 1 and 2; e.g. own cell (5,7)
        // against leader (6,6) gives deltas -1 and +1, so cells[0][2].
        if (rowDelta == -1) {
            // North row
            if (ownCol - leadCol == -1) { cells[0][0].add(chain); return; }
            else if (ownCol - leadCol == 1) { cells[0][2].add(chain); return; }
            else if (ownCol == leadCol) { cells[0][1].add(chain); return; }
        } else if (rowDelta == 1) {
            // South row
            if (ownCol - leadCol == -1) { cells[2][0].add(chain); return; }
            else if (ownCol - leadCol == 1) { cells[2][2].add(chain); return; }
            else if (ownCol == leadCol) { cells[2][1].add(chain); return; }
        } else if (ownRow == leadRow) {
            // Same row
            if (ownCol - leadCol == -1) { cells[1][0].add(chain); return; }
            else if (ownCol - leadCol == 1) { cells[1][2].add(chain); return; }
            else if (ownCol == leadCol) { cells[1][1].add(chain); return; }
        }

        // Overflow → suspension queue
        chain.inGrid = false;
        // Anything two or more cells from the leader is not kept as a chain; enqueue stores one
        // new chain per follower instead.
        enqueue(chain);
    }

    /**
     * Wraps each follower in its own chain with a fresh serial and appends it to the pending
     * array. When 50 entries fill up, the 25 with the highest serials (the most recently added)
     * are kept and the rest are dropped.
     */
    public static void enqueue(FollowerChain chain) {
        for (int i = 0; i < chain.followerCount; i++) {
            FollowerChain copy = new FollowerChain(chain.followers[i]);
            copy.serial = GameUtil.nextSerial++;
            GameUtil.followerChains[GameUtil.pendingCount++] = copy;
            if (GameUtil.pendingCount >= 50) {
                int keep = 25;
                // Partial selection sort: each pass moves the largest remaining serial into slot
                // passA. With serials 1..50, slots 0..24 end up holding 50 down to 26.
                for (int passA = 0; passA < keep; passA++) {
                    int best = passA;
                    for (int passB = passA + 1; passB < 50; passB++) {
                        if (GameUtil.followerChains[passB].serial > GameUtil.followerChains[best].serial)
                            best = passB;
                    }
                    FollowerChain tmp = GameUtil.followerChains[best];
                    GameUtil.followerChains[best] = GameUtil.followerChains[passA];
                    GameUtil.followerChains[passA] = tmp;
                }
                // Clears the discarded tail so no stale chain is reachable past pendingCount.
                for (int j = keep; j < 50; j++)
                    GameUtil.followerChains[j] = null;
                GameUtil.pendingCount = keep;
            }
        }
    }

    /**
     * Rebuilds the grid and pending array from scratch, leaving the leader chain as the only
     * squad.
     */
    public static void reset() {
        // Clear all buffered cells
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                cells[r][c] = new UnitList();
        GameUtil.followerChains = new FollowerChain[50];
        // The leader always passes place's filter by identity and has zero deltas, so it lands in
        // cells[1][1]; pendingCount is zeroed after this.
        place(GameUtil.followerChain);
        GameUtil.pendingCount = 0;
        // Allocated at fixed size capacity, so refreshVisible can never store more than capacity
        // entries.
        visibleSquads = new FollowerChain[capacity];
    }

    /**
     * Runs handleArrival on every grid squad. Pending entries are skipped.
     */
    public static void updateAll() {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                for (int i = 0; i < cells[r][c].count; i++) {
                    cells[r][c].items[i].handleArrival();
                }
    }

    /**
     * Swap-remove, so order within the cell is not kept. The removed chain is marked as out of the
     * grid, which paint checks.
     */
    private static void removeAt(int row, int col, int idx) {
        UnitList list = cells[row][col];
        if (list.items[idx].owner.id == GameUtil.followerChain.owner.id) {
            new StringBuffer().append("删除本地队伍,队长:").append(GameUtil.followerChain.owner.label).toString();
        }
        list.items[idx].inGrid = false;
        // E.g. count 4, idx 1: items[1] takes items[3], count drops to 3 and items[3] is nulled;
        // when idx is the last slot it is simply nulled.
        list.items[idx] = cells[row][col].items[cells[row][col].count - 1]; // swap-remove
        list.count--;
        list.items[cells[row][col].count] = null; // clear vacated tail
        list.shrink();
    }

    /**
     * Remove the squad owned by the given actor id from the grid,
     * or else from the suspension queue.
     */
    public static boolean removeById(int ownerId) {

        if (ownerId == GameUtil.followerChain.owner.id) {
            new StringBuffer().append("删除本地队伍,队长:").append(GameUtil.followerChain.owner.label).toString();
        }

        // Tries the grid first and stops at the first cell whose removeById reports a removal; the
        // pending array is searched only if none did.
        boolean found = false;
        search:
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                if (found = cells[r][c].removeById(ownerId))
                    break search;

        if (!found) {
            // Removes every pending match. The swapped-in tail entry is re-checked because i is
            // stepped back.
            for (int i = 0; i < GameUtil.pendingCount; i++) {
                if (GameUtil.followerChains[i].owner.id == ownerId) {
                    GameUtil.followerChains[i--] = GameUtil.followerChains[--GameUtil.pendingCount];
                    found = true;
                }
            }
            return found;
        } else
            return true;
    }

    /**
     * Remove all pending (suspension queue) entries owned by the given actor id.
     */
    public static void removeFromQueue(int ownerId) {
        // Same swap-from-tail removal as removeById's pending pass, removing every match.
        for (int i = 0; i < GameUtil.pendingCount; i++) {
            if (GameUtil.followerChains[i].owner.id == ownerId) {
                GameUtil.followerChains[i--] = GameUtil.followerChains[--GameUtil.pendingCount];
            }
        }
    }

    /**
     * Remove pending entry at a specific index.
     */
    public static void removeQueueAt(int idx) {
        // Only a non-null slot is filled from the tail; the vacated tail slot is then nulled.
        if (GameUtil.followerChains[idx] != null) {
            GameUtil.followerChains[idx] = GameUtil.followerChains[--GameUtil.pendingCount];
            GameUtil.followerChains[GameUtil.pendingCount] = null;
        }
    }

    /**
     * Moves a grid squad's leader to pixel (x, y) and splits every follower except index 0 into
     * its own chain at the same point, placing each anew. Returns false when the squad is pending
     * or unknown, changing nothing.
     */
    public static boolean relocate(int ownerId, int x, int y) {
        FollowerChain ch = find(ownerId);
        boolean inActive = (lastSource == 1);
        if (inActive) {
            // Pixel to position units: x << 7 is x * 128, matching the >> 7 used against the
            // scroll offsets.
            ch.resetTo(x << 7, y << 7);
            // Walks from the last follower down to index 1, shrinking followerCount each step, so
            // follower 0 stays with ch.
            for (int i = ch.followerCount - 1; i > 0; i--) {
                ch.followerCount--;
                FollowerChain copy = new FollowerChain(ch.followers[i]);
                copy.owner.posX = x << 7;
                copy.owner.posY = y << 7;
                // The player keeps their state unless view mode is 0; every other split-off
                // follower is set to state 0.
                if (GameUtil.viewMode == 0 || copy.owner != GameUtil.player)
                    copy.owner.setState((byte) 0);
                ch.followers[i] = null;
                // Each copy may land in the grid, go to the pending array, or be dropped by
                // place's filter.
                place(copy);
            }
            return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        // Draws nothing when the others setting is set to hidden.
        if (GameUtil.settingChoices[GameUtil.othersSetting] == GameUtil.othersHidden)
            return;
        for (int i = 0; i < visibleCount; i++) {
            FollowerChain ch = visibleSquads[i];
            // Skips cache entries whose chain left the grid since the last refreshVisible.
            if (ch != null && ch.inGrid)
                ch.draw(g);
        }
    }

    /**
     * Removes and returns the squad owned by ownerId, searching the grid then the pending array,
     * and records where it was found in lastSource.
     */
    public static FollowerChain take(int ownerId) {

        if (ownerId == GameUtil.followerChain.owner.id) {
            new StringBuffer().append("删除本地队伍,队长:").append(GameUtil.followerChain.owner.label).toString();
        }

        FollowerChain ch;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                if ((ch = cells[r][c].takeById(ownerId)) != null) {
                    lastSource = 1;
                    return ch;
                }
        for (int i = 0; i < GameUtil.pendingCount; i++) {
            if (GameUtil.followerChains[i].getOwnerId() == ownerId) {
                lastSource = 2;
                ch = GameUtil.followerChains[i];
                GameUtil.followerChains[i] = GameUtil.followerChains[--GameUtil.pendingCount];
                GameUtil.followerChains[GameUtil.pendingCount] = null;
                return ch;
            }
        }
        lastSource = 0;
        return null;
    }

    /**
     * Returns the pending slot of the first squad owned by ownerId, or -1.
     */
    public static int indexInQueue(int ownerId) {
        for (int i = 0; i < GameUtil.pendingCount; i++)
            if (GameUtil.followerChains[i].getOwnerId() == ownerId)
                return i;
        return -1;
    }

    /**
     * Non-removing lookup in the same order as take: grid first, then pending. Sets lastSource.
     */
    public static FollowerChain find(int ownerId) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                UnitList list = cells[r][c];
                for (int i = 0; i < list.count; i++)
                    if (list.items[i].owner.id == ownerId) {
                        lastSource = 1;
                        return list.items[i];
                    }
            }
        for (int i = 0; i < GameUtil.pendingCount; i++)
            if (GameUtil.followerChains[i].getOwnerId() == ownerId) {
                lastSource = 2;
                return GameUtil.followerChains[i];
            }
        lastSource = 0;
        return null;
    }

    /**
     * Gathers followers of grid squads only. When excludePlayer is false the leader chain is
     * skipped entirely; when true it is kept without the player.
     */
    public static Actor[] collectUnits(boolean excludeLeader, boolean excludePlayer) {
        int count = 0;
        int idx = 0;
        FollowerChain[] snapshot = allSquads();
        for (int s = 0; s < snapshot.length; s++) {
            count += snapshot[s].followerCount;
            // E.g. a leader chain of 3 that includes the player adds 0 when excludePlayer is false
            // and 3 - 1 = 2 when true; the fill loop below skips the player from every chain to
            // match.
            if (!excludePlayer && snapshot[s] == GameUtil.followerChain)
                count -= snapshot[s].followerCount;
            else if (snapshot[s] == GameUtil.followerChain)
                count--;
        }
        Actor[] list = new Actor[count];
        for (int s = 0; s < snapshot.length; s++)
            for (int fi = 0; fi < snapshot[s].followerCount; fi++)
                if (excludePlayer || snapshot[s] != GameUtil.followerChain)
                    if (GameUtil.player != snapshot[s].followers[fi])
                        list[idx++] = snapshot[s].followers[fi];
        return list;
    }

    /**
     * Grid squads only, in row-major cell order. Sized first so the cursor walk fills it exactly.
     */
    static FollowerChain[] allSquads() {
        int total = 0;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                total += cells[r][c].count;
        int k = 0;
        FollowerChain[] arr = new FollowerChain[total];
        FollowerChain ch;
        if ((ch = firstSquad()) != null)
            arr[k++] = ch;
        while ((ch = nextSquad()) != null)
            arr[k++] = ch;
        return arr;
    }

    /**
     * Followers outside the leader chain within 5120 position units (40 pixels, since 5120 >> 7 =
     * 40) of the player on both axes.
     */
    public static SceneActor[] nearbyUnits() {
        Actor[] all = collectUnits(false, false);
        Vector filtered = new Vector(20);
        for (int i = 0; i < all.length; i++) {
            SceneActor u = all[i];
            if (GameUtil.abs(u.posX - GameUtil.player.posX) < 5120
                    && GameUtil.abs(u.posY - GameUtil.player.posY) < 5120)
                filtered.addElement(u);
        }
        SceneActor[] out = new SceneActor[filtered.size()];
        filtered.copyInto(out);
        return out;
    }

    /**
     * Points the cursor at the first non-empty cell in row-major order and returns its first
     * squad; null when the grid is empty.
     */
    private static FollowerChain firstSquad() {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                if (cells[r][c].count > 0) {
                    cursorRow = r;
                    cursorCol = c;
                    cursorIndex = 0;
                    return cells[r][c].items[cursorIndex];
                }
        return null;
    }

    public static int getLastSource() {
        return lastSource;
    }

    /**
     * Advances the cursor: next item in the current cell, else the first item of the next
     * non-empty cell. When the grid is exhausted it zeroes the cursor and returns null.
     */
    private static FollowerChain nextSquad() {
        // E.g. at cell (0,2) with index past its count, the column wraps to row 1, column 0 and
        // scanning continues from there.
        if (++cursorIndex < cells[cursorRow][cursorCol].count)
            return cells[cursorRow][cursorCol].items[cursorIndex];
        if (++cursorCol >= 3) {
            cursorRow++;
            cursorCol = 0;
        }
        for (; cursorRow < 3; cursorRow++, cursorCol = 0) {
            for (; cursorCol < 3; cursorCol++)
                if (cells[cursorRow][cursorCol].count > 0) {
                    cursorIndex = 0;
                    return cells[cursorRow][cursorCol].items[cursorIndex];
                }
        }
        if (cursorRow >= 3) {
            cursorRow = cursorCol = cursorIndex = 0;
            return null;
        }
        return cells[cursorRow][cursorCol].items[cursorIndex];
    }

    /**
     * Returns the grid squad whose followers include memberId; pending squads are not searched.
     */
    public static FollowerChain findSquadContaining(int memberId) {
        FollowerChain[] all = allSquads();
        for (int s = 0; s < all.length; s++) {
            FollowerChain ch = all[s];
            for (int fi = 0; fi < ch.followerCount; fi++)
                if (ch.followers[fi].id == memberId)
                    return ch;
        }
        return null;
    }

    /**
     * Looks the squad up by owner id through find, so it also sets lastSource, then scans its
     * followers.
     */
    public static Actor findMember(int chainId, int memberId) {
        FollowerChain ch = find(chainId);
        if (ch != null) {
            for (int fi = 0; fi < ch.followerCount; fi++)
                if (ch.followers[fi].id == memberId)
                    return ch.followers[fi];
            return null;
        }
        return null;
    }

    /**
     * An id found in no grid squad counts as having other members (true).
     */
    public static boolean hasOtherMembers(int chainId) {
        FollowerChain ch = findSquadContaining(chainId);
        if (ch == null)
            return true;
        return (ch.followerCount > 1) ? true : false;
    }

    /**
     * Iterates backwards so removals inside the cell do not skip entries.
     */
    public static void removeAllExceptLeader() {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                UnitList list = cells[r][c];
                for (int i = list.count - 1; i >= 0; i--) {
                    if (list.items[i] != GameUtil.followerChain)
                        list.removeAt(i);
                }
            }
    }

    /**
     * Sends the matching squad's followers to the pending array as new chains, then removes it
     * from its cell. Returns after the first cell where a match was removed.
     */
    public static boolean removeMember(int ownerId) {
        boolean found = false;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                UnitList list = cells[r][c];
                int tgt = ownerId;
                boolean removed = false;
                for (int i = 0; i < list.count; i++)
                    if (list.items[i].owner.id == tgt) {
                        enqueue(list.items[i]);
                        list.items[i] = list.items[list.count - 1];
                        list.items[list.count - 1] = null;
                        list.count--;
                        list.shrink();
                        removed = true;
                    }
                found = removed;
                new StringBuffer().append(r).append(",").append(c).append("中移除队伍,队伍数:")
                        .append(cells[r][c].count).toString();
                if (found)
                    return found;
            }
        return found;
    }

    /**
     * Appends a waypoint [command, x << 7, y << 7] to the chain's 100-slot circular route,
     * translating the incoming command first. Returns false only for a null chain.
     */
    public static boolean pushCommand(FollowerChain chain, int cmd, int x, int y) {
        if (chain == null)
            return false;

        // 4 keeps its code and marks lastIndex. 5, 6 and 8 also set looping and become 1, 2 and 7.
        // 11 is unchanged, and other codes pass through as-is.
        switch (cmd) {
            case 0x04:
                chain.lastIndex = chain.routeEnd;
                cmd = 4;
                break;
            case 0x05:
                chain.lastIndex = chain.routeEnd;
                chain.looping = true;
                cmd = 1;
                break;
            case 0x06:
                chain.lastIndex = chain.routeEnd;
                chain.looping = true;
                cmd = 2;
                break;
            case 0x08:
                chain.lastIndex = chain.routeEnd;
                chain.looping = true;
                cmd = 7;
                break;
            case 0x0A:
                // Code 10 writes two waypoints at the same point: first a command-1 entry through
                // recursion, then one with code 10 below.
                pushCommand(chain, 1, x, y);
                break;
            case 0x0B: {
                cmd = 11;
                break;
            }
        }
        // The slot before the write position, wrapping 0 to 99, taken before routeEnd advances.
        int last = chain.routeEnd - 1;
        if (last < 0)
            last = 99;

        // A slot already holding command 2 keeps its command; only its coordinates are
        // overwritten.
        if (chain.route[chain.routeEnd][0] != 2)
            chain.route[chain.routeEnd][0] = cmd;

        chain.route[chain.routeEnd][1] = x << 7;
        chain.route[chain.routeEnd][2] = y << 7;
        chain.routeEnd++;
        if (chain.routeEnd >= 100)
            chain.routeEnd = 0;

        // Write head caught the read head: routeEnd moves back 50 slots and a command-9 entry
        // copies the earlier point. E.g. routeIndex 5, routeEnd 4: write at 4, routeEnd 5, back to
        // 55, command 9 at 55 with route[3]'s point, routeEnd 56.
        if (chain.routeIndex == chain.routeEnd) {
            chain.routeEnd -= 50;
            if (chain.routeEnd < 0)
                chain.routeEnd += 100;

            chain.route[chain.routeEnd][0] = 9;
            chain.route[chain.routeEnd][1] = chain.route[last][1];
            chain.route[chain.routeEnd][2] = chain.route[last][2];
            chain.routeEnd++;
            if (chain.routeEnd >= 100)
                chain.routeEnd = 0;
        }
        return true;
    }

    /**
     * One simulation step for every grid squad, then a visibility refresh every 30 ticks.
     */
    public static void tickAll() {
        FollowerChain ch;
        for (ch = firstSquad(); ch != null; ch = nextSquad()) {
            if (ch.owner != GameUtil.player) {
                ch.stepRoute();
                if (ch.leftMap) {
                    // Stepping the index back makes nextSquad's pre-increment revisit the chain
                    // swapped into this slot.
                    removeAt(cursorRow, cursorCol, cursorIndex);
                    cursorIndex--;
                } else if (ch.reachedEnd) {
                    cells[cursorRow][cursorCol].removeAt(cursorIndex);
                    cursorIndex--;
                }
            }
            // Still runs for a chain removed just above, since ch keeps its reference.
            ch.updateFollowers();
            if (ch.route[ch.routeIndex][0] == 0 || ch.route[ch.routeIndex][0] == 1)
                GameUtil.gameMap.moveBody(ch.owner, ch.owner.stepX, ch.owner.stepY);
        }
        // tickCounter is zeroed only inside refreshVisible, so while the leader owner's state is 2
        // the refresh is retried on every tick.
        if (++tickCounter >= 30) {
            if (GameUtil.followerChain.owner.state != 2)
                refreshVisible();
        }
    }

    /**
     * Re-buckets every grid squad against the leader's current cell.
     */
    public static void regroup() {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                UnitList list = cells[r][c];
                for (int i = list.count - 1; i >= 0; i--) {
                    FollowerChain ch = list.items[i];
                    removeAt(r, c, i);
                    // The leader chain goes back into the same list; any other squad goes through
                    // place, which may move it, queue it or drop it.
                    if (ch == GameUtil.followerChain)
                        list.add(ch);
                    else
                        place(ch);
                }
            }
        // Puts the leader chain in the centre cell if it ended up in no cell.
        boolean present = false;
        for (int r = 0; r < 3 && !present; r++)
            for (int c = 0; c < 3; c++) {
                FollowerChain[] arr = cells[r][c].items;
                int n = cells[r][c].count;
                for (int i = 0; i < n; i++)
                    if (arr[i] == GameUtil.followerChain) {
                        present = true;
                        break;
                    }
            }
        if (!present)
            cells[1][1].add(GameUtil.followerChain);
    }

    /**
     * Rebuilds visibleSquads. If the grid's followers fit in capacity, every squad is taken.
     * Otherwise cells are scanned in a fixed priority order and only squads inside the viewport
     * are kept until the budget runs out.
     */
    public static void refreshVisible() {
        short visibleFollowers = 0;
        tickCounter = 0;
        visibleCount = 0;
        // Regroup first so cells match the leader's current position before counting.
        regroup();
        int total = 0;
        boolean overflow = false;
        // The break leaves only the innermost loop; the outer row loop's !overflow test ends the
        // rest.
        for (int r = 0; r < 3 && !overflow; r++)
            for (int c = 0; c < 3; c++)
                for (int i = 0; i < cells[r][c].count; i++)
                    if ((total += cells[r][c].items[i].followerCount) > capacity) {
                        overflow = true;
                        break;
                    }

        if (overflow) {
            // Each entry packs a cell as row << 4 | column, unpacked below with >> 4 and & 15.
            byte[] scanOrder = new byte[9];
            scanOrder[0] = 0x11;
            scanOrder[1] = 0x01;
            // Both branches list the same cells; the leader's direction only changes which side is
            // scanned first.
            if (GameUtil.followerChain.owner.direction == 0) {
                scanOrder[2] = 0x10;
                scanOrder[3] = 0x12;
                scanOrder[5] = 0x00;
                scanOrder[6] = 0x20;
                scanOrder[7] = 0x02;
                scanOrder[8] = 0x22;
            } else {
                scanOrder[2] = 0x12;
                scanOrder[3] = 0x10;
                scanOrder[5] = 0x02;
                scanOrder[6] = 0x22;
                scanOrder[7] = 0x00;
                scanOrder[8] = 0x20;
            }
            scanOrder[4] = 0x21;
            for (int si = 0; si < 9; si++) {
                UnitList list = cells[scanOrder[si] >> 4][scanOrder[si] & 15];
                for (int i = 0; i < list.count; i++) {
                    FollowerChain ch = list.items[i];
                    // Strict comparisons: a leader exactly on the viewport edge is not counted as
                    // visible.
                    if ((ch.owner.posX >> 7) > GameUtil.scrollX
                            && (ch.owner.posX >> 7) < GameUtil.scrollX + GameUtil.gameMap.viewportWidth
                            && (ch.owner.posY >> 7) > GameUtil.scrollY
                            && (ch.owner.posY >> 7) < GameUtil.scrollY + GameUtil.gameMap.viewportHeight) {
                        visibleSquads[visibleCount++] = ch;
                        // Stop scanning all cells once the cache is full
                        if ((visibleFollowers += ch.followerCount) > capacity || visibleCount >= capacity) {
                            si = 9;
                            break;
                        }
                    }
                }
            }
        } else {
            FollowerChain ch;
            // Without overflow, the leader chain is added only when it is the first squad the
            // cursor yields.
            if ((ch = firstSquad()) != null)
                visibleSquads[visibleCount++] = ch;
            while ((ch = nextSquad()) != null)
                if (ch != GameUtil.followerChain)
                    visibleSquads[visibleCount++] = ch;
        }
        // Nulls stale entries past visibleCount from the previous refresh.
        for (int i = visibleCount; i < visibleSquads.length; i++)
            visibleSquads[i] = null;
    }
}
