import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
	private int width, height, lineCount = 0, scrollOffset = 0, linesPerPage = 2;
	private String[] lines;
	private Font font;

	/**
	 * Holds up to 50 wrapped lines; linesPerPage is how many whole font lines fit in the height.
	 */
	public TextPager(Font font, int width, int height)
	{
		lines = new String[50];
		this.font = font;
		this.width = width;
		this.height = height;
		linesPerPage = this.height / this.font.getHeight();
	}

	/**
	 * Moves a full page forward only when more lines remain after the current page.
	 */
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

	/**
	 * Greedy wrap on spaces: a line grows word by word while its width fits.
	 */
	public void wrapText(String text)
	{
		lineCount = 0;
		scrollOffset = 0;

		int a = -1, b, linestart = 0, index = 0;

		// do word splitting until end of text reached
		while(linestart < text.length())
		{
			b = text.indexOf(' ', index);
			if(b == -1) b = text.length();
			String word = text.substring(linestart, b);
			if(font.stringWidth(word) <= width && b != text.length())
			{
				a = b;
				index = b + 1;
			}
			else
			{
				if(a != -1)
				{
					if(b == text.length() && font.stringWidth(word) <= width)
					{
						a = text.length();
					}
					String line = text.substring(linestart, a);
					lines[lineCount] = line;
					++lineCount;
					linestart = a + 1;
					index = linestart;
					a = -1;
				}
				else
				{
					// A first word wider than the area puts all remaining text on one line.
					lines[lineCount] = text.substring(linestart);
					++lineCount;
					linestart = text.length();
				}
			}
		}

		// Clears lines left from earlier text.
		for(int n = lineCount; n < lines.length; ++n)
		{
			lines[n] = null;
		}

	}

	public void drawText(Graphics g, int x, int y)
	{
		int a = y;

		g.setFont(font);
		// The arrow below the text shows only when a further page exists; otherwise its area is
		// painted over.
		if(scrollOffset + linesPerPage < lineCount)
		{
			drawScrollArrow(g, x + width - 5, a + height + 1, true);
		}
		else
		{
			g.setColor(0, 0, 0);
			g.fillRect(x + width - 5, a + height + 1, 5, 5);
		}

		g.setColor(255, 255, 255);

		for(int n = scrollOffset; n < lineCount; ++n)
		{
			// Don't draw if not in current view
			if(n - scrollOffset >= linesPerPage) break;

			g.drawString(lines[n], x, a, Graphics.LEFT | Graphics.TOP);
			a += font.getHeight();
		}
	}

	/**
	 * Draws a 5-pixel-wide downward triangle three rows tall.
	 */
	public static void drawScrollArrow(Graphics g, int x, int y, boolean enabled)
	{
		if(enabled)
			g.setColor(255, 255, 255);
		else
			g.setColor(64, 64, 64);

		g.fillRect(x + 2, y + 2, 1, 1);
		g.fillRect(x + 1, y + 1, 3, 1);
		g.fillRect(x + 0, y + 0, 5, 1);
	}
}
