/*
 * Shows DataItem title and value pairs as name and info TextViews from list_item_info23, with rows
 * reused through a ViewHolder tag. Non-empty strings are parsed with Html.fromHtml, and empty or
 * null ones are shown as blank text. setContent overwrites the info column of a visible row until
 * the row is rebound.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

import app.model.DataItem;

public class TextInfoAdapter extends BaseAdapter{

	private LayoutInflater inflater = null;
	private List<DataItem> items;

	public TextInfoAdapter(Context cxt, List<DataItem> items) 
	{
		this.inflater = LayoutInflater.from(cxt);
		this.items = items;
	}
	
	/**
	 * Subtracting the first visible position gives the child index, so position 4 with first
	 * visible 4 updates child 0. Negative indices and rows off screen, which give a null child,
	 * are skipped.
	 */
	public void setContent(AbsListView lv, int position, String content)
	{
		int dvp = position - lv.getFirstVisiblePosition();
		if(dvp >= 0)
		{
			View v = lv.getChildAt(dvp);
			if(v == null)
			{
				return;
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.infoView.setText(content);
		}
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		ViewHolder holder;
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_info23, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.infoView = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		DataItem item = this.items.get(position);
		String name = item.getTitle();
		// TextUtils.isEmpty is true for null as well as "", so null never reaches Html.fromHtml.
		// Setting "" explicitly also clears text left from a recycled row.
		if(TextUtils.isEmpty(name))
		{
			holder.nameView.setText("");
		}
		else
		{
			holder.nameView.setText(Html.fromHtml(name));
		}
		
		String info = item.getValue();
		// Same handling as the title: an empty or null value blanks the info column instead of
		// leaving the previous item's text.
		if(TextUtils.isEmpty(info))
		{
			holder.infoView.setText("");
		}
		else
		{
			holder.infoView.setText(Html.fromHtml(info));
		}
		
		return convertView;
	}
	
	public static class ViewHolder
	{	
		TextView nameView;
		TextView infoView;
	}
}
