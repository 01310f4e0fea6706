/*
 * Backs a RecyclerView with a list of ChatMessage. setMessages replaces the whole list, and
 * addMessages appends or prepends a batch; each change triggers a full rebind. Binding shows the
 * message text and either the sender's name or the "you" string. The name's color depends on
 * whether the message's email matches the signed-in email, ignoring case.
 */
package app.shared.modules.live.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.data.ChatMessage;

import com.fkjewellers.R;

import java.util.ArrayList;
import java.util.List;

/** Lists chat messages, oldest first; the signed-in user's own messages (by email) stand apart. */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {
    private final List<ChatMessage> messages;
    private final Context context;
    private final String ownEmail;

    /**
     * The given list is kept by reference, so changes made through the adapter also appear in the
     * caller's list.
     */
    public ChatAdapter(ArrayList<ChatMessage> messages, Context context, String ownEmail) {
        this.messages = messages;
        this.context = context;
        this.ownEmail = ownEmail;
    }

    public ChatAdapter(Context context, String ownEmail) {
        this(new ArrayList<>(), context, ownEmail);
    }

    public void setMessages(List<ChatMessage> newMessages) {
        messages.clear();
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    /** Adds newer messages at the end, or older ones (atEnd false) at the top. */
    public void addMessages(List<ChatMessage> more, boolean atEnd) {
        if (atEnd) {
            messages.addAll(more);
        } else {
            // Inserting at index 0 keeps the batch's own order, so an older batch must already be
            // sorted oldest first.
            messages.addAll(0, more);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        // A null or empty own email matches no message, so nothing is marked as own, even messages
        // whose email is also empty.
        boolean own = ownEmail != null && !ownEmail.isEmpty() && ownEmail.equalsIgnoreCase(message.getEmail());
        holder.name.setText(own ? context.getString(R.string.str_chat_you) : message.getName());
        holder.name.setTextColor(ContextCompat.getColor(context, own ? R.color.chat_own_name : R.color.chat_name));
        holder.message.setText(message.getMessage());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;

        MessageHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvChatName);
            message = view.findViewById(R.id.tvChatMessage);
        }
    }
}
