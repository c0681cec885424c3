/*
 * Keeps one process-wide list of recent search words, loaded once from a JSON array in its own
 * preferences and then edited in memory. add puts a word at the front and trims the list to ten.
 * Only save and clear write it back, so a caller calls save after add for the word to persist.
 */
package com.obtalin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtalin.AppApplication;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The words searched lately, newest first and each once, kept in the preferences by save().
 */
public class SearchHistoryManager {
    private static final int MAX_SIZE = 10;
    private static final String KEY = "search_history";
    private static SearchHistoryManager instance;
    private final SharedPreferences preferences;
    private final List<String> history = new ArrayList<>();

    private SearchHistoryManager() {
        preferences = AppApplication.getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        // Any parse failure, such as stored text that is not a JSON array, leaves the history
        // empty rather than half-filled.
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (Exception e) {
            history.clear();
        }
    }

    /**
     * Synchronized so two first calls at the same time still build only one instance.
     */
    public static synchronized SearchHistoryManager getInstance() {
        if (instance == null) {
            instance = new SearchHistoryManager();
        }
        return instance;
    }

    public void add(String word) {
        // Removing first keeps each word once. Example: [b, a, c] plus a gives [a, b, c].
        history.remove(word);
        history.add(0, word);
        // Drops from the end, so past ten the oldest words go first.
        while (history.size() > MAX_SIZE) {
            history.remove(history.size() - 1);
        }
    }

    public void clear() {
        history.clear();
        save();
    }

    /** A copy, so the list shown does not change under the adapter. */
    public List<String> getHistory() {
        return new ArrayList<>(history);
    }

    public void save() {
        preferences.edit().putString(KEY, new JSONArray(history).toString()).apply();
    }
}
