/*
 * Keeps ranked name and score tables, one per category, and reads them from or writes them to
 * record 1 of a named record store. The record holds each entry as a UTF name followed by an int
 * score, category by category, in the same order on load and save. higherFirst decides whether a
 * larger or a smaller score ranks higher. The constructor reads exactly categories × entries
 * pairs, so these counts must match what was saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreTable
{
	private String storeName;
	private String[][] names;
	private int[][] scores;
	private boolean higherFirst;

	/**
	 * Loads the table from the record store, or fills it with the defaults when there is none.
	 */
	public HighScoreTable(String storeName, String defaultName, int defaultScore, int categories, int entries, boolean higherFirst) throws Exception
	{
		this.storeName = storeName;
		this.higherFirst = higherFirst;
		names = new String[categories][entries];
		scores = new int[categories][entries];
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			// Only record 1 is used; an empty store leaves in null, and every slot then gets the
			// defaults.
			DataInputStream in = store.getNumRecords() > 0
				? new DataInputStream(new ByteArrayInputStream(store.getRecord(1))) : null;
			for(int c = 0; c < categories; ++c)
			{
				for(int n = 0; n < entries; ++n)
				{
					// Must read in the same order save writes.
					names[c][n] = in != null ? in.readUTF() : defaultName;
					scores[c][n] = in != null ? in.readInt() : defaultScore;
				}
			}
		}
		finally
		{
			// The store is closed even when a read throws.
			store.closeRecordStore();
		}
	}

	public int count()
	{
		// Every category has the same number of entries, so category 0 gives the count.
		return scores[0].length;
	}

	public String getName(int category, int i)
	{
		return names[category][i];
	}

	public int getScore(int category, int i)
	{
		return scores[category][i];
	}

	private boolean beats(int score, int other)
	{
		// Strict, so a tie never beats: with higherFirst, 50 against 50 is false.
		return higherFirst ? score > other : score < other;
	}

	/**
	 * True when the score would enter the table.
	 */
	public boolean qualifies(int category, int score)
	{
		// A score has to beat the current last entry; equalling it does not qualify.
		return beats(score, scores[category][count() - 1]);
	}

	/**
	 * Inserts in rank order; the last entry drops out.
	 */
	public void addScore(int category, String name, int score)
	{
		int pos = 0;
		while(pos < count() && !beats(score, scores[category][pos])) ++pos;
		// Shifts the entries below pos down by one, overwriting the last.
		for(int n = count() - 1; n > pos; --n)
		{
			names[category][n] = names[category][n - 1];
			scores[category][n] = scores[category][n - 1];
		}
		// pos equals count when the score beats nothing; the shift loop then did nothing, and
		// nothing is written.
		if(pos < count())
		{
			names[category][pos] = name;
			scores[category][pos] = score;
		}
	}

	public void save() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for(int c = 0; c < names.length; ++c)
		{
			for(int n = 0; n < count(); ++n)
			{
				out.writeUTF(names[c][n]);
				out.writeInt(scores[c][n]);
			}
		}
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			// Overwrites record 1 when it exists, and otherwise adds the first record.
			if(store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
			else store.addRecord(data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}
}
