/*
 * Feeds an AdapterView with Bluetooth devices from a list the caller supplies, showing each
 * device's name and address and shading the device the caller marks as selected. The list is kept
 * by reference, and setSelectedDevice triggers a redraw so the highlight moves.
 */
package app.ui.adapter2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.util.List;

/**
 * 描述： 蓝牙设备列表适配器
 */

public class BluetoothDeviceAdapter extends BaseAdapter {

    /**
     * Used only to inflate rows and to load the fallback name string.
     */
    Context context;

    /**
     * 列表内容
     */
    List devices;

    /**
     * 被选中的设备
     */
    private BluetoothDevice selectedDevice;

    /**
     * Keeps the caller's list itself, not a copy, so later changes show after
     * notifyDataSetChanged; every element must be a BluetoothDevice or the casts in getItem and
     * getView fail.
     */
    public BluetoothDeviceAdapter(Context context, List devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return (BluetoothDevice) devices.get(position);
    }

    public BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Redraws the list so that only the row holding this exact device object is shaded.
     */
    public void setSelectedDevice(BluetoothDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        View view = convertView;
        // Rows are inflated once and then reused; the holder stored as the view's tag saves
        // repeated findViewById lookups.
        if (view == null) {
            holder = new DeviceViewHolder();
            //关联item布局文件
            view = LayoutInflater.from(context).inflate(R.layout.item_bluetooth_device, null);
            holder.nameText = view.findViewById(R.id.txDevice);
            holder.addressText = view.findViewById(R.id.txMac);
            view.setTag(holder);
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }

        BluetoothDevice device = (BluetoothDevice) devices.get(position);
        // Selection is by object identity, so an equal device held in a different object is not
        // highlighted; both branches set a background because a reused row keeps its old one.
        if (device == selectedDevice) {
            view.setBackgroundResource(R.color.weakWhite);
        } else {
            view.setBackgroundResource(R.color.white);
        }


        String name = device.getName();
        // A null or empty name is shown as the empty_name string.
        if(StringUtils.isEmpty(device.getName())){
            name = context.getString(R.string.empty_name);
        }
        holder.nameText.setText(name);
        holder.addressText.setText(device.getAddress());

        return view;
    }

    private static class DeviceViewHolder {
        public TextView nameText;
        public TextView addressText;
    }

}
