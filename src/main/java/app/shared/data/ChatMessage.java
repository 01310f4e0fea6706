/*
 * Holds one chat comment: its author's id, email and name, the text, a type and a timestamp. The
 * no-argument constructor and the getters let it be created empty and read field by field; the
 * full constructor fills every field at once. ChatAdapter compares getEmail with the signed-in
 * email.
 */
package app.shared.data;

/** One chat comment as stored under live_video_chats/<app>/<live>/comments. */
public class ChatMessage {
    private String userId;
    private String email;
    private String name;
    private String message;
    private String type;
    private long timestamp;

    public ChatMessage() {
    }

    public ChatMessage(String userId, String email, String name, String message, String type, long timestamp) {
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.message = message;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
