package com.gearup.speed;

/**
 * Stand-in for the native speed-up engine (outside code that changes the game's clock): it holds
 * the rate and whether it runs.
 */
public class SpeedEngine {

    private static volatile float rate = 1f;
    private static volatile boolean running;

    public static void setRate(float newRate) {
        rate = newRate;
    }

    public static float rate() {
        return rate;
    }

    public static void start() {
        running = true;
    }

    public static void stop() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }
}
