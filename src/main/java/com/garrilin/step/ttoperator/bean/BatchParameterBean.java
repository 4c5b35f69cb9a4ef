/*
 * Holds one elevator's board settings in two forms: grouped fields that Gson reads and writes
 * under the labelled keys, and a flat key-to-value map. parseMap sorts each flat key into a group
 * by its prefix, and convert flattens the groups back into one ordered map. Service entries travel
 * as "start-end" strings and become ServerBean objects. Validity travels as a numeric enable flag
 * plus a "start/end" string. convert reads every group, so parseMap, the setters or Gson must have
 * filled them first.
 */
package com.garrilin.step.ttoperator.bean;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchParameterBean {
    //电梯编号
    @SerializedName("电梯编号")
    private String elevatorNo;

    /**
     * Keys starting with "F" or "M" from the flat map, with values truncated to int.
     */
    @SerializedName("F参数")
    private Map<String, Integer> parameter;

    /**
     * Copied as text from the "Board_SysTime" key.
     */
    @SerializedName("主板时间")
    private String boardTime;

    //时间段服务层
    @SerializedName("时间段服务层")
    private List<ServerBean> servers;

    //主板有效期
    @SerializedName("主板有效期")
    ValidityBean validity;


    //平层微调
    @SerializedName("平层微调")
    private Map<String, String> microValues;

    /**
     * Keys starting with "DisPlay", with values kept as text.
     */
    @SerializedName("楼层显示")
    Map<String, String> displayFloors;

    /**
     * Keys starting with "X" hold the input ports; portY below holds keys starting with "Y".
     */
    @SerializedName("主板输入端口重定义")
    Map<String, Integer> portX;

    @SerializedName("主板输出端口重定义")
    Map<String, Integer> portY;

    public String getBoardTime() {
        return boardTime;
    }

    public Map<String, String> getDisplayFloors() {
        return displayFloors;
    }

    public String getElevatorNo() {
        return elevatorNo;
    }

    public Map<String, String> getMicroValues() {
        return microValues;
    }

    public Map<String, Integer> getParameter() {
        return parameter;
    }

    public Map<String, Integer> getPortX() {
        return portX;
    }

    public Map<String, Integer> getPortY() {
        return portY;
    }

    public List<ServerBean> getServers() {
        return servers;
    }

    public ValidityBean getValidity() {
        return validity;
    }

    /**
     * Each value must be a String that contains "-". For "08:00-18:00" the start is "08:00" and
     * the end is "18:00", and the Service key becomes the floor. Without a "-", reading split[1]
     * throws.
     */
    private List<ServerBean> constructService(Map<String, Object> servicesMap) {
        List<ServerBean> servers = new ArrayList<>();
        for (Map.Entry<String, Object> entry : servicesMap.entrySet()) {
            String key = entry.getKey();
            String time = (String) entry.getValue();
            String[] split = time.split("-");
            servers.add(new ServerBean(key, split[0], split[1]));
        }
        return servers;
    }

    /**
     * Returns null when there is no time, which leaves validity null. The cast of enable to double
     * needs a Double, so only 1.0 opens. A null enable leaves isOpen false. A time of "A/B" gives
     * start "A" and end "B".
     */
    private ValidityBean constructValidity(Object enable, Object time) {
        if (time == null) {
            return null;
        }
        System.out.println(enable);
        System.out.println(time);
        ValidityBean bean = new ValidityBean();
        if (enable != null) {
            boolean isOpen = (double) enable == 1.0d;
            bean.setOpen(isOpen);
        }
        String[] split = ((String) time).split("/");
        bean.setStartTime(split[0]);
        bean.setEndTime(split[1]);
        return bean;

    }

    /**
     * Starts from an insertion-ordered copy of parameter and adds the other groups after it. A
     * later put or putAll overwrites an earlier value under the same key. Services are keyed by
     * their original Service key and rejoined with "-", and validity is written back as 1/0 and
     * "start/end", which parseMap reads.
     */
    public Map<String, Object> convert() {

        Map<String, Object> map = new LinkedHashMap<>(parameter);
        map.put("Board_SysTime", boardTime);


        map.putAll(displayFloors);
        map.put("LiftNo", elevatorNo);
        map.putAll(microValues);
        map.putAll(portX);
        map.putAll(portY);

        for (ServerBean server : servers) {
            map.put(server.getFloor(), server.getStartTime() + "-" + server.getEndTime());
        }

        map.put("Validity_enable", validity.isOpen() ? 1 : 0);
        map.put("Validity_time", validity.getStartTime() + "/" + validity.getEndTime());


        return map;
    }

    public void parseMap(Map<String, Object> map) {
        // Validity is read by its two exact keys. Inside the loop those keys match no prefix, so
        // they are skipped.
        setValidity(constructValidity(map.get("Validity_enable"), map.get("Validity_time")));

        Map<String, Integer> parameter = new LinkedHashMap<>();
        Map<String, Object> servicesGroup = new LinkedHashMap<>();
        Map<String, Integer> outPort = new LinkedHashMap<>();
        Map<String, Integer> inPort = new LinkedHashMap<>();
        Map<String, String> adjust = new LinkedHashMap<>();
        Map<String, String> displayFloor = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = map.get(key);
            // Non-numeric values stay 0. Numbers are truncated toward zero, so 3.9 gives 3.
            int intValue = 0;
            if (value instanceof Double) {
                intValue = ((Double) value).intValue();
            } else if (value instanceof Float) {
                intValue = ((Float) value).intValue();
            } else if (value instanceof Integer) {
                intValue = (int) value;
            }
            // The first matching test wins, so the order of the checks decides the group. A key
            // that matches no test is dropped.
            if (key.startsWith("Service")) {
                servicesGroup.put(key, value);
                continue;
            }

            if (key.startsWith("Y")) {
                outPort.put(key, intValue);
                continue;
            }

            if (key.startsWith("X")) {
                inPort.put(key, intValue);
                continue;
            }

            if (key.startsWith("Adjust")) {
                // String.valueOf of a Double keeps the decimal, so 5.0 is stored as "5.0", not
                // "5".
                adjust.put(key, String.valueOf(value));
                continue;
            }

            if (key.startsWith("DisPlay")) {
                displayFloor.put(key, String.valueOf(value));
                continue;
            }

            if ("LiftNo".equals(key)) {
                setElevatorNo(String.valueOf(value));
                continue;
            }

            if ("Board_SysTime".equals(key)) {
                setBoardTime(String.valueOf(value));
                continue;
            }
            if (key.startsWith("F") || key.startsWith("M")) {
                parameter.put(key, intValue);
                continue;
            }

        }

        // Each group is replaced by a newly built map, so earlier contents are discarded, not
        // merged.
        setParameter(parameter);
        setMicroValues(adjust);
        setDisplayFloors(displayFloor);
        setPortX(inPort);
        setPortY(outPort);
        setServers(constructService(servicesGroup));
    }

    public void setBoardTime(String boardTime) {
        this.boardTime = boardTime;
    }

    public void setDisplayFloors(Map<String, String> displayFloors) {
        this.displayFloors = displayFloors;
    }

    public void setElevatorNo(String elevatorNo) {
        this.elevatorNo = elevatorNo;
    }

    public void setMicroValues(Map<String, String> microValues) {
        this.microValues = microValues;
    }

    public void setParameter(Map<String, Integer> parameter) {
        this.parameter = parameter;
    }

    public void setPortX(Map<String, Integer> portX) {
        this.portX = portX;
    }

    public void setPortY(Map<String, Integer> portY) {
        this.portY = portY;
    }


    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public void setValidity(ValidityBean validity) {
        this.validity = validity;
    }

    /**
     * Rewrites the named file in a fixed directory, encoding chunks of 1024 characters as UTF-8.
     * For 2500 characters, times is 2: two full chunks are written, then the last 452 characters
     * from index 2048. Any exception is printed and not thrown.
     */
    private static void writeFile(String content, String fileName) {
        try {
            File dir = new File("E:/前端视频/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            // The file is deleted and created again, so old content is replaced rather than
            // appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            //写入文件
            FileOutputStream os = new FileOutputStream(file);
            int times = content.length() / 1024;
            for (int i = 0; i < times; i++) {
                byte[] bytes = content.substring(i * 1024, (i + 1) * 1024).getBytes(StandardCharsets.UTF_8);
                os.write(bytes, 0, bytes.length);
            }
            byte[] bytes = content.substring(1024 * times).getBytes(StandardCharsets.UTF_8);
            os.write(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
