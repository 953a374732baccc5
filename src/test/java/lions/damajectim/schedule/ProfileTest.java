/*
 * Checks the profile screen and the file and chat lists it opens, reaching them from a schedule
 * opened through AppTest. Rights written to the database while the profile is open must already
 * decide whether files and chat start. Logging out must close the profile, close the schedule when
 * it restarts, and keep the next login screen from moving on. The list tests give the RecyclerView
 * a real size before reading its rows, then compare titles, types, links, senders and bubble sides
 * with the seed.
 */
package lions.damajectim.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

    static Profile openProfile(Schedule schedule) {
        // The profile is reached through menu_menu on the schedule.
        shadowOf(schedule).clickMenuItem(R.id.menu_menu);
        return next(schedule, Profile.class).get();
    }

    /** The list of the files or the chat, opened from the profile. */
    static ViewFiles openList(int button) {
        Profile profile = openProfile(openSchedule());
        profile.findViewById(button).performClick();
        return next(profile, ViewFiles.class).get();
    }

    static RecyclerView layOut(ViewFiles list) {
        RecyclerView rows = list.findViewById(R.id.list);
        // Without measure and layout the RecyclerView binds no rows and getChildAt returns null;
        // 480 by 800 pixels holds every seeded row these tests read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void profileGuardsFilesAndChatAndLogsOut() {
        Schedule schedule = openSchedule();
        Profile profile = openProfile(schedule);
        assertEquals("Иван Петров", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());

        // The keys "4 Файлы" and "6 Общий чат" are Profile.rights indices 3 and 5, the ones
        // clickProfile checks.
        write("Пользователи/student/Права", "4 Файлы", "Нет");
        write("Пользователи/student/Права", "6 Общий чат", "Нет");
        profile.findViewById(R.id.but_files).performClick();
        assertEquals("У вас нет доступа к этой функции", ShadowToast.getTextOfLatestToast());
        // Resetting first makes the next assertion prove that the chat button raised its own
        // refusal.
        ShadowToast.reset();
        profile.findViewById(R.id.but_chat).performClick();
        assertEquals("У вас нет доступа к этой функции", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());

        profile.findViewById(R.id.but_logout).performClick();
        assertTrue(profile.isFinishing());
        // The schedule is still below the profile after logout; it must finish when brought back,
        // and a fresh AppLogin must start nothing.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(schedule);
        assertTrue(schedule.isFinishing());
        assertNull(shadowOf(Robolectric.buildActivity(AppLogin.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void filesOpenInTheViewerAndDownload() {
        ViewFiles files = openList(R.id.but_files);
        RecyclerView rows = layOut(files);
        assertEquals(4, rows.getAdapter().getItemCount());
        // Rows follow the order of the database keys, which puts the photo fourth.
        View photo = rows.getChildAt(3);
        assertEquals("Фото доски", text(photo, R.id.text_title));
        assertEquals("Фотография", text(photo, R.id.text_type));
        assertEquals("Файл Word", text(rows.getChildAt(1), R.id.text_type));

        photo.findViewById(R.id.but_view).performClick();
        OpenPDF viewer = next(files, OpenPDF.class).get();
        assertEquals("Фото доски", viewer.getTitle().toString());
        // A photo's link is loaded as it is, unlike the course PDF, which ScheduleTest expects
        // wrapped in the Google Docs viewer.
        assertEquals("https://example.com/board.jpg", shadowOf((WebView) viewer.findViewById(R.id.WB)).getLastLoadedUrl());

        rows.getChildAt(0).findViewById(R.id.but_load).performClick();
        Intent download = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/list.xlsx", download.getDataString());
    }

    @Test
    public void chatShowsMessagesAndSendsTheUsersOwn() {
        ViewFiles chat = openList(R.id.but_chat);
        RecyclerView rows = layOut(chat);
        assertEquals("Завтра первой пары не будет", text(rows.getChildAt(0), R.id.chat_message));
        assertTrue(text(rows.getChildAt(0), R.id.chat_name).endsWith(" Мария Соколова"));
        // The other sender's message sits on the left and the next seeded one on the right, the
        // side the user's own message takes below.
        assertEquals(Gravity.LEFT, ((LinearLayout) rows.getChildAt(0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((LinearLayout) rows.getChildAt(1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        EditText input = chat.findViewById(R.id.input_message);
        // Sending with an empty field must add nothing, so the count stays at the two seeded
        // messages.
        chat.findViewById(R.id.but_send).performClick();
        idle();
        assertEquals(2, rows.getAdapter().getItemCount());

        input.setText("Где пройдёт консультация?");
        chat.findViewById(R.id.but_send).performClick();
        idle();
        // Lays out again so that a view exists for the new third row.
        layOut(chat);
        View sent = rows.getChildAt(2);
        assertEquals("Где пройдёт консультация?", text(sent, R.id.chat_message));
        assertTrue(text(sent, R.id.chat_name).startsWith("Иван Петров "));
        assertEquals(Gravity.RIGHT, ((LinearLayout) sent).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("", input.getText().toString());
    }
}
