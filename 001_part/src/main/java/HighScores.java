/*
 * A high-score table of entryCount name and score pairs kept in one record, using the open, load
 * and close cycle of PersistentRecord. An empty store is seeded with descending default scores.
 * load reads the table into names and scores. addScore inserts an entry at a position the caller
 * chooses and writes the whole table back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores extends PersistentRecord {

	/**
	 * Name given to every default entry.
	 */
	public  static String signature = "FPX";
	public  static int startScore = 3000;
	public  static int entryCount = 5; //here you determine how many highscore entries you want

	/**
	 * Parallel arrays with entryCount slots; index 0 is the top entry.
	 */
	public String[] names; 
	public int[] scores;

	public HighScores( String recordName )
	{
		super(recordName);
		names = new String[entryCount];
		scores = new int[entryCount];

	}

	/**************************************************************************
	 * Fill the record with default entries
	 *************************************************************************/
	protected final void createDefaultData() throws Exception
	{
		try
		{       
			//Write data
			ByteArrayOutputStream newData = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(newData);
			for (int i = 0; i < names.length; ++i){
				ds.writeUTF( signature );
				// Scores fall by a tenth of startScore per place; for five entries they are 3000,
				// 2700, 2400, 2100 and 1800.
				ds.writeInt( startScore - startScore/10*i );
			}


			//Push data back to store
			ds.flush();
			ds.close();
			byte[] output = newData.toByteArray();
			getStore().addRecord(output, 0, output.length);

		}
		catch (Exception e)
		{
			throw new Exception(  getName() + "::createDefaultData::" + e );
		}
	}
	

	
	/**************************************************************************
	 * Read data from highscore record 
	 *************************************************************************/
	protected final void loadData() throws Exception
	{
		try
		{
			//Get data from the store
			byte[] data = getStore().getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));

			//Read the data
			for (int i = 0; i < names.length; ++i){
				// Reads names.length pairs in the same name-then-score order that saveData writes
				// them.
				names[i] = dis.readUTF();
				scores[i] = dis.readInt(); 
			}

			
		}
		catch (Exception e)
		{
			throw new Exception(  getName() + "::loadData::" + e );
		}
	}
	
    public final void load() throws Exception
	{
    	try
		{
    		open();
    		close();
    		// As in GameSettings.load, the first open on an empty store only writes the defaults,
    		// so it is the second open that reads them into the arrays.
    		open();
    		if( getStore() != null )
    			close();    		
		}
		catch (Exception e)
		{
			throw new Exception(  "Error loading Highscores" + e );
		}

	}

	/**************************************************************************
	 * Write data to the highscore record
	 *************************************************************************/
	protected final void saveData() throws Exception
	{
		try
		{
			//Write the data
			ByteArrayOutputStream newData = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(newData);

			for (int i = 0; i < names.length; ++i){
				ds.writeUTF( names[i] );
				ds.writeInt( scores[i] );
			} 


			//Push data back to store
			ds.flush();
			ds.close();
			byte[] output = newData.toByteArray();
			getStore().setRecord(1, output, 0, output.length);

		}
		catch (Exception e)
		{
			throw new Exception(  getName() + "::updateData::" + e );
		}
	}
	
    public final void addScore( String name, int score, int position ) throws Exception
	{
		try
		{
			open();
			//shift lower entries down to make room
			for (int i = (entryCount)-2; i >= position; --i)
			{
				names[i+1] = names[i];
				scores[i+1] = scores[i];
			}
			// The score is not compared with the table here; the caller decides the rank. position
			// must be between 0 and entryCount minus 1, otherwise the array access fails and the
			// error is rethrown wrapped.
			names[position] = name;
			scores[position] = score;
			saveData();
			if( getStore() != null )
				close();		
		}
		catch (Exception e)
		{
			// A failed save closes the store as well.
			try { close(); } catch (Exception closeError) { }
			throw new Exception(  getName() + "::updateScore::" + e );
		}
	}
        
}
