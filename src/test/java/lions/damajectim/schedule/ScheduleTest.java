/*
 * Exercises the Schedule screen against the seed under a controlled clock. clock() fakes the local
 * weekday and hour by swapping the default time zone, and AsyncTasks run inline so PDF work
 * finishes within a click. The tests cover picking a group, which lessons and week half show for a
 * date and hour, the selectors and swipes, and the tasks dialog. They also cover the course PDF,
 * the auditorium and change lists read from PDFs built on the fly, server notices and the update
 * offer. Rights are switched off by writing keys such as "1 Расписание", and features must turn
 * off without a restart.
 */
package lions.damajectim.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ScheduleTest extends AppTest {

    /**
     * The real zone, kept so that every clock() call and the teardown can return to it.
     */
    private static final TimeZone zone = TimeZone.getDefault();

    @Before
    public void wednesdayMorning() {
        clock(Calendar.WEDNESDAY, 10);
        // Runs AsyncTask work on the calling thread, so a PDF job has finished by the time the
        // click and idle() return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void realClock() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local time to the next such weekday and hour; returns its week-of-year parity. */
    static int clock(int dayOfWeek, int hour) {
        // Starts from the real zone so each call counts from the true current time, not from an
        // earlier shift.
        TimeZone.setDefault(zone);
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, 0);
        // The date only moves forward: if today is already the weekday, the target stays today
        // even when that hour has passed, and the difference comes out negative.
        while (target.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
            target.add(Calendar.DAY_OF_MONTH, 1);
        long now = System.currentTimeMillis();
        // Adding the distance to the target onto the current offset makes local time read as the
        // target right now; from Monday 14:00 to Wednesday 10:00 the offset grows by 44 hours,
        // from 3 to 47 in a UTC+3 zone.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now) + (int) (target.getTimeInMillis() - now), "Test"));
        // Parity is taken with the Russian locale, whose weeks start on Monday, so a Sunday still
        // belongs to the week before the following Monday.
        return Calendar.getInstance(new Locale("ru")).get(Calendar.WEEK_OF_YEAR) % 2;
    }

    static String text(Schedule schedule, int id) {
        return ((TextView) schedule.findViewById(id)).getText().toString();
    }

    /** "Верхняя"/"Нижняя" and the day, as the two selectors show them. */
    static String shown(Schedule schedule) {
        return text(schedule, R.id.select_week) + " " + text(schedule, R.id.select_day);
    }

    /** A PDF of one page with these lines, written as the college's files are; its file URL. */
    static String pdf(String... lines) throws Exception {
        File file = File.createTempFile("schedule", ".pdf");
        file.deleteOnExit();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        // An embedded Identity-H DejaVu font lets iText write the Cyrillic lines as text that can
        // be read back out of the file.
        Font font = new Font(BaseFont.createFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED));
        for (String line : lines)
            document.add(new Paragraph(line, font));
        document.close();
        // The tests write this file: URI into Обучение/Ссылки, the node the schedule reads its PDF
        // links from.
        return file.toURI().toString();
    }

    static void expectViewer(Schedule schedule, String title) {
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        assertEquals(OpenPDF.class.getName(), intent.getComponent().getClassName());
        // The viewer's title comes from the static OpenPDF.pdfTitle, set before the activity
        // starts.
        assertEquals(title, OpenPDF.pdfTitle);
    }

    @Test
    public void groupIsChosenFromTheListAndFromTheMenu() {
        ActivityController<AppLogin> login = Robolectric.buildActivity(AppLogin.class).setup();
        submit(login, "", "student", "secret1", R.id.enter);
        ActivityController<Schedule> first = next(login.get(), Schedule.class);
        AlertDialog groups = latestDialog();
        // OK without a choice must keep the schedule open and put up a new group dialog.
        press(groups, DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.get().isFinishing());
        assertNotSame(groups, latestDialog());

        groups = latestDialog();
        groups.getListView().performItemClick(null, 0, 0);
        press(groups, DialogInterface.BUTTON_POSITIVE);
        // Choosing a group finishes the schedule, and the login screen below reopens it for that
        // group.
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        Schedule schedule = backTo(login);
        assertEquals("Загружено 14.12 09:00", text(schedule, R.id.text_upload));
        // A group added on the server must not pop up a new dialog on the open schedule.
        write("Группы", "3", "1-ТМ");
        assertEquals(groups, latestDialog());

        TextView groupItem = schedule.getWindow().getDecorView().findViewById(R.id.menu_group);
        assertEquals("3-ИС", groupItem.getText().toString());
        groupItem.performClick();
        idle();
        groups = latestDialog();
        // The dialog opened from the menu marks the current group, 3-ИС at index 0.
        assertEquals(0, groups.getListView().getCheckedItemPosition());
        groups.getListView().performItemClick(null, 1, 1);
        press(groups, DialogInterface.BUTTON_POSITIVE);
        assertTrue(schedule.isFinishing());
        Schedule other = backTo(login);
        // The seed has no lessons and no upload stamp for the second group.
        assertEquals("...ДАННЫХ НЕТ...", text(other, R.id.Txt1));
        assertEquals("Никогда", text(other, R.id.text_upload));
    }

    @Test
    public void lessonsShowForWeekAndDayAndFollowRights() {
        int parity = clock(Calendar.WEDNESDAY, 10);
        Schedule schedule = openSchedule();
        // Parity 1 is the upper week; the expected lessons and teachers differ between the two
        // halves.
        boolean upper = parity == 1;
        assertEquals((upper ? "Верхняя" : "Нижняя") + " Среда", shown(schedule));
        assertEquals(upper ? "История" : "Английский язык", text(schedule, R.id.Txt1));
        assertEquals(upper ? "Кузнецова Е.А." : "Смирнова О.И.", text(schedule, R.id.text_tech_1));
        assertEquals("Первая пара 8:30 - 10:00", text(schedule, R.id.text_time_1));
        // An empty fifth pair shows "-" and no teacher.
        assertEquals("-", text(schedule, R.id.Txt5));
        assertEquals("", text(schedule, R.id.text_tech_5));
        assertEquals("Загружено 14.12 09:00", text(schedule, R.id.text_upload));

        // A lesson written on the server shows at once, together with the teacher for that
        // subject.
        write("Обучение/Группы/ИС/Расписание/3 Среда/" + (upper ? "Верхняя" : "Нижняя"), "Пара 2", "Физика");
        assertEquals("Физика", text(schedule, R.id.Txt2));
        assertEquals("Сидоров В.В.", text(schedule, R.id.text_tech_2));

        // Without the schedule right, the slots read "Нет доступа" and the times go blank, with no
        // restart.
        write("Пользователи/student/Права", "1 Расписание", "Нет");
        assertEquals("Нет доступа", text(schedule, R.id.Txt2));
        assertEquals("", text(schedule, R.id.text_time_2));

        write("Пользователи/student/Права", "1 Расписание", "Да");
        {
            // cached lessons show at once on the next start, before the database answers
            ActivityController<AppLogin> login = Robolectric.buildActivity(AppLogin.class).create();
            // Only create() is called for each screen, with no idle(), so this Schedule is read
            // before any queued main-looper work runs.
            Schedule cached = Robolectric.buildActivity(Schedule.class, shadowOf(login.get()).getNextStartedActivity()).create().get();
            assertEquals("Физика", text(cached, R.id.Txt2));
            cached.findViewById(R.id.but_bot_1).performClick();
            assertEquals("https://example.com/kurs3.pdf", Schedule.pdfUrl);
        }
    }

    @Test
    public void weekAndDayFollowDateHourAndServerParameters() {
        // At 19:00 on Wednesday the screen has already moved on to Thursday of the same week half.
        assertEquals(week(clock(Calendar.WEDNESDAY, 19)) + " Четверг", shown(openSchedule()));
        // From Friday 18:00, and also on Sunday morning, it jumps to Monday of the other half,
        // while Friday 17:00 still shows Friday.
        assertEquals(week(1 - clock(Calendar.FRIDAY, 18)) + " Понедельник", shown(reopenSchedule()));
        assertEquals(week(1 - clock(Calendar.SUNDAY, 9)) + " Понедельник", shown(reopenSchedule()));
        int parity = clock(Calendar.FRIDAY, 17);
        Schedule friday = reopenSchedule();
        assertEquals(week(parity) + " Пятница", shown(friday));

        // server parameters take effect on the next start
        write("Параметры", "Неделя", 1);
        // An open schedule keeps its week; the flipped "Неделя" appears only after a reopen.
        assertEquals(week(parity) + " Пятница", shown(friday));
        assertEquals(week(1 - parity) + " Пятница", shown(reopenSchedule()));
        write("Параметры", "Неделя", 0);
        write("Параметры", "День смены", 5);
        // With "Неделя" back at 0 and "День смены" at 5, Friday 17:00 still shows Friday of the
        // flipped half.
        assertEquals(week(1 - parity) + " Пятница", shown(reopenSchedule()));
        assertEquals(week(clock(Calendar.WEDNESDAY, 19)) + " Четверг", shown(reopenSchedule()));
    }

    static String week(int parity) {
        return parity == 1 ? "Верхняя" : "Нижняя";
    }

    @Test
    public void selectorsAndSwipesChangeWeekAndDay() {
        boolean upper = clock(Calendar.WEDNESDAY, 10) == 1;
        Schedule schedule = openSchedule();
        // The day selector steps Wednesday to Thursday, and the week selector is pressed only when
        // the week started upper, so both cases reach lower Thursday.
        schedule.findViewById(R.id.select_day).performClick();
        if (upper)
            schedule.findViewById(R.id.select_week).performClick();
        assertEquals("Нижняя Четверг", shown(schedule));
        assertEquals("Программирование", text(schedule, R.id.Txt2));

        // An upward swipe flips the week and a leftward one steps to the next day, wrapping Friday
        // to Monday. A rightward swipe steps back, a downward one flips the week again, and a
        // 50-pixel diagonal is too short to count.
        swipe(schedule, 0, -300);
        assertEquals("Верхняя Четверг", shown(schedule));
        swipe(schedule, -300, 0);
        assertEquals("Верхняя Пятница", shown(schedule));
        swipe(schedule, -300, 0);
        assertEquals("Верхняя Понедельник", shown(schedule));
        swipe(schedule, 300, 0);
        assertEquals("Верхняя Пятница", shown(schedule));
        swipe(schedule, 0, 300);
        assertEquals("Нижняя Пятница", shown(schedule));
        swipe(schedule, 50, 50);
        assertEquals("Нижняя Пятница", shown(schedule));
    }

    /** A finger moved by dx, dy across the screen. */
    static void swipe(Schedule schedule, float dx, float dy) {
        // Schedule sees only a DOWN at 400,400 and an UP moved by dx, dy; both carry time 0, so no
        // move events or duration are involved.
        schedule.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0));
        schedule.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
    }

    @Test
    public void allTasksNeedRightTwoAndSkipEmptyOnes() {
        Schedule schedule = openSchedule();
        schedule.findViewById(R.id.but_bot_2).performClick();
        String tasks = String.valueOf(shadowOf(latestDialog()).getMessage());
        // Each subject with a task is listed as its name and a colon, then the task, with a blank
        // line between subjects; История must not appear.
        assertTrue(tasks.startsWith("Английский язык:\nАнглийский язык: задачи к следующему занятию\n\nМатематика:"));
        assertTrue(!tasks.contains("История") && tasks.endsWith("Физика: задачи к следующему занятию"));

        for (String subject : new String[] {"Английский язык", "Математика", "Программирование", "Физика"})
            write("Обучение/Группы/ИС/Предметы/" + subject, "Задание", "-");
        schedule.findViewById(R.id.but_bot_2).performClick();
        assertEquals("Информации о задании нет", ShadowToast.getTextOfLatestToast());

        // The key "3 Задания" is the tasks right, index 2.
        write("Пользователи/student/Права", "3 Задания", "Нет");
        ShadowToast.reset();
        schedule.findViewById(R.id.but_bot_2).performClick();
        assertEquals("У вас нет доступа к этой функции", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void courseTimetableOpensInTheViewer() {
        Schedule schedule = openSchedule();
        schedule.findViewById(R.id.but_bot_1).performClick();
        expectViewer(schedule, "3 курс - всё расписание");

        // Built without an intent, the viewer still gets the title and link, because it reads them
        // from statics the click set.
        ActivityController<OpenPDF> viewer = Robolectric.buildActivity(OpenPDF.class).setup();
        assertEquals("3 курс - всё расписание", viewer.get().getTitle().toString());
        // The PDF is shown through the Google Docs viewer, with its URL percent-encoded as the url
        // parameter.
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fexample.com%2Fkurs3.pdf",
                shadowOf((android.webkit.WebView) viewer.get().findViewById(R.id.WB)).getLastLoadedUrl());
        shadowOf(viewer.get()).clickMenuItem(android.R.id.home);
        assertTrue(viewer.get().isFinishing());

        write("Пользователи/student/Права", "1 Расписание", "Нет");
        schedule.findViewById(R.id.but_bot_1).performClick();
        assertEquals("У вас нет доступа к этой функции", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(schedule).getNextStartedActivity());
    }

    @Test
    public void auditoriumsAreReadFromThePdf() throws Exception {
        // The dialog must name only the teacher whose line lists 3-ИС, with 101, the first number
        // of the rooms line; Петров С.Н. is listed for 2-ПК only.
        write("Обучение/Ссылки", "Аудитории", pdf("Аудитории на 15.12.2026", "Преподаватели",
                "Иванова А.П. 3-ИС 2-ПК", "1-АБ", "ауд. 101 202 303", "Петров С.Н. 2-ПК", "ауд. 404"));
        Schedule schedule = openSchedule();
        schedule.findViewById(R.id.but_bot_3).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals("Аудитории на 15.12.2026", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Иванова А.П.\n?. 101", String.valueOf(shadowOf(dialog).getMessage()));
        // The neutral button opens the whole file in the viewer.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        expectViewer(schedule, "Аудитории");

        // A PDF with no rooms line ends in a toast and the viewer instead of a dialog.
        write("Обучение/Ссылки", "Аудитории", pdf("Аудитории на 15.12.2026", "Иванова А.П. 3-ИС"));
        schedule.findViewById(R.id.but_bot_3).performClick();
        idle();
        assertEquals("Это не реально... лучше открою тебе файл", ShadowToast.getTextOfLatestToast());
        expectViewer(schedule, "Аудитории");
    }

    @Test
    public void changesAreReadFromThePdf() throws Exception {
        // For pair 1 only the first subject and teacher after the number are shown, and pair 2,
        // given as "2 - Математика", comes out as a row of dashes.
        write("Обучение/Ссылки", "Изменения", pdf("Изменения на 16.12.2026", "3-ИС 2-ПК", "1", "Физика",
                "Сидоров В.В.", "История", "Кузнецова Е.А.", "2 - Математика", "Иванова А.П."));
        Schedule schedule = openSchedule();
        schedule.findViewById(R.id.but_bot_4).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals("Изменения на 16.12.2026", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("1. Физика \nПреподаватель: Сидоров В.В.\n\n2. - - - - -\n\n", String.valueOf(shadowOf(dialog).getMessage()));

        // When 3-ИС is not in the file, the screen shows a toast and opens the file instead.
        write("Обучение/Ссылки", "Изменения", pdf("Изменения на 16.12.2026", "2-ПК", "1", "Физика"));
        schedule.findViewById(R.id.but_bot_4).performClick();
        idle();
        assertEquals("Это не реально... лучше открою тебе файл", ShadowToast.getTextOfLatestToast());
        expectViewer(schedule, "Изменения");
    }

    @Test
    public void pdfJobsNeedRightOneAFileAndANetwork() throws Exception {
        Schedule schedule = openSchedule();
        write("Обучение/Ссылки", "Изменения", pdf("Изменения на 16.12.2026", "3-ИС", "1", "Физика", "Сидоров В.В."));
        schedule.findViewById(R.id.but_bot_4).performClick();
        idle();
        // A URI to a file that does not exist must end in the not-found toast.
        write("Обучение/Ссылки", "Изменения", new File("missing.pdf").toURI().toString());
        schedule.findViewById(R.id.but_bot_4).performClick();
        idle();
        assertEquals("Файл с изменениями не найден или плохое соединение с сетью", ShadowToast.getTextOfLatestToast());

        // With no active network the auditorium job refuses before any download.
        shadowOf((ConnectivityManager) schedule.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        schedule.findViewById(R.id.but_bot_3).performClick();
        assertEquals("21 век на дворе, а у тебя интернета нет...", ShadowToast.getTextOfLatestToast());

        // The key "2 Изменения", rights index 1, also guards the auditorium button.
        write("Пользователи/student/Права", "2 Изменения", "Нет");
        ShadowToast.reset();
        schedule.findViewById(R.id.but_bot_3).performClick();
        assertEquals("У вас нет доступа к этой функции", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(schedule).getNextStartedActivity());
    }

    @Test
    public void serverNoticesFollowTheirCode() {
        Schedule schedule = openSchedule();
        AlertDialog before = latestDialog();
        // The screen does not react to code 7: no dialog appears.
        write("Управление", "Код", "7");
        assertEquals(before, latestDialog());

        // Title, text and button label are written before the code, because writing the code is
        // what brings up the notice.
        write("Управление", "Заголовок", "Новости");
        write("Управление", "Сообщение", "Сессия начнётся в январе");
        write("Управление", "Кнопка", "Понятно");
        write("Управление", "Код", "3");
        AlertDialog notice = latestDialog();
        assertEquals("Новости", String.valueOf(shadowOf(notice).getTitle()));
        assertEquals("Понятно", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        write("Управление", "Код", "4");
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent store = shadowOf(schedule).getNextStartedActivity();
        // Code 4's neutral button either starts nothing and shows one toast, or starts an activity
        // and shows the other; the test accepts both.
        assertEquals(store == null ? "Удача на твоей стороне!" : "Не угадал :)", ShadowToast.getTextOfLatestToast());

        write("Управление", "Код", "0");
        assertEquals("Предупреждение", String.valueOf(shadowOf(latestDialog()).getTitle()));
        // Code 0 brings up a warning whose negative button closes the schedule.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(schedule.isFinishing());

        Schedule again = reopenSchedule();
        // Code 1 posts a maintenance notification that leads back to AppLogin, and closes the
        // reopened schedule.
        write("Управление", "Код", "1");
        NotificationManager notices = (NotificationManager) again.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification maintenance = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("На сервере ведутся технические работы...", shadowOf(maintenance).getContentText().toString());
        assertEquals(AppLogin.class.getName(), shadowOf(maintenance.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void newerVersionOnTheServerOffersTheUpdate() {
        Schedule schedule = openSchedule();
        // Version 2 on the server must bring up the update dialog; its OK button opens the app's
        // Play Store page.
        write("Параметры", "Версия", 2);
        AlertDialog update = latestDialog();
        assertEquals("Обновление!", String.valueOf(shadowOf(update).getTitle()));
        press(update, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(schedule).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=lions.damajectim.schedule", store.getDataString());
    }
}
