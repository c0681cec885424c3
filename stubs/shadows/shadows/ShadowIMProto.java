package shadows;

import com.obtalin.im.IMProto;
import com.obtalin.im.ImInvokeListener;

import backend.Backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the IM library (libimproto, the natives of com.obtalin.im.IMProto) and, behind it,
 * the IM server, which can't be had. Commands come in and answers go out as strings: a name, ':',
 * then {@code type)base64(value)} pairs joined by ','; answers go to the listener given to start,
 * which posts them to the main looper. The server lives in memory, one for the test JVM, and the
 * address init names is never dialled. A login holds when the backend stand-in issued that token
 * to that uid; a message goes at once to its recipient when they are logged in here, else it is
 * kept for their next login.
 */
@Implements(IMProto.class)
public class ShadowIMProto {
    private static final Server SERVER = new Server();
    private static ImInvokeListener listener;
    /** The uid this device's session belongs to, 0 while none. */
    private static int session;

    @Implementation
    protected static void start(ImInvokeListener invokeListener) {
        listener = invokeListener;
    }

    @Implementation
    protected static synchronized void process(String cmd) {
        int colon = cmd.indexOf(':');
        String name = colon < 0 ? cmd : cmd.substring(0, colon);
        List<String> args = new ArrayList<String>();
        if (colon >= 0 && colon + 1 < cmd.length()) {
            for (String pair : cmd.substring(colon + 1).split(",")) {
                String value = pair.substring(pair.indexOf(')') + 1);
                args.add(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
            }
        }
        if (name.equals("loginByToken")) {
            loginByToken(Integer.parseInt(args.get(0)), args.get(1));
        } else if (name.equals("setNick") && session > 0) {
            SERVER.setNick(session, args.get(0));
        } else if (name.equals("sendMessage") && session > 0) {
            SERVER.send(session, Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)), args.get(2));
        } else if (name.equals("logout")) {
            SERVER.leave(session);
            session = 0;
        }
        // init (the server's address) needs nothing more; other commands are dropped
    }

    @Implementation
    protected static String version() {
        return "improto stand-in (in-memory IM server)";
    }

    private static void loginByToken(int uid, String token) {
        if (!Backend.start().hasSession(token, uid)) {
            listener.onInvoke(command("onLoginFailed", Backend.TOKEN_EXPIRED));
            return;
        }
        SERVER.leave(session);
        session = uid;
        listener.onInvoke(command("onLogined"));
        SERVER.join(uid, listener);
    }

    /** An answer in the library's form; ints, longs and strings are typed as such. */
    static String command(String name, Object... args) {
        StringBuilder b = new StringBuilder(name).append(':');
        for (int i = 0; i < args.length; i++) {
            String type = args[i] instanceof Integer ? "int" : args[i] instanceof Long ? "long" : "string";
            b.append(i > 0 ? "," : "").append(type).append(')')
                    .append(Base64.getEncoder().encodeToString(String.valueOf(args[i]).getBytes(StandardCharsets.UTF_8)));
        }
        return b.toString();
    }

    /** The IM server: who is logged in where, the names users set, the messages kept for those away. */
    static class Server {
        private final Map<Integer, ImInvokeListener> online = new HashMap<Integer, ImInvokeListener>();
        private final Map<Integer, String> nicks = new HashMap<Integer, String>();
        private final Map<Integer, List<String>> kept = new HashMap<Integer, List<String>>();

        /** The user is logged in over this connection: what was kept for them is delivered, oldest first. */
        synchronized void join(int uid, ImInvokeListener connection) {
            online.put(uid, connection);
            List<String> messages = kept.remove(uid);
            if (messages != null) {
                for (String message : messages) {
                    connection.onInvoke(message);
                }
            }
        }

        synchronized void leave(int uid) {
            online.remove(uid);
        }

        synchronized void setNick(int uid, String nick) {
            nicks.put(uid, nick);
        }

        synchronized void send(int from, int to, int type, String body) {
            String nick = nicks.containsKey(from) ? nicks.get(from) : "";
            String message = command("onChatMessage", from, nick, System.currentTimeMillis(), type, body);
            if (online.containsKey(to)) {
                online.get(to).onInvoke(message);
            } else {
                if (!kept.containsKey(to)) {
                    kept.put(to, new LinkedList<String>());
                }
                kept.get(to).add(message);
            }
        }
    }
}
