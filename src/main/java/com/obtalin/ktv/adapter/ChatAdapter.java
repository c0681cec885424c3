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
import com.obtalin.ktv.beans.gson.KtvChatInfo;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.ktv.message.KtvMessage;

import java.util.List;

/**
 * The public chat of a KTV room, one line per message: the sender's name (tap: the listener's
 * onUserClicked) and the text. Chat lines carry a KtvChatInfo, gifts (type 21) a KtvGiftInfo;
 * anything else is shown as it is.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    public interface ChatAdapterListener {
        void onUserClicked(long userId, View view);
    }

    private final List<KtvMessage> messages;
    private ChatAdapterListener listener;
    private final Gson gson = new Gson();

    public ChatAdapter(List<KtvMessage> messages) {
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
        final KtvMessage message = messages.get(position);
        String name = null;
        String text = message.content;
        try {
            if (message.type == 21) {
                KtvGiftInfo gift = gson.fromJson(message.content, KtvGiftInfo.class);
                name = gift.name;
                text = holder.itemView.getContext().getString(R.string.ktv_chat_gift, gift.count);
            } else if (message.content != null && message.content.startsWith("{")) {
                KtvChatInfo chat = gson.fromJson(message.content, KtvChatInfo.class);
                name = chat.name;
                text = chat.text;
            }
        } catch (JsonSyntaxException e) {
            // not JSON after all: shown as it is
        }
        holder.nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        holder.nameView.setText(name);
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && message.uid > 0) listener.onUserClicked(message.uid, v);
            }
        });
        holder.textView.setText(text);
    }

    @Override
    public int getItemCount() {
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
