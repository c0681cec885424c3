package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The phone regions (calling code and name) that login codes can be sent to, in the order added. */
public final class PhoneRegionCmds implements Backend.Module {
    public static final PhoneRegionCmds INSTANCE = new PhoneRegionCmds();
    private final Map<String, JSONObject> regions = new LinkedHashMap<String, JSONObject>();

    public synchronized void add(String code, String name) {
        regions.put(code, Backend.obj("code", code, "name", name));
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (!"mobilephone._areaNumberList".equals(cmd)) return null;
        return Backend.ok().put("data", new JSONArray(regions.values()));
    }
}
