/*
 * Shows DataItem title and value pairs as rows with two TextViews from list_item_info11, each
 * passed through HtmlText.fromHtml, and reuses rows through a ViewHolder tag. setContent
 * overwrites the value column of one visible row in place; that text is replaced by the item's
 * value the next time getView binds the row.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

import app.device.HtmlText;
import app.model.DataItem;

public class InfoListAdapter extends BaseAdapter implements View.OnClickListener {
	
	private LayoutInflater inflater = null;
	private List<DataItem> items;

	public InfoListAdapter(Context cxt, List<DataItem> items) 
	{
		this.items = items;
		inflater = LayoutInflater.from(cxt);
	}
	
	/**
	 * Child index equals position minus first visible position; for example, position 5 with first
	 * visible 3 updates child 2. Rows above the screen give a negative index and rows below it
	 * give a null child, and both leave the screen unchanged.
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
		// Views are inflated and their holders created only when nothing is recycled. Both columns
		// are rebound on every call, because a reused row still shows the previous item's title
		// and value.
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_info11, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		DataItem item = this.items.get(position);
		holder.nameView.setText(HtmlText.fromHtml(item.getTitle()));
		holder.contentView.setText(HtmlText.fromHtml(item.getValue()));
		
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
