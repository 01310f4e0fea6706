package app.shared.data;

/**
 * App-wide settings. BASE_API_URL points at the backend; it is read from the "app.baseApiUrl"
 * system property so a run or a test can point it at the server on this machine.
 */
public class AppConfig {
    public static final String APP_ID = "fkjewellers";
    public static String BASE_API_URL = System.getProperty("app.baseApiUrl", "http://localhost:8089");
    public static boolean liveVideoRealTimeViewerCountEnabled = true;
}
