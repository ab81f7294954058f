/*
 * Loads a level's tile grid from a text resource and shows it through a 7x7 TiledLayer of 32-pixel
 * tiles, which scrollTo refills whenever the view crosses a tile boundary. Cell values of 51 and
 * up are spawn markers: the first time scrollTo sees one, it hands 51 to spawnProp and higher
 * values to ActorManager.spawnActor, then overwrites the cell so it never spawns twice. All state
 * is static, so the constructor loads into shared fields and getLayer returns the shared layer.
 * The constructor must run before scrollTo, since loadLevel creates the layer.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap
{
    public static final String worldNames[] = {
        LocalizedStrings.getString(6), LocalizedStrings.getString(7), LocalizedStrings.getString(8)
    };
    /**
     * Fixed 60x60 grid indexed [row][column]; parseMap fills it and scrollTo reads a 7x7 window of
     * it.
     */
    public static byte tiles[][] = new byte[60][60];
    private static byte tilesetIndex;
    private static byte levelIndex;
    private static TiledLayer layer;
    /**
     * Up to 5 collectibles, filled by spawnProp; propCount counts them.
     */
    public static Collectible props[] = new Collectible[5];
    private static int lastTileX;
    private static int lastTileY;
    public static int mapHeight;
    public static int mapWidth;
    public static int propCount;
    private static Image tilesetImage;

    public TileMap(byte levelNumber)
        throws Exception
    {
        // -1 guarantees the first scrollTo rebuilds the window.
        lastTileX = -1;
        lastTileY = -1;
        levelIndex = levelNumber;
        propCount = 0;
        tilesetIndex = tilesetFor(levelIndex);
        // The tileset image is kept for the collectible sprites; the layer draws from a separate
        // image loaded in loadLevel.
        tilesetImage = Image.createImage("/pf" + tilesetIndex + ".o");
        loadLevel();
    }

    public static final void scrollTo(int screenX, int screenY)
    {
        // Dividing by 32 gives the window's top-left tile; e.g. screenX 70 gives tile 2 and a
        // layer offset of -6.
        int tileX = screenX >> 5;
        int tileY = screenY >> 5;
        if(lastTileX != tileX || lastTileY != tileY)
        {
            lastTileX = tileX;
            lastTileY = tileY;
            for(int iRow = 0; iRow < 7; iRow++)
            {
                for(int iCol = 0; iCol < 7; iCol++)
                {
                    byte cellValue = 0;
                    // Markers spawn at their window position (column and row times 32), with the
                    // window's tile origin times 32 as the view origin, so their world position is
                    // the cell's tile coordinate times 32.
                    if((cellValue = tiles[lastTileY + iRow][lastTileX + iCol]) >= 51)
                    {
                        byte resetValue = 0;
                        if(cellValue >= 52)
                        {
                            resetValue = ActorManager.spawnActor(cellValue, iCol << 5, iRow << 5, lastTileX << 5, lastTileY << 5);
                        } else
                        {
                            spawnProp(cellValue, iCol << 5, iRow << 5, lastTileX << 5, lastTileY << 5);
                        }
                        // The spawn result replaces the marker both in the grid and in the layer;
                        // actors of codes 57 and 58 leave tile 28 behind, and everything else
                        // leaves 0.
                        tiles[lastTileY + iRow][lastTileX + iCol] = resetValue;
                        layer.setCell(iCol, iRow, resetValue);
                    } else
                    {
                        layer.setCell(iCol, iRow, cellValue);
                    }
                }

            }

        }
        // The layer is shifted by the sub-tile remainder on every call, even when no cells
        // changed.
        layer.setPosition(-(screenX & 0x1f), -(screenY & 0x1f));
    }

    public static final void releaseResources()
        throws Exception
    {
        layer = null;
        tilesetImage = null;
        System.gc();
        Thread.sleep(500L);
    }

    /**
     * Levels 1-6, 7-12 and 13-18 use tilesets 1, 2 and 3; any other level gives 0.
     */
    public static final byte tilesetFor(byte levelNumber)
    {
        byte tileset = 0;
        if(levelNumber >= 1 && levelNumber <= 6)
        {
            tileset = 1;
        } else
        if(levelNumber >= 7 && levelNumber <= 12)
        {
            tileset = 2;
        } else
        if(levelNumber >= 13 && levelNumber <= 18)
        {
            tileset = 3;
        }
        return tileset;
    }

    public final TiledLayer getLayer()
    {
        return layer;
    }

    /**
     * Reads text of the form [width,height] followed by rows of cells: '(' opens the first cell,
     * ',' separates cells, ';' starts a row and ')' ends the map. Numbers are decimal ASCII built
     * as value = digit + 10 * previous, so '1','2' gives 1 and then 12.
     */
    private void parseMap()
        throws Exception
    {
        int index = 0;
        int row = 0;
        int column = 0;
        int cellValue = 0;
        int accumulator = 0;
        int digitValue = 0;
        int parsedValue = 0;
        byte rawData[] = readResource("/m" + levelIndex + ".bin");
        // header "[width,height]"
        boolean flag = true;
        while(flag)
        {
            byte byteValue;
            if((byteValue = rawData[index]) == 91)
            {
                boolean flag1 = true;
                // The update also runs after the terminator, but the next loop resets accumulator;
                // '[20,15]' ends with digitValue 20 and parsedValue 15.
                for(accumulator = 0; flag1; accumulator = 10 * digitValue)
                {
                    byteValue = rawData[++index];
                    if(byteValue != 44)
                    {
                        digitValue = byteValue - 48 + accumulator;
                    } else
                    {
                        flag1 = false;
                    }
                }

                boolean flag3 = true;
                for(accumulator = 0; flag3; accumulator = 10 * parsedValue)
                {
                    byteValue = rawData[++index];
                    if(byteValue != 93)
                    {
                        parsedValue = byteValue - 48 + accumulator;
                    } else
                    {
                        flag3 = false;
                    }
                }

                flag = false;
            }
            // Bytes before '[' are skipped one at a time; after the header, index sits just past
            // ']'.
            index++;
        }
        mapWidth = digitValue;
        mapHeight = parsedValue;
        // cells are stored as value + 1; an empty entry becomes 0
        boolean flag4 = true;
        do
        {
            if(!flag4)
            {
                break;
            }
            // Each parsing case leaves index on the byte that ended its number, so the next pass
            // dispatches on that separator.
            switch(rawData[index])
            {
            case 44: // ','
                column++;
                boolean flag5 = true;
                cellValue = 0;
                for(accumulator = 0; flag5; )
                {
                    byte byteValue1 = rawData[index];
                    byte byteValue2 = rawData[++index];
                    if(byteValue1 == 44 && byteValue2 == 44)
                    {
                        // Two commas in a row mean an empty cell: the -1 here becomes 0 after the
                        // +1 below, while a cell '5' is stored as 6.
                        cellValue = -1;
                        flag5 = false;
                    } else
                    if(byteValue2 != 44 && byteValue2 != 59 && byteValue2 != 41)
                    {
                        cellValue = byteValue2 - 48 + accumulator;
                        accumulator = 10 * cellValue;
                    } else
                    {
                        flag5 = false;
                    }
                }

                cellValue++;
                // Stored as a byte, so only values up to 126 keep their sign after the +1.
                tiles[row][column] = (byte)cellValue;
                break;

            case 41: // ')'
                flag4 = false;
                break;

            case 59: // ';'
                // A new row restarts at column 0; its first number is read up to the next ','.
                row++;
                column = 0;
                boolean flag6 = true;
                cellValue = 0;
                for(accumulator = 0; flag6; )
                {
                    byte byteValue3 = rawData[index];
                    byte byteValue4 = rawData[++index];
                    if(byteValue3 == 44 && byteValue4 == 44)
                    {
                        cellValue = -1;
                        flag6 = false;
                    } else
                    if(byteValue4 != 44)
                    {
                        cellValue = byteValue4 - 48 + accumulator;
                        accumulator = 10 * cellValue;
                    } else
                    {
                        flag6 = false;
                    }
                }

                cellValue++;
                tiles[row][0] = (byte)cellValue;
                break;

            // With row and column still 0, the number after '(' lands in the top-left cell.
            case 40: // '('
                boolean flag7 = true;
                cellValue = 0;
                for(accumulator = 0; flag7; )
                {
                    byte byteValue5 = rawData[index];
                    byte byteValue6 = rawData[++index];
                    if(byteValue5 == 44 && byteValue6 == 44)
                    {
                        cellValue = -1;
                        flag7 = false;
                    } else
                    if(byteValue6 != 44)
                    {
                        cellValue = byteValue6 - 48 + accumulator;
                        accumulator = 10 * cellValue;
                    } else
                    {
                        flag7 = false;
                    }
                }

                cellValue++;
                tiles[row][column] = (byte)cellValue;
                break;

            default:
                // Any other byte, such as a line break, is skipped.
                index++;
                break;
            }
        } while(true);
    }

    private byte[] readResource(String resourcePath)
        throws Exception
    {
        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        byte tmp[] = new byte[512];
        int byteCount;
        // Reads 512-byte chunks until read reports no more data (-1 or 0).
        while((byteCount = inputStream.read(tmp)) > 0) 
        {
            outputStream.write(tmp, 0, byteCount);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    private void loadLevel()
        throws Exception
    {
        // The grid must be parsed before scrollTo(0, 0) fills the first window and spawns whatever
        // markers it covers.
        parseMap();
        layer = new TiledLayer(7, 7, Image.createImage("/bc" + tilesetIndex + ".o"), 32, 32);
        scrollTo(0, 0);
    }

    private static void spawnProp(byte type, int screenX, int screenY, int worldXOffset, int worldYOffset)
    {
        Collectible prop = null;
        // Only code 51 builds a prop; it uses the tileset image in 32x32 frames and goes into
        // GameCanvas.lm at index 2.
        switch(type)
        {
        default:
            break;

        case 51: // '3'
            prop = new Collectible(tilesetImage, 32, 32, 2);
            break;
        }
        if(prop != null)
        {
            prop.placeAt(screenX, screenY, worldXOffset, worldYOffset);
            props[propCount++] = prop;
            GameCanvas.lm.insert(prop, 2);
        }
    }
}
