/*
 * Lists the parameters allowed for a tag and the stored access level, and opens a detail dialog
 * for the tapped one. Each onResume reads an input channel table through getBtService() on a
 * background thread and refills portXMap with port-to-value pairs. The dialog receives that map
 * together with the parameter's numeric position. parameterBeans and the adapter are built from
 * the same list object, which filterParameter refills in place before notifying the adapter.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.ParameterBean;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParametersActivity extends BaseActivity {
    @BindView(R.id.parameters)
    RecyclerView parameterRec;
    @BindView(R.id.top_bar)
    QMUITopBarLayout barLayout;
    private ParamAdapter adapter;
    private List<ParameterBean> parameterBeans;
    /**
     * Insertion-ordered map from port number to value; it is cleared and refilled by each reply in
     * readInputCh, on a background thread.
     */
    private Map<Integer, Integer> portXMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameters_view);
        ButterKnife.bind(this);
        barLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        String tag = getIntent().getStringExtra("tag");
        String title = getIntent().getStringExtra("title");
        barLayout.setTitle(title);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        parameterRec.setLayoutManager(manager);
        parameterRec.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));
        ArrayList<ParameterBean> beans = new ArrayList<>();
        parameterBeans = beans;
        adapter = new ParamAdapter(beans, this);
        parameterRec.setAdapter(adapter);
        adapter.setItemClick(position -> {
            // While the service reports no connection, a tap only shows a toast.
            if (!getBtService().isConnected()) {
                ToastUtils.showToast(this, getString(R.string.unConnect));
                return;
            }
            try {
                String parameterNo = parameterBeans.get(position).getParameterNo();
                // Same mapping as the fragment: "F12" gives 12, "M2" gives 2 + 350 = 352, and any
                // other prefix gives 0. A non-numeric tail throws and is only logged, so no dialog
                // opens.
                int i = 0;
                if (parameterNo.startsWith("F")) {
                    i = Integer.parseInt(parameterNo.substring(1));
                } else if (parameterNo.startsWith("M")) {
                    i = Integer.parseInt(parameterNo.substring(1)) + 350;
                }
                new ParameterDetailDialog(this, portXMap, i).create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        filterParameter(tag);
    }

    private void filterParameter(String tag) {
        parameterBeans.clear();
        int level = 3;
        try {
            // Defaults to 3, as on the other screens; a failed read or cast also leaves 3.
            level = (int) SPTool.get(this, "Authlevel", 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getSort chooses which parameters to list from the level and the tag passed in the
        // intent.
        List<ParameterBean> sort = new ParamSort().getSort(level, tag);
        parameterBeans.addAll(sort);
        adapter.notifyDataSetChanged();
    }

    private void readInputCh() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (this) {
                    // The request is built by packageFrame from "AH" and sent as ISO-8859-1 bytes
                    // through writeSync, with 500 as its second argument.
                    String data = Protocol.packageFrame("AH");
                    getBtService().writeSync(data.getBytes(StandardCharsets.ISO_8859_1), 500, new BtUtil() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(byte[] result) {
                            // The map is cleared before parsing, so a malformed reply leaves it
                            // holding only the pairs parsed before the error.
                            portXMap.clear();
                            try {
                                // Drops five leading and three trailing bytes, then reads groups
                                // of four ASCII hex digits from offset 2: two for the port and two
                                // for the value. A 10-byte payload gives groups at 2 and 6, and
                                // "0A1F" yields port 10 with value 31. A reply under 8 bytes
                                // throws at once.
                                byte[] bytes = new byte[result.length - 8];
                                System.arraycopy(result, 5, bytes, 0, bytes.length);
                                for (int i = 2; i < bytes.length; i += 4) {
                                    byte[] bytes1 = new byte[2];
                                    byte[] bytes2 = new byte[2];
                                    System.arraycopy(bytes, i, bytes1, 0, 2);
                                    System.arraycopy(bytes, i + 2, bytes2, 0, 2);
                                    int port = Integer.parseInt(new String(bytes1), 16);
                                    int value = Integer.parseInt(new String(bytes2), 16);
                                    portXMap.put(port, value);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the map each time the screen returns to the foreground.
        readInputCh();
    }

}
