// Stand-in for the phone's Nokia UI API (no registry serves it): the phone's vibrator and lights
// are the device, so vibration is only printed and the lights do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        // Prints instead of vibrating.
        System.out.println("vibra " + frequency + " " + duration);
    }

    public static void stopVibra() {
    }

    public static void setLights(int light, int level) {
    }
}
