/*
 * Checks the wallet, recharge, gift list, gift giving, gift ranking and red envelope screens
 * against the balances and records kept on the test server's users. Each test first shapes the
 * server side through WalletCmds, then logs in and opens the screen. Balances are often set to an
 * exact value by calling change with the difference from the current amount. The server's numbers
 * are read back through balance, and these tests use kind 3 of change for gold and kind 2 for
 * diamonds. The give helper drives the gift dialog the same way for every gift sent from the app.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.GiftGivingListActivity;
import com.obtalin.activity.GiftListActivity;
import com.obtalin.activity.GiftRankActivity;
import com.obtalin.activity.MyWalletActivity;
import com.obtalin.component.LoadingLayout;
import com.obtalin.dialog.GiftGivingDialog;
import com.obtalin.dialog.RedEnvelopesDialog;
import com.obtalin.fragments.RechargeFragment;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.gson.GiftPeopleDataInfo;
import com.obtalin.model.gson.GiftPeopleInfo;
import com.utils.GsonTools;

import backend.Backend;
import backend.KtvLiveRoomCmds;
import backend.WalletCmds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Another version's screens (which nothing in this program opens): the wallet with its
 * balances and records, recharging, and the gifts a user got. There is no app store here: the
 * billing stand-in offers no product, so recharging shows none and nothing can be bought. A gift
 * given to a work is paid in gold and ranks its giver and the singer; red envelopes are paid in
 * diamonds.
 */
public class WalletJobTest extends JobBase {

    /**
     * Reads a balance the server keeps in the user's more map. A key that was never set yields 0
     * instead of failing on unboxing null.
     */
    private static int balance(Backend.User user, String key) {
        Integer value = (Integer) user.more.get(key);
        return value == null ? 0 : value;
    }

    @Test
    public void theWalletShowsTheServersBalancesAndRecordsAndRechargeHasNothingToBuy() {
        Backend.User bob = bob();
        // unique keeps these record texts apart from any that other tests left on the same user.
        String prize = unique("Contest prize"), sent = unique("Gift sent"), won = unique("Lucky draw");
        WalletCmds.INSTANCE.change(bob, 3, 120, prize);
        WalletCmds.INSTANCE.change(bob, 3, -50, sent);
        WalletCmds.INSTANCE.change(bob, 2, 35, won);
        logIn(bob);

        MyWalletActivity wallet = open(MyWalletActivity.class);
        View root = wallet.getWindow().getDecorView();
        // The expected balances come from the server user, not from fixed numbers, because bob
        // carries whatever earlier changes left on him.
        waitForText(root, wallet.getString(R.string.gold_format, balance(bob, "gold")));
        waitForText(root, wallet.getString(R.string.diamond_format, balance(bob, "diamond")));
        ViewPager pages = (ViewPager) wallet.findViewById(R.id.vp_container);
        // The first page lists the gold records, +120 and -50. The second page holds the diamond
        // record of +35.
        waitForText(pages, prize);
        assertNotNull(findText(pages, "+120"));
        assertNotNull(findText(pages, "-50"));
        assertNotNull(findText(pages, sent));
        pages.setCurrentItem(1);
        idle();
        waitForText(pages, won);
        assertNotNull(findText(pages, "+35"));

        // The right action opens recharging. The loop keeps the last RechargeFragment the activity
        // holds; if none was added, recharge stays null and the next line fails.
        click(wallet.findViewById(R.id.action_right));
        Fragment recharge = null;
        for (Fragment f : wallet.getSupportFragmentManager().getFragments()) {
            if (f instanceof RechargeFragment) recharge = f;
        }
        LoadingLayout products = (LoadingLayout) recharge.getView().findViewById(R.id.loading_layout);
        // A visible empty view and a hidden product view mean no product was offered. The gold
        // balance stays in view meanwhile.
        assertEquals(View.VISIBLE, products.getEmptyView().getVisibility());
        assertEquals(View.INVISIBLE, products.getTatgetView().getVisibility());
        assertNotNull(findText(root, wallet.getString(R.string.gold_format, balance(bob, "gold"))));
    }

