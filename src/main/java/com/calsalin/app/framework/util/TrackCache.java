/*
 * Keeps a list of SendData objects and an int total in one private app file using Java
 * serialization. save replaces the file with a count, each object, then the total. load reads them
 * back in that order into a new list and stores the total for getTotal. Failures are printed and
 * swallowed, so load returns whatever was read before an error, possibly an empty list.
 */
package com.calsalin.app.framework.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

public class TrackCache {
	private static final String FILE_NAME = "cache_track.dat";
	
	private static final String LOG_TAG = "TrackCache";
	private Context context;

	/**
	 * Set only by a load that reaches the trailing int; save does not update it, and a failed load
	 * keeps the old value.
	 */
	private int total;
	
	public int getTotal() {
		return total;
	}

	public TrackCache(Context context) {
		this.context = context;
	}

	@SuppressWarnings({ "unused", "resource" })
	public void save(List<SendData> datas, int total) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			final File file = context.getFileStreamPath(FILE_NAME);
			// Any previous file is removed so the new content fully replaces it.
			if (file.exists())
				file.delete();

			fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			// The leading count tells load how many objects to read before the trailing total, so
			// the write order here must match the read order in load.
			oos.writeInt(datas.size());

			for(SendData data :datas){
				oos.writeObject(data);
			}
			
			oos.writeInt(total);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public List<SendData> load() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		int size = 0;
		List<SendData> results = new LinkedList<SendData>();
		try {
			fis = context.openFileInput(FILE_NAME);
			ois = new ObjectInputStream(fis);
			size = ois.readInt();
			
			for (int i = 0; i < size; i++) {
				try {
					// When a class cannot be resolved, that element is left out and the loop goes
					// on, so the list can be shorter than size.
					results.add((SendData) ois.readObject());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			total = ois.readInt();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}
	public void clear() {
		try {
			File file = context.getFileStreamPath(FILE_NAME);
			if(file.exists()){
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reports whether the cache file is present, and gives false if the lookup throws.
	 */
	public boolean exists2() {
		boolean exists = false;
		try {
			File file = context.getFileStreamPath(FILE_NAME);
			exists = file.exists(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
}
