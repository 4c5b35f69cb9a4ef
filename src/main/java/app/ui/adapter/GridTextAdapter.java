/*
 * Adapter for ServiceItem names that matches GridLabelAdapter except that it inflates
 * list_item_gv1. Each cell holds one TextView found through a ViewHolder tag, and the caller's
 * list is read directly on every count or bind.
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

public class GridTextAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	private List<ServiceItem> items = null;
	
	public GridTextAdapter(Context cxt, List<ServiceItem> items)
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
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// New cells are inflated once and tagged with their holder; a reused convertView skips the
		// lookup, and the name is always rebound so no text from a previous item remains.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_gv1, null);
			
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
