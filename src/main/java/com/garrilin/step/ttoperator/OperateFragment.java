/*
 * Mirrors a remote operator panel: it shows LCD text that arrives as EventBus events, sends key
 * codes through the activity's Bluetooth service when on-screen keys are tapped, and fills in
 * values by simulating key presses. onCreateView registers the fragment with EventBus. Each
 * OnLcdDisplayEvent updates the shared lcdString, event and cursor fields, shows or hides the
 * input icon, and queues Cmd objects on the activity. Tapping the icon opens a dialog, and its
 * result starts a worker thread. That thread reads lcdString and event.cursorPos, presses up,
 * down, left and right until the screen matches or three rounds pass, then presses the enter code.
 * The activity must be set before setUserVisibleHint runs. An OnLcdDisplayEvent must arrive before
 * any input routine or setActionCode, because they read event.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.model.bean.NumberBean;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.Cmd;
import com.garrilin.step.ttoperator.util.Event;
import com.garrilin.step.ttoperator.util.FileUtils;
import com.garrilin.step.ttoperator.view.CustomTextView;
import com.garrilin.step.ttoperator.view.FloorPromptDialog;
import com.garrilin.step.ttoperator.view.TimeDialog;
import com.garrilin.step.ttoperator.view.WaveformGraph;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import picker.TimePickerBuilder;

import listener.TimeSelectListener;

/**
 * Also receives clicks from the nine key buttons and the input icon; onClick turns each view id
 * into a key code.
 */
public class OperateFragment extends Fragment implements View.OnClickListener {

    /**
     * Each button is bound in onCreateView and sends one fixed code from onClick, for example
     * btnUp sends 8 and btnDown sends 2.
     */
    private Button btnEsc, btnUp, btnEnter, btnLeft, btnF3, btnRight, btnF1, btnDown, btnF2;
    /**
     * Shown beside the LCD only when the cursor sits on an editable field. setPlsMargin moves its
     * top margin to the cursor's row.
     */
    private ImageView imgInput;
    /**
     * Supplies sendInitial, addQueue, getBtService, getSleep and runOnUiThread to the rest of the
     * fragment, so most methods fail with a null pointer if it was never set.
     */
    private TTOperateActivity activity;
    private QMUIProgressBar progressBar;
    private CustomTextView tvLCD;
    /**
     * The curve and tvSpeed swap places with tvLCD when an OnVisibleChangeEvent arrives.
     */
    private WaveformGraph speedCurve;
    private TextView tvSpeed;

    private QMUIDialog uploadDialog, uploadMessage;
    /**
     * Set to null and cleared whenever the screen title is not the upload title, so uploadParam is
     * only reached while this field is null.
     */
    private Map<String, Integer> paramMap;

