/*
 * Shows the name of each ServiceItem as a single TextView cell inflated from list_item_gv, and
 * uses each position as its item id. The list is kept by reference, not copied, so edits to it
 * appear after notifyDataSetChanged.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

import app.model.ServiceItem;

public class GridLabelAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	private List<ServiceItem> items = null;
	
	public GridLabelAdapter(Context cxt, List<ServiceItem> items)
	{
		this.inflater = LayoutInflater.from(cxt);
		this.items = items;
	}

	@Override
	public int getCount() {		
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries its ViewHolder as its tag, so inflating and findViewById
		// run only for new cells. The text is set every time because the view may have shown
		// another item.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_gv, null);

			holder = new ViewHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.tv);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ServiceItem item = this.items.get(position);
		holder.textView.setText(item.getName());
		
		return convertView;
	}
	
	public static class ViewHolder
	{
		TextView textView;
	}

}
