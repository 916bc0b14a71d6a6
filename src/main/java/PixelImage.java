/*
 * Wraps an LCDUI Image with a cached short width and height, for drawing on a 240 by 320 screen
 * and for pixel work. The image comes from an existing Image, from encoded bytes, or as a new
 * mutable image filled with one color, and only that last kind can be drawn into, as the mutable
 * flag records. makeTransparent and setAlpha read the pixels as ARGB, rewrite them and swap in an
 * immutable RGB image. After that, getGraphics returns null and fillBackground and drawOnto return
 * false. The first draw by any instance sets the screen clip, guarded by the shared static
 * clipApplied flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage {

    public short height;
    private Image image;
    public static boolean clipApplied = false;
    private boolean mutable;
    public short width;

    public PixelImage(Image image) {
        width = 0;
        height = 0;
        this.image = null;
        mutable = false;
        this.image = image;
        width = (short)this.image.getWidth();
        height = (short)this.image.getHeight();
    }

    public PixelImage(byte imageData[])
    {
        width = 0;
        height = 0;
        image = null;
        mutable = false;
        image = Image.createImage(imageData, 0, imageData.length);
        width = (short)image.getWidth();
        height = (short)image.getHeight();
    }

    public PixelImage(int w, int h, int rgbColor)
    {
        width = 0;
        height = 0;
        image = null;
        mutable = false;
        // Only this constructor yields an image that can be drawn into. The font set below applies
        // to this local Graphics object alone.
        image = Image.createImage(w, h);
        Graphics graphics = image.getGraphics();
        graphics.setColor(rgbColor);
        graphics.fillRect(0, 0, w, h);
        graphics.setFont(GameCanvas.defaultFont);
        width = (short)w;
        height = (short)h;
        mutable = true;
    }

    public final void makeTransparent(int rgbColor)
    {
        // Matching compares whole ARGB words as getRGB returns them, so rgbColor needs its alpha
        // byte; colorToRgb gives such a value.
        int pixels[] = getPixels();
        boolean hasAlpha = false;
        for(int i = 0; i < pixels.length; i++)
        {
            // A matching pixel has every bit cleared, which makes it fully transparent black.
            if(pixels[i] == rgbColor)
                pixels[i] &= 0;
            // hasAlpha also turns true for pixels that were already fully transparent, so
            // createRGBImage processes alpha whenever any pixel has a zero alpha byte.
            if(!hasAlpha && (pixels[i] & 0xff000000) == 0)
                hasAlpha = true;
        }

        // an RGB image is immutable, whether or not a pixel turned transparent
        mutable = false;
        image = Image.createRGBImage(pixels, width, height, hasAlpha);
    }

    public final void drawTranslucent(Graphics graphics, int destX, int destY, int srcX, int srcY)
    {
        // The clip is applied once, to whichever Graphics is drawn on first, and later draws on
        // any Graphics skip it.
        if(!clipApplied)
        {
            graphics.setClip(0, 0, 240, 320);
            clipApplied = true;
        }
        // Nothing is drawn when the image lies wholly off screen.
        if(GameUtil.isOnScreen(destX, destY, image.getWidth(), image.getHeight(), 0, 0, 240, 320))
        {
            int pixels[] = getPixels();
            int alpha = 100 << 24;
            // Pixels equal to 0 stay fully transparent. The translucent copy is built anew on
            // every call, and the stored image is left unchanged.
            for(int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++)
                if(pixels[pixelIndex] != 0)
                    pixels[pixelIndex] = alpha | pixels[pixelIndex] & 0xffffff;
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(Image.createRGBImage(pixels, width, height, true), destX, destY, 20);
        }
    }

    public final void draw(Graphics graphics, int destX, int destY, int anchor)
    {
        if(!clipApplied)
        {
            graphics.setClip(0, 0, 240, 320);
            clipApplied = true;
        }
        graphics.drawImage(image, destX, destY, anchor);
    }

    public final void drawTransformed(Graphics graphics, int destX, int destY, int transform)
    {
        if(!clipApplied)
        {
            graphics.setClip(0, 0, 240, 320);
            clipApplied = true;
        }
        // Transform 0 is TRANS_NONE, so a plain drawImage suffices.
        if(transform == 0)
            graphics.drawImage(image, destX, destY, 20);
        else
            graphics.drawRegion(image, 0, 0, width, height, transform, destX, destY, 20);
    }

    public final void drawRegion(Graphics graphics, int destX, int destY, int srcX, int srcY, int srcWidth, int srcHeight, int transform)
    {
        if(!clipApplied)
        {
            graphics.setClip(0, 0, 240, 320);
            clipApplied = true;
        }
        graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, destX, destY, 20);
    }

    private int[] getPixels()
    {
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /**
     * Fills a 1 by 1 mutable image with the color and reads it back, giving the ARGB value the
     * device really stores after its color rounding.
     */
    public static int colorToRgb(int rgbColor)
    {
        Image image = Image.createImage(1, 1);
        Graphics graphics = image.getGraphics();
        graphics.setColor(rgbColor);
        graphics.fillRect(0, 0, 1, 1);
        int pixels[] = new int[1];
        image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
        return pixels[0];
    }

    public final Graphics getGraphics()
    {
        if(!mutable)
            return null;
        else
            return image.getGraphics();
    }

    public final int getHeight()
    {
        return height;
    }

    public final Image getImage()
    {
        return image;
    }

    public final int getWidth()
    {
        return width;
    }

    public final void setAlpha(int alpha)
    {
        int pixels[] = getPixels();
        // alpha belongs in 0 to 255 and becomes the top byte: 128 gives 0x80000000, so an opaque
        // red 0xFFFF0000 turns into 0x80FF0000.
        int alphaColor = alpha << 24;
        for(int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++)
            if(pixels[pixelIndex] != 0)
                pixels[pixelIndex] = alphaColor | pixels[pixelIndex] & 0xffffff;

        mutable = false;
        image = Image.createRGBImage(pixels, width, height, true);
    }

    public final boolean fillBackground(int x, int y, int width, int height, int rgbColor)
    {
        if(!mutable)
        {
            return false;
        } else
        {
            Graphics g = image.getGraphics();
            g.setColor(rgbColor);
            g.fillRect(x, y, width, height);
            return true;
        }
    }

    /**
     * Draws target into this image with its top-left corner at destX, destY, so this image must be
     * of the mutable kind.
     */
    public final boolean drawOnto(PixelImage target, int destX, int destY, int srcX)
    {
        if(!mutable)
        {
            return false;
        } else
        {
            target.draw(image.getGraphics(), destX, destY, 20);
            return true;
        }
    }
}
