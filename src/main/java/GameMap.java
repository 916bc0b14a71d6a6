/*
 * Holds one loaded tile map and everything done with it: collision and landing for moving actors,
 * tile damage, parallax background and tile drawing, minimap and overview images, camera
 * following, and a byte log of battle events that can be replayed. loadMap reads the map resource
 * into tileIds, mapGrid and mapObjects and derives the background layer geometry that drawLayers
 * then uses every frame. Positions are in world units where >> 7 gives pixels and >> 11 gives a
 * 16-pixel cell index, so one cell is 2048 units. The scan methods write moveOffsetX, moveOffsetY
 * and GameUtil's shared boxes, and moveActor and moveBody read those right after each scan, so a
 * scan's results hold only until the next scan. Recording needs resetPassable to open the stream
 * before recordEvent and writeEndMarkers, and finishRecording to copy out the bytes that
 * drawPassageView replays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ============================================================
// GameMap — 游戏地图
// 负责: 地图加载, 碰撞检测, 视口控制, 行动记录, 渲染
// ============================================================
public final class GameMap {
    // 背景图层参数表 (按背景图索引)
    private static short[][] layerSpeeds = { { 0 },
            { 0, 64, 128, 192, 256, 320, 384, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 64, 128, 192, 256, 320, 384, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    /**
     * Pixel gap between the far layer group and the near group, indexed by background image;
     * drawLayers adds it to every near layer's Y and loadMap subtracts it when rebasing near layer
     * offsets. The layerSpeeds rows above give each layer's auto-scroll in 1/128 pixel per frame,
     * so 64 is half a pixel and 384 three pixels.
     */
    private static byte[] layerGaps = { 0, 120, 0, 90, 90, 0, 0, 0 };
    /**
     * Parallax multipliers per layer, indexed by background image. drawLayers multiplies the
     * camera's horizontal step (pixels × 16) by this factor and subtracts it from a 1/128-pixel
     * scroll value, so a layer moves factor/8 pixels per camera pixel: factor 8 keeps pace with
     * the camera and factor 2 moves a quarter as far.
     */
    private static byte[][] layerSpeedFactors = {
            { 0 },
            { 1, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 8 },
            { 1, 0, 0, 0, 0, 0, 2, 3, 4, 5, 6, 7, 8 },
            { 1, 0, 0, 0, 0, 0, 2, 3, 4, 5, 6, 7, 8 },
            { 1, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 8 },
            { 1, 0, 0, 0, 0, 0, 2, 3, 4, 5, 6, 7, 8 }
    };
    /**
     * Index of the first near layer per background. Layers below it are drawn top-anchored and
     * scaled against baseY; layers from it on are drawn bottom-anchored below layerGap. A value of
     * 0 sends every layer through the near-layer formulas.
     */
    private static byte[] layerSplitIndex = { 0, 7, 0, 6, 7, 0, 0 };
    /**
     * Subtracted from a raw negative tile byte to get a middle-object frame: with -128 a byte of
     * -100 becomes frame 28, while index 0 keeps the negative byte as the frame.
     */
    private static byte[] tileOffsets = { 0, -128, -128, -128, -128, -128 };

    /**
     * Background and front image indices taken from the level or battle entry; they pick rows of
     * the static tables above and the back, middle and tile resources.
     */
    private short backImageIndex, frontImageIndex;
    /**
     * Indices last loaded by loadMapImages; -1 matches no index, so the next load rebuilds every
     * sprite, which the constructor and releaseImages rely on.
     */
    private int lastBackId, lastFrontId;
    /**
     * Copied from the level entry's variant when a world map loads; a battle load leaves it as it
     * was.
     */
    int mapVariant;
    /**
     * Per-layer Y offsets read from the background sprite and rebased in loadMap: far layers
     * relative to layer 0, near layers as their bottom edge measured from baseY plus layerGap.
     */
    private int[] layerOffsets;
    /**
     * layersHeight is the bottom of the last layer image, baseY is layer 0's authored Y,
     * layerRange is the span the near layers cover below baseY + layerGap, and scrollMinY feeds
     * the vertical parallax formula in drawLayers.
     */
    private int layersHeight, layerRange, baseY, scrollMinY, scrollBaseX;
    /**
     * layerScrollX is each layer's horizontal position in 1/128 pixel, wrapped by screenW << 7;
     * layerScreenY is the Y computed by drawLayers for the current frame.
     */
    private int[] layerScrollX, layerScreenY;
    private int layerSplit, layerGap;
    /**
     * Equals screenHeight - layerGap - layerRange; it is the Y that layer 0 reaches when the map
     * is scrolled fully down.
     */
    private int topOffset;
    /**
     * Tile images cut from the tile sheet and indexed by tile ID; ID 0 is never drawn.
     */
    private PixelImage[] tileImages;
    /**
     * backSprite holds the background layer frames, middleSprite the mid-ground objects,
     * frontSprite the falling particles created for battle maps.
     */
    private Sprite backSprite, middleSprite, frontSprite;
    /**
     * One row per particle: x and y in map pixels, frame sequence, mode (0 fixed column, 1 free),
     * base coordinate and fall speed.
     */
    private short[][] spriteData;
    /**
     * Height of the background area used by the layer maths; drawLayers spreads the difference
     * between it and the real screen height over the vertical scroll range as an extra pan.
     */
    private int screenHeight;
    /**
     * Visible map area in pixels; loadMap sets 240×320 for world maps and 240×227 for battles, and
     * the scroll limits subtract these.
     */
    public int viewportWidth, viewportHeight;

    // --- 核心地图数据 ---
    public byte[][] mapGrid; // 碰撞属性
    /**
     * Tile ID per cell from the tile layer; cells whose byte was negative hold 0 here because that
     * byte named a spawn point or a middle object.
     */
    private byte[][] tileIds = null; // 图块ID
    /**
     * Each entry is {frame, x, y} with x and y in map pixels (cell × 16).
     */
    private int[][] mapObjects; // 地图物件 {id, px, py}
    /**
     * mapRows << 11 is the world-unit bottom edge that moveBody's fall-out checks compare against.
     */
    public int mapWidth, mapRows; // 地图尺寸 (图块数)
    /**
     * Two pixels per cell, filled for every non-zero mapGrid cell by buildMaps and blanked by
     * drawMinimapDot when hitTile empties a cell; renderOverview copies it each frame.
     */
    public PixelImage mapBuffer; // 小地图 (碰撞格子)
    /**
     * Same size as mapBuffer; renderOverview repaints it fully on each call and drawOverview blits
     * it at overviewX/overviewY.
     */
    public PixelImage overviewImage; // 总览图
    /**
     * Top-left at which the overview is drawn, centred in frame 0 of the sprite passed to
     * buildMaps.
     */
    private int overviewX, overviewY;

    // 中景图中被替换的图片序号
    private byte[] frontImageSlots;

    // --- 非空格子标记 ---
    private byte[][] passableGrid;

    // --- 行动记录 (ByteArrayOutputStream + DataOutputStream) ---
    private ByteArrayOutputStream byteBuffer;
    /**
     * Wraps byteBuffer; resetPassable replaces both, so every call to it starts an empty recording
     * and bytes not yet copied by finishRecording are dropped.
     */
    private DataOutputStream outStream;
    /**
     * Snapshot of byteBuffer taken by finishRecording; drawPassageView reads it from
     * GameUtil.dataIndex in 3-byte records.
     */
    public byte[] savedBytes;

    /**
     * Translucent image with two pixels per non-empty cell, rebuilt after each world map load.
     */
    private PixelImage pathMap;
    /**
     * Id given to the last loadMap; compared with building stages to tell local transfers from
     * links to other nodes.
     */
    public static int currentMapId = 0;

    // --- 碰撞修正量 ---
    private int moveOffsetX, moveOffsetY;

    // --- 视口控制 ---
    private int lastPlayerX, lastPlayerY;
    /**
     * Index into EntityManager's buildings chosen by scrollView or selectObject; -1 means no
     * selection and makes drawTargetLabel draw nothing.
     */
    private byte selectedPlace;
    /**
     * One row per team holding frame numbers of mini_role.spk, filled by loadMap as team × 8 plus
     * 0, 2, 3, 4, 6 and 7; drawPassageView reads columns 0 to 2.
     */
    private byte[][] spriteFrames;
    /**
     * Top-left of the part of the minimap image shown in the panel, in minimap pixels (4 per
     * cell).
     */
    private int viewScrollX, viewScrollY;
    /**
     * Cursor position on the minimap image in pixels, kept between 0 and the image size by
     * scrollView.
     */
    public int viewX, viewY;
    /**
     * Small role sprite loaded for battle maps; drawPassageView and renderOverview draw units and
     * shots with it.
     */
    Sprite roleSprite;

    /**
     * Sets the state of a map not yet loaded; loadMap must run before any method that reads
     * mapGrid, tileIds or the layer arrays.
     */
    public GameMap() {
        mapGrid = null;
        tileImages = null;
        mapBuffer = null;
        overviewImage = null;
        backSprite = null;
        screenHeight = 340;
        viewportWidth = 240;
        viewportHeight = 320;
        // Which image of the middle sprite loadMapImages replaces, indexed by front image: front 1
        // replaces image 54, front 3 image 82.
        frontImageSlots = new byte[] { 0, 54, 0, 82, 53 };
        lastBackId = -1;
        lastFrontId = -1;
        passableGrid = null;
        byteBuffer = null;
        outStream = null;
        savedBytes = null;
        pathMap = null;
        moveOffsetX = moveOffsetY = 0;
        lastPlayerX = lastPlayerY = 0;
        selectedPlace = -1;
        viewScrollX = viewScrollY = 0;
        viewX = viewY = 0;
    }

    // =========================================================
    // 1. 运动与碰撞
    // =========================================================

    /**
     * 移动 Shell (碰撞扫描范围为空, 只处理修正量)
     */
    public final void moveActor(Shell shell, int dx, int dy) {
        // Loops so that, when both axes are blocked and the vertical part is resolved first, the
        // horizontal remainder is checked again on its own with dy set to 0. The bounds are
        // fetched again on each pass because the previous pass moved posX or posY.
        while (true) {
            shell.getBounds(GameUtil.scratchBox);
            byte horizResult, vertResult;
            // Each axis is scanned only in its direction of travel; a zero component skips that
            // scan and zeroes its correction so the ratio test below sees 0 for it.
            if (dx > 0) {
                if (dy > 0) {
                    horizResult = scanBlockedRight(GameUtil.scratchBox, dx, dy, 0, 0, 0, 0, GameUtil.rightBlockTile);
                    vertResult = scanBlockedBelow(GameUtil.scratchBox, dy, 0, 0, 0, 0);
                } else if (dy < 0) {
                    horizResult = scanBlockedRight(GameUtil.scratchBox, dx, dy, 0, 0, 0, 0, GameUtil.rightBlockTile);
                    vertResult = scanBlockedAbove(GameUtil.scratchBox, dy, 0, 0, 0);
                } else {
                    horizResult = scanBlockedRight(GameUtil.scratchBox, dx, dy, 0, 0, 0, 0, GameUtil.rightBlockTile);
                    vertResult = 0;
                    moveOffsetY = 0;
                }
            } else if (dx < 0) {
                if (dy > 0) {
                    horizResult = scanBlockedLeft(GameUtil.scratchBox, dx, dy, 0, 0, 0, GameUtil.leftBlockTile);
                    vertResult = scanBlockedBelow(GameUtil.scratchBox, dy, 0, 0, 0, 0);
                } else if (dy < 0) {
                    horizResult = scanBlockedLeft(GameUtil.scratchBox, dx, dy, 0, 0, 0, GameUtil.leftBlockTile);
                    vertResult = scanBlockedAbove(GameUtil.scratchBox, dy, 0, 0, 0);
                } else {
                    horizResult = scanBlockedLeft(GameUtil.scratchBox, dx, dy, 0, 0, 0, GameUtil.leftBlockTile);
                    vertResult = 0;
                    moveOffsetY = 0;
                }
            } else if (dy > 0) {
                vertResult = scanBlockedBelow(GameUtil.scratchBox, dy, 0, 0, 0, 0);
                horizResult = 0;
                moveOffsetX = 0;
            } else if (dy < 0) {
                vertResult = scanBlockedAbove(GameUtil.scratchBox, dy, 0, 0, 0);
                horizResult = 0;
                moveOffsetX = 0;
            } else {
                horizResult = 0;
                vertResult = 0;
                moveOffsetX = 0;
                moveOffsetY = 0;
            }

            // Result table: neither axis blocked leaves the move as it is, only vertical blocked
            // undoes dy and moves by the correction, only horizontal blocked does the same on x,
            // and both blocked splits the move by axis.
            switch (horizResult) {
                case 0:
                    switch (vertResult) {
                        case 0:
                            return;
                        case 1:
                            // Undoes the step and then moves by the clearance the scan found; with
                            // dy 800 and moveOffsetY 352 the net move is 352 downward.
                            shell.posY -= dy;
                            if (dy < 0)
                                shell.posY -= moveOffsetY;
                            else
                                shell.posY += moveOffsetY;
                            shell.velY = 0;
                            // A ceiling hit (dy < 0) keeps the state; landing sets state 0 in view
                            // mode 0, state 3 in view mode 1, and in state 8 only clears falling.
                            if (dy < 0)
                                return;
                            switch (GameUtil.viewMode) {
                                case 0:
                                    shell.setState((byte) 0);
                                    return;
                                case 1:
                                    if (shell.state != 8) {
                                        shell.setState((byte) 3);
                                        return;
                                    }
                                    shell.falling = false;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                case 1:
                    switch (vertResult) {
                        case 0:
                            shell.posX -= dx;
                            if (dx < 0)
                                shell.posX -= moveOffsetX;
                            else
                                shell.posX += moveOffsetX;
                            return;
                        case 1:
                            // Compares moveOffsetX/|dx| with moveOffsetY/|dy| without dividing:
                            // with moveOffsetX 100, moveOffsetY 300, dx 400 and dy 200, 100×200 =
                            // 20000 is below 300×400 = 120000, so the horizontal part is resolved
                            // first with dy taken away, and dy is then moved alone.
                            if (moveOffsetX * GameUtil.abs(dy) < moveOffsetY * GameUtil.abs(dx)) {
                                shell.posY -= dy;
                                moveBody(shell, dx, 0);
                                shell.posY += dy;
                                moveActor(shell, 0, dy);
                                return;
                            } else {
                                // Otherwise the vertical part goes first with dx taken away; dx is
                                // restored and the loop runs again with dy = 0 to handle what is
                                // left horizontally.
                                shell.posX -= dx;
                                moveBody(shell, 0, dy);
                                shell.posX += dx;
                                // 剩余的水平位移再走一轮
                                dy = 0;
                                continue;
                            }
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * 移动物体 (核心方法)
     * 包含: 水平/垂直碰撞修正, 斜坡处理, 落地检测, 攀爬
     */
    public final void moveBody(SceneActor actor, int dx, int dy) {
        // Returns at once when visible is true; no collision, landing or climb work is done for
        // such actors.
        if (actor.visible == true)
            return;
        // 掉出地图底部
        if (actor.posY >= mapRows << 4 << 7) {
            if (actor.state != 8 && actor.posY >= (mapRows << 11) + 5120) {
                actor.velY = 0;
                actor.setState((byte) 8);
            }
            return;
        }
        // A state-8 actor already within the last pixel row of the map, ((mapRows << 4) - 1) << 7,
        // is left untouched.
        if (actor.state == 8 && actor.posY >= (mapRows << 4) - 1 << 7) {
            return;
        }

        // 碰撞盒覆盖的格子范围
        actor.getHitBox(GameUtil.scratchBox);
        // Cells covered by the hit box after the move: a box at x 4096 with width 3000 spans
        // columns 4096>>11 = 2 to 7096>>11 = 3, so boxCols is 2.
        int boxLeft = GameUtil.scratchBox[0] >> 11;
        int boxTop = GameUtil.scratchBox[1] >> 11;
        int boxCols = (GameUtil.scratchBox[0] + GameUtil.scratchBox[2] >> 11) - boxLeft + 1;
        int boxRows = (GameUtil.scratchBox[1] + GameUtil.scratchBox[3] >> 11) - boxTop + 1;
        // Used by the climb search as the number of open rows the body needs.
        int boxHeightTiles = (GameUtil.scratchBox[3] >> 11) + 1; // 碰撞盒高度 (格)

        byte horizResult, vertResult;

        // Same dispatch as moveActor, but with the real cell ranges, so the scans inspect the
        // box's edge cells and fill rightBlockTile or leftBlockTile with the blocking cell.
        if (dx > 0) {
            if (dy > 0) {
                horizResult = scanBlockedRight(GameUtil.scratchBox, dx, dy, boxLeft, boxTop, boxCols, boxRows,
                        GameUtil.rightBlockTile);
                vertResult = scanBlockedBelow(GameUtil.scratchBox, dy, boxLeft, boxTop, boxCols, boxRows);
            } else if (dy < 0) {
                horizResult = scanBlockedRight(GameUtil.scratchBox, dx, dy, boxLeft, boxTop, boxCols, boxRows,
                        GameUtil.rightBlockTile);
                vertResult = scanBlockedAbove(GameUtil.scratchBox, dy, boxLeft, boxTop, boxCols);
            } else {
                horizResult = scanBlockedRight(GameUtil.scratchBox, dx, dy, boxLeft, boxTop, boxCols, boxRows,
                        GameUtil.rightBlockTile);
                vertResult = 0;
                moveOffsetY = 0;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                horizResult = scanBlockedLeft(GameUtil.scratchBox, dx, dy, boxLeft, boxTop, boxRows, GameUtil.leftBlockTile);
                vertResult = scanBlockedBelow(GameUtil.scratchBox, dy, boxLeft, boxTop, boxCols, boxRows);
            } else if (dy < 0) {
                horizResult = scanBlockedLeft(GameUtil.scratchBox, dx, dy, boxLeft, boxTop, boxRows, GameUtil.leftBlockTile);
                vertResult = scanBlockedAbove(GameUtil.scratchBox, dy, boxLeft, boxTop, boxCols);
            } else {
                horizResult = scanBlockedLeft(GameUtil.scratchBox, dx, dy, boxLeft, boxTop, boxRows, GameUtil.leftBlockTile);
                vertResult = 0;
                moveOffsetY = 0;
            }
        } else if (dy > 0) {
            vertResult = scanBlockedBelow(GameUtil.scratchBox, dy, boxLeft, boxTop, boxCols, boxRows);
            horizResult = 0;
            moveOffsetX = 0;
        } else if (dy < 0) {
            vertResult = scanBlockedAbove(GameUtil.scratchBox, dy, boxLeft, boxTop, boxCols);
            horizResult = 0;
            moveOffsetX = 0;
        } else {
            horizResult = 0;
            vertResult = 0;
            moveOffsetX = 0;
            moveOffsetY = 0;
        }

        // 碰撞修正
        switch (horizResult) {
            case 0:
                switch (vertResult) {
                    case 1:
                        // Ceiling example: top row 5 has its bottom edge at 12288; from a previous
                        // top of 12500 with dy -400 the scan gives moveOffsetY 212, and posY
                        // changes by +400 then -212, leaving the top exactly at 12288.
                        actor.posY -= dy;
                        if (dy < 0)
                            actor.posY -= moveOffsetY;
                        else
                            actor.posY += moveOffsetY;
                        actor.velY = 0;
                        if (dy >= 0) {
                            switch (GameUtil.viewMode) {
                                case 0:
                                    actor.setState((byte) 0);
                                    break;
                                case 1:
                                    if (actor.state != 8) {
                                        actor.setState((byte) 3);
                                        break;
                                    }
                                    actor.falling = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (vertResult) {
                    case 0: {
                        // 水平受阻: 若前方是斜坡台阶则上移一格, 否则退回
                        boolean canMove = true;
                        if (actor.velX > 0) {
                            int gridRowA = GameUtil.rightBlockTile[0];
                            int gridColA = GameUtil.rightBlockTile[1];
                            if (mapGrid[gridRowA - 1][gridColA] == 3 && mapGrid[gridRowA][gridColA - 1] == 3) {
                                actor.posY -= 2048;
                                canMove = false;
                                if (actor.state == 2) {
                                    if (GameUtil.viewMode == 0) {
                                        actor.setState((byte) 0);
                                    } else {
                                        actor.setState((byte) 3);
                                    }
                                }
                            }
                        } else if (actor.velX < 0) {
                            int gridRowB = GameUtil.leftBlockTile[0];
                            int gridColB = GameUtil.leftBlockTile[1];
                            if (mapGrid[gridRowB - 1][gridColB] == 4 && mapGrid[gridRowB][gridColB + 1] == 4) {
                                actor.posY -= 2048;
                                canMove = false;
                                if (actor.state == 2) {
                                    if (GameUtil.viewMode == 0) {
                                        actor.setState((byte) 0);
                                    } else {
                                        actor.setState((byte) 3);
                                    }
                                }
                            }
                        }
                        if (canMove) {
                            // Push-back example: previous right edge 9900, blocking column 5 (left
                            // edge 10240) and dx 500 give moveOffsetX = 10240 - 128 - 9900 = 212,
                            // so the right edge ends at 10112, one pixel left of the column.
                            actor.posX -= dx; // 扣减水平方向位移
                            if (dx < 0)
                                actor.posX -= moveOffsetX;
                            else
                                actor.posX += moveOffsetX;
                            break;
                        }
                        horizResult = 0;
                        break;
                    }
                    case 1:
                        // 水平和垂直同时受阻: 按修正比例决定先后
                        if (moveOffsetX * GameUtil.abs(dy) < moveOffsetY * GameUtil.abs(dx)) {
                            actor.posY -= dy;
                            moveBody(actor, dx, 0);
                            actor.posY += dy;
                            moveBody(actor, 0, dy);
                            break;
                        }
                        if (moveOffsetX * GameUtil.abs(dy) >= moveOffsetY * GameUtil.abs(dx)) {
                            actor.posX -= dx;
                            moveBody(actor, 0, dy);
                            actor.posX += dx;
                            moveBody(actor, dx, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // 落地检测: 扫描碰撞盒底行及下一行
        int hitRow = 0;
        int hitCol = 0;
        int landState = 0; // 0=悬空, 1=站在平地, 2=在斜坡内, 3=斜坡在脚下
        actor.getHitBox(GameUtil.collisionBox);
        int bottomRow;
        // When the box bottom sits in the last map row this whole pass is skipped and neither
        // state nor position is changed.
        if ((bottomRow = GameUtil.collisionBox[1] + GameUtil.collisionBox[3] >> 11) != mapRows - 1) {
            int leftCol = GameUtil.collisionBox[0] >> 11;
            int colCount = (GameUtil.collisionBox[0] + GameUtil.collisionBox[2] >> 11)
                    - (GameUtil.collisionBox[0] >> 11) + 1;
            // landState priority: 2 (slope in the bottom row) is never replaced by 1 or 3, and 3
            // (slope just below) is taken only while nothing has been found yet; a column outside
            // the map resets landState to 0.
            for (int c = 0; c < colCount; c++) {
                int col = leftCol + c;
                if (bottomRow >= 0 && bottomRow < mapRows - 1 && col >= 0 && col < mapWidth) {
                    // An open or type-1 cell in the bottom row looks one row down: cells of type
                    // 1, 2 or 5 to 9 there mean standing, a slope there is remembered as ground to
                    // step onto.
                    switch (mapGrid[bottomRow][col]) {
                        case 0:
                        case 1:
                            if (bottomRow + 1 < mapRows) {
                                switch (mapGrid[bottomRow + 1][col]) {
                                    case 1:
                                    case 2:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        if (landState != 2) {
                                            landState = 1;
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                        if (landState == 0) {
                                            landState = 3;
                                            hitRow = bottomRow + 1;
                                            hitCol = col;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            landState = 0;
                            break;
                        case 3:
                        case 4: {
                            if (landState != 2) {
                                landState = 2;
                                hitRow = bottomRow;
                                hitCol = col;
                                break;
                            }
                            // 取与碰撞盒重叠最多的斜坡格
                            int prevOverlap = GameUtil.overlapLength(hitCol << 11, hitCol + 1 << 11,
                                    GameUtil.collisionBox[0], GameUtil.collisionBox[0] + GameUtil.collisionBox[2]);
                            int overlap = GameUtil.overlapLength(col << 11, col + 1 << 11,
                                    GameUtil.collisionBox[0], GameUtil.collisionBox[0] + GameUtil.collisionBox[2]);
                            if (overlap > prevOverlap) {
                                hitRow = bottomRow;
                                hitCol = col;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    landState = 0;
                }
            }
            // Nothing underfoot gives state 2, the state this method uses for an unsupported
            // actor, except that a state-8 actor only gets falling set.
            switch (landState) {
                case 0:
                    if (actor.state != 8) {
                        actor.setState((byte) 2);
                        break;
                    }
                    actor.falling = true;
                    break;
                case 1:
                    // Flat ground: posY is snapped to one pixel above the top of the row below the
                    // box, except in state 2, so a rising or falling actor is not pulled down.
                    if (actor.state != 2) {
                        actor.posY = ((GameUtil.collisionBox[1] + GameUtil.collisionBox[3] >> 11) + 1 << 11) - 128;
                    }
                    break;
                case 2:
                    switch (mapGrid[hitRow][hitCol]) {
                        case 3: {
                            // Type 3 rises toward the right: clippedRight is how far the box's
                            // right edge reaches into the cell and serves as the surface height
                            // there, and remainTop is the gap from the box bottom to one pixel
                            // above the cell's bottom edge; both are capped at one cell.
                            int clippedRight = GameUtil.collisionBox[0] + GameUtil.collisionBox[2] - (hitCol << 11);
                            int remainTop = (hitRow + 1 << 11)
                                    - (GameUtil.collisionBox[1] + GameUtil.collisionBox[3]) - 128;
                            if (clippedRight > 2048)
                                clippedRight = 2048;
                            if (remainTop > 2048)
                                remainTop = 2048;
                            // Foot below the surface: lift by the difference. With hitCol 5 and a
                            // right edge at 11264, clippedRight is 1024; with hitRow 8 and a box
                            // bottom at 18000, remainTop is 18432 - 18000 - 128 = 304; 304 < 1152,
                            // so posY drops by 848 and the bottom ends at 17152. A full-cell clip
                            // lifts without the extra 128.
                            if (remainTop < clippedRight + 128) {
                                if (clippedRight >= 2048)
                                    actor.posY -= clippedRight - remainTop;
                                else
                                    actor.posY -= clippedRight + 128 - remainTop;
                                if (actor.state == 2) {
                                    switch (GameUtil.viewMode) {
                                        case 0:
                                            actor.setState((byte) 0);
                                            break;
                                        case 1:
                                            actor.setState((byte) 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Foot above the surface and not in state 2: moved down by the same
                            // difference so walkers follow the slope downhill.
                            if (actor.state != 2)
                                actor.posY = actor.posY + remainTop - (clippedRight + 128);
                            break;
                        }
                        case 4: {
                            // Type 4 mirrors type 3: the surface rises toward the left, and its
                            // height is the distance from the box's left edge to the cell's right
                            // edge.
                            int clippedLeft = (hitCol + 1 << 11) - GameUtil.collisionBox[0];
                            int remainTop = (hitRow + 1 << 11)
                                    - (GameUtil.collisionBox[1] + GameUtil.collisionBox[3]) - 128;
                            if (clippedLeft > 2048)
                                clippedLeft = 2048;
                            if (remainTop > 2048)
                                remainTop = 2048;
                            if (remainTop < clippedLeft) {
                                actor.posY -= clippedLeft - remainTop;
                                if (actor.state == 2) {
                                    switch (GameUtil.viewMode) {
                                        case 0:
                                            actor.setState((byte) 0);
                                            break;
                                        case 1:
                                            actor.setState((byte) 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            if (actor.state != 2)
                                actor.posY = actor.posY + remainTop - clippedLeft;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (mapGrid[hitRow][hitCol]) {
                        case 3:
                            // Slope in the row below a type-3 cell: posY is placed on its surface
                            // at the height the box's right edge reaches plus one pixel. Example:
                            // hitRow 9, hitCol 4, right edge 9192 gives clipLeft 9192 - 8192 + 128
                            // = 1128 and posY 20480 - 1128 - 128 = 19224. A right edge on the
                            // cell's last pixel puts posY one pixel above the row.
                            if (GameUtil.collisionBox[0] + GameUtil.collisionBox[2] == (hitCol + 1 << 11) - 128) {
                                if (actor.state != 2)
                                    actor.posY = (hitRow << 11) - 128;
                                break;
                            }
                            if (actor.state != 2) {
                                int clipLeft = GameUtil.collisionBox[0] + GameUtil.collisionBox[2]
                                        - (hitCol << 11) + 128;
                                if (clipLeft > 2048)
                                    clipLeft = 2048;
                                actor.posY = (hitRow + 1 << 11) - clipLeft - 128;
                            }
                            break;
                        case 4:
                            // Mirror for type 4, measured from the box's left edge to the cell's
                            // right edge.
                            if (GameUtil.collisionBox[0] == hitCol << 11) {
                                if (actor.state != 2)
                                    actor.posY = (hitRow << 11) - 128;
                                break;
                            }
                            if (actor.state != 2) {
                                int clipRight = (hitCol + 1 << 11) - GameUtil.collisionBox[0];
                                if (clipRight > 2048)
                                    clipRight = 2048;
                                actor.posY = (hitRow + 1 << 11) - clipRight - 128;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // 攀爬检测
        int climbGrid = 0;
        // Climbing is tried only in view mode 1, after a horizontal block, in state 4; the actor
        // is cast to BattleUnit for climbHeight and hold, so only BattleUnit instances may arrive
        // here in that state.
        boolean tryClimb = GameUtil.viewMode == 1 && horizResult == 1 && actor.state == 4;
        if (tryClimb) {
            actor.getHitBox(GameUtil.scratchBox);
            // The search starts on the box's bottom row in the column just past the box on the
            // facing side (direction 0 left, 1 right).
            int climbRow = GameUtil.scratchBox[1] + GameUtil.scratchBox[3] >> 11;
            int climbCol = 0;
            switch (actor.getDirection()) {
                case 0:
                    climbCol = (GameUtil.scratchBox[0] >> 11) - 1;
                    break;
                case 1:
                    climbCol = (GameUtil.scratchBox[0] + GameUtil.scratchBox[2] >> 11) + 1;
                    break;
                default:
                    break;
            }

            boolean canClimb = false;
            // 在面前的墙上向上搜索可容纳身体的空间
            int searchDepth = ((BattleUnit) actor).climbHeight + boxHeightTiles;
            for (int i = 0; i < searchDepth; i++) {
                // Running past the top or left edge of the map ends the search with no climb.
                if (climbRow - i < 0 || climbCol < 0) {
                    canClimb = false;
                    break;
                }

                switch (GameUtil.gameMap.mapGrid[climbRow - i][climbCol]) {
                    case 0:
                        climbGrid++;
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        climbGrid = 0;
                        break;
                    case 3:
                        if (actor.getDirection() == 1) {
                            climbGrid = 1;
                            break;
                        }
                        climbGrid = 0;
                        break;
                    case 4:
                        if (actor.getDirection() == 0) {
                            climbGrid = 1;
                            break;
                        }
                        climbGrid = 0;
                        break;
                    default:
                        break;
                }

                // Enough open rows for the body: the rise is i - boxHeightTiles + 1 and must not
                // exceed climbHeight. With boxHeightTiles 2 and climbHeight 3, solid at i = 0 and
                // open at i = 1 and 2 reach a count of 2 at i = 2, a rise of 1. climbCol is moved
                // back to the box's own edge column at this point.
                if (climbGrid == boxHeightTiles) {
                    switch (actor.getDirection()) {
                        case 0:
                            climbCol = GameUtil.scratchBox[0] >> 11;
                            break;
                        case 1:
                            climbCol = GameUtil.scratchBox[0] + GameUtil.scratchBox[2] >> 11;
                            break;
                        default:
                            break;
                    }
                    if (i - boxHeightTiles + 1 <= ((BattleUnit) actor).climbHeight) {
                        climbGrid = i - boxHeightTiles + 1;
                        canClimb = true;
                        break;
                    }
                }
            }

            // 检查头顶上方是否全空
            if (climbGrid > 0 && canClimb) {
                int colSpan = (GameUtil.scratchBox[0] + GameUtil.scratchBox[2] >> 11)
                        - (GameUtil.scratchBox[0] >> 11) + 1;
                int rowSpan = climbGrid + boxHeightTiles;
                int colStart = GameUtil.scratchBox[0] >> 11;
                for (int c = 0; c < colSpan; c++) {
                    for (int r = 1; r < rowSpan; r++) {
                        if (GameUtil.gameMap.mapGrid[climbRow - r][colStart + c] != 0) {
                            canClimb = false;
                            break;
                        }
                    }
                    if (!canClimb)
                        break;
                }
            }

            // Starts the climb: state 2, an upward speed taken from GameUtil.offsetTable at the
            // rise, hold set, and a horizontal speed of speedStep toward the wall.
            if (climbGrid > 0 && canClimb) {
                actor.setState((byte) 2);
                actor.velY = GameUtil.offsetTable[climbGrid];
                ((BattleUnit) actor).hold = true;
                switch (actor.getDirection()) {
                    case 0:
                        actor.velX = -GameUtil.speedStep;
                        return;
                    case 1:
                        actor.velX = GameUtil.speedStep;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // =========================================================
    // 2. 地图格子破坏
    // =========================================================

    /**
     * 击中地图格子, 按中景类型修改格子与图块
     */
    public final void hitTile(int row, int col) {
        // Cell changes depend on the tile set in frontImageIndex. A type-5 cell breaks: event 0 is
        // recorded, the cell and its tile are cleared and its minimap dot blanked. Types 6 and 7
        // lose one level per hit by decrementing mapGrid, so under set 1 a type-7 cell takes three
        // hits: 7, 6, 5, then 0. Set 2 and other cell types change nothing; row and col must lie
        // inside the map.
        switch (frontImageIndex) {
            case 1:
                switch (mapGrid[row][col]) {
                    case 5:
                        // col << 11 and row << 11 are the cell's world position, which recordEvent
                        // stores as half-cell coordinates col × 2 and row × 2.
                        recordEvent((byte) 0, col << 11, row << 11, (byte) 0);
                        tileIds[row][col] = 0;
                        mapGrid[row][col] = 0;
                        drawMinimapDot(col, row);
                        break;
                    case 6:
                        // The tile ID moves on by one per hit, with 69 wrapping back to 50.
                        if (tileIds[row][col] == 69)
                            tileIds[row][col] = 50;
                        else
                            tileIds[row][col]++;
                        mapGrid[row][col]--;
                        break;
                    case 7:
                        // Tile IDs 43 to 46 all become 47; any other ID keeps its tile.
                        switch (tileIds[row][col]) {
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                                tileIds[row][col] = 47;
                                break;
                        }
                        mapGrid[row][col]--;
                        break;
                }
                break;
            case 2:
                break;
            case 3:
                switch (mapGrid[row][col]) {
                    case 5:
                        recordEvent((byte) 0, col << 11, row << 11, (byte) 0);
                        tileIds[row][col] = 0;
                        mapGrid[row][col] = 0;
                        drawMinimapDot(col, row);
                        break;
                    case 6:
                        if (tileIds[row][col] == 18 || tileIds[row][col] == 19)
                            tileIds[row][col] = 28;
                        else
                            tileIds[row][col] = 49;
                        mapGrid[row][col]--;
                        break;
                }
                break;
            case 4:
                switch (mapGrid[row][col]) {
                    case 5:
                        recordEvent((byte) 0, col << 11, row << 11, (byte) 0);
                        tileIds[row][col] = 0;
                        mapGrid[row][col] = 0;
                        drawMinimapDot(col, row);
                        break;
                    case 6:
                        if (tileIds[row][col] == 8 || tileIds[row][col] == 9)
                            tileIds[row][col] = 18;
                        else
                            tileIds[row][col] = 57;
                        mapGrid[row][col]--;
                        break;
                }
                break;
        }
    }

    /** 小地图上清除一个格子 */
    private void drawMinimapDot(int col, int row) {
        // mapBuffer has two pixels per cell, so cell (col, row) is the 2×2 block at (col × 2, row
        // × 2).
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(col << 1, row << 1, 2, 2);
    }

    // =========================================================
    // 3. 渲染
    // =========================================================

    /**
     * 渲染前景飘落粒子, 出界的粒子重新随机位置
     */
    public final void drawSprites(Graphics g) {
        // Half of windPower is added to every particle's x each frame and each particle's own
        // speed to its y; the camera offsets turn map pixels into screen pixels.
        int wind = GameUtil.windPower >> 1;
        short maxX = (short) (mapWidth << 4);
        short maxY = (short) (mapRows << 4);
        int cameraX = GameUtil.scrollX;
        int cameraY = GameUtil.scrollY;
        int screenRight = viewportWidth + 8;
        int screenBottom = viewportHeight + 8;

        for (int idx = 0; idx < spriteData.length; idx++) {
            short[] rain = spriteData[idx];
            rain[0] += wind;
            rain[1] += rain[5];

            int sx = spriteData[idx][0] - cameraX;
            int sy = spriteData[idx][1] - cameraY;
            // The 8-pixel margin lets particles that are only partly on screen still be drawn.
            if (sx > -8 && sy > -8 && sx < screenRight && sy < screenBottom) {
                frontSprite.drawSequence(g, sx, sy, spriteData[idx][2], 0);
            }

            // Particles below the map, left of 0 or right of the map width respawn with a new
            // sequence and a speed of 4 to 6, faster than the 3 to 4 given at creation.
            if (rain[1] > maxY || rain[0] < 0 || rain[0] > maxX) {
                rain[2] = (short) GameUtil.randomBetween(0, frontSprite.sequenceCount - 1);
                rain[5] = (short) GameUtil.randomBetween(4, 6);

                switch (rain[3]) {
                    case 0: // 固定列: 回到所在列顶部
                        // A fixed-column particle returns near its base: base 80 gives x between
                        // 68 and 92 and y between -15 and 0.
                        rain[0] = (short) GameUtil.randomBetween(rain[4] - 12, rain[4] + 12);
                        rain[1] = (short) GameUtil.randomBetween(-15, 0);
                        break;
                    case 1: // 随机位置: 无风时从顶部, 有风时从上风侧进入
                        // A free particle enters at the top at a random x when calm; in wind it
                        // enters from the upwind edge (x 0 for positive wind, the map width for
                        // negative) at a y within 24 of its row base.
                        if (wind == 0) {
                            rain[0] = (short) GameUtil.randomBetween(0, maxX);
                            rain[1] = 0;
                        } else {
                            rain[1] = (short) GameUtil.randomBetween(rain[4] - 24, rain[4] + 24);
                            if (wind > 0) {
                                rain[0] = 0;
                            } else {
                                rain[0] = maxX;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 渲染地图层
     * 包含: 背景视差滚动, 中景物件, 图块
     */
    public final void drawLayers(Graphics g, int tileScrollX, int tileScrollY, int screenW, int screenH) {
        // Layer 0's Y moves linearly from baseY at scrollY 0 to topOffset at maxScrollY, which
        // must not be 0. With baseY 100, topOffset 140 and so scrollMinY -40, half scroll gives
        // -40 + 20 + 140 = 120.
        int yPos = scrollMinY - GameUtil.scrollY * scrollMinY / GameUtil.maxScrollY + topOffset;
        int yEnd = screenHeight - yPos - layerGap;
        layerScreenY[0] = yPos;

        // 远景层
        for (int i = 1; i < layerSplit; i++) {
            // Far layers keep their authored spacing when yPos equals baseY and scale with yPos
            // otherwise: offset 30 at yPos 120 and baseY 100 becomes 36.
            layerScreenY[i] = yPos + layerOffsets[i] * yPos / baseY;
        }

        // 近景层
        for (int i = layerSplit; i < layerScreenY.length; i++) {
            // Near layers scale by yEnd/layerRange, the room left below the far group; at
            // maxScrollY yPos is topOffset, yEnd equals layerRange and the authored spacing is
            // used.
            layerScreenY[i] = yPos + layerGap + layerOffsets[i] * yEnd / layerRange;
        }

        // Each layer's own auto-scroll comes from layerSpeeds and its parallax multiplier from
        // layerSpeedFactors, both indexed by layer.
        short[] speeds = layerSpeeds[backImageIndex];
        byte[] factors = layerSpeedFactors[backImageIndex];
        // With the camera still, positions only decrease by the layer speed, so one wrap upward is
        // enough.
        if (GameUtil.prevScrollX == GameUtil.scrollX) {
            // 相机未水平移动: 只按自身速度滚动
            for (int i = 0; i < layerScrollX.length; i++) {
                layerScrollX[i] -= speeds[i];
                if (layerScrollX[i] < 0)
                    layerScrollX[i] += screenW << 7;
            }
        } else {
            // 相机水平移动: 自身速度 + 相机位移 * 视差系数
            int mapOffsetX = GameUtil.scrollX - GameUtil.prevScrollX << 4;
            int reflowSpace = screenW << 7;

            for (int i = 0; i < layerScrollX.length; i++) {
                layerScrollX[i] -= speeds[i] + mapOffsetX * factors[i];
                while (layerScrollX[i] < 0)
                    layerScrollX[i] += reflowSpace;
                while (layerScrollX[i] >= reflowSpace)
                    layerScrollX[i] -= reflowSpace;
            }
        }

        PixelImage[] bgImages = backSprite.frameImages;
        // Extra pan: with screenHeight 340 and a 320-pixel screen, up to 20 pixels spread over the
        // scroll range, 10 at half scroll.
        int panOffset = (screenHeight - screenH) * GameUtil.scrollY / GameUtil.maxScrollY;

        // Each layer is drawn twice, the second copy one screen width further left, so the wrap
        // seam is always covered; 20 and 36 equal TOP|LEFT and BOTTOM|LEFT in MIDP Graphics, so
        // near layers hang from their bottom edge.
        for (int i = 0; i < layerSplit; i++) {
            bgImages[i].draw(g, layerScrollX[i] >> 7, layerScreenY[i] - panOffset, 20);
            bgImages[i].draw(g, (layerScrollX[i] >> 7) - screenW, layerScreenY[i] - panOffset, 20);
        }
        for (int i = layerSplit; i < layerScreenY.length; i++) {
            bgImages[i].draw(g, layerScrollX[i] >> 7, layerScreenY[i] - panOffset, 36);
            bgImages[i].draw(g, (layerScrollX[i] >> 7) - screenW, layerScreenY[i] - panOffset, 36);
        }

        // Stored after the background so the next frame's parallax step is measured from this
        // draw; adjustCamera also compares against these values.
        GameUtil.prevScrollX = GameUtil.scrollX;
        GameUtil.prevScrollY = GameUtil.scrollY;
        // 中景物件
        for (int i = 0; i < mapObjects.length; i++) {
            int[] obj = mapObjects[i];
            if (middleSprite != null)
                middleSprite.getFrameRect(obj[0], 0, GameUtil.scratchBox);
            GameUtil.scratchBox[0] += obj[1];
            GameUtil.scratchBox[1] += obj[2];
            if (GameUtil.intersectsRect(GameUtil.scratchBox, tileScrollX, tileScrollY, screenW, screenH)
                    && middleSprite != null)
                middleSprite.drawFrameRects(g, obj[1] - tileScrollX, obj[2] - tileScrollY, obj[0], 0);
        }
        // 图块
        int startCol = tileScrollX >> 4;
        int startRow = tileScrollY >> 4;
        int endCol = tileScrollX + screenW >> 4;
        int endRow = tileScrollY + screenH >> 4;
        int startPx = (startCol << 4) - tileScrollX;
        int startPy = (startRow << 4) - tileScrollY;
        int drawPx = startPx;
        int drawPy = startPy;

        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                byte tileId = tileIds[row][col];
                if (tileId != 0)
                    tileImages[tileId].draw(g, drawPx, drawPy, 20);
                drawPx += 16;
            }
            drawPx = startPx;
            drawPy += 16;
        }

    }

    /**
     * 渲染所选地点的名称
     */
    public final void drawTargetLabel(Graphics g, int tipX, int tipY) {
        // Transfer points (direction 2) show their destination node, or a local transfer text when
        // their stage is the current map; other buildings show their label, in black with anchor
        // 20.
        if (selectedPlace >= 0) {
            g.setColor(0);
            Building obj = EntityManager.getInstance().buildings[selectedPlace];
            if (obj.direction == 2) {
                if (currentMapId != obj.getStage()) {
                    g.drawString("通往" + GameUtil.nodeNames[obj.getStage()], tipX, tipY, 20);
                } else {
                    g.drawString("本地传送", tipX, tipY, 20);
                }
            } else {
                g.drawString(obj.label, tipX, tipY, 20);
            }
        }
    }

    /**
     * 渲染总览图
     */
    public final void drawOverview(Graphics g) {
        // Needs buildMaps to have created overviewImage and set overviewX/overviewY.
        overviewImage.draw(g, overviewX, overviewY, 20);
    }

    /**
     * 按行动记录回放一段到缩略图上 (每条 3 字节, 三个 -1 为段尾)
     */
    public final void drawPassageView(Graphics g) {
        // Centres the thumbnail, which has four pixels per cell, in the viewport: a 240-pixel
        // viewport and 30 columns give baseX 120 - 60 = 60.
        int baseX = (viewportWidth >> 1) - (mapWidth << 1);
        int baseY = (viewportHeight >> 1) - (mapRows << 1);
        // g2 paints into the thumbnail itself, so broken cells stay burnt into it; since the
        // thumbnail is drawn before the records are read, a cell marked in this call shows from
        // the next call on.
        Graphics g2 = GameCanvas.getInstance().mapThumb.getGraphics();
        g2.setColor(0);
        GameCanvas.getInstance().mapThumb.draw(g, baseX, baseY, 20);

        // Replays one segment per call: records are drawn until the three -1 end bytes, which are
        // skipped so the next call starts on the following segment; running out of data also ends
        // the call.
        while (true) {
            if (GameUtil.dataIndex >= GameUtil.gameMap.savedBytes.length)
                break;

            // Coordinates are half-cell units, so × 2 gives thumbnail pixels at four per cell.
            byte y = GameUtil.gameMap.savedBytes[GameUtil.dataIndex];
            byte x = GameUtil.gameMap.savedBytes[GameUtil.dataIndex + 1];
            // 高 4 位: 事件类型; 低 4 位: 方向/阵营
            int flag = GameUtil.gameMap.savedBytes[GameUtil.dataIndex + 2] >> 4;
            int type = GameUtil.gameMap.savedBytes[GameUtil.dataIndex + 2] & 0xF;

            switch (flag) {
                case 0: // 格子被破坏
                    g2.fillRect(x << 1, y << 1, 4, 4);
                    break;
                case 1:
                    roleSprite.drawFrameRects(g, (x << 1) + baseX, (y << 1) + baseY, spriteFrames[type][1], 0);
                    break;
                case 2:
                    roleSprite.drawFrameRects(g, (x << 1) + baseX, (y << 1) + baseY, spriteFrames[type][2], 0);
                    break;
                case 3:
                    // Facing values of 8 and more mark the player's unit (recordSpriteEvents adds
                    // 8), animated with tickCounters[2]; other values must be 0 to 2 to index
                    // spriteFrames.
                    if (type >= 8) {
                        // 当前操控的单位
                        roleSprite.drawFrameRects(g, (x << 1) + baseX, (y << 1) + baseY,
                                spriteFrames[type - 8][0] + GameUtil.tickCounters[2], 0);
                    } else {
                        roleSprite.drawFrameRects(g, (x << 1) + baseX, (y << 1) + baseY, spriteFrames[type][0], 0);
                    }
                    break;
                case 4:
                    roleSprite.drawFrameRects(g, (x << 1) + baseX, (y << 1) + baseY, spriteFrames[type][2], 0);
                    break;
            }
            GameUtil.dataIndex += 3;
            if (GameUtil.dataIndex >= GameUtil.gameMap.savedBytes.length)
                break;
            // Looks at the next record for the end mark; reading the two bytes after dataIndex
            // assumes the data holds whole 3-byte records.
            if (GameUtil.gameMap.savedBytes[GameUtil.dataIndex] != -1)
                continue;
            if (GameUtil.gameMap.savedBytes[GameUtil.dataIndex + 1] != -1)
                continue;
            if (GameUtil.gameMap.savedBytes[GameUtil.dataIndex + 2] != -1)
                continue;
            GameUtil.dataIndex += 3;
            return;
        }
    }

    /**
     * 渲染小地图面板 (可滚动, 带光标和当前单位位置)
     */
    public final void drawMinimapPanel(Graphics g, int x, int y) {
        // The panel is 176×156 pixels (44 × 4 by 39 × 4); a smaller image is centred in that area
        // and the panel size shrunk to it.
        PixelImage panelImg = GameCanvas.getInstance().uiBuffer;

        // 图片小于面板时居中
        if (panelImg.width < 44 << 2) {
            x += (44 << 2) - panelImg.width >> 1;
            GameUtil.panelWidth = panelImg.width;
        }
        if (panelImg.height < 39 << 2) {
            y += (39 << 2) - panelImg.height >> 1;
            GameUtil.panelHeight = panelImg.height;
        }

        panelImg.drawRegion(g, x, y, viewScrollX, viewScrollY, GameUtil.panelWidth, GameUtil.panelHeight, 0);

        // 当前单位位置
        g.setColor(0xFF0000);
        // posX >> 9 is the player's position at four pixels per cell, sub-cell part included; the
        // panel scroll is removed and -3 lifts the dot.
        int dx = (GameUtil.player.posX >> 9) + x - viewScrollX;
        int dy = (GameUtil.player.posY >> 9) - 3 + y - viewScrollY;
        g.fillRect(dx, dy, 4, 4);
        // 边框
        g.setColor(0);
        // Two black rectangles and two coloured ones form a four-pixel frame; the cursor marker is
        // drawn last at viewX/viewY.
        g.drawRect(x, y, GameUtil.panelWidth, GameUtil.panelHeight);
        g.drawRect(x + 1, y + 1, GameUtil.panelWidth - 2, GameUtil.panelHeight - 2);
        g.setColor(0x967873);
        g.drawRect(x + 2, y + 2, GameUtil.panelWidth - 4, GameUtil.panelHeight - 4);
        g.drawRect(x + 3, y + 3, GameUtil.panelWidth - 6, GameUtil.panelHeight - 6);
        g.setColor(0x00FF00);
        GameUtil.redMarker.drawTranslucent(g, viewX - viewScrollX + x,
                viewY - viewScrollY + y, 0, 0);

    }

    /**
     * 录制结束, 取出记录的字节
     */
    public final void finishRecording() {
        // Needs resetPassable to have opened byteBuffer; the buffer keeps growing, so each call
        // returns everything written since the last reset.
        savedBytes = byteBuffer.toByteArray();
    }

    /**
     * 返回全部地点的名称
     */
    public static String[] getPlaceNames() {
        // One name per building in array order, matching the indices selectObject takes; an
        // unnamed building gets string 58 when its stage is the current map, otherwise string 59
        // followed by its node name.
        String[] names;
        EntityManager er = EntityManager.getInstance();
        names = new String[er.buildings.length];

        for (int i = 0; i < er.buildings.length; i++) {
            if (er.buildings[i].label == null) {
                if (currentMapId == er.buildings[i].getStage()) {
                    names[i] = GameUtil.getStringById(58);
                } else {
                    names[i] = GameUtil.getStringById(59)
                            + GameUtil.nodeNames[er.buildings[i].getStage()];
                }

            } else {
                names[i] = er.buildings[i].label;
            }
        }
        return names;
    }

    /**
     * 初始化前景粒子: 前一部分按固定列分布, 其余随机分布
     */
    private void initSprites(int type, int w, int h) {
        frontSprite = new Sprite("front" + type + ".spk");
        // One fixed-column particle per 64 pixels of width and one free particle per 64 pixels of
        // height: a 960×480 map gives 15 + 7 = 22 rows.
        int columnCount = w >> 6;
        spriteData = new short[columnCount + (h >> 6)][6];

        // Column bases are 16, 80, 144 and so on; each particle starts within 12 pixels of its
        // base at a random height.
        short xBase = 16;
        int i;
        for (i = 0; i < columnCount; i++) {
            spriteData[i][0] = (short) GameUtil.randomBetween(xBase - 12, xBase + 12); // x
            spriteData[i][1] = (short) GameUtil.randomBetween(0, h); // y
            spriteData[i][2] = (short) GameUtil.randomBetween(0, frontSprite.sequenceCount - 1); // 帧序列
            spriteData[i][3] = 0; // 固定列
            spriteData[i][4] = xBase; // 列基准
            spriteData[i][5] = (short) GameUtil.randomBetween(3, 4); // 下落速度
            xBase += 64;
        }

        // Free particles get row bases 16, 80 and so on, used only when they re-enter from the
        // side in wind.
        short yBase = 16;
        for (; i < spriteData.length; i++) {
            spriteData[i][0] = (short) GameUtil.randomBetween(0, w); // x
            spriteData[i][1] = (short) GameUtil.randomBetween(0, h); // y
            spriteData[i][2] = (short) GameUtil.randomBetween(0, frontSprite.sequenceCount - 1); // 帧序列
            spriteData[i][3] = 1; // 随机位置
            spriteData[i][4] = yBase; // 行基准
            spriteData[i][5] = (short) GameUtil.randomBetween(3, 4); // 下落速度
            yBase += 64;
        }
    }

    /**
     * 建立半透明路径图
     */
    private void buildPathMap() {
        // resetPassable also restarts the recording stream, so a world map load begins with an
        // empty event log.
        resetPassable();

        pathMap = new PixelImage(mapWidth << 1, mapRows << 1, 0);
        Graphics g = pathMap.getGraphics();
        g.setColor(0x71FFB6);

        for (int y = 0; y < GameUtil.gameMap.mapRows; y++) {
            for (int x = 0; x < GameUtil.gameMap.mapWidth; x++) {
                if (GameUtil.gameMap.passableGrid[y][x] != 0) {
                    g.fillRect(x << 1, y << 1, 2, 2);
                }
            }

        }
        pathMap.setAlpha(136);
    }

    /**
     * 建立小地图与总览图, 总览图在 sprites 第 0 帧区域内居中
     */
    public final void buildMaps(Sprite sprites) {
        // Size comes from mapGrid itself at two pixels per cell; both images share that size.
        int w = mapGrid[0].length;
        int h = mapGrid.length;
        int imgW = w << 1;
        int imgH = h << 1;

        mapBuffer = new PixelImage(imgW, imgH, 0);
        overviewImage = new PixelImage(imgW, imgH, 0);

        Graphics g = mapBuffer.getGraphics();
        g.setColor(0x71FFB6);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (mapGrid[y][x] != 0) {
                    g.fillRect(x << 1, y << 1, 2, 2);
                }
            }
        }

        // r holds {x, y, w, h}; precedence makes it (r[2] - imgW) >> 1, so a frame 200 wide at x
        // 10 and an image 120 wide give overviewX 50.
        int[] r = sprites.getFrameRect(0, 0, null);
        overviewX = (r[2] - imgW >> 1) + r[0];
        overviewY = (r[3] - imgH >> 1) + r[1];

        // The border is drawn on mapBuffer, so renderOverview's copy carries it.
        g.setColor(0x967873);
        g.drawRect(0, 0, imgW - 1, imgH - 1);
        g.drawRect(1, 1, imgW - 3, imgH - 3);
    }

    /**
     * 建立放大 4 倍的地图缩略图 (带边框)
     */
    public static void buildMapThumb() {
        // Static and built from GameUtil.gameMap at four pixels per cell; passableGrid must exist,
        // so resetPassable has to run first.
        GameUtil.weaponSprite.releaseIds((short[]) null);
        GameUtil.glassSprite.releaseIds((short[]) null);

        GameCanvas.getInstance().mapThumb = new PixelImage(GameUtil.gameMap.mapWidth << 2,
                GameUtil.gameMap.mapRows << 2, 0);
        Graphics g = GameCanvas.getInstance().mapThumb.getGraphics();
        g.setColor(0x71FFB6);

        for (int y = 0; y < GameUtil.gameMap.mapRows; y++) {
            for (int x = 0; x < GameUtil.gameMap.mapWidth; x++) {
                if (GameUtil.gameMap.passableGrid[y][x] != 0) {
                    g.fillRect(x << 2, y << 2, 4, 4);
                }
            }

        }

        // 边框
        g.setColor(0);
        g.drawRect(0, 0, (GameUtil.gameMap.mapWidth << 2) - 1, (GameUtil.gameMap.mapRows << 2) - 1);
        g.drawRect(1, 1, (GameUtil.gameMap.mapWidth << 2) - 3, (GameUtil.gameMap.mapRows << 2) - 3);
        g.setColor(0x967873);
        g.drawRect(2, 2, (GameUtil.gameMap.mapWidth << 2) - 5, (GameUtil.gameMap.mapRows << 2) - 5);
        g.drawRect(3, 3, (GameUtil.gameMap.mapWidth << 2) - 7, (GameUtil.gameMap.mapRows << 2) - 7);
    }

    /**
     * 重建非空格子标记并重新开始行动记录
     */
    public final void resetPassable() {
        // Size and cells come from GameUtil.gameMap, while passableGrid and the stream belong to
        // this instance; every non-zero mapGrid value becomes 1.
        int rows = GameUtil.gameMap.mapGrid.length;
        int cols = GameUtil.gameMap.mapGrid[0].length;
        passableGrid = new byte[rows][cols];
        byteBuffer = new ByteArrayOutputStream();
        outStream = new DataOutputStream(byteBuffer);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (GameUtil.gameMap.mapGrid[y][x] == 0) {
                    passableGrid[y][x] = 0;
                } else {
                    passableGrid[y][x] = 1;
                }
            }

        }
    }

    /**
     * 建立放大 4 倍的小地图画面, 含各地点标记
     */
    public final void buildMinimapImage() {
        // Builds uiBuffer at four pixels per cell; the panel size is the image size capped at
        // 176×156.
        resetPassable();
        int x, y;

        PixelImage img = new PixelImage(mapWidth << 2, mapRows << 2, 0);
        GameCanvas.getInstance().uiBuffer = img;
        Graphics g = img.getGraphics();
        g.setColor(0x71FFB6);

        if (img.width < 176) {
            GameUtil.panelWidth = img.width;
        } else {
            GameUtil.panelWidth = 176;
        }

        if (img.height < 156) {
            GameUtil.panelHeight = img.height;
        } else {
            GameUtil.panelHeight = 156;
        }

        for (y = 0; y < GameUtil.gameMap.mapRows; y++) {
            for (x = 0; x < GameUtil.gameMap.mapWidth; x++) {
                if (GameUtil.gameMap.passableGrid[y][x] != 0) {
                    g.fillRect(x << 2, y << 2, 4, 4);
                }
            }

        }

        // Red is set first, then blue for each building whose direction is not 1, so the default
        // badge case fills with whichever of the two is current when it is reached.
        g.setColor(16711680);

        Building[] buildings = EntityManager.getInstance().buildings;
        for (int i = 0; i < buildings.length; i++) {
            // Buildings with a direction other than 1 get a 4×4 square at their cell × 4;
            // direction-1 buildings get an icon chosen by badge type 1 to 3.
            if (buildings[i].direction != 1) {
                g.setColor(0x0000FF);
                g.fillRect(buildings[i].posX >> 11 << 2, buildings[i].posY >> 11 << 2, 4, 4);
            } else {
                switch (buildings[i].getBadgeType()) {
                    case 1:
                        GameUtil.iconSprite.drawImage(g, (buildings[i].posX >> 11) << 2, (buildings[i].posY >> 11) << 2, 35,
                                3);
                        break;
                    case 2:
                        GameUtil.iconSprite.drawImage(g, (buildings[i].posX >> 11) << 2, (buildings[i].posY >> 11) << 2, 32,
                                3);
                        break;
                    case 3:
                        GameUtil.iconSprite.drawImage(g, (buildings[i].posX >> 11) << 2, (buildings[i].posY >> 11) << 2, 31,
                                3);
                        break;
                    default:
                        g.fillRect(buildings[i].posX >> 11 << 2, buildings[i].posY >> 11 << 2, 4, 4);
                        break;
                }
            }
        }

    }

    // =========================================================
    // 4. 地图加载
    // =========================================================

    /**
     * 加载地图
     * @param mapId 地图ID
     * @param mapType 0=读取 w*.map, 1=读取 b*.map
     */
    public final void loadMap(int mapId, byte mapType) {
        // Two sources: mapType 0 reads w<id>.map as a world map, mapType 1 reads b<id>.map as a
        // battle map. Both then read the same body and derive scroll bounds and layer geometry,
        // and world maps are finished after the stream is closed.
        new StringBuffer().append("--------------load map id:").append(mapId).append("   map type is: ").append(mapType)
                .toString();
        currentMapId = mapId;
        DataInputStream dis = null;
        byte offset = 0;

        try {
            int[] npcStringStarts = null;
            switch (mapType) {
                case 0: {
                    GameScreen.getInstance().update();
                    GameUtil.stageId = mapId;

                    frontSprite = null;
                    spriteData = null;

                    // SpawnPoints.loadedMapId changes only at the end of this method, so every
                    // loadedMapId != mapId test inside sees the previous map; entering the same
                    // map again keeps entities and spawn points.
                    if (SpawnPoints.getInstance().loadedMapId != mapId) {
                        new StringBuffer().append("清空地图").append(mapId).append("数据")
                                .toString();
                        GameUtil.mapReady = false;
                        SpawnPoints.getInstance().count = 0;
                        EntityManager.getInstance().reset();
                        SpawnPoints.getInstance().reset();
                    }

                    ConfigEntry levelEntry = (ConfigEntry) SlotStore.getInstance()
                            .getEntry((byte) 6, mapId, true);
                    mapVariant = levelEntry.variant;

                    // Margins are world units, >> 7 gives pixels: 200 bottom, 150 top, 70 left and
                    // 170 right; adjustCamera scrolls when the focus crosses them.
                    GameUtil.marginBottom = 25600;
                    GameUtil.marginTop = 19200;
                    GameUtil.marginLeft = 8960;
                    GameUtil.marginRight = 21760;
                    frontImageIndex = levelEntry.frontImage;
                    backImageIndex = levelEntry.backImage;

                    dis = GameUtil.openResourceFrom("/res/", "w" + mapId + ".map");

                    loadMapImages(true);

                    offset = tileOffsets[frontImageIndex];
                    viewportWidth = 240;
                    viewportHeight = 320;
                    // The item ids are kept before the entry is released and passed to loadObjects
                    // after the tile layer is read.
                    npcStringStarts = levelEntry.itemIds;
                    levelEntry.release(true);
                    mapWidth = dis.readShort();
                    mapRows = dis.readShort();
                    break;
                }
                case 1: {
                    GameUtil.unloadWarSprites();
                    EntityManager.getInstance().releaseSprites();
                    SpawnPoints.getInstance().releaseSprites();
                    GameUtil.mapReady = false;

                    ItemData battleEntry = (ItemData) SlotStore.getInstance().getEntry((byte) 12, mapId, true);
                    roleSprite = new Sprite("mini_role.spk");
                    spriteFrames = new byte[3][6];
                    for (int i = 0; i < 3; i++) {
                        // Team i uses frames i × 8 plus 0, 2, 3, 4, 6 and 7, so team 1 gets 8, 10,
                        // 11, 12, 14 and 15.
                        spriteFrames[i][0] = (byte) (0 + (i << 3));
                        spriteFrames[i][1] = (byte) (2 + (i << 3));
                        spriteFrames[i][2] = (byte) (3 + (i << 3));
                        spriteFrames[i][3] = (byte) (4 + (i << 3));
                        spriteFrames[i][4] = (byte) (6 + (i << 3));
                        spriteFrames[i][5] = (byte) (7 + (i << 3));
                    }
                    // Battle margins are 120 pixels on every side.
                    GameUtil.marginBottom = 15360;
                    GameUtil.marginTop = 15360;
                    GameUtil.marginLeft = 15360;
                    GameUtil.marginRight = 15360;
                    frontImageIndex = battleEntry.frontImage;
                    backImageIndex = battleEntry.backImage;

                    dis = GameUtil.openResourceFrom("/res/", "b" + mapId + ".map");
                    loadMapImages(false);
                    offset = tileOffsets[frontImageIndex];
                    viewportWidth = 240;
                    viewportHeight = 227;
                    battleEntry.release(true);
                    mapWidth = dis.readShort();
                    mapRows = dis.readShort();
                    // The particle field is sized in map pixels, mapWidth × 16 by mapRows × 16.
                    initSprites(frontImageIndex, mapWidth << 4, mapRows << 4);
                    break;
                }
                default:
                    break;
            }

            // After the two shorts the file holds one ignored boolean, mapWidth × mapRows tile
            // bytes row by row, then as many collision bytes.
            tileIds = new byte[mapRows][mapWidth];
            mapGrid = new byte[mapRows][mapWidth];

            dis.readBoolean();
            Vector objectList = new Vector(30);

            // 图块层: 负值为标记点 (>= -40) 或中景物件
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    byte tileByte = dis.readByte();

                    // Bytes -1 to -40 are spawn points, added only on a world map not already
                    // cached; bytes below -40 become middle objects at pixel (x × 16, y × 16) with
                    // frame tileByte - offset.
                    if (tileByte < 0) {
                        if (tileByte >= -40) {
                            if (mapType == 0
                                    && SpawnPoints.getInstance().loadedMapId != mapId) {
                                SpawnPoints.getInstance().addPoint(y, x, tileByte);
                            }
                        } else {
                            objectList.addElement(
                                    new int[] { tileByte - offset, x << 4, y << 4 });
                            tileIds[y][x] = 0;
                        }
                        tileIds[y][x] = 0;
                    } else {
                        tileIds[y][x] = tileByte;
                    }
                }

            }

            // Objects keep the row-major order in which they were read.
            mapObjects = new int[objectList.size()][];
            objectList.copyInto(mapObjects);

            if (mapType == 0
                    && SpawnPoints.getInstance().loadedMapId != mapId) {
                EntityManager.getInstance().loadObjects(npcStringStarts);
            }

            // 碰撞层, 同时按 4 字节轮转异或求校验值
            int[] checkBytes = new int[4];
            int sumIndex = 0;
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    byte oneByte = dis.readByte();
                    mapGrid[y][x] = oneByte;
                    checkBytes[sumIndex] ^= oneByte;
                    if (++sumIndex >= 4) {
                        sumIndex = 0;
                    }
                }
            }

            int checksum = checkBytes[0] << 24 | checkBytes[1] << 16 | checkBytes[2] << 8 | checkBytes[3];
            // On a mismatch the asset cache is cleared and notifyDestroyed is called on the
            // MIDlet; the method itself still runs to its end.
            if (checksum != GameUtil.checksum) {
                GameUtil.assetCache.clear();
                GameMIDlet midlet = GameCanvas.getInstance().midlet;
                midlet.notifyDestroyed();
            }

            // 视口范围
            GameUtil.maxScrollX = (mapWidth << 4) - viewportWidth - 16 - 1;
            GameUtil.maxScrollY = (mapRows << 4) - viewportHeight - 16 - 1;
            GameUtil.minScrollX = 16;
            GameUtil.minScrollY = 16;

            // Makes the first drawLayers after the load see no camera step, so layers do not jump.
            GameUtil.prevScrollX = GameUtil.scrollX;
            GameUtil.prevScrollY = GameUtil.scrollY;

            // Scroll is set through clampScrollX/clampScrollY(0) and then moved to the nearer
            // bound if it lies outside [min, max].
            GameUtil.clampScrollX(0);
            GameUtil.clampScrollY(0);

            if (GameUtil.getScrollX() < GameUtil.minScrollX) {
                GameUtil.clampScrollX(GameUtil.minScrollX);
            } else if (GameUtil.getScrollX() > GameUtil.maxScrollX) {
                GameUtil.clampScrollX(GameUtil.maxScrollX);
            }

            if (GameUtil.getScrollY() < GameUtil.minScrollY) {
                GameUtil.clampScrollY(GameUtil.minScrollY);
            } else if (GameUtil.getScrollY() > GameUtil.maxScrollY) {
                GameUtil.clampScrollY(GameUtil.maxScrollY);
            }

            // 背景图层参数
            layerGap = layerGaps[backImageIndex];
            layerSplit = layerSplitIndex[backImageIndex];

            // 帧数据: [0]=层数, 之后每层 4 个值 (层序号在 +3, 纵向偏移在 +5)
            int idx = 3;
            short[] layerArr = backSprite.frameData[0];
            short layerCount = layerArr[0];
            layerOffsets = new int[layerCount];
            layerScreenY = new int[layerCount];
            layerScrollX = new int[layerCount];
            for (int i = 0; i < layerCount; i++) {
                layerOffsets[layerArr[idx]] = layerArr[idx + 2];
                idx += 4;
            }

            PixelImage[] bgImages = backSprite.frameImages;
            // Uses the last layer's offset before rebasing.
            layersHeight = layerOffsets[layerCount - 1] + bgImages[layerCount - 1].getHeight();

            int baseOffset = layerOffsets[0];
            // Far layers become relative to layer 0; near layers become offset + height -
            // baseOffset - layerGap, their bottom edge. With baseOffset 100, gap 90, a near layer
            // at 150 with height 60 becomes 20.
            for (int i = 1; i < layerSplit; i++) {
                layerOffsets[i] -= baseOffset;
            }
            for (int i = layerSplit; i < layerCount; i++) {
                layerOffsets[i] -= baseOffset + layerGap - bgImages[i].getHeight();
            }

            // Example: baseY 100, layerGap 90 and layersHeight 300 give layerRange 110, topOffset
            // 340 - 90 - 110 = 140 and scrollMinY 100 - 140 = -40.
            baseY = baseOffset;
            layerRange = layersHeight - baseY - layerGap;
            topOffset = this.screenHeight - layerGap - layerRange;
            scrollBaseX = baseY;
            scrollMinY = scrollBaseX - topOffset;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }

        // World maps only: marks the map ready, loads sprites, refreshes or records the spawn
        // cache, updates entity badges and builds the path map; loadWarSprites runs for both
        // types.
        if (mapType == 0) {
            GameUtil.mapReady = true;
            GameUtil.loadSprites();
            new StringBuffer().append("加载地图").append(mapId).append("数据")
                    .toString();
            SpawnPoints.getInstance().loadSprites();
            if (SpawnPoints.getInstance().loadedMapId == mapId) {
                SpawnPoints.getInstance().refreshSprites();
            } else {
                SpawnPoints.getInstance().loadedMapId = mapId;
            }
            EntityManager.getInstance().loadSprites();
            EntityManager.getInstance().updateBadges();
            buildPathMap();
        }
        GameUtil.loadWarSprites();
    }

    /**
     * 加载背景图、中景图与图块 (与上次相同时不重复加载)
     */
    private void loadMapImages(boolean isWorld) {
        new StringBuffer().append("indexBackMapImage ").append(backImageIndex).append("|lastBackMapID ")
                .append(lastBackId).append("      |indexFrontMapImage ").append(frontImageIndex)
                .append("|lastFrontMapID ").append(lastFrontId).toString();

        // Sprites are rebuilt only when their index differs from the last one loaded.
        if (backImageIndex != lastBackId) {
            backSprite = null;
            backSprite = new Sprite("back" + backImageIndex + ".spk");
        }

        if (frontImageIndex != lastFrontId) {
            middleSprite = null;
            middleSprite = new Sprite("middle" + frontImageIndex + ".spk");

            tileImages = null;
            PixelImage pi = GameUtil.loadImage("tile" + frontImageIndex + ".png");
            // The sheet is cut into 16×16 images with 0xff00ff passed to splitTiles as the key
            // colour.
            tileImages = GameUtil.splitTiles(16, 16, pi, 0xff00ff);
        }

        // 替换中景图中的一张图片
        if (middleSprite != null) {
            PixelImage[] images = middleSprite.getImages();
            if (isWorld) {
                if (GameUtil.useBigPic) {
                    images[frontImageSlots[frontImageIndex]] = GameUtil.loadImage("gpic.png");
                } else {
                    images[frontImageSlots[frontImageIndex]] = GameUtil.loadImage("npic.png");
                }
            } else {
                images[frontImageSlots[frontImageIndex]] = new PixelImage(1, 1, 0);
            }
        }

        // Stored so the next call can skip sprites whose index has not changed.
        lastBackId = backImageIndex;
        lastFrontId = frontImageIndex;
    }

    /**
     * 移动小地图光标, 并选中光标周围一格内的地点
     * @param arrowX 水平偏移
     * @param arrowY 垂直偏移
     */
    public final void scrollView(int arrowX, int arrowY) {
        PixelImage minimap = GameCanvas.getInstance().uiBuffer;

        viewX += arrowX;
        viewY += arrowY;

        // The cursor may reach the image width and height themselves, one past the last pixel.
        if (viewX < 0)
            viewX = 0;
        if (viewY < 0)
            viewY = 0;
        if (viewX > minimap.width)
            viewX = minimap.width;
        if (viewY > minimap.height)
            viewY = minimap.height;

        // 光标保持在面板可见区域内
        if (viewX < viewScrollX) {
            viewScrollX = viewX;
        } else if (viewX > viewScrollX + GameUtil.panelWidth) {
            viewScrollX = viewX - GameUtil.panelWidth;
        }

        if (viewY < viewScrollY) {
            viewScrollY = viewY;
        } else if (viewY > viewScrollY + GameUtil.panelHeight) {
            viewScrollY = viewY - GameUtil.panelHeight;
        }
        // The cursor's cell is its pixel position / 4; a building matches when it lies within one
        // cell, diagonals included, and since every building is checked the highest matching index
        // wins; no match leaves -1.
        int gridY = viewY >> 2;
        int gridX = viewX >> 2;
        int numObjects = 0;
        Building[] buildings = EntityManager.getInstance().buildings;
        numObjects = buildings.length;
        selectedPlace = -1;
        int i = 0;

        while (i < numObjects) {
            SceneActor obj = buildings[i];
            int cx = obj.posX >> 11;
            int cy = obj.posY >> 11;

            if (cx == gridX && cy == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx + 1 == gridX && cy == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx == gridX && cy - 1 == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx == gridX && cy + 1 == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx - 1 == gridX && cy == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx + 1 == gridX && cy - 1 == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx + 1 == gridX && cy + 1 == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx - 1 == gridX && cy - 1 == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else if (cx - 1 == gridX && cy + 1 == gridY) {
                selectedPlace = (byte) i;
                ++i;
                continue;
            } else {
                ++i;
                continue;
            }
        }
    }

    /**
     * 让小地图面板以给定世界坐标为中心
     */
    public final void centerViewOn(int worldX, int worldY) {
        // Centres the panel on the cell holding the given world position, at four minimap pixels
        // per cell.
        PixelImage minimap = GameCanvas.getInstance().uiBuffer;

        // 世界坐标 → 格子 → 小地图像素 (每格 4 像素)
        int px = worldX >> 11 << 2;
        int py = worldY >> 11 << 2;

        int vx = px - (GameUtil.panelWidth >> 1);
        int vy = py - (GameUtil.panelHeight >> 1);

        // Clamped to [0, width - panelWidth]: cell 30 gives px 120, and with a 160-pixel image and
        // panel, 40 + 160 exceeds 160, so vx drops to 0.
        if (vx > 0) {
            if (vx + GameUtil.panelWidth > minimap.width) {
                vx -= (vx + GameUtil.panelWidth) - minimap.width;
            }
        } else {
            vx = 0;
        }
        if (vy > 0) {
            if (vy + GameUtil.panelHeight > minimap.height) {
                vy -= (vy + GameUtil.panelHeight) - minimap.height;
            }
        } else {
            vy = 0;
        }

        viewScrollX = vx;
        viewScrollY = vy;
    }

    /**
     * 写入段尾标记
     */
    public final void writeEndMarkers() {
        // The three 0xFF bytes read back as -1 in drawPassageView and end one replay segment;
        // outStream must exist, so resetPassable has to run first, and write errors are ignored.
        try {
            outStream.writeByte(0xFF);
            outStream.writeByte(0xFF);
            outStream.writeByte(0xFF);
        } catch (IOException e) {
        }
    }

    /**
     * 释放图片资源
     */
    public final void releaseImages() {
        // Resetting the last ids to -1 makes the next loadMapImages rebuild all three image sets.
        middleSprite = null;
        tileImages = null;
        backSprite = null;
        lastBackId = -1;
        lastFrontId = -1;
    }

    /**
     * 相机跟随目标
     *
     * @param focus 跟踪目标
     * @param mode 0=每帧最多移动 16 像素, 1=直接跟上
     * @return 相机是否没有移动
     */
    public final boolean adjustCamera(SceneActor focus, byte mode) {
        lastPlayerX = focus.posX;
        lastPlayerY = focus.posY;

        int posX = focus.posX;
        int posY = focus.posY;

        // Mode 0 moves at most 16 pixels per call toward the scroll that puts the focus on the
        // margin. Example: focus at pixel 500, scroll 460 and left margin 70: 40 < 70 gives a
        // target of 430, 30 pixels away, so the scroll moves to 444 this call.
        switch (mode) {
            case 0:
                if ((posX >> 7) - GameUtil.getScrollX() < GameUtil.marginLeft >> 7) {
                    if (GameUtil.abs(GameUtil.getScrollX() - ((posX >> 7) - (GameUtil.marginLeft >> 7))) > 16) {
                        GameUtil.clampScrollX(GameUtil.getScrollX() - 16);
                    } else {
                        GameUtil.clampScrollX((posX >> 7) - (GameUtil.marginLeft >> 7));
                    }
                    if (GameUtil.getScrollX() < GameUtil.minScrollX) {
                        GameUtil.clampScrollX(0);
                    }
                } else if ((posX >> 7) - GameUtil.getScrollX() > GameUtil.marginRight >> 7) {
                    if (GameUtil.abs(GameUtil.getScrollX() - ((posX >> 7) - (GameUtil.marginRight >> 7))) > 16) {
                        GameUtil.clampScrollX(GameUtil.getScrollX() + 16);
                    } else {
                        GameUtil.clampScrollX((posX >> 7) - (GameUtil.marginRight >> 7));
                    }
                    if (GameUtil.getScrollX() > GameUtil.maxScrollX) {
                        GameUtil.clampScrollX(GameUtil.maxScrollX);
                    }
                }

                // Bottom is checked before top, each with the same 16-pixel step and a bound check
                // after it.
                if ((posY >> 7) - GameUtil.getScrollY() > GameUtil.marginBottom >> 7) {
                    if (GameUtil.abs(GameUtil.getScrollY() - ((posY >> 7) - (GameUtil.marginBottom >> 7))) > 16) {
                        GameUtil.clampScrollY(GameUtil.getScrollY() + 16);
                    } else {
                        GameUtil.clampScrollY((posY >> 7) - (GameUtil.marginBottom >> 7));
                    }
                    if (GameUtil.getScrollY() > GameUtil.maxScrollY) {
                        GameUtil.clampScrollY(GameUtil.maxScrollY);
                    }
                }

                if ((posY >> 7) - GameUtil.getScrollY() < GameUtil.marginTop >> 7) {
                    if (GameUtil.abs(GameUtil.getScrollY() - ((posY >> 7) - (GameUtil.marginTop >> 7))) > 16) {
                        GameUtil.clampScrollY(GameUtil.getScrollY() - 16);
                    } else {
                        GameUtil.clampScrollY((posY >> 7) - (GameUtil.marginTop >> 7));
                    }
                    if (GameUtil.getScrollY() < GameUtil.minScrollY) {
                        GameUtil.clampScrollY(GameUtil.minScrollY);
                    }
                }
                break;
            case 1:
                // Mode 1 jumps straight to the margin scroll on each axis.
                if ((posX >> 7) - GameUtil.getScrollX() < GameUtil.marginLeft >> 7) {
                    GameUtil.clampScrollX((posX >> 7) - (GameUtil.marginLeft >> 7));
                } else if ((posX >> 7) - GameUtil.getScrollX() > GameUtil.marginRight >> 7) {
                    GameUtil.clampScrollX((posX >> 7) - (GameUtil.marginRight >> 7));
                }

                if ((posY >> 7) - GameUtil.getScrollY() > GameUtil.marginBottom >> 7) {
                    GameUtil.clampScrollY((posY >> 7) - (GameUtil.marginBottom >> 7));
                }
                if ((posY >> 7) - GameUtil.getScrollY() < GameUtil.marginTop >> 7) {
                    GameUtil.clampScrollY((posY >> 7) - (GameUtil.marginTop >> 7));
                }
                break;
        }
        // Compares against the values last stored by drawLayers or loadMap, so true means no
        // camera change since the last background draw, not only during this call.
        if (GameUtil.prevScrollX == GameUtil.scrollX && GameUtil.prevScrollY == GameUtil.scrollY) {
            return true;
        }
        return false;
    }

    // =========================================================
    // 5. 行动记录
    // =========================================================

    /**
     * 记录所有单位及其子弹本帧的位置
     */
    public final void recordSpriteEvents() {
        int count = 0;
        SceneActor[] units = null;
        BattleUnit unit;
        // Passes 0 to 2 walk squads A, B and C; pass 3 handles the current unit, which has no
        // array.
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                case 1:
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                case 2:
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                case 3: // 玩家单位
                    if (GameUtil.currentUnit == null) {
                        count = 0;
                    } else {
                        count = 1;
                    }
                    break;
            }
            for (int j = 0; j < count; j++) {
                if (i == 3) {
                    unit = GameUtil.currentUnit;
                } else {
                    unit = (BattleUnit) units[j];
                }

                // A unit in state 8 with action 6 that was attacked is recorded as event 4; an
                // attacked, not visible, living unit is recorded as event 3 when the player can
                // see, and the player's own unit always when not visible, with 8 added to its
                // facing.
                if (unit.state == 8 && unit.getActionIndex() == 6 && unit.attacked) {
                    recordEvent((byte) 4, unit.posX, unit.posY, unit.facing);
                } else if (unit.attacked && !unit.visible && unit.state != 8 && GameUtil.player.canSee
                        || GameUtil.player == unit && !unit.visible) {
                    if (GameUtil.player == unit) {
                        // 当前操控的单位方向值加 8
                        recordEvent((byte) 3, unit.posX, unit.posY,
                                (byte) (unit.facing + 8));
                    } else {
                        recordEvent((byte) 3, unit.posX, unit.posY, unit.facing);
                    }
                }
                // Every non-null shot is recorded as event 1 when in state 0 and event 2
                // otherwise, tagged with its owner's facing.
                if (unit.shots != null) {
                    for (int s = 0; s < unit.shots.length; s++) {
                        SceneActor shot = unit.shots[s];
                        if (shot != null) {
                            int eventType;
                            if (shot.state == 0) {
                                eventType = 1;
                            } else {
                                eventType = 2;
                            }
                            recordEvent((byte) eventType, shot.posX, shot.posY, unit.facing);
                        }
                    }
                }
            }
        }
    }

    /**
     * 选中第 index 个地点并把小地图移到该处, 越界时返回 null
     */
    public final Building selectObject(int index) {
        // Puts the cursor on the building's cell, centres the panel there, then runs scrollView(0,
        // 0), which selects again and may pick a higher-indexed building within one cell; the
        // returned building is the one at index.
        if (index >= 0 && index < EntityManager.getInstance().buildings.length) {
            selectedPlace = (byte) index;
            Building target = EntityManager.getInstance().buildings[selectedPlace];
            GameUtil.gameMap.viewX = target.posX >> 11 << 2;
            GameUtil.gameMap.viewY = target.posY >> 11 << 2;
            centerViewOn(target.posX, target.posY);
            GameUtil.gameMap.scrollView(0, 0);
            return target;
        }
        return null;
    }

    // =========================================================
    // 6. 碰撞扫描
    // =========================================================

    /** 向下移动时扫描碰撞盒底行, 受阻返回 1 并设置 moveOffsetY */
    private byte scanBlockedBelow(int[] box, int dy, int left, int top, int cols, int rows) {
        // Checks the box's bottom row; prevRow is the row of the bottom edge before the move,
        // found by taking dy back off.
        int blocked = 0;
        int bottom = top + rows - 1;
        int prevRow = box[1] + box[3] - dy >> 11;
        for (int c = 0; c < cols; c++) {
            int col = left + c;
            switch (mapGrid[bottom][col]) {
                // Open cells and type 9 block only when the row the bottom edge came from holds
                // slope 3 or 4 in that column.
                case 0:
                case 9:
                    if (mapGrid[prevRow][col] != 4 && mapGrid[prevRow][col] != 3) {
                        break;
                    }
                    blocked = 1;
                    // Clearance from the pre-move bottom edge to one pixel above the row's top.
                    // Example: row 10 starts at 20480, previous bottom 20000, so moveOffsetY is
                    // 352.
                    moveOffsetY = (bottom << 11) - 128 - (GameUtil.scratchBox[1] + GameUtil.scratchBox[3] - dy);
                    break;
                case 1:
                    // Type 1 blocks only when the pre-move bottom edge was above the row's top, so
                    // it stops actors only when they arrive from above.
                    if (box[1] + box[3] - dy < bottom << 11) {
                        blocked = 1;
                        moveOffsetY = (bottom << 11) - 128 - (GameUtil.scratchBox[1] + GameUtil.scratchBox[3] - dy);
                    }
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                    blocked = 1;
                    moveOffsetY = (bottom << 11) - 128 - (GameUtil.scratchBox[1] + GameUtil.scratchBox[3] - dy);
                    break;
                default:
                    break;
            }
            if (blocked != 0) {
                break;
            }
        }
        return (byte) blocked;
    }

    /** 收集碰撞盒底行的地面碰撞格, 斜坡 3 会使速度反射; 返回个数 */
    public final int collectFloorHits(Shell shell, int[][] hits) {
        // The caller's hits array needs a row per box column; the read of row - 1 needs the box's
        // bottom row to be 1 or more.
        int[] box = GameUtil.scratchBox;
        shell.getBounds(box);
        int top = box[1] >> 11;
        int left = box[0] >> 11;
        int rows = (box[1] + box[3] >> 11) - top + 1;
        int cols = (box[0] + box[2] >> 11) - left + 1;
        int count = 0;
        for (int c = 0; c < cols; c++) {
            int row = top + rows - 1;
            int col = left + c;
            switch (mapGrid[row][col]) {
                case 2:
                    // Solid cells count only when the cell above them is empty.
                    if (mapGrid[row - 1][col] == 0) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                case 3: {
                    int contact;
                    // Type 3: contact = (row + col) × 2048 - box top; the cell counts when contact
                    // lies within the cell's x range and within the box's x span, and the shell's
                    // velocity is then reflected.
                    if ((contact = -box[1] + ((row << 11) + (col << 11))) >= col << 11
                            && contact <= (col << 4) + 15 << 7
                            && contact >= box[0] && contact <= box[0] + box[2]) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                        int speed = GameUtil.sqrt(shell.velX * shell.velX + shell.velY * shell.velY);
                        int angle = GameUtil.angleFromVector(speed, true, shell.velX, shell.velY);
                        // reflected = 225 + (225 - (angle - 180)): the reversed heading mirrored
                        // about 225 with the speed kept, so 270 becomes 360.
                        int reflected = 225 + (225 - (angle - 180));
                        shell.velX = speed * GameUtil.cos(reflected) >> 14;
                        shell.velY = speed * GameUtil.sin(reflected) >> 14;
                    }
                    break;
                }
                case 4: {
                    int contact;
                    // Type 4 uses contact = box top - (row - col) × 2048 with the same range tests
                    // and no reflection.
                    if ((contact = box[1] - ((row << 11) - (col << 11))) >= col << 11
                            && contact <= (col << 4) + 15 << 7
                            && contact >= box[0] && contact <= box[0] + box[2]) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                    if (mapGrid[row - 1][col] == 0) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /** 收集碰撞盒左列的碰撞格; 返回个数 */
    public final int collectLeftHits(Shell shell, int[][] hits) {
        // Checks the box's left column: types 2 and 5 to 8 count when the cell to their right is
        // empty, type 4 by a diagonal test on the box's left edge and vertical span; type 3 is not
        // checked here.
        int[] box = GameUtil.scratchBox;
        shell.getBounds(box);
        int top = box[1] >> 11;
        int left = box[0] >> 11;
        int rows = (box[1] + box[3] >> 11) - top + 1;
        int count = 0;
        for (int r = 0; r < rows; r++) {
            int row = top + r;
            switch (mapGrid[row][left]) {
                case 2:
                    if (mapGrid[row][left + 1] == 0) {
                        hits[count][0] = row;
                        hits[count][1] = left;
                        count++;
                    }
                    break;
                case 4: {
                    int contact;
                    if ((contact = box[0] + ((row << 11) - (left << 11))) >= row << 11
                            && contact <= (row << 4) + 15 << 7
                            && contact >= box[1] && contact <= box[1] + box[3]) {
                        hits[count][0] = row;
                        hits[count][1] = left;
                        count++;
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                    if (mapGrid[row][left + 1] == 0) {
                        hits[count][0] = row;
                        hits[count][1] = left;
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /** 收集碰撞盒右列的碰撞格; 返回个数 */
    public final int collectRightHits(Shell shell, int[][] hits) {
        // Mirror of collectLeftHits on the right column: solids need an empty cell to their left
        // and only type 3 gets the diagonal test.
        int[] box = GameUtil.scratchBox;
        shell.getBounds(box);
        int top = box[1] >> 11;
        int left = box[0] >> 11;
        int rows = (box[1] + box[3] >> 11) - top + 1;
        int cols = (box[0] + box[2] >> 11) - left + 1;
        int count = 0;
        for (int r = 0; r < rows; r++) {
            int row = top + r;
            int col = left + cols - 1;
            switch (mapGrid[row][col]) {
                case 2:
                    if (mapGrid[row][col - 1] == 0) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                case 3: {
                    int contact;
                    if ((contact = -box[0] + ((row << 11) + (col << 11))) >= row << 11
                            && contact <= (row << 4) + 15 << 7
                            && contact >= box[1] && contact <= box[1] + box[3]) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                    if (mapGrid[row][col - 1] == 0) {
                        hits[count][0] = row;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /** 收集碰撞盒顶行的碰撞格; 返回个数 */
    public final int collectCeilingHits(Shell shell, int[][] hits) {
        // Checks the box's top row: slopes always count, other solids only when the cell below is
        // empty, which needs top + 1 inside the map.
        int[] box = GameUtil.scratchBox;
        shell.getBounds(box);
        int top = box[1] >> 11;
        int left = box[0] >> 11;
        int cols = (box[0] + box[2] >> 11) - left + 1;
        int count = 0;
        for (int c = 0; c < cols; c++) {
            int col = left + c;
            switch (mapGrid[top][col]) {
                case 2:
                    if (mapGrid[top + 1][col] == 0) {
                        hits[count][0] = top;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                case 3:
                case 4:
                    hits[count][0] = top;
                    hits[count][1] = col;
                    count++;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    if (mapGrid[top + 1][col] == 0) {
                        hits[count][0] = top;
                        hits[count][1] = col;
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /** 碰撞盒底行及其下一行是否都只有类型 0 或 1 的格子 */
    public static boolean isFreeBelow(SceneActor entity) {
        // True only when the box's bottom row and the row below contain nothing but types 0 and 1
        // across the box width; row + 1 must exist in mapGrid.
        boolean free = true;
        int[] box = GameUtil.scratchBox;
        entity.getHitBox(box);
        int row = box[1] + box[3] >> 11;
        int left = box[0] >> 11;
        int cols = (box[0] + box[2] >> 11) - left + 1;
        for (int c = 0; c < cols; c++) {
            if (GameUtil.gameMap.mapGrid[row][left + c] != 0 && GameUtil.gameMap.mapGrid[row][left + c] != 1) {
                free = false;
                break;
            }
        }
        if (free) {
            for (int c = 0; c < cols; c++) {
                if (GameUtil.gameMap.mapGrid[row + 1][left + c] != 0
                        && GameUtil.gameMap.mapGrid[row + 1][left + c] != 1) {
                    return false;
                }
            }
            return free;
        }
        return free;
    }

    /** 向左移动时扫描碰撞盒左列, 受阻返回 1 并设置 moveOffsetX 和受阻格 */
    private byte scanBlockedLeft(int[] box, int dx, int dy, int left, int top, int rows, int[] hit) {
        // Checks the left column row by row and stops at the first blocking row. Example: previous
        // left 10500, column 4 whose right edge is 10240 and dx -600 give moveOffsetX 260;
        // moveBody then moves +600 and -260, leaving the left edge at 10240.
        int blocked = 0;
        for (int r = 0; r < rows; r++) {
            int row = top + r;
            switch (mapGrid[row][left]) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    blocked = 1;
                    moveOffsetX = box[0] - dx - (left + 1 << 11);
                    hit[0] = row;
                    hit[1] = left;
                    break;
                case 3:
                    // Type 3 blocks only when the left edge entered a new column during this step.
                    if (box[0] - dx >> 11 > box[0] >> 11) {
                        blocked = 1;
                        moveOffsetX = box[0] - dx - (left + 1 << 11);
                        hit[0] = row;
                        hit[1] = left;
                    }
                    break;
                case 4:
                    // Type 4 above the bottom row blocks unless the actor follows the same slope:
                    // the previous bottom-edge cell is one down and one right and is also type 4.
                    // In the bottom row it never blocks; the landing pass handles it.
                    if (r < rows - 1) {
                        int prevRow = box[1] + box[3] - dy >> 11;
                        int prevCol = box[0] - dx >> 11;
                        // 沿同一斜坡连续移动时不算受阻
                        if (prevRow == row + 1 && prevCol == left + 1 && mapGrid[prevRow][prevCol] == 4) {
                            break;
                        }
                        blocked = 1;
                        moveOffsetX = box[0] - dx - (left + 1 << 11);
                        hit[0] = row;
                        hit[1] = left;
                    }
                    break;
                default:
                    break;
            }
            if (blocked != 0) {
                break;
            }
        }
        return (byte) blocked;
    }

    /** 向右移动时扫描碰撞盒右列, 受阻返回 1 并设置 moveOffsetX 和受阻格 */
    private byte scanBlockedRight(int[] box, int dx, int dy, int left, int top, int cols, int rows, int[] hit) {
        // Mirror of scanBlockedLeft on the right column; the correction places the right edge one
        // pixel left of the blocking column.
        int blocked = 0;
        int right = left + cols - 1;
        for (int r = 0; r < rows; r++) {
            int row = top + r;
            switch (mapGrid[row][right]) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    blocked = 1;
                    moveOffsetX = (right << 11) - 128 - (GameUtil.scratchBox[0] + GameUtil.scratchBox[2] - dx);
                    hit[0] = row;
                    hit[1] = right;
                    break;
                case 3:
                    if (r < rows - 1) {
                        int prevRow = box[1] + box[3] - dy >> 11;
                        int prevCol = box[0] + box[2] - dx >> 11;
                        // 沿同一斜坡连续移动时不算受阻
                        if (prevRow != row + 1 || prevCol != right - 1 || mapGrid[prevRow][prevCol] != 3) {
                            blocked = 1;
                            moveOffsetX = (right << 11) - 128
                                    - (GameUtil.scratchBox[0] + GameUtil.scratchBox[2] - dx);
                            hit[0] = row;
                            hit[1] = right;
                        }
                    }
                    break;
                case 4:
                    // Type 4 blocks on this side only when the right edge entered a new column
                    // during this step.
                    if (box[0] + box[2] - dx >> 11 < box[0] + box[2] >> 11) {
                        blocked = 1;
                        moveOffsetX = (right << 11) - 128 - (GameUtil.scratchBox[0] + GameUtil.scratchBox[2] - dx);
                        hit[0] = row;
                        hit[1] = right;
                    }
                    break;
                default:
                    break;
            }
            if (blocked != 0) {
                break;
            }
        }
        return (byte) blocked;
    }

    /** 向上移动时扫描碰撞盒顶行, 受阻返回 1 并设置 moveOffsetY */
    private byte scanBlockedAbove(int[] box, int dy, int left, int top, int cols) {
        // Checks the top row; types 2 to 9 block and 0 and 1 let actors pass upward. The
        // correction is the previous top minus the row's bottom edge.
        int blocked = 0;
        for (int c = 0; c < cols; c++) {
            switch (mapGrid[top][left + c]) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    blocked = 1;
                    moveOffsetY = box[1] - dy - (top + 1 << 11);
                    break;
                case 3:
                case 4:
                    blocked = 1;
                    moveOffsetY = box[1] - dy - (top + 1 << 11);
                    break;
                default:
                    break;
            }
            if (blocked != 0) {
                break;
            }
        }
        return (byte) blocked;
    }

    /**
     * 在总览图上绘制小地图、各单位和子弹, 以及闪烁的视口框
     */
    public final void renderOverview() {
        // Positions >> 10 give two pixels per cell, one eighth of screen scale. Drawing order is
        // squad C, A, B, then the current unit, so later ones cover earlier ones; each group has
        // its own unit frame and two shot frames.
        Graphics g = overviewImage.getGraphics();
        mapBuffer.draw(g, 0, 0, 20);
        if (GameUtil.squadCCount > 0) {
            for (int i = 0; i < GameUtil.squadCCount; i++) {
                BattleUnit unit = (BattleUnit) GameUtil.squadC[i];
                // Shots are read from 0 to shotTotal - 1 and each of those slots must be non-null.
                if (unit.shotTotal > 0) {
                    for (int j = 0; j < unit.shotTotal; j++) {
                        SceneActor shot = unit.shots[j];
                        if (shot.state == 0) {
                            roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 22, 0);
                        } else {
                            roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 23, 0);
                        }
                    }
                }
                // Squad C units are drawn only while alive and visible to the player; this squad
                // has no exception for the player's unit.
                if (unit.state != 8 && GameUtil.player.canSee) {
                    roleSprite.drawFrameRects(g, unit.posX >> 10, unit.posY >> 10, 20, 0);
                }
            }
        }
        if (GameUtil.squadACount > 0) {
            for (int i = 0; i < GameUtil.squadACount; i++) {
                BattleUnit unit = (BattleUnit) GameUtil.squadA[i];
                if (unit.shotTotal > 0) {
                    for (int j = 0; j < unit.shotTotal; j++) {
                        SceneActor shot = unit.shots[j];
                        if (shot.state == 0) {
                            roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 6, 0);
                        } else {
                            roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 7, 0);
                        }
                    }
                }
                if (unit.state != 8 && GameUtil.player.canSee || GameUtil.player == unit) {
                    if (GameUtil.player == unit) {
                        roleSprite.drawFrameRects(g, unit.posX >> 10, unit.posY >> 10, 4 + GameUtil.tickCounters[2], 0);
                    } else {
                        roleSprite.drawFrameRects(g, unit.posX >> 10, unit.posY >> 10, 4, 0);
                    }
                }
            }
        }
        if (GameUtil.squadBCount > 0) {
            for (int i = 0; i < GameUtil.squadBCount; i++) {
                BattleUnit unit = (BattleUnit) GameUtil.squadB[i];
                if (unit.shotTotal > 0) {
                    for (int j = 0; j < unit.shotTotal; j++) {
                        SceneActor shot = unit.shots[j];
                        if (shot.state == 0) {
                            roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 14, 0);
                        } else {
                            roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 15, 0);
                        }
                    }
                }
                if (unit.state != 8 && GameUtil.player.canSee || GameUtil.player == unit) {
                    if (GameUtil.player == unit) {
                        roleSprite.drawFrameRects(g, unit.posX >> 10, unit.posY >> 10, 12 + GameUtil.tickCounters[2], 0);
                    } else {
                        roleSprite.drawFrameRects(g, unit.posX >> 10, unit.posY >> 10, 12, 0);
                    }
                }
            }
        }
        if (GameUtil.currentUnit != null) {
            BattleUnit player = GameUtil.currentUnit;
            if (player.shotTotal > 0) {
                for (int j = 0; j < player.shotTotal; j++) {
                    SceneActor shot = player.shots[j];
                    if (shot.state == 0) {
                        roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 22, 0);
                    } else {
                        roleSprite.drawFrameRects(g, shot.posX >> 10, shot.posY >> 10, 23, 0);
                    }
                }
            }
            if (player.state != 8 && GameUtil.player.canSee || GameUtil.player == player) {
                if (GameUtil.player == player) {
                    roleSprite.drawFrameRects(g, player.posX >> 10, player.posY >> 10, 20 + GameUtil.tickCounters[2], 0);
                } else {
                    roleSprite.drawFrameRects(g, player.posX >> 10, player.posY >> 10, 20, 0);
                }
            }
        }
        // Bit 1 of frameCounter flips the colour every two frames; the viewport box uses scroll /
        // 8 since 16-pixel cells become two pixels here.
        g.setColor((GameUtil.frameCounter & 2) == 0 ? 0 : 0xFFFFFF);
        g.drawRect(GameUtil.scrollX >> 3, GameUtil.scrollY >> 3, viewportWidth >> 3, viewportHeight >> 3);
    }

    /**
     * 记录一条事件 (只在特定界面下记录)
     * @param eventType 0=格子被破坏, 1/2=子弹, 3=单位, 4=单位死亡
     * @param worldX 世界坐标x
     * @param worldY 世界坐标y
     * @param direction 方向, 负值按 2 处理
     */
    private void recordEvent(byte eventType, int worldX, int worldY, byte direction) {
        // A negative direction is stored as 2.
        if (direction < 0) {
            direction = 2;
        }

        // Writes only while battleScene.state is 4 or 11 or its previousState is 4; at any other
        // time the call has no effect.
        if (GameCanvas.getInstance().battleScene.state != 4
                && GameCanvas.getInstance().battleScene.previousState != 4
                && GameCanvas.getInstance().battleScene.state != 11) {
            return;
        }

        // 半格精度的坐标
        byte gridY = (byte) (worldY >> 10);
        byte gridX = (byte) (worldX >> 10);

        // The cell, half-coordinate / 2, must lie strictly inside the map's border: with 20 rows
        // only rows 1 to 18 are written.
        if (gridY >> 1 < mapRows - 1 && gridY >> 1 > 0
                && gridX >> 1 > 0 && gridX >> 1 < mapWidth - 1) {
            try {
                outStream.writeByte(gridY);
                outStream.writeByte(gridX);
                // Type goes in the high nibble and direction in the low one: event 3 with
                // direction 9 gives 0x39, which drawPassageView splits with >> 4 and & 0xF.
                outStream.writeByte(eventType << 4 | direction);
            } catch (IOException e) {
            }
        }
    }
}
