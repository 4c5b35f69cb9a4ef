/*
 * Shows a paged, pull-to-refresh list of elevator records and opens the binding details of a
 * tapped record. Refresh and load-more both call getData, which fetches through TMode and answers
 * through this activity's TPresenter callbacks. The shared request carries the page number: a
 * refresh resets it to 1 and each successful response advances it. Results accumulate in records,
 * which the adapter reads directly.
 */
package com.garrilin.step.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.garrilin.step.model.TMode;
import com.garrilin.step.model.bean.RecordItem;
import com.garrilin.step.model.bean.Records;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.TPresenter;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.view.adapter.ElevatorAdapter;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class ElevatorActivity extends BaseActivity implements TPresenter<ResultYd<Records>> {

  @BindView(R.id.top_bar)
  QMUITopBarLayout barLayout;

  @BindView(R.id.ele_recycler)
  RecyclerView eleRecycler;

  @BindView(R.id.empty_view)
  QMUIEmptyView emptyView;

  @BindView(R.id.refresh)
  SmartRefreshLayout refreshLayout;

  /**
   * Shared with the adapter by reference and changed in place before notifyDataSetChanged, so it
   * must never be replaced.
   */
  private List<RecordItem> records;

  private ElevatorAdapter adapter;

  /**
   * Created on the first getData and then reused, so pageNo survives between calls while pageSize
   * stays 20.
   */
  private Request request;

  private TMode tMode;

  @Override
  public void getSuccess(ResultYd<Records> data) {
    int pageNo = (int) request.get("pageNo");
    // Only a successful first-page response clears the list, so a failed refresh keeps the old
    // rows on screen.
    if (pageNo == 1 && data.getCode() == 0) records.clear();
    if (data.getCode() != 0) {
      String message = data.getMessage();
      // With nothing listed, the error goes into the empty view; otherwise a toast reports it and
      // the existing rows stay.
      if (records.isEmpty())
        emptyView.show("", message);
      else
        ToastUtils.showToast(this, message);
    } else {
      Records rds = data.getData();
      if (rds != null) {
        List<RecordItem> plus = rds.getRecords();
        records.addAll(plus);
      }
      adapter.notifyDataSetChanged();

      // Advances after every successful response, even an empty one: after page 1 loads, the next
      // load-more asks for page 2.
      pageNo++;
      request.put("pageNo", pageNo);
      if (records.isEmpty())
        emptyView.show("", "暂无数据");
      else
        emptyView.hide();
    }
  }

  @Override
  public void dismissDialog() {
    // The same callback follows both refresh and load-more, so only the animation that is running
    // is ended.
    if (refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
    if (refreshLayout.isLoading()) refreshLayout.finishLoadMore();
    emptyView.hide();
  }

  @Override
  public void getFailed(String failedMsg) {
    if (records.isEmpty())
      emptyView.show("加载失败：" + failedMsg, "");
    else
      ToastUtils.showToast(this, "加载失败:" + failedMsg);
  }

  @Override
  public void showDialog(String msg) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.elevator_view);
    ButterKnife.bind(this);
    emptyView.hide();
    initView();
  }

  private void getData(boolean isRefresh) {
    if (tMode == null) tMode = new TMode();
    if (request == null) {
      request = new Request();
      request.put("pageNo", 1);
      request.put("pageSize", 20);
    }
    // A refresh restarts paging at 1; a load-more keeps the page left by the last success.
    if (isRefresh) {
      request.put("pageNo", 1);
    }
    tMode.getElevators(request, this);
  }

  private void initView() {
    barLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
    barLayout.setTitle("电梯档案");
    LinearLayoutManager manager = new LinearLayoutManager(this);
    manager.setOrientation(RecyclerView.VERTICAL);
    eleRecycler.setLayoutManager(manager);
    //初始化分割线
    DividerItemDecoration decoration = new DividerItemDecoration(this,
        manager.getOrientation());
    eleRecycler.addItemDecoration(decoration);
    refreshLayout.setRefreshHeader(new ClassicsHeader(this));
    refreshLayout.setRefreshFooter(new ClassicsFooter(this));
    refreshLayout.setOnRefreshListener(refreshLayout -> getData(true));
    refreshLayout.setOnLoadMoreListener(refreshLayout -> getData(false));
    refreshLayout.setEnableLoadMore(true);
    // The 500 ms delay lets the lines below create records and the adapter before the first load
    // runs.
    refreshLayout.autoRefresh(500);
    records = new ArrayList<>();
    adapter = new ElevatorAdapter(records, this);
    eleRecycler.setAdapter(adapter);
    // The index is a position in records; its liftId is handed to ElevatorEidActivity, which reads
    // the same "liftId" extra.
    adapter.setItemClick(index -> {
      Intent intent = new Intent(this, ElevatorEidActivity.class);
      RecordItem item = records.get(index);
      String liftId = item.getLiftId();
      intent.putExtra("liftId", liftId);
      startActivity(intent);
    });
  }
}
