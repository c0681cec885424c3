/*
 * Robolectric tests that drive the family screens against a test backend. Each test seeds that
 * backend's state directly (families through FAMILIES, popularity through WalletCmds, rooms
 * through KtvLiveRoomCmds), logs a user in, clicks through the activities, and then checks both
 * the backend objects and what the screens show. Because FamilyCmds.INSTANCE is one shared object,
 * most tests first call leaveAll for their user so earlier families cannot change the outcome.
 * Helpers find fragments by type, open the create form, tap menu options, check that a cover URL
 * is served, and write test pictures of a given size.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.ContentEditActivity;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.family.activity.FamilyActivity;
import com.obtalin.family.activity.FamilyApplyActivity;
import com.obtalin.family.activity.FamilyCreateActivity;
import com.obtalin.family.activity.FamilyEditFragment;
import com.obtalin.family.activity.FamilyKRoomListActivity;
import com.obtalin.family.activity.FamilyManageActivity;
import com.obtalin.family.activity.FamilyRankActivity;
import com.obtalin.family.activity.FamilySearchActivity;
import com.obtalin.family.dialog.FamilyContributeDialog;
import com.obtalin.family.dialog.SingleChoiceDialog;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.util.Util;

import backend.Backend;
import backend.FamilyCmds;
import backend.KtvLiveRoomCmds;
import backend.WalletCmds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Another version's screens (which nothing in this program opens): families. Creating one
 * (its rules, the server's check, the form with a cover from the album cut square, a name and an
 * introduction), finding one by name and applying to join, and the manager agreeing. A family's
 * page with its members, news and contribution rank, contributing popularity, naming a manager,
 * the families' rank; editing the family and its cover, and the rooms its creator controls.
 */
public class FamilyJobTest extends JobBase {
    /**
     * Shared family state that tests both seed before opening a screen and assert on afterwards,
     * such as members, applications, honor and pic.
     */
    private static final FamilyCmds FAMILIES = FamilyCmds.INSTANCE;

