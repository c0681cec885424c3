package com.obtalin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an adapter class.It will support class type for java generic.
 * It is an abstract class.subClass must implements itemView.
 * Generism : which indicate the data sources
 * @param <T>
 *
 */
public abstract class AbstractListAdapter <T> extends BaseAdapter{
	protected Context mContext;
	/**
	 * Replaced, not copied, by the two-argument constructor and by setDataList. Those keep the
	 * caller's list, so edits made through either side show up in the other.
	 */
	protected List<T> mData = new ArrayList();
	
	public AbstractListAdapter(Context context) {
		 init(context);
	}
	public AbstractListAdapter(Context context,List<T> dataList) {
		init(context);
		mData = dataList;
	}
	private void init(Context context){
		mContext = context;
	}
	
	public void setDataList(List<T> dataList){
		mData = dataList;
		notifyDataSetChanged();
	}
	
	public List<T> getDataList(){
		return mData;
	}
	
	public void clearAllDatas(){
		mData.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike addDatas, addDatasPre and clearAllDatas, this method and add/removeData do not call
	 * notifyDataSetChanged. Callers must notify once they finish a batch of edits.
	 */
	public void addData(T data){
		mData.add(data);
	}
	
	public void add(int position, T data){
		mData.add(position, data);
	}
	
	public void addDatas(List<T> datas){
		mData.addAll(datas);
		notifyDataSetChanged();
	}
	public void addDatasPre(List<T> datas){
		// The inserted items keep their order ahead of the old ones: adding [a, b] before [c]
		// gives [a, b, c].
		mData.addAll(0,datas);
		notifyDataSetChanged();
	}
	/**
	 * This method is to action when you want to remove a  item 
	 * @param position
	 */
	public void removeData(int position){
		mData.remove(position);
	}
	
	public void removeData(T data){
		mData.remove(data);
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can ask for a count before any data is
		// set.
		return mData!=null ? mData.size():0;
	}

	@Override
	public T getItem(int position) {
		return mData ==null? null:mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items are inserted or removed above
		// this one.
		return position;
	}

	/**
	 * Adapter with ViewHolder pattern.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is created and tagged only for a fresh view. Recycled views reuse the tag set
		// here, so bindData must reset everything it sets.
		if(convertView == null){
			convertView = createItemView(mContext, position);
			ViewHolder holder = createItemHolder(convertView, position);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		bindData(getItem(position), position, convertView, parent,holder);
		return convertView;
	}
	
	/**
	 * create itemView
	 * <li>Suggestion,use
	 *  {@code LayoutInflater.from(context).inflate(resource_id, parent, boolean)}
	 * function to new a View Object.
	 * @param context used to init the itemView
	 * @return itemView
	 */
	public abstract View createItemView(Context context,int position);
	
	/**
	 * This method is to bind itemView and its data
	 * @param data used to display 
	 * @param convertView which the data should to display
	 * @param parent The parent that must be attached later
	 */
	abstract protected void bindData(T data,int position,View convertView,ViewGroup parent,ViewHolder holder);
	/**
	 * Create a default view holder
	 * @param convertView 
	 */
	abstract protected ViewHolder createItemHolder(View convertView,int position);

	public class ViewHolder{
		protected ViewHolder() {
			super();
		}
	}
}
