/*
 * Host stand-in: the part of the app's MyApplication (not in the build yet) the SYI module reads,
 * the order number the technician typed in MpuActivity (getManufacturer). Tests of the SYI module
 * run with it as their application and set the number as MpuActivity does.
 */
package host;

import android.app.Application;

public class OrderNoApplication extends Application {
    private String manufacturer;

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
