/*
 * Base for stores kept as a single record. open opens or creates the named record store, then
 * reads the record through loadData or, if the store is empty, writes one through
 * createDefaultData. Subclasses use getStore between open and close.
 */
import javax.microedition.rms.RecordStore;

public abstract class PersistentRecord {

	private RecordStore store;
	private String name;
	
	PersistentRecord( String recordName )
	{
		name = recordName;
	}

	abstract void loadData() throws Exception;
	abstract void createDefaultData() throws Exception;

	public final void open() throws Exception
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);

			if( store.getNumRecords() > 0 )
				loadData();
			else
				createDefaultData();
		}
		catch (Exception e)
		{
			// If openRecordStore itself threw on first use, store is null and no count is given.
			throw new Exception( (store == null ? "" : store.getNumRecords() + " - ") + name + "::open::" + e );
		}
	}
	
	public final void close() throws Exception
	{
		// Does nothing before the first open; the store reference is kept after closing.
		if( store != null )
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e) {
				throw new Exception(  name + "::close::" + e );
			}
		}
	}

	public final String getName()
	{
		return name;
	}

	public final RecordStore getStore()
	{
		return store;
	}

}