    /**
     * Returns the first fragment in the manager's current list that is an instance of type,
     * subclasses included, or null when there is none. It only sees that manager's own fragments,
     * which is why dialogs shown by the form are looked up through form.getChildFragmentManager().
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Opens the create screen, waits for the rules and taps create; returns the form once it is up. */
    private FamilyEditFragment openForm(final FamilyCreateActivity create) {
        // Waiting for the rules text shows the screen has finished loading from the server before
        // create is tapped. The create tap is checked by the server, so the form may take a while
        // to appear, or may never appear for someone who already belongs to a family.
        waitForText(create.findViewById(R.id.tv_introduction), FAMILIES.conditions);
        click(create.findViewById(R.id.btn_create));
        waitUntil("the family form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(create.getSupportFragmentManager(), FamilyEditFragment.class) != null;
            }
        });
        // Runs pending work so the fragment's view exists for callers that read getView().
        idle();
        return find(create.getSupportFragmentManager(), FamilyEditFragment.class);
    }

    /**
     * Looks through every top-level fragment that has a view and clicks the row of the first text
     * matching option. This is how the menus opened by btn_manage are used. If nothing matches, it
     * throws an AssertionError naming the option, so a missing entry fails with a clear message.
     */
    private void tapOption(FragmentActivity a, String option) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && findText(f.getView(), option) != null) {
                clickRow(findText(f.getView(), option));
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    @Test
    public void aFamilyIsCreatedWithItsCoverNameAndIntroduction() throws Exception {
        Backend.User alice = alice();
        // Alice must belong to no family, since the server refuses create for a member, as the
        // next test shows.
        FAMILIES.leaveAll(alice.uid);
        // A unique rules text makes openForm wait for this test's value rather than one left on
        // screen from an earlier run.
        FAMILIES.conditions = unique("Reach level 5 and sing 10 songs");
        logIn(alice);
        // Create mode takes 0, 0 here; the editing test passes 1 and a family id.
        FamilyCreateActivity create = open(FamilyCreateActivity.class, FamilyCreateActivity.createIntent(app, 0, 0));
        FamilyEditFragment form = openForm(create);
        View page = form.getView();

        // The photo area opens a choice menu. Entry 1 of choice_photo_menu starts an
        // ACTION_GET_CONTENT picker, while entry 0 (used in the next test) starts a camera capture
        // with EXTRA_OUTPUT.
        click(page.findViewById(R.id.rl_photos));
        AttenDialogFragment choice = find(create.getSupportFragmentManager(), AttenDialogFragment.class);
        clickRow(findText(choice.getView(), app.getResources().getStringArray(R.array.choice_photo_menu)[1]));
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 400×300 picture picked from the album is accepted and later uploaded. The same size
        // taken with the camera is refused with photo_size_is_error in the next test.
        Uri photo = Uri.fromFile(picture(new File(app.getCacheDir(), "family.png"), 400, 300));
        // Robolectric does not deliver activity results by itself, so the picked Uri is handed to
        // the create screen as the picker's result.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        String name = unique("Owls");
        click(page.findViewById(R.id.ll_name));
        // The name is edited in a separate ContentEditActivity started for a result. The test
        // opens it from the started intent and, after saving, forwards its result code and intent
        // back to the create screen.
        Intent askName = started(ContentEditActivity.class);
        ContentEditActivity nameEdit = open(ContentEditActivity.class, askName);
        type(nameEdit, R.id.et_sign_input, name);
        click(nameEdit.findViewById(R.id.action_right));
        assertTrue(nameEdit.isFinishing());
        shadowOf(create).receiveResult(askName, shadowOf(nameEdit).getResultCode(), shadowOf(nameEdit).getResultIntent());
        assertEquals(name, ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        // The ampersand and percent sign check that the introduction reaches the server unchanged
        // through the request's encoding.
        String intro = "We sing after midnight & love 100% ballads";
        ((TextView) page.findViewById(R.id.edit_introduction)).setText(intro);

        // Submitting shows a confirmation AlertDialog in the form's child manager; idle lets its
        // view be created before confirm is clicked.
        click(page.findViewById(R.id.action_right));
        AlertDialog confirm = find(form.getChildFragmentManager(), AlertDialog.class);
        idle();
        click(confirm.getView().findViewById(R.id.btn_confirm));
        waitUntil("the family on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FAMILIES.familyOf(alice.uid) != null;
            }
        });
        FamilyCmds.Family made = FAMILIES.familyOf(alice.uid);
        assertEquals(name, made.name);
        assertEquals(intro, made.desc);
        // The form sent a limit of 20 and joinType 0 although the test never touched those fields.
        assertEquals(20, made.limit);
        assertEquals(0, made.joinType);
        // Proves the cover was uploaded and the URL the server stored returns data.
        assertTrue(served(made.pic));
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.isFinishing();
            }
        });
    }

    @Test
    public void aMemberIsRefusedAndAFormWithoutCoverIsNotSent() throws Exception {
        final Backend.User bob = bob();
        FAMILIES.leaveAll(bob.uid);
        // Bob is made a member of an existing family so the server refuses his create tap with
        // IN_A_FAMILY.
        FAMILIES.add(bob.uid, unique("Old crew"), "", 0);
        logIn(bob);
        FamilyCreateActivity create = open(FamilyCreateActivity.class, FamilyCreateActivity.createIntent(app, 0, 0));
        waitForText(create.findViewById(R.id.tv_introduction), FAMILIES.conditions);
        click(create.findViewById(R.id.btn_create));
        waitForToast(Util.getErrorMsg(FamilyCmds.IN_A_FAMILY));
        idle();
        // After the refusal no form was added, so the screen stays on the rules.
        assertNull(find(create.getSupportFragmentManager(), FamilyEditFragment.class));

        // Once Bob leaves, the same screen's next tap passes, so the check is made on every tap
        // and not once per screen.
        FAMILIES.leaveAll(bob.uid);
        FamilyEditFragment form = openForm(create);
        ((TextView) form.getView().findViewById(R.id.tv_name)).setText(unique("No face"));
        ((TextView) form.getView().findViewById(R.id.edit_introduction)).setText("Anyone");
        // A snapshot of the last recorded setUpFamily request; assertSame on it later shows that
        // no new request was recorded in between.
        Map<String, String> before = server.last("family.setUpFamily");
        click(form.getView().findViewById(R.id.action_right));
        // Without a cover the form only shows a toast. No confirmation dialog opens and nothing is
        // sent.
        assertEquals(app.getString(R.string.family_cover_not_set), ShadowToast.getTextOfLatestToast());
        assertNull(find(form.getChildFragmentManager(), AlertDialog.class));
        assertSame(before, server.last("family.setUpFamily"));
        assertNull(FAMILIES.familyOf(bob.uid));

        // a camera photo that isn't the cover's size is refused, and the form still has no cover
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(form.getView().findViewById(R.id.rl_photos));
        AttenDialogFragment choice = find(create.getSupportFragmentManager(), AttenDialogFragment.class);
        clickRow(findText(choice.getView(), app.getResources().getStringArray(R.array.choice_photo_menu)[0]));
        Intent shot = shadowOf(app).getNextStartedActivity();
        File wide = picture(new File(app.getCacheDir(), "wide.png"), 400, 300);
        // The camera writes to the EXTRA_OUTPUT Uri, so the wide picture is registered at that Uri
        // as the captured photo and the result carries no data.
        shadowOf(app.getContentResolver()).registerInputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new FileInputStream(wide));
        shadowOf(create).receiveResult(shot, Activity.RESULT_OK, null);
        // The 400×300 capture is refused with a size error and leaves the form without a cover, so
        // the resubmit below behaves as before.
        waitForToast(app.getString(R.string.photo_size_is_error));
        click(form.getView().findViewById(R.id.action_right));
        assertEquals(app.getString(R.string.family_cover_not_set), ShadowToast.getTextOfLatestToast());
        assertNull(find(form.getChildFragmentManager(), AlertDialog.class));
        assertSame(before, server.last("family.setUpFamily"));
        assertNull(FAMILIES.familyOf(bob.uid));
    }

    /**
     * Dismisses the join-style choice and shows the same dialog instance again, to check that its
     * options are listed again on the second showing.
     */
    @Test
    public void aChoiceShownAgainListsItsOptions() {
        Backend.User alice = alice();
        FAMILIES.leaveAll(alice.uid);
        logIn(alice);
        FamilyEditFragment form = openForm(open(FamilyCreateActivity.class, FamilyCreateActivity.createIntent(app, 0, 0)));
        click(form.getView().findViewById(R.id.rl_join));
        SingleChoiceDialog join = find(form.getChildFragmentManager(), SingleChoiceDialog.class);
        idle();
        // Idle after dismiss and after show lets each fragment transaction finish before the next
        // step.
        join.dismiss();
        idle();
        join.show(form.getChildFragmentManager(), null);
        idle();
        String open = app.getResources().getStringArray(R.array.family_join_style)[0];
        // The dialog's options live in its own window, so they are searched in that window's decor
        // view.
        assertNotNull(findText(join.getDialog().getWindow().getDecorView(), open));
    }

    @Test
    public void aFamilyFoundByNameIsAppliedToAndItsManagerAgrees() throws Exception {
        final Backend.User alice = alice(), bob = bob();
        FAMILIES.leaveAll(alice.uid);
        FAMILIES.leaveAll(bob.uid);
        String word = unique("Harmony");
        final FamilyCmds.Family family = FAMILIES.add(bob.uid, word + " club", "Choir practice on Fridays", 1);
        // A second family whose name lacks the search word makes the search show only matching
        // families, not every family.
        FAMILIES.add(singer().uid, unique("Melody"), "", 1);
        logIn(alice);

        FamilySearchActivity search = open(FamilySearchActivity.class);
        type(search, R.id.search_content_et, word);
        click(search.findViewById(R.id.search_go_btn));
        View results = search.findViewById(R.id.mRefreshView);
        waitForText(results, word + " club");
        assertNotNull(findText(results, "Choir practice on Fridays"));
        clickRow(findText(results, word + " club"));
        Intent page = started(FamilyActivity.class);
        // The result row opens the family page with that family's id as the family_id extra.
        assertEquals(family.id, page.getIntExtra("family_id", 0));
        FamilyActivity home = open(FamilyActivity.class, page);
        TextView join = (TextView) home.findViewById(R.id.btn_manage);
        // A non-member sees the join label on the manage button.
        waitForText(join, home.getString(R.string.join));
        click(join);
        AlertDialog ask = find(home.getSupportFragmentManager(), AlertDialog.class);
        idle();
        click(ask.getView().findViewById(R.id.btn_confirm));
        waitForToast(home.getString(R.string.family_apply_join_success));
        // Applying records a pending application but does not add Alice as a member until a
        // manager agrees.
        assertTrue(family.applications.containsValue(alice.uid));
        assertFalse(family.members.contains(alice.uid));

        // Alice's is the only request: a single page, which can't be pulled up for a next one
        AppApplication.getContext().logout();
        logIn(bob);
        FamilyApplyActivity single = open(FamilyApplyActivity.class, FamilyApplyActivity.createIntent(app, 0, family.id));
        waitForText(single.getWindow().getDecorView(), alice.nick);
        // The list's parent is the PullToRefreshBase. With one request only pulling from the start
        // is enabled, so no next page can be asked for.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshBase<?>) single.findViewById(R.id.recyclerview).getParent()).getMode());

        // 20 more people apply: the requests take two pages
        Map<String, String> applying = Collections.singletonMap("familyId", String.valueOf(family.id));
        Backend.User last = null;
        // Twenty applications are sent straight to the backend without the UI, each from a new
        // singer; last keeps the final applicant, who should appear only on the second page.
        for (int i = 0; i < 20; i++) FAMILIES.handle(server, "family.applyJoin", applying, (last = singer()).uid);

        FamilyActivity managed = open(FamilyActivity.class, FamilyActivity.createIntent(app, family.id));
        TextView manage = (TextView) managed.findViewById(R.id.btn_manage);
        waitForText(manage, managed.getString(R.string.manage));
        click(manage);
        // The creator's manage menu offers checking join requests, which starts
        // FamilyApplyActivity.
        tapOption(managed, managed.getString(R.string.family_menu_check_join_request));
        FamilyApplyActivity applications = open(FamilyApplyActivity.class, started(FamilyApplyActivity.class));
        View list = applications.getWindow().getDecorView();
        waitForText(list, alice.nick);
        // 21 requests: scrolled to the end of the first page (20) and pulled up, the second page comes below it
        final RecyclerView rows = (RecyclerView) applications.findViewById(R.id.recyclerview);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        // Pulling up on the refresh view after reaching the end asks for the next page.
        pullUp((View) rows.getParent());
        final String lastNick = last.nick;
        waitUntil("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A RecyclerView binds only rows near the visible area, so the test scrolls to the
                // end on each poll to bring newly added rows into view.
                rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
                return findText(rows, lastNick) != null;
            }
        });
        // Alice's row is at the top, so the list scrolls back to bind it again before the agree
        // button is clicked.
        rows.scrollToPosition(0);
        idle();
        assertNotNull(findText(list, alice.nick));
        click(rowOf(findText(list, alice.nick)).findViewById(R.id.tv_agree));
        waitForToast(applications.getString(R.string.family_manage_join_check_success));
        // Agreeing moves Alice from the applications into the members.
        assertTrue(family.members.contains(alice.uid));
        assertFalse(family.applications.containsValue(alice.uid));
    }

    @Test
    public void aFamilysNewsContributionsAndRankShowAndItsCreatorNamesAManager() {
        final Backend.User bob = bob(), carol = singer();
        FAMILIES.leaveAll(bob.uid);
        final FamilyCmds.Family family = FAMILIES.add(bob.uid, unique("Nightingales"), "Evening practice", 1);
        // Carol is added as a member with 12 contribution directly in the backend, giving the rank
        // tab a second row to order.
        family.members.add(carol.uid);
        family.contribution.put(carol.uid, 12);
        // Adds the difference to set Bob's popularity to exactly 50; the difference is negative if
        // he had more.
        WalletCmds.INSTANCE.addPopularity(bob, 50 - WalletCmds.INSTANCE.popularity(bob));
        logIn(bob);

        FamilyActivity page = open(FamilyActivity.class, FamilyActivity.createIntent(app, family.id));
        View root = page.getWindow().getDecorView();
        // The member count reads 2: Bob, who created the family, and Carol.
        waitForText(root, page.getString(R.string.family_info_member_format, "2"));
        waitForText(page.findViewById(R.id.list1), "created the family");
        click(page.findViewById(R.id.btn_contribution));
        FamilyContributeDialog give = find(page.getSupportFragmentManager(), FamilyContributeDialog.class);
        idle();
        // 99 is more than Bob's 50 popularity, so the server refuses it with
        // NOT_ENOUGH_POPULARITY.
        enter(give, "99");
        click(give.getView().findViewById(R.id.submit));
        waitForToast(Util.getErrorMsg(FamilyCmds.NOT_ENOUGH_POPULARITY));
        enter(give, "30");
        click(give.getView().findViewById(R.id.submit));
        waitForToast(page.getString(R.string.family_contribution_success));
        // Giving 30 raises the family's honor to 30 and leaves Bob 50 − 30 = 20 popularity.
        assertEquals(30, family.honor);
        assertEquals(20, WalletCmds.INSTANCE.popularity(bob));

        ((TabLayout) page.findViewById(R.id.tabs)).getTabAt(1).select();
        View ranks = page.findViewById(R.id.list2);
        waitForText(ranks, carol.nick);
        // Bob's 30 ranks above Carol's 12, so his row is higher in the list.
        assertTrue(rowOf(findText(ranks, bob.nick)).getTop() < rowOf(findText(ranks, carol.nick)).getTop());
        assertNotNull(findText(rowOf(findText(ranks, bob.nick)), "30"));

        click(page.findViewById(R.id.btn_manage));
        tapOption(page, page.getString(R.string.family_menu_manage));
        FamilyManageActivity members = open(FamilyManageActivity.class, started(FamilyManageActivity.class));
        final View list = members.getWindow().getDecorView();
        waitForText(list, carol.nick);
        click(rowOf(findText(list, carol.nick)).findViewById(R.id.tv_set_manager));
        AlertDialog sure = find(members.getSupportFragmentManager(), AlertDialog.class);
        idle();
        click(sure.getView().findViewById(R.id.btn_confirm));
        // First waits for the server to record Carol as manager, then for the member list to show
        // her manager label.
        waitUntil("carol a manager", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return family.managers.contains(carol.uid);
            }
        });
        final String manager = members.getString(R.string.family_manager);
        waitUntil("carol shown as a manager", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView name = findText(list, carol.nick);
                return name != null && findText(rowOf(name), manager) != null;
            }
        });

        // Page 1 of the rank screen lists families, and this family must appear there.
        FamilyRankActivity rank = open(FamilyRankActivity.class);
        ((ViewPager) rank.findViewById(R.id.vp_container)).setCurrentItem(1);
        waitForText(rank.getWindow().getDecorView(), family.name);
    }

    @Test
    public void theCreatorChangesTheCoverAndIntroductionAndFindsTheRoomsHeControls() throws Exception {
        Backend.User bob = bob(), carol = singer();
        FAMILIES.leaveAll(bob.uid);
        final FamilyCmds.Family family = FAMILIES.add(bob.uid, unique("Larks"), "Morning practice", 0);
        String den = unique("Den"), hall = unique("Hall"), elsewhere = unique("Elsewhere");
        // Bob owns the den, is an admin of Carol's hall, and has no role in the third room. The
        // rooms list below must show the first two and not the third.
        KtvLiveRoomCmds.INSTANCE.add(2, den, bob, 0);
        KtvLiveRoomCmds.INSTANCE.room(KtvLiveRoomCmds.INSTANCE.add(1, hall, carol, 0)).admins.add(bob.uid);
        KtvLiveRoomCmds.INSTANCE.add(1, elsewhere, carol, 0);
        logIn(bob);

        // Edit mode (1 and the family id) shows the form at once, without the rules step, so the
        // fragment is found directly.
        FamilyCreateActivity edit = open(FamilyCreateActivity.class, FamilyCreateActivity.createIntent(app, 1, family.id));
        FamilyEditFragment form = find(edit.getSupportFragmentManager(), FamilyEditFragment.class);
        View page = form.getView();
        // Waiting for the name shows the family's current data has loaded into the form.
        waitForText(page, family.name);
        click(page.findViewById(R.id.rl_photos));
        AttenDialogFragment choice = find(edit.getSupportFragmentManager(), AttenDialogFragment.class);
        clickRow(findText(choice.getView(), app.getResources().getStringArray(R.array.choice_photo_menu)[1]));
        Intent pick = shadowOf(app).getNextStartedActivity();
        // A square 300×300 picture is accepted, and in edit mode the upload success toast comes
        // right after picking.
        File photo = picture(new File(app.getCacheDir(), "cover.png"), 300, 300);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitForToast(edit.getString(R.string.upload_success));
        assertTrue(served(family.pic));

        ((TextView) page.findViewById(R.id.edit_introduction)).setText("Evening practice too");
        click(page.findViewById(R.id.action_right));
        // Submitting saves the new introduction on the server, confirmed by the success toast and
        // by family.desc.
        waitForToast(edit.getString(R.string.song_edit_success));
        assertEquals("Evening practice too", family.desc);

        FamilyKRoomListActivity rooms = open(FamilyKRoomListActivity.class);
        View list = rooms.getWindow().getDecorView();
        waitForText(list, den);
        waitForText(list, hall);
        assertNull(findText(list, elsewhere));
        clickRow(findText(list, hall));
        // Tapping a room finishes with that room as the "data" extra of the result intent.
        assertEquals(hall, ((KtvRoomInfo) shadowOf(rooms).getResultIntent().getParcelableExtra("data")).getName());
    }

    /** Whether the server serves a file at the URL. */
    private static boolean served(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        boolean some = in.read() >= 0;
        in.close();
        return some;
    }

    /**
     * Sets the amount straight on the input, without typed key events.
     */
    private static void enter(FamilyContributeDialog dialog, String amount) {
        ((TextView) dialog.getView().findViewById(R.id.edit_input)).setText(amount);
    }

    /**
     * Writes a width×height PNG of one uniform color into file and returns the same file. Tests
     * use it to make covers of a chosen size.
     */
    static File picture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
