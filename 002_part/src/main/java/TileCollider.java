/**
 * Clips a box's move against a wrapping tile map, in fixed-point coordinates scaled by 2 to the
 * power of shift. resolveMove handles the x move first, then the y move at the clipped x, looking
 * each tile up in the flags table; a nonzero flag blocks unless the bit for that direction is set
 * (2 right, 4 left, 8 down, 16 up). It returns whether either axis hit and leaves the allowed move
 * in adjustedX and adjustedY. setTileMap must run before any move check.
 */
public class TileCollider
{
	private int adjustedX, adjustedY;
	private byte[] tiles;
	private int mapRows, mapColumns, tileWidth, tileHeight;
	private byte tileFlags[];
	private int shift = 0;
	/**
	 * Bits kept at the fixed-point scale: shift 4 gives 0xfffffff0.
	 */
	private int mask = 0xffffffff;
	private boolean hitHorizontal = false, hitVertical = false;

	public void clearTiles()
	{
		tiles = null;
	}

	public void setTileMap(byte[] tiles, int mapColumns, int mapRows, int tileWidth, int tileHeight, byte[] tileFlags)
	{
		this.tiles = tiles;
		this.mapColumns = mapColumns;
		this.mapRows = mapRows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileFlags = tileFlags;
	}

	public int getAdjustedX()
	{
		return adjustedX;
	}

	public int getAdjustedY()
	{
		return adjustedY;
	}

	public void setShift(int shift)
	{
		this.shift = shift;
		mask = 0xffffffff << this.shift;
	}

	public boolean isHitHorizontal()
	{
		return hitHorizontal;
	}

	public byte[] getTileFlags()
	{
		return tileFlags;
	}

	public boolean checkMove(int cx, int cy, int cw, int ch, int dx, int dy)
	{
		return resolveMove(cx, cy, cw, ch, dx, dy, tileFlags);
	}

	public boolean resolveMove(int cx, int cy, int cw, int ch,
			int dx, int dy, byte[] tileFlags)
	{
		int tx, ty;

		// Size becomes the offset of the last covered unit: a 16-pixel box at shift 4 is 256 units
		// and spans 0 to 240.
		cw -= 1 << shift;
		ch -= 1 << shift;

		adjustedX = dx;
		adjustedY = dy;
		hitHorizontal = false;
		hitVertical = false;

		// Calculate when world topology should wrap around
		tx = (mapColumns * tileWidth) << shift;
		ty = (mapRows * tileHeight) << shift;

		/*
		 * Wrap the position if needed
		 */
		if(cx < 0) cx = cx % tx + tx;
		else if(cx >= tx) cx %= tx;

		// Positions wrap into the map: -32 with a size of 5120 becomes 5088.
		if(cy < 0) cy = cy % ty + ty;
		else if(cy >= ty) cy %= ty;

		/**
		 * First handle x-axis movement
		 */
		if(dx != 0)
		{
			tx = cx;
			ty = cx + dx;

			// If moving to right, need to check from other side
			if(dx > 0)
			{
				// Moving right tests the box's right edge, moving left its left edge.
				tx += cw;
				ty += cw;
			}

			// Get at which tile the character is comming
			tx /= tileWidth;
			// Divide by tile size, then drop the fraction: 4000 with 16-pixel tiles at shift 4 is
			// 250, then column 15.
			tx >>= shift;
			ty /= tileWidth;
			ty >>= shift;

			// Test if tile boundary was crossed
			if(tx != ty)
			{
				int targetColumn = ty;
				// The rows spanned by the box's height are scanned top to bottom in the entered
				// column.
				tx = cy / tileHeight;
				tx >>= shift;
				ty = (cy + ch) / tileHeight;
				ty >>= shift;
				// Past the last column the row wraps to its own column 0.
				int index = targetColumn % mapColumns + tx * mapColumns;
				while(tx <= ty)
				{
					byte tile = tileFlags[tiles[index]];
					if(tile != 0)
					{
						if(dx > 0 && (tile & 2) == 0)
						{
							// Stops the right edge one pixel short of the tile: the tile's left x
							// minus the box's right edge in pixels minus 1, then rescaled.
							adjustedX = (targetColumn * tileWidth)
							- (cw >> shift)
							- (cx >> shift)
							- 1;

							adjustedX <<= shift;
							hitHorizontal = true;
							break;
						}
						else if(dx < 0 && (tile & 4) == 0)
						{
							// The move becomes minus the offset into the current tile, reaching
							// its left edge: cx = 300 with 256-unit tiles gives -44.
							adjustedX = (-cx) % (tileWidth << shift);
							hitHorizontal = true;
							break;
						}
					}

					// Past the last row the scan wraps to the top of the same column.
					if(index + mapColumns < tiles.length)
					{
						index += mapColumns;
					}
					else
					{
						index = (index + mapColumns) % tiles.length;
					}
					++tx;
				}
			}
		}

		/*
		 * Now handle y-axis
		 */
		if(dy != 0)
		{
			tx = cy;
			ty = cy + dy;

			if(dy > 0)
			{
				tx += ch;
				ty += ch;
			}

			tx /= tileHeight;
			tx >>= shift;
			ty /= tileHeight;
			ty >>= shift;

			// Test if tile boundary was crossed
			if(tx != ty)
			{
				int targetRow = ty;
				// Columns are taken at the x already clipped by the horizontal pass.
				tx = (cx + adjustedX) / tileWidth;
				tx >>= shift;
				ty = (cx + adjustedX + cw) / tileWidth;
				ty >>= shift;
				// A box moved past the last column starts again at column 0.
				int index = tx % mapColumns + targetRow * mapColumns;
				int itx = tx % mapColumns;
				// Scans along the entered row; itx tracks the column, so stepping past the last
				// column returns to column 0 of the same row.
				while(tx <= ty)
				{
					// A row past the bottom wraps to the top.
					if(index >= tiles.length)
					{
						index %= tiles.length;
					}

					byte tile = tileFlags[tiles[index]];
					if(tile != 0)
					{
						// Same stops as on x, using bit 8 for down and 16 for up.
						if(dy > 0 && (tile & 8) == 0)
						{
							adjustedY = (targetRow * tileHeight)
							- (ch >> shift)
							- (cy >> shift)
							- 1;
							adjustedY <<= shift;
							hitVertical = true;
							break;
						}
						else if(dy < 0 && (tile & 16)== 0)
						{
							adjustedY = (-cy) % (tileHeight << shift);
							hitVertical = true;
							break;
						}
					}

					++itx;
					++index;
					if(itx == mapColumns)
					{
						itx = 0;
						index -= mapColumns;
					}
					++tx;
				}
			}
		}

		return hitHorizontal || hitVertical;
	}
}
