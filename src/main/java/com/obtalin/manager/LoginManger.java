/*
 * Limits how many distinct accounts can log in on one device. It keeps the set of used accounts as
 * a JSON array in a hidden file on external storage, and a JSON list of per-account details
 * (account, uid, nick) in a second file. A lazily created single instance creates both files and
 * opens the app's private SharedPreferences, where a one-time warning flag is stored. Every read
 * parses the whole file again and every write replaces the whole file, so nothing is cached
 * between calls. A failed read yields null, which the callers treat as an empty store, and account
 * matching always ignores case.
 */
package com.obtalin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.obtalin.AppApplication;
import com.utils.GsonTools;
import com.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//每个设备只能用有限个账号进行登录
public class LoginManger {
	/**
	 * Holds the JSON array of account names; the account_info file beside it holds the JSON list
	 * of AccountInfo entries.
	 */
	private String path = Environment.getExternalStorageDirectory() + "/.sys/account";
	private String infoPath = Environment.getExternalStorageDirectory() + "/.sys/account_info";
	/**
	 * Once the stored set has this many entries, new accounts are refused, while accounts already
	 * in the set still pass.
	 */
	public static int MAX_ACCOUNTS = 5;
	public static int WARNING_ACCOUNTS = 3;
	private SharedPreferences _spf;
	
	private static LoginManger ins;

	public static class AccountInfo {
		public String account;
		public int uid;
		public String nick;
	}
	/**
	 * Only the first file's parent directory is created, and the info file in the same directory
	 * relies on it. An IOException is only logged, so later reads may fail and return null.
	 */
	private LoginManger() {
		File file = new File(path);
		File infoFile = new File(infoPath);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			
			if (!infoFile.exists()) {
				infoFile.createNewFile();
			}
		} catch(IOException e) {
			LogUtils.e(e);
		}
		
		AppApplication app = AppApplication.getContext();
		_spf = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}	
	/**
	 * Built on first call; construction needs external storage and the application context to be
	 * available.
	 */
	public static LoginManger ins() {
		if (ins == null) {
			ins = new LoginManger();
		}
		return ins;
	}
	
	/**
	 * Defaults to false until setLimitWarningShowed commits true; no shown method sets it back.
	 */
	public boolean isLimitWarningShowed() {
		return _spf.getBoolean("isAccountLimitShow", false);
	}
	public void setLimitWarningShowed() {
		SharedPreferences.Editor editor = _spf.edit();
		editor.putBoolean("isAccountLimitShow", true);
		editor.commit();
	}

	/**
	 * Returns true while fewer than MAX_ACCOUNTS are stored or the file can't be read. Otherwise
	 * it returns true only for a stored account: with 5 stored including "bob", "Bob" passes and a
	 * sixth name fails.
	 */
	public boolean isAccountCanLogin(String account) {
		Set<String> accountSet = getAccount();
		if (accountSet == null || accountSet.size() < MAX_ACCOUNTS) {
			return true;
		}
		
		for (String s : accountSet) {
			if (s.equalsIgnoreCase(account)) {
				return true;
			}
		}
		
		return false;
	}
	
	public int getAccountNum() {
		Set<String> accountSet = getAccount();
		return accountSet == null ? 0 : accountSet.size();
	}

	/**
	 * Lines are joined with no separator, which keeps JSON intact. Any exception, including a
	 * missing file or bad JSON, is logged and gives null.
	 */
	public Set<String> getAccount() {
		BufferedReader reader = null;
		Set<String> accountSet = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String temp;
			String text = "";
			while ((temp = reader.readLine()) != null) {
				text += temp;
			}
			accountSet = GsonTools.fromJson(text, new TypeToken<Set<String>>() {}.getType());
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return accountSet;
	}

	/**
	 * Returns true at once for an account already stored, without writing. Returns false for an
	 * empty account or a full set. Otherwise it adds the account and returns true only if the
	 * rewrite succeeds.
	 */
	public boolean putAccount(String account) {
		boolean flag = false;
		if (!TextUtils.isEmpty(account)) {
			Set<String> accountSet = getAccount();
			if (accountSet != null) {
				for (String s : accountSet) {
					if (s.equalsIgnoreCase(account)) {
						return true;
					}
				}
				
				// This check comes after the duplicate loop, so a full set still accepts accounts
				// it already holds.
				if (accountSet.size() >= MAX_ACCOUNTS) {
					return flag;
				}
			} else {
				accountSet = new HashSet<String>();
			}
			
			accountSet.add(account);
			
			// A new FileOutputStream truncates the file, so the whole set is written again.
			String text = GsonTools.toJson(accountSet);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(path);
				out.write(text.getBytes());
				out.flush();
				flag = true;
			} catch (Exception e) {
				LogUtils.e(e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * Mirrors getAccount for the info file; a read or parse error gives null.
	 */
	public List<AccountInfo> getAccountInfos() {
		BufferedReader reader = null;
		List<AccountInfo> infos = null;

		try {
			reader = new BufferedReader(new FileReader(infoPath));
			String temp;
			String text = "";
			while ((temp = reader.readLine()) != null) {
				text += temp;
			}
			infos = GsonTools.fromJson(text, new TypeToken<ArrayList<AccountInfo>>() {}.getType());
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return infos;
	}
	
	/**
	 * Returns the first entry whose account matches ignoring case, or null for a null or empty
	 * list or no match.
	 */
	public AccountInfo findInfo(List<AccountInfo> infoList, String account) {
		if (infoList != null && infoList.size() > 0) {
			for (AccountInfo s : infoList) {
				if (s.account.equalsIgnoreCase(account)) {
					return s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Failures are only logged; callers get no result.
	 */
	private void saveInfos(List<AccountInfo> infoList) {
		String text = GsonTools.toJson(infoList);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(infoPath);
			out.write(text.getBytes());
			out.flush();
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * An entry with the same account, ignoring case, is replaced at its position; otherwise the
	 * info is appended. Each path writes the file once.
	 */
	public void putInfo(AccountInfo info) {
		List<AccountInfo> infoList = getAccountInfos();
		if (infoList != null) {
			for (int i = 0; i < infoList.size(); i++) {
				AccountInfo s = infoList.get(i);
				if (s.account.equalsIgnoreCase(info.account)) {
					infoList.set(i, info);
					saveInfos(infoList);
					return;
				}
			}
		} else {
			infoList = new ArrayList<AccountInfo>();
		}
		
		infoList.add(info);
		saveInfos(infoList);
	}
	
	public void updateNick(String account, String nick) {
		List<AccountInfo> infoList = getAccountInfos();
		if (infoList != null) {
			for (int i = 0; i < infoList.size(); i++) {
				AccountInfo s = infoList.get(i);
				// Writes only when the first matching entry's nick actually changes; if the list
				// can't be read, nothing happens.
				if (s.account.equalsIgnoreCase(account) && !s.nick.equals(nick)) {
					s.nick = nick;
					saveInfos(infoList);
					return;
				}
			}
		}
	}
	
	/**
	 * Empties each file by deleting and recreating it; a file that is missing stays missing. The
	 * warning flag in SharedPreferences is left as is.
	 */
	public void clean() {
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			
			File infoFile = new File(infoPath);
			if (infoFile.exists()) {
				infoFile.delete();
				infoFile.createNewFile();
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
}
