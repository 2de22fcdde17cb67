package com.torratec.shell;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/** A chat notification's Reply, Mark read and dismiss. What talks to the server runs off the
 *  main thread. */
public class MsgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        String chat = i.getStringExtra("chat"), action = i.getAction();
        if (chat == null || action == null) return;
        // Dismissed: the next message starts a fresh history.
        if (MsgNotify.ACTION_CLEAR.equals(action)) { MsgNotify.clear(c, chat); return; }
        String text = null;
        if (MsgNotify.ACTION_REPLY.equals(action)) {
            Bundle in = RemoteInput.getResultsFromIntent(i);
            CharSequence typed = in == null ? null : in.getCharSequence(MsgNotify.KEY_REPLY);
            if (typed == null) return;
            text = typed.toString();
        } else if (!MsgNotify.ACTION_READ.equals(action)) return;
        final String reply = text;
        final Context app = c.getApplicationContext();
        final PendingResult r = goAsync();
        new Thread(() -> {
            try {
                if (reply != null) reply(app, chat, reply); else read(app, chat);
            } finally { r.finish(); }
        }).start();
    }

    /** Sends the reply; once the server took it, it joins the chat's history. */
    private static void reply(Context c, String chat, String text) {
        int code;
        try { code = Vt.post(c, "send", new JSONObject().put("chat", chat).put("text", text)); }
        catch (Exception e) { code = 0; }
        if (code == 200) {
            MsgNotify.addMine(c, chat, text);
            MsgNotify.post(c, chat, true, null);
        } else {
            MsgNotify.post(c, chat, true, c.getString(R.string.not_sent));
        }
    }

    /** Marks the chat read up to its last message, then clears its notification. */
    private static void read(Context c, String chat) {
        try { Vt.post(c, "read", new JSONObject().put("chat", chat).put("mid", MsgNotify.lastId(c, chat))); }
        catch (Exception ignored) {}
        MsgNotify.clear(c, chat);
    }
}
