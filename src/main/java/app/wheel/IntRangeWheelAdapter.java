/*
 * Presents the integers minValue to maxValue inclusive as wheel items, so 1 to 12 gives 12 items,
 * with index 0 showing 1.
 */
package app.wheel;

import com.contrarywind.adapter.WheelAdapter;

public class IntRangeWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;

    public IntRangeWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return minValue + index;
        }
        return 0;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public int indexOf(Object o) {
        try {
            // A null or non-Integer argument ends in the catch and gives -1; integers outside the
            // range are not checked.
            return (int) o - minValue;
        } catch (Exception e) {
            return -1;
        }
    }
}
