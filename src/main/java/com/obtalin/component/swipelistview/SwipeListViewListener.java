package com.obtalin.component.swipelistview;

/**
 * Swipe state monitoring.
 */
public interface SwipeListViewListener {

	/**
	 *  Callback that state is starting closed.
	 * @param position The position of the item in the ListView
	 * @param swapRight Whether slide to right
	 */
	void onStartClose(int position, boolean swapRight);

	/**
	 * Callback that state is closed.
	 * @param position The position of the item in the ListView
	 * @param swapRight Whether slide to right
	 */
	void onClosed(int position, boolean swapRight);

	/**
	 * Callback that state is starting opened.
	 * @param position The position of the item in the ListView
	 * @param action The swipe action
	 * @param right Whether slide to right
	 */
	void onStartOpen(int position, int action, boolean right);

	/**
	 * Callback that state is opened.
	 * @param position The position of the item in the ListView
	 * @param toEnd Whether slide to end
	 */
	void onOpened(int position, boolean toEnd);

	/**
	 * Move the list when the callback.
	 * @param position The position of the item in the ListView
	 * @param x X-coordinate of sliding distance
	 */
	void onMove(int position, float x);

	/**
	 * Take the current state after the list.
	 * @return state
	 */
	int onChangeSwipeMode(int position);

	/**
	 * When the list is pulled to the last element call will back.
	 */
	void onLastListItem();

	/**
	 * When the list is pushed to the first element call will back.
	 */
	void onFirstListItem();

	/**
	 * Called when the list has changed.
	 */
	void onListChanged();

	/**
	 * When the elements of the list is deleted calls back.
	 * @param positions All deleted element position
	 */
	void onDismiss(int[] positions);

	/**
	 * Callback select state begins.
	 */
	void onChoiceStarted();

	/**
	 * Callback Selection state is over.
	 */
	void onChoiceEnded();

	/**
	 * Choice state callback element was selected.
	 * @param position The position of the item in the ListView
	 * @param checked Selected or not
	 */
	void onChoiceChanged(int position, boolean checked);

	/**
	 * Click on the callback view.
	 * @param position The position of the item in the ListView
	 */
	void onClickFrontView(int position);

	/**
	 * Click on the callback menu.
	 * @param position The position of the item in the ListView
	 */
	void onClickBackView(int position);

}
