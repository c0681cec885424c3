/*
 * Holds the face definitions loaded from an asset and splits them into pages for the face grid.
 * loadConfigFile parses into a local list and swaps it in under the list's lock, so lookups and
 * paging see either the old set or the new one. Paging keeps one cell on each page for an added
 * delete entry.
 */
package com.obtalin.im.model;

import android.content.Context;

import com.obtalin.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat faces, read from an asset with one face a line: "id,tip,drawable name" (UTF-8). The
 * face bar shows them in pages of m_nFaceCntOfOnePage cells, the last cell of a page being the
 * delete button.
 */
public class FaceList {
    /**
     * Cells per page including the delete cell, so 21 leaves 20 faces per page.
     */
    public int m_nFaceCntOfOnePage = 21;
    private final List<FaceInfo> mFaces = new ArrayList<FaceInfo>();

    public void loadConfigFile(Context context, String assetName) {
        List<FaceInfo> faces = new ArrayList<FaceInfo>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split(",");
                    // Lines with fewer than three fields, blank lines among them, are skipped, and
                    // extra fields are ignored; an id that is not a number throws
                    // NumberFormatException, which this method does not catch.
                    if (parts.length < 3) continue;
                    FaceInfo face = new FaceInfo();
                    face.m_nId = Integer.parseInt(parts[0].trim());
                    face.m_strTip = parts[1].trim();
                    face.m_strFileName = parts[2].trim();
                    // getIdentifier returns 0 when no drawable has this name, and FaceAdapter then
                    // shows an empty cell.
                    face.m_nResId = context.getResources().getIdentifier(face.m_strFileName, "drawable", context.getPackageName());
                    faces.add(face);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // After a read error, the faces parsed so far still replace the current list.
            e.printStackTrace();
        }
        synchronized (mFaces) {
            mFaces.clear();
            mFaces.addAll(faces);
        }
    }

    public FaceInfo getFaceInfoById(int id) {
        synchronized (mFaces) {
            for (FaceInfo face : mFaces) {
                if (face.m_nId == id) return face;
            }
        }
        return null;
    }

    public FaceInfo getFaceInfoByTip(String tip) {
        synchronized (mFaces) {
            for (FaceInfo face : mFaces) {
                // The stored tip's equals is used, so a null tip argument matches nothing.
                if (face.m_strTip.equals(tip)) return face;
            }
        }
        return null;
    }

    public int getPageCount() {
        int perPage = m_nFaceCntOfOnePage - 1;
        synchronized (mFaces) {
            // This is ceiling division: 45 faces at 20 per page give (45 + 19) / 20 = 3 pages, and
            // no faces give 0.
            return (mFaces.size() + perPage - 1) / perPage;
        }
    }

    /** The faces of page index, then the delete button. */
    public List<FaceInfo> getFacePage(int index) {
        int perPage = m_nFaceCntOfOnePage - 1;
        List<FaceInfo> page = new ArrayList<FaceInfo>();
        synchronized (mFaces) {
            // Page 2 of 45 faces covers indexes 40 to 44; an index beyond the last page makes
            // subList throw.
            page.addAll(mFaces.subList(index * perPage, Math.min((index + 1) * perPage, mFaces.size())));
        }
        // Each page gets a new delete entry with id -1, which EmojiPanel recognizes by its
        // drawable.
        FaceInfo delete = new FaceInfo();
        delete.m_nId = -1;
        delete.m_strTip = "";
        delete.m_nResId = R.drawable.delete_button_drawable;
        page.add(delete);
        return page;
    }
}
