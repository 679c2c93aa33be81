package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.ScoreEntry;

/**
 * The class <code>RecordList</code> keeps a sorted list of score records,
 * persisted in a record store.
 */
public final class RecordList {

	/**
	 * The template record.
	 */
	public ScoreEntry template;

	/**
	 * The highscore entries.
	 */
	public ScoreEntry[] items;

	/**
	 * The capacity of the internal list.
	 */
	private int capacity;

	/**
	 * The element count.
	 */
	public int count = 0;

	/**
	 * Constructs a new instance from the parameters.
	 * 
	 * @param record
	 *            Template record object
	 * @param capacity
	 *            capacity of the internal list
	 * @param storeName
	 *            optional name of the record store
	 */
	public RecordList(ScoreEntry record, int capacity, String storeName) {
		this(record, capacity);
		loadFromStore(storeName);
	}

	/**
	 * @param record
	 *            Template record object
	 * @param capacity
	 *            capacity of the internal list
	 */
	public RecordList(ScoreEntry record, int capacity) {
		this.template = record;
		this.capacity = capacity;
		this.items = new ScoreEntry[capacity];
	}

	/**
	 * Returns the index where the specified record would be placed, or -1 if
	 * it would not fit.
	 * 
	 * @param record
	 *            the record
	 */
	public final int indexOf(ScoreEntry record) {
		int i = 0;
		while (i < count && !record.isBetterThan(items[i])) {
			i++;
		}
		return i < capacity ? i : -1;
	}

	/**
	 * Inserts the specified record into the internal list.
	 * 
	 * @param record
	 *            the record
	 * @return the index position or -1 if not inserted
	 */
	public final int insertItem(ScoreEntry record) {
		final int pos = indexOf(record);
		if (pos == -1) return pos;
		for (int i = pos; i < count; i++) {
			ScoreEntry old = items[i];
			items[i] = record;
			record = old;
		}
		if (count < capacity) {
			items[count] = record;
			++count;
		}
		return pos;
	}

	/**
	 * Removes all elements, creates an empty internal list.
	 */
	public final void clear() {
		this.count = 0;
	}

	/**
	 * Saves all records in the internal list into a record store.
	 * 
	 * @param name
	 *            the record storename
	 * @param append
	 *            <code>true</code> to append to record storename, <code>false</code> to overwrite record storename
	 */
	public final void saveToStore(String name, boolean append) {
		try {

			/* open record store, open output streams */
			RecordStore rs = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);

			/* write each record into storage */
			for (int i = 0; i < count; i++) {
				bout.reset();
				items[i].write(dout);

				byte data[] = bout.toByteArray();
				/* append or replace */
				if (append) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(i + 1, data, 0, data.length);
				}
			}

			/* close record store */
			rs.closeRecordStore();
		} catch (RecordStoreException ignore) {
		}
	}

	/**
	 * Loads all valid records from the record store into the internal list.
	 * 
	 * @param name
	 *            the record storename
	 */
	public final void loadFromStore(String name) {

		/* clear internal list */
		clear();

		RecordStore rs = null;
		RecordEnumeration re = null;

		try {
			/* open store */
			rs = RecordStore.openRecordStore(name, true);

			/* query all records from storage */
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				/* open input streams */
				ByteArrayInputStream bin = new ByteArrayInputStream(re.nextRecord());
				DataInputStream din = new DataInputStream(bin);

				ScoreEntry record = template.createEmpty();
				try {
					/* read record from storage, insert into internal list */
					record.read(din);
					insertItem(record);
				} catch (Exception ignore) {
					/* invalid record */
				}
			}
		} catch (RecordStoreException ignore) {
		}

		try {
			/* close enumeration and record store */
			if (re != null) {
				re.destroy();
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException ignore) {
		}
	}

}
