// Stand-in for usb-serial-for-android, which no registry here serves: the CDC-ACM driver of a device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }
}
