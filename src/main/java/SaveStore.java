/*
 * Keeps byte records by id in one named RMS record store, opening and closing the store on each
 * call so no handle outlives a read or write. Reading an id that was never handed out, or any
 * store error, gives null; a write first pads the store with empty records until its id exists,
 * then overwrites it.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore {
    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    // the record's bytes, or null when it was never written
    public byte[] read(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(this.name, true);
            byte[] data = null;
            // Ids from getNextRecordID upward were never created, and getRecord would throw for
            // them.
            if (id < store.getNextRecordID()) {
                data = store.getRecord(id);
            }

            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void write(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, true);
            // record ids are handed out in turn: empty records fill the ids below this one
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }
}
