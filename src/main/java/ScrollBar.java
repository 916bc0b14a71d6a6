/*
 * Vertical scroll bar that maps a content position onto a thumb moving along a track between an up
 * arrow at the top and a down arrow at the bottom. setRange fixes the total and visible amounts
 * and sizes the thumb. setPosition or setOffset then moves it, and updateThumb turns the position
 * into a pixel offset clamped inside the track. draw paints the track, the thumb and both arrow
 * frames only when the content does not fit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 垂直式滚动条控件。
 */
public final class ScrollBar extends Widget {

    private short maxValue;
    private short extent;

    private short position;

    /**
     * 滚动条上的滑块顶端的Y值
     */
    private short thumbPos;
    private short trackLength; //卷轴长度
    /**
     * Y where the track starts, just below the up arrow; thumb offsets are measured from here.
     */
    private short origin;
    private short thumbLength; //滑块长度
    private short value;
    /**
     * Arrow rectangles as x, y, width, height; both arrows are squares as wide as the widget.
     */
    private short[] downArrow;
    private short[] upArrow = new short[4];

    public ScrollBar(byte appearance, int x, int y, int imgW, int imgH, int anchor) {
        super((byte) 17,
              (short) 8, (short) imgH, (short) x, (short) y, (short) anchor,
              new short[] {
              0, 0, 0, 0, 0});
        downArrow = new short[4];

        upArrow[2] = width;
        upArrow[3] = width;
        downArrow[2] = width;
        downArrow[3] = width;
        origin = (short) (bounds[1] + upArrow[3]);
        // The shift binds after the addition, so this is height minus two arrow heights: height
        // 100 with width 8 gives a track of 84.
        this.trackLength = (short) (height - (0 + upArrow[3] << 1));

        upArrow[0] = bounds[0];
        upArrow[1] = bounds[1];
        downArrow[0] = upArrow[0];
        downArrow[1] = (short) (bounds[1] + height -
                              upArrow[3]);
    }

    public ScrollBar() {
        this.downArrow = new short[4];
    }

    //绘制滚动条
    public final void draw(Graphics g, int thumbColor, int trackColor) {
        if (isScrollable()) {
            g.setColor(trackColor);

            //先绘制滚动条区域
            g.fillRect(rows[0][0],
                       rows[0][1] + upArrow[3],
                       rows[0][2],
                       rows[0][3] - upArrow[3] -
                       downArrow[3]);
            //绘制滑块
            g.setColor(thumbColor);
            // The thumb and arrows get the same 32 and 58 offsets that the arrow-rect getters add,
            // so hit tests match what is drawn.
            g.fillRect(rows[0][0] + 1, thumbPos + 58, bounds[2] - 2,
                       thumbLength);

            Widget.manager.frameSprite.drawImage(g,upArrow[0]+32, upArrow[1]+58, 0,
                                      Graphics.LEFT | Graphics.TOP);
            Widget.manager.frameSprite.drawImage(g,downArrow[0]+32, downArrow[1]+58, 1,
                                      Graphics.LEFT | Graphics.TOP);
        }
    }

    public final short getValue() {
        return value;
    }

    public final int[] getDownArrowRect() {
        int[] r=new int[4];
        r[0] = downArrow[0]+32;
        r[1] = downArrow[1]+58;
        r[2] = downArrow[2];
        r[3] = downArrow[3];
        return r;
    }

    public final int[] getUpArrowRect() {
        int[] r = new int[4];
        r[0] = upArrow[0]+32;
        r[1] = upArrow[1]+58;
        r[2] = upArrow[2];
        r[3] = upArrow[3];

        return r;
    }

    public final boolean isScrollable() {
        // Equal totals do not scroll.
        return maxValue > extent ? true : false;
    }

    /**
     * Sets the pixel offset directly, bypassing position; only thumbPos is clamped, and value
     * keeps whatever was passed.
     */
    public final void setOffset(short offset) {
        this.value=offset;
        this.thumbPos = (short) (this.origin + value);
        if (this.thumbPos < this.origin + 1) {
            this.thumbPos = (short) (this.origin + 1);
        } else if (this.thumbPos >= this.origin + trackLength - 1 - thumbLength) {
            this.thumbPos = (short) (this.origin + trackLength - 1 - thumbLength);
        }
    }


    /**
     * 设置滚动条的属性
     *
     * @param maxValue 最大数值(或总体数值)
     * @param extent 最大滑动范围数值(滑块长度相对滚动条长度)
     */
    public final void setRange(short maxValue, short extent) {
        this.maxValue = maxValue;
        this.extent = extent;
        if (this.maxValue <= this.extent) {
            // The whole content fits, so the thumb spans the track less one pixel at each end.
            thumbLength = (short) (trackLength - 2);
        } else {
            // Example: track 84, max 200, extent 50 gives a thumb of 21.
            thumbLength = (short) (trackLength * this.extent / maxValue); //滑块长度
            if (thumbLength < 1) { //滑块至少保留一个像素
                thumbLength = 1;
            }
        }
        updateThumb();
    }

    public final void setPosition(short value) {
        if (value < 0) {
            value = 0;
        } else if (value >= maxValue) {
            value = maxValue;
        }
        this.position = value;
        updateThumb();
    }

    /**
     * 根据卷轴属性更新卷轴,使之与卷轴窗口内数值同步
     */
    private void updateThumb() {
        // Example continuing from setRange: position 100 gives value 83*100/200 = 41, so thumbPos
        // is origin+41; the largest allowed is origin+84-1-21 = origin+62.
        if (maxValue <= extent) {
            this.value = 0;
            this.thumbPos = (short) (this.origin + 1);
        } else {
            this.value = (short) ( (trackLength - 1) * position /
                                  maxValue);
            this.thumbPos = (short) (this.origin + value);
            if (this.thumbPos < this.origin + 1) {
                this.thumbPos = (short) (this.origin + 1);
            } else if (this.thumbPos >=
                       this.origin + trackLength - 1 - thumbLength) {
                this.thumbPos = (short) (this.origin + trackLength -
                                         1 - thumbLength);
            }
        }
    }
}
