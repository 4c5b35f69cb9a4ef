/*
 * Runs a Bluetooth exchange with a connected board to bind parts (flow 1), unbind them (flow 2) or
 * gather serial data (flow 3), then hands the outcome to TMode for saving. Each step runs on its
 * own worker thread and starts the next one from its reply: certification sends PH, defaultDecry
 * answers QH with a PK frame and keeps the returned publicKey, and sendPk routes the reply to a PA
 * verification round, straight to saving, or to paged PQ queries. The PQ replies build up in deque
 * and are then decoded by decryptAllEid. Shared state is publicKey, deque, the single tipDialog
 * and the part value stored through SPTool under bindValue. EventBus connection events update the
 * top bar, and on connect setCommon reads the board number and stores it as liftId.
 */
package com.garrilin.step.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.model.TMode;
import com.garrilin.step.model.bean.EncryptionBody;
import com.garrilin.step.model.bean.LegalitySaveBean;
import com.garrilin.step.model.bean.LegalityStatus;
import com.garrilin.step.presenter.TPresenter;
import com.garrilin.step.tool.BtUtil;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.tool.bind.IoTServerGenerate;
import com.garrilin.step.tool.bind.ProtoUtil;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.dialog.ChoicePartsDialog;
import com.garrilin.step.view.dialog.WorkStatueDialog;
import com.garrilin.step.view.log.LogActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 认证界面
 */
