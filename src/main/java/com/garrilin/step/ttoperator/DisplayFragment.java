/*
 * Reads and writes the display text of one floor through the host TTOperateActivity's Bluetooth
 * protocol. setDisplayNo picks the floor from a label and triggers the first read 30 ms later. The
 * read and write buttons call readDisplay and writeDisplay, and each runs on a new thread that
 * logs in and then sends an 'AW' or 'FW' request. The BasePresenter shows and hides a dialog
 * around each request, and every write is followed by a read that refreshes the edit box.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

public class DisplayFragment extends Fragment  {
    private Unbinder unbinder;
    private TTOperateActivity activity;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;
    @BindView(R.id.tv_display)
    TextView tvDisplay;
    @BindView(R.id.edit_display)
    EditText editDisplay;
    @BindView(R.id.btn_write)
    TextView tvWrite;
    private BasePresenter listener;

    /**
     * Authlevel defaults to 3 when it is unset, and level 3 hides the write button.
     */
    private void initPermission(){
        int type = (int) SPTool.get(activity,"Authlevel",3);
        tvWrite.setVisibility(type == 3?View.GONE:View.VISIBLE);
    }

    /**
     * The activity is stored through this factory, or taken from the host in onCreateView when the
     * fragment is recreated. Read and write dereference it without a null check.
     */
    public static DisplayFragment newInstance(TTOperateActivity activity){
        DisplayFragment fragment = new DisplayFragment();
        fragment.activity = activity;
        return fragment;
    }
    /**
     * One-based floor taken from setDisplayNo, -1 until then; requests send floor-1, so floor 3
     * goes out as device floor 2.
     */
    int floor = -1;



    private void readDisplay(){
         new Thread(){
            @Override
            public void run() {
                super.run();
                String s = Protocol.decimalToAscii(floor-1, 2);
                // Login runs on this worker thread before the request is sent.
                activity.login(true);
                activity.getBtService().ttProtocol.write("AW"+s, new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(()->{
                            listener.dismissDialog();
                        });
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onStart() {
                        activity.runOnUiThread(()->{
                            listener.showDialog("");
                        });

                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        // Bytes 5-6 of the reply are the hex floor and bytes 7-9 the display,
                        // trimmed before it is shown. A short or non-hex reply reaches the catch
                        // and leaves the edit box unchanged.
                        try {

                            byte[] temp = new byte[2];

                            System.arraycopy(bytes,5,temp,0,temp.length);
                            String s = new String(temp);
                            int num = Integer.parseInt(s,16);
                            temp = new byte[3];
                            System.arraycopy(bytes,7,temp,0,temp.length);
                            String display = new String(temp).trim();
                            activity.runOnUiThread(()->{
                                editDisplay.setText(display);
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    private void writeDisplay(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                String display = editDisplay.getText().toString().trim();
                String s = Protocol.decimalToAscii(floor-1,2);
                // The trimmed text is formatted by addSymbol into the three-character display
                // field.
                display = Protocol.addSymbol(display," ",3);
                String finalDisplay = display;
                activity.login(true);
                activity.getBtService().ttProtocol.write("FW" + s + finalDisplay, new TTProtocol.CallBack() {
                    @Override
                    public void onComplete() {
                        activity.runOnUiThread(()->{
                            listener.dismissDialog();
                        });

                    }

                    @Override
                    public void onError() {

                        activity.runOnUiThread(()->{
                            ToastUtil.showToast(getString(R.string.action_failure));

                        });
                    }

                    @Override
                    public void onStart() {
                        activity.runOnUiThread(()->{
                           listener.showDialog("");
                        });
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {

                            activity.runOnUiThread(()->{
                                // A byte 5 equal to 'F' (0x46) means success; on failure the
                                // fragment logs in again from the UI thread.
                                if(bytes.length > 5 && bytes[5] == 0x46){
                                    ToastUtil.showToast(getString(R.string.action_success));
                                }else{
                                    ToastUtil.showToast(getString(R.string.action_failure));
                                    activity.login(true);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                });
                // The read is queued as soon as write returns and reloads the edit box from the
                // device.
                activity.runOnUiThread(()->{
                    readDisplay();
                });
            }
        }.start();



    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_floor,container,false);
        unbinder = ButterKnife.bind(this, view);
        // When the system recreates the fragment without newInstance, the activity and presenter
        // are taken from its hosts.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        if (listener == null && getParentFragment() instanceof BasePresenter) listener = (BasePresenter) getParentFragment();
        initPermission();
        return view;
    }





    /**
     * Keeps the first non-null presenter and ignores later ones. The body runs 30 ms later on the
     * Looper of the calling thread, through a Handler created with no argument.
     */
    public void setDisplayNo(String no,BasePresenter listener){
        if(this.listener == null)
            this.listener = listener;
        new Handler().postDelayed(() -> {
            initPermission();
            try {
                // The first character is dropped, so 'X12' gives floor 12. A parse failure keeps
                // the previous floor, which is -1 on a first call and leads to the empty view.
                floor = Integer.parseInt(no.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }


            if(floor <=0){
                emptyView.show("","无此楼层");
                return;
            }
            emptyView.hide();
            tvDisplay.setText(no);
            readDisplay();

        },30);
    }

    @OnClick({R.id.btn_read, R.id.btn_write})
    public void onViewClick(View view) {
        switch (view.getId()){
            case R.id.btn_read:
                readDisplay();
                break;
            case R.id.btn_write:
                writeDisplay();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings made in onCreateView.
        unbinder.unbind();
    }


}
