package com.obtalin.ktv.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Draws a chorus singer's mark for the lyric: the avatar in a circle with a ring, pink for the
 * other singer and blue for the user; with no avatar a plain disc in the ring's colour.
 */
public class ChorusAvatarDrawer {
    private final Bitmap avatar;
    private final boolean other;
    private final int size;

    public ChorusAvatarDrawer(Context context, Bitmap avatar, boolean other) {
        this.avatar = avatar;
        this.other = other;
        this.size = avatar != null ? Math.min(avatar.getWidth(), avatar.getHeight())
                : (int) (28 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int ringColor = other ? Color.parseColor("#FF5C8A") : Color.parseColor("#3FA9F5");
        float radius = size / 2f;
        float ring = Math.max(2f, size / 14f);
        paint.setColor(ringColor);
        canvas.drawCircle(radius, radius, radius, paint);
        if (avatar != null) {
            paint.setShader(new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawCircle(radius, radius, radius - ring, paint);
        }
        return bitmap;
    }
}
