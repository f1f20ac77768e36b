/*
 * Listener with a single method that takes no arguments and returns nothing.
 */
package app.callbacks;

public interface EndCallback {

    void onEnd();
}
