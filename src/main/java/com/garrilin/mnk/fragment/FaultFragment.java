/*
 * Shows the faults carried by OnFaultEvent in a list, with a reset button that is only visible
 * while there are faults. The fragment registers with the default EventBus in onCreate and
 * unregisters in onDestroy, binds its views in onCreateView, and builds the adapter in
 * onViewCreated. Events that arrive before the adapter exists are only logged and then dropped.
 * The reset button sends a command through the hosting LocalDebugActivity and stays disabled until
 * that command reports success or error.
 */
package com.garrilin.mnk.fragment;

import callback.CommandCallback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.garrilin.mnk.adapter.FaultListAdapter;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.model.FaultDesc;
import com.garrilin.mnk.model.event.OnFaultEvent;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaultFragment extends Fragment {
  private FaultListAdapter faultAdapter;
  /**
   * Single list instance that is refilled in place by onFaultEvent and handed to the adapter, so
   * its contents decide whether the list or the empty view is shown.
   */
  private final List<FaultDesc> faults = new ArrayList<>();
  private RecyclerView faultList;
  private Button resetButton;
  private ImageView emptyView;

  public FaultFragment() {
    // Required empty public constructor
  }

  public static FaultFragment newInstance() {
    return new FaultFragment();
  }

  /**
   * The reset button is shown and hidden together with the list, so there is nothing to reset
   * while no faults are listed.
   */
  private void showFaultList() {
    faultList.setVisibility(View.VISIBLE);
    resetButton.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);
  }

  private void showEmptyView() {
    faultList.setVisibility(View.GONE);
    resetButton.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);
  }

  /**
   * getActivity() is cast straight to LocalDebugActivity, so hosting this fragment in any other
   * activity fails with a ClassCastException. A detached fragment returns before the button
   * changes state.
   */
  private void resetFaults() {
    LocalDebugActivity activity = (LocalDebugActivity) getActivity();
    if (activity == null) {
      return;
    }
    setResetInProgress();
    // Both callbacks restore the idle state, so the button is re-enabled whether the command
    // succeeds or fails; the error message is not used.
    activity.sendCommand(new CommandCallback() {
      @Override
      public void onSuccess() {
        setResetIdle();
      }

      @Override
      public void onError(String message) {
        setResetIdle();
      }
    });
  }

  /**
   * Button updates are posted through ThreadUtils.runOnMainThread, so the same code works from the
   * click handler and from the command callbacks.
   */
  private void setResetInProgress() {
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        resetButton.setEnabled(false);
        resetButton.setText(R.string.fault_reset_ing);
      }
    });
  }

  private void setResetIdle() {
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        resetButton.setEnabled(true);
        resetButton.setText(R.string.fault_reset);
      }
    });
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration here pairs with unregister in onDestroy; registering twice without
    // unregistering would make EventBus throw.
    EventBus.getDefault().register(this);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_fault, container, false);
    faultList = view.findViewById(R.id.fault_list);
    resetButton = view.findViewById(R.id.fault_reset);
    emptyView = view.findViewById(R.id.fault_empty);
    return view;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Delivered on the main thread. The list is cleared before copying, so each event replaces the
   * previous faults rather than appending to them. A null event.faults counts as empty: an event
   * with three faults shows the list, and an event with null shows the empty view.
   */
  @SuppressLint("NotifyDataSetChanged")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFaultEvent(OnFaultEvent event) {
    // Logs only whether the event carried any faults, not the faults themselves.
    LogUtils.d("got on fault event: " + ObjectUtils.isNotEmpty(event.faults));
    if (faultAdapter == null) {
      return;
    }
    faults.clear();
    List<FaultDesc> eventFaults = event.faults;
    if (eventFaults != null) {
      faults.addAll(eventFaults);
    }
    faultAdapter.setList(faults);
    if (faults.isEmpty()) {
      showEmptyView();
    } else {
      showFaultList();
    }
  }

  /**
   * The layout manager is set before the adapter is attached. faults can only be non-empty here
   * when the view is rebuilt after earlier events, because events that arrive before the adapter
   * exists are dropped.
   */
  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        resetFaults();
      }
    });
    faultList.setLayoutManager(new LinearLayoutManager(getContext()));
    faultAdapter = new FaultListAdapter(null);
    faultAdapter.setNewData(faults);
    faultList.setAdapter(faultAdapter);
    if (faults.isEmpty()) {
      showEmptyView();
    } else {
      showFaultList();
    }
  }
}