    /**
     * The activity is held in this field. It is set here, or in onAttach when the fragment is
     * recreated by the system.
     */
    public static OperateFragment newInstance(TTOperateActivity activity) {
        OperateFragment fragment = new OperateFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills the field when it is still null, so an activity passed to newInstance is kept
        // over the attach context.
        if (activity == null && context instanceof TTOperateActivity) {
            activity = (TTOperateActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.operate_fra, container, false);
        // Paired with the unregister in onDestroyView. EventBus refuses to register the same
        // subscriber twice, so each onCreateView must be followed by onDestroyView before the next
        // one.
        EventBus.getDefault().register(this);

        progressBar = rootView.findViewById(R.id.progress_bar);
        tvLCD = rootView.findViewById(R.id.tv_lcd);
        speedCurve = rootView.findViewById(R.id.waveform);
        tvSpeed = rootView.findViewById(R.id.tv_speed);

        imgInput = rootView.findViewById(R.id.img_input);
        imgInput.setOnClickListener(this);

        btnEsc = rootView.findViewById(R.id.btn_esc);
        btnEsc.setOnClickListener(this);
        btnUp = rootView.findViewById(R.id.btn_up);
        btnUp.setOnClickListener(this);
        btnEnter = rootView.findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(this);
        btnLeft = rootView.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(this);
        btnF3 = rootView.findViewById(R.id.btn_f3);
        btnF3.setOnClickListener(this);
        btnRight = rootView.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(this);
        btnF1 = rootView.findViewById(R.id.btn_f1);
        btnF1.setOnClickListener(this);
        btnDown = rootView.findViewById(R.id.btn_down);
        btnDown.setOnClickListener(this);
        btnF2 = rootView.findViewById(R.id.btn_f2);
        btnF2.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tells the activity 2 when the page becomes visible and 3 when it is hidden. This relies
        // on activity having been set by newInstance or onAttach.
        activity.sendInitial(isVisibleToUser ? 2 : 3);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery once the views are gone; handlers would otherwise touch views that
        // no longer exist.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Matches the whole string against zero or more digits. So "" returns true, "7" returns true,
     * and "." or "-" return false. Callers pass one character at a time.
     */
    private boolean isNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * The text of the last 'S' screen, split on newlines by the worker threads. It is written on
     * the main thread and re-read by those threads on every round, so they always see the newest
     * screen.
     */
    private String lcdString = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLcdDisplayUpdate(Event.InverterDisplayUpdateEvent event) {
        // Each char is turned back into one byte through ISO-8859-1, so the bytes can be decoded
        // again as GBK further down.
        byte[] bytes = event.lcdString.getBytes(Charset.forName("ISO-8859-1"));
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            // a 0x7f marker followed by a GBK lead byte: mark that byte as the cursor block instead
            if (value == 0x7f && i + 1 < bytes.length && bytes[i + 1] < 0) {
                bytes[i + 1] = 0x7f;
                // Only the first marker that sits in front of a GBK lead byte is handled.
                break;
            }
        }
        // Every remaining 0x7f char is drawn as a full block. For example, "A" followed by 0x7f
        // and then "B" is shown as "A█B".
        String lcdStr = new String(bytes, Charset.forName("GBK")).replace((char) 127, '█');
        tvLCD.setText(lcdStr);
    }


    /**
     * The last OnLcdDisplayEvent seen. It is null until the first one arrives, and the worker
     * threads read its cursorPos while they run.
     */
    Event.OnLcdDisplayEvent event;
    /**
     * Set by setActionCode and cleared once an incoming screen contains it.
     */
    private String actionCode = "";

    /**
     * Copied from each event before the login rewrite below, so it keeps the device's value even
     * when the shown cursor is turned off.
     */
    private int cursorType = 0;

    /**
     * Returns half of the LCD view's height, which is the reference line for setPlsMargin. For
     * example, a height of 400 gives 200.
     */
    private int geiCardHeight() {
        // Passing 0 for both specs measures with UNSPECIFIED mode, so a measured height exists
        // even before layout. The larger of that and the laid-out height is used.
        tvLCD.measure(0, 0);
        int retValue = Math.max(tvLCD.getHeight(), tvLCD.getMeasuredHeight());
        return retValue / 2;
    }

    /**
     * Titles are compared after trimming and removing all spaces, so "X0 - X15" matches "X0-X15".
     * For these titles the icon stays hidden even when the cursor is on a digit.
     */
    private boolean removeMenu(String menu) {
        String[] menuArr = {"X0-X15", "X16-X31", "X32-X47", "X47-X62", "GX0-GX15", "HX0-HX15", "HX16-HX31", "Y0-Y15", "HY0-HY15", "楼层显示"};
        return Arrays.asList(menuArr).contains(menu.trim().replaceAll(" ", ""));
    }

    /**
     * flag is the cursor row, 0 to 3. Take height 200, textHeight 30 and lineSpan 10. Row 0 gives
     * 200-60-15=125, row 1 gives 200-30-5=165, row 2 gives 200, and row 3 gives 200+30+5=235. Any
     * other flag leaves the margin at the height.
     */
    private void setPlsMargin(int flag) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgInput.getLayoutParams();
        float textHeight = tvLCD.getTextHeight();
        float lineSpan = tvLCD.getTextPadding();
        int height = geiCardHeight();
        double margin = height;
        switch (flag) {
            case 0:
                margin = height - textHeight * 2 - lineSpan * 1.5F;
                break;
            case 1:
                margin = height - textHeight * 1 - lineSpan * 0.5F;
                break;
            case 2:
                break;
            case 3:
                margin = height + textHeight * 1 + lineSpan * 0.5F;
                break;
        }
        // The cast drops the fraction. The right margin is a fixed 20 px.
        params.setMargins(0, (int) margin, 20, 0);
        imgInput.setLayoutParams(params);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLcdDisplayUpdate(Event.OnLcdDisplayEvent event) {
        // lcdString is kept only for the one event whose text contains the pending action code;
        // that match also clears the code. Every other event first empties lcdString, and only an
        // 'S' frame fills it again below.
        if (!TextUtils.isEmpty(actionCode)) {
            if (event.lcdString.contains(actionCode)) {
                actionCode = "";
            } else {
                lcdString = "";
            }
        } else {
            lcdString = "";
        }
        // Stored for the worker threads, which read cursorPos from it while they press keys.
        this.event = event;
        cursorType = event.cursorType;
        try {
            // Only 'S' frames update lcdString, the input icon, the stored board version and the
            // upload state.
            if ('S' == event.cmd) {
                lcdString = event.lcdString;
                String[] lines = lcdString.split("\n");
                // On the password or login screen with a non-empty fourth line, the third line is
                // replaced by fixed activating text indented four spaces. A screen with fewer than
                // four lines throws here, and the inner catch leaves the text unchanged.
                if (lcdString.contains("输入密码") || lcdString.contains("LOGIN IN")) {
                    try {
                        if (!TextUtils.isEmpty(lines[3].trim().trim())) {
                            if (lcdString.contains("输入密码")) {
                                lines[2] = "正在激活";
                            } else if (lcdString.contains("LOGIN IN")) {
                                lines[2] = "Activating";
                            }
                            lines[2] = "    " + lines[2];
                            StringBuilder stringBuilder = new StringBuilder();
                            // Rejoins the lines with a newline after each of the first three only.
                            for (int i = 0; i < lines.length; i++) {
                                stringBuilder.append(lines[i]);
                                if (i < 3) {
                                    stringBuilder.append("\n");
                                }
                            }
                            // Changes the event itself, so the setText for 'S' below shows the
                            // rewritten text with the cursor off. lcdString still holds what the
                            // device sent.
                            event.lcdString = stringBuilder.toString();
                            event.cursorType = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // cursorPos.x counts GBK byte columns and cursorPos.y is the row.
                if (event.cursorType == 1) {
                    Point cursorSize = event.cursorPos;
                    int horizontal = cursorSize.x;
                    int vertical = cursorSize.y;
                    String line = lines[vertical];

                    String topTitle = lines[0].replaceAll(" ", "");
                    // Each byte becomes one char, so a Chinese character takes two columns. In a
                    // line made of two Chinese characters, a space and "50", the '5' is at column
                    // 5. A column past the end throws, and the outer catch leaves the icon as it
                    // was.
                    byte[] gbkBytes = line.getBytes("GBK");
                    String byteString = new String(gbkBytes, StandardCharsets.ISO_8859_1);
                    String cursorStr = String.valueOf(byteString.charAt(horizontal));
                    boolean isNumber = isNumber(cursorStr);
                    // The icon is offered when the cursor is on a digit, or when the title is the
                    // floor display title.
                    if (isNumber ||
                            "楼层显示".equals(topTitle) ||
                            "Flr.DIsp.".equals(topTitle)) {
                        // Titles listed in removeMenu hide the icon even in that case.
                        if (!removeMenu(lines[0])) {
                            if (imgInput.getVisibility() != View.VISIBLE) {
                                imgInput.setVisibility(View.VISIBLE);
                            }
                            // Aligns the icon with the cursor row.
                            setPlsMargin(vertical);
                        } else {
                            if (imgInput.getVisibility() != View.GONE) {
                                imgInput.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (imgInput.getVisibility() != View.GONE) {
                            imgInput.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (imgInput.getVisibility() != View.GONE) {
                        imgInput.setVisibility(View.GONE);
                    }
                }

                // On the version screen, the fourth line with spaces removed is saved.
                // saveParamMap later uses it as the file name prefix.
                String str = lines[0].trim().replaceAll(" ", "");
                if (str.equals("版本") || str.toUpperCase().equals("VERSION")) {
                    String versionStr = lines[3].trim().replaceAll(" ", "");
                    SPTool.putBordVersionName(versionStr);
                }
                // uploadParam runs only while paramMap is null, and paramMap is reset on any other
                // title.
                if ("操作器到主板".equals(str) || "UPLOADTOMB".equals(str.toUpperCase())) {
                    if (paramMap == null) {
                        uploadParam();
                    }
                } else {
                    if (paramMap != null) {
                        paramMap.clear();
                        paramMap = null;
                    }
                }
            } else {
                // Any non-'S' frame closes the loading dialog and hides the icon. This happens on
                // the main thread and does not stop a worker thread that is still running.
                if (tipDialog != null) {
                    tipDialog.dismiss();
                    tipDialog = null;
                }

                if (imgInput.getVisibility() != View.GONE) {
                    imgInput.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The progress bar stays as it is only for 'R' and 'W' frames. Any other frame hides it
        // and resets it to 0.
        if (event.cmd != 'R' && event.cmd != 'W') {
            setProgressStatue(View.GONE);
        }

        // Frames carrying ackData queue a Cmd with a fixed name on the activity. Frames carrying
        // text go to tvLCD with mode 0 for 'R', 'W', 'Y', 'H' and 'S', and mode 1 for 's' and 'h'.
        // 'G', 'v' and 'g' only queue, and other codes do nothing.
        switch (event.cmd) {
            case 'R':
                activity.addQueue(new Cmd("cmd.read.para", event.ackData));
                tvLCD.setText(event.lcdString, 0, event.cursorType, event.cursorPos);
                break;
            case 'W':
                activity.addQueue(new Cmd("cmd.write.para", event.ackData));
                tvLCD.setText(event.lcdString, 0, event.cursorType, event.cursorPos);
                break;
            case 'G':
                activity.addQueue(new Cmd("cmd.write.ttm", event.ackData));
                break;
            case 'Y':
                activity.addQueue(new Cmd("cmd.param.prepare", event.ackData));
                tvLCD.setText(event.lcdString, 0, event.cursorType, event.cursorPos);
                break;
            case 'v':
                activity.addQueue(new Cmd("cmd.read.mtt", event.ackData));
                break;
            case 'H':
                tvLCD.setText(event.lcdString, 0, event.cursorType, event.cursorPos);
                break;
            case 'S':
                tvLCD.setText(event.lcdString, 0, event.cursorType, event.cursorPos);
                break;
            case 's':
                tvLCD.setText(event.lcdString, 1, event.cursorType, event.cursorPos);
                break;
            case 'g':
                activity.addQueue(new Cmd("cmd.file.read", event.ackData));
                break;
            case 'h':
                tvLCD.setText(event.lcdString, 1, event.cursorType, event.cursorPos);
                break;

        }
    }


    public void uploadParam() {
    }


    /**
     * Left-pads with '0' up to length. ("7",2) gives "07". A string already that long or longer
     * comes back unchanged, so ("123",2) gives "123".
     */
    private static String addSymbol(String prefix, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length - prefix.length(); i++) {
            builder.append("0");
        }
        return builder.append(prefix).toString();
    }

    /**
     * Same padding with any filler. ("5",3," ") gives "  5".
     */
    private static String addSymbol(String prefix, int length, String symbol) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length - prefix.length(); i++) {
            builder.append(symbol);
        }
        return builder.append(prefix).toString();
    }

    /**
     * Joins the hex code of each char and parses the result as hex. "AB" gives "4142", which is
     * 16706. Five or more chars give too many hex digits for int, and parseInt throws
     * NumberFormatException.
     */
    private static int asciiToHex(String str) {
        char[] chars = str.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString((int) ch));
        }
        return Integer.parseInt(hex.toString(), 16);
    }

    /**
     * Returns the screen number src and the typed number dst in the same shape. The pattern has
     * one '0' per char of src, and a dot at src's last dot, counted from the right.
     */
    private static String[] constructTwoStr(String src, String dst) {
        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < src.length(); j++) {
            builder.append("0");
        }
        // Reversing makes indexOf find src's last dot as an offset from the right end, which is
        // where the dot goes in the pattern.
        if (src.contains(".")) {
            String reverseSrcStr = new StringBuilder(src).reverse().toString();
            int index = reverseSrcStr.indexOf(".");
            builder = builder.reverse().replace(index, index + 1, ".").reverse();
        }
        // Formatting forces dst to src's number of decimals and at least its integer width. With
        // src "12.5" and dst "3", the pattern "00.0" gives "03.0". A dst that is not a number
        // throws NumberFormatException.
        String dstStr = new DecimalFormat(builder.toString()).format(Double.parseDouble(dst));
        int maxLength = Math.max(src.length(), dstStr.length());
        int comp = src.length() - dstStr.length();
        for (int j = 0; j < Math.abs(comp); j++) {

        }
        // Both strings are left-padded with '0' to the longer length. With src "5" and dst "12",
        // the result is ["05","12"].
        String src_last = addSymbol(src, maxLength);
        dstStr = addSymbol(dstStr, maxLength);
        return new String[]{src_last, dstStr};
    }

    /**
     * Returns the run of digits and dots around byte column index, and lastIndex, the column of
     * its last character. Example: "F= 12.5Hz" with index 4 gives text "12.5" and lastIndex 6. If
     * the run reaches the end of the line, lastIndex is the last column. If the char at index is
     * not part of a number, only the part to its left is returned.
     */
    private NumberBean getLineNumber(String line, int index) {
        NumberBean bean = new NumberBean();
        try {
            // Works in GBK byte columns so that index matches cursorPos.x. If the conversion
            // fails, the original chars are used.
            byte[] bytes = line.getBytes("GBK");
            line = new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int end = index;
        StringBuilder builder = new StringBuilder();
        while (true) {
            if (end >= line.length()) {
                end = line.length() - 1;
                break;
            }
            String string = String.valueOf(line.charAt(end));
            if (!isNumber(string) && !".".equals(string)) {
                end--;
                break;
            }
            builder.append(string);
            end++;
        }
        // The forward part was collected left to right, so it is reversed; the left part is then
        // added right to left, and the final reverse puts everything in order. For "F= 12.5Hz" at
        // index 4: forward "2.5" becomes "5.2", adding '1' gives "5.21", and the final reverse
        // gives "12.5".
        builder.reverse();
        for (int i = index - 1; i >= 0; i--) {
            String string = String.valueOf(line.charAt(i));
            if (!isNumber(string) && !".".equals(string)) {
                break;
            }
            builder.append(string);
        }
        // end was stepped back onto the last number char, or clamped to the line's last column.
        bean.setLastIndex(end);
        bean.setText(builder.reverse().toString());
        return bean;
    }


    /**
     * Sends one key code to the device through the activity's Bluetooth service.
     */
    private void onButtonPressed(int code) {
        if (code == 0) return;
        // Code 0 is ignored. A press within 50 ms of the last accepted press is dropped, so worker
        // threads depend on getSleep being at least that long.
        if (System.currentTimeMillis() - pressTime < 50) return;
        pressTime = System.currentTimeMillis();
        // The second argument is always 246 for every key.
        activity.getBtService().ttProtocol.sendKey(code, 246);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurveVisibleChange(Event.OnVisibleChangeEvent event) {
        speedCurve.clearPoints();
        if (event.visible) {
            tvSpeed.setVisibility(View.VISIBLE);
            speedCurve.setVisibility(View.VISIBLE);
            tvLCD.setVisibility(View.GONE);
        } else {
            speedCurve.setVisibility(View.GONE);
            tvSpeed.setVisibility(View.GONE);
            tvLCD.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddPointEvent(Event.OnAddPointEvent event) {
        // Each point is added to the curve, and its text replaces the speed label.
        speedCurve.addPoint(event.point);
        tvSpeed.setText(event.lcdStr);
    }


    /**
     * Time of the last sent key. Both the main thread and the worker threads read and write it.
     */
    private long pressTime = 0;


    /**
     * Built on first use and reused for later events.
     */
    private QMUIDialog downInfoDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downParamExcel(Event.DownParamExcel downParamExcel) {
        remind(downParamExcel.frame);
    }


    private void remind(String frame) {
        if (downInfoDialog == null) {
            downInfoDialog = new QMUIDialog.MessageDialogBuilder(getActivity())
                    .setMessage(R.string.dowload_remind)
                    .addAction(R.string.queding, (dialog, index) -> {
                        onButtonPressed(3);
                        dialog.dismiss();
                    }).create();
            // Can't be cancelled, so the only way out is the confirm action, which sends code 3,
            // the same code as the Esc button.
            downInfoDialog.setCancelable(false);
            downInfoDialog.setCanceledOnTouchOutside(false);
        }
        // Repeated events while the dialog is open do not show a second copy.
        if (!downInfoDialog.isShowing()) {
            downInfoDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void saveParamMap(Map<String, Integer> map) {
        // The default name is the saved board version, a dash, a month-day-hour-minute stamp, and
        // ".json".
        StringBuilder fileName = new StringBuilder(SPTool.getBordVersionName());
        DateFormat format = new SimpleDateFormat("MMdd-HHmm");
        fileName.append("-").append(format.format(new Date(System.currentTimeMillis()))).append(".json");
        QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(activity);
        QMUIDialog dia = builder.setTitle(R.string.save_params)
                .setPlaceholder(R.string.input_file)
                .setDefaultText(fileName)
                .addAction(R.string.cancel_btn, (dialog, index) -> {
                    dialog.dismiss();
                }).addAction(R.string.save, (dialog, index) -> {
                    String name = builder.getEditText().getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showToast(activity, activity.getString(R.string.empty_file));
                        return;
                    }
                    // An empty name is rejected with a toast and the dialog stays open; a name
                    // without the extension gets ".json" added.
                    if (!name.endsWith(".json")) name += ".json";
                    // Removes the "save" entry from the posted map itself before writing.
                    map.remove("save");
                    // A newline follows every comma in the JSON, including commas inside keys or
                    // values.
                    FileUtils.saveFile(name, new Gson().toJson(map).replaceAll(",", ",\n"));
                    dialog.dismiss();
                }).create();
        dia.setCanceledOnTouchOutside(false);
        dia.setCancelable(false);
        dia.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_esc:
                onButtonPressed(3);
                break;
            case R.id.btn_up:
                onButtonPressed(8);
                break;
            case R.id.btn_enter:
                onButtonPressed(1);
                break;
            case R.id.btn_left:
                onButtonPressed(6);
                break;
            case R.id.btn_f3:
                onButtonPressed(5);
                break;
            case R.id.btn_right:
                onButtonPressed(4);
                break;
            case R.id.btn_f1:
                onButtonPressed(9);
                break;
            case R.id.btn_down:
                onButtonPressed(2);
                break;
            case R.id.btn_f2:
                onButtonPressed(7);
                break;
            case R.id.img_input:
                try {
                    // Uses the title of the last 'S' screen. An empty lcdString still yields one
                    // empty line.
                    String[] strings = lcdString.split("\n");
                    String menu = strings[0].trim().replaceAll(" ", "");
                    // The test is reversed: it is true when the title is any part of the fixed
                    // text, so an empty title also opens the time picker.
                    if ("时间设定".contains(menu) || "TimeSetup".contains(menu)) {
                        showTimePicker(1);
                    } else if ("时间段楼层封锁".equals(menu) || "TimeBlocking".equals(menu)) {
                        TimeDialog dialog = new TimeDialog(activity, lcdString);
                        QMUIDialog dia = dialog.create();
                        dia.show();
                        // The four values from the dialog are handed to inputTimeBlock, which runs
                        // on its own thread.
                        dialog.setListener((startHour, startMin, endHour, endMin) -> {
                            inputTimeBlock(startHour, startMin, endHour, endMin);
                        });
                    } else if ("楼层显示".equals(menu) || "Flr.Disp.".equals(menu)) {
                        FloorPromptDialog dialog = new FloorPromptDialog(activity);
                        QMUIDialog dia = dialog.setTitle(R.string.floor_display)
                                .addAction(R.string.cancel_btn, (dialog1, index) -> {
                                    dialog1.dismiss();
                                }).addAction(R.string.queding, (dialog1, index) -> {
                                    // The floor text chosen in the dialog is typed by inputFloor.
                                    inputFloor(dialog.getFloorDisplay());
                                    dialog1.dismiss();
                                }).create();
                        dia.show();
                    } else {
                        QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(getActivity());
                        builder.setTitle(R.string.input_codes)
                                .setPlaceholder(R.string.input_place)
                                .setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                .addAction(R.string.cancel_btn, (dialog, index) -> {
                                    dialog.dismiss();
                                }).addAction(R.string.queding, (dialog, index) -> {
                            String code = builder.getEditText().getText().toString().trim();
                            // Minus signs are removed, and the sign turns into a flag. The flag
                            // takes effect only on the four level adjustment titles, where
                            // inputPls swaps up and down.
                            boolean isLessThanZero = code.contains("-");
                            if (isLessThanZero) {
                                code = code.replaceAll("-", "");
                            }
                            inputPls(code, isLessThanZero && ("平层调整".equals(menu) || "LevelAdj".equals(menu) ||
                                    "平层微调".equals(menu) || "Lvl.MicroAdj".equals(menu)));
                            dialog.dismiss();
                        }).create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Code 0 returns at once in onButtonPressed, so this call sends nothing.
        onButtonPressed(0);
    }

    /**
     * Both strings must hold two digits; shorter ones throw. Digits are set from right to left.
     * For target "45" and screen "38", it presses down 3 times and left, then up once and left.
     */
    private void modifyTime(String text, String last) {
        int currentTime = 0;
        // A left press follows the tens digit too, so the cursor ends one column left of the
        // field.
        for (int k = 1; k >= 0; k--) {
            currentTime = (Integer.parseInt(last.substring(k, k + 1)));
            int time = (Integer.parseInt(text.substring(k, k + 1)));
            if (currentTime > time) {
                for (int i = 0; i < currentTime - time; i++) {
                    onButtonPressed(2);
                    sleepMillions();
                }
            } else {
                for (int i = 0; i < time - currentTime; i++) {
                    onButtonPressed(8);
                    sleepMillions();
                }
            }
            onButtonPressed(6);
            sleepMillions();
        }
    }

    /**
     * The loading dialog shared by the input routines. Each routine replaces it, its thread
     * dismisses whichever one the field holds at the end, and non-'S' frames also dismiss it.
     */
    QMUITipDialog tipDialog;

    /**
     * Only dismisses and clears the field while the dialog is showing; a hidden dialog stays
     * referenced.
     */
    private void dismissDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * Builds the dialog once. Later calls only show it again.
     */
    private void showDialog() {
        if (tipDialog == null) {
            tipDialog = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(getResources().getString(R.string.match_text))
                    .create();
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            // Returns true, which consumes the key, for every key except Back. Back falls through
            // to the default handling, which does not close the dialog because it is not
            // cancellable.
            tipDialog.setOnKeyListener((dialog, keyCode, keyEvent) -> keyCode != KeyEvent.KEYCODE_BACK);
        }
        if (!tipDialog.isShowing()) {
            tipDialog.show();
        }
    }

    /**
     * Sets the device clock to calendar. Row 2 holds the date and row 3 the time, and the thread
     * presses keys to move each field to the target.
     */
    private void inputTimeSet(Calendar calendar) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();

        // Runs off the main thread because it sleeps between presses.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Up to three rounds. Each round re-reads lcdString, so presses from the last
                    // round can be checked against the new screen.
                    for (int i = 0; i < 3; i++) {
                        String[] strings = lcdString.split("\n");
                        String date = strings[2];
                        String time = strings[3];
                        byte[] bytes1 = date.getBytes("GBK");
                        byte[] bytes2 = time.getBytes("GBK");
                        String dateStr = new String(bytes1, StandardCharsets.ISO_8859_1);
                        String timeStr = new String(bytes2, StandardCharsets.ISO_8859_1);


                        dateStr = dateStr.trim();
                        // After trimming, the year is read from byte columns 0-3, the month from
                        // 6-7 and the day from 10-11; the two columns between fields are skipped.
                        // A parse failure ends the thread without the enter press.
                        int year = Integer.parseInt(dateStr.substring(0, 4));
                        int month = Integer.parseInt(dateStr.substring(6, 8));
                        int day = Integer.parseInt(dateStr.substring(10, 12));

                        // The time row has its spaces removed and is split on ':' into hour,
                        // minute and second.
                        String[] timeStrArr = timeStr.replaceAll(" ", "").split(":");
                        int hour = Integer.parseInt(timeStrArr[0]);
                        int minute = Integer.parseInt(timeStrArr[1]);
                        int second = Integer.parseInt(timeStrArr[2]);

                        int calendarYear = calendar.get(Calendar.YEAR);
                        int calendarMonth = calendar.get(Calendar.MONTH) + 1;
                        int calendarDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int calendarHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int calendarMinute = calendar.get(Calendar.MINUTE);
                        int calendarSecond = calendar.get(Calendar.SECOND);

                        // Breaks out once all six fields already match.
                        if (year == calendarYear && month == calendarMonth && day == calendarDay
                                && hour == calendarHour && minute == calendarMinute && second == calendarSecond) {
                            break;
                        } else {
                            // Five left presses bring the cursor to the start before the fields
                            // are set in order.
                            for (int j = 0; j < 5; j++) {
                                onButtonPressed(6);
                                sleepMillions();
                            }
                            // Each field gets |target-screen| up or down presses, then a right
                            // press and 300 ms. For a screen minute of 10 and a target of 13, it
                            // presses up 3 times.
                            modifyDate(calendarYear, year);
                            onButtonPressed(4);
                            Thread.sleep(300);
                            modifyDate(calendarMonth, month);
                            onButtonPressed(4);
                            Thread.sleep(300);
                            modifyDate(calendarDay, day);
                            onButtonPressed(4);
                            Thread.sleep(300);
                            modifyDate(calendarHour, hour);
                            onButtonPressed(4);
                            Thread.sleep(300);
                            modifyDate(calendarMinute, minute);
                            onButtonPressed(4);
                            Thread.sleep(300);
                            modifyDate(calendarSecond, second);
                            Thread.sleep(300);
                        }
                    }
                    // Enter is sent after the loop, whether or not the fields matched.
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dismissing has to run on the UI thread; it closes whatever tipDialog refers to
                // by then.
                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Sets a blocking period. Row 1 holds the start hour and minute, and row 2 the end, with hours
     * at byte columns 10-11 and minutes at 13-14.
     */
    private void inputTimeBlock(int startHour, int startMin, int endHour, int endMin) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    for (int i = 0; i < 3; i++) {
                        String[] strings = lcdString.split("\n");
                        String line1 = strings[1];
                        String line2 = strings[2];
                        byte[] bytes1 = line1.getBytes("GBK");
                        byte[] bytes2 = line2.getBytes("GBK");
                        String timeStr1 = new String(bytes1, StandardCharsets.ISO_8859_1);
                        String timeStr2 = new String(bytes2, StandardCharsets.ISO_8859_1);
                        //封锁开始时分
                        String senStartHour = addSymbol(timeStr1.substring(10, 12), 2).replaceAll(" ", "0");
                        String senStartMin = addSymbol(timeStr1.substring(13, 15), 2).replaceAll(" ", "0");
                        //封锁结束时分
                        String senEndHour = addSymbol(timeStr2.substring(10, 12), 2).replaceAll(" ", "0");
                        String senEndMin = addSymbol(timeStr2.substring(13, 15), 2).replaceAll(" ", "0");

                        // Targets are padded to two digits. Spaces become '0', so 8 gives "08",
                        // and a screen value of " 8" is read as "08".
                        String desStartHour = addSymbol(String.valueOf(startHour), 2).replaceAll(" ", "0");
                        String desStartMin = addSymbol(String.valueOf(startMin), 2).replaceAll(" ", "0");
                        String desEndHour = addSymbol(String.valueOf(endHour), 2).replaceAll(" ", "0");
                        String desEndMin = addSymbol(String.valueOf(endMin), 2).replaceAll(" ", "0");
                        if (senStartHour.equals(desStartHour) && senStartMin.equals(desStartMin)
                                && senEndHour.equals(desEndHour) && senEndMin.equals(desEndMin)) {
                            break;
                        } else {
                            // Moves right 3 columns when the cursor is on row 1, and 7 on any
                            // other row, before editing.
                            int offset = event.cursorPos.y == 1 ? 3 : 7;
                            for (int j = 0; j < offset; j++) {
                                onButtonPressed(4);
                                sleepMillions();
                            }
                            // Minutes are set before hours, and start before end, because each
                            // modifyTime call finishes by stepping left.
                            modifyTime(desStartMin, senStartMin);
                            modifyTime(desStartHour, senStartHour);
                            Thread.sleep(300);
                            modifyTime(desEndMin, senEndMin);
                            modifyTime(desEndHour, senEndHour);
                            Thread.sleep(300);
                        }
                    }
                    // Confirms with enter after three rounds or an earlier match.
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Types a number into the field under the cursor. When isLessThanZero is true, up and down are
     * swapped for every digit.
     */
    private void inputPls(String code, boolean isLessThanZero) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Each round re-reads the row under the cursor. It stops early when the number
                    // on screen equals the typed text.
                    for (int i = 0; i < 3; i++) {
                        Point cursorSize = event.cursorPos;
                        int vertical = cursorSize.y;
                        String line = lcdString.split("\n")[vertical];
                        // Picks out the whole number around the cursor, plus the column of its
                        // last char.
                        NumberBean bean = getLineNumber(line, cursorSize.x);
                        String senCode = bean.text;
                        String text = code.replaceAll("-", "");
                        if (senCode.equals(text)) {
                            break;
                        }
                        // Aligns both numbers. Screen "12.5" and target "3" become "12.5" and
                        // "03.0".
                        String strs[] = constructTwoStr(senCode, text);
                        String fillStr = strs[0];
                        String dstStr = strs[1];
                        if (fillStr.equals(dstStr)) {
                            break;
                        }
                        int lastIndex = bean.lastIndex;
                        // Moves right from the cursor to the last char of the number.
                        for (int j = cursorSize.x; j < lastIndex; j++) {
                            onButtonPressed(4);
                            sleepMillions();
                        }
                        int chAscii = 0;
                        int goalAscii = 0;
                        // Walks from the rightmost char leftwards. For "12.5" to "03.0" it presses
                        // down 5 times, then left, skips the dot, presses up once, then left, and
                        // presses down once.
                        for (int j = dstStr.length(); j > 0; j--) {
                            String goalCh = dstStr.substring(j - 1, j);
                            String fillCh = fillStr.substring(j - 1, j);
                            // A position where either char is not a digit, such as the dot, gets
                            // no press at all, not even a left move.
                            if (isNumber(goalCh) && isNumber(fillCh)) {
                                goalAscii = Integer.parseInt(goalCh);
                                try {
                                    chAscii = Integer.parseInt(fillCh);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    chAscii = 0;
                                }
                                // Presses the difference in one direction. The direction is
                                // reversed when isLessThanZero is true.
                                if (goalAscii > chAscii) {
                                    for (int k = chAscii; k < goalAscii; k++) {
                                        if (!isLessThanZero) {
                                            onButtonPressed(8);
                                        } else {
                                            onButtonPressed(2);
                                        }
                                        sleepMillions();
                                    }
                                } else if (goalAscii < chAscii) {
                                    for (int k = goalAscii; k < chAscii; k++) {
                                        if (!isLessThanZero) {
                                            onButtonPressed(2);
                                        } else {
                                            onButtonPressed(8);
                                        }
                                        sleepMillions();
                                    }
                                }
                                // No left press after the leftmost digit.
                                if (j > 1) {
                                    onButtonPressed(6);
                                    sleepMillions();
                                }
                            }
                        }
                        // Waits 500 ms for the screen to refresh before checking again.
                        Thread.sleep(500);
                    }
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Types the chosen floor text into the field under the cursor, one symbol at a time.
     */
    private void inputFloor(String floorDisplay) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    for (int i = 0; i < 3; i++) {
                        Point cursorSize = event.cursorPos;
                        int vertical = cursorSize.y;
                        String line = lcdString.split("\n")[vertical];
                        // The screen row with spaces removed is what gets compared.
                        String text = line.replaceAll(" ", "");
                        int maxLength = Math.max(floorDisplay.length(), text.length());
                        // Both strings are left-padded with spaces to the same length, so they
                        // line up from the right.
                        String srcStr = addSymbol(floorDisplay, maxLength, " ");
                        String dstStr = addSymbol(text, maxLength, " ");
                        if (srcStr.equals(dstStr)) {
                            break;
                        }
                        // Moves right from the cursor's column until column 12.
                        for (int offset = event.cursorPos.x; offset < 12; offset++) {
                            onButtonPressed(4);
                            sleepMillions();
                        }

                        // Edits from the rightmost symbol leftwards, pressing left between
                        // symbols.
                        for (int index = maxLength; index > 0; index--) {
                            String topStr = dstStr.substring(index - 1, index);
                            String botStr = srcStr.substring(index - 1, index);
                            int topAscii = FloorPromptDialog.getIndex(topStr);
                            int botAscii = FloorPromptDialog.getIndex(botStr);
                            // A symbol that getIndex can't find, or that already matches, is only
                            // stepped over.
                            if (topAscii == -1 || botAscii == -1 || topAscii == botAscii) {
                                if (index > 1) {
                                    onButtonPressed(6);
                                    sleepMillions();
                                }
                                continue;
                            }
                            // The symbol list is treated as a 95-step cycle. A gap under 48 is
                            // covered directly; otherwise the other way is taken, with 95 - count
                            // presses. A screen index of 2 and a target of 90 give 7 down presses.
                            int count = Math.abs(topAscii - botAscii);
                            // A screen symbol below the target is moved up, and one above it is
                            // moved down.
                            if (topAscii < botAscii) {
                                if (count < 48) {
                                    for (int offset = 0; offset < count; offset++) {
                                        onButtonPressed(8);
                                        sleepMillions();
                                    }
                                } else {
                                    for (int offset = 0; offset < 95 - count; offset++) {
                                        onButtonPressed(2);
                                        sleepMillions();
                                    }
                                }
                            } else if (topAscii > botAscii) {
                                if (count < 48) {
                                    for (int offset = 0; offset < count; offset++) {
                                        onButtonPressed(2);
                                        sleepMillions();
                                    }
                                } else {
                                    for (int offset = 0; offset < 95 - count; offset++) {
                                        onButtonPressed(8);
                                        sleepMillions();
                                    }
                                }
                            }

                            if (index > 1) {
                                onButtonPressed(6);
                                sleepMillions();
                            }

                        }
                        // Waits one second before re-reading the screen for the next round.
                        Thread.sleep(1000);
                    }
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Opens a time picker. A chosen date is converted to a Calendar and passed to inputTimeSet.
     * flag 1 passes six true flags to the builder; any other flag passes only the fourth and fifth
     * as true.
     */
    private void showTimePicker(int flag) {
        Calendar currentCalendar = Calendar.getInstance();
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.set(1970, 1, 1);
        endCalendar.set(2100, 12, 31);
        new TimePickerBuilder(activity, new TimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                inputTimeSet(calendar);
            }
        }).s(flag == 1 ? new boolean[]{true, true, true, true, true, true} : new boolean[]{false, false, false, true, true, false})
                .g(activity.getString(R.string.cancel_btn))
                .n(activity.getString(R.string.queding))
                .q(16)
                .l(14)
                .r(activity.getString(R.string.item_select_time))
                .j(false)
                .c(false)
                .p(Color.BLACK)
                .i(Color.GRAY)
                .m(Color.GRAY)
                .f(Color.GRAY)
                .o(Color.WHITE)
                .e(Color.WHITE)
                .h(currentCalendar)
                .k(startCalendar, endCalendar)
                .b(true)
                .d(false)
                .a()
                .t();
    }

    /**
     * text is the target and last is the screen value. It presses down when the target is smaller
     * and up otherwise, |text-last| times, with the configured delay between presses.
     */
    private void modifyDate(int text, int last) {
        for (int i = 0; i < Math.abs(text - last); i++) {
            if (text < last) {
                onButtonPressed(2);
            } else {
                onButtonPressed(8);
            }
            sleepMillions();
        }
    }

    /**
     * Waits for the activity's configured delay between key presses. An interrupt is printed and
     * ignored.
     */
    public void sleepMillions() {
        try {
            Thread.sleep(activity.getSleep());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE hides the bar and resets it to 0; any other value shows it.
     */
    public void setProgressStatue(int visibility) {
        if (visibility == View.GONE) {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }
            if (progressBar.getProgress() > 0) {
                progressBar.setProgress(0, false);
            }
        } else {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * isEnd fills the bar to its maximum; otherwise it shows step.
     */
    public void setProgress(int step, boolean isEnd) {
        progressBar.setProgress(isEnd ? progressBar.getMaxValue() : step, false);
    }


    /**
     * Types an eight-digit action code into row 2, then asks whether to activate. Codes of any
     * other length show a failure toast and send the Esc code.
     */
    public void setActionCode(String actionCode, boolean isExist) {
        // Returns at once when isExist is true, leaving actionCode as it was.
        if (isExist) return;
        // cursorPos is captured here, on the caller's thread, so event must already be set.
        Point cursorSize = event.cursorPos;
        // Stored so that the next screen containing the code keeps lcdString.
        this.actionCode = actionCode;
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Only eight-character codes are typed.
                    if (actionCode.length() == 8) {
                        for (int i = 0; i < 3; i++) {
                            // Row 2 with its spaces removed must hold digits as long as the code.
                            // A shorter row or a non-digit throws, which ends the thread in the
                            // catch with no dialog.
                            String line = lcdString.split("\n")[2];
                            String fillStr = line.replaceAll(" ", "");
                            if (fillStr.equals(actionCode)) {
                                break;
                            }
                            // Moves right from the captured cursor column until column 12.
                            for (int j = cursorSize.x; j < 12; j++) {
                                onButtonPressed(4);
                                sleepMillions();
                            }
                            // Sets digits from right to left, with a left press between digits and
                            // an extra delay after each.
                            for (int j = actionCode.length(); j > 0; j--) {
                                int goalAscii = Integer.parseInt(actionCode.substring(j - 1, j));
                                int chAscii = Integer.parseInt(fillStr.substring(j - 1, j));
                                if (goalAscii > chAscii) {
                                    for (int k = chAscii; k < goalAscii; k++) {
                                        onButtonPressed(8);
                                        sleepMillions();
                                    }
                                } else if (goalAscii < chAscii) {
                                    for (int k = goalAscii; k < chAscii; k++) {
                                        onButtonPressed(2);
                                        sleepMillions();
                                    }
                                }
                                // No left press after the leftmost digit.
                                if (j != 1) {
                                    onButtonPressed(6);
                                    sleepMillions();
                                }
                                Thread.sleep(activity.getSleep());
                            }
                            Thread.sleep(1000);
                        }
                        // After the rounds, the dialog lets the user send Esc (3) to cancel or
                        // enter (1) to confirm.
                        getActivity().runOnUiThread(() -> {
                            QMUIDialog.MessageDialogBuilder messageDialogBuilder = new QMUIDialog.MessageDialogBuilder(getContext());
                            messageDialogBuilder
                                    .setMessage(R.string.activiting)
                                    .addAction(R.string.cancel_btn, (dialog, index) -> {
                                        onButtonPressed(3);
                                        dialog.dismiss();
                                    })
                                    .addAction(R.string.queding, (dialog, index) -> {
                                        onButtonPressed(1);
                                        dialog.dismiss();
                                    })
                                    .create()
                                    .show();
                        });
                    } else {
                        // Toasts on the UI thread and sends the Esc code; the following 0 is
                        // ignored by onButtonPressed.
                        getActivity().runOnUiThread(() -> {
                            ToastUtils.showToast(getContext(), getString(R.string.get_active_code_fail));
                            onButtonPressed(3);
                            onButtonPressed(0);
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }

}
