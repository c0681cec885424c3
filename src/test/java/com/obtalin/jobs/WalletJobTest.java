package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.GiftListActivity;
import com.obtalin.activity.MyWalletActivity;
import com.obtalin.component.LoadingLayout;
import com.obtalin.fragments.RechargeFragment;

import backend.Backend;
import backend.WalletCmds;

import org.junit.Test;

/**
 * O4 (another version's screens, which nothing in this program opens): the wallet with its
 * balances and records, recharging, and the gifts a user got. There is no app store here: the
 * billing stand-in offers no product, so recharging shows none and nothing can be bought.
 */
public class WalletJobTest extends JobBase {

    private static int balance(Backend.User user, String key) {
        Integer value = (Integer) user.more.get(key);
        return value == null ? 0 : value;
    }

    @Test
    public void theWalletShowsTheServersBalancesAndRecordsAndRechargeHasNothingToBuy() {
        Backend.User bob = bob();
        String prize = unique("Contest prize"), sent = unique("Gift sent"), won = unique("Lucky draw");
        WalletCmds.INSTANCE.change(bob, 3, 120, prize);
        WalletCmds.INSTANCE.change(bob, 3, -50, sent);
        WalletCmds.INSTANCE.change(bob, 2, 35, won);
        logIn(bob);

        MyWalletActivity wallet = open(MyWalletActivity.class);
        View root = wallet.getWindow().getDecorView();
        waitForText(root, wallet.getString(R.string.gold_format, balance(bob, "gold")));
        waitForText(root, wallet.getString(R.string.diamond_format, balance(bob, "diamond")));
        ViewPager pages = (ViewPager) wallet.findViewById(R.id.vp_container);
        waitForText(pages, prize);
        assertNotNull(findText(pages, "+120"));
        assertNotNull(findText(pages, "-50"));
        assertNotNull(findText(pages, sent));
        pages.setCurrentItem(1);
        idle();
        waitForText(pages, won);
        assertNotNull(findText(pages, "+35"));

        click(wallet.findViewById(R.id.action_right));
        Fragment recharge = null;
        for (Fragment f : wallet.getSupportFragmentManager().getFragments()) {
            if (f instanceof RechargeFragment) recharge = f;
        }
        LoadingLayout products = (LoadingLayout) recharge.getView().findViewById(R.id.loading_layout);
        assertEquals(View.VISIBLE, products.getEmptyView().getVisibility());
        assertEquals(View.INVISIBLE, products.getTatgetView().getVisibility());
        assertNotNull(findText(root, wallet.getString(R.string.gold_format, balance(bob, "gold"))));
    }

    @Test
    public void theGiftsAUserGotAreListedWithTheirCountsAndNoGiftsShowTheTip() throws Exception {
        Backend.User singer = singer(), newcomer = singer();
        String rose = unique("Rose");
        WalletCmds.INSTANCE.giveGift(singer, 7, rose, 2);
        WalletCmds.INSTANCE.giveGift(singer, 7, rose, 3);
        WalletCmds.INSTANCE.giveGift(singer, 9, unique("Star"), 1);
        logIn(alice());

        GiftListActivity gifts = open(GiftListActivity.class, new Intent(app, GiftListActivity.class).putExtra("user_id", singer.uid));
        View root = gifts.getWindow().getDecorView();
        waitForText(root, rose);
        assertNotNull(findText(root, "x5"));
        assertNotNull(findText(root, "x1"));

        GiftListActivity none = open(GiftListActivity.class, new Intent(app, GiftListActivity.class).putExtra("user_id", newcomer.uid));
        waitForText(none.getWindow().getDecorView(), none.getString(R.string.no_any_more));
        assertNull(findText(none.getWindow().getDecorView(), rose));
    }
}
