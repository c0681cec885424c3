/*
 * Binds each KtvMsgInfo of the list it was given to a row of item_ktv_chat. A gift message shows
 * the gift's name and a count line from the string resources, and falls back to the raw nick and
 * text when the JSON does not parse. The list is read directly on each bind, so the owner must
 * tell the adapter of every insert and removal for the rows to match.
 */
package com.obtalin.ktv.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obtalin.R;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;

import java.util.List;

/**
 * The public chat of a KTV room, one line per message: the sender's name (tap: the listener's
 * onUserClicked) and the text. A gift (type KtvManager.TYPE_GIFT) carries a KtvGiftInfo; the
 * name of a system line is its title.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    public interface ChatAdapterListener {
        void onUserClicked(long userId, View view);
    }

    /**
     * Held as given, not copied; KtvManager's live message list fits here, since its listener
     * reports positions in it.
     */
    private final List<KtvMsgInfo> messages;
    private ChatAdapterListener listener;
    /**
     * One Gson instance serves every bind.
     */
    private final Gson gson = new Gson();

    public ChatAdapter(List<KtvMsgInfo> messages) {
        this.messages = messages;
    }

    public void setListener(ChatAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ktv_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final KtvMsgInfo message = messages.get(position);
        String name = message.getNick();
        String text = message.getMsg();
        if (message.getType() == KtvManager.TYPE_GIFT) {
            try {
                KtvGiftInfo gift = gson.fromJson(message.getMsg(), KtvGiftInfo.class);
                // The gift's sender name replaces the nick, and the text becomes the ktv_chat_gift
                // string filled with the gift count.
                name = gift.name;
                text = holder.itemView.getContext().getString(R.string.ktv_chat_gift, gift.count);
            } catch (JsonSyntaxException e) {
                // not a gift after all: shown as it is
            }
        }
        // TextUtils.isEmpty covers both null and zero length, so a tip line with no title shows
        // only its text.
        holder.nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        holder.nameView.setText(name);
        // Set again on each bind because holders are recycled; the click reads the message
        // captured for this position.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lines without a positive uid don't react to taps.
                if (listener != null && message.getUid() > 0) listener.onUserClicked(message.getUid(), v);
            }
        });
        holder.textView.setText(text);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return messages == null ? 0 : messages.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView textView;

        Holder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            textView = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }
}
