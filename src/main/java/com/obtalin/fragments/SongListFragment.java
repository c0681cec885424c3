/*
 * Keeps a SongListController in step with visibility, lifecycle and bus events. The command chosen
 * in the arguments sets the page size in initView, and that size also decides which numbered
 * EventData types this instance handles. Visibility changes and fragment resume or pause both go
 * to the controller's onResume or onPause. onFragmentDestroyView releases the controller and
 * unregisters from the EventBus joined in initView. Activity results and refresh requests are
 * forwarded only while a controller exists.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.contract.SongListController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.component.ultraptr.mvc.MvcDataBinder;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.component.ultraptr.mvc.OnRefreshStateChangeListener;
import com.obtalin.model.ListData;
import com.obtalin.util.Refreshable;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * Paged song list for one command. Under a SongChooseFragment it refreshes through the parent's
 * pull-to-refresh layout and handler.
 */
public class SongListFragment extends BaseLazyFragment implements Refreshable {
    private boolean pullToRefresh = true;
    private int style = 0;
    /**
     * Stays 10 for any command missing from the switch in initView.
     */
    private int pageSize = 10;

    private String cmd;
    private SongListController listController;

    static public SongListFragment newInstance(String cmd, int style, boolean usePullToRefresh, boolean lazyLoad) {
        Bundle args = new Bundle();
        args.putString("cmd", cmd);
        args.putBoolean("PULL_TO_REFRESH", usePullToRefresh);
        // Read back in onCreate and handed to the controller's init as its style.
        args.putInt("STYLE", style);
        args.putBoolean("LAZY", lazyLoad);
        SongListFragment fragment = new SongListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            cmd = args.getString("cmd");
            pullToRefresh = args.getBoolean("PULL_TO_REFRESH", true);
            style = args.getInt("STYLE", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_list, container, false);
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // cmd must be non-null: switching on a null String throws NullPointerException.
        switch (cmd) {
            case "song._top":
                pageSize = 10;
                break;
            case "songeval._theVoiceList":
                pageSize = 16;
                break;
            case "song._recommend":
                pageSize = 3;
                break;
            case "song._mv":
                pageSize = 2;
                break;
            case "song._newSong":
                pageSize = 5;
                break;
            case "song._newSongOfNewPerson":
                pageSize = 4;
                break;
        }
        // A new controller is built on every initView. pageSize also identifies the list for
        // EventData routing, so each listed command needs a distinct size. An unlisted command
        // shares 10 with "song._top" and reacts to its events.
        listController = new SongListController(this, cmd, pageSize);
        Fragment parentFragment = getParentFragment();
        // Same binding as in SongChooseListFragment, so a pull on the parent refreshes this list
        // too.
        if(parentFragment != null && parentFragment instanceof SongChooseFragment) {
            SongChooseFragment homeFragment = (SongChooseFragment) parentFragment;
            MvcDataBinder binder = new MvcDataBinder(homeFragment.getRefreshLayout(),
                rootView.findViewById(R.id.gv_song), rootView.findViewById(R.id.recom_pull_refresh_view), homeFragment.getPullToRefreshHandler());
            listController.setBinder(binder);
        }

        listController.init(style, rootView, null, pullToRefresh);
        listController.setListener(new OnRefreshStateChangeListener() {
            @Override
            public void onStartRefresh(IDataAdapter source) {

            }

            @Override
            public void onEndRefresh(IDataAdapter source, Object data) {

            }
        });

        // Each registration here is matched by the unregister in onFragmentDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onFragmentResume() {
        Logger.log("SongListFragment", "onResume:" + cmd);
        if(listController != null) {
            listController.onResume();
        }
    }

    @Override
    public void onFragmentPause() {
        Logger.log("SongListFragment", "onPause:" + cmd);
        if(listController != null) {
            listController.onPause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Can arrive before initView, for example from SmartTabsFragment, in which case only the
        // base class records it.
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log("SongListFragment", "setUserVisibleHint:" + cmd + "," + "isVisibleToUser:"+isVisibleToUser);
        if(listController != null) {
            if(isVisibleToUser) {
                listController.onResume();
            }
            else {
                listController.onPause();
            }
        }
    }

    @Override
    public void onFragmentDestroyView() {
        if(listController != null) {
            listController.destroy();
            // Cleared so later events, results and refresh calls find null and do nothing.
            listController = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(listController != null) {
            listController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onEventMainThread(EventData event) {
        if(listController == null) {
            return;
        }

        // Each numbered type acts only on the list with one page size. Example: a list for
        // song._recommend has pageSize 3, so 2067 inserts an item into it and 2068 reloads it,
        // while every other list ignores both.
        switch (event.type) {
            case 2062:
                if(pageSize == 10) {
                    listController.reload();
                }
                break;
            case 2063:
                if(pageSize == 10) {
                    insertItem(event);
                }
                break;
            case 2067:
                if(pageSize == 3) {
                    insertItem(event);
                }
                break;
            case 2068:
                if(pageSize == 3) {
                    listController.reload();
                }
                break;
            case 2069:
                if(pageSize == 2) {
                    insertItem(event);
                }
                break;
            case 2070:
                if(pageSize == 2) {
                    listController.reload();
                }
                break;
            case 2071:
                if(pageSize == 4) {
                    insertItem(event);
                }
                break;
            case 2072:
                if(pageSize == 4) {
                    listController.reload();
                }
                break;
            case 2073:
                if(pageSize == 5) {
                    insertItem(event);
                }
                break;
            case 2074:
                if(pageSize == 5) {
                    listController.reload();
                }
                break;
            case 2117:
                if(pageSize == 16) {
                    insertItem(event);
                }
                break;
            case 2118:
                if(pageSize == 16) {
                    listController.reload();
                }
                break;
            case ShowEvent.B_REFRESH_SUB_FRAGMENT: {
                // Only the list whose cmd equals the event data refreshes; data "song._mv" touches
                // that list alone.
                if(cmd != null && cmd.equals(event.data) &&
                    listController != null) {
                    listController.refresh();
                }
                break;
            }
        }
    }

    @Override
    public void tryToInitView() {
        if(listController != null) {
            listController.refresh();
        }
    }

    private void insertItem(EventData event) {
        // When present, event.data must be a ListData; its item goes in at its position.
        if(event.data == null) {
            return ;
        }
        ListData info = (ListData)event.data;
        listController.addItem(info.item, info.position);
    }
}
