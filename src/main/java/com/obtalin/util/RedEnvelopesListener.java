package com.obtalin.util;

import android.view.View;

import com.obtalin.model.gson.RedEnvelopesInfo;

/**
 * What a red envelope card (RedEnvelopesView) tells its host.
 */
public interface RedEnvelopesListener {
    /** The open button was tapped. */
    void onOpenRedEnvelopes(View view, RedEnvelopesInfo info);

    /** The link to who got lucky was tapped. */
    void onShowRedEnvelopesDetail(View view, RedEnvelopesInfo info);

    /**
     * The card's close button was tapped; wish is true when its open button was hidden. Returns
     * false when the host could not act on it.
     */
    boolean onSwitchRedEnvelopes(View view, boolean wish, RedEnvelopesInfo info);

    /** The card was put away by the host's side. */
    void onRedEnvelopesClosed();
}
