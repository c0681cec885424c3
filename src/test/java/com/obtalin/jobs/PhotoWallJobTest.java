/*
 * Tests the own photo wall in PhotoActivity, opened from the main screen's person tab. Each test
 * clears bob's wall on the server and seeds photos. It syncs with the screen through cells(),
 * which waits for the grid's cell count after each upload, delete or mode change. The first test
 * answers the picker once with a missing file and once with a real JPEG, then deletes the uploaded
 * photo. The second removes a photo on the server after the grid has shown it, so deleting it
 * fails and the grid restores it.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.PhotoActivity;
import com.obtalin.model.PhotoInfo;

import backend.Backend;
import backend.CommunityCmds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The own photo wall: add a photo from the gallery (a file that is gone is refused), then pick photos and delete them. */
public class PhotoWallJobTest extends JobBase {

    private List<CommunityCmds.Photo> wall(Backend.User user) {
        // Tests change this list directly, with clear and remove, to set up the server's state.
        return CommunityCmds.INSTANCE.wall(user.uid);
    }

    private PhotoActivity openWall() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_album_layout));
        return open(PhotoActivity.class, started(PhotoActivity.class));
    }

    /** Waits until the grid shows this many cells (photos, and the "add" cell outside delete mode). */
    private GridView cells(PhotoActivity photos, final int count) {
        final GridView grid = (GridView) photos.findViewById(R.id.photo_gridview);
        waitUntil(count + " cells", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the adapter count and the laid-out child count must match, so the cell
                // views exist before tapCell reaches them with getChildAt.
                return grid.getAdapter().getCount() == count && grid.getChildCount() == count;
            }
        });
        return grid;
    }

    private void tapCell(GridView grid, int position) {
        click(grid.getChildAt(position).findViewById(R.id.icon_view));
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndAChosenPhotoIsDeleted() throws Exception {
        Backend.User bob = bob();
        wall(bob).clear();
        CommunityCmds.Photo kept = CommunityCmds.INSTANCE.addPhoto(server, bob.uid, JPEG);
        logIn(bob);
        PhotoActivity photos = openWall();
        // Two cells here are one photo plus the add cell.
        GridView grid = cells(photos, 2);

        // a picked file that is gone goes without the picture, which the server refuses
        tapCell(grid, 1);
        ShadowActivity.IntentForResult gone = shadowOf(photos).getNextStartedActivityForResult();
        // The file is never written, so this URI points at nothing.
        Uri missing = Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"));
        shadowOf(photos).receiveResult(gone.intent, Activity.RESULT_OK, new Intent().setData(missing));
        waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // Any toast ends the wait. It must not be the success text, and the wall must keep its one
        // photo.
        assertNotEquals(photos.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, wall(bob).size());

        tapCell(grid, 1);
        ShadowActivity.IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
        // The picker is a chooser requested with REQUEST_ALBUM.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals(PhotoActivity.REQUEST_ALBUM, pick.requestCode);
        // Real JPEG bytes are written so that this URI resolves.
        File jpeg = new File(app.getCacheDir(), "beach.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        out.write(JPEG);
        out.close();
        shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        grid = cells(photos, 3);
        assertEquals(photos.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, wall(bob).size());
        // The upload is second on the server, and its url must be the thumbnail of grid item 1.
        assertEquals(wall(bob).get(1).url, ((PhotoInfo) grid.getAdapter().getItem(1)).thumbnail);

        // action_right switches to delete mode, where the add cell goes away: two photos, two
        // cells.
        click(photos.findViewById(R.id.action_right));
        grid = cells(photos, 2);
        tapCell(grid, 1);
        click(photos.findViewById(R.id.photo_delete));
        // Two cells again means one photo plus the add cell. The server must drop to the photo
        // that was kept.
        cells(photos, 2);
        waitUntil("the delete on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wall(bob()).size() == 1;
            }
        });
        assertEquals(kept.id, wall(bob).get(0).id);
    }

    @Test
    public void aDeleteTheServerRefusesIsReportedAndThePhotosComeBack() {
        Backend.User bob = bob();
        wall(bob).clear();
        CommunityCmds.INSTANCE.addPhoto(server, bob.uid, JPEG);
        CommunityCmds.Photo elsewhere = CommunityCmds.INSTANCE.addPhoto(server, bob.uid, JPEG);
        logIn(bob);
        PhotoActivity photos = openWall();
        cells(photos, 3);
        // The photo is removed on the server only after the grid has loaded it, so the screen
        // still lists it at position 1.
        wall(bob).remove(elsewhere);

        click(photos.findViewById(R.id.action_right));
        tapCell(cells(photos, 2), 1);
        click(photos.findViewById(R.id.photo_delete));
        waitUntil("the failure tip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After delete_failed, the grid returns to three cells with that photo back, and
                // the server keeps its one photo.
                return app.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        GridView grid = cells(photos, 3);
        assertEquals(elsewhere.url, ((PhotoInfo) grid.getAdapter().getItem(1)).thumbnail);
        assertEquals(1, wall(bob).size());
    }
}
