/*
 * Sets a Button's background drawable, text color and text size to one of five looks chosen by a
 * style number, resolving colors through the application context. Codes 1, 10, 11 and 12 each pick
 * their own drawable and color at 20 dip; any other code gets the default look at 22 dip. A
 * missing resource is logged instead of thrown, and whatever was set before the failure stays
 * applied.
 */
package com.garrilin.smart.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.Button;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.ytsmartopen.R;

public class StyleUtils {

    private static final String TAG = "YT**StyleUtils";

    public static void changeButton(Button button,int iStyle){

        try{
            switch (iStyle){

                case 1:
                    button.setBackgroundResource(R.drawable.shape_bt_white);
                    button.setTextColor( MyApplication.getAppContext().getResources().getColor(R.color.text_blue));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                    break;

                case 10:
                    button.setBackgroundResource(R.drawable.shape_bt_on);
                    button.setTextColor( MyApplication.getAppContext().getResources().getColor(R.color.color_button0));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                    break;

                case 11:
                    button.setBackgroundResource(R.drawable.shape_bt_off);
                    button.setTextColor( MyApplication.getAppContext().getResources().getColor(R.color.color_button1));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                    break;

                case 12:
                    button.setBackgroundResource(R.drawable.shape_bt_warn);
                    button.setTextColor( MyApplication.getAppContext().getResources().getColor(R.color.black));
                    // Unit 1 is the value of TypedValue.COMPLEX_UNIT_DIP, so this matches the 20
                    // dip of the other cases.
                    button.setTextSize(1, 20);
                    break;

                // Any code not listed above, including 0 and negative numbers, falls here and gets
                // the larger 22 dip text.
                default:
                    button.setBackgroundResource(R.drawable.shape_bt_clear);
                    button.setTextColor( MyApplication.getAppContext().getResources().getColor(R.color.text_white));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
                    break;
            }

        }catch (Resources.NotFoundException e){
            LogModel.printLog(TAG,e);
        }


    }
}
