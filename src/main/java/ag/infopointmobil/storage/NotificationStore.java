/*
 * Keeps a list of string maps in the app-private file used_notification.ipmf via Java
 * serialization, recording which notifications were already used. Each method reads the whole
 * list, edits it and writes it back, with no locking. Entries match by HashMap.equals, so every
 * key and value must agree. A map holding only noconnectionlock=true marks a no-connection lock in
 * the same list; it has no date key, so it never expires.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class NotificationStore  {

	private Context context = null;
	
	
	public NotificationStore(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null when the file is absent or reading fails, and callers check for that. A null
	 * context is only reported; the next check then throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> readNotifications() {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		ArrayList<HashMap<String, String>> objects = null;
		if (context ==null)
		{
			System.err.println("context ist null");
		}
		if (context.getFileStreamPath("used_notification.ipmf").exists()) {
				try {
					fileIn = context.openFileInput("used_notification.ipmf");
					in = new ObjectInputStream(fileIn);
					objects = (ArrayList<HashMap<String, String>>)in.readObject();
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
		return  objects;
	}
	
	public void removeExpired() {
		ArrayList<HashMap<String, String>> notifications = readNotifications();
		if (notifications != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The cutoff is today minus 14 days, formatted as yyyy-MM-dd. An entry dated exactly
			// 14 days back compares equal and is removed; one dated 13 days back stays.
			cal.add(Calendar.DATE, -14);
			date = cal.getTime();

			for (int i = 0; i < notifications.size(); i++) {
				// entries of two weeks ago or older expire; ISO dates compare as text
				String entryDate = notifications.get(i).get("date");
				if (entryDate != null && entryDate.compareTo(sdf.format(date)) <= 0) {
			 		notifications.remove(i);
			 		// Stepping back rechecks the entry that shifted into this index after the
			 		// removal.
			 		i--;
				}
			}
			// The list is rewritten even if nothing expired.
			writeNotifications(notifications);
		}
	}	
	
	public void writeNotifications(ArrayList<HashMap<String, String>> objects) {
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
	        fileOut = context.openFileOutput("used_notification.ipmf", Context.MODE_PRIVATE);
	        out = new ObjectOutputStream(fileOut);
	        out.writeObject(objects);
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

	public boolean containsNotification(HashMap<String, String> notify) {
		ArrayList<HashMap<String, String>> objects = readNotifications();
		
		if (objects == null)
			return false;
		else
			return objects.contains(notify);
	}
	
	/**
	 * Appends without checking, so the same notification may be stored twice.
	 */
	public void addNotification(HashMap<String, String> notify) {
		ArrayList<HashMap<String, String>> objects = readNotifications();
		if (objects == null)
			objects = new ArrayList<HashMap<String, String>>();
		
		objects.add(notify);
		writeNotifications(objects);
	}

	public boolean hasNoConnectionLock() {
		HashMap<String, String> notify = new HashMap<String, String>();
		notify.put("noconnectionlock","true");
		ArrayList<HashMap<String, String>> objects = readNotifications();

		if (objects == null)
			return false;
		else
			return objects.contains(notify);
	}

	/**
	 * Appends another marker even if one exists. removeNoConnectionLock deletes only the first
	 * match, so two adds followed by one remove leave the lock set.
	 */
	public void addNoConnectionLock() {
		HashMap<String, String> notify = new HashMap<String, String>();
		notify.put("noconnectionlock","true");
		ArrayList<HashMap<String, String>> objects = readNotifications();
		
		if (objects == null)
			objects = new ArrayList<HashMap<String, String>>();
		
		objects.add(notify);
		writeNotifications(objects);
	}
	
	public void removeNoConnectionLock() {
		HashMap<String, String> notify = new HashMap<String, String>();
		notify.put("noconnectionlock","true");
		ArrayList<HashMap<String, String>> objects = readNotifications();
		
		if (objects != null) {
			// ArrayList.remove removes only the first equal map; the file is rewritten whether or
			// not one was found.
			objects.remove(notify);
			writeNotifications(objects);
		}
	}

}
