/*
 * Stand-in for the Android-PickerView wheel library (com.contrarywind, not served by the registry):
 * the adapter a wheel reads its items from. Only the members the app calls.
 */
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
