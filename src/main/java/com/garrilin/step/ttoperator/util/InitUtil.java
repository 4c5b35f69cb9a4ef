package com.garrilin.step.ttoperator.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.model.bean.DecryBean;
import com.garrilin.step.model.bean.ParamItem;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.bind.IoTServerGenerate;
import com.garrilin.step.tool.bind.ProtoUtil;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.log.LogActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitUtil {

    private final String TAG = "YT**"+InitUtil.class.getName();
    byte statusByte=-1;


    public interface InitListener{
        void initComplete();
    }
    private TTOperateActivity activity;
    private InitListener listener;

    /**
     * 选择配置参数
     */
    public InitUtil(TTOperateActivity activity,InitListener listener) {
        this.activity = activity;
        this.listener=listener;
        String[] params = new String[]{"写入服务器指定参数", "读取服务器指定参数"};
        final QMUIDialog.MultiCheckableDialogBuilder builder = new QMUIDialog.MultiCheckableDialogBuilder(activity);
        builder.setTitle("选择服务器参数配置")
                .setCheckedItems(new int[]{0,1}).
                addItems(params, (dialog, which) -> {
                })
                .addAction(R.string.queding, (dialog, index) -> {
                    int[] indexs = builder.getCheckedItemIndexes();
                    List<Integer> list = new ArrayList<>();
                    for (int i : indexs) {
                        list.add(i);
                    }
                    init(list);
                    dialog.dismiss();
                }).setCancelable(false).setCanceledOnTouchOutside(false).create().show();
    }
    public InitUtil(TTOperateActivity activity) {
        this.activity = activity;
    }

    private QMUITipDialog tipDialog;

    private void init(List<Integer> list){
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    activity.runOnUiThread(()->showDialog());
                    setCommon();
                    try {
                        //发送起始符
                        activity.sendInitial( 1);
                        Thread.sleep(300);
                        activity.sendInitial( 0);
                        Thread.sleep(300);
                        login();
                        String boardNo = readBordNo();
                        LogModel.i(TAG,"no,"+boardNo);
                        DBUtil.saveConnectRecord(activity,boardNo);

                        if(list.contains(0))writeParameter(boardNo);
                        if(list.contains(1))readParameter(boardNo);

                        //读取电梯状态信息
                        readStatistics();
                        //读取电梯历史故障
                        readFault();
                        clearFaultInfo();
                    } catch (Exception e) {
                        LogModel.printLog(TAG,e);
                    }
                    activity.runOnUiThread(()->{
                        listener.initComplete();
                        dismissDialog();
                    });
                }
            }.start();
    }

    private void clearFaultInfo(){
        try {
            String body = "C1" + Protocol.swapStr("1234");
            String frame = Protocol.packageFrame(body);
            byte[] resultByte = frame.getBytes(StandardCharsets.ISO_8859_1);
            byte[] result = activity.getBtService().writeSync(resultByte, 500);
            if (result != null){
                SPTool.put(activity,"login_time", System.currentTimeMillis());
            }
            byte[] bytes = Protocol.packageFrame("FR2").getBytes(StandardCharsets.ISO_8859_1);
            activity.getBtService().writeSync(bytes, 500);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示对话框
     */
    private void showDialog() {
            tipDialog = new QMUITipDialog.Builder(activity)
					.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
					.setTipWord("正在读取配置信息，请耐心等待")
					.create();
			tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.show();
    }

    private void dismissDialog() {
        if(tipDialog!=null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * 电梯登陆
     */
    public void login(){
        // 用户密码命令是C1
        String body = "C1" + Protocol.swapStr("1234");
        String frame = Protocol.packageFrame(body);
        byte[]bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        byte[] resultByte = activity.getBtService().writeSync(bytes, 500);
        if (resultByte != null){
                SPTool.put(activity,"login_time", System.currentTimeMillis());
        }
    }



    /**
     * 读取板号
     * @return
     */
    public synchronized String readBordNo(){
        try {
            final String frame = Protocol.packageFrame("AU");
            BaseBtService btService = activity.getBtService();
            byte[]result = btService.writeSync(frame.getBytes(StandardCharsets.ISO_8859_1),500);
            String getContent= ByteUtil.bytesToHexString(result);
            LogModel.i(TAG,frame);
            LogModel.i(TAG,ByteUtil.bytesToHexString(frame.getBytes(StandardCharsets.ISO_8859_1)));
            LogModel.i(TAG,ByteUtil.bytesToHexString(result));
            //电梯板号
            String content = "";
            if( result != null) {
                content = new String(result, StandardCharsets.ISO_8859_1);
                content = content.substring(5, 13).trim();
            }
            if(content.length() == 8) {
                content = content.substring(0, 7);
            }
            return content;
        }catch (Exception e){
            LogModel.printLog(TAG,e);
        }
        return "";
    }



    /**
     * 读取重量单位
     */
    private String readWeigh(){
        try {
            String body = "A5" + Protocol.decimalToAscii(177, 4);
            String frame = Protocol.packageFrame(body);
            final byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
            BaseBtService btService = activity.getBtService();
            final byte[] resultByte = btService.writeSync(bytes, 300);
            if (resultByte != null) {
                String result = new String(resultByte, StandardCharsets.ISO_8859_1);
                String value = result.substring(7, 11).trim();
                value = Protocol.swapStr(value);

                int hex = Integer.valueOf(value, 16);
                ParamSort sort = new ParamSort();
                String showValue = sort.getShowValue(177, hex);
                return showValue+sort.getUnits(177);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }



    /**
     * 读取故障信息
     */
    private synchronized void readFault(){
            String wenz = readWeigh();
            for (int i = 0x13; i >= 0; i--) {
                try {
                    String body = String.format("A1%02X", i);
                    String frame = Protocol.packageFrame(body);
                    byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
                    BaseBtService btService = activity.getBtService();
                    byte[] resultByte = btService.writeSync(bytes, 300);
                    if (resultByte != null) {
                        String result = new String(resultByte, StandardCharsets.ISO_8859_1);
                        LogActivity.addLog(ByteUtil.bytesToHexString(resultByte),"故障信息"+i);
                        result = result.substring(result.lastIndexOf('\u0002'));
                        String code = result.substring(7, 9);
                        int faultCode = Integer.valueOf(code,16);
                        if (faultCode != 0) {
                            //如果是故障，保存故障协议
                            DBUtil.saveFaultProtocol(ByteUtil.bytesToHexString(resultByte),activity);

                            String floor = result.substring(9, 11).trim();
                            int fl = Integer.valueOf(floor, 16);
                            String ignore = result.substring(30, 32);
                            int ig = Integer.valueOf(ignore, 16);
                            String time = result.substring(11, 23);
                            time = parseTime(time);
                            String weigh = result.substring(23, 26).trim();
                            weigh = Protocol.swapStr(weigh);
                            String shush = result.substring(26, 30).trim();
                            shush = Protocol.swapStr(shush);
                            try {
                                int s = Integer.parseInt(shush, 16);
                                if(s>=32768){
                                    //为负数
                                    s = (65536-s) *-1;
                                }
                                shush = String.format("%.3f m/s",s/1000f);
                            }catch (Exception e){
                               e.printStackTrace();
                            }
                            DBUtil.saveFaultCnt(String.valueOf(faultCode),activity);
                            DBUtil.saveFaultInfo(String.valueOf(faultCode),String.valueOf(ig),String.valueOf(fl),shush,wenz,time,activity);
                        }
                    }else {
                        LogActivity.addLog("读取故障返回为null","故障为null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    private String parseTime(String time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
            Date date = format.parse(time);
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return time;
        }
    }




    /**
     * 设置服务器的参数
     */
    private synchronized void writeParameter(String no){
            List<ParamItem> paramItemList = dbParameters(false, no);
            for(ParamItem paramItem:paramItemList){
                try {
                    LogModel.i(TAG,paramItem.getAddress()+":"+paramItem.getValue());
                    int address = Integer.parseInt(paramItem.getAddress());
                    String bodyAscii = Protocol.decimalToAscii(address, 4);
                    String value = paramItem.getValue();
                    String valueAscii ;
                    try {
                        double d = Double.parseDouble(value);
                        if (d > 65535 || d < 0) continue;
                    }catch (Exception e){
                        e.printStackTrace();
                        continue;
                    }
                    ParamSort sort = new ParamSort();
                    int hex = sort.getRealValue(address,value);
                    valueAscii = Protocol.decimalToAscii(hex, 4);
                    bodyAscii = "F5" + bodyAscii.substring(0, 2) + valueAscii + bodyAscii.substring(2, 4);
                    LogModel.i(TAG,"paramRead:bodyAscii=" + bodyAscii);
                    String frame = Protocol.packageFrame(bodyAscii);
                    activity.getBtService().writeSync(frame.getBytes(StandardCharsets.ISO_8859_1),300);
                    DBUtil.insertWriteParameter(activity,String.valueOf(address));
                }catch (Exception e){
                    LogModel.printLog(TAG,e);
                }
            }
    }



    /**
     * 读取服务器参数表的全部参数
     */
    private synchronized void readParameter(String no){
            List<ParamItem> paramItemList = dbParameters(true, no);
            for(ParamItem paramItem:paramItemList){
                try {
                    int address = Integer.parseInt(paramItem.getAddress());
                    String body = "A5" + Protocol.decimalToAscii(address, 4);
                    String frame = Protocol.packageFrame(body);
                    final byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
                    BaseBtService btService = activity.getBtService();
                    final byte[] resultByte = btService.writeSync(bytes, 300);
                    if (resultByte != null) {
                        String result = new String(resultByte, StandardCharsets.ISO_8859_1);
                        String value = result.substring(7, 11).trim();
                        value = Protocol.swapStr(value);

                        int hex = Integer.valueOf(value, 16);
                        int paramValue = hex;
                        ParamSort sort = new ParamSort();
                        String showValue = sort.getShowValue(address, paramValue);
                        DBUtil.insertReadParameter(activity,showValue,String.valueOf(address));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
    }



    /**
     * 获取数据里面的服务器参数
     *
     * @param forRead 是否是读取服务器参数,true读取，false写入
     */
    private List<ParamItem> dbParameters(boolean forRead, String no){
        SQLiteDatabase db = new DBHelper(activity,"dataDownload.db").getReadableDatabase();
        String sql;
        if (forRead){
            sql = "select Address, Length from tbl_taskread where Mfg_no=? or Mfg_no=? ";
        }else {
            sql = "select Address, Length, Data from tbl_taskwrite where Mfg_no=? or Mfg_no=?";
        }
        List<ParamItem> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, new String[]{no,"???????"});
        try {
            String address; //地址
            String length; //数据长度
            String data; //数据
            for (boolean r = cursor.moveToFirst(); r; r = cursor.moveToNext()) {
                //读取
                if (forRead){
                    address = cursor.getString(0);
                    length = cursor.getString(1);
                    list.add(new ParamItem(address,length));
                }else {
                //写入
                    address = cursor.getString(0);
                    length = cursor.getString(1);
                    data = cursor.getString(2);
                    list.add(new ParamItem(address,length,data));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                cursor.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * 设置波特率
     */
    public synchronized void setCommon (){
        try {
            BaseBtService btService = activity.getBtService();
            if(btService instanceof BtClassicService){
                byte[] result = btService.writeSync("\r\nAT+CONNECT=96,2,0\r\n".getBytes());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * 读取运行状态
     */
    private synchronized void readStatistics(){
            String rsp1 = readStatue("A7");
            String total = "";
            String kenr = "";
            try {
                if(rsp1!=null) {
                    String totalHex = Protocol.swapStr(rsp1.substring(5, 13));
                    //电梯运行总次数
                    int totalInt = Integer.valueOf(totalHex, 16);
                    total = String.valueOf(totalInt);

                    String kenrHex = Protocol.swapStr(rsp1.substring(13, 21));
                    //电梯耗电量
                    int kenrInt = Integer.valueOf(kenrHex, 16);
                    kenr = String.valueOf(kenrInt);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            String time = "";
            rsp1 = readStatue("A8");
            try {
                if(rsp1!=null) {
                    //电梯启动次数
                    String hex = Protocol.swapStr(rsp1.substring(5, 9));
                    int hi = Integer.valueOf(hex, 16);
                    time = String.format("% 4d", hi);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            String floors = "";
            rsp1 = readStatue("A0");
            try {
                if(rsp1!=null) {
                    String floorsHex = rsp1.substring(5, 7);
                    //运行的楼层数
                    int ff = Integer.valueOf(floorsHex, 16);
                    floors = String.valueOf(ff);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            String version = "";
            rsp1 = readStatue("AB");
            try {
                if(rsp1!=null) {
                    String versionHex = rsp1.substring(5, 21);
                    version = versionHex.replaceAll(" ","");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            String elevator = "";
            IoTServerGenerate ioTServerGenerate = new IoTServerGenerate("PH",0,0);
            byte[] buildBytes = ioTServerGenerate.build();
            byte[] rspBytes = activity.getBtService().writeSync(buildBytes,500,"PH");
            if (rspBytes!= null){
                try {
                    String s = ByteUtil.bytesToHexString(rspBytes);
                    byte[] bodyBind = ProtoUtil.getBodyBind(rspBytes, 4);
                    String retVal = ByteUtil.bytesToHexString(bodyBind);
                    Map<String,Object> map = new HashMap<>();
                    map.put("inBin",retVal);
                    String resultJson = ioTServerGenerate.readRSFromServer("ec/defaultDecrypt", "GET", map);
                    DecryBean decryBean = new Gson().fromJson(resultJson,DecryBean.class);
                    if(decryBean.getCode()==200){
                        String data = decryBean.getData();
                        elevator = data.substring(0,34);
                    }else{
                        throw new Exception(decryBean.getMessage());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }


            DBUtil.saveElevatorInfo(activity,kenr,total,floors,time,version,elevator);

    }

    /**
     * 读取运行状态
     * @param cmd 读取命令A0
     * @return
     */
    private synchronized String readStatue(String cmd){
        try {
            final String frame = Protocol.packageFrame(cmd);
            byte[] frameBytes = frame.getBytes(StandardCharsets.ISO_8859_1);
            if("AB".equals(cmd)){
                ByteBuffer allocate = ByteBuffer.allocate(frameBytes.length + 1);
                for(int i = 0; i<=frameBytes.length;i++){
                    if(i<5){
                        allocate.put(frameBytes[i]);
                    }else if(i==5){
                        allocate.put((byte)0x00);
                    }else{
                        allocate.put(frameBytes[i-1]);
                    }
                }
                allocate.rewind();
                frameBytes = allocate.array();
            }
            byte[] rspBytes = activity.getBtService().writeSync(frameBytes, 500);
            return new String(rspBytes, StandardCharsets.ISO_8859_1);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
