/*
 * Issues backend requests through the shared TaskManager and routes each JSON reply to a caller's
 * callback. A set of live request tags decides whether a reply is still wanted. A caller passes a
 * tag with each request, and cancelByTag or cancelAll removes tags so that later responses
 * carrying them are dropped without a callback. getSimpleUserInfoByIds queues an HTTP task whose
 * reply TagResponseHandler parses, while the two room-list methods build their lists locally and
 * call back before returning.
 */
package com.obtalin.ktv;

import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ktv api使用管理类
 * 描述：底层数据请求管理，通过add删除指定的请求，通过回调函数处理请求响应
 */
public class KtvApiManager {

    private static final String TAG = KtvApiManager.class.getSimpleName();

    /**
     * Holds the tags of requests whose responses should still reach callbacks. Requests that share
     * a tag are cancelled together, and a tag stays here after its response arrives until a cancel
     * call removes it.
     */
    private Set<String> mCurTaskTagSet = new HashSet<>();
    private static KtvApiManager mKtvApiManager;
    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static KtvApiManager getInstance(){

        if(mKtvApiManager == null){
            mKtvApiManager = new KtvApiManager();
        }
        return mKtvApiManager;
    }

    private KtvApiManager(){


    }

    /**
     * Clearing the tags does not remove queued tasks from TaskManager; it only makes their
     * handlers ignore the replies.
     */
    public void gc(){

        cancelAll();
    }

    //取消所有任务
    public void cancelAll(){

        mCurTaskTagSet.clear();
    }

    //取消指定Tag任务
    public void cancelByTag(String taskTag){

        mCurTaskTagSet.remove(taskTag);
    }

    //通过uid列表获取简单用户信息
    public void getSimpleUserInfoByIds(String requestTag, List<Integer> userIdList, OnApiCallBack<List<SimpleUserInfo>> callBack){


        // Joins the ids with commas, so [3, 7, 12] becomes "3,7,12". The trailing comma is removed
        // only for a non-empty list, because deleting at index -1 on an empty builder would throw;
        // an empty list sends an empty uids value.
        StringBuilder stringBuilder = new StringBuilder();
        for(int uid : userIdList){
            stringBuilder.append(uid);
            stringBuilder.append(',');
        }
        if(userIdList.size() > 0){
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        // The tag is registered before the task is queued so that the handler finds it when the
        // reply comes back.
        mCurTaskTagSet.add(requestTag);//存储requestTag

        URLParam param = new URLParam();
        param.addParam("cmd", "user._getUsersInfo");
        param.addParam("uids", stringBuilder.toString());

        String url = param.outputBase64Encode(false, true);
        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_SIMPLE_USER_INFO_BY_IDS, url);
        task.setHandler(new TagResponseHandler(requestTag, callBack));
        // Removes any task already held under this task name before adding the new one.
        TaskManager.getInstance().delTask(task.getTaskName());
        TaskManager.getInstance().addTask(task);
    }

    //通过关键字搜索房间
    public void searchRoom(String requestTag, String key, int pageNum, int pageSize, OnApiCallBack<List<KtvRoomInfo>> callback){


        List<KtvRoomInfo> roomInfoList = new ArrayList<>();
        // Ids continue from earlier pages: with pageNum 2 and pageSize 10 the entries get ids 20
        // to 29. A pageSize of 0 or less gives an empty list, and the callback runs synchronously
        // before the method returns.
        for(int index = 0; index < pageSize; ++index){

            KtvRoomInfo roomInfo = new KtvRoomInfo();
            roomInfo.setId(index + pageNum * pageSize);
            roomInfo.setName("房间：" + (index + pageNum * pageSize));
            roomInfo.setPeopleCount(10);
            roomInfo.setRoomOwnerId(1);
            roomInfo.setRoomOwnerName("test");
            roomInfo.setRoomCoverUrl("http://abc.com/a.jpg");
            roomInfoList.add(roomInfo);
        }

        callback.onCallback(true, "succ", roomInfoList);

    }

    public void getHomeTabsData(String requestTag, int type, int pageNum, int pageSize, OnApiCallBack<List<KtvRoomInfo>> callback){


        // Builds the same paged list as searchRoom whatever the type, and reports success
        // immediately.
        List<KtvRoomInfo> roomInfoList = new ArrayList<>();
        for(int index = 0; index < pageSize; ++index){

            KtvRoomInfo roomInfo = new KtvRoomInfo();
            roomInfo.setId(index + pageNum * pageSize);
            roomInfo.setName("房间：" + (index + pageNum * pageSize));
            roomInfo.setPeopleCount(10);
            roomInfo.setRoomOwnerId(1);
            roomInfo.setRoomOwnerName("test");
            roomInfo.setRoomCoverUrl("http://abc.com/a.jpg");
            roomInfoList.add(roomInfo);
        }

        callback.onCallback(true, "succ", roomInfoList);

    }

    private class TagResponseHandler implements HttpJsonTask.HttpResponseHandler{

        private OnApiCallBack mCallback;
        private String tag;

        public TagResponseHandler(String tag, OnApiCallBack callback){
            this.tag = tag;
            mCallback = callback;
        }

        @Override
        public void onHttpTaskResponse(int taskName, int retCode, JSONObject object){
            LogUtils.d(TAG, "TagResponseHandler,taskName:%d,retCode:%d,:object:%s",
                    taskName, retCode, (object != null ? object.toString() : "null"));
            // A tag that is missing from the set means the request was cancelled, so the reply is
            // dropped and the callback never runs.
            if (!mCurTaskTagSet.contains(tag)){

                return ;
            }

            // A missing body, a missing code field (read as -1) or any nonzero code reports
            // failure with a null payload.
            if (object == null || object.optInt("code",-1) != 0){

                if(mCallback != null){
                    mCallback.onCallback(false, "request error!", null);
                }
                return ;
            }

            Object retObj = null;
            // Only the user-info task is parsed; any other task name reaches the success callback
            // with a null payload.
            switch (taskName){
                case TaskConst.GET_SIMPLE_USER_INFO_BY_IDS:
                    List<SimpleUserInfo> userInfos = new ArrayList<>();
                    // A missing data object or missing list still succeeds, with an empty list.
                    // Each list entry is converted by SimpleUserInfo.toObject in array order.
                    object = object.optJSONObject("data");

                    if(object != null){
                        JSONArray jsonObjects = object.optJSONArray("list");
                        if(jsonObjects != null){
                            int len = jsonObjects.length();
                            for (int index = 0; index < len; ++index){

                                SimpleUserInfo userInfo = new SimpleUserInfo();
                                userInfo.toObject(jsonObjects.optJSONObject(index));
                                userInfos.add(userInfo);

                            }
                        }
                    }
                    retObj = userInfos;
                    break;
            }

            if(mCallback != null){
                mCallback.onCallback(true, "success",retObj);
            }
        }
    }

    /**
     * Receives the success flag, a short message and the typed payload, which is null on failure.
     */
    public interface OnApiCallBack<T>{
        void onCallback(boolean succ, String msg, T object);
    }
}
