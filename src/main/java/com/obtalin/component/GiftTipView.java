/*
 * Shows incoming gifts in two tip rows and merges gifts from the same sender and gift id into one
 * group. addGift parks a new group in pendingGifts and pendingKeys, or appends to the group's
 * queue if it has one. schedule then promotes pending groups into queues, at most two, gives each
 * unassigned queue a free slot and starts a GiftQueueWorker for it on a thread pool. Each worker
 * pops about one gift per second and posts show or hide messages to a Handler, which updates the
 * row views. Shared collections are guarded by lock, and detaching stops the workers and clears
 * all queues.
 */
package com.obtalin.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.obtalin.ktv.beans.gson.KtvGiftInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 礼物提示区域  K歌礼物多个展示控件
 *
 */
public class GiftTipView extends LinearLayout {
    // 最多展示的礼物条数
    private final int maxSlots = 2;

    /*显示槽位与组唯一标志映射关系*/
    private SparseArray<String> activeSlots;
    /*组唯一标志与礼物数据队列的映射关系*/
    private Map<String, List<KtvGiftInfo>> queues;
    /*组唯一标志与礼物数据映射关系*/
    private Map<String, KtvGiftInfo> pendingGifts;
    /*组唯一标志队列*/
    private List<String> pendingKeys;

    /**
     * Row views in child order, where index 0 is the top child; slot numbers map onto them in
     * reverse (see the Handler).
     */
    private List<GiftTipBinder> itemViews;

    /**
     * Created on the thread that builds this view and bound to its Looper, so workers on pool
     * threads never touch views directly and only post messages here.
     */
    private Handler handler;

    private ExecutorService executor;
    private boolean released;
    /**
     * Single monitor that guards activeSlots, queues, the pending data and the row views across
     * the Handler thread, callers of addGift and the workers.
     */
    private final Object lock = new Object();

    public GiftTipView(Context context) {
        super(context);
        init();
    }

