/*
 * Shows each LabelItem as a row with a name and content TextView, both parsed with Html.fromHtml,
 * and reuses rows through a ViewHolder tag. setContent lets a caller change the content text of
 * one row already on screen without rebinding the list. getView redraws from the item's own
 * content, so such a change lasts only until the row is bound again.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

import app.model.LabelItem;

public class InfoAdapter extends BaseAdapter implements View.OnClickListener {
	
	private LayoutInflater inflater = null;
	private List<LabelItem> items;

	public InfoAdapter(Context cxt, List<LabelItem> items) 
	{
		this.items = items;
		inflater = LayoutInflater.from(cxt);
	}
	
	/**
	 * Turns the adapter position into a child index by subtracting the first visible position:
	 * position 12 with first visible 10 gives child 2. A negative index (row scrolled above) is
	 * skipped, and getChildAt returns null for rows below the visible range, so those return
	 * without any change.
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
			holder.contentView.setText(content);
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
			convertView = inflater.inflate(R.layout.item_info_01, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		LabelItem item = this.items.get(position);
		// Html.fromHtml interprets tags in the stored strings, so markup in the name or content is
		// rendered as styled text, not shown literally.
		holder.nameView.setText(Html.fromHtml(item.getName()));
		holder.contentView.setText(Html.fromHtml(item.getContent()));
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Click handling is not supported.
		throw null;
	}
	
	public static class ViewHolder
	{	
		TextView nameView;
		TextView contentView;
	}
}
