package backend;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone regions (calling code and name) that login codes can be sent to, in the order added;
 * the login by phone: a code made for the number (in place of the SMS, the server keeps it), and
 * the login with that code, which makes an account for a number new to the server.
 */
public final class PhoneRegionCmds implements Backend.Module {
    public static final PhoneRegionCmds INSTANCE = new PhoneRegionCmds();
    public static final int WRONG_CODE = 201011;
    private final Map<String, JSONObject> regions = new LinkedHashMap<String, JSONObject>();
    /** By "area phone": the code last sent, and the account of the number. */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Integer> accounts = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();

    public synchronized void add(String code, String name) {
        regions.put(code, Backend.obj("code", code, "name", name));
    }

    /** The code sent to the number and not yet used, or null. */
    public synchronized String sentCode(String area, String phone) {
        return codes.get(area + " " + phone);
    }

    /** The uid of the number's account, or null. */
    public synchronized Integer account(String area, String phone) {
        return accounts.get(area + " " + phone);
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        String number = p.get("area") + " " + p.get("phone");
        if ("mobilephone._sendLoginCode".equals(cmd)) {
            codes.put(number, String.valueOf(100000 + random.nextInt(900000)));
            return Backend.ok();
        }
        if ("mobilephone._login".equals(cmd)) {
            String code = codes.get(number);
            if (code == null || !code.equals(p.get("code"))) return Backend.error(WRONG_CODE, "Wrong code");
            codes.remove(number);
            Integer uid = accounts.get(number);
            if (uid == null) {
                // a number new to the server: its account, with a password nobody knows
                String name = "+" + p.get("area") + p.get("phone");
                uid = backend.addUser(name, Long.toString(random.nextLong(), 36), name).uid;
                accounts.put(number, uid);
            }
            Backend.User user = backend.user(uid);
            return Backend.ok().put("user", Backend.obj("uid", uid, "token", backend.newSession(uid), "nick", user.nick));
        }
        if (!"mobilephone._areaNumberList".equals(cmd)) return null;
        return Backend.ok().put("data", new JSONArray(regions.values()));
    }
}
