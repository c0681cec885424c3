package com.obtalin.model;

/**
 * One entry of a list of server lists: the cmd that loads it, its title and its parameter.
 */
public class CmdItem {
    public String cmd;
    public String title;
    public String param;

    public CmdItem(String cmd, String title, String param) {
        this.cmd = cmd;
        this.title = title;
        this.param = param;
    }
}
