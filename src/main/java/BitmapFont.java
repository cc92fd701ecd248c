import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer.
 */
public final class BitmapFont {

    // font image
    private Image glyphs;

    // font characteristics
    private int spacing;
    private byte fontAscent;
    private byte fontDescent;

    // glyph data
    private byte[] posXGlyphs;       // x-pos of glyphs within bitmap
    private short[] posYGlyphs;      // y-pos of glyphs within bitmap
    private byte[] advGlyphs;        // advance widths (also the glyph widths)
    private byte[] sizeYGlyphs;      // height of glyphs
    private byte[] offsetYGlyphs;    // y-offsets of glyphs above the baseline
    private int[] charTable;   // contains char to index mapping

    // fallback
    private Font font;
    private boolean shadow;
    private int color;
    private int shadowColor;

    /**
     * Creates new instance of BitmapFont.
     *
     * @param image sprite font image
     * @param is    input stream for file
     */
    public BitmapFont(Image image, DataInputStream is, Font fallbackFont, int color, int shadowColor)
            throws IOException {
        if (image != null) { // load font from data
            // load font image
            glyphs = image;

            // load number of characters
            int numglyphs = is.readShort();

            // load font char spacing & line height
            spacing = is.readByte();
            fontAscent = is.readByte();
            fontDescent = is.readByte();

            // table size: smallest power of two not below 4/3 of the glyph count
            int size = 1;
            // The table length must be a power of two because lookups mask with length - 1. The
            // extra third keeps empty cells so probes can stop. 100 glyphs give 133, so 256 cells.
            while (size < numglyphs * 4 / 3) {
                size <<= 1;
            }
            // allocate character table
            allocateTable(size);

            // reserve room for glyph data
            posXGlyphs = new byte[numglyphs];
            posYGlyphs = new short[numglyphs];
            advGlyphs = new byte[numglyphs];
            sizeYGlyphs = new byte[numglyphs];
            offsetYGlyphs = new byte[numglyphs];

            // read character and group count
            int group, chr;

            while (numglyphs > 0) {
                // load glyph group
                group = is.read();
                // load first character of current group
                chr = is.readChar();
                // iterate each character of the current group
                while (group-- > 0) {
                    // Slots fill from the last index downward, so the first glyph in the file
                    // lands at the highest index. The group counts in the file must add up to the
                    // glyph count.
                    int g = --numglyphs;    // assign chr to current glyph slot

                    // store glyph data
                    posXGlyphs[g] = is.readByte();
                    posYGlyphs[g] = is.readShort();
                    advGlyphs[g] = is.readByte();
                    sizeYGlyphs[g] = is.readByte();
                    offsetYGlyphs[g] = is.readByte();

                    // add chr to index mapping
                    insertEntry((char) chr++, (short) g);
                }
            }
        } else { // use system font
            font = fallbackFont;
            this.color = color;
            this.shadowColor = shadowColor;
            // A shadow colour of -1 turns the shadow off.
            shadow = shadowColor != -1;
        }
    }

    /**
     * Returns index of the specified char. Provides fallback to ' ' if char could
     * not been found.
     *
     * @param chr char to return index for
     * @return index of chr
     */
    private int glyphIndex(char chr) {
        int index;

        // lookup index for the specified char
        index = lookupIndex(chr);

        // try again with ' ', if character not available
        if (index == -1) {
            // The font data needs a glyph for ' ', since callers index the glyph arrays with this
            // result.
            index = lookupIndex(' ');
        }
        return index;
    }

    /**
     * Returns width of specified string if rendered with this font.
     *
     * @param str string to get width of
     * @return width of string in pixels
     */
    public final int stringWidth(String str) {
        if (glyphs != null) {
            int width = 0;

            // sum advance widths of all characters
            for (int i = 0; i < str.length(); i++) {
                // lookup glyph index for this char
                int index = glyphIndex(str.charAt(i));

                // update string width with advance of current char
                width += advGlyphs[index];

                // add spacing between characters
                width += spacing;
            }

            // subtract right-spacing if space between letters are < 0
            if (spacing < 0) {
                // A negative spacing was also added after the last char, and this takes it back.
                // Three 5-px glyphs with spacing -1 give 15 - 3 + 1 = 13.
                width -= spacing;
            }

            return width;
        } else {
            // The shadow adds one pixel on each side.
            return font.stringWidth(str) + (shadow ? 2 : 0);
        }
    }

    /**
     * Returns width of specified char if rendered with this font.
     *
     * @param chr char to get width of
     * @return width of char in pixels
     */
    public final int charWidth(char chr) {
        if (glyphs != null) {
            // lookup glyph index for this char
            int index = glyphIndex(chr);

            // return advance of current char
            return advGlyphs[index] + spacing;
        } else {
            // No shadow pixels are added here; shadowOffset reports them.
            return font.charWidth(chr);
        }
    }

