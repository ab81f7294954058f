/**
 * Three fixed maps. Tiles are numbered row by row: index = row * columns + column.
 */
public class GameLevels
{
	public static final byte FLOOR = 0, WALL = 1, PRESENT = 2;
	// Indexed by tile: walls block every way, floor and presents don't.
	private static final byte[] TILE_FLAGS = {0, 1, 0};
	// '#' wall, '*' present, 'S' the start cell, anything else floor.
	private static final String[][] MAPS = {
		{
			"###########",
			"#S....#...#",
			"#.....#.*.#",
			"#..*..#...#",
			"#.........#",
			"#...###...#",
			"#.*.......#",
			"#.......*.#",
			"###########"
		},
		{
			"###########",
			"#*...#...*#",
			"#.##.#.##.#",
			"#....S....#",
			"#.##.#.##.#",
			"#*...#...*#",
			"#.........#",
			"#....*....#",
			"###########"
		},
		{
			"###########",
			"#S#*......#",
			"#.#.#####.#",
			"#.#.#*..#.#",
			"#.#.#.#.#.#",
			"#...#.#...#",
			"#####.#####",
			"#*.......*#",
			"###########"
		}
	};
	/**
	 * Milliseconds per level, indexed like MAPS.
	 */
	private static final int[] TIME_LIMITS = {60000, 50000, 60000};

	public int count()
	{
		return MAPS.length;
	}

	public int getColumns(int level)
	{
		// Every row of a map must be as long as row 0.
		return MAPS[level][0].length();
	}

	public int getRows(int level)
	{
		return MAPS[level].length;
	}

	/**
	 * A fresh copy of the level's map, row by row, so taken presents come back in the next game.
	 */
	public byte[] getTiles(int level)
	{
		byte[] tiles = new byte[getColumns(level) * getRows(level)];
		for(int n = 0; n < tiles.length; ++n)
		{
			char c = cell(level, n);
			tiles[n] = c == '#' ? WALL : c == '*' ? PRESENT : FLOOR;
		}
		return tiles;
	}

	public byte[] getTileFlags()
	{
		return TILE_FLAGS;
	}

	/**
	 * The index of the start cell in the map.
	 */
	public int getStart(int level)
	{
		int n = 0;
		while(cell(level, n) != 'S') ++n;
		return n;
	}

	public int getTimeLimit(int level)
	{
		return TIME_LIMITS[level];
	}

	private char cell(int level, int n)
	{
		// With 11 columns, n = 25 is row 2, column 3.
		return MAPS[level][n / getColumns(level)].charAt(n % getColumns(level));
	}
}
