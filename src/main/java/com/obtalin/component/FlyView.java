/*
 * Animates a side-scrolling scene on a SurfaceView: a background thread redraws sky, two tiles of
 * scenery, a three-piece road, a centered level badge and a car with a speech bubble about every
 * 50 ms, shifting the scenery left by the current speed each frame. Speed and the car's height are
 * not set directly but eased toward targets by self-reposting Handler messages (what 0 and 1), and
 * the draw thread reads the values those steps change. surfaceCreated must run first, since it
 * fills in the screen size, road position and sky scale that drawing and setLevel use; start then
 * launches the loop, and stop or surfaceDestroyed ends it.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obtalin.R;

public class FlyView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * 加减速模式，以速度变化为依据
     */
    public static final int MODE_CHANGE_INCREMENT = 1;

    /** 加减速模式，以时间变化为依据 */
    public static final int MODE_CHANGE_TIME = 2;

    /**
     * Number of steps a speed change is split into in MODE_CHANGE_INCREMENT; with the default 500
     * ms that is one step every 100 ms.
     */
    private static final int INCREMENT_COUNT = 5; // 加速或者减速的增量的次数

    private Callback callback;

    /**
     * Width of one scenery tile, two road widths; the scroll offset wraps at this value.
     */
    private int backWidth;
    private SurfaceHolder sfh;
    private Canvas canvas;
    /**
     * isRun keeps the draw loop going; isRuning records that an animation was asked for and is not
     * cleared by surfaceDestroyed, so surfaceCreated can restart it.
     */
    private boolean isRun = false;
    private boolean isRuning = false;
    /**
     * Volatile so a running draw thread sees the replacement made by a later start() and leaves
     * its loop.
     */
    private volatile Thread drawThread;
    private Bitmap sky;
    private Bitmap road;
    private Bitmap tree1;
    private Bitmap tree2;
    private Bitmap mountain1;
    private Bitmap mountain2;
    private Bitmap mountain3;
    private Bitmap hill1;
    private Bitmap hill2;
    private Bitmap hill3;
    private Bitmap cloud1;
    private Bitmap cloud2;
    private Bitmap cloud3;
    private int roadY;
    private int sHeight;
    private int sWidth;
    private Matrix matrix = new Matrix();
    /**
     * Horizontal scroll offset in pixels, advanced by speed each frame and reset to 0 once past
     * backWidth.
     */
    private int startX = 0;
    private int speed = 0;
    private int speedIncrement = 1;
    private int targetSpeed;
    /**
     * Part of the speed gap left over after dividing it into INCREMENT_COUNT steps, swapped in
     * once the remaining gap falls below one step.
     */
    private int speedRemind = 0;
    private int accelerationTime = 500;
    private int speedUpDelay = accelerationTime / INCREMENT_COUNT;

    /**
     * Sum of speed over all frames drawn, that is the distance scrolled.
     */
    private long flyLength = 0;
    private TextPaint paint;
    /**
     * Badge labels indexed by level, so level must lie in 0..6 like the other per-level arrays.
     */
    private String[] lvNames = new String[] { "C1", "E2", "G3", "A4", "B5",
            "F6", "A7" };
    private String[] bubbles;
    private Bitmap[] lvBgs;
    private Bitmap[] rcCars;
    private Bitmap bubble;

    /**
     * Runs on the looper of the thread that builds the view; what 0 moves speed one step toward
     * targetSpeed and what 1 moves currCarY one step toward carY, each reposting itself until the
     * target is met.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    // Worked case 0 to 13: setSpeed gives step 2 and remainder 3; speed goes 2, 4
                    // ... 12, then the gap of 1 swaps in the 3, the next check cuts it to 1, and
                    // speed lands on 13.
                    if (Math.abs(targetSpeed - speed) < speedIncrement
                            && speedRemind > 0)
                    {
                        speedIncrement = speedRemind;
                        speedRemind = 0;
                    }

                    // Clamping the last step keeps speed from overshooting the target.
                    if (Math.abs(targetSpeed - speed) < speedIncrement)
                    {
                        speedIncrement = Math.abs(targetSpeed - speed);
                    }

                    if (targetSpeed > speed)
                    {
                        speed += speedIncrement;
                        handler.sendEmptyMessageDelayed(0, speedUpDelay);
                    }
                    else if (targetSpeed < speed)
                    {
                        speed -= speedIncrement;
                        handler.sendEmptyMessageDelayed(0, speedUpDelay);
                    }

                    break;

                case 1:
                    // Same clamp for the car, so currCarY stops exactly on carY; it steps every 10
                    // ms.
                    if (Math.abs(currCarY - carY) < carYIncarement)
                    {
                        carYIncarement = Math.abs(currCarY - carY);
                    }

                    if (currCarY > carY)
                    {
                        currCarY -= carYIncarement;
                        handler.sendEmptyMessageDelayed(1, 10);
                    }
                    else if (currCarY < carY)
                    {
                        currCarY += carYIncarement;
                        handler.sendEmptyMessageDelayed(1, 10);
                    }

                    break;

            }

            return true;
        }
    });

    private int mode = MODE_CHANGE_INCREMENT;
    private int carY;
    private int carYIncarement;
    private int currCarY;

    private int level;
    private int fontSizeM;
    private int fontSizeXXXXL;

    public FlyView(Context context)
    {
        this(context, null);
    }

    public FlyView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FlyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        sfh = getHolder();
        sfh.addCallback(this);

        tree1 = getBitmap(R.drawable.singsong_tree1);
        tree2 = getBitmap(R.drawable.singsong_tree2);
        mountain1 = getBitmap(R.drawable.singsong_mountain1);
        mountain2 = getBitmap(R.drawable.singsong_mountain2);
        mountain3 = getBitmap(R.drawable.singsong_mountain3);
        hill1 = getBitmap(R.drawable.singsong_hill1);
        hill2 = getBitmap(R.drawable.singsong_hill2);
        hill3 = getBitmap(R.drawable.singsong_hill3);
        cloud1 = getBitmap(R.drawable.singsong_cloud1);
        cloud2 = getBitmap(R.drawable.singsong_cloud2);
        cloud3 = getBitmap(R.drawable.singsong_cloud3);
        sky = getBitmap(R.drawable.singsong_sky);
        road = getBitmap(R.drawable.singsong_road);
        bubble = getBitmap(R.drawable.singsong_bubble);
        rcCars = new Bitmap[] { getBitmap(R.drawable.singsong_rc_lv1),
                getBitmap(R.drawable.singsong_rc_lv2),
                getBitmap(R.drawable.singsong_rc_lv3),
                getBitmap(R.drawable.singsong_rc_lv4),
                getBitmap(R.drawable.singsong_rc_lv5),
                getBitmap(R.drawable.singsong_rc_lv6),
                getBitmap(R.drawable.singsong_rc_lv7) };

        // Levels 1 to 3 share one badge background, so lvBgs holds that bitmap three times.
        Bitmap lvbg1_3 = getBitmap(R.drawable.singsong_bg_lv1_3);
        lvBgs = new Bitmap[] { lvbg1_3, lvbg1_3, lvbg1_3,
                getBitmap(R.drawable.singsong_bg_lv4),
                getBitmap(R.drawable.singsong_bg_lv5),
                getBitmap(R.drawable.singsong_bg_lv6),
                getBitmap(R.drawable.singsong_bg_lv7) };

        Resources resources = getResources();
        bubbles = new String[] {
                resources.getString(R.string.singsong_bubble_start),
                resources.getString(R.string.singsong_bubble_lv2),
                resources.getString(R.string.singsong_bubble_lv3),
                resources.getString(R.string.singsong_bubble_lv4),
                resources.getString(R.string.singsong_bubble_lv5),
                resources.getString(R.string.singsong_bubble_lv6),
                resources.getString(R.string.singsong_bubble_lv7) };

        // Three road copies are drawn per frame, so the strip stays covered as the offset runs up
        // to two road widths.
        backWidth = road.getWidth() * 2;
        fontSizeM = resources.getDimensionPixelSize(R.dimen.fontsize_m);
        fontSizeXXXXL = resources.getDimensionPixelSize(R.dimen.fontsize_xxxxl);
        paint = new TextPaint();
        paint.setAntiAlias(true);
    }

    private Bitmap getBitmap(int resId)
    {
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    /** 停止播放动画 */
    public void stop()
    {
        isRun = false;
        isRuning = false;
    }

    /** 启动播放动画 */
    public void start(int speed)
    {
        // Sets speed at once, with no easing; setSpeed is the eased path.
        this.speed = speed;
        isRun = true;
        isRuning = true;

        // Each call starts a new draw thread, which loops until isRun goes false or a later call
        // replaces it.
        drawThread = new Thread(new Runnable()
        {
            public void run()
            {
                while (isRun && Thread.currentThread() == drawThread)
                {
                    long start = System.currentTimeMillis();
                    myDraw();
                    long end = System.currentTimeMillis();

                    // Each loop takes at least 50 ms, about 20 frames a second: a 20 ms draw is
                    // followed by a 30 ms sleep.
                    if (end - start < 50)
                    {
                        SystemClock.sleep(50 - (end - start));
                    }
                }
            }
        });
        drawThread.start();
    }

    /** 动画是否在播放 */
    public boolean isRuning()
    {
        // Reports isRun, which stop and surfaceDestroyed both clear, not isRuning.
        return isRun;
    }

    private void myDraw()
    {
        try
        {
            // lockCanvas gives null when the surface is not ready, and then the frame is skipped.
            canvas = sfh.lockCanvas();
            if (canvas != null)
            {
                // Example with road width 1000: backWidth is 2000; at startX 1500 the tiles sit at
                // -1500 and 500 and the roads at -1500, -500 and 500, so the screen stays covered
                // until startX wraps to 0.
                startX += speed;

                if (startX > backWidth)
                {
                    startX = 0;
                }

                // 画天空背景
                canvas.drawBitmap(sky, matrix, null);

                // 画背景风景
                drawBg(-startX);
                drawBg(backWidth - startX);

                // 画小路
                canvas.drawBitmap(road, -startX, roadY, null);
                canvas.drawBitmap(road, road.getWidth() - startX, roadY, null);
                canvas.drawBitmap(road, road.getWidth() * 2 - startX, roadY,
                        null);

                flyLength += speed;

                drawLevel();
                drawRcCar();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The canvas is posted even when a draw step threw, so the surface is not left locked.
            if (canvas != null)
            {
                sfh.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawLevel()
    {
        Bitmap lvBg = lvBgs[level];

        canvas.save();
        // Centers the badge on the view; drawing below is in badge coordinates until restore.
        canvas.translate(sWidth / 2 - lvBg.getWidth() / 2, sHeight / 2
                - lvBg.getHeight() / 2);
        canvas.drawBitmap(lvBg, 0, 0, null);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSizeM);
        paint.setColor(Color.WHITE);
        // The level number sits at a quarter of the badge height and its name at three quarters.
        canvas.drawText("level" + (level + 1), lvBg.getWidth() / 2,
                lvBg.getHeight() / 4, paint);
        paint.setTextSize(fontSizeXXXXL);
        paint.setColor(Color.RED);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(lvNames[level], lvBg.getWidth() / 2,
                lvBg.getHeight() / 4 * 3, paint);

        canvas.restore();
        // paint is shared with drawRcCar, so the bold face is reset after the name.
        paint.setTypeface(Typeface.DEFAULT);
    }

    public void setLevel(int level)
    {
        this.level = level;

        // Example: sHeight 1050 and level 3 give carY 150, lifting the car 150 px; before
        // surfaceCreated sHeight is 0, so carY stays 0.
        carY = sHeight * level / 21;
        if (currCarY != carY)
        {
            // About 30 steps of 10 ms, so the move takes roughly 300 ms; gaps under 30 px step by
            // 1.
            carYIncarement = Math.abs(currCarY - carY) / 30;
            if (carYIncarement == 0)
            {
                carYIncarement = 1;
            }
            
            // Dropping pending what-1 messages keeps a single easing chain, so a level change does
            // not start a second one in parallel.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    private void drawRcCar()
    {

        Bitmap rcCar = rcCars[level];

        // The car sits 100 px from the left with its bottom 100 px below roadY, raised by
        // currCarY.
        canvas.drawBitmap(rcCar, 100,
                roadY - rcCar.getHeight() + 100 - currCarY, null);
        
        // While running, no bubble is drawn when the target height carY is 0, as for level 0.
        if (isRuning && carY == 0)
        {
            return;
        }

        // 画气泡
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(fontSizeM);
        paint.setColor(Color.BLACK);

        // Text wraps at 300 px, and the bubble's width follows this layout width, so it spans x
        // 400 to 700.
        StaticLayout textLayout = new StaticLayout(bubbles[level], paint, 300,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

        float textwidth = textLayout.getWidth();
        Rect rect = new Rect();
        // The bubble's bottom sits 100 px above roadY and rises with the car through currCarY; its
        // height is the bubble bitmap's.
        rect.set(400, roadY - bubble.getHeight() - 100 - currCarY,
                (int) (400 + textwidth), roadY - 100 - currCarY);

        // The bitmap's nine-patch chunk lets the bubble stretch to rect while keeping its borders.
        NinePatch patch = new NinePatch(bubble, bubble.getNinePatchChunk(),
                null);
        patch.draw(canvas, rect);

        canvas.save();
        // Text starts 15 px inside the left edge and is centered vertically in the bubble.
        canvas.translate(rect.left + 15, rect.top + rect.height() / 2
                - textLayout.getHeight() / 2);
        textLayout.draw(canvas);

        canvas.restore();
    }

    /**
     * Draws one scenery tile with its left edge at startX; myDraw calls it twice, backWidth apart.
     */
    private void drawBg(int startX)
    {
        int y = roadY - 50;
        // 丘陵
        canvas.drawBitmap(hill1, startX, y - hill1.getHeight(), null);
        canvas.drawBitmap(hill2, hill1.getWidth() / 3 + startX, y
                - hill2.getHeight(), null);
        canvas.drawBitmap(hill3, hill2.getWidth() + 50 + startX, y
                - hill3.getHeight() - 30, null);

        // 山
        y = y + 70;
        canvas.drawBitmap(mountain2, mountain2.getWidth() / 2 + startX, y
                - mountain2.getHeight(), null);
        canvas.drawBitmap(mountain1, startX, y - mountain1.getHeight(), null);
        canvas.drawBitmap(mountain3, startX - mountain3.getWidth() / 2, y
                - mountain3.getHeight(), null);
        int mountain3X = mountain1.getWidth() + 300;
        canvas.drawBitmap(tree1, mountain3.getWidth() / 4 + mountain3X + startX,
                y - tree1.getHeight(), null);
        canvas.drawBitmap(mountain3, mountain3X + startX, y
                - mountain3.getHeight(), null);
        // This copy lands where the next tile draws its first mountain3, so both tiles put it on
        // the same spot at the seam and the scenery joins without a jump.
        canvas.drawBitmap(mountain3, backWidth - mountain3.getWidth() / 2
                + startX, y - mountain3.getHeight(), null);

        // 云
        canvas.drawBitmap(cloud1, startX + 100, 100, null);
        canvas.drawBitmap(cloud2, sWidth + startX, sHeight / 3, null);
        canvas.drawBitmap(cloud3, sWidth / 2 * 3 + startX, sHeight / 5 + 50,
                null);
        canvas.drawBitmap(cloud3, sWidth / 2 + startX, sHeight / 2, null);
        canvas.drawBitmap(cloud2, mountain3X + startX, 200, null);
        canvas.drawBitmap(cloud1, mountain3.getWidth() / 2 + mountain3X
                + startX, 400, null);
    }

    public long getFlyLength()
    {
        return flyLength;
    }

    public int getSpeed()
    {
        return speed;
    }

    public void setSpeed(int speed)
    {
        // targetSpeed is always recorded; easing starts only when it differs from the current
        // speed.
        targetSpeed = speed;

        if (targetSpeed != this.speed)
        {
            switch (mode)
            {
                // Example 0 to 12: step 12 / 5 = 2, remainder 2, one step every accelerationTime /
                // 5 ms; a gap under 5 gives step 0, which is raised to 1.
                case MODE_CHANGE_INCREMENT:
                    speedUpDelay = accelerationTime / INCREMENT_COUNT;
                    speedIncrement = Math.abs(targetSpeed - this.speed)
                            / INCREMENT_COUNT;
                    speedRemind = Math.abs(targetSpeed - this.speed)
                            % INCREMENT_COUNT;
                    if (speedIncrement == 0)
                    {
                        speedIncrement = 1;
                    }
                    break;

                case MODE_CHANGE_TIME:
                    speedIncrement = 1;
                    // Step of 1 every accelerationTime / gap ms, so the change takes about
                    // accelerationTime: 0 to 20 gives 25 ms per step; the != check above keeps the
                    // gap from being 0.
                    speedUpDelay = accelerationTime
                            / Math.abs(targetSpeed - this.speed);
                    break;
            }

            // Any pending step chain is dropped so only one easing runs, from the current speed.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, speedUpDelay);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        sHeight = getHeight();
        sWidth = getWidth();
        roadY = sHeight - road.getHeight();
        // The sky is scaled uniformly to the view width; a 1080 px view over a 540 px sky gives
        // scale 2.
        float scale = (float) sWidth / sky.getWidth();
        matrix.setScale(scale, scale);

        // One frame is drawn at once, so the scene shows before start().
        myDraw();
        if (callback != null)
        {
            callback.surfaceCreated(holder);
        }

        // Restarts a loop that a destroyed surface had stopped.
        if (isRuning)
        {
            start(speed);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Ends the draw loop; isRuning is kept for the restart in surfaceCreated.
        isRun = false;
    }

    public int getAccelerationTime()
    {
        return accelerationTime;
    }

    public FlyView setAccelerationTime(int accelerationTime)
    {
        // Used from the next setSpeed; a change already easing keeps its step delay.
        this.accelerationTime = accelerationTime;

        return this;
    }

    public FlyView setMode(int mode)
    {
        // Read by setSpeed; a value other than the two MODE_ constants leaves the previous step
        // size and delay in use.
        this.mode = mode;

        return this;
    }

    public int getMode()
    {
        return mode;
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    /**
     * Lets the owner act once the surface exists, after the first frame is drawn.
     */
    public interface Callback
    {
        public void surfaceCreated(SurfaceHolder holder);
    }

}