    // Extra pixels taken by the shadow of the fallback font.
    public final int shadowOffset() {
        if (glyphs != null) {
            return 0;
        } else if (shadow) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Returns height of this font in pixel.
     *
     * @return font height in pixels
     */
    public final int getHeight() {
        if (glyphs != null) {
            // Spacing is not part of the height.
            return fontAscent + fontDescent;
        } else {
            return font.getHeight() + (shadow ? 2 : 0);
        }
    }

    /**
     * Draws specified string using this font.
     *
     * @param g      graphics context
     * @param str    string to draw
     * @param x      x-Position for anchor
     * @param y      y-Position for anchor
     * @param anchor anchor flags
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        if (glyphs != null) {
            int index, cx, cy, cw, ch;
            char chr;

            // calculate anchor position
            if ((anchor & Graphics.HCENTER) != 0) {
                // The shift rounds the half width down.
                x -= stringWidth(str) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= stringWidth(str);
            }
            if ((anchor & Graphics.TOP) != 0) {
                // From here y is the baseline. TOP moves it down by the ascent, BOTTOM moves it up
                // by the descent, and BASELINE leaves it.
                y += fontAscent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= fontDescent;
            }
            // vertically centered anchors are not drawn
            if ((anchor & Graphics.VCENTER) != 0) {
                return;
            }

            // save canvas clip
            cx = g.getClipX();
            // The caller's clip is saved so it can be restored after the per-glyph clipping.
            cy = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();

            // draw string by drawing each single char
            for (int i = 0; i < str.length(); i++) {
                // get current character
                chr = str.charAt(i);

                // lookup glyph index for this char
                index = glyphIndex(chr);

                // get advance of current char
                int adv = advGlyphs[index];

                // skip blanks
                if (chr != ' ') {
                    // get offset of the glyph top above the baseline
                    int offsetY = offsetYGlyphs[index];

                    // clip blitting area
                    int edx = cx + cw;
                    int edy = cy + ch;

                    // This intersects the caller's clip with the glyph's cell, which is adv pixels
                    // wide and runs sizeY rows down from y - offsetY, so only that part of the
                    // atlas shows.
                    int cminx = Math.max(cx, x);
                    int cmaxx = Math.min(edx, x + adv);
                    int cminy = Math.max(cy, y - offsetY);
                    int cmaxy = Math.min(edy, y - offsetY + sizeYGlyphs[index]);

                    // When the glyph lies wholly outside the clip, this makes the width or height
                    // zero rather than negative.
                    cmaxx = Math.max(cminx, cmaxx);
                    cmaxy = Math.max(cminy, cmaxy);

                    // The atlas is drawn shifted so the glyph's bitmap position lands at the
                    // cell's top-left corner.
                    g.setClip(cminx, cminy, cmaxx - cminx, cmaxy - cminy);

                    // draw current character
                    g.drawImage(glyphs, x - (posXGlyphs[index] & 255), y - posYGlyphs[index] - offsetY,
                            Graphics.TOP | Graphics.LEFT);
                }

                // advance to next character
                x += adv + spacing;
            }

            // reset canvas clip
            g.setClip(cx, cy, cw, ch);

        } else {
            // set graphics font
            g.setFont(font);

            // save text color
            int oldColor = g.getColor();

            // draw shadow
            if (shadow) {
                // This shifts the text one pixel inward, so the one-pixel shadow copies stay
                // inside the box that stringWidth and getHeight report with 2 extra pixels.
                // Centred anchors are not shifted.
                if ((anchor & Graphics.LEFT) != 0) {
                    x += 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= 1;
                }
                if ((anchor & Graphics.TOP) != 0) {
                    y += 1;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= 1;
                }
                // The shadow is drawn at the four orthogonal neighbours before the text, so the
                // text covers it.
                g.setColor(shadowColor);
                g.drawString(str, x, y - 1, anchor);
                g.drawString(str, x - 1, y, anchor);
                g.drawString(str, x + 1, y, anchor);
                g.drawString(str, x, y + 1, anchor);
            }

            // draw text
            g.setColor(color);
            g.drawString(str, x, y, anchor);

            // reset text color
            g.setColor(oldColor);
        }
    }

    /**
     * Allocates the character table with the given size.
     */
    private void allocateTable(int size) {
        charTable = new int[size];
    }

    /**
     * Maps specified character to specified index into the glyph tables.
     */
    private void insertEntry(char chr, short index) {
        int key;

        // hash character to an index into the character table
        key = hashChar(chr);

        // scan table for empty cell (cell equal to 0)
        for (int i = 0; i < charTable.length; i++) {
            // put value to table cell if it is empty
            if (charTable[key & (charTable.length - 1)] == 0) {
                // An entry packs the char in the high 16 bits and the glyph index in the low 16,
                // so 'A' at index 3 becomes 0x00410003. A zero cell means empty.
                charTable[key & (charTable.length - 1)] = (chr << 16 | index & 65535);
                break;
            }
            // continue scanning the table, if cell is not empty
            else {
                // Linear probing: the mask wraps the key back to the start of the table, and the
                // loop limits the scan to one pass.
                key++;
            }
        }
    }

    /**
     * Looks up the index belonging to the specified character. Returns -1 if
     * character was not found.
     *
     * @param chr character to lookup
     * @return index of chr or -1, if not found
     */
    private int lookupIndex(char chr) {
        int key, entry;

        key = hashChar(chr); // initial index in table

        // scan table for empty cell (cell equal to 0)
        for (int i = 0; i < charTable.length; i++) {
            // return undef, if entry is empty
            if ((entry = charTable[key & (charTable.length - 1)]) == 0) {
                // Entries are never removed, so reaching an empty cell proves the char was never
                // inserted.
                return -1;
            }
            // return value, if keys match
            else if (entry >>> 16 == chr) {
                // The unsigned shift keeps chars at or above 0x8000 from coming out negative.
                return entry & 65535;
            }
            // continue scanning the table, otherwise
            else {
                key++;
            }
        }

        // nothing was found
        return -1;
    }

    /**
     * Computes hash value of character.
     *
     * @param c char value to hash
     * @return hash value of input char
     */
    private static int hashChar(char c) {
        // The product may overflow int. Callers only use its low bits after masking, so the
        // wraparound does not matter.
        return (c + 4660) * (c + 17185);
    }
}