    public GiftTipView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        setOrientation(VERTICAL);
        pendingKeys = Collections.synchronizedList(new ArrayList<String>());
        pendingGifts = Collections.synchronizedMap(new HashMap<String, KtvGiftInfo>());
        queues = Collections.synchronizedMap(new HashMap<String, List<KtvGiftInfo>>());
        itemViews = new ArrayList<>();
        activeSlots = new SparseArray<>();

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 1: // 隐藏
                        synchronized (lock){
                            // Slots count from the bottom: with two slots, slot 0 maps to row 1
                            // and slot 1 maps to row 0. The max keeps the index from going
                            // negative.
                            int index = maxSlots - msg.arg1 - 1;
                            index = Math.max(0, index);
                            GiftTipBinder view = itemViews.get(index);
                            view.reset();
                        }
                        break;
                    case 0: // 展示
                        synchronized (lock) {
                            int index = maxSlots - msg.arg1 - 1;
                            index = Math.max(0, index);
                            KtvGiftInfo giftInfo = (KtvGiftInfo) msg.obj;
                            GiftTipBinder view = itemViews.get(index);

                            KtvGiftInfo visibleGift = view.getBindData();
                            // A row that already holds a record gets the new count added to it,
                            // e.g. shown 1 plus arriving 3 rebinds as 4. The displayed object
                            // itself is changed.
                            if (visibleGift != null) {
                                // 礼物一直显示、只是数量增加
                                visibleGift.count += giftInfo.count;
                                view.bind(visibleGift);
                            } else {
                                view.bind(giftInfo);
                            }
                        }
                        break;
                }
                return false;
            }
        });

        // Both rows are created up front and start invisible; none are added or removed later, so
        // the slot-to-row mapping stays valid.
        for (int i = 0; i < maxSlots; i++) {
            GiftTipItemView itemView = new GiftTipItemView(getContext());
            itemView.setVisibility(View.INVISIBLE);
            itemViews.add(itemView);
            GiftTipView.this.addView(itemView);
        }
    }

    /**
     * 生成礼物组 key
     */
    private String buildKey(KtvGiftInfo info) {
        // Gifts of one gift id from one user share a key, e.g. uid 7 and giftId 12 give "7_12"; a
        // null record gives null, which callers skip.
        if (info != null) {
            return info.uid + "_" + info.giftId;
        } else {
            return null;
        }
    }

    public synchronized void addGift(KtvGiftInfo giftInfo){
        synchronized (lock) {
            if (giftInfo == null) return;
            String key = buildKey(giftInfo);
            if (TextUtils.isEmpty(key)) return;
            // An existing queue means the group is already being shown, so the gift waits its turn
            // there and later adds its count to the row.
            if (queues.containsKey(key)) {
                List<KtvGiftInfo> queue = queues.get(key);
                if (queue == null) {
                    queue = Collections.synchronizedList(new ArrayList<KtvGiftInfo>());
                    queues.put(key, queue);
                }
                queue.add(giftInfo);
            } else {
                // A group still waiting for a queue keeps one merged record: counts 1 then 3 leave
                // a single pending gift with count 4, and its key is listed once.
                if (pendingGifts.containsKey(key)) {
                    KtvGiftInfo item = pendingGifts.get(key);
                    item.count += giftInfo.count;
                } else {
                    pendingGifts.put(key, giftInfo);
                    if (!pendingKeys.contains(key)) {
                        pendingKeys.add(key);
                    }
                }
            }
            // Runs after every add, so a new group starts as soon as fewer than two queues exist.
            schedule();
        }
    }

    private void schedule() {
        synchronized (lock) {
            // 每次开始展示动画前进行检测，当礼物组goupKey队列不足时候，添加一个
            while (queues.size() < maxSlots && pendingKeys.size() > 0) {
                String key = pendingKeys.remove(0);
                if (!TextUtils.isEmpty(key) && pendingGifts.containsKey(key)) {
                    KtvGiftInfo item = pendingGifts.remove(key);
                    List<KtvGiftInfo> queue = Collections.synchronizedList(new ArrayList<KtvGiftInfo>());
                    queue.add(item); // 第一个礼物立刻展示
                    queues.put(key, queue);
                }
            }

            // Each queue not yet mapped to a slot gets the lowest free slot and its own worker; a
            // group already in activeSlots keeps its running worker.
            if (activeSlots.size() < maxSlots && queues.size() > 0) {
                Iterator<Map.Entry<String, List<KtvGiftInfo>>> iterator = queues.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<KtvGiftInfo>> entry = iterator.next();
                    String groupKey = entry.getKey();
                    boolean isActived = activeSlots.indexOfValue(groupKey) >= 0;
                    if (!isActived) {
                        int slot = getBestIndex();
                        activeSlots.put(slot, groupKey);
                        if (executor == null) {
                            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
                        }
                        executor.execute(new GiftQueueWorker(slot));
                    }
                }
            }
        }
    }

    private int getBestIndex() {
        for (int i = 0; i < maxSlots; i++) {
             if (activeSlots.indexOfKey(i) < 0) {
                 return i;
             }
        }
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (lock) {
            released = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * Sets released before shutting down, so interrupted workers catch InterruptedException from
     * sleep, see the flag and return. Clearing the collections drops any gifts not yet shown.
     */
    private void release(){
        synchronized (lock){
            released = true;
            if(executor != null && !executor.isShutdown()){
                executor.shutdownNow();
                executor = null;
            }
            if(pendingGifts != null){
                pendingGifts.clear();
            }
            if(queues != null){
                queues.clear();
            }
            if (pendingKeys != null) {
                pendingKeys.clear();
            }
            if (activeSlots != null) {
                activeSlots.clear();
            }
        }
    }

    /**
     * Drains the queue of whichever group activeSlots maps to its slot, one gift per pass, then
     * frees the slot and hides its row.
     */
    public class GiftQueueWorker implements Runnable {
        public int slot;

        public GiftQueueWorker(int slot) {
            this.slot = slot;
        }

        @Override
        public void run() {
            while (true) {
                if (released) return;
                String groupKey;
                synchronized (lock) {
                    groupKey = activeSlots.get(slot);
                }

                // A slot with no group, e.g. after release cleared activeSlots, ends the worker
                // without posting a hide.
                if (TextUtils.isEmpty(groupKey)) break;
                List<KtvGiftInfo> queue;
                synchronized (lock) {
                    queue = queues.get(groupKey);
                    // The only place a group is torn down: its queue and slot are removed, the row
                    // is hidden, and schedule may start a pending group on the freed slot.
                    if (queue  == null || queue.size() == 0 ) {
                        // 队列处理完毕
                        queues.remove(groupKey); // 删除该队列
                        activeSlots.remove(slot);
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = slot;
                        handler.sendMessage(msg);
                        schedule(); // 再次调度
                        return;
                    }
                    KtvGiftInfo giftInfo = queue.remove(0);
                    if (giftInfo != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = slot;
                        msg.obj = giftInfo;
                        handler.sendMessage(msg);
                    }
                }
                // With more gifts waiting, the next one shows after one second. Otherwise the
                // worker waits three seconds, and a gift of the same group added meanwhile is
                // shown instead of the row being hidden.
                if (queue.size() > 0) {
                    // 还有礼物 等待1秒 循环中继续展示礼物
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 队列的礼物已经处理完毕，等待3秒，看看哪心里是否还有动作，没有动作则关闭返回
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
