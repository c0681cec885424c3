/*
 * Plain holder for a plugin entry: id, name, url and extra text.
 */
package com.obtalin.ktv.beans.gson;

public class PluginInfo {
    public int id;
    public String name;
    public String url;
    public String extra;
}
