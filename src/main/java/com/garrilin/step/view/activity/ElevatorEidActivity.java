/*
 * Lists the boards bound to one elevator, chosen by the liftId extra the activity is started with.
 * initView builds a pull-to-refresh list with load-more off and starts an automatic refresh; each
 * refresh calls getData, which asks TMode for the records and receives them through this
 * activity's TPresenter callbacks. Each success replaces the whole list, and the nested adapter
 * labels each entry by turning its numeric type string into a name through the EidCollect table.
 * The empty view carries the loading, failure and no-data states.
 */
package com.garrilin.step.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.garrilin.step.model.TMode;
import com.garrilin.step.model.bean.LegalityEidStr;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.TPresenter;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class ElevatorEidActivity extends BaseActivity implements TPresenter<ResultYd<List<LegalityEidStr>>> {

  @BindView(R.id.top_bar)
  QMUITopBarLayout barLayout;

  @BindView(R.id.ele_recycler)
  RecyclerView eleRecycler;

  @BindView(R.id.empty_view)
  QMUIEmptyView emptyView;

  @BindView(R.id.refresh)
  SmartRefreshLayout refreshLayout;

  private EleEidAdapter adapter;

  /**
   * Shared with the adapter by reference; getSuccess clears and refills it in place.
   */
  private List<LegalityEidStr> datas;

  private TMode tMode;

  @Override
  public void getSuccess(ResultYd<List<LegalityEidStr>> data) {
    // Cleared before the result code is checked, so an error response also empties the list.
    datas.clear();
    if (data.getCode() != 0) {
      emptyView.show("加载失败", data.getMessage());
    } else {
      emptyView.hide();
    }
    List<LegalityEidStr> result = data.getData();
    // A null payload counts as empty; whenever the list ends up empty, the no-data state below is
    // what stays shown.
    if (result == null)
      result = new ArrayList<>();

    datas.addAll(result);
    adapter.notifyDataSetChanged();
    if (datas.isEmpty())
      emptyView.show("暂无数据", "");
    else
      emptyView.hide();
  }

  @Override
  public void dismissDialog() {
    // Runs after each request, ending the refresh animation and hiding the loading state that
    // showDialog put up.
    refreshLayout.finishRefresh();
    refreshLayout.finishLoadMore();
    emptyView.hide();
  }

  @Override
  public void getFailed(String failedMsg) {
    emptyView.show("加载失败", failedMsg);
  }

  @Override
  public void showDialog(String msg) {
    emptyView.show("加载中", "");
    // The spinner makes the empty view act as a loading indicator until dismissDialog hides it.
    emptyView.setLoadingShowing(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.elevator_eid_view);
    ButterKnife.bind(this);
    emptyView.hide();
    initView();
  }

  private void initView() {
    barLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
    barLayout.setTitle("绑定关系");
    LinearLayoutManager manager = new LinearLayoutManager(this);
    manager.setOrientation(RecyclerView.VERTICAL);
    eleRecycler.setLayoutManager(manager);
    //初始化分割线
    DividerItemDecoration decoration = new DividerItemDecoration(this,
        manager.getOrientation());
    eleRecycler.addItemDecoration(decoration);
    refreshLayout.setRefreshHeader(new ClassicsHeader(this));
    refreshLayout.setOnRefreshListener(refreshLayout -> {
      getData();
    });
    refreshLayout.setEnableLoadMore(false);
    // The 500 ms delay lets the lines below create datas and the adapter before getData first
    // runs.
    refreshLayout.autoRefresh(500);
    datas = new ArrayList<>();
    adapter = new EleEidAdapter(datas);
    eleRecycler.setAdapter(adapter);
  }

  private void getData() {
    if (tMode == null) tMode = new TMode();
    Intent intent = getIntent();
    // Each refresh builds a fresh request from the liftId extra set by the launching screen.
    String liftId = intent.getStringExtra("liftId");
    Request request = new Request();
    request.put("liftId", liftId);
    tMode.getElevatorEid(request, this);
  }

  /**
   * Declared as an inner class so it can inflate rows with the enclosing activity as context.
   */
  public class EleEidAdapter extends RecyclerView.Adapter<EleEidAdapter.EleEidHolder> {

    private List<LegalityEidStr> datas;

    @NonNull
    @Override
    public EleEidHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(ElevatorEidActivity.this).inflate(R.layout.ele_eid_item,
          parent, false);
      return new EleEidHolder(view);
    }

    public EleEidAdapter(List<LegalityEidStr> datas) {
      this.datas = datas;
    }

    @Override
    public void onBindViewHolder(@NonNull EleEidHolder holder, int position) {
      LegalityEidStr eidStr = datas.get(position);
      String typeStr = eidStr.getType();
      // A missing or non-numeric type string is caught and leaves type at 0, which getName maps to
      // the 其他 entry.
      int type = 0;
      try {
        type = Integer.parseInt(typeStr);
      } catch (Exception e) {
        e.printStackTrace();
      }
      String name = getName(type);
      holder.eidName.setText("类型：" + name);
      holder.eidSn.setText("eid编号:" + eidStr.getEid());
    }

    /**
     * Scans the enum in declaration order: "31" gives 外呼板, while a value with no entry, such as 7,
     * gives an empty label.
     */
    private String getName(int type) {
      for (EidCollect c : EidCollect.values()) {
        if (c.value == type)
          return c.name;
      }
      return "";
    }

    @Override
    public int getItemCount() {
      return datas.size();
    }

    public class EleEidHolder extends RecyclerView.ViewHolder {
      TextView eidName;
      TextView eidSn;

      public EleEidHolder(@NonNull View itemView) {
        super(itemView);
        eidName = itemView.findViewById(R.id.eid_name);
        eidSn = itemView.findViewById(R.id.eid_sn);
      }
    }
  }

  /**
   * Maps numeric board type codes to display labels; values must stay unique, since getName
   * returns the first match.
   */
  enum EidCollect {

    主板(8, "主板"),
    轿顶板(9, "轿顶板"),
    轿厢板(10, "轿厢板"),
    外呼板(31, "外呼板"),
    变频器(250, "变频器"),
    其他(0, "其他"),
    ;

    public int value;
    public String name;

    EidCollect(int value, String name) {
      this.value = value;
      this.name = name;
    }
  }
}
