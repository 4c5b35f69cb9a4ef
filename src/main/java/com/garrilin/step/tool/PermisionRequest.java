package com.garrilin.step.tool;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the view's activity for the permissions it does not hold yet, with request code 1; the
 * activity hands the answer on (onGranted / onDenied). With none missing, onGranted at once.
 */
public class PermisionRequest {
    private static final int REQUEST_CODE = 1;
    private final PermisionView view;

    public interface PermisionView {
        Activity getActivity();

        void onGranted();

        void onDenied(List<String> permisions);
    }

    public PermisionRequest(PermisionView view) {
        this.view = view;
    }

    public void requestPermision(String[] permisions) {
        List<String> missing = new ArrayList<>();
        for (String permision : permisions) {
            if (ContextCompat.checkSelfPermission(view.getActivity(), permision) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permision);
            }
        }
        if (missing.isEmpty()) {
            view.onGranted();
        } else {
            ActivityCompat.requestPermissions(view.getActivity(), missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
