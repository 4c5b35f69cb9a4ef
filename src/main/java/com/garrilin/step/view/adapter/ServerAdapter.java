/*
 * Shows one row per FloorBean with its floor label and start and end times, and lets the user
 * change either time through a single shared time picker. Tapping a time records the row and which
 * bound is being edited in adapter fields, then opens the picker preset to that time. When a time
 * is confirmed, the listener rebuilds the row's start and end as one hex string and hands it, with
 * the row position, to the OnModifyServer callback. The adapter does not change its own list, so
 * the displayed times stay as they were unless the caller updates the data.
 */
package com.garrilin.step.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.FloorBean;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.ytsmartopen.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import picker.TimePickerBuilder;

import listener.TimeSelectListener;

import picker.TimePickerView;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerHolder> {
    private BaseActivity activity;
    private OnModifyServer server;
    /**
     * Rows are read by index on every bind and selection, so the caller must not shrink this list
     * while a picker selection is pending.
     */
    private List<FloorBean> dates;
    private TimePickerView pvTime;
    /**
     * Row being edited; showTime writes it and onTimeSelect reads it. This works because one
     * picker serves all rows. It stays -1 until the first tap.
     */
    private int position=-1;
    /**
     * True when the start time is being edited, false for the end time; read by the picker
     * callback to decide which half of the output is new.
     */
    private boolean isStart=false;

    public interface OnModifyServer {
        void onItemServer(int position, String workTime);
    }

    @NonNull
    @Override
    public ServerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(activity).inflate(R.layout.server_item, parent, false);
        return new ServerHolder(parentView);
    }

    public void setServer(OnModifyServer server) {
        this.server = server;
    }

    public class ServerHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_floor)
        TextView tvFloor;
        @BindView(R.id.tv_start)
        TextView tvStart;
        @BindView(R.id.tv_end)
        TextView tvEnd;

        public ServerHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public ServerAdapter(BaseActivity activity, List<FloorBean> dates) {
        this.activity = activity;
        this.dates = dates;
    }

    /**
     * Parses the digits as a decimal number and renders it in uppercase hex before
     * Protocol.addSymbol is applied. For example, "0930" becomes 930, which is "3A2", and "1745"
     * becomes "6D1".
     */
    private String getTimeHex(String time) {
        String s = Integer.toHexString(Integer.parseInt(time)).toUpperCase();
        s = Protocol.addSymbol(s, "0", 4);
        return s;
    }

    @Override
    public void onBindViewHolder(@NonNull ServerHolder holder, final int position) {

        FloorBean bean = dates.get(position);
        holder.tvFloor.setText(bean.getNumStr());
        holder.tvStart.setText(bean.getStartTime());
        holder.tvEnd.setText(bean.getEndTime());

        // Each listener captures the position and bean as they were at bind time, so the edited
        // row is the one shown when the holder was last bound.
        holder.tvStart.setOnClickListener(v -> showTime(position, bean.getStartTime(), true));
        holder.tvEnd.setOnClickListener(v -> showTime(position, bean.getEndTime(), false));
    }

    private void showTime(int position, String time, boolean isStart) {
        this.position=position;
        this.isStart=isStart;
        // The picker is built lazily on the first tap and reused for every later tap on any row.
        if (pvTime == null) {
            initPickTime();
            pvTime.show();
        }

        // If the stored time cannot be parsed as HH:mm, the error is printed and the picker keeps
        // whatever date it last showed.
        try {
            Calendar instance = Calendar.getInstance();
            instance.setTime(ToastUtils.parseMillions(time, "HH:mm"));
            pvTime.setDate(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pvTime.show();
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public static void main(String[] args) {
        byte[]bytes={0x61};
        String s=new String(bytes);
        System.out.println(s);
    }

    public void initPickTime() {
        // selectedDate is the current time, used as the picker's initial value until showTime sets
        // the tapped row's time.
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.set(2000, 1, 1);
        endDate.set(2050, 12, 31);
        pvTime = new TimePickerBuilder(activity, new TimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // start and end time of the selected floor, each as 4-digit hex of HHmm
                String time = ToastUtils.parseTime(date.getTime(), "HH:mm");
                StringBuilder stringBuilder = new StringBuilder();
                // Only the edited bound takes the picked value; the other bound is re-read from
                // the bean's stored string.
                FloorBean floorBean = dates.get(position);
                // Either way the start part is appended before the end part. Editing the start to
                // 09:30 with a stored end of 17:45 passes both times through parseTimeStr and
                // getTimeHex in that order.
                if (isStart) {
                    stringBuilder.append(getTimeHex(ToastUtils.parseTimeStr(time, "HHmm", "HH:mm")));
                    stringBuilder.append(getTimeHex(ToastUtils.parseTimeStr(floorBean.getEndTime(), "HHmm", "HH:mm")));
                } else {
                    stringBuilder.append(getTimeHex(ToastUtils.parseTimeStr(floorBean.getStartTime(), "HHmm", "HH:mm")));
                    stringBuilder.append(getTimeHex(ToastUtils.parseTimeStr(time, "HHmm", "HH:mm")));
                }
                // With no callback registered, the selection is simply dropped.
                if (server != null) {
                    server.onItemServer(position, stringBuilder.toString());
                }
            }
        }).setType(new boolean[]{false, false, false, true, true, false})
                .setCancelText("\u53d6\u6d88")
                .setSubmitText("\u786e\u5b9a")
                .setSubmitTextSize(16)
                .setCancelTextSize(14)
                .setTitleText("\u9009\u62e9\u65e5\u671f")
                .setCancelable(false)
                .setCenterLabel(false)
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.GRAY)
                .setSubmitColor(Color.GRAY)
                .setBgColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setContentBgColor(Color.WHITE)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setOutSideCancelable(true)
                .setCyclic(false)
                .setCancelable(true)
                .build();
    }


}
