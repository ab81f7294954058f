/*
 * Word-wraps a text into at most 50 lines that fit a pixel width and shows them a page at a time.
 * wrapText must run before drawText and resets the view to the first page. scrollDown moves by
 * whole pages, and drawText draws the current page in white with a small arrow below the
 * bottom-right corner while more follows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
	private int width, height, lineCount = 0, scrollOffset = 0, linesPerPage = 2;
	private String[] lines;
	private Font font;

	public TextPager(Font font, int width, int height)
	{
		lines = new String[50];
		this.font = font;
		this.width = width;
		this.height = height;
		// Whole lines fitting the height: 40 pixels at a 12-pixel font gives 3.
		linesPerPage = this.height / this.font.getHeight();
	}

	public boolean scrollDown()
	{
		// Is scrolling possible
		if(scrollOffset + linesPerPage < lineCount)
		{
			scrollOffset += linesPerPage;
			return true;
		}

		return false;
	}

	public void wrapText(String text)
	{
		lineCount = 0;
		scrollOffset = 0;

		int lineEnd = -1, wordEnd, linestart = 0, index = 0;

		// do word splitting until end of text reached
		while(linestart < text.length())
		{
			// word spans from the line start to the next space, so it is the whole candidate line,
			// not one word.
			wordEnd = text.indexOf(' ', index);
			if(wordEnd == -1) wordEnd = text.length();
			String word = text.substring(linestart, wordEnd);
			// While the candidate fits and text remains, the line grows to this space; the last
			// piece always goes to the else branch.
			if(font.stringWidth(word) <= width && wordEnd != text.length())
			{
				lineEnd = wordEnd;
				index = wordEnd + 1;
			}
			else
			{
				if(lineEnd != -1)
				{
					// The final piece joins the line if it fits; otherwise the line ends at the
					// last space that fit.
					if(wordEnd == text.length() && font.stringWidth(word) <= width)
					{
						lineEnd = text.length();
					}
					String line = text.substring(linestart, lineEnd);
					lines[lineCount] = line;
					++lineCount;
					linestart = lineEnd + 1;
					index = linestart;
					lineEnd = -1;
				}
				else
				{
					// With no space yet accepted on this line, everything left becomes one line.
					lines[lineCount] = text.substring(linestart);
					++lineCount;
					linestart = text.length();
				}
			}
		}

		// Clears lines left from a longer earlier text.
		for(int n = lineCount; n < lines.length; ++n)
		{
			lines[n] = null;
		}

	}

	public void drawText(Graphics g, int x, int y)
	{
		int lineY = y;

		g.setFont(font);
		if(scrollOffset + linesPerPage < lineCount)
		{
			// The arrow sits 1 pixel below the text box at its right edge; without more text that
			// spot is filled black.
			drawScrollArrow(g, x + width - 5, lineY + height + 1, true);
		}
		else
		{
			g.setColor(0, 0, 0);
			g.fillRect(x + width - 5, lineY + height + 1, 5, 5);
		}

		g.setColor(255, 255, 255);

		for(int n = scrollOffset; n < lineCount; ++n)
		{
			// Don't draw if not in current view
			if(n - scrollOffset >= linesPerPage) break;

			g.drawString(lines[n], x, lineY, Graphics.LEFT | Graphics.TOP);
			lineY += font.getHeight();
		}
	}

	public static void drawScrollArrow(Graphics g, int x, int y, boolean enabled)
	{
		if(enabled)
			g.setColor(255, 255, 255);
		else
			g.setColor(64, 64, 64);

		// Rows of 1, 3 and 5 pixels form a downward triangle with its tip at y + 2.
		g.fillRect(x + 2, y + 2, 1, 1);
		g.fillRect(x + 1, y + 1, 3, 1);
		g.fillRect(x + 0, y + 0, 5, 1);
	}
}
