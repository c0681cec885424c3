package com.http.request;

import java.util.ArrayList;
import java.util.List;

/**
 * A backend request named by its command (cmd). It can stand for several commands: as the set a
 * BannerRequestManager listener follows; when it is sent, the first one is the command sent.
 */
public class HttpRequest {
    private final List<String> cmds = new ArrayList<String>();

    public HttpRequest() {
    }

    public HttpRequest(String cmd) {
        addCmd(cmd);
    }

    public void addCmd(String cmd) {
        cmds.add(cmd);
    }

    /** The command sent, null when there is none. */
    public String getCmd() {
        return cmds.isEmpty() ? null : cmds.get(0);
    }

    public boolean hasCmd(String cmd) {
        return cmds.contains(cmd);
    }
}
