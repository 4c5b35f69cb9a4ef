/*
 * Maps layout resource ids and binding ids for data binding, but registers no layouts of its own.
 * Both lookup tables, for layouts and for tag requirements, are empty, so binder requests return
 * null and layout names resolve to 0. The only binding name known is id 0. collectDependencies
 * hands the base adapters mapper to the caller so that it can be searched too.
 */
package com.garrilin.ytsmartopen;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final SparseIntArray tagRequired;

    static {
        tagRequired = new SparseIntArray(0);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int resId) {
        // SparseIntArray.get returns 0 for an absent key, so with the empty table this test is
        // false and no exception is thrown.
        if (tagRequired.get(resId) > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int resId) {
        // The null and length checks come first, so views[0] is only read from a non-empty array.
        if (views != null && views.length != 0 && tagRequired.get(resId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public List collectDependencies() {
        ArrayList result = new ArrayList(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int id) {
        return BrIdLookup.brNames.get(id);
    }

    @Override
    public int getLayoutId(String resName) {
        if (resName == null) {
            return 0;
        }
        Integer tmpId = LayoutIdLookup.layoutIds.get(resName);
        return tmpId == null ? 0 : tmpId;
    }

    private static abstract class BrIdLookup {
        static final SparseArray<String> brNames;

        static {
            brNames = new SparseArray<String>(1);
            brNames.put(0, "_all");
        }
    }

    private static abstract class LayoutIdLookup {
        static final HashMap<String, Integer> layoutIds;

        static {
            layoutIds = new HashMap<String, Integer>(0);
        }
    }
}
