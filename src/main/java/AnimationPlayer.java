/*
 * Plays frame-based animations from a Sprite. An action index picks a row of spriteData.sequences
 * (length at [0], default transform at [1], frame ids from [2]), and frameIndex walks along that
 * row. Each draw looks up the current frame's part list in frameData and passes it to drawParts.
 * drawParts either draws a tile of the sprite or, for parts mapped to an attachment slot, another
 * Sprite registered with setPartSprite. init or setSpriteData must run before drawing, because the
 * no-argument constructor leaves spriteData null. The transform comes from the sprite's sequence
 * row unless the three-argument init copied transforms into a local array, which setTransform can
 * then change.
 */
import javax.microedition.lcdui.Graphics;

public class AnimationPlayer {
    private short actionIndex;
    short frameIndex;
    protected Sprite spriteData;
    /**
     * Cleared by init and setAction, and set by the first draw or the first advanceFrame call;
     * advanceFrame only moves frames once it is set.
     */
    private boolean started;
    /**
     * Per-action transform overrides, or a single entry when singleTransform is set; null after
     * the two-argument init, so the sprite's own sequence transform is used instead.
     */
    private byte[] transforms;
    private boolean singleTransform;
    private Sprite[] partSprites;
    /**
     * Sequence to play for each attachment slot; -1 means the slot is not drawn.
     */
    private short[] partSequences;

    public AnimationPlayer() {
        this.spriteData = null;

        this.actionIndex = 0;
        this.frameIndex = 0;

        this.partSprites = null;
        this.partSequences = null;
        this.started = false;
    }

    public AnimationPlayer(Sprite s, int action) {
        this.spriteData = null;

        this.actionIndex = 0;
        this.frameIndex = 0;

        this.partSprites = null;
        this.partSequences = null;
        init(s, action);

    }

    public AnimationPlayer(Sprite s, int action, boolean singleTransform) {
        this.spriteData = null;

        this.actionIndex = 0;
        this.frameIndex = 0;

        this.partSprites = null;
        this.partSequences = null;
        init(s, action, singleTransform);

    }

    // Each part entry takes four shorts: image index, x, y and transform
    private void drawParts(Graphics g, int x, int y, short[] part, int transform) {
        if (!this.started) {
            this.started = true;
        }

        // part[0] holds the part count and entries begin after a three-short header, so index
        // starts at 3 and steps by 4 per part.
        short partCount = part[0];
        int index = 3;

        // With attachment slots, each part's image index is mapped through frameIndexMap; a
        // non-negative slot means the part is replaced by the sprite attached to that slot.
        if (this.spriteData.sliceCount > 0) {
            for (int i = 0; i < partCount; i++) {
                byte imagePart;
                short partIdx;

                // For compressed sprites the mapped value serves as both the imageRects index and
                // the slot; otherwise the raw index is kept for imageRects and only the slot comes
                // from the map.
                if (this.spriteData.compressed) {
                    imagePart = (byte) (partIdx =
                            this.spriteData.frameIndexMap[part[index]]);
                } else {
                    partIdx =
                            part[index];
                    imagePart =
                            this.spriteData.frameIndexMap[partIdx];
                }

                if (imagePart >= 0) {
                    // A slot whose sequence is still -1 (the setSpriteData default) draws nothing
                    // at all, not even the base tile.
                    if (this.partSequences[imagePart] >= 0) {

                        short flag;
                        int x2;
                        int y2;
                        // Part flags above 3 swap axes, so bit 0 shifts x by
                        // imageRects[partIdx][3] and bit 1 shifts y by [2]; otherwise bit 1 shifts
                        // x by [2] and bit 0 shifts y by [3].
                        if ((flag = part[index + 3]) > 3) {
                            x2 =
                                    ((flag & 0x1) > 0)
                                            ? (part[index + 1] + this.spriteData.imageRects[partIdx][3])
                                            : part[index + 1];
                            y2 =
                                    ((flag & 0x2) > 0)
                                            ? (part[index + 2] + this.spriteData.imageRects[partIdx][2])
                                            : part[index + 2];
                        } else {
                            x2 =
                                    ((flag & 0x2) > 0)
                                            ? (part[index + 1] + this.spriteData.imageRects[partIdx][2])
                                            : part[index + 1];
                            y2 =
                                    ((flag & 0x1) > 0)
                                            ? (part[index + 2] + this.spriteData.imageRects[partIdx][3])
                                            : part[index + 2];
                        }

                        int x3, y3;
                        // The frame's own transform is then applied to the offset, swapping axes
                        // above 3. Example: offset (10, 5) with transform 5 gives (-5, 10); with
                        // transform 2 it gives (-10, 5).
                        if (transform > 3) {
                            x3 = (transform & 0x1) > 0 ? (-y2) : y2;
                            y3 = (transform & 0x2) > 0 ? (-x2) : x2;
                        } else {
                            x3 = (transform & 0x2) > 0 ? -x2 : x2;
                            y3 = (transform & 0x1) > 0 ? -y2 : y2;
                        }
                        // The attached sprite's transform is the part flag combined with the frame
                        // transform through Sprite.TRANSFORM_TABLE.
                        this.partSprites[imagePart].drawSequence(g, x + x3,
                                y + y3, this.partSequences[imagePart],
                                (Sprite.TRANSFORM_TABLE)[part[index + 3]][transform]);
                    }

                } else if (this.spriteData.compressed) {
                    // Parts with a negative slot are ordinary tiles: compressed sprites use
                    // drawTile, others use drawTileRect.
                    this.spriteData.drawTile(g, x, y, part, transform, index);
                } else {
                    this.spriteData.drawTileRect(g, x, y, part, transform, index);
                }
                index += 4;
            }
        } else if (this.spriteData.compressed) {
            // Without attachment slots, every part is drawn as a tile with no mapping.
            for (int i = 0; i < partCount; i++) {
                this.spriteData.drawTile(g, x, y, part, transform, index);
                index += 4;
            }
        } else {
            for (int i = 0; i < partCount; i++) {
                this.spriteData.drawTileRect(g, x, y, part, transform, index);
                index += 4;
            }
        }
    }

