/*
 * Empty BaseActivity subclass holding only a log tag.
 */
package com.obtalin.activity;

public class FragmentVideoActivity extends BaseActivity {
	private static final String TAG = "FragmentVideoActivity";

}
