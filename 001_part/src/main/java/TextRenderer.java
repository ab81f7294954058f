/*
 * Draws strings from two glyph sheets, one with 9x8 cells for capitals (or for every character in
 * alt mode) and one with 5x10 cells for everything else. charIndex gives a character's cell
 * number, glyphImage and the size helpers pick the sheet and cell size, and drawWrapped draws word
 * by word, wrapping at the screen width stored by loadFonts. loadFonts must run before any drawing
 * or measuring, since it sets both sheets and screenWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    private static int screenWidth;
    private static Image capsImage;
    private static boolean altFontMode = false;
    public static boolean disabled = false;
    private static Image lowerImage;

    /**
     * Both cases map to 0-25 because each case has its own sheet. Digits map '0' (48) to 29
     * through '9' to 38; the listed punctuation and accented characters take 26-28 and 39-49;
     * anything else, space included, gets 50.
     */
    public static final int charIndex(char character) {
        if(character >= 'A' && character <= 'Z')
        {
            return character - 65;
        } else
        if(character >= 'a' && character <= 'z')
        {
            return character - 97;
        } else
        if(character >= '0' && character <= '9')
        {
            return character - 19;
        } else
        if(character == '!')
        {
            return 26;
        } else
        if(character == '.')
        {
            return 27;
        } else
        if(character == '\'')
        {
            return 28;
        } else
        if(character == '-')
        {
            return 39;
        } else
        if(character == '%')
        {
            return 40;
        } else
        if(character == '#')
        {
            return 41;
        } else
        if(character == ',')
        {
            return 42;
        } else
        if(character == '\340')
        {
            return 43;
        } else
        if(character == '\351')
        {
            return 44;
        } else
        if(character == '\344')
        {
            return 45;
        } else
        if(character == '\366')
        {
            return 46;
        } else
        if(character == '\345')
        {
            return 47;
        } else
        if(character == '\353')
        {
            return 48;
        } else
        if(character == '\374')
        {
            return 49;
        } else
        {
            return 50;
        }
    }

    public static final int drawText(Graphics graphics, String string, int x, int y)
    {
            return drawWrapped(graphics, string, x, y);
    }

    /**
     * Returns the y just below the last line drawn, or 0 when disabled.
     */
    private static int drawWrapped(Graphics g, String s, int x, int y)
    {
// if text rendering disabled...
if(disabled) return(0);

        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int space = 0;
        int currX = x;
        int currY = y;
        int lineWidth = 0;
        int numChars = 0;
        int index = 0;
        // The appended space makes the final word end with a space, so it is drawn like the
        // others.
        String text = s.concat(" ");
        int symbolIndex = 0;

        for(int charIdx = 1; charIdx <= text.length(); charIdx++)
        {
            // word runs from the last break to the current character; lineWidth collects its width
            // until a space completes it.
            String word = text.substring(numChars, charIdx);
            int charWidth = charWidth(text.charAt(charIdx - 1));
            if(word.endsWith(" "))
            {
                numChars = charIdx;
                // Wraps when the pending word, without its space, would cross screenWidth from
                // currX; the new line starts at x, 10 pixels down. A word wider than the screen is
                // still drawn whole.
                if(currX + lineWidth > screenWidth)
                {
                    currX = x;
                    currY += 10;
                }
                for(index = 0; index < word.length(); index++)
                {
                    char currentChar;
                    charWidth = charWidth(currentChar = word.charAt(index));
                    space = charHeight(currentChar);
                    // Clipping to one cell makes only the wanted glyph show; the clip is restored
                    // after each character.
                    g.clipRect(currX, currY, charWidth, space);
                    Image curImg = glyphImage(currentChar);
                    symbolIndex = charIndex(currentChar);
                    // Cells per sheet row. Example: a 90-pixel-wide caps sheet holds 10 cells, so
                    // index 30 sits at column 0, row 3, and the sheet is drawn 24 pixels up.
                    int row = curImg.getWidth() / charWidth;
                    // The whole sheet is shifted left and up so the wanted cell lands at (currX,
                    // currY).
                    g.drawImage(curImg, currX - symbolIndex % row * charWidth, currY - symbolIndex / row * space, Graphics.LEFT | Graphics.TOP);
                    currX += charWidth;
                    g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                }

                lineWidth = 0;
            } else
            {
                lineWidth += charWidth;
            }
        }

        currY += 10;
        return currY;
    }

    public static final int centerX(String string)
    {
        int totalWidth = 0;
        for(int index = 0; index < string.length(); index++)
        {
            totalWidth += charWidth(string.charAt(index));
        }

        // Subtraction binds before the shift: 'AB' is 18 pixels wide, so on a 176-pixel screen it
        // starts at 79.
        return screenWidth - totalWidth >> 1;
    }

    private static int charHeight(char character)
    {
        byte result = 0;
        // Alt mode sends every character to the caps sheet with its 9x8 cells; otherwise only A-Z
        // go there, and charWidth and glyphImage use the same test.
        if(altFontMode || character >= 'A' && character <= 'Z')
        {
            result = 8;
        } else
        {
            result = 10;
        }
        return result;
    }

    private static int charWidth(char character)
    {
        byte result = 0;
        if(altFontMode || character >= 'A' && character <= 'Z')
        {
            result = 9;
        } else
        {
            result = 5;
        }
        return result;
    }

    private static Image glyphImage(char ch)
    {
        Image img = null;
        if(altFontMode || ch >= 'A' && ch <= 'Z')
        {
            img = capsImage;
        } else
        {
            img = lowerImage;
        }
        return img;
    }

    public static final int rightAlignedX(String string)
    {
        int totalWidth = 0;
        for(int index = 0; index < string.length(); index++)
        {
            totalWidth += charWidth(string.charAt(index));
        }

        // Start x that makes the string end at the right screen edge; it is negative for text
        // wider than the screen.
        return screenWidth - totalWidth;
    }

    public static final void loadFonts(int screenWidth)
        throws Exception
    {
        capsImage = Image.createImage("/ab.o");
        lowerImage = Image.createImage("/as.o");
        TextRenderer.screenWidth = screenWidth;
        altFontMode = false;
        // Each load re-enables drawing and resets alt mode.
        disabled = false;
    }

    public static final void setAltFontMode(boolean altMode)
    {
        altFontMode = altMode;
    }
}
