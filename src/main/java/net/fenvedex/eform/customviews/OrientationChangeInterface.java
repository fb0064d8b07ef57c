package net.fenvedex.eform.customviews;

/**
 * Lets a screen follow the device sensor again or keep its current orientation.
 */
public interface OrientationChangeInterface {
    /**
     * The screen follows the device sensor again.
     */
    void sensor();

    /**
     * The screen keeps its current orientation.
     */
    void noSensor();
}
