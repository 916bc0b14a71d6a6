/*
 * Shows colored text inside a clipped view, either as one horizontal run of strings or as wrapped
 * lines stacked down the view. An init method picks the mode, clears the buffers and sets the
 * view. addLine then stores strings and totals their width or height to detect overflow, and paint
 * draws only the visible part each frame. A single-line run that overflows scrolls on its own
 * after a pause, while multi-line text moves through scroll. With fixedLine set, fixed 12 and 13
 * pixel heights and GameUtil.drawVectorText replace the font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Description: 纯文本滚动栏</p>
 */
final class TextPanel {
    /**
     * Buffer of at least 30 slots; slots past count stay null, and the draw loops treat null as an
     * end or a gap.
     */
    private String[] lines;
    private int[] itemColors;

    private Font font;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private final static byte MODE_SINGLE_LINE = 0;
    private final static byte MODE_MULTI_LINE = 1;
    private byte mode;
    /**
     * Total width of all strings in single-line mode, or total height of all lines in multi-line
     * mode.
     */
    private short contentSize;
    /**
     * Screen positions of the content's left edge (scrollX) and top edge (scrollY); both start at
     * the view origin.
     */
    private int scrollX;
    private int scrollY;
    private byte scrollStep;
    private boolean overflow;
    private int count;
    private boolean fixedLine;
    private byte pauseTimer;
    private boolean autoScroll;
    public final boolean hasOverflow()
    {
      return overflow;
    }
    /**
     * Only this constructor sets fixedLine; the font stays null, so the drawing paths use fixed
     * heights and GameUtil.drawVectorText.
     */
    public TextPanel(boolean extFont)
    {
        this.fixedLine=true;
        this.font = null;
    }
    public TextPanel()
    {
      this.font = GameCanvas.defaultFont;
    }
    /**
     * One of the init methods must run first, since it allocates lines and itemColors.
     */
    public final void addLine(final String line, final int color) {
        if (mode == MODE_SINGLE_LINE) {
            // After 30 entries, further strings and colors go through GameUtil's append helpers
            // instead of being stored by index.
            if (count >= 30) {
                lines = GameUtil.appendString(lines, line);
                itemColors = GameUtil.appendInt(itemColors, color);
            }
            else
            {
                lines[count] = line;
                itemColors[count] = color;
            }
            count++;
            contentSize += GameUtil.textWidth(line,font);
            overflow = contentSize > viewWidth;
        } else if (mode == MODE_MULTI_LINE) {
            // Each wrapped piece takes its own slot and adds one line height. Example: font height
            // 12 gives 13 per line, so in a 60-pixel view the fifth line brings contentSize to 65
            // and sets overflow.
            String[] textLines = GameUtil.wrapText(line, viewWidth, font, true);
            for (int i = 0; i < textLines.length; i++) {
                if (count >= 30) {
                    lines = GameUtil.appendString(lines, textLines[i]);
                    itemColors = GameUtil.appendInt(itemColors, color);
                }
                else{
                lines[count] = textLines[i];
                itemColors[count] = color;
                }
                count++;
                contentSize += fixedLine ? 13 : (font.getHeight() + 1);
            }
            overflow = contentSize > viewHeight;
        }
    }
    public final void scroll(boolean down)
    {
      // Manual scrolling works only for overflowing multi-line text with auto scrolling off.
      if (mode != MODE_MULTI_LINE || autoScroll || !overflow) return ;
      if (down) {
        scrollY += scrollStep;
        // Scrolling down raises scrollY to show earlier lines and stops once the first line
        // reaches the top of the view.
        if(scrollY>viewY) scrollY=viewY;
      } else
      {
        scrollY -= scrollStep;
        // Lowest top edge that still fills the view: viewY 100, height 60 and content 130 give 30,
        // which puts the last line's bottom at the view bottom; the next line keeps short content
        // from moving up.
        int scrollYMin = (viewY + viewHeight- contentSize);
        if(scrollYMin>viewY) scrollYMin=viewY;
        if(scrollY<scrollYMin) scrollY=scrollYMin;
      }
    }
    public final void paint(final Graphics g) {
      GameUtil.clipTo(g,viewX,viewY,viewWidth,viewHeight);
        switch (mode) {

            case MODE_SINGLE_LINE:
                // Text that does not overflow ignores scrollX and starts at the view's left edge;
                // strings wholly left of the view are skipped, and drawing stops at the first
                // string starting past its right edge.
                int currentX = overflow ? scrollX : viewX;
                int endX = viewX + viewWidth;

                if(fixedLine)
                {
                    for (int i = 0; i < lines.length && lines[i] != null; i++) {
                        String line = lines[i];
                        int tmpX = currentX + GameUtil.textWidth(line,font);
                        //当前串未进入裁剪区域
                        if (tmpX <= viewX) {
                            currentX = tmpX;
                            continue;
                        }
                        //当前串超出裁剪区域
                        if (currentX >= endX) {
                            break;
                        }
                        GameUtil.drawVectorText(g,line, currentX,viewY,itemColors[i],0,Graphics.LEFT | Graphics.TOP);
                        currentX = tmpX;
                    }
                }
                else
                {
                  for (int i = 0; i < lines.length && lines[i] != null; i++) {
                    String line = lines[i];
                    int tmpX = currentX + GameUtil.textWidth(line,font);
                    //当前串未进入裁剪区域
                    if (tmpX <= viewX) {
                      currentX = tmpX;
                      continue;
                    }
                    //当前串超出裁剪区域
                    if (currentX >= endX) {
                      break;
                    }
                    g.setColor(itemColors[i]);
                    g.drawString(line, currentX,viewY,Graphics.LEFT | Graphics.TOP);
                    currentX = tmpX;
                  }
                }
                break;
            case MODE_MULTI_LINE:
                int lineH = fixedLine?13:font.getHeight() + 1;
                int startIndex = (viewY - scrollY) / lineH;
                if(startIndex<0) startIndex=0;
                int endIndex = (viewY - scrollY + viewHeight) / lineH + 1;
                // endIndex is inclusive, so it is capped at the last slot; null slots still
                // advance posY.
                if(endIndex>=lines.length) endIndex=lines.length-1;
                int posY = scrollY + startIndex * lineH;
                if(fixedLine)
                {
                  for (int i = startIndex; i <= endIndex; i++) {
                    if (lines[i] == null) {
                      posY += lineH;
                      continue;
                    }
                    GameUtil.drawVectorText(g,lines[i],viewX,posY,itemColors[i],0,Graphics.LEFT | Graphics.TOP);
                    posY += lineH;
                  }
                }else
                {

                  for (int i = startIndex; i <= endIndex; i++) {
                    if (lines[i] == null) {
                      posY += lineH;
                      continue;
                    }
                    g.setColor(itemColors[i]);
                    g.drawString(lines[i], viewX,posY,Graphics.LEFT | Graphics.TOP);
                    posY += lineH;
                  }
                }
                break;
            default:
                break;
        }
        // Once pauseTimer runs out, each paint moves the content by scrollStep toward its start
        // edge and restarts it from the far edge after it has fully passed; the timer is not
        // refilled here, so the pause happens only once per init.
        if (overflow&&autoScroll) {
          if (pauseTimer > 0) {
            pauseTimer--;
          } else {
            switch (mode) {
              case MODE_SINGLE_LINE:
                scrollX -=scrollStep;
                if (scrollX + contentSize < viewX) {
                  scrollX = viewX + viewWidth;
                }
                break;
              case MODE_MULTI_LINE:
                  scrollY -= scrollStep;
                  if (scrollY + contentSize < viewY) {
                    scrollY = viewY + viewHeight;
                  }
                break;
              default:
                break;
            }
          }
        }
        GameUtil.resetClip(g);
    }


    /**
     * 初始化为单行滚动
     */
    public final void initSingleLine(final int x,final int y,final int width)
    {
        mode = MODE_SINGLE_LINE;
        reset();
        viewX=x;
        viewY=y;
        viewWidth=width;
        viewHeight = fixedLine?12:font.getHeight();
        scrollX = viewX;
        scrollY = viewY;
        scrollStep = 5;
        pauseTimer = 10;
        autoScroll = true;
    }
    /**
     * Keeps a grown buffer size instead of dropping back to 30, but clears all entries and totals.
     */
    private void reset() {
        int buffLen = 30;
        if (lines != null && lines.length > buffLen) {
            buffLen = lines.length;
        }

        lines = new String[buffLen];
        itemColors = new int[buffLen];
        overflow = false;
        count = 0;
        contentSize = 0;
    }
    public final void initMultiLine(final int[] bounds,boolean full) {
        mode = MODE_MULTI_LINE;
        reset();

        viewX = bounds[0];
        viewY = bounds[1];
        viewWidth = bounds[2];
        viewHeight = bounds[3];
        scrollX = viewX;
        scrollY = viewY;
        autoScroll = false;
        scrollStep = 5;
        pauseTimer = 20;
    }
}
