package com.garrilin.step.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.garrilin.step.MainStepActivity;
import com.garrilin.step.tool.PermisionRequest;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for location and storage permissions at launch and moves on to MainStepActivity when none
 * are denied, or when the denied ones can no longer be asked.
 */
public class SplashActivity extends BaseActivity implements PermisionRequest.PermisionView {

  PermisionRequest permisionRequest;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_view);
    permisionRequest = new PermisionRequest(this);
    String[] requestPermissions = new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    permisionRequest.requestPermision(requestPermissions);
  }

  @Override
  protected boolean isFullscreen() {
    return true;
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public void onGranted() {
    startActivity(new Intent(this, MainStepActivity.class));
    // finish() takes the splash off the back stack.
    finish();
  }

  @Override
  public void onDenied(List<String> permisions) {
    // Only the denied permissions that can still be asked are asked again; once the system
    // refuses them without asking (never ask again), the splash goes on without them.
    List<String> askable = new ArrayList<>();
    for (String permision : permisions) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permision)) askable.add(permision);
    }
    if (askable.isEmpty()) onGranted();
    else permisionRequest.requestPermision(askable.toArray(new String[askable.size()]));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only results for request code 1 are handled; other codes are ignored.
    if (requestCode == 1) {
      List<String> disableCodes = new ArrayList<>();
      // permissions and grantResults are parallel arrays. An empty result array leaves
      // disableCodes empty and counts as granted.
      for (int i = 0, length = grantResults.length; i < length; i++) {
        int result = grantResults[i];
        String permision = permissions[i];
        if (result != PackageManager.PERMISSION_GRANTED)
          disableCodes.add(permision);
      }
      if (disableCodes.isEmpty())
        onGranted();
      else
        onDenied(disableCodes);
    }
  }
}
