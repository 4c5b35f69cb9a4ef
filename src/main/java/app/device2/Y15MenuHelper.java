/*
 * Builds the Y15 menu labels from string resources and opens the matching screen for a chosen
 * label. getMenuItems and jumpToMenuItem compare the same resource strings, so a label's localized
 * text is the key linking the two, and the factory-level entry is listed only when
 * DeviceCommand.publicPcbType is not 0x20.
 */
package app.device2;

import android.content.Context;

import com.garrilin.yt.activity.y15.Y15BrakeActivity;
import com.garrilin.yt.activity.y15.Y15FireActivity;
import com.garrilin.yt.activity.y15.Y15HighActivity;
import com.garrilin.yt.activity.y15.Y15Level1Activity;
import com.garrilin.yt.activity.y15.Y15LoadActivity;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

import app.comm.DeviceCommand;

public class Y15MenuHelper {

    private final Context context;

    public Y15MenuHelper(Context context) {
        this.context = context;
    }

    public List getMenuItems() {
        List menuList = new ArrayList();
        menuList.add(context.getString(R.string.high));
        menuList.add(context.getString(R.string.load));
        menuList.add(context.getString(R.string.brake));
        menuList.add(context.getString(R.string.fire_state));

        // Board type 0x20 hides the factory-level item, though jumpToMenuItem still opens that
        // screen if its label is passed in.
        if (DeviceCommand.publicPcbType != 0x20) {
            menuList.add(context.getString(R.string.level_factory));
        }
        return menuList;
    }
    /**
     * Matching uses localized text, so item must be a label obtained from this context; an unknown
     * label does nothing, and a null item throws.
     */
    public void jumpToMenuItem(String item) {
        if (item.equals(context.getString(R.string.high))) {
            Y15HighActivity.jump(context);
        } else if (item.equals(context.getString(R.string.load))) {
            Y15LoadActivity.jump(context);
        } else if (item.equals(context.getString(R.string.brake))) {
            Y15BrakeActivity.jump(context);
        } else if (item.equals(context.getString(R.string.fire_state))) {
            Y15FireActivity.jump(context);
        } else if (item.equals(context.getString(R.string.level_factory))) {
            Y15Level1Activity.jump(context);
        }
    }
}