public class CertificationActivity extends BaseActivity implements TPresenter<Map<String, Object>> {
    @BindView(R.id.topBar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.tv_log)
    TextView tvLog;
    private final String TAG = getClass().getName();
    /**
     * Key passed to SPTool for the part value picked for the current flow; certification reads it
     * back before its worker starts.
     */
    private final String bindValue = "bindValue";
    /**
     * The one loading dialog, or null when none is showing; dismissTipDialog nulls it so the next
     * showTipDialog can build a new one.
     */
    QMUITipDialog tipDialog;
    /**
     * Created lazily by saveEids on first use.
     */
    private TMode tMode;
    /**
     * 电梯的公钥
     */
    private String publicKey = "";
    /**
     * Hex strings of the PQ reply bodies in arrival order; query(0, …) resets it, later pages
     * append, and decryptAllEid drains it.
     */
    Deque<String> deque;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certification_view);
        ButterKnife.bind(this);
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        topBarLayout.setTitle(R.string.parts_bind);
        // Remains "unconnected" until a ConnectStatue event arrives through bluetoothInfo.
        topBarLayout.setSubTitle(R.string.unConnect);
        tvLog.setVisibility(View.GONE);
        // Registration is needed for bluetoothInfo to receive events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    //*************************** 扫描连接 **********************************/
    @OnClick({R.id.close, R.id.search, R.id.tv_log})
    public void onViewClick(View view) {
        int i = view.getId();
        if (i == R.id.close) {
            getBtService().disconnect();
        } else if (i == R.id.search) {
            startActivity(new Intent(CertificationActivity.this, ScanDeviceActivity.class));
        } else if (i == R.id.tv_log) {
            startActivity(new Intent(CertificationActivity.this, LogActivity.class));
        }
    }

    //************************* 主功能 *********************************/
    @OnClick({R.id.btn_authority, R.id.btn_sn, R.id.device_statue, R.id.unBind})
    public void onViewSignClick(View view) {
        // Every main action needs a live connection; otherwise only a toast is shown and nothing
        // is stored or sent.
        if (!getBtService().isConnected()) {
            ToastUtils.showToast(this, getString(R.string.unConnect));
            return;
        }
        int i = view.getId();
        if (i == R.id.btn_authority) {
            //认证
            ChoicePartsDialog choicePartsDialog = new ChoicePartsDialog(this, "选择需要认证的部件");
            // The picked value is stored before certification(1) starts, because certification
            // reads it back from SPTool instead of taking it as an argument.
            choicePartsDialog.setListener(statue -> {
                showTipDialog(R.string.authority_protext);
                SPTool.put(this, bindValue, statue);
                certification(1);

            });
            choicePartsDialog.create().show();

        } else if (i == R.id.btn_sn) {
            showTipDialog(R.string.gather_protext);
            // Flow 3 uses the fixed value 0x80 rather than a user choice.
            SPTool.put(this, bindValue, 0x80);
            certification(3);

        } else if (i == R.id.device_statue) {
            queryPartStatue();

        } else if (i == R.id.unBind) {
            showTipDialog(R.string.un_authority_protext);
            // Unbinding stores 0 as the part value.
            SPTool.put(this, bindValue, 0);
            certification(2);

        }
    }

    /**
     * 查询部件状态
     */
    public void queryPartStatue() {
        WorkStatueDialog workStatueDialog = new WorkStatueDialog(CertificationActivity.this);
        workStatueDialog.create().show();
    }

    /**
     * CA认证总入口:读写
     */
    private void certification(final int statue) {
        // Read on the calling thread before the worker starts, so it sees the value that was just
        // put.
        final int value = (int) SPTool.get(CertificationActivity.this, bindValue, 0);
        new Thread() {
            @Override
            public void run() {
                super.run();
                //查询状态和绑定通用，所以写一个入口，使用不同的value标记即可
                IoTServerGenerate serverGenerate = new IoTServerGenerate("PH", 0x00, 0x00);
                byte[] bytes = serverGenerate.build();
                // Blocking write with a 5000 ms timeout; the result arrives through the BtUtil
                // callbacks below.
                getBtService().writeSync(bytes, 5000L, new BtUtil() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(final byte[] datas) {
                        LogActivity.addLog(ByteUtil.bytesToHexString(datas), "QH");
                        final byte[] vendor = ProtoUtil.getBodyBind(datas, 4);
                        runOnUiThread(() -> {
                            String order = ProtoUtil.getOrder(datas);
                            // Only QH moves the flow on; every other reply code is reported as the
                            // board being busy and ends the flow.
                            if ("QH".equals(order)) {
                                defaultDecry(vendor, statue, value);
                            } else {
                                //其他应答为电梯繁忙
                                dismissTipDialog();
                                showErrorMessage("电梯正忙，不能操作");
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        // Failures and timeouts end the flow with the spinner closed and a generic
                        // failure message.
                        runOnUiThread(() -> {
                            dismissTipDialog();
                            showErrorMessage(getString(R.string.auth_fails));
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * 读取所有蓝牙eid 并解析
     */
    private void decryptAllEid(final Deque<String> deque, final int statue) {
        // Runs off the UI thread because it decrypts every collected page; it ends by passing the
        // list to saveEids on the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                IoTServerGenerate iot = new IoTServerGenerate();
                List<LegalityStatus> list = new ArrayList<>();
                String eids;
                // Drains the deque, so after this the queue is empty until the next query fills
                // it.
                while ((eids = deque.poll()) != null) {
                    try {
                        // Each page goes back from hex to bytes and is verified with publicKey; a
                        // null result adds nothing, and an exception skips only that page.
                        byte[] decryVerify = iot.decryVerify(ByteUtil.hexStringToByte(eids), publicKey);
                        if (decryVerify != null) {
                            // Each record is 19 bytes: byte 0 is the part, byte 1 the status,
                            // bytes 2–18 a 17-byte id. Integer division drops a trailing partial
                            // record; for example, 40 bytes give 2 records and 2 unused bytes.
                            int length = decryVerify.length / 19;
                            for (int i = 0; i < length; i++) {
                                byte[] eid = new byte[17];
                                int status = decryVerify[19 * i + 1] & 0xFF;
                                // Status 0 maps to type 0, and any nonzero status maps to type 1.
                                int type = status == 0 ? 0 : 1;
                                int part = decryVerify[19 * i] & 0xFF;
                                // i counts within the current page, so a part-8 record at index 0
                                // of each page is still kept, and only later part-8 records on
                                // that page are skipped.
                                if (part == 0X08 && i > 0) {
                                    //部件8只取第一条
                                    continue;
                                }
                                System.arraycopy(decryVerify, 19 * i + 2, eid, 0, 17);
                                list.add(new LegalityStatus(ByteUtil.bytesToHexString(eid), String.valueOf(part), type));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called even when the list is empty, for example when every page failed to
                // decrypt.
                runOnUiThread(() -> saveEids(statue, list));
            }
        }.start();
    }

    /**
     * Second PA round, reached when a flow-1 or flow-2 PK reply is QC; on status 200 the PA frame
     * goes back through sendPk, whose reply then normally reaches the QA branch.
     */
    private void decryptVerify(final byte[] bytes, final int statue) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                IoTServerGenerate serverGenerate = new IoTServerGenerate("PA", 0x00, 0x00);
                EncryptionBody body = serverGenerate.decryVerify(bytes, publicKey, statue);
                if (body.getStatus() == 200) {
                    final byte[] tmpBytes = serverGenerate.build();
                    sendPk(tmpBytes, statue);
                } else {
                    // Both helpers post to the UI thread themselves, so they can be called from
                    // this worker.
                    dismissTipDialog();
                    showErrorMessage(body.getMessage());
                }
            }
        }.start();
    }

    /**
     * 公钥加密
     *
     * @param bytes  主板回复的数据体
     * @param statue 业务操作值
     */
    private void defaultDecry(final byte[] bytes, final int statue, final int value) {
        // Builds the PK frame from the QH body, the flow number and the stored part value; on
        // status 200 the response string becomes publicKey for the later steps.
        new Thread() {
            @Override
            public void run() {
                super.run();
                IoTServerGenerate serverGenerate = new IoTServerGenerate("PK", 0x00, 0x00);
                EncryptionBody body = serverGenerate.defaultDecry(bytes, statue, value);
                if (body.getStatus() == 200) {
                    publicKey = body.getResponse();
                    final byte[] tmpBytes = serverGenerate.build();
                    runOnUiThread(() -> sendPk(tmpBytes, statue));
                } else {
                    dismissTipDialog();
                    // The numeric status is joined straight onto the message text in the error
                    // shown.
                    showErrorMessage(body.getStatus() + body.getMessage());
                }
            }
        }.start();

    }


    /**
     * 发送公钥->读取CA的回复
     *
     * @param bytes  公钥数据
     * @param statue 业务的类型
     */
    private void sendPk(final byte[] bytes, final int statue) {

        // Shared by the PK and PA steps; statue decides where the reply leads.
        new Thread() {
            @Override
            public void run() {
                super.run();


                getBtService().writeSync(bytes, 5000L, new BtUtil() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(final byte[] datas) {
                        runOnUiThread(() -> {
                            LogActivity.addLog(ByteUtil.bytesToHexString(datas), "PK返回");
                            final byte[] vendor = ProtoUtil.getBodyBind(datas, 4);
                            String order = ProtoUtil.getOrder(datas);
                            // QC asks for the PA verification round, except in flow 3.
                            if ("QC".equals(order) && statue != 3) {
                                //3没有对比回复
                                decryptVerify(vendor, statue);
                            } else if (Arrays.asList("QA").contains(order)
                                    || statue == 3) {
                                runOnUiThread(
                                        () -> {
                                            // Unbinding saves a null list, so TMode is called with
                                            // only the lift id and type 2.
                                            if (statue == 2) {
                                                //判断2的时候直接call接口表示解除绑定
                                                runOnUiThread(() -> saveEids(statue, null));
                                            } else if (statue == 3
                                                    || statue == 1) {
                                                //查询
                                                query(0, statue);
                                            }
                                        });

                            } else if ("QR".equals(order)) {
                                // QR means the board is busy; the flow ends here.
                                showErrorMessage(getString(R.string.elevator_busy));
                                dismissTipDialog();
                            } else {
                                showErrorMessage(getString(R.string.no_answer));
                                dismissTipDialog();
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        runOnUiThread(() -> {
                            dismissTipDialog();
                            showErrorMessage(getString(R.string.auth_fails));
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * 获取已授权的所有的列表
     *
     * @param times 几次
     */
    private void query(final int times, final int statue) {
        // Only the first request resets the deque. The body byte is 0 for the first PQ and 1 for
        // every follow-up, so the sequence goes PQ(0), PQ(1), PQ(1), … until a QA reply arrives.
        if (times == 0) {
            if (deque == null) {
                deque = new LinkedList<>();
            } else {
                deque.clear();
            }
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                IoTServerGenerate serverGenerate = new IoTServerGenerate("PQ", 0x00, 0x00);
                serverGenerate.addBody((byte) (times & 0xFF));
                byte[] bytes = serverGenerate.build();
                getBtService().writeSync(bytes, 5000L, new BtUtil() {

                    @Override
                    public void onStart() {


                    }

                    @Override
                    public void onSuccess(final byte[] datas) {
                        LogActivity.addLog(ByteUtil.bytesToHexString(datas), "APP PQ接收的数据");
                        final String order = ProtoUtil.getOrder(datas);
                        // A busy reply aborts the paging; pages already queued stay in the deque
                        // until the next query(0, …) clears it.
                        if ("QR".equals(order)) {
                            runOnUiThread(() -> {
                                dismissTipDialog();
                                showErrorMessage(getString(R.string.elevator_busy));
                            });
                            return;
                        }
                        try {
                            // Any reply other than QA, even an unexpected code, is treated as a
                            // data page and asks for the next one.
                            if (!"QA".equals(order)) {
                                final byte[] bodyBind = ProtoUtil.getBodyBind(datas, 4);
                                deque.offer(ByteUtil.bytesToHexString(bodyBind));
                            }
                            runOnUiThread(() -> {
                                if (!"QA".equals(order)) {
                                    query(1, statue);
                                } else {
                                    // QA marks the end of the list, and the collected pages are
                                    // decoded.
                                    decryptAllEid(deque, statue);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> {
                                dismissTipDialog();
                                showErrorMessage(getString(R.string.data_exception));
                            });

                        }
                    }

                    @Override
                    public void onError(String errMsg) {
                        runOnUiThread(() -> {
                            dismissTipDialog();
                            showErrorMessage(getString(R.string.auth_fails));
                        });


                    }
                });
            }
        }.start();
    }

    /**
     * 读电梯编号
     */
    private synchronized String readBordNo() {
        // Returns an empty string when the board gives no reply, and "00000000" when the exchange
        // or the parsing throws.
        String result = "";
        try {
            String data = Protocol.packageFrame("AU");
            LogActivity.addLog(data, "电梯编号读");
            // ISO-8859-1 maps each char of the frame to one byte and back, so the reply can be cut
            // by character positions; the timeout is 500 ms.
            byte[] readData = getBtService().writeSync(data.getBytes(StandardCharsets.ISO_8859_1), 500L);
            LogActivity.addLog(ByteUtil.bytesToHexString(readData), "电梯编号接收byte");
            if (readData != null) {
                String readStr = new String(readData, StandardCharsets.ISO_8859_1);
                LogActivity.addLog(readStr, "电梯编号接收Str");
                // Takes characters 5 to 12 (eight characters) and trims them; a reply shorter than
                // 13 characters throws and falls back to "00000000".
                result = readStr.substring(5, 13).trim();
            }
        } catch (Exception e) {
            result = "00000000";
            e.printStackTrace();
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bluetoothInfo(ConnectStatue obj) {
        // Codes 2 and 3 mean connecting and connected, while 4 and 0 both show disconnected; any
        // other code leaves the subtitle as it is.
        switch (obj.getIsConnect()) {
            case 2:
                topBarLayout.setSubTitle(R.string.connecting);
                break;
            case 3:
                topBarLayout.setSubTitle(getString(R.string.connected, getBtService().getBtName()));
                // Every new connection runs the setup and re-reads the board number.
                setCommon();
                break;
            case 4:
                topBarLayout.setSubTitle(R.string.disconnect);
                break;
            case 0:
                topBarLayout.setSubTitle(R.string.disconnect);
                break;
            default:
                break;
        }

    }

    /**
     * 设置波特率
     */
    private synchronized void setCommon() {

        // The method lock is held only while the thread is being started, not for the writes that
        // follow.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    BaseBtService btService = getBtService();
                    if (btService instanceof BtClassicService) {
                        // Only the classic Bluetooth service gets this AT line before the
                        // exchange.
                        btService.writeSync("\r\nAT+CONNECT=96,2,0\r\n".getBytes());
                    }
                    LogActivity.addLog(btService.ttProtocol.sendInitial("I", true, -1, 300L), "退出tt");

                    // Stored under "liftId" and shown in the title; saveEids later reads the lift
                    // id through SPTool.getLiftId().
                    String liftId = readBordNo();
                    SPTool.put(CertificationActivity.this, "liftId", liftId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topBarLayout.setTitle(getString(R.string.parts_bind) + ":" + liftId);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 显示错误信息
     */
    private void showErrorMessage(String message) {
        // Posted to the UI thread so workers and callbacks can call it directly.
        runOnUiThread(() -> new QMUIDialog.MessageDialogBuilder(CertificationActivity.this)

                .setMessage(message)
                .addAction(R.string.queding, (dialog, index) -> dialog.dismiss())
                .create().show());

    }

    private void showTipDialog(int messageId) {
        // A request made while a dialog is already open is ignored, so the first dialog's text
        // stays in place.
        if (tipDialog == null) {
            tipDialog = new QMUITipDialog.Builder(CertificationActivity.this)
                    .setTipWord(getString(messageId))
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .create();
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.show();
        }
    }

    @Override
    public void showDialog(String message) {

    }

    @Override
    public void dismissDialog() {
        // Presenter callbacks from TMode close the same tip dialog as the Bluetooth steps.
        dismissTipDialog();
    }

    private void dismissTipDialog() {
        // Posted so worker threads can call it; nulling the field lets the next showTipDialog
        // create a fresh dialog.
        runOnUiThread(() -> {
            if (tipDialog != null) {
                tipDialog.dismiss();
                tipDialog = null;
            }

        });
    }


    @Override
    public void getSuccess(Map<String, Object> map) {
        // If a cast below throws, message stays null and the fallback "完成" is shown instead.
        String message = null;
        try {
            Number status = (Number) map.get("code");
            message = (String) map.get("message");
        } catch (Exception e) {
            e.printStackTrace();
        }

        showErrorMessage(TextUtils.isEmpty(message) ? "完成" : message);
    }

    @Override
    public void getFailed(String message) {
        showErrorMessage(message);
    }

    /**
     * type is the flow number (1, 2 or 3), and list is null for an unbind. TMode reports back
     * through getSuccess or getFailed because this activity is passed as the presenter.
     */
    private void saveEids(int type, List<LegalityStatus> list) {
        if (tMode == null) {
            tMode = new TMode();
        }
        LegalitySaveBean<LegalityStatus> bean = new LegalitySaveBean<>();
        bean.setLiftId(SPTool.getLiftId());
        bean.setEids(list);
        bean.setType(type);
        tMode.saveLegalityEid(bean, this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Bluetooth link when the screen goes away, then stops event delivery.
        getBtService().disconnect();
        EventBus.getDefault().unregister(this);
    }


}
