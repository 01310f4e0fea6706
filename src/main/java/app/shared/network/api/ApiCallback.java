package app.shared.network.api;

/** The answer of an ApiClient call, delivered on the main thread. */
public interface ApiCallback<T> {
    void onSuccess(T response);

    void onFailure(String error);
}
