package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.shared.data.AppConfig;
import backend.BackendServer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.shadows.ShadowDialog;

/** Runs the backend stand-in on a free port of this machine with a copy of the example sale. */
public class LiveSale implements AutoCloseable {
    public final Path dataFile;
    private final BackendServer server;

    public LiveSale(UnaryOperator<String> edit) throws Exception {
        dataFile = Files.createTempFile("live_sale", ".json");
        Files.writeString(dataFile, edit.apply(Files.readString(Paths.get("stubs/backend/live_sale.json"))));
        server = new BackendServer(0, dataFile);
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

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The value stored at ref, as the app's listeners get it. */
    public static Object read(DatabaseReference ref) {
        Object[] value = new Object[1];
        boolean[] done = new boolean[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> done[0]);
        return value[0];
    }

    /** A private field's value (static: owner null) in a screen or a stand-in, as the run left it. */
    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sends a request to the backend stand-in and gives its answer's text. */
    public static String call(String method, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.BASE_API_URL + path).openConnection();
            connection.setRequestMethod(method);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
        Files.deleteIfExists(dataFile);
    }
}
