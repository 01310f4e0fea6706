package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.shared.data.AppConfig;
import backend.BackendServer;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** Runs the backend stand-in on a free port of this machine with a copy of the example sale. */
public class LiveSale implements AutoCloseable {
    public final Path data;
    private final BackendServer server;

    public LiveSale(UnaryOperator<String> edit) throws Exception {
        data = Files.createTempFile("live_sale", ".json");
        Files.writeString(data, edit.apply(Files.readString(Paths.get("stubs/backend/live_sale.json"))));
        server = new BackendServer(0, data);
        server.start();
        AppConfig.BASE_API_URL = "http://localhost:" + server.getPort();
        db().setValue(null);
    }

    public static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** The live video's node under live_video_chats or live_video_info. */
    public static DatabaseReference node(String top) {
        return db().child(top).child(AppConfig.APP_ID).child("live-1001");
    }

    /**
     * Runs the main looper, its clock moving on with real time, until the condition holds (up to
     * 10 s), as the app's callbacks arrive.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
        Files.deleteIfExists(data);
    }
}
