/*
 * Binds a tip's text to a TextView and makes a tap hand the stored red envelope to the room view.
 * The listener is read when the tap happens, so setListener may be called before or after apply.
 * With no listener, the tap does nothing.
 */
package com.obtalin.ktv.beans.tip;

import android.view.View;
import android.widget.TextView;

import com.obtalin.component.SingleTipView;
import com.obtalin.ktv.KtvRoomSettings;
import com.obtalin.model.gson.RedEnvelopesInfo;

/**
 * A tip line of a KTV room about a red envelope; tapping it opens the envelope.
 */
public class KtvTipInfo implements SingleTipView.TipMessage {
    private final String text;
    private final RedEnvelopesInfo envelope;
    private KtvRoomSettings.KtvRoomView listener;

    public KtvTipInfo(String text, RedEnvelopesInfo envelope) {
        this.text = text;
        this.envelope = envelope;
    }

    public void setListener(KtvRoomSettings.KtvRoomView listener) {
        this.listener = listener;
    }

    @Override
    public void apply(TextView view) {
        view.setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOpenRedEnvelopes(v, envelope);
            }
        });
    }
}
