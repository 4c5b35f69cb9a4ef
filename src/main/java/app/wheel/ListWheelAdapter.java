package app.wheel;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

/**
 * Wheel adapter backed by a list.
 * Indices outside the list yield an empty string.
 */
public class ListWheelAdapter implements WheelAdapter {

    private List items;

    /**
     * Constructor
     *
     * @param items the list
     */
    public ListWheelAdapter(List items) {
        this.items = items;
    }

    @Override
    public Object getItem(int index) {
        // Out-of-range indices, negatives included, return "" instead of throwing, so the wheel
        // can ask past either end.
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return "";
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public int indexOf(Object o) {
        // Returns -1 when the item is absent, as List.indexOf does.
        return items.indexOf(o);
    }
}
