/*
 * Keeps a String-to-String map in the app-private file storage.ipmf using Java serialization.
 * Every accessor reads the whole map, changes it and writes the whole map back, all inside one
 * static lock. Because of this, concurrent updates from any instance cannot interleave and lose
 * each other's changes. writeMap itself takes no lock.
 */
package ag.infopointmobil.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class MapStorage  {

	private Context context = null;
	// requests read the file in the background while screens write it, so each access takes its turn
	private static final Object fileLock = new Object();
	
	
	public MapStorage(Context context) {
		this.context = context;
	}
	
	/**
	 * Falls back to an empty map when context is null, the file is absent or reading fails, so
	 * callers can use the result directly. A file holding another type throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> readMap() {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		HashMap<String, String> map = new HashMap<String, String>();

		if (context != null) {
			if (context.getFileStreamPath("storage.ipmf").exists()) {
					try {
						fileIn = context.openFileInput("storage.ipmf");
						in = new ObjectInputStream(fileIn);
						map = (HashMap<String, String>)in.readObject();
					} 
					catch (StreamCorruptedException e) {
						e.printStackTrace();
					} 
					catch (IOException e) {
				    	e.printStackTrace();
				    } 
					catch (ClassNotFoundException e) {
				    	e.printStackTrace();
				    }
					finally {
						try {
							if (fileIn != null)
								fileIn.close();
							if (in != null)
								in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					
					}
					
			}
		}
		return map;
	}
	
	public void removeValue(String key) {
		// The lock is static because every instance shares the one file.
		synchronized (fileLock) {
			HashMap<String,String> storage = readMap();
			if (storage.get(key) != null) {
				storage.remove(key);
			}
			// Writes back even when the key was absent, rewriting the file unchanged.
			writeMap(storage);
		}
	}
	
	public void putValue(String key, String value) {
		synchronized (fileLock) {
			HashMap<String,String> storage = readMap();
			if (storage == null) {
				storage = new HashMap<String,String>();
			}
			storage.put(key, value);
			writeMap(storage);
		}
	}	
	
	public void writeMap(HashMap<String, String> storage) {
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
	        // MODE_PRIVATE replaces any existing file, so the map passed in becomes the entire
	        // content.
	        fileOut = context.openFileOutput("storage.ipmf", Context.MODE_PRIVATE);
	        out = new ObjectOutputStream(fileOut);
	        out.writeObject(storage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
	    } 
		catch (IOException e) {
	    	e.printStackTrace();
	    }
		finally
		{
	        try {
	        	if (out != null)
	        		out.close();
	        	if (fileOut != null)
	        		fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getValue(String key) {
		synchronized (fileLock) {
			// Returns null for a missing key.
			return readMap().get(key);
		}
	}	
	
	public void setValue(String key, String value) {
		synchronized (fileLock) {
			HashMap<String,String> storage = readMap();
			// Removing first gives the same result as a plain put, so setValue and putValue store
			// alike.
			if (storage.get(key) != null) {
				storage.remove(key);
			}
			storage.put(key, value);
			writeMap(storage);
		}
	}

}
