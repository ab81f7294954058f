import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameSettings extends PersistentRecord {
  public static int formatVersion;
  public static int defaultLives;
  public static int defaultDifficulty;
  public static int maxLevels;
  public static int defaultBonus;
  public static int defaultMusic;
  public static int defaultSound;
  private int musicVolume;
  private int sfxVolume;
  private int level;
  private int lives;
  private int difficulty;
  private int coins;
  private int bonus;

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

      // Read back by position, these are the first level, lives, shots, ammo, score, worlds
      // unlocked and sound that GameCanvas reads when a game starts.
      stream.writeInt(formatVersion);
      stream.writeInt(defaultLives);
      stream.writeInt(defaultDifficulty);
      stream.writeInt(maxLevels);
      stream.writeInt(defaultBonus);
      stream.writeInt(defaultMusic);
      stream.writeInt(defaultSound);

      stream.flush();
      stream.close();

      byte[] data = output.toByteArray();
      getStore().addRecord(data, 0, data.length);
    }
    catch (Exception e)
    {
      throw new Exception(this.getName() + "::createDefaultData::" + e);
    }
  }

  // == ACCESSORS ==
  public final int getMusicVolume()
  {
    return musicVolume;
  }

  public final int getSfxVolume()
  {
    return sfxVolume;
  }

  public final int getLevel()
  {
    return level;
  }

  public final int getLives()
  {
    return lives;
  }

  public final int getDifficulty()
  {
    return difficulty;
  }

  public final int getCoins()
  {
    return coins;
  }

  public final int getBonus()
  {
    return bonus;
  }

  // == PERSISTENCE ==

  protected final void loadData() throws Exception
  {
    try
    {
      byte[] data = getStore().getRecord(1);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));

      // The read order must match saveData exactly: level, sfx, difficulty, music, lives, bonus,
      // coins.
      level = stream.readInt();
      sfxVolume = stream.readInt();
      difficulty = stream.readInt();
      musicVolume = stream.readInt();
      lives = stream.readInt();
      bonus = stream.readInt();
      coins = stream.readInt();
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
      open();
      close();
      // The second open loads the record that the first open may have just created.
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
      stream.writeInt(sfxVolume);
      stream.writeInt(difficulty);
      stream.writeInt(musicVolume);
      stream.writeInt(lives);
      stream.writeInt(bonus);
      stream.writeInt(coins);

      stream.flush();
      stream.close();

      byte[] data = output.toByteArray();
      getStore().setRecord(1, data, 0, data.length);
    }
    catch (Exception e)
    {
      throw new Exception(this.getName() + "::updateData::" + e);
    }
  }

  public final void updateSettings(int level, int sfxVolume, int difficulty, int musicVolume, int lives, int bonus, int coins) throws Exception
  {
    try
    {
      // open reloads the stored values; the assignments below then replace all seven before
      // saving.
      open();

      this.level = level;
      this.sfxVolume = sfxVolume;
      this.difficulty = difficulty;
      this.musicVolume = musicVolume;
      this.lives = lives;
      this.bonus = bonus;
      this.coins = coins;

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
    defaultDifficulty = 3;
    formatVersion = 1;
    // maxLevels is written into the fourth int of the default record.
    maxLevels = 49;
    defaultBonus = 0;
    defaultMusic = 0;
    defaultSound = 1;
  }
}
