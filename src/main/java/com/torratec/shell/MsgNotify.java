/*
 * Turns incoming message payloads into per-chat conversation notifications backed by a small
 * shared-preferences store named vtn. show normalises the payload, appends the message to the
 * chat's history and saves title, last id, group and sos flags under keys prefixed h, t, m, g and
 * a plus the chat id. post then rebuilds the whole notification from that store, and summary
 * recounts every h entry to decide whether the group summary exists. clear and addMine edit the
 * same keys, so any new per-chat key must also be removed in clear.
 */
package com.torratec.shell;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

import org.json.JSONArray;

/**
 * Message notifications: one notification per chat (grouped under one summary),
 * MessagingStyle so the recent conversation stacks inside it with sender names,
 * Reply/Mark-read buttons, tap-to-open and swipe-dismiss. The last messages of each
 * chat are kept in shared preferences so the notification can be re-posted.
 */
final class MsgNotify {
    /**
     * Group key shared by every chat notification and the summary, so the system bundles them
     * together.
     */
    static final String GROUP = "vt_msgs";
    /**
     * One id for every chat and for the chat-less fallback; the tag is what keeps chats apart,
     * since notify replaces an existing notification with the same tag and id.
     */
    static final int ID = 2;

    /**
     * Actions carried by the broadcast intents built in act; the receiver has to match these exact
     * strings.
     */
    static final String ACTION_READ = "com.torratec.veritalk.READ";
    static final String ACTION_CLEAR = "com.torratec.veritalk.CLEAR";
    static final String ACTION_REPLY = "com.torratec.veritalk.REPLY";
    /**
     * RemoteInput result key under which the typed reply text arrives with ACTION_REPLY.
     */
    static final String KEY_REPLY = "reply";

