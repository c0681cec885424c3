/*
 * Keeps a most-recent-first list of at most 20 strings and persists it in history.dat in the app
 * files directory, one entry per line with the oldest first. createInstance must run before
 * getInstance, which returns null until then. getRecords loads the file into memory. record()
 * updates the list and tracks whether the next commit must rewrite the whole file or can only
 * append. commit() then does that write.
 */
package com.obtalin.util;

import android.content.Context;

import com.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryRecorder {
	private static final int MAX_RECORDS = 20;
	private static final String FILE_NAME = "history.dat";
	private static final String TAG = "HistoryRecorder";

	private static HistoryRecorder mInstance = null;
	private Context mAppContext;
	/**
	 * Newest entry at index 0. getRecords returns this list object itself, so callers see later
	 * changes to it.
	 */
	private final List<String> mHistoryList = new ArrayList<String>();
	/**
	 * Entries added since the last commit, each with a trailing newline, kept for append-only
	 * writes.
	 */
	private final List<String> mNewCommandList = new ArrayList<String>();
	/**
	 * Either flag forces commit to rewrite the whole file instead of appending.
	 */
	private boolean mIsChanged;
	private boolean mIsOverflow;

	private HistoryRecorder(Context context) {
		mAppContext = context.getApplicationContext();
	}

	public static void createInstance(Context context) {
		mInstance = new HistoryRecorder(context);
	}

	public static HistoryRecorder getInstance() {
		return mInstance;
	}

	public void clearHistory() {
		mIsChanged = mIsOverflow = false;
		if (!mNewCommandList.isEmpty())
			mNewCommandList.clear();
		if (!mHistoryList.isEmpty())
			mHistoryList.clear();

		File file = new File(mAppContext.getFilesDir(), FILE_NAME);
		if (file.exists())
			file.delete();
	}

	public synchronized void record(String string) {
		// At the limit, a repeated string moves to the front and a new one evicts the last, oldest
		// entry. For example, with 20 entries and "x" absent, index 19 is removed and "x" is
		// inserted at 0, so the size stays 20.
		if (mHistoryList.size() >= MAX_RECORDS) {
			mIsOverflow = true;
			if (mHistoryList.contains(string)) {
				mHistoryList.remove(string);
				mHistoryList.add(0, string);
			} else {
				mHistoryList.remove(mHistoryList.size() - 1);
				mHistoryList.add(0, string);
			}
		} else {
			// Moving an existing entry to the front breaks file order, so pending appends are
			// dropped. mIsChanged makes commit rewrite everything, including them.
			if (mHistoryList.contains(string)) {
				if (!mNewCommandList.isEmpty())
					mNewCommandList.clear();
				mHistoryList.remove(string);
				mHistoryList.add(0, string);
				mIsChanged = true;
			} else {
				// Once a rewrite is pending, new entries go only into the list, because the
				// rewrite will write them.
				if (mIsChanged) {
					mHistoryList.add(0, string);
				} else {
					mHistoryList.add(0, string);
					string += "\n";
					mNewCommandList.add(string);
				}
			}
		}
	}

	public boolean isChange() {
		return (mIsOverflow || mIsChanged || (!mNewCommandList.isEmpty()));
	}

	public void commit() {
		File file = new File(mAppContext.getFilesDir(), FILE_NAME);
		FileWriter out = null;
		BufferedWriter writer = null;

		try {
			LogUtils.d(TAG, "commit:" + mIsChanged + "," + mIsOverflow);
			if (mIsOverflow || mIsChanged) {
				// Rewrite the whole file, oldest entry first
				mIsOverflow = mIsChanged = false;
				mNewCommandList.clear();
				out = new FileWriter(file, false);
				writer = new BufferedWriter(out);

				int size = mHistoryList.size();
				// Writing from the last index to 0 puts the oldest entry first, which getRecords
				// reverses again.
				for (int i = size - 1; i >= 0; i--) {
					String str = mHistoryList.get(i);
					str += "\n";
					writer.write(str);
					writer.flush();

				}
				LogUtils.d(TAG, "commitOVer:" + mIsChanged + "," + mIsOverflow);
			} else if (mNewCommandList.size() != 0) {
				// Only append the new entries
				out = new FileWriter(file, true);
				writer = new BufferedWriter(out);

				Iterator<String> it = mNewCommandList.iterator();
				while (it.hasNext()) {
					String str = it.next();
					writer.write(str);
					writer.flush();
				}
				// Cleared only after every write succeeds, so after an IOException the pending
				// entries stay for the next commit.
				mNewCommandList.clear();
				LogUtils.d(TAG, "commitOVer:" + mIsChanged + "," + mIsOverflow);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Discards the in-memory list and reloads it from disk, so record() calls made before this
	 * without a commit are lost. A missing file is created and the empty list is returned.
	 */
	public List<String> getRecords() {
		mHistoryList.clear();
		File file = new File(mAppContext.getFilesDir(), FILE_NAME);
		FileReader fileIn = null;
		BufferedReader bufReader = null;

		try {
			if (!file.exists()) {
				file.createNewFile();
				return mHistoryList;
			}

			fileIn = new FileReader(file);
			bufReader = new BufferedReader(fileIn);
			String line = bufReader.readLine();
			while (line != null) {
				// Inserting each line at 0 reverses file order: a file holding a, b, c yields [c,
				// b, a].
				mHistoryList.add(0, line);
				line = bufReader.readLine();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != bufReader) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != fileIn) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return mHistoryList;
	}

}
