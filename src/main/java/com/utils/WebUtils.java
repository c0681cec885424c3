/*
 * Routes links from shared web pages to app screens through IntentHelper. It parses a numeric id
 * from the query and checks for a guest login before the user and listen targets. An id that
 * cannot be parsed falls back to the sing screen for sing and to an invalid-id tip for anything
 * else.
 */
package com.utils;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;

import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;

public class WebUtils {

    /**
     * 处理分享出去的链接点开后的跳转
     * @param uri uri
     */
    public static void processUriFromWeb(Uri uri,Activity activity) {
        // Handles links opened from shared web pages. The lowercased last path segment selects the
        // action. A uri without a path segment, or a null uri, does nothing.
        String strId;
        if(uri != null){
            String segment = uri.getLastPathSegment();
            if (segment == null)
                return;
            String cmd = segment.toLowerCase();
            // listen reads its number from the type parameter; every other command reads it from
            // id.
            if (cmd.equalsIgnoreCase("listen"))
                strId = uri.getQueryParameter("type");
            else
                strId = uri.getQueryParameter("id");
            long id;
            try {
                // A missing or non-numeric value throws here, so every command, even close, needs
                // a numeric id to reach its branch below.
                id = Long.valueOf(strId);
            } catch (Exception e) {
                if (cmd.equalsIgnoreCase("sing")) {
                    IntentHelper.startToSing();
                    if (null != activity)
                        activity.finish();
                } else {
                    TipHelper.showLong(R.string.id_invalid, Gravity.CENTER);
                }
                return;
            }

            if (cmd.equalsIgnoreCase("song")) {
                IntentHelper.startWorkActivity(id, "web");
            } else if (cmd.equalsIgnoreCase("user")) {
                if (LoginController.getInstance().isLoginByGuest()) {

                    TipHelper.showShort(R.string.need_login_to_next,
                            Gravity.CENTER);
                } else {
                    // The long id is narrowed to int, so values outside int range wrap around.
                    IntentHelper.startUserInfoActivity((int) id,null);
                }
            } else if (cmd.equalsIgnoreCase("sing")
                    || cmd.equalsIgnoreCase("chorus")) {
                // chorus sets isChorus to true and sing sets it to false.
                boolean isChorus = !cmd
                        .equalsIgnoreCase("sing");

                String from = uri.getQueryParameter("from");
                String fromId = uri.getQueryParameter("from_id");


                // Stays 1 when from_id is missing or not an int; it is only used when from is
                // event.
                int eventId = 1;

                try {
                    eventId = Integer.parseInt(fromId);
                } catch (Exception e) {
                }

                // Example: ?id=42&from=event&from_id=7 opens song 42 for event 7; without
                // from=event the event id passed is 0.
                if ("event".equals(from)) {

                    IntentHelper.startSongInfoActivity((int) id, true, eventId, isChorus);
                } else {
                    IntentHelper.startSongInfoActivity((int) id, false, 0, isChorus);
                }

            } else if (cmd.equalsIgnoreCase("listen")) {
                if (LoginController.getInstance().isLoginByGuest()) {

                    TipHelper.showShort(R.string.need_login_to_next,
                            Gravity.CENTER);
                } else {
                    IntentHelper.startEvaluateActivity((int) id, 2);
                }


            } else if (cmd.equalsIgnoreCase("close")) {
                // Finishes the activity only when one was given; commands matching no branch do
                // nothing.
                if (null != activity)
                    activity.finish();
            }
        }
    }
}
