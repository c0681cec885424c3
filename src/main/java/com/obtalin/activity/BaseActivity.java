/*
 * Base screen for the app's activities that fixes the creation and teardown order. The final
 * onCreate calls beforeActivityCreate (which can swap the Bundle given to super), pushes the
 * activity on ActivityManager, sets the layout from getLayoutId, then calls onActivityCreate,
 * wires R.id.action_back to goBack and tints the status bar. The final onDestroy runs
 * onActivityDestroy, dismisses the loading dialog and pops the activity. The back key goes through
 * onBackAction, then the fragment back stack, then goBack. It also requests storage permission,
 * announcing a grant on the default EventBus, and opens the recharge fragment.
 */
package com.obtalin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.billingUtil.IabHelper;
import com.obtalin.billingUtil.IabResult;
import com.obtalin.billingUtil.RechargeProduct;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.fragments.CustomActionBar;
import com.obtalin.fragments.RechargeFragment;
import com.obtalin.listener.OnProductSelectedListener;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.util.LoadingUtils;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
	public static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; it only has to
	 * differ from other request codes this activity uses.
	 */
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 18;
	/**
	 * Gate for enabling the tint: when false, setSystemStatusBarTintEnabled(true) does nothing,
	 * while disabling still runs. The tint call comes last in onCreate, so a subclass can still
	 * clear this in beforeActivityCreate or onActivityCreate.
	 */
	public boolean mStatusBarTintEnabled = true;
	/**
	 * Replaced by each applying call of the base setSystemStatusBarTintEnabled and null before the
	 * first one; the BaseGridActivity override never assigns it.
	 */
	protected SystemBarTintManager mTintManager;

	/**
	 * Final so every subclass gets the same order, and subclasses hook in through
	 * beforeActivityCreate, getLayoutId and onActivityCreate instead.
	 */
	@Override
	final protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreate:1" + this.getClass().getSimpleName());
		// Runs before super.onCreate, so a subclass can alter the saved state the framework
		// restores from; returning null makes the framework restore nothing, fragments included.
		super.onCreate(beforeActivityCreate(savedInstanceState));
		ActivityManager.getInstance().pushActivity(this);
		// getLayoutId is called twice, so it should return the same value both times. With 0 the
		// subclass must call setContentView itself inside onActivityCreate.
		if (getLayoutId() != 0) setContentView(getLayoutId());
		onActivityCreate(savedInstanceState);
		// Looked up after onActivityCreate, so a layout set there is found. A layout without this
		// id gets no back listener.
		View btn_back = findViewById(R.id.action_back);
		if (btn_back != null) {
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}

		// Must come after a content view exists, because the tint code pads the first child of the
		// content frame through getRootView.
		setSystemStatusBarTintEnabled(true);
	}

	/**
	 * Default tint colour; subclasses override this to colour the bar differently.
	 */
	protected int getNotificationBarColor(){
		return getResources().getColor(R.color.actionbar_bg);
	}

	/**
	 * Applies on KitKat and later only. It sets or clears FLAG_TRANSLUCENT_STATUS and builds a new
	 * SystemBarTintManager on each call. It then pads the root view by the status bar height so
	 * the content starts below the now translucent bar. For example, with a 72 px inset, enabling
	 * sets the top padding to 72 and disabling sets it back to 0.
	 */
	public void setSystemStatusBarTintEnabled(boolean enable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!enable || this.mStatusBarTintEnabled) {
				getWindow().setFlags(
						enable ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
								: 0,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				SystemBarTintManager tintManager = new SystemBarTintManager(
						this);
				tintManager.setStatusBarTintEnabled(enable);
				this.mTintManager = tintManager;
				if (enable) {
					this.setStatusBarTint(tintManager);
				}
				SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
				View root = getRootView();
				root.setPadding(0, enable ? config.getPixelInsetTop(false) : 0,
						0, 0);
			}
		}
	}

	public void setStatusBarTint(SystemBarTintManager tintManager){
		//设置状态栏的背景颜色
		tintManager.setTintColor(getNotificationBarColor());
	}

	/**
	 * Returns the root of the layout given to setContentView, as the first child of
	 * android.R.id.content; it is null when no content view has been set.
	 */
	public View getRootView() {
		return ((ViewGroup) findViewById(android.R.id.content))
				.getChildAt(0);
	}

	public boolean isFullScreen() {
		int flags = getWindow().getAttributes().flags;
		int value = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		return true;
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		if(WindowManager.LayoutParams.FLAG_FULLSCREEN == getWindow().getAttributes().flags){

		}else{

		}
	}

	/**
	 * Default hands the saved state through unchanged.
	 */
	protected Bundle beforeActivityCreate(Bundle savedInstanceState) {
		return savedInstanceState;
	}

	/** The layout set before onActivityCreate; 0 when the subclass sets its own. */
	protected int getLayoutId() {
		return 0;
	}

	protected void onActivityCreate(Bundle savedInstanceState) {

	}

	protected void onActivityDestroy() {

	}

	/**
	 * Subclass cleanup runs first, while the activity is still in ActivityManager. super.onDestroy
	 * comes last.
	 */
	@Override
	final protected void onDestroy() {
		onActivityDestroy();
		LoadingUtils.dismiss(this);
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	/**
	 * Each find*ById helper casts the result of findViewById. A missing id gives null, and a view
	 * of another type throws ClassCastException.
	 */
	public TextView findTextViewById(int id) {
		return (TextView)this.findViewById(id);
	}

	public ImageView findImageViewById(int id) {
		return (ImageView)this.findViewById(id);
	}
	public ImageButton findImageButtonById(int id) {
		return (ImageButton)this.findViewById(id);
	}

	public Button findButtonById(int id) {
		return (Button)this.findViewById(id);
	}

	public EditText findEditTextById(int id) {
		return (EditText)this.findViewById(id);
	}

	public RadioButton findRadioButtonById(int id) {
		return (RadioButton)this.findViewById(id);
	}
	public CheckBox findCheckBoxById(int id) {
		return (CheckBox)this.findViewById(id);
	}

	public Switch findSwitchById(int id) {
		return (Switch)this.findViewById(id);
	}

	public SeekBar findSeekBarById(int id) {
		return (SeekBar)this.findViewById(id);
	}

	public ListView findListViewById(int id) {
		return (ListView)this.findViewById(id);
	}

	public GridView findGridViewById(int id) {
		return (GridView)this.findViewById(id);
	}

	public LinearLayout findLinearLayoutById(int id) {
		return (LinearLayout)this.findViewById(id);
	}

	public FrameLayout findFrameLayoutById(int id) {
		return (FrameLayout)this.findViewById(id);
	}

	public RelativeLayout findRelativeLayoutById(int id) {
		return (RelativeLayout)this.findViewById(id);
	}

	public AbsoluteLayout findAbsoluteLayoutById(int id) {
		return (AbsoluteLayout)this.findViewById(id);
	}

	public Context getContext() {
		return this;
	}

	//获取自定义的ActionBar
	public CustomActionBar getCustomActionBar(){
		// Null when the current layout holds no fragment with id CustomActionBar.
		return ((CustomActionBar)this.getSupportFragmentManager().findFragmentById(R.id.CustomActionBar));
	}

	public int getScreenWidthPx() {
		WindowManager wm = getWindowManager();
		return wm.getDefaultDisplay().getWidth();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unless onBackAction or a pop of the fragment back stack has handled it, goBack runs first,
		// then the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onBackAction()) return true;
			// Fragments put on the back stack, such as the one added by startRecharge, are popped
			// one per press before the screen itself goes back.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				return true;
			}
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	public int getScreenWidthDp() {
		// Converts the pixel width to dp through Util.px2dip.
		return Util.px2dip(this, getScreenWidthPx());
	}

	/** True when the screen has handled back itself, e.g. by closing a panel. */
	public boolean onBackAction() {
		return false;
	}

	/**
	 * Reached from both the action_back button and the back key; the default just finishes, and
	 * subclasses override it to add steps.
	 */
	public void goBack() {
		finish();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Only REQUEST_WRITE_EXTERNAL_STORAGE is handled; other request codes end here without
		// reaching super.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Only a single granted result counts. The grant is posted on the default
					// EventBus as type B_PERMISSION_SUCCESS with no data.
					EventBus.getDefault().post(new EventData(ClientEvent.B_PERMISSION_SUCCESS, null));
					LogUtils.d(TAG, "B_PERMISSION_SUCCESS");
				} else {
					// On denial or a cancelled request a centred toast is shown, and only this
					// branch passes the result on to super.
					TipHelper.showShort(R.string.permission_failed, Gravity.CENTER);
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Callers learn of a grant only through the B_PERMISSION_SUCCESS event that
	 * onRequestPermissionsResult posts. When the system asks for a rationale, a dialog comes first
	 * and the request runs only after OK; dismissing the dialog any other way makes no request.
	 */
	public void requestPermission() {
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.permission_storage))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(BaseActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_WRITE_EXTERNAL_STORAGE);
						}
					})
					.show();
		}else{
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		}

	/**
	 * Opens the recharge list over this screen. Products and purchases go through the app store's
	 * billing helper; a purchase's result is shown as a toast.
	 */
	public void startRecharge() {
		final RechargeFragment fragment = RechargeFragment.newInstance();
		// A new helper per call, captured by both the selection listener and the product query.
		final IabHelper helper = new IabHelper();
		fragment.setListener(new OnProductSelectedListener() {
			@Override
			public void onProductSelected(RechargeProduct product) {
				helper.launchPurchaseFlow(BaseActivity.this, product, new IabHelper.PurchaseFinishedListener() {
					@Override
					public void onPurchaseFinished(IabResult result, RechargeProduct product) {
						TipHelper.showShort(result.getMessage());
					}
				});
			}
		});
		// Added over the whole content frame and put on the back stack, so the back key removes it
		// through onKeyDown. commitAllowingStateLoss lets the add go through even after the
		// activity state has been saved.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commitAllowingStateLoss();
		// Runs the add now instead of on a later main-loop pass, so the fragment is attached
		// before the product query starts.
		getSupportFragmentManager().executePendingTransactions();
		helper.queryProducts(new IabHelper.QueryProductsListener() {
			@Override
			public void onProductsQueried(IabResult result, List<RechargeProduct> products) {
				// The query result is not inspected; whatever list arrives is handed to the
				// fragment.
				fragment.showData(products);
			}
		});
	}
	}
