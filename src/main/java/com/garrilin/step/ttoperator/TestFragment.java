/*
 * Displays the stored fault protocol strings on one screen. When the view is created,
 * readFaultInfo queries the protocol column of tbl_fault_protocol in dataUpload.db and puts the
 * rows, one per line, into tvInfo.
 */
package com.garrilin.step.ttoperator;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;

public class TestFragment extends Fragment {

    private TTOperateActivity activity;

    public static TestFragment newInstance(TTOperateActivity activity) {
        TestFragment fragment = new TestFragment();
        fragment.activity = activity;
        return fragment;
    }

    TextView tvInfo;


    /**
     * Each row's text is followed by a newline, so two rows "a" and "b" show as "a\nb\n".
     */
    private void readFaultInfo() {
        String table = "tbl_fault_protocol";
        String sql = "select protocol from " + table;
        DBHelper dbHelper = new DBHelper(activity, "dataUpload.db");
        Cursor cursor = dbHelper.getDataRow(sql);
        StringBuilder builder = new StringBuilder();
        // An empty table leaves the text blank. An exception during the read keeps the rows
        // appended so far, and the cursor is closed in either case.
        try {
            if (cursor.moveToFirst()) {
                do {
                    String text = cursor.getString(0);
                    builder.append(text).append("\n");
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tvInfo.setText(builder.toString());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates through activity: newInstance sets it, or it is taken from the host when the
        // fragment is recreated. The database is read on the UI thread during view creation.
        if (activity == null && getActivity() instanceof TTOperateActivity) activity = (TTOperateActivity) getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.test_frg_view, container, false);

        tvInfo = view.findViewById(R.id.tv_info);
        // tvInfo must be found before readFaultInfo runs, because that method writes into it.
        readFaultInfo();
        return view;
    }
}
