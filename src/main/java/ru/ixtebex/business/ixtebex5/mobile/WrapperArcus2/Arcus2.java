/*
 * Wraps USB access for the Arcus 2 reader. It builds an a2Serial for the given UsbManager and
 * starts a background thread that asks it to re-probe the connected devices every second.
 */
package ru.ixtebex.business.ixtebex5.mobile.WrapperArcus2;

import android.hardware.usb.UsbManager;

import ru.ixtebex.business.ixtebex5.mobile.MainActivity;

public class Arcus2 {
    private MainActivity callbackObject;
    private int socketIndex = 2;
    private UsbManager usbManager;

    public Arcus2(UsbManager usbManager) {
        this.usbManager = usbManager;
        // arcus2Serial must be assigned before the thread starts, because run() calls update() on
        // it and would otherwise see null.
        arcus2Serial = new a2Serial(usbManager);

        updateDevices updateDevices = new updateDevices();
        updateDevices.start();
    }

    public void setCallbackObject(MainActivity callbackObject) {
        this.callbackObject = callbackObject;
    }

    private a2Serial arcus2Serial;

    // Re-scans the connected USB devices once a second
    private class updateDevices extends Thread {
        @Override
        public void run() {
            // An interrupt only prints its stack trace, and the loop continues, so the thread
            // keeps polling for as long as the process runs.
            while (true) {
                try {
                    Thread.sleep(1000);
                    arcus2Serial.update();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
