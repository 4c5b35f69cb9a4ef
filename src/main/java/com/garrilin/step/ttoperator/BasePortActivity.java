/*
 * Base screen that lists numbered input or output points in a two-column grid, leaving reading,
 * writing and describing values to subclasses. onResume calls read(), whose results come back
 * through addItem. The adapter's item callbacks let the user step a value within 0 to 99 and then
 * either reload or save. Saving packs every point into one string for write(), but shows a dialog
 * instead when several X points share a value from the checked set. dates is the list the adapter
 * shows, so it is changed in place and the adapter is notified.
 */
package com.garrilin.step.ttoperator;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.ttoperator.bean.PortBean;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.adapter.PortAdapter;
import com.garrilin.step.view.view.RecyclerSpace;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础io页面
 */
public abstract class BasePortActivity extends BaseActivity {


    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;

    private PortAdapter adapter;
    private List<PortBean> dates;

    /**
     * 初始化控件等
     */
    private void initView() {
        // The title comes from the launching intent's "title" extra.
        Intent intent = getIntent();
        topBarLayout.setTitle(intent.getStringExtra("title"));
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        //设置rv
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new RecyclerSpace(5, getResources().getColor(R.color.transpant)));
        // Created once and handed to the adapter; later code changes this same list so that the
        // adapter keeps seeing it.
        dates = new ArrayList<>();
        adapter = new PortAdapter(this, dates);
        recyclerView.setAdapter(adapter);
        adapter.setItemClick(new PortAdapter.OnItemClick() {
            @Override
            public void changeValue(int position, boolean add) {
                try {
                    PortBean bean = dates.get(position);
                    int value = bean.getPortValue();
                    if (add) {
                        value++;
                    } else {
                        value--;
                    }

                    // Values wrap within 0 to 99: decrementing 0 gives -1, which becomes 99, and
                    // incrementing 99 gives 100, which becomes 0.
                    if (value < 0) {
                        value = 99;
                    } else if (value > 99) {
                        value = 0;
                    }

                    bean.setPortValue(value);
                    // The subclass recomputes the description for the new value.
                    bean.setDesc(getDesc(value, bean.getNo()));
                    adapter.notifyItemChanged(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void readNewValue(int position, boolean value) {
                try {
                    // true reloads from the device; false saves the current values.
                    if (value) {
                        read();
                    } else {
                        StringBuilder builder = new StringBuilder("");
                        // The payload starts with the point count, followed by each point's number
                        // and value, every number passed to Protocol.decimalToAscii with width 2.
                        builder.append(Protocol.decimalToAscii(dates.size(), 2));
                        //输入点的值Map
                        Map<Integer, String> portValueMap = new LinkedHashMap<>();

                        for (PortBean bean : dates) {
                            String desc = bean.getDesc();
                            int no = bean.getNo();
                            int portValue = bean.getPortValue();

                            builder.append(Protocol.decimalToAscii(no, 2));
                            builder.append(Protocol.decimalToAscii(portValue, 2));
                            //该值是否需要检查重复
                            boolean init_value = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 25, 26, 27, 28, 29).contains(portValue);
                            // Only points whose description starts with X are checked, and they
                            // are recorded as X plus the point number; for example, points 1 and 4
                            // both at 5 give the entry for 5 the text X1,X4.
                            if (desc.startsWith("X") && init_value) {
                                if (portValueMap.containsKey(portValue)) {
                                    //如果已经存在，则追加
                                    StringBuilder sb = new StringBuilder(portValueMap.get(portValue))
                                            .append(",").append("X" + no);
                                    portValueMap.put(portValue, sb.toString());
                                } else {
                                    portValueMap.put(portValue, "X" + no);
                                }
                            }
                        }
                        // 遍历 portValueMap
                        List<String> repeatList = new ArrayList<>();
                        // An entry containing a comma names two or more points and so is a
                        // duplicate group; the LinkedHashMap keeps groups in the order their
                        // values first appeared.
                        for (Map.Entry<Integer, String> entry : portValueMap.entrySet()) {
                            String s = entry.getValue();
                            if (s.contains(",")) {
                                repeatList.add(s);
                            }
                        }
                        // The payload is built during the same pass but is written only when no
                        // duplicate group was found.
                        if (repeatList.isEmpty()) {
                            write(builder.toString());
                        } else {//有重复
                            StringBuilder sb = new StringBuilder("以下输入点有相同的值：");
                            // Groups are joined by newlines, and the last is appended separately;
                            // this is safe because the branch always has at least one group.
                            for (int i = 0; i < repeatList.size() - 1; i++) {
                                sb.append(repeatList.get(i));
                                sb.append("\n");
                            }
                            sb.append(repeatList.get(repeatList.size() - 1)).append("。请确保输入点的值不能重复！");

                            QMUIDialog.MessageDialogBuilder mBuilder = new QMUIDialog.MessageDialogBuilder(BasePortActivity.this)
                                    .setMessage(sb);

                            mBuilder
                                    .addAction("确定", (dialog, index) -> {
                                        dialog.dismiss();
                                    })
                                    .create().show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加并填充item
     *
     * @param list 要添加的list
     */
    public void addItem(List<PortBean> list) {
        // The first fill takes the list as it is. Later fills update the values of items matched
        // by number and drop numbers not already present; descriptions follow the new values.
        if (dates.isEmpty()) {
            dates.addAll(list);
        } else {
            for (PortBean bean : list) {
                for (int i = 0; i < dates.size(); i++) {
                    PortBean item = dates.get(i);
                    if (bean.getNo() == item.getNo()) {
                        item.setPortValue(bean.getPortValue());
                        item.setDesc(getDesc(bean.getPortValue(), item.getNo()));
                        break;
                    }
                }
            }
        }
        // Notifies the whole range because values may have changed at any position; the update
        // path never changes the size of dates.
        adapter.notifyItemRangeChanged(0, dates.size());
    }

    /**
     * @param portValue 输入或者输出的值
     * @param portNo    点
     * @return 点的描述
     */
    protected abstract String getDesc(int portValue, int portNo);

    /**
     * 读取输入、输出点的值
     */
    protected abstract void read();

    /**
     * 写值
     *
     * @param value 写入的数据值
     */
    protected abstract void write(String value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poartx_view);
        // Binding must come before initView, which uses topBarLayout and recyclerView.
        ButterKnife.bind(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads again on every resume, so the values refresh whenever the user returns to the
        // screen.
        read();
    }
}