    public final void drawAt(Graphics g, int x, int y) {
        short transform;

        // In single mode, entry 0 serves every action.
        if (this.transforms == null) {
            transform = this.spriteData.sequences[this.actionIndex][1];
        } else {
            transform = this.transforms[this.singleTransform ? 0 : this.actionIndex];
        }
        drawParts(g, x, y, this.spriteData.frameData[currentFrameId()],
                transform);
    }

    public final void drawFrame(Graphics g, int actionIndex, int x, int y, int frameIndex) {
        // Draws the part list returned by getSequenceFrame(0) with a fixed transform of 2.
        drawParts(g, x, y, this.spriteData.getSequenceFrame(0), 2);
    }

    public final void drawPart(Graphics g, int x, int y, int p, int transform) {
        drawParts(g, x, y, this.spriteData.frameData[p], transform);
    }

    public final int getActionIndex() {
        return this.actionIndex;
    }

    public final int getActionCount() {
        return this.spriteData.sequenceCount;
    }

    public final int[] getOffsets(int actionIndex, int frame, int[] point) {
        return this.spriteData.getFramePoint(0, frame, point);
    }

    /**
     * Reads a two-short point stored after the frame's two runs of four-short entries, whose
     * counts are frame[0] and frame[1], and transforms it the same way drawParts transforms part
     * offsets. pointBuf is allocated when null.
     */
    public final int[] getPartOffset(int partIndex, int[] pointBuf) {
        if (pointBuf == null) {
            pointBuf = new int[2];
        }

        short transform =
                (this.transforms == null)
                        ? this.spriteData.sequences[this.actionIndex][1]
                        : (short) this.transforms[this.singleTransform ? 0 : this.actionIndex];

        short[] frame = this.spriteData.frameData[currentFrameId()];

        // Example: frame[0] = 2, frame[1] = 1 and partIndex 1 give 3 + 8 + 4 + 2 = 17, so
        // frame[17] and frame[18] are read.
        int index =
                3 + (frame[0] << 2) + (frame[1] << 2) + (partIndex << 1);

        if (transform > 3) {
            pointBuf[0] =
                    (transform & 0x1) > 0 ? (-frame[index + 1]) :
                            frame[index + 1];

            pointBuf[1] =
                    (transform & 0x2) > 0 ? (-frame[index]) : frame[index];
        } else {
            pointBuf[0] = (transform & 0x2) > 0 ? (-frame[index]) : frame[index];

            pointBuf[1] =
                    (transform & 0x1) > 0 ? (-frame[index + 1]) :
                            frame[index + 1];
        }
        return pointBuf;
    }

    public final int getBoundsPart() {
        return this.spriteData.frameData[currentFrameId()][2];
    }

    public final int[] getBoundsRect(int t, int cp, int[] rect) {
        return this.spriteData.getFrameRect(0, cp, rect);
    }

    public int getActionLength() {
        return this.spriteData.sequences[this.actionIndex][0];
    }

    public final int getTransform() {
        if (this.transforms == null) {
            return this.spriteData.sequences[this.actionIndex][1];
        } else {
            return this.transforms[this.singleTransform ? 0 : this.actionIndex];
        }
    }

