/*
 * Keeps a millisecond clock that either counts down to zero or counts up without limit, and draws
 * it as a row of digit images. tick adds or subtracts the wall-clock time since the previous tick
 * and reports when a countdown runs out. drawTime reads remainingMillis and lays out days, hours,
 * minutes and seconds inside a fixed 54-pixel field, placed by the MIDP Graphics anchor bits.
 */
import javax.microedition.lcdui.Graphics;

public final class CountdownTimer {
    /**
     * Wall-clock time of construction or of the last running tick; each tick measures its step
     * from here.
     */
    private long startTime;

    boolean running;

    private boolean countUp;

    long remainingMillis;

    public CountdownTimer(int seconds, boolean countUp, boolean running) {
        this.running = running;
        this.countUp = countUp;
        // Multiplying by a long keeps large second counts from overflowing int arithmetic.
        remainingMillis = seconds * 1000L;
        startTime = System.currentTimeMillis();
    }

    /**
     * digits supplies numerals at indexes 0 to 9, plus the images at 12 and 13 drawn after the
     * hours and after the days; each glyph is drawn with TOP|LEFT (20) over a small rectangle
     * filled in color.
     */
    public final void drawTime(Graphics g, PixelImage[] digits, int x, int y, int color, int anchor) {
        int width;
        if (remainingMillis < 0L)
            remainingMillis = 0L;
        // VCENTER (2) raises the field 4 pixels and BOTTOM (32) raises it 9; TOP leaves y
        // unchanged.
        switch (anchor & 0x32) {
            case 2:
                y -= 4;
                break;
            case 32:
                y -= 9;
                break;
        }
        // HCENTER (1) and RIGHT (8) move x left by half or all of the 54-pixel width.
        switch (anchor & 0xd) {
            case 1:
                x -= 27;
                break;
            case 8:
                x -= 54;
                break;
        }
        // width is the offset at which the largest shown unit starts in the full layout, where
        // each case below starts at its own value; for example 3600 seconds is not above 3600, so
        // minutes is 60, width is 33, and the digits drawn are 6, 0, 0, 0.
        int seconds = (int)(remainingMillis / 1000L);
        if (seconds > 86400) {
            int days;
            if ((days = seconds / 86400) > 99) {
                width = 0;
            } else if (days > 9) {
                width = 4;
            } else {
                width = 8;
            }
        } else if (seconds > 3600) {
            int hours;
            if ((hours = seconds / 3600) > 9) {
                width = 21;
            } else {
                width = 25;
            }
        } else {
            int minutes;
            if ((minutes = seconds / 60) > 9) {
                width = 33;
            } else {
                width = 37;
            }
        }
        int yOffset = y + 1;
        y += 2;
        // Only centred and right-aligned fields add back the skipped width, so their digits keep
        // the same centre or right end whatever units are shown.
        switch (anchor & 0xd) {
            case 1:
                x += width >> 1;
                break;
            case 8:
                x += width;
                break;
        }
        g.setColor(color);
        // Cases fall through, drawing from the largest unit down to seconds
        switch (width) {
            case 0: {
                int hundredsOfDays = seconds / 8640000;
                g.fillRect(x + 1, y, 3, 5);
                // A hundreds-of-days count above 9 is drawn as 0.
                digits[(hundredsOfDays > 9) ? 0 : hundredsOfDays].draw(g, x, yOffset, 20);
                seconds -= hundredsOfDays * 8640000;
                x += 4;
            }
            case 4: {
                int tensOfDays = seconds / 864000;
                g.fillRect(x + 1, y, 3, 5);
                digits[tensOfDays].draw(g, x, yOffset, 20);
                seconds -= tensOfDays * 864000;
                x += 4;
            }
            case 8: {
                int days = seconds / 86400;
                g.fillRect(x + 1, y, 3, 5);
                digits[days].draw(g, x, yOffset, 20);
                seconds -= days * 86400;
                x += 4;
                g.fillRect(x + 1, yOffset, 7, 7);
                digits[13].draw(g, x, y - 2, 20);
                x += 9;
            }
            case 21: {
                int tensOfHours = seconds / 36000;
                g.fillRect(x + 1, y, 3, 5);
                digits[tensOfHours].draw(g, x, yOffset, 20);
                seconds -= tensOfHours * 36000;
                x += 4;
            }
            case 25: {
                int hours = seconds / 3600;
                g.fillRect(x + 1, y, 3, 5);
                digits[hours].draw(g, x, yOffset, 20);
                seconds -= hours * 3600;
                x += 5;
                g.fillRect(x + 1, y + 1, 1, 3);
                digits[12].draw(g, x, y, 20);
                x += 3;
            }
            case 33: {
                int tensOfMinutes = seconds / 600;
                g.fillRect(x + 1, y, 3, 5);
                digits[tensOfMinutes].draw(g, x, yOffset, 20);
                seconds -= tensOfMinutes * 600;
                x += 4;
            }
            case 37: {
                int minutes = seconds / 60;
                g.fillRect(x + 1, y, 3, 5);
                digits[minutes].draw(g, x, yOffset, 20);
                seconds -= minutes * 60;
                x += 5;
                g.fillRect(x + 1, y + 1, 1, 3);
                digits[12].draw(g, x, y, 20);
                x += 3;
                int tens = seconds / 10;
                g.fillRect(x + 1, y, 7, 5);
                digits[tens].draw(g, x, yOffset, 20);
                int ones = seconds - tens * 10;
                x += 4;
                digits[ones].draw(g, x, yOffset, 20);
                break;
            }
        }
    }

    /**
     * Returns true when a countdown step takes the time below zero; because remainingMillis then
     * stays at 0, later running ticks return true again whenever the clock has moved. While
     * running is false startTime is not advanced, so the next running tick also counts the paused
     * interval.
     */
    public final boolean tick() {
        if (!running)
            return false;
        long currentTime;
        long deltaTime = (currentTime = System.currentTimeMillis()) - this.startTime;
        this.startTime = currentTime;
        if (countUp) {
            remainingMillis += deltaTime;
        } else {
            if ((remainingMillis -= deltaTime) < 0L) {
                remainingMillis = 0L;
                return true;
            }
        }
        return false;
    }
}
