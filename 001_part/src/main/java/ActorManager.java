/*
 * Keeps the live actors in a fixed array, along with the sprite sheets they draw from. loadImages
 * loads the sheets for a world index and resets the count. spawnActor, called with tile codes from
 * TileMap.scrollTo, builds an actor for a code, configures its frames and state, places it and
 * adds it to GameCanvas.lm. removeActor takes an actor and its projectile out again, and
 * releaseImages drops every sheet.
 */
import javax.microedition.lcdui.Image;

public final class ActorManager
{
    private static Image archerImage;
    private static Image knightImage;
    private static Image ghostImage;
    private static Image wizardImage;
    private static Image beastImage;
    private static Image bombImage;
    private static Image bossImage;
    /**
     * Slots 0 to actorCount-1 are live, in spawn order; capacity is 15.
     */
    public static Actor actors[] = new Actor[15];
    public static int actorCount = 0;
    private static Image effectImage;
    private static Image sparkImage;

    public static final void releaseImages()
        throws Exception
    {
        sparkImage = null;
        effectImage = null;
        bombImage = null;
        ghostImage = null;
        knightImage = null;
        bossImage = null;
        archerImage = null;
        wizardImage = null;
        beastImage = null;
        // Requests collection and then pauses half a second before returning.
        System.gc();
        Thread.sleep(500L);
    }

    public static final void loadImages(int worldIndex)
        throws Exception
    {
        // Resets the count only; old array entries stay until overwritten.
        actorCount = 0;
        switch(worldIndex)
        {
        case 1:
            archerImage = Image.createImage("/fg.o");
            bossImage = Image.createImage("/yw.o");
            break;

        case 2:
        case 3:
            beastImage = Image.createImage("/sb.o");
            wizardImage = Image.createImage("/pp.o");
            break;
        }
        // These five sheets load for every world; the switch adds two more for worlds 1 to 3.
        knightImage = Image.createImage("/gh.o");
        ghostImage = Image.createImage("/pk.o");
        bombImage = Image.createImage("/tw.o");
        effectImage = Image.createImage("/fb.o");
        sparkImage = Image.createImage("/ic.o");
    }

    public static final void removeActor(int index)
    {
        if(actors[index].projectile != null)
        {
            GameCanvas.lm.remove(actors[index].projectile);
        }
        GameCanvas.lm.remove(actors[index]);
        // Closes the gap by shifting later entries down: with 4 actors, removing index 1 copies
        // entries 2 and 3 into slots 1 and 2, then nulls slot 3 and leaves the count at 3.
        System.arraycopy(actors, index + 1, actors, index, actorCount - index - 1);
        actors[--actorCount] = null;
    }

    /**
     * Returns the tile value to write back into the map cell: 28 for codes 57 and 58, 0 otherwise,
     * including unknown codes, which create nothing. Constructor arguments are image, frame size,
     * speed, sightRange, attackRange, health and killPoints.
     */
    public static final byte spawnActor(short actorType, int screenX, int screenY, int worldXOffset, int worldYOffset)
    {
        Actor actor = null;
        byte attachedTileId = 0;
        switch(actorType)
        {
        default:
            break;

        case 52:
            actor = new Actor(knightImage, 32, 32, 2, 30, 80, 1, 50);
            actor.attachProjectile(sparkImage, 32, 16, 5);
            actor.setFrameRanges(0, 2, 2, 2, 2, 2, 4, 1, 3, 3);
            break;

        case 53:
            actor = new Actor(bossImage, 32, 32, 2, 30, 80, 1, 10);
            actor.attachProjectile(effectImage, 16, 9, 5);
            actor.setFrameRanges(0, 2, 2, 2, 2, 2, 4, 1, 3, 3);
            break;

        case 54:
            actor = new Actor(ghostImage, 32, 32, 0, 24, 0, 1, 0);
            actor.setFrameRanges(0, 4, 0, 0, 0, 0, 0, 0, 0, 0);
            break;

        case 55:
            actor = new Actor(beastImage, 32, 32, 2, 25, 0, 3, 10);
            actor.setFrameRanges(0, 2, 2, 2, 0, 0, 4, 1, 3, 0);
            break;

        case 56:
            actor = new Actor(archerImage, 32, 32, 2, 25, 0, 3, 5);
            actor.setFrameRanges(0, 2, 2, 2, 0, 0, 4, 1, 3, 0);
            break;

        case 59:
            actor = new Actor(wizardImage, 32, 32, 2, 30, 80, 3, 50);
            actor.attachProjectile(effectImage, 16, 9, 5);
            actor.setFrameRanges(0, 2, 2, 2, 2, 2, 4, 1, 3, 3);
            break;

        case 57:
        case 58:
            actor = new Actor(bombImage, 32, 32, 0, 150, 0, 1, 0);
            actor.attachProjectile(effectImage, 16, 9, 5);
            if(actorType == 58)
            {
                actor.facingRight = false;
            }
            // The mirror transform is applied at spawn; setState also forces the facing for these
            // codes.
            actor.updateFacing();
            actor.setFrameRanges(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            attachedTileId = 28;
            break;
        }
        if(actor != null)
        {
            // setState follows setFrameRanges, and placeAt runs after the constructor has set
            // height; insertion at index 3 matches attachProjectile.
            actor.setState(actorType);
            actor.placeAt(screenX, screenY, worldXOffset, worldYOffset);
            actors[actorCount++] = actor;
            GameCanvas.lm.insert(actor, 3);
        }
        return attachedTileId;
    }
}
