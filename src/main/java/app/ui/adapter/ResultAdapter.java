/*
 * Shows each ResultItem's name with an icon chosen from its state: 1 shows the success drawable, 0
 * the failure drawable, and -1 hides the icon. setResultIcon applies the same mapping to one
 * visible row, so a caller can update an icon without rebinding the list. Those changes last until
 * getView rebinds that row from the item's state.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import java.util.List;

import app.model.ResultItem;

public class ResultAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	private List<ResultItem> items = null;

	public ResultAdapter(Context cxt, List<ResultItem> items)
	{
		this.inflater = LayoutInflater.from(cxt);
		this.items = items;
	}
	
	/**
	 * The child index is position minus the first visible position. Negative or missing children
	 * are ignored, and a result outside 1, 0 and -1 leaves the row's icon as it was.
	 */
	public void setResultIcon(AbsListView lv, int position, int result)
	{
		int dvp = position - lv.getFirstVisiblePosition();
		if(dvp >= 0)
		{
			View v = lv.getChildAt(dvp);
			if(v == null)
			{
				return;
			}
			
			switch(result)
			{
				case 1:
					((ViewHolder) v.getTag()).iconView.setVisibility(View.VISIBLE);
					((ViewHolder) v.getTag()).iconView.setImageResource(R.drawable.success);
					break;
				case 0:
					((ViewHolder) v.getTag()).iconView.setVisibility(View.VISIBLE);
					((ViewHolder) v.getTag()).iconView.setImageResource(R.drawable.failure);
					break;
				case -1:
					((ViewHolder) v.getTag()).iconView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if(convertView == null)
		{
			convertView = this.inflater.inflate(R.layout.list_item_1_light, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tv_1);
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_1);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ResultItem item = this.items.get(position);
		holder.textView.setText(item.getName());
		
		// -1 uses INVISIBLE, so the icon keeps its space and the text does not shift. Any other
		// unlisted state changes nothing, so a recycled row keeps whatever icon it showed last.
		switch(item.getState())
		{
			case 1:
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.success);
				break;
			case 0:
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.failure);
				break;
			case -1:
				holder.iconView.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
		
		return convertView;
	}
	
	public static class ViewHolder
	{
		TextView textView;
		ImageView iconView;
	}

}
