/*
 * Holds one chat message and turns its epoch-millisecond string into a 24-hour HH:mm label.
 */
package lions.damajectim.schedule;

import android.text.format.DateFormat;

class ChatMessage {

    String sender, text, timeMillis, time;

    ChatMessage(String s, String t, String tm) {
        sender = s;
        text = t;
        timeMillis = tm;
        // A timeMillis that is not a number throws NumberFormatException here.
        time = DateFormat.format("HH:mm", Long.parseLong(timeMillis)).toString();
    }

}
