/*
 * Shows each ParamItem as a row with name, system value, current value and unit, all parsed as
 * HTML, inside a LinearLayout that turns grey when the item's flag is "0". setCurrentValue and
 * setSystemValue change one column of a visible row in place. The next getView for that row
 * restores the item's stored values.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

import app.model.ParamItem;

public class ParamAdapter extends BaseAdapter implements View.OnClickListener {
	
	private LayoutInflater inflater = null;
	private List<ParamItem> items;

	public ParamAdapter(Context cxt, List<ParamItem> items) 
	{
		this.items = items;
		inflater = LayoutInflater.from(cxt);
	}
	
	/**
	 * Maps the adapter position to a visible child: position 7 with first visible 4 gives child 3.
	 * Rows off the top give a negative index and are skipped; rows off the bottom give a null
	 * child, and the method returns.
	 */
	public void setCurrentValue(ListView lv, int position, String currentValue)
	{
		int dvp = position - lv.getFirstVisiblePosition();
		if(dvp >= 0)
		{
			View v = lv.getChildAt(dvp);
			if(v == null)
			{
				return;
			}
			ParamViewHolder holder = (ParamViewHolder) v.getTag();
			holder.currentView.setText(currentValue);
		}
	}
	
	/**
	 * Same mapping as setCurrentValue, but writes the system-value column instead.
	 */
	public void setSystemValue(ListView lv, int position, String systemValue)
	{
		int dvp = position - lv.getFirstVisiblePosition();
		if(dvp >= 0)
		{
			View v = lv.getChildAt(dvp);
			if(v == null)
			{
				return;
			}
			ParamViewHolder holder = (ParamViewHolder) v.getTag();
			holder.systemView.setText(systemValue);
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
		
		ParamViewHolder holder;
		if(convertView == null)
		{
			holder = new ParamViewHolder();
			convertView = inflater.inflate(R.layout.list_dr_param, null);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.systemView = (TextView) convertView.findViewById(R.id.tv_system);
			holder.currentView = (TextView) convertView.findViewById(R.id.tv_current);
			holder.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ParamViewHolder) convertView.getTag();
		}
		
		ParamItem item = this.items.get(position);
		// A flags value of 0 is Html.FROM_HTML_MODE_LEGACY, applied the same way to all four
		// columns.
		holder.nameView.setText(Html.fromHtml(item.getName(), 0));
		holder.systemView.setText(Html.fromHtml(item.getSystemValue(), 0));
		holder.currentView.setText(Html.fromHtml(item.getCurrentValue(), 0));
		holder.unitView.setText(Html.fromHtml(item.getUnit(), 0));
		String flag = item.getFlag();
		// The background is cleared before the flag check because a recycled row may still be grey
		// from a flagged item; without this, unflagged items could appear grey.
		holder.itemLayout.setBackgroundResource(0);
		// A null flag, or any value other than "0", leaves the background cleared.
		if(flag != null)
		{
			if("0".equals(flag))
			{
				holder.itemLayout.setBackgroundResource(R.color.colorClearGray);
			}
		}
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Click handling is not supported.
		throw null;
	}
	
	public static class ParamViewHolder
	{
		LinearLayout itemLayout;
		TextView nameView;
		TextView systemView;
		TextView currentView;
		TextView unitView;
	}
}
