/*
 * Outcome listener: DataAgent.init calls onSuccess, or onError with a message text.
 */
package app.callbacks;

public interface InitCallback {

    void onSuccess();

    void onError(String error);
}
