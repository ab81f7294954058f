/*
 * Keeps the player's progress and sound setting as one record of seven ints in a record store,
 * using the open, loadData and close cycle of PersistentRecord. load fills the fields from the
 * store, first creating the default record from the static defaults if the store is empty.
 * updateSettings reopens the store, overwrites all seven fields and rewrites record 1. The getters
 * return the values from the last load or update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameSettings extends PersistentRecord {
  /**
   * Static defaults, set in the static block below and read only by createDefaultData when the
   * store is empty.
   */
  public static int firstLevel;
  public static int defaultLives;
  public static int defaultShots;
  public static int fullHealth;
  public static int defaultScore;
  public static int defaultWorldsUnlocked;
  public static int defaultSound;
  /**
   * Instance fields are filled by loadData and written by saveData; they stay 0 until the first
   * load or update.
   */
  private int health;
  private int lives;
  private int level;
  private int score;
  private int shots;
  private int sound;
  private int worldsUnlocked;

  public GameSettings(String storeName)
  {
    super(storeName);
  }

  // Write the default settings into an empty store
  protected final void createDefaultData() throws Exception
  {
    try
    {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);

      // Read back by position, these are the first level, lives, shots, health, score, worlds
      // unlocked and sound that GameCanvas reads when a game starts.
      stream.writeInt(firstLevel);
      stream.writeInt(defaultLives);
      stream.writeInt(defaultShots);
      stream.writeInt(fullHealth);
      stream.writeInt(defaultScore);
      stream.writeInt(defaultWorldsUnlocked);
      stream.writeInt(defaultSound);

      stream.flush();
      stream.close();

      byte[] data = output.toByteArray();
      // The first record added to a new store gets id 1, the id that loadData and saveData use.
      getStore().addRecord(data, 0, data.length);
    }
    catch (Exception e)
    {
      throw new Exception(this.getName() + "::createDefaultData::" + e);
    }
  }

  // == ACCESSORS ==
  public final int getHealth()
  {
    return health;
  }

  public final int getLives()
  {
    return lives;
  }

  public final int getLevel()
  {
    return level;
  }

  public final int getScore()
  {
    return score;
  }

  public final int getShots()
  {
    return shots;
  }

  public final int getSound()
  {
    return sound;
  }

  public final int getWorldsUnlocked()
  {
    return worldsUnlocked;
  }

  // == PERSISTENCE ==

  protected final void loadData() throws Exception
  {
    try
    {
      // Record 1 must hold all seven ints; a shorter record makes readInt fail, and the error is
      // rethrown with the store name.
      byte[] data = getStore().getRecord(1);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));

      // The read order must match saveData exactly: level, lives, shots, health, score, worlds unlocked,
      // sound.
      level = stream.readInt();
      lives = stream.readInt();
      shots = stream.readInt();
      health = stream.readInt();
      score = stream.readInt();
      worldsUnlocked = stream.readInt();
      sound = stream.readInt();
    }
    catch (Exception e)
    {
      throw new Exception(this.getName() + "::loadData::" + e);
    }
  }

  public final void load() throws Exception
  {
    try
    {
      // On an empty store, the first open only writes the default record and does not set the
      // fields. The second open finds that record and takes the loadData path, so the fields then
      // hold the defaults.
      open();
      close();
      open();

      if(getStore() != null)
      {
        close();
      }
    }
    catch (Exception e)
    {
      throw new Exception("Error loading Settings" + e);
    }
  }

  protected final void saveData() throws Exception
  {
    try
    {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);

      stream.writeInt(level);
      stream.writeInt(lives);
      stream.writeInt(shots);
      stream.writeInt(health);
      stream.writeInt(score);
      stream.writeInt(worldsUnlocked);
      stream.writeInt(sound);

      stream.flush();
      stream.close();

      byte[] data = output.toByteArray();
      // setRecord replaces record 1 in place rather than adding one, so the store keeps a single
      // record.
      getStore().setRecord(1, data, 0, data.length);
    }
    catch (Exception e)
    {
      throw new Exception(this.getName() + "::updateData::" + e);
    }
  }

  public final void updateSettings(int level, int lives, int shots, int health, int score, int worldsUnlocked, int sound) throws Exception
  {
    try
    {
      // open loads the current record first; the arguments then overwrite every field before
      // saving.
      open();

      this.level = level;
      this.lives = lives;
      this.shots = shots;
      this.health = health;
      this.score = score;
      this.worldsUnlocked = worldsUnlocked;
      this.sound = sound;

      saveData();

      if(getStore() != null)
      {
        close();
      }
    }
    catch (Exception e)
    {
      // A failed save closes the store as well.
      try { close(); } catch (Exception closeError) { }
      throw new Exception(this.getName() + "::updateSettings::" + e);
    }
  }

  static
  {
    defaultLives = 3;
    defaultShots = 3;
    firstLevel = 1;
    // The health bar is drawn this many pixels wide.
    fullHealth = 49;
    defaultScore = 0;
    defaultWorldsUnlocked = 0;
    defaultSound = 1;
  }
}
