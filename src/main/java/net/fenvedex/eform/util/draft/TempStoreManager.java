/*
 * Keeps saved contracts in a db4o database file opened in the background by an AsyncTask. The
 * container stays null until onPostExecute hands it to the callback registered in the constructor,
 * and until then save, get, remove and getNextId throw NullPointerException. Ids come from an
 * IncrementedId counter stored in the same database, while 1 (AUTO_SAVE) and 2
 * (GUEST_MODE_SAMPLE_SAVE) are fixed slots. getList and getFailList return db4o query results, or
 * null when the query fails.
 */
package net.fenvedex.eform.util.draft;

import android.content.Context;
import android.os.AsyncTask;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.Configuration;
import com.db4o.ext.Db4oException;
import com.db4o.query.Predicate;
import com.db4o.query.QueryComparator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.draft.obcontainer.GetObjectContainerHandle;

public class TempStoreManager {
	public static final long AUTO_SAVE = 1;
	public static final long NORMAL_SAVE = 0;
	public static final long GUEST_MODE_SAMPLE_SAVE = 2;
	public static final String SAVED_INDEX = "SAVED_INDEX";
	
	private ObjectContainerGenerator ocGenerator;
	private ObjectContainer objectContainer;
	
	public TempStoreManager(Context context) {
		ocGenerator = new ObjectContainerGenerator(context);
        // doInBackground runs on a worker thread and onPostExecute on the main thread, where this
        // callback sets objectContainer.
        ocGenerator.execute(new GetObjectContainerHandle() {
            @Override
            public Object getObjectContainer(ObjectContainer objectContainer) {
            	TempStoreManager.this.objectContainer = objectContainer;
            	return null;
            }
        });
	}
	
	
	public void close() {
		ocGenerator.closeObjectContainer();
	}
	
    /**
     * The counter is one stored IncrementedId; if none exists, a new one starting at 1 is used, so
     * the first id returned is 2. It is stored here but only committed by a later commit, such as
     * the one in save.
     */
    public long getNextId() throws NullPointerException {
    	checkOCGenerated();
    	ObjectSet<IncrementedId> ids = objectContainer.queryByExample(IncrementedId.class);
    	IncrementedId id = ids.hasNext()? ids.next() : new IncrementedId();
    	long result = id.getNextID();
    	objectContainer.store(id);
    	return result;
    }
	
    /**
     * Save data to persistence (Db4o)
     * @param data TemporaryContractData type object which includes all informations to save data into persistence(Db4o)
     * @return id (number) of stored data
     * @throws NullPointerException
     */
	public long save(TemporaryContractData data) throws NullPointerException {
    	checkOCGenerated();
    	// Only NORMAL_SAVE (0) entries get a new id. The counter's first value is 2, the guest
    	// sample slot, so the first draft gets 3 instead.
    	if (data.id == NORMAL_SAVE) {
    		data.id = getNextId();
    		if (data.id == GUEST_MODE_SAMPLE_SAVE) data.id = getNextId();
    	}
    	if (data.id == NORMAL_SAVE) {
    		data.id = getNextId();
    	}
		// db4o updates an object it already holds, so an entry loaded through get is replaced
		// rather than duplicated.
		objectContainer.store(data);
		objectContainer.commit();
		return data.id;
	}
	
	private ObjectSet<TemporaryContractData> fetchCryptoDataById(long id) throws NullPointerException {
        checkOCGenerated();
        // In db4o query-by-example, fields left at their default value do not constrain the match,
        // so only id filters the results.
        TemporaryContractData temporaryContractData = new TemporaryContractData();
        temporaryContractData.id = id;
        return objectContainer.queryByExample(temporaryContractData);
    }
	
	public TemporaryContractData get(long id) throws NullPointerException{
		ObjectSet<TemporaryContractData> results = fetchCryptoDataById(id);
    	if (results.hasNext()) {
    		return results.next();
    	} else {
    		return null;
    	}
    }
	 
