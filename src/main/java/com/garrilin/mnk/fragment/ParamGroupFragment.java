/*
 * Lists the parameter groups taken from AppContext's parameter table; tapping a group opens
 * DebugDetailActivity with the group's ID and name. A group with a non-zero password address first
 * shows a KeypadDialog. The entered value is sent as a command frame to that address, and the
 * detail screen opens only when the PasswordCallback reports the password as accepted; a wrong
 * password shows a toast. If anything fails while the list is being set up, the exception is
 * logged and the list has no adapter.
 */
package com.garrilin.mnk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.garrilin.mnk.adapter.ParamGroupListAdapter;
import com.garrilin.mnk.controller.DebugDetailActivity;
import com.garrilin.mnk.model.parameter.Group;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import dialog.KeypadDialog;

import protocol.Frame;
import protocol.PasswordCallback;

public class ParamGroupFragment extends Fragment {

  public ParamGroupFragment() {
    // Required empty public constructor
  }

  public static ParamGroupFragment newInstance() {
    return new ParamGroupFragment();
  }

  /**
   * Returns without a dialog when the fragment is detached. The dialog is built lazily by
   * DialogManager through the factory. On confirm, the typed value and the group's password
   * address become a Frame whose bytes are sent with the caller's callback.
   */
  private void promptPasswordAndOpen(final int address, final PasswordCallback callback) {
    if (getContext() == null) {
      return;
    }
    DialogManager.showDialog(new DialogManager.DialogFactory() {
      @Override
      public Dialog create(Context context) {
        KeypadDialog keypad = new KeypadDialog(context);
        keypad.setOnConfirmListener(new KeypadDialog.OnConfirmListener() {
          @Override
          public void onConfirm(int value) {
            try {
              Frame frame = Frame.ofCommand(address, value);
              AppContext.getDatabase()
                .send(frame.toBytes(), callback);
            } catch (Exception exception) {
              LogModel.printLog("YT**ParamGroupFragment", exception);
            }
          }
        });
        return keypad;
      }
    });
  }

  /**
   * Only calls the superclass; this fragment sets up no state before its view exists.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private RecyclerView groupList;
  private ParamGroupListAdapter groupAdapter;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_param_group, container, false);
    groupList = view.findViewById(R.id.param_group_list);
    return view;
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Reading the parameter table (parameterTable, getParameter, getGroups) can throw, for example
    // a NullPointerException when something in that chain is null. The catch logs it and leaves
    // groupList without an adapter instead of crashing the screen.
    try {
      groupList.setLayoutManager(new LinearLayoutManager(getContext()));
      groupAdapter =
        new ParamGroupListAdapter(
          AppContext.getInstance().parameterTable.getParameter().getGroups());
      groupAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
          // The group is looked up from the adapter's current data by the tapped position, not
          // from a copy kept by the fragment.
          final Group group = groupAdapter.getData().get(position);
          int pwdAddress = (int) group.getPwdAddr();
          // A password address of 0 means the group is open: it goes straight to the detail
          // screen. Any non-zero address goes through the keypad first.
          if (pwdAddress == 0) {
            DebugDetailActivity.start(getContext(), group.getID(), group.getName());
          } else {
            promptPasswordAndOpen(pwdAddress, new PasswordCallback() {
              @Override public void onWrongPassword() {
                Toast.makeText(getContext(), R.string.group_password_error,
                               Toast.LENGTH_SHORT).show();
              }

              @Override public void onPasswordAccepted() {
                DebugDetailActivity.start(getContext(), group.getID(), group.getName());
              }
            });
          }
        }
      });
      groupList.setAdapter(groupAdapter);
    } catch (Exception exception) {
      LogModel.printLog("YT**ParamGroupFragment", exception);
    }
  }
}
