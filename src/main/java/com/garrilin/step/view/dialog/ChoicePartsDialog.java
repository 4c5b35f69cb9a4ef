/*
 * Builds a dialog showing a title, five part check boxes and a switch, and reports the confirmed
 * selection to a listener as a bit mask. onCreateContent inflates the layout and registers the
 * boxes through initCheckDrawableButton into the shared checkBoxes list. It then wires the buttons
 * and the switch. Tapping sure sums one bit per checked box in that list and passes the sum to the
 * listener given to setListener.
 */
package com.garrilin.step.view.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

public class ChoicePartsDialog extends QMUIDialogBuilder {

    TextView tvTitle;
    TextView sure,cancel;
    /**
     * Title text kept from the constructor until onCreateContent puts it into tvTitle.
     */
    private String title;
    /**
     * Context from the constructor, used to load resources in initCheckDrawableButton.
     */
    private Context context;
    private CheckBox ckMain,outCall,carTop,carBox,cpic;
    /**
     * Boxes whose state feeds the mask and follows the switch; created on first use and filled by
     * initCheckDrawableButton in call order, and ckMain is never added.
     */
    private List<CheckBox> checkBoxes;
    private SwitchCompat switchCompat;
    private OnclickListener listener;

    public ChoicePartsDialog(Context context,String msg) {
        super(context);

        this.context = context;
        title = msg;
    }



    /**
     * Puts a right-side checkbox drawable sized by R.dimen.size20 on the box and tags the box with
     * serviceId; ids other than -1 and 8 also append the box to checkBoxes.
     */
    private void initCheckDrawableButton(CheckBox checkBox,int serviceId){
        if(checkBoxes == null){
            checkBoxes = new ArrayList<>();
        }
        int size = (int)  context.getResources().getDimension(R.dimen.size20);

        Drawable drawable = context.getResources().getDrawable(R.drawable.checkbox_bg);

        drawable.setBounds(0, 0, size, size);
        checkBox.setCompoundDrawables(null,null,drawable,null);
        // -1 skips both tagging and registration; 8 is tagged but kept out of the list.
        if(serviceId!=-1){
            checkBox.setTag(serviceId);
            if(serviceId!=8){
                checkBoxes.add(checkBox);
            }
        }

    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.choice_parts_vie,parent,false);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        sure = view.findViewById(R.id.sure);
        cancel = view.findViewById(R.id.cancel);
        ckMain = view.findViewById(R.id.ck_main);
        outCall = view.findViewById(R.id.out_call);
        carTop = view.findViewById(R.id.car_top);
        carBox = view.findViewById(R.id.car_box);
        cpic = view.findViewById(R.id.cpic);
        switchCompat = view.findViewById(R.id.switch_all);

        // These calls fill checkBoxes, which the click and switch listeners below iterate, so they
        // must run first; the list order becomes carTop, carBox, outCall, cpic.
        initCheckDrawableButton(ckMain,8);
        initCheckDrawableButton(carTop,9);
        initCheckDrawableButton(carBox,10);
        initCheckDrawableButton(outCall,31);
        initCheckDrawableButton(cpic,250);
        View.OnClickListener onClickListener = v -> {

                switch (v.getId()){
                    case R.id.cancel:
                        dialog.dismiss();
                        break;
                    case R.id.sure:
                        // Bit 0 is always set; each checked part adds its own bit
                        int selectIndexs = 1;
                        for (int i = 0; i < checkBoxes.size(); i++) {
                            CheckBox checkBox = checkBoxes.get(i);
                            int index = checkBox.isChecked() ? 1:0;
                            // Each box's bit is set by the shift in its case: carTop 1 (value 2),
                            // carBox 2 (4), outCall 3 (8), cpic 4 (16). With carTop and cpic
                            // checked the sum is 1 + 2 + 16 = 19.
                            switch (checkBox.getId()){
                                case R.id.ck_main:
                                    break;
                                case R.id.car_top:
                                    index <<=1;
                                    break;
                                case R.id.car_box:
                                    index <<=2;
                                    break;
                                case R.id.out_call:
                                    index <<=3;
                                    break;
                                case R.id.cpic:
                                    index <<=4;
                                    break;
                            }
                            selectIndexs+=index;
                        }
                        // The listener is called with no null check, so setListener must be called
                        // before sure is tapped.
                        listener.selectIndexs(selectIndexs);
                        dialog.dismiss();
                        break;


                }

        };


        sure.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        // Toggling the switch sets every box in checkBoxes to the switch state, which leaves
        // ckMain unchanged.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for(CheckBox checkBox:checkBoxes){
                checkBox.setChecked(isChecked);
            }
        });


        return view;
    }

    public interface OnclickListener{
        /**
         * Receives the bit mask built when sure is tapped.
         */
        void selectIndexs(int Indexs);
    }

    public void setListener(OnclickListener listener){
        this.listener = listener;
    }
}