    /**
     * Precondition: action must index spriteData.sequences, since no range check is done here,
     * unlike setAction. The copied transforms let setTransform change an action without writing
     * into the Sprite's sequences.
     */
    public final void init(Sprite s, int action, boolean singleTransform) {
        setSpriteData(s);

        this.started = false;
        this.actionIndex = (short) action;
        this.frameIndex = 0;
        this.singleTransform = singleTransform;

        if (singleTransform) {
            this.transforms =
                    new byte[]{
                            (byte) this.spriteData.sequences[this.actionIndex][1]};
        } else {
            this.transforms = new byte[this.spriteData.sequenceCount];
            for (int i = 0; i < this.transforms.length; i++) {
                this.transforms[i] = (byte) this.spriteData.sequences[i][1];
            }
        }
    }

    /**
     * Clears the override array, so setTransform has no effect until the three-argument init runs
     * again.
     */
    public final void init(Sprite s, int action) {
        setSpriteData(s);
        this.started = false;

        this.actionIndex = (short) action;
        this.frameIndex = 0;

        this.transforms = null;
    }

    public final void setSpriteData(Sprite s) {
        this.spriteData = s;
        // Each call discards earlier attachments: slot sprites become null and slot sequences
        // become -1.
        if (this.spriteData.sliceCount > 0) {
            this.partSprites = new Sprite[this.spriteData.sliceCount];
            this.partSequences = new short[this.spriteData.sliceCount];
            for (int i = 0; i < this.partSequences.length; i++) {
                this.partSequences[i] = -1;
            }
        } else {
            this.partSprites = null;
            this.partSequences = null;
        }
    }

    public final void nextFrame() {
        // Wraps around: with an action length of 4, frame 3 goes back to 0.
        if (this.frameIndex < getActionLength() - 1) {
            this.frameIndex = (short) (this.frameIndex + 1);
        } else {
            this.frameIndex = 0;
        }
    }

    /**
     * Returns true on the last frame and stays there without wrapping. The first call after init
     * or setAction only marks started and returns false, so frame 0 is held for one call unless a
     * draw has already set started.
     */
    public final boolean advanceFrame() {
        if (this.started) {
            if (this.frameIndex < getActionLength() - 1) {
                this.frameIndex = (short) (this.frameIndex + 1);
                return false;
            } else {

                return true;
            }
        } else {
            this.started = true;
            return false;
        }
    }

    /**
     * Like advanceFrame but ignores started, so the first call already moves off frame 0.
     */
    public final boolean advanceNoLoop() {
        if (this.frameIndex < getActionLength() - 1) {
            this.frameIndex = (short) (this.frameIndex + 1);
            return false;
        } else {

            return true;
        }
    }

    public final void setAction(int a) {
        // An out-of-range action throws IndexOutOfBoundsException; a valid one restarts at frame 0
        // with started cleared.
        if ((a < 0) || (a >= this.spriteData.sequenceCount)) {
            new StringBuffer().append("actionIndex: ").append(a).append(
                    "   sp.actionCount:").append(this.spriteData.sequenceCount)
                    .toString();
            throw new IndexOutOfBoundsException();
        }
        this.started = false;

        this.actionIndex = (short) a;
        this.frameIndex = 0;
    }

    public final void setFrameIndex(int frame) {
        // Valid frames run from 0 to getActionLength() - 1 of the current action.
        if (frame < 0 || frame >= getActionLength()) {
            throw new IndexOutOfBoundsException();
        }
        this.frameIndex = (short) frame;
    }

    public final void setTransform(byte transform) {
        // Writes the override for the current action, or slot 0 in single mode.
        if (this.transforms != null) {
            this.transforms[this.singleTransform ? 0 : this.actionIndex] = transform;
        }
    }

    public final void setPartSequence(int partIndex, int sequence) {
        // partIndex is mapped through frameIndexMap to a slot; the sequence is stored only when a
        // sprite is already attached there.
        byte partSlotIdx =
                this.spriteData.frameIndexMap[partIndex];

        if (this.partSprites[partSlotIdx] != null) {
            this.partSequences[partSlotIdx] = (short) sequence;
        }
    }

    public final void setPartSprite(int partIndex, Sprite eqSprite, int sequence) {
        byte partSlotIdx =
                this.spriteData.frameIndexMap[partIndex];
        this.partSprites[partSlotIdx] = eqSprite;
        this.partSequences[partSlotIdx] = (short) sequence;
    }

    private int currentFrameId() {
        // Frame ids start at index 2 of the sequence row, so frameIndex 1 reads entry [3].
        return this.spriteData.sequences[this.actionIndex][2
                + this.frameIndex];
    }

}