	/**
	 * Deletes every entry with that id, then commits once.
	 */
	public void remove(long id) throws NullPointerException {
		ObjectSet<TemporaryContractData> tempList = fetchCryptoDataById(id);
        while (tempList.hasNext()) {
        	objectContainer.delete(tempList.next());
        }
        objectContainer.commit();
    }
	
	/** Get failed data from persistence (Db4o) */
    public final List<TemporaryContractData> getFailList() {
    	List<TemporaryContractData> contracts = null;
    	try {
    		// Selects failed-sending entries of the current user and server, highest id first. An
    		// entry with a null userId or serverDataBean throws inside the predicate, and the
    		// method then returns null.
    		contracts = objectContainer.query(new Predicate<TemporaryContractData>() {
				public boolean match(TemporaryContractData data) {
    				return 	(data.failedSendingTimeStamp != 0) 
    						&& (data.userId.equals(PublicDataContainer.currentUserId))
    						&& (data.serverDataBean.equals(PublicDataContainer.currentServerData));
    			}
    		}, new QueryComparator<TemporaryContractData>() {
				public int compare(TemporaryContractData o1, TemporaryContractData o2) {
					if (o1.id < o2.id) {
						return 1;
					} else if (o1.id > o2.id) {
						return -1;
					} else {
						return 0;
					}
				}
			});
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return contracts;
    }
    
    /** Get contract data from Persistent file */
    public List<TemporaryContractData> getList() throws NullPointerException {
    	List<TemporaryContractData> result = null;
    	try {
    		result = objectContainer.query(new Predicate<TemporaryContractData>() {
				public boolean match(TemporaryContractData data) {
    				return true;
    			}
    		});
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    	}
    	return result;
    }
	
	private void checkOCGenerated() throws NullPointerException {
		if (objectContainer == null) throw new NullPointerException();
	}
	
	private static class ObjectContainerGenerator extends AsyncTask<GetObjectContainerHandle, Void, ObjectContainer> {
        private Map<GetObjectContainerHandle, Object> handleResultMapper;
        private Context context;
        private ObjectContainer objectContainer;

        ObjectContainerGenerator(Context context) {
            this.context = context;
            handleResultMapper = new HashMap<GetObjectContainerHandle, Object>();
        }

        @Override
        protected ObjectContainer doInBackground(GetObjectContainerHandle... handles) {
            // Each handle is registered with a null result before the file is opened;
            // onPostExecute fills in the real results.
            for (GetObjectContainerHandle handle : handles) {
                handleResultMapper.put(handle, null);
            }
            try {
                return Db4o.openFile(dbConfig(), getDB4oPath());
            } catch (Db4oException e) {
                e.printStackTrace();
                return null;
            }
        }

        private Configuration dbConfig() {
            Configuration configuration = Db4o.newConfiguration();
            // Indexes FormBean's id field and turns on db4o file encryption.
            configuration.objectClass(FormBean.class).objectField("id").indexed(true);
            configuration.encrypt(true);
            configuration.password("passwordKey");
            return configuration;
        }

        /**
        * @return <p>path of the temporary store file</p>
        */
        public String getDB4oPath() {
        	return new File(this.context.getFilesDir(),"eform_temp_box.db4o").getAbsolutePath();
        }

        @Override
        protected void onPostExecute(ObjectContainer objectContainer) {
            // If the open failed, the handles are dropped without being called, so
            // TempStoreManager's objectContainer stays null.
            if (objectContainer == null) {
                handleResultMapper.clear();
                return;
            }

            for (Map.Entry<GetObjectContainerHandle, Object> entry : handleResultMapper.entrySet()) {
                // Replacing the value of an existing key doesn't change the map's structure, so it
                // is allowed while iterating.
                handleResultMapper.put(entry.getKey(), entry.getKey().getObjectContainer(objectContainer));
            }
        }

        void closeObjectContainer () {
            if (objectContainer != null) {
                objectContainer.close();
                objectContainer = null;
            }
        }
    }
}
