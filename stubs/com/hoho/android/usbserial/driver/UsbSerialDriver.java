// Stand-in for usb-serial-for-android, which no registry here serves: the type its drivers share.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public interface UsbSerialDriver {
    UsbDevice getDevice();
}
