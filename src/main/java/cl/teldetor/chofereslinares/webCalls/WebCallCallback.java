package cl.teldetor.chofereslinares.webCalls;

/**
 * Callback reutilizable para las clases de web call.
 */
public interface WebCallCallback<T> {
    void onSuccess(T result);
    void onError(String errorMsg);
}