    private MsgNotify() {}

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("vtn", Context.MODE_PRIVATE);
    }
    /**
     * Tag for a chat, e.g. chat id 42 gives chat-42; post and clear must build the same tag to
     * replace or cancel it.
     */
    static String tag(String chat) { return "chat-" + chat; }

    /** Append a message for a chat and (re)post its MessagingStyle notification. */
    static void show(Context c, Map<String, String> d, boolean sos) {
        String chat = val(d, "chat");
        // Prefers text over body and sender over from; a present but empty text falls back to
        // body, and any missing key reads as empty through val.
        String body = val(d, val(d, "text").isEmpty() ? "body" : "text");
        String from = val(d, val(d, "sender").isEmpty() ? "from" : "sender");
        String title = val(d, "title").isEmpty() ? c.getString(R.string.app_name) : val(d, "title");
        // Only the exact string 1 marks a group conversation; any other value, or a missing key,
        // means false.
        boolean group = "1".equals(d.get("group"));
        String mid = val(d, "mid");

        // Without a chat id there is no history to stack, so a plain one-off notification is
        // posted under the payload's tag, or vt-misc, and nothing is stored.
        if (chat.isEmpty()) {
            Notification n = Vt.builder(c, Vt.chMsg(c))
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setContentIntent(Vt.openApp(c, null, 29)).build();
            c.getSystemService(NotificationManager.class).notify(d.get("tag") == null ? "vt-misc" : d.get("tag"), ID, n);
            return;
        }
        JSONArray arr;
        // A missing or unparsable history starts over as an empty array instead of aborting the
        // notification.
        try { arr = new JSONArray(store(c).getString("h" + chat, "[]")); } catch (Exception e) { arr = new JSONArray(); }
        // Each entry is a three-element array of sender, text and time in millis, with the title
        // standing in for an empty sender. Only the newest 8 are kept, so a ninth message drops
        // the oldest.
        try { arr.put(new JSONArray().put(from.isEmpty() ? title : from).put(body).put(System.currentTimeMillis())); while (arr.length() > 8) arr.remove(0); } catch (Exception e) {}

        // Title, last message id and both flags are overwritten by every message, so the latest
        // payload decides them; apply updates the in-memory values at once, which post reads right
        // after.
        store(c).edit().putString("h" + chat, arr.toString()).putString("t" + chat, title).putString("m" + chat, mid)
                .putBoolean("g" + chat, group).putBoolean("a" + chat, sos).apply();
        // Not silent, so each new message can alert again.
        post(c, chat, false, null);
    }

    /**
     * Rebuilds a chat's notification entirely from the store. silent sets only-alert-once so an
     * update does not ring again, and selfReply shows a just-sent reply without storing it.
     * Nothing is posted when the history is missing, unparsable or empty.
     */
    static void post(Context c, String chat, boolean silent, String selfReply) {
        SharedPreferences sp = store(c);
        JSONArray arr; try { arr = new JSONArray(sp.getString("h" + chat, "[]")); } catch (Exception e) { return; }
        if (arr.length() == 0) return;
        String title = sp.getString("t" + chat, c.getString(R.string.app_name));
        boolean group = sp.getBoolean("g" + chat, false);
        boolean sos = sp.getBoolean("a" + chat, false);
        String me = c.getString(R.string.you);

        Notification.MessagingStyle style;
        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 the user is a Person and group conversations are flagged; older versions
            // take the user's name as a plain string.
            style = new Notification.MessagingStyle(new Person.Builder().setName(me).build()).setGroupConversation(group);
        } else {
            style = new Notification.MessagingStyle(me);
        }
        // On 28 and later the conversation title is set only for groups; older versions always get
        // it.
        if (group || Build.VERSION.SDK_INT < 28) style.setConversationTitle(title);
        String lastText = "";
        for (int i = 0; i < arr.length(); i++) {
            JSONArray m = arr.optJSONArray(i); if (m == null) continue;
            // lastText ends as the newest entry's text and becomes the collapsed content text.
            String sender = m.optString(0); lastText = m.optString(1); long ts = m.optLong(2);
            if (Build.VERSION.SDK_INT >= 28) {
                // A sender equal to the localized you string is rendered as the user's own message
                // with no Person; the name doubles as the key, so messages from one name share a
                // key.
                Person p = sender.equals(me) ? null : new Person.Builder().setName(sender).setKey(sender).build();
                style.addMessage(new Notification.MessagingStyle.Message(lastText, ts, p));
            } else style.addMessage(new Notification.MessagingStyle.Message(lastText, ts, sender.equals(me) ? null : sender));
        }
        // The reply is displayed as the user's own message but not persisted; addMine is what
        // stores it.
        if (selfReply != null) style.addMessage(new Notification.MessagingStyle.Message(selfReply, System.currentTimeMillis(), (CharSequence) null));

        // Per-chat offset in 0..99999 for request codes; each action adds its own base so one
        // chat's tap, reply, read and delete intents do not replace each other.
        int rc = Math.abs(chat.hashCode() % 100000);
        // Chats flagged sos use the vt_alerts channel, all others the channel from Vt.chMsg.
        Notification.Builder b = Vt.builder(c, sos ? "vt_alerts" : Vt.chMsg(c))
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFF0E2A47)
            .setStyle(style).setContentTitle(title).setContentText(lastText)
            .setCategory(Notification.CATEGORY_MESSAGE).setGroup(GROUP).setOnlyAlertOnce(silent)
            .setShowWhen(true).setNumber(arr.length()).setAutoCancel(true)
            .setContentIntent(Vt.openApp(c, "#/c/" + chat, 30000 + rc))      // tap opens this chat
            .setDeleteIntent(PendingIntent.getBroadcast(c, 60000 + rc, act(c, ACTION_CLEAR, chat), Vt.piFlags())); // X clears it
        // Before API 26 there are no channels, so priority and sound and vibration defaults are
        // set here; silent drops the defaults.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(silent ? 0 : Notification.DEFAULT_ALL);

        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY).setLabel(c.getString(R.string.reply)).build();
        // The reply intent has to be mutable on 31 and later so the system can add the typed text;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent ra = PendingIntent.getBroadcast(c, 40000 + rc, act(c, ACTION_REPLY, chat),
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        Notification.Action reply = new Notification.Action.Builder(null, c.getString(R.string.reply), ra).addRemoteInput(ri).build();
        Notification.Action read = new Notification.Action.Builder(null, c.getString(R.string.mark_read),
            PendingIntent.getBroadcast(c, 50000 + rc, act(c, ACTION_READ, chat), Vt.piFlags())).build();
        b.addAction(reply).addAction(read);

        c.getSystemService(NotificationManager.class).notify(tag(chat), ID, b.build());
        // Every post recounts chats, so the summary appears as soon as a second chat has messages.
        summary(c);
    }

    /** Group summary, shown only while two or more chats have pending messages. */
    private static void summary(Context c) {
        SharedPreferences sp = store(c);
        int total = 0, chats = 0;
        // Scans every key starting with h and skips values that fail to parse; e.g. histories of 3
        // and 2 entries give total 5 across 2 chats.
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (!e.getKey().startsWith("h")) continue;
            try { int n = new JSONArray(String.valueOf(e.getValue())).length(); if (n > 0) { total += n; chats++; } } catch (Exception ex) {}
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // With fewer than two active chats the summary is cancelled, leaving a single chat to show
        // alone.
        if (chats < 2) { nm.cancel("vt-sum", 3); return; }
        String sum = total + " " + c.getString(R.string.messages_from) + " " + chats + " " + c.getString(R.string.chats);
        Notification n = Vt.builder(c, Vt.chMsg(c)).setSmallIcon(R.drawable.ic_stat).setColor(0xFF0E2A47)
            .setContentTitle(c.getString(R.string.app_name)).setContentText(sum)
            .setStyle(new Notification.InboxStyle().setSummaryText(sum)).setGroup(GROUP).setGroupSummary(true)
            .setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(Vt.openApp(c, null, 29999)).build();
        nm.notify("vt-sum", 3, n);
    }

    /** Dismiss a chat's notification and drop its persisted history. */
    static void clear(Context c, String chat) {
        if (chat == null || chat.isEmpty()) return;
        // Removes every per-chat key that show writes; dropping the h entry is what stops summary
        // from counting this chat.
        store(c).edit().remove("h" + chat).remove("t" + chat).remove("m" + chat).remove("g" + chat).remove("a" + chat).apply();
        c.getSystemService(NotificationManager.class).cancel(tag(chat), ID);
        summary(c);
    }

    /**
     * Last stored message id for the chat, or 0 when none was stored.
     */
    static String lastId(Context c, String chat) { return store(c).getString("m" + chat, "0"); }

    /** Append our own sent reply to the stacked conversation. */
    static void addMine(Context c, String chat, String text) {
        // Stores the user's reply in the same entry format with the you string as sender, which
        // post renders as the user's own; it does not repost, and any failure is ignored.
        try {
            SharedPreferences sp = store(c);
            JSONArray arr = new JSONArray(sp.getString("h" + chat, "[]"));
            arr.put(new JSONArray().put(c.getString(R.string.you)).put(text).put(System.currentTimeMillis()));
            sp.edit().putString("h" + chat, arr.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * Explicit intent to MsgReceiver with the chat id as the chat extra; extras do not count
     * toward PendingIntent identity, so the request code is what separates chats.
     */
    private static Intent act(Context c, String action, String chat) {
        return new Intent(c, MsgReceiver.class).setAction(action).putExtra("chat", chat);
    }
    private static String val(Map<String, String> d, String k) { String v = d.get(k); return v == null ? "" : v; }
}