    @Test
    public void theGiftsAUserGotAreListedWithTheirCountsAndNoGiftsShowTheTip() throws Exception {
        Backend.User singer = singer(), newcomer = singer();
        String rose = unique("Rose");
        // Both gifts of tool 7 carry the same name and add up to one row, 2 + 3 showing as x5. The
        // single gift of tool 9 shows as x1.
        WalletCmds.INSTANCE.giveGift(singer, 7, rose, 2);
        WalletCmds.INSTANCE.giveGift(singer, 7, rose, 3);
        WalletCmds.INSTANCE.giveGift(singer, 9, unique("Star"), 1);
        logIn(alice());

        GiftListActivity gifts = open(GiftListActivity.class, new Intent(app, GiftListActivity.class).putExtra("user_id", singer.uid));
        View root = gifts.getWindow().getDecorView();
        waitForText(root, rose);
        assertNotNull(findText(root, "x5"));
        assertNotNull(findText(root, "x1"));

        // A second list, for a user with no gifts, shows the no-more tip. The first list, still
        // open, keeps its own rows.
        GiftListActivity none = open(GiftListActivity.class, new Intent(app, GiftListActivity.class).putExtra("user_id", newcomer.uid));
        waitForText(none.getWindow().getDecorView(), none.getString(R.string.no_any_more));
        assertNull(findText(none.getWindow().getDecorView(), rose));
        assertNotNull(findText(root, rose));
        assertNotNull(findText(root, "x5"));

        // a closed list is no longer told of profiles
        none.finish();
        destroy(none);
        // The listener list is a private field named mListeners, so it is read by reflection.
        List<?> told = ReflectionHelpers.getField(UserInfoManager.getInstance(), "mListeners");
        assertFalse(told.contains(none));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the gift dialog of the givers list and sends the gift of this price, as many times over as asked. */
    private GiftGivingDialog give(GiftGivingListActivity givers, int price, int times) {
        // The gift button adds a GiftGivingDialog, and the loop keeps the last such fragment.
        click(givers.findViewById(R.id.tv_gift_giving));
        GiftGivingDialog dialog = null;
        for (Fragment f : givers.getSupportFragmentManager().getFragments()) {
            if (f instanceof GiftGivingDialog) dialog = (GiftGivingDialog) f;
        }
        View gifts = dialog.getView().findViewById(R.id.list);
        // Gifts are found by their price text, so the row tapped is the one holding text equal to
        // that price.
        waitForText(gifts, String.valueOf(price));
        clickRow(findText(gifts, String.valueOf(price)));
        // Selecting a gift counts as one, so the plus button is pressed times minus 1 times. For
        // example, give(givers, 7, 2) selects once and presses plus once.
        for (int i = 1; i < times; i++) click(dialog.getView().findViewById(R.id.img_add));
        click(dialog.getView().findViewById(R.id.tv_send));
        return dialog;
    }

    @Test
    public void aGiftToAWorkIsPaidInGoldListsItsGiverAndRanksGiverAndSinger() throws Exception {
        final Backend.User bob = bob(), carol = singer(), singer = singer();
        Backend.Work work = server.addWork(singer.uid, unique("Ballad"), "audio", 3);
        String rose = unique("Rose");
        // Carol's 70 gold pays for ten roses at 7 each. They are given through the server's own
        // tool.giveTool handler, so she has 70 of cost on this work before bob arrives.
        int roseId = WalletCmds.INSTANCE.addTool(rose, 7);
        WalletCmds.INSTANCE.change(carol, 3, 70, "Top-up");
        Map<String, String> carolsGift = new HashMap<String, String>();
        carolsGift.put("toolId", String.valueOf(roseId));
        carolsGift.put("num", "10");
        carolsGift.put("songId", String.valueOf(work.id));
        WalletCmds.INSTANCE.handle(server, "tool.giveTool", carolsGift, carol.uid);
        // Changing by 30 minus his current gold leaves bob with exactly 30, whatever earlier tests
        // left him.
        WalletCmds.INSTANCE.change(bob, 3, 30 - balance(bob, "gold"), "Top-up");
        logIn(bob);

        // The first page of givers is passed in the intent, holding carol with cost 70, together
        // with data_count 1.
        GiftPeopleDataInfo.GiftPeopleDataInfo_ firstPage = new GiftPeopleDataInfo.GiftPeopleDataInfo_();
        firstPage.list = new ArrayList<GiftPeopleInfo>();
        firstPage.list.add(GsonTools.fromJson("{uid:" + carol.uid + ",name:'" + carol.nick + "',cost:70}", GiftPeopleInfo.class));
        GiftGivingListActivity givers = open(GiftGivingListActivity.class, new Intent(app, GiftGivingListActivity.class)
                .putExtra("songId", work.id).putExtra("data", firstPage).putExtra("data_count", 1));
        View list = givers.findViewById(R.id.list);
        waitForText(list, carol.nick);
        give(givers, 7, 2);
        waitForToast(givers.getString(R.string.gift_send_success));
        // Two roses at 7 cost 14, so bob's gold drops from 30 to 16. The singer's popularity
        // becomes carol's 70 plus these 14.
        assertEquals(16, balance(bob, "gold"));
        assertEquals(14 + 70, WalletCmds.INSTANCE.popularity(singer));
        // Bob appears in the list after it reloads on a pull up, and his row shows the 14 he gave.
        pullUp(list);
        waitForText(list, bob.nick);
        assertNotNull(findText(rowOf(findText(list, bob.nick)), "14"));

        // Spending 10 outside the app leaves 6 on the server, less than one 7-gold rose. The send
        // is therefore refused and nothing is taken.
        WalletCmds.INSTANCE.change(bob, 3, -10, unique("Spent on another phone"));
        give(givers, 7, 1);
        waitForToast("Not enough gold");
        assertEquals(6, balance(bob, "gold"));

        // On the first ranking page, carol's 70 puts her first and bob's 14 puts him second. The
        // second page lists the singer who received the gifts.
        GiftRankActivity ranks = open(GiftRankActivity.class);
        ViewPager pages = (ViewPager) ranks.findViewById(R.id.vp_container);
        waitForText(pages, carol.nick);
        waitForText(pages, bob.nick);
        assertEquals("1", text(rowOf(findText(pages, carol.nick)), R.id.tv_rank));
        assertEquals("2", text(rowOf(findText(pages, bob.nick)), R.id.tv_rank));
        pages.setCurrentItem(1);
        waitForText(pages, singer.nick);
    }

    @Test
    public void redEnvelopesAreRefusedBeyondTheDiamondsAndOtherwiseSentIntoTheRoom() {
        Backend.User bob = bob();
        KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room(KtvLiveRoomCmds.INSTANCE.add(1, unique("Ballroom"), singer(), 6));
        // Sets bob's diamonds to exactly 30 and sets the sendPermission flag on his server record,
        // both before he logs in.
        WalletCmds.INSTANCE.change(bob, 2, 30 - balance(bob, "diamond"), "Lucky draw");
        bob.more.put("sendPermission", true);
        logIn(bob);
        // A plain FragmentActivity hosts the dialog, which is shown on its own and brought to its
        // view by idle.
        FragmentActivity host = open(FragmentActivity.class);
        final RedEnvelopesDialog envelopes = RedEnvelopesDialog.newInstance(1, 5, 100, room.id);
        envelopes.show(host.getSupportFragmentManager(), null);
        idle();
        View form = envelopes.getView();
        ((TextView) form.findViewById(R.id.red_envelops_cost_input)).setText("50");
        ((TextView) form.findViewById(R.id.red_envelops_count_input)).setText("5");
        // Fifty diamonds across 5 envelopes exceed bob's 30, so the send is refused and his
        // diamonds are untouched.
        click(form.findViewById(R.id.tv_submit));
        waitForToast("Not enough diamonds");
        assertEquals(30, balance(bob, "diamond"));

        // 70 more diamonds make 100, so the same form is submitted again and goes through. That
        // takes 50, leaves 50, and the room then holds packets.
        WalletCmds.INSTANCE.change(bob, 2, 70, "Lucky draw");
        click(form.findViewById(R.id.tv_submit));
        // The dialog counts as sent once it is being removed or is no longer added.
        waitUntil("the envelopes sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return envelopes.isRemoving() || !envelopes.isAdded();
            }
        });
        assertEquals(50, balance(bob, "diamond"));
        assertTrue(room.hasPackets);
    }
}
