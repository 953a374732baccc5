/*
 * Runs the main timetable screen: it works out which week (upper or lower) and weekday to open on,
 * fills five lesson rows from a cached [week][day][slot] array, and keeps that cache in step with
 * a Firebase Realtime Database. onCreate first restores cached lessons, tasks, lesson times, links
 * and group names from SharedPreferences and draws them, then registers database listeners through
 * listen so that onDestroy can detach them all. The schedule listener runs parseSchedule, which
 * rewrites the arrays, stores them through saveSchedule and redraws through refreshViews.
 * Profile.rights gates the features by index: 0 for the timetable and course files, 1 for changes
 * and auditoriums, and 2 for the task list. PdfLoadTask downloads a linked PDF in the background,
 * and showChanges or showAudit extract the selected group's part, opening the OpenPDF screen
 * instead when parsing fails.
 */
package lions.damajectim.schedule;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.roughike.swipeselector.OnSwipeItemSelectedListener;
import com.roughike.swipeselector.SwipeItem;
import com.roughike.swipeselector.SwipeSelector;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

/**
 * Главное расписание
 */

public class Schedule extends AppCompatActivity {

    /**
     * This class only reads prefs and writes through editor and never assigns either, so both must
     * be set before the activity starts; onCreate dereferences prefs at once.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    /**
     * Filled from the installed package's versionName in onCreate; if the lookup fails it keeps
     * whatever it held before.
     */
    public static String appVersion;

    /**
     * Restored in onCreate only when their keys exist; being static, they otherwise keep the value
     * left by an earlier instance in the same process.
     */
    public static int designMode, backgroundColor, barColor;
    /**
     * Set by openCategory from links before either PdfLoadTask or OpenPDF is started.
     */
    public static String pdfUrl;

    /**
     * week is 0 for the lower (Нижняя) and 1 for the upper (Верхняя) week, matching the first
     * index of lessonData; day is 1 to 5 for Monday to Friday once onCreate has normalised it;
     * weekOffset and dayCount come from the server parameters and are cached together as one
     * string.
     */
    private int week, weekOffset, dayCount, day, hour, homeworkCount, storedTab;
    /**
     * Number of cached group names; it sizes groupNames in loadFromPrefs and is replaced by the
     * child count whenever the group list arrives.
     */
    private int groupCount;

    /**
     * Text of the PDF's first page, written by PdfLoadTask on its worker thread and read by the
     * parser it starts; left null when download or extraction fails.
     */
    private String pdfText;
    /**
     * Indexed [week][day][slot] with week 0 or 1 and day and slot 1 to 5; index 0 of the last two
     * dimensions is never filled by the loops here.
     */
    private String[][][] lessonData;
    /**
     * Row 0 holds status text: column 0 is shown in uploadText and column 1, the local time of the
     * last update, in downloadText. Rows 1 onward hold subject, task and teacher, searched by
     * findTeacher and listed by showAllTasks.
     */
    private String[][] homeworkTable;
    /**
     * links has six entries whose index is the category number used by openCategory: 0
     * auditoriums, 1 to 4 the courses, 5 changes. lessonTimes holds the five lesson time labels.
     */
    private String[] groupNames, lessonTimes, links;
    private String selectedGroup;

    /**
     * Index i in each array shows lesson slot i + 1 of the selected day.
     */
    private AutofitTextView[] taskViews, techViews;
    private TextView[] timeViews;
    private TextView uploadText, downloadText;
    private RelativeLayout background;

    private SwipeSelector weekSelector, daySelector;

    private ContextThemeWrapper themeContext;
    private AlertDialog.Builder dialogBuilder;
    /**
     * One dialog shared by loadGroups and PdfLoadTask; PdfLoadTask makes it cancelable and sets
     * its own cancel listener on every run.
     */
    private ProgressDialog progressDialog;
    private MenuItem groupMenuItem;
    private ConnectivityManager connectivity;
    private DatabaseReference scheduleRef, controlRef, profileRef, enterRef;
    /**
     * Maps each registered listener to the reference it was added to, so onDestroy can remove it
     * from the same location.
     */
    private final Map<ValueEventListener, DatabaseReference> listeners = new HashMap<>();

    /**
     * auditoriumsCategory and changesCategory double as indices into links; fridayItem is the day
     * selector's Friday position; resetOption makes saveSchedule overwrite the cache with
     * placeholders before storing it.
     */
    private final int
            auditoriumsCategory = 0,
            resetOption = 1,
            fridayItem = 4,
            changesCategory = 5;

    private Boolean loaded = false;

    /**
     * Keys under which the settings are stored; the strings are used as they stand and must stay
     * the same, or values saved earlier are no longer found.
     */
    private String
            selectedGroupKey = "oynrbdmpuq",
            weekKey = "ke8Vaf4WcH",
            groupCountKey = "rgdvubdvth",
            homeworkCountKey = "orvatrefwc",
            designModeKey = "tybdcerqas",
            backgroundColorKey = "poiujmnbgt",
            barColorKey = "lkmjnhvreq",
            storedTabKey = "zserfvbhui";

    /**
     * Puts the separator only between numbers, never after the last; joinInts(" ", 1, 6) gives "1
     * 6" and no numbers give an empty string. onCreate splits this result on spaces.
     */
    public static String joinInts(String seperator, int... list) {
        if (list.length == 0)
            return "";
        else {
            StringBuilder Result = new StringBuilder("");
            Result.append(list[0]);
            for (int i = 1; i < list.length; i++) {
                Result.append(seperator).append(list[i]);
            }
            return Result.toString();
        }
    }

    /** Открываем главное расписание */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);
        setTitle("Расписание");
        try {
            // versionName is cached in the static appVersion; a missing package only prints the
            // stack trace.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every AlertDialog on this screen is built on this wrapper so that it uses the
        // MyAlertDialog style.
        themeContext = new ContextThemeWrapper(this, R.style.MyAlertDialog);
        // Starts non-cancelable for the first-run group loading; PdfLoadTask later switches it to
        // cancelable.
        progressDialog = new ProgressDialog(Schedule.this);
        progressDialog.setCancelable(false);
        connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each stored value is read only when its key exists, so on first launch groupCount stays
        // 0 and selectedGroup stays null, which later makes loadGroups open the group chooser.
        if(prefs.contains(groupCountKey))
            groupCount = prefs.getInt(groupCountKey, 0);

        if(prefs.contains(selectedGroupKey))
            selectedGroup = prefs.getString(selectedGroupKey, "");

        if(prefs.contains(designModeKey))
            designMode = prefs.getInt(designModeKey, 0);

        if(prefs.contains(backgroundColorKey))
            backgroundColor = prefs.getInt(backgroundColorKey, 0);

        if(prefs.contains(barColorKey))
            barColor = prefs.getInt(barColorKey, 0);

        if(prefs.contains(storedTabKey))
            storedTab = prefs.getInt(storedTabKey, 0);

        // Defaults used when no week string is stored: no offset, and a switch day of 6, which no
        // weekday from 1 to 5 reaches.
        weekOffset = 0;
        dayCount = 6;

        // The stored string holds the offset, then the switch day, separated by a space, as
        // written by joinInts; for example "1 4" gives weekOffset 1 and dayCount 4, and a string
        // with one part changes only the offset.
        if(prefs.contains(weekKey)) {
            String WeeksDaysIn = prefs.getString(weekKey, "");
            if(!WeeksDaysIn.equals("")) {
                String[] WeeksDaysOut = WeeksDaysIn.split(" ");
                if(WeeksDaysOut.length > 0)
                    weekOffset = Integer.parseInt(WeeksDaysOut[0]);
                if(WeeksDaysOut.length > 1)
                    dayCount = Integer.parseInt(WeeksDaysOut[1]);
            }
        }

        // Views are looked up once; refreshViews writes slot i + 1 into index i of each array.
        taskViews = new AutofitTextView[] {
            findViewById(R.id.Txt1),
            findViewById(R.id.Txt2),
            findViewById(R.id.Txt3),
            findViewById(R.id.Txt4),
            findViewById(R.id.Txt5)};

        techViews = new AutofitTextView[] {
            findViewById(R.id.text_tech_1),
            findViewById(R.id.text_tech_2),
            findViewById(R.id.text_tech_3),
            findViewById(R.id.text_tech_4),
            findViewById(R.id.text_tech_5)};

        timeViews = new TextView[] {
            findViewById(R.id.text_time_1),
            findViewById(R.id.text_time_2),
            findViewById(R.id.text_time_3),
            findViewById(R.id.text_time_4),
            findViewById(R.id.text_time_5)};

        downloadText = findViewById(R.id.text_download);
        uploadText = findViewById(R.id.text_upload);
        background = findViewById(R.id.Background);
        weekSelector = findViewById(R.id.select_week);
        daySelector = findViewById(R.id.select_day);

        // Item value 0 is the upper week and 1 the lower, the reverse of the week field's
        // numbering.
        weekSelector.setItems(
                new SwipeItem(0, "Верхняя", ""),
                new SwipeItem(1, "Нижняя", ""));

        daySelector.setItems(
                new SwipeItem(0, "Понедельник", ""),
                new SwipeItem(1, "Вторник", ""),
                new SwipeItem(2, "Среда", ""),
                new SwipeItem(3, "Четверг", ""),
                new SwipeItem(4, "Пятница", ""));

        weekSelector.setOnItemSelectedListener(new OnSwipeItemSelectedListener() {
            @Override
            public void onItemSelected(SwipeItem item) {
                // Converts the selector item to the week index (upper item 0 becomes week 1, lower
                // item 1 becomes week 0), then redraws.
                if((int)item.value == 0)
                    week = 1;
                else
                    week = 0;
                refreshViews();
            }
        });

        daySelector.setOnItemSelectedListener(new OnSwipeItemSelectedListener() {
            @Override
            public void onItemSelected(SwipeItem item) {
                // Item values 0 to 4 become days 1 to 5, the day index lessonData expects.
                day = ((int) item.value) + 1;
                refreshViews();
            }
        });

        // The opening week and day come from the current device time, adjusted below.
        Calendar calendar = Calendar.getInstance();
        week = calendar.get(Calendar.WEEK_OF_YEAR);
        day = calendar.get(Calendar.DAY_OF_WEEK);
        hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Parity of the week of the year plus the server offset; a sum of 2 wraps to 0. Example:
        // week 37 with offset 1 gives 1 + 1 = 2, so the lower week, 0.
        week = week % 2 + weekOffset;
        if(week >= 2)
            week = 0;

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so after the decrement Sunday is 0,
        // Monday to Friday are 1 to 5 and Saturday is 6.
        day--;

        // From 18:00 on a weekday the next day is shown; Friday evening becomes 6 and is handled
        // by the weekend case below.
        if(hour >= 18 && day<6 && day>0)
            day++;

        // Weekends jump to Monday of the following week, so the week index flips; Saturday in the
        // upper week (1) opens Monday of the lower week (0).
        if(day == 6 || day == 0) {
            day = 1;
            if(week == 0)
                week = 1;
            else
                week = 0;
        }

        // A day at or past the server's switch day also flips the week. With the default dayCount
        // of 6 this never happens, since day is 1 to 5 here; with dayCount 4, Thursday and Friday
        // open on the other week.
        if(day >= dayCount)
            if(week == 0)
                week = 1;
            else
                week = 0;

        // Cached data is loaded and drawn before any listener is added, so the last saved schedule
        // shows even offline; loadFromPrefs must run first because refreshViews and findTeacher
        // index its arrays.
        loadFromPrefs();
        refreshViews();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        scheduleRef = database.getReference("Обучение");
        controlRef = database.getReference("Управление");
        enterRef = database.getReference("Enter");
        profileRef = database.getReference("Пользователи/" + Profile.userId);

        // With no selected group, needShow is true, so a progress dialog covers the screen and the
        // group chooser opens once the list arrives.
        loadGroups(database, selectedGroup == null);

        // parseSchedule builds its path from selectedGroup, so the schedule listener is added only
        // in an instance created with a group already stored; choosing a group finishes this
        // screen.
        if(selectedGroup != null) {
            listen(scheduleRef, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    parseSchedule(dataSnapshot);
                }
                @Override
                public void onCancelled(DatabaseError error) {}
            });
        }

        listen(profileRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rights are copied by position, in the order the children of Права arrive, into
                // Profile.rights from index 0; checkAccess reads them by that index. The profile
                // is then saved and the screen redrawn under the new rights.
                int i = 0;
                for(DataSnapshot entry :  dataSnapshot.child("Права").getChildren()) {
                    Profile.rights[i] = entry.getValue().toString();
                    i++;
                }
                Profile.saveSettings();
                refreshViews();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });

        listen(controlRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The four fields of the control node go to showNotice, which acts only on codes
                // "0", "1", "3" and "4".
                String NoticeCode = dataSnapshot.child("Код").getValue().toString();
                String NoticeTitle = dataSnapshot.child("Заголовок").getValue().toString();
                String NoticeMessage = dataSnapshot.child("Сообщение").getValue().toString();
                String NoticeButton = dataSnapshot.child("Кнопка").getValue().toString();
                showNotice(NoticeCode, NoticeTitle, NoticeMessage, NoticeButton);
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });

        listen(database.getReference("Параметры"), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // newestVersion holds the installed versionCode and currentVersion the
                    // server's Версия number; the update dialog appears only when the server
                    // number is greater. Any exception in this block is swallowed, so the
                    // parameters below are still read.
                    int newestVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    int currentVersion = Integer.parseInt(dataSnapshot.child("Версия").getValue().toString());
                    if(currentVersion > newestVersion)
                        showUpdateDialog();
                } catch (Exception ex) {}
                // The offset and switch day are only stored here for the next start; week and day
                // were already computed in onCreate, so the current selection stays as it is.
                weekOffset = Integer.parseInt(dataSnapshot.child("Неделя").getValue().toString());
                dayCount = Integer.parseInt(dataSnapshot.child("День смены").getValue().toString());
                editor.putString(weekKey, joinInts(" ", weekOffset, dayCount));
                editor.apply();
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /** Проверяем право доступа к функции */
    private Boolean checkAccess(int right, Boolean needShow) {
        // A right is granted only when its entry equals "Да"; with needShow a refusal also shows a
        // toast. Callers use index 0 for the timetable and course files, 1 for changes and
        // auditoriums, 2 for the task list.
        Boolean access = Profile.rights[right].equals("Да");
        if(!access && needShow)
            Toast.makeText(Schedule.this, "У вас нет доступа к этой функции", Toast.LENGTH_SHORT).show(); //"You do not have permission to access this function"
        return access;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tool_menu, menu);
        // The item's title is the current group, which onOptionsItemSelected passes to
        // showGroupDialog to preselect it.
        groupMenuItem = menu.findItem(R.id.menu_group);
        groupMenuItem.setTitle(selectedGroup);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The group item's title preselects that group in the chooser; the other item opens
        // Profile.
        if(item.getItemId() == R.id.menu_group)
            showGroupDialog(item.getTitle().toString());
        else if(item.getItemId() == R.id.menu_menu)
            startActivity(new Intent(this, Profile.class));
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Selectors are synced once layout exists with the day and week chosen in onCreate: days 1
        // to 5 map to items 0 to 4, and week 0 (lower) maps to item 1.
        daySelector.selectItemAt(day - 1);
        weekSelector.selectItemAt(week == 0 ? 1 : 0);
    }

    /** Показываем новость */
    private void showNotice(String code, String header, String message, String button) {
        // Code "0" asks the user to agree; "Нет" closes this screen and "Да" only dismisses the
        // dialog.
        if (code.equals("0")) {
            dialogBuilder = new AlertDialog.Builder(themeContext);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle("Предупреждение");
            dialogBuilder.setMessage("Разработчик не несет ответственность за Ваши проблемы возникшие из-за ошибок программы! Вы согласны?"); //"The developer is not responsible for your problems caused by the program error! Do you agree?"
            dialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialogBuilder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            dialogBuilder.show();
        } else if (code.equals("1")) {
            // Code "1" posts a notification that reopens AppLogin with FLAG_ACTIVITY_CLEAR_TOP,
            // then closes this screen.
            Intent resultIntent = new Intent(this, AppLogin.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8.0 a notification needs an existing channel; creating one again with
            // the same id is allowed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "schedule_channel",
                        "Schedule",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // The fixed id 0 means a later notification of this kind replaces the earlier one.
            notificationManager.notify(0, new NotificationCompat.Builder(
                this, "schedule_channel")
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setContentTitle("Расписание")
                .setContentText("На сервере ведутся технические работы...") //"Technical works are underway on the server..."
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build());
            finish();
        } else if(code.equals("3")) {
            // Code "3" shows the title, message and button text exactly as stored in the database.
            dialogBuilder = new AlertDialog.Builder(themeContext);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(header);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            dialogBuilder.show();
        } else if(code.equals("4")) {
            // Code "4" offers three buttons that all call showLuck, so the outcome depends only on
            // its random draw.
            dialogBuilder = new AlertDialog.Builder(themeContext);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle("Испытай удачу");
            dialogBuilder.setMessage("Хорошего тебе настроения, пользователь! Поиграем? Перед тобой три кнопки, одна из них закроет это окно, а две другие отправят тебя оценить приложение в Play Market. Да прибудет с тобой удача! :)"); //"Good luck, user! Play? Before you are three buttons, one of them will close this window, and the second two will send you to estimate the application in the Play Market. Good luck! :)"
            dialogBuilder.setPositiveButton("Удача", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showLuck();
                }
            });
            dialogBuilder.setNegativeButton("Удача", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showLuck();
                }
            });
            dialogBuilder.setNeutralButton("Удача", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showLuck();
                }
            });
            dialogBuilder.show();
        }
    }

    /**
     * Loads pdfUrl as text off the main thread. kind picks the parser run afterwards:
     * changesCategory for changes, auditoriumsCategory for auditoriums. Any other kind shows nothing.
     */
    private class PdfLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Category constant from the constructor; it picks the progress text, the error text and
         * which parser runs.
         */
        private int kind;
        private PdfLoadTask(int num) {
            kind = num;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared first so text from an earlier run cannot pass the check in onPostExecute
            // after a failed download.
            pdfText = null;
            // The two stems complete the same word ending "иях", giving "changes" or
            // "auditoriums"; any kind other than changesCategory gets the auditoriums wording.
            progressDialog.setMessage("Получаем данные об " + (kind == changesCategory ? "изменен" : "аудитор") + "иях с сайта..."); //"Getting data about " + (kind == changesCategory ? "changes" : "auditoriums") + " from the website..."
            progressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task; AsyncTask then calls onCancelled instead of
            // onPostExecute, so no parser runs.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PdfLoadTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                // Runs on a worker thread and extracts page 1 only, as plain text from
                // SimpleTextExtractionStrategy; any exception leaves pdfText null.
                URL url = new URL(pdfUrl);
                PdfReader reader = new PdfReader(url);
                PdfReaderContentParser parser = new PdfReaderContentParser(reader);
                TextExtractionStrategy strategy = parser.processContent(1, new SimpleTextExtractionStrategy());
                pdfText = strategy.getResultantText();
                reader.close();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Null or empty text gives a toast naming the category; otherwise the matching parser
            // runs on the UI thread, and the dialog is closed in every case.
            if(pdfText == null || pdfText.equals(""))
                Toast.makeText(Schedule.this, "Файл с " + (kind == changesCategory ? "изменен" : "аудитор") + "иями не найден или плохое соединение с сетью", Toast.LENGTH_SHORT).show(); //"File with " + (kind == changesCategory ? "changes" : "auditoriums") + " not found or bad network connection"
            else
            if(kind == changesCategory)
                showChanges();
            else
            if(kind == auditoriumsCategory)
                showAudit();
            progressDialog.cancel();
        }
    }

    /** Сохраняем расписание в память */
    private void saveSchedule(int option) {
        // Walks 50 keys "Sche0" to "Sche49"; key i maps to day i / 10 + 1, week (i % 10) / 5 and
        // slot i % 5 + 1. Example: i = 27 gives day 3, week 1, slot 3. loadFromPrefs uses the same
        // walk, so the two must change together.
        int timesCount = 0;
        boolean week = false;

        // timesCount cycles 1 to 5 and the week flag flips every time it wraps, that is every five
        // keys.
        for (int i = 0; i < 50; i++) {
            timesCount++;

            if (timesCount == 6) {
                timesCount = 1;
                week = !week;
            }
            // resetOption is used when a new group is applied. Every cached slot is overwritten with
            // the loading placeholder, so the previous group's lessons are not shown before the
            // new group's data arrives.
            if (option == resetOption)
                lessonData[week ? 1 : 0][(i + 10) / 10][timesCount] = "...ЗАГРУЗКА ДАННЫХ...";

            editor.putString("Sche" + i, lessonData[week ? 1 : 0][(i + 10) / 10][timesCount]);
        }

        // The row count is stored so loadFromPrefs knows how many HW rows to read back.
        editor.putInt(homeworkCountKey, homeworkCount);

        for (int i = 0; i < homeworkCount; i++) {
            // With resetOption, row 0 gets the "Никогда" label and every subject row is blanked to
            // "-"; showAllTasks skips "-" tasks.
            if (option == resetOption) {
                if (i == 0)
                    homeworkTable[i][0] = "Никогда"; //"Never"
                else if (i > 0) {
                    homeworkTable[i][0] = "-";
                    homeworkTable[i][1] = "-";
                    homeworkTable[i][2] = "-";
                }
            }

            editor.putString("HW0" + i, homeworkTable[i][0]);
            editor.putString("HW1" + i, homeworkTable[i][1]);
            editor.putString("HW2" + i, homeworkTable[i][2]);
        }

        // There are five lesson times but six links, hence the j < 5 guard.
        for (int j = 0; j < 6; j++) {
            if (j < 5)
                editor.putString("TiLe" + j, lessonTimes[j]);
            editor.putString("Li" + j, links[j]);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /** Загружаем группы с Firebase и сохраняем их в prefs */
    private void loadGroups(FirebaseDatabase database, final Boolean needShow) {
        // needShow covers the screen with the progress dialog until the list arrives, then opens
        // the chooser with nothing preselected.
        if(needShow) {
            progressDialog.setMessage("Подключение к серверу..."); //"Connecting to the server..."
            progressDialog.show();
        }

        listen(database.getReference("Группы"), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each update replaces the whole list and rewrites Gr0 onward; loadFromPrefs reads
                // only groupCount entries, so stored names past the new count are not used.
                groupCount = (int)dataSnapshot.getChildrenCount();
                groupNames = new String[groupCount];
                int i = 0;

                for(DataSnapshot group : dataSnapshot.getChildren()) {
                    groupNames[i] = group.getValue().toString();
                    editor.putString("Gr" + i, groupNames[i]);
                    i++;
                }

                editor.putInt(groupCountKey, groupCount);
                editor.apply();

                // The dialog is closed before the chooser opens so the two never overlap.
                if(needShow) {
                    progressDialog.cancel();
                    showGroupDialog("");
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /** Показываем диалоговое окно с списком групп */
    private void showGroupDialog(String jumpTo) {
        // Finds jumpTo among groupNames to preselect it; -1, when it is absent, empty or null,
        // means no preselection.
        int groupIndex = -1;
        for(int i = 0; i<groupNames.length; i++)
            if(groupNames[i].equals(jumpTo)) {
                groupIndex = i;
                break;
            }

        // A one-element array lets the click listener update the choice from inside the anonymous
        // class.
        final int[] chooseGroup = {groupIndex};
        dialogBuilder = new AlertDialog.Builder(themeContext);
        dialogBuilder.setTitle("Выбор группы"); //"Select group"
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Применить", new DialogInterface.OnClickListener() { //"Apply"
            public void onClick(DialogInterface dialog, int whichButton) {
                // Apply with no choice reopens the dialog, since it is not cancelable and a group
                // is required.
                if(chooseGroup[0] >= 0) {
                    // The cache is overwritten with placeholders before this screen finishes, so
                    // the old group's lessons and tasks are not shown for the new group. finish
                    // only schedules the close, so the new group is still stored by the lines
                    // after it.
                    selectedGroup = groupNames[chooseGroup[0]];
                    AppLogin.openScheduleOnRestart = 1;
                    saveSchedule(resetOption);
                    finish();

                    editor.putString(selectedGroupKey, selectedGroup);
                    editor.apply();
                } else {
                    showGroupDialog(selectedGroup);
                }
            }
        });
        dialogBuilder.setSingleChoiceItems(groupNames, groupIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                chooseGroup[0] = item;
            }
        });

        dialogBuilder.show();
    }

    /** Открываем PDF выбранной категории: 0 - аудитории, 1-4 - курс, 5 - изменения */
    private void openCategory(int category) {
        pdfUrl = links[category];
        // Changes and auditoriums need right 1, course files right 0. Refused changes or
        // auditoriums fall to the last branch and return there, because 0 and 5 lie outside 1 to
        // 4; checkAccess has already shown its toast once.
        if (category == changesCategory && checkAccess(1, true)) {
            OpenPDF.pdfTitle = "Изменения";
        } else if (category == auditoriumsCategory && checkAccess(1, true)) {
            OpenPDF.pdfTitle = "Аудитории";
        } else {
            if (category < 1 || category > 4 || !checkAccess(0, true))
                return;
            // For example category 2 gives the title "2 курс - всё расписание".
            OpenPDF.pdfTitle = category + " курс - всё расписание";
        }

        // Изменения и аудитории разбираем сами, расписание курса открываем файлом
        if (category == changesCategory) {
            // A null active network is taken as offline; only then is the download skipped with a
            // toast.
            if (connectivity.getActiveNetworkInfo() != null)
                new PdfLoadTask(category).execute();
            else
                Toast.makeText(Schedule.this, "21 век на дворе, а у тебя интернета нет...", Toast.LENGTH_SHORT).show(); //"It's the 21st century, and you have no internet..."
        } else if (category == auditoriumsCategory) {
            if (connectivity.getActiveNetworkInfo() != null)
                new PdfLoadTask(category).execute();
            else
                Toast.makeText(Schedule.this, "21 век на дворе, а у тебя интернета нет...", Toast.LENGTH_SHORT).show(); //"It's the 21st century, and you have no internet..."
        } else {
            // Course files are not parsed here; the PDF screen opens directly with the viewer flag
            // set.
            OpenPDF.useGoogleViewer = true;
            startActivity(new Intent(this, OpenPDF.class));
        }
    }

    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /** Загружаем в приложение данные */
    private void loadFromPrefs() {
        // All arrays are recreated, so earlier contents are dropped; any slot without a stored key
        // gets the loading placeholder, the same text saveSchedule(resetOption) writes.
        lessonData = new String[2][6][6];
        lessonTimes = new String[5];
        links= new String[6];
        int timesCount = 0, week = 0;

        // Same key-to-slot walk as in saveSchedule: key i is day i / 10 + 1, week (i % 10) / 5,
        // slot i % 5 + 1.
        for(int i = 0; i<50; i++) {
            timesCount++;

            if(timesCount == 6) {
                timesCount = 1;
                week = week == 0 ? 1 : 0;
            }

            if(prefs.contains("Sche" + i)) {
                lessonData[week][(i + 10) / 10][timesCount] = prefs.getString("Sche" + i, "");
            }
            if (lessonData[week][(i + 10) / 10][timesCount] == null)
                lessonData[week][(i + 10) / 10][timesCount] = "...ЗАГРУЗКА ДАННЫХ...";
        }

        if(prefs.contains(homeworkCountKey))
            homeworkCount = prefs.getInt(homeworkCountKey, 0);

        // At least one row is kept because refreshViews always reads row 0.
        if(homeworkCount == 0)
            homeworkCount = 1;

        homeworkTable = new String[homeworkCount][3];

        for(int i = 0; i<homeworkCount; i++){
            if(prefs.contains("HW0" + i))
                homeworkTable[i][0] = prefs.getString("HW0" + i, "");
            if(prefs.contains("HW1" + i))
                homeworkTable[i][1] = prefs.getString("HW1" + i, ""); // Assignment | Description of Tasks
            if(prefs.contains("HW2" + i))
                homeworkTable[i][2] = prefs.getString("HW2" + i, ""); // Teacher
        }

        // Row 0 defaults when nothing is stored: "нет соединения" in uploadText and "никогда" in
        // downloadText.
        if(homeworkTable[0][0] == null) {homeworkTable[0][0] = "нет соединения";} //"no connection"
        if(homeworkTable[0][1] == null) {homeworkTable[0][1] = "никогда";} //"never"

        // Entries without a stored key remain null.
        groupNames = new String[groupCount];

        for(int i = 0; i< groupCount; i++) {
            if(prefs.contains("Gr" + i))
                groupNames[i] = prefs.getString("Gr" + i, "");
        }

        // Lesson times default to the empty string; links without a stored key stay null until
        // parseSchedule fills them.
        for(int i = 0; i<6; i++) {
            if(i<5 && prefs.contains("TiLe" + i))
                lessonTimes[i] = prefs.getString("TiLe" + i, ""); // Lesson Times
            if(i<5 && lessonTimes[i] == null)
                lessonTimes[i] = "";

            if(prefs.contains("Li" + i))
                links[i] = prefs.getString("Li" + i, ""); // Links
        }
    }

    /** Обновляем View приложения */
    private void refreshViews() {
        // Each time row reads like "Первая пара " followed by the stored time for that slot.
        String[] lessonNames = {"Первая", "Вторая", "Третья", "Четвертая", "Пятая"};

        // Needs day 1 to 5 and week 0 or 1. Without right 0 each slot shows "Нет доступа" with its
        // time and teacher cleared; the row 0 status texts are shown either way.
        if(checkAccess(0, false)) {
            for(int i = 0; i<5; i++) {
                taskViews[i].setText(lessonData[week][day][i + 1]);
                // The teacher comes from the task table row whose subject equals the lesson text
                // exactly.
                techViews[i].setText(findTeacher(lessonData[week][day][i + 1]));
                timeViews[i].setText(lessonNames[i] + " пара " + lessonTimes[i]);
            }
        } else {
            for(int i = 0; i<5; i++) {
                taskViews[i].setText("Нет доступа");
                techViews[i].setText("");
                timeViews[i].setText("");
            }
        }

        uploadText.setText(homeworkTable[0][0]);
        downloadText.setText(homeworkTable[0][1]);
    }

    /** Ищем преподавателя по названию предмета */
    private String findTeacher(String filterClass) {
        // Scans subject rows from 1, skipping row 0 which holds status text; the first exact match
        // wins and no match gives an empty string. Example: lesson "X" returns column 2 of the row
        // whose subject is "X".
        for(int i = 1; i<homeworkCount; i++) {
            if(homeworkTable[i][0].equals(filterClass))
                return homeworkTable[i][2];
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Распарсиваем данные из Firebase */
    private void parseSchedule(DataSnapshot dataSnapshot) {
        // The group path uses the part of selectedGroup after its first "-"; with no "-", indexOf
        // gives -1 and the whole name is used. Example: "2-A1" reads Группы/A1.
        String pathStages = "Группы/" + selectedGroup.substring(selectedGroup.indexOf("-") + 1);
        String pathWeek = pathStages + "/Расписание/";
        String pathHomework = pathStages + "/Предметы";

        // A missing group node takes the else branch, which fills every slot with "...ДАННЫХ
        // НЕТ..." instead.
        if(dataSnapshot.child(pathStages).getValue() != null) {
            // Week index 0 reads the Нижняя branch and 1 the Верхняя branch; day index d reads the
            // child "d <day name>" and slot s reads "Пара s".
            lessonData[0][1][1] = dataSnapshot.child(pathWeek + "1 Понедельник/Нижняя/Пара 1").getValue().toString();
            lessonData[0][1][2] = dataSnapshot.child(pathWeek + "1 Понедельник/Нижняя/Пара 2").getValue().toString();
            lessonData[0][1][3] = dataSnapshot.child(pathWeek + "1 Понедельник/Нижняя/Пара 3").getValue().toString();
            lessonData[0][1][4] = dataSnapshot.child(pathWeek + "1 Понедельник/Нижняя/Пара 4").getValue().toString();
            lessonData[0][1][5] = dataSnapshot.child(pathWeek + "1 Понедельник/Нижняя/Пара 5").getValue().toString();
            lessonData[1][1][1] = dataSnapshot.child(pathWeek + "1 Понедельник/Верхняя/Пара 1").getValue().toString();
            lessonData[1][1][2] = dataSnapshot.child(pathWeek + "1 Понедельник/Верхняя/Пара 2").getValue().toString();
            lessonData[1][1][3] = dataSnapshot.child(pathWeek + "1 Понедельник/Верхняя/Пара 3").getValue().toString();
            lessonData[1][1][4] = dataSnapshot.child(pathWeek + "1 Понедельник/Верхняя/Пара 4").getValue().toString();
            lessonData[1][1][5] = dataSnapshot.child(pathWeek + "1 Понедельник/Верхняя/Пара 5").getValue().toString();
            lessonData[0][2][1] = dataSnapshot.child(pathWeek + "2 Вторник/Нижняя/Пара 1").getValue().toString();
            lessonData[0][2][2] = dataSnapshot.child(pathWeek + "2 Вторник/Нижняя/Пара 2").getValue().toString();
            lessonData[0][2][3] = dataSnapshot.child(pathWeek + "2 Вторник/Нижняя/Пара 3").getValue().toString();
            lessonData[0][2][4] = dataSnapshot.child(pathWeek + "2 Вторник/Нижняя/Пара 4").getValue().toString();
            lessonData[0][2][5] = dataSnapshot.child(pathWeek + "2 Вторник/Нижняя/Пара 5").getValue().toString();
            lessonData[1][2][1] = dataSnapshot.child(pathWeek + "2 Вторник/Верхняя/Пара 1").getValue().toString();
            lessonData[1][2][2] = dataSnapshot.child(pathWeek + "2 Вторник/Верхняя/Пара 2").getValue().toString();
            lessonData[1][2][3] = dataSnapshot.child(pathWeek + "2 Вторник/Верхняя/Пара 3").getValue().toString();
            lessonData[1][2][4] = dataSnapshot.child(pathWeek + "2 Вторник/Верхняя/Пара 4").getValue().toString();
            lessonData[1][2][5] = dataSnapshot.child(pathWeek + "2 Вторник/Верхняя/Пара 5").getValue().toString();
            lessonData[0][3][1] = dataSnapshot.child(pathWeek + "3 Среда/Нижняя/Пара 1").getValue().toString();
            lessonData[0][3][2] = dataSnapshot.child(pathWeek + "3 Среда/Нижняя/Пара 2").getValue().toString();
            lessonData[0][3][3] = dataSnapshot.child(pathWeek + "3 Среда/Нижняя/Пара 3").getValue().toString();
            lessonData[0][3][4] = dataSnapshot.child(pathWeek + "3 Среда/Нижняя/Пара 4").getValue().toString();
            lessonData[0][3][5] = dataSnapshot.child(pathWeek + "3 Среда/Нижняя/Пара 5").getValue().toString();
            lessonData[1][3][1] = dataSnapshot.child(pathWeek + "3 Среда/Верхняя/Пара 1").getValue().toString();
            lessonData[1][3][2] = dataSnapshot.child(pathWeek + "3 Среда/Верхняя/Пара 2").getValue().toString();
            lessonData[1][3][3] = dataSnapshot.child(pathWeek + "3 Среда/Верхняя/Пара 3").getValue().toString();
            lessonData[1][3][4] = dataSnapshot.child(pathWeek + "3 Среда/Верхняя/Пара 4").getValue().toString();
            lessonData[1][3][5] = dataSnapshot.child(pathWeek + "3 Среда/Верхняя/Пара 5").getValue().toString();
            lessonData[0][4][1] = dataSnapshot.child(pathWeek + "4 Четверг/Нижняя/Пара 1").getValue().toString();
            lessonData[0][4][2] = dataSnapshot.child(pathWeek + "4 Четверг/Нижняя/Пара 2").getValue().toString();
            lessonData[0][4][3] = dataSnapshot.child(pathWeek + "4 Четверг/Нижняя/Пара 3").getValue().toString();
            lessonData[0][4][4] = dataSnapshot.child(pathWeek + "4 Четверг/Нижняя/Пара 4").getValue().toString();
            lessonData[0][4][5] = dataSnapshot.child(pathWeek + "4 Четверг/Нижняя/Пара 5").getValue().toString();
            lessonData[1][4][1] = dataSnapshot.child(pathWeek + "4 Четверг/Верхняя/Пара 1").getValue().toString();
            lessonData[1][4][2] = dataSnapshot.child(pathWeek + "4 Четверг/Верхняя/Пара 2").getValue().toString();
            lessonData[1][4][3] = dataSnapshot.child(pathWeek + "4 Четверг/Верхняя/Пара 3").getValue().toString();
            lessonData[1][4][4] = dataSnapshot.child(pathWeek + "4 Четверг/Верхняя/Пара 4").getValue().toString();
            lessonData[1][4][5] = dataSnapshot.child(pathWeek + "4 Четверг/Верхняя/Пара 5").getValue().toString();
            lessonData[0][5][1] = dataSnapshot.child(pathWeek + "5 Пятница/Нижняя/Пара 1").getValue().toString();
            lessonData[0][5][2] = dataSnapshot.child(pathWeek + "5 Пятница/Нижняя/Пара 2").getValue().toString();
            lessonData[0][5][3] = dataSnapshot.child(pathWeek + "5 Пятница/Нижняя/Пара 3").getValue().toString();
            lessonData[0][5][4] = dataSnapshot.child(pathWeek + "5 Пятница/Нижняя/Пара 4").getValue().toString();
            lessonData[0][5][5] = dataSnapshot.child(pathWeek + "5 Пятница/Нижняя/Пара 5").getValue().toString();
            lessonData[1][5][1] = dataSnapshot.child(pathWeek + "5 Пятница/Верхняя/Пара 1").getValue().toString();
            lessonData[1][5][2] = dataSnapshot.child(pathWeek + "5 Пятница/Верхняя/Пара 2").getValue().toString();
            lessonData[1][5][3] = dataSnapshot.child(pathWeek + "5 Пятница/Верхняя/Пара 3").getValue().toString();
            lessonData[1][5][4] = dataSnapshot.child(pathWeek + "5 Пятница/Верхняя/Пара 4").getValue().toString();
            lessonData[1][5][5] = dataSnapshot.child(pathWeek + "5 Пятница/Верхняя/Пара 5").getValue().toString();

            // One table row per child of Предметы: the first child becomes row 0's status text,
            // the others subject rows keyed by child name.
            homeworkCount = (int)dataSnapshot.child(pathHomework).getChildrenCount();
            homeworkTable = new String[homeworkCount][3];

            // Row 0 column 1 gets the local time of this update as day.month hours:minutes, shown
            // by refreshViews in downloadText.
            homeworkTable[0][1] = DateFormat.format("dd.MM HH:mm", new Date().getTime()).toString();
            int i = 0;

            // Children are taken in the snapshot's order; only the first one is read as a plain
            // value, the rest through their Задание and Преподаватель children.
            for(DataSnapshot subject : dataSnapshot.child(pathHomework).getChildren()) {
                if(i == 0) {
                    homeworkTable[i][0] = subject.getValue().toString();
                } else if(i > 0) {
                    homeworkTable[i][0] = subject.getKey();
                    homeworkTable[i][1] = subject.child("Задание").getValue().toString();
                    homeworkTable[i][2] = subject.child("Преподаватель").getValue().toString();
                }

                i++;
            }
        } else {
            // Same 50-step walk as saveSchedule, covering every slot of both weeks.
            int timesCount = 0;
            boolean week = false;
            for (int i = 0; i < 50; i++) {
                timesCount++;

                if (timesCount == 6) {
                    timesCount = 1;
                    week = !week;
                }

                lessonData[week ? 1 : 0][(i + 10) / 10][timesCount] = "...ДАННЫХ НЕТ...";
            }

            // A single row remains: "Никогда" plus the time of this update.
            homeworkCount = 1;
            homeworkTable = new String[homeworkCount][3];
            homeworkTable[0][0] = "Никогда";
            homeworkTable[0][1] = DateFormat.format("dd.MM HH:mm", new Date().getTime()).toString();
        }

        // Lesson times and links are read from the root of the snapshot whether or not the group
        // exists; times fill lessonTimes from 0 in child order.
        int i = 0;

        for(DataSnapshot lessonInfo : dataSnapshot.child("Пары").getChildren()) {
            lessonTimes[i] = lessonInfo.getValue().toString();
            i++;
        }

        // Link indices match the category numbers openCategory uses.
        links[0] = dataSnapshot.child("Ссылки/Аудитории").getValue().toString();
        links[1] = dataSnapshot.child("Ссылки/Курс 1").getValue().toString();
        links[2] = dataSnapshot.child("Ссылки/Курс 2").getValue().toString();
        links[3] = dataSnapshot.child("Ссылки/Курс 3").getValue().toString();
        links[4] = dataSnapshot.child("Ссылки/Курс 4").getValue().toString();
        links[5] = dataSnapshot.child("Ссылки/Изменения").getValue().toString();

        // Option 0 stores the new data without blanking, then it is drawn.
        saveSchedule(0);
        refreshViews();
    }

    /** Показываем окно с информацией о новом обновлении */
    private void showUpdateDialog() {
        // "Обновить" opens the app's store listing; "Позже" only closes the dialog.
        dialogBuilder = new AlertDialog.Builder(themeContext);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle("Обновление!"); //"Update!"
        dialogBuilder.setMessage("Досупно новое обновление!\nС каждой новой версией программа становится более функциональной и стабильной. Скорее иди обновляй и оставь отзыв, если до сих пор этого не сделал."); //"A new update is available! With every new version, the program becomes more functional and stable. Go ahead and update and leave a review if you haven't done this yet."
        dialogBuilder.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openUrl("https://play.google.com/store/apps/details?id=lions.damajectim.schedule");
            }
        });

        dialogBuilder.setNegativeButton("Позже", new DialogInterface.OnClickListener() { //"Later"
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        dialogBuilder.show();
    }

    /** Показываем все задания */
    private void showAllTasks() {
        // Rows whose task is "-" are skipped, which covers every subject row after
        // saveSchedule(resetOption). Each task adds "subject:\ntask" and a blank line, and the
        // last two newlines are cut before display.
        String textData = "";
        for(int i=1; i<homeworkCount; i++)
            if(!homeworkTable[i][1].equals("-"))
                textData += homeworkTable[i][0] + ":\n" + homeworkTable[i][1] + "\n\n";

        if(textData.equals("")) {
            Toast.makeText(Schedule.this, "Информации о задании нет", Toast.LENGTH_SHORT).show(); //"There is no information about the assignment"
        } else {
            dialogBuilder = new AlertDialog.Builder(themeContext);
            dialogBuilder.setTitle("Все задания"); //"All tasks"
            dialogBuilder.setMessage(textData.substring(0, textData.length() - 2));
            dialogBuilder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() { //"Close"
                public void onClick(DialogInterface dialogInterface, int i) {}
            });
            dialogBuilder.show();
        }
    }

    /** Показываем аудиторий из PDF */
    private void showAudit() {
        // Any exception while parsing, such as an index past the end of the line array, lands in
        // the catch, which opens the PDF in OpenPDF instead.
        try {
            String getDate = "";
            // Each text line of the page becomes one array entry.
            String[] processAudits = pdfText.split("[\n]");
            StringBuilder formattedAuditors = new StringBuilder("");

            for (int i = 0; i < processAudits.length; i++) {
                // Runs of spaces collapse to one, so the later space-based replacements and splits
                // see single separators.
                while (processAudits[i].contains("  "))
                    processAudits[i] = processAudits[i].replace("  ", " ");

                // Dropped lines are overwritten with the marker "DELETE" and filtered out later,
                // which keeps indices stable during this pass.
                if (processAudits[i].length() == 0 || processAudits[i].contains("Преподаватели"))
                    processAudits[i] = "DELETE";

                // A line ending in "-" continues on the next one, which is appended and marked.
                if (processAudits[i].endsWith("-")) {
                    processAudits[i] += processAudits[i + 1];
                    processAudits[i + 1] = "DELETE";
                }

                // A line starting with 1 to 4 is joined, after a space, to the nearest earlier
                // line that is still kept.
                if (processAudits[i].startsWith("1") || processAudits[i].startsWith("2") || processAudits[i].startsWith("3") || processAudits[i].startsWith("4")) {
                    int j = i - 1;

                    while (processAudits[j].equals("DELETE"))
                        j--;

                    processAudits[j] += " " + processAudits[i];
                    processAudits[i] = "DELETE";
                }

                // The line containing "Аудитории на" becomes the dialog title and is removed from
                // the list.
                if (processAudits[i].contains("Аудитории на")) {
                    getDate = processAudits[i];
                    processAudits[i] = "DELETE";
                }
            }

            StringBuilder sb = new StringBuilder("");
            for (String var : processAudits) {
                if (!var.equals("DELETE")) {
                    sb.append(var);
                    sb.append("\n");
                }
            }
            // Rebuilt without markers so the kept lines form the pairs the next loop expects.
            processAudits = sb.toString().split("[\n]");

            // After rebuilding, lines come in pairs: a line with the teacher and its groups, then
            // the line containing "ауд.". Pairs whose first line lacks the group are dropped.
            for (int i = 0; i < processAudits.length; i += 2) {
                if (!processAudits[i].contains(selectedGroup)) {
                    processAudits[i] = "DELETE";
                    processAudits[i + 1] = "DELETE";
                }
            }

            sb = new StringBuilder("");
            for (String var : processAudits) {
                if (!var.equals("DELETE")) {
                    sb.append(var);
                    sb.append("\n");
                }
            }

            // Rebuilt again so only the selected group's pairs remain, still in pairs.
            processAudits = sb.toString().split("[\n]");

            // Each " d" for d = 1 to 4 becomes "!d", marking where a slot's group list starts; the
            // text before the first "!" is the teacher. Example: "T 1x 2y" becomes "T!1x!2y",
            // giving teacher "T" and slot lists "1x" and "2y"; the paired line "ауд. 101 102"
            // gives "101" and "102" after skipping "ауд." and the character after it.
            for (int i = 0; i < processAudits.length; i += 2) {
                processAudits[i] = processAudits[i].replaceAll(" 1", "!1");
                processAudits[i] = processAudits[i].replaceAll(" 2", "!2");
                processAudits[i] = processAudits[i].replaceAll(" 3", "!3");
                processAudits[i] = processAudits[i].replaceAll(" 4", "!4");
                String[] slotGroups = processAudits[i].substring(processAudits[i].indexOf("!") + 1).split("!"),
                         auditoriums = processAudits[i + 1].substring(processAudits[i + 1].indexOf("ауд.") + 5).split(" ");
                String teacherName = processAudits[i].substring(0, processAudits[i].indexOf("!"));

                // A blank line separates one teacher's block from the next.
                if (i != 0)
                    formattedAuditors.append("\n\n");
                formattedAuditors.append(teacherName);
                formattedAuditors.append("\n");

                // When there is one value per slot, the value of each slot listing the group is
                // shown, a line each. The slot number is printed only when there are exactly five
                // slots; otherwise "?." is used.
                if (slotGroups.length == auditoriums.length) {
                    for (int j = 0; j < slotGroups.length; j++)
                        if (slotGroups[j].contains(selectedGroup)) {
                            // A new line is started unless the text already ends in one.
                            if (formattedAuditors.charAt(formattedAuditors.length() - 1) != '\n')
                                formattedAuditors.append("\n");
                            // With the two-slot example above and group "1x", the block reads "T",
                            // then "?. 101".
                            formattedAuditors.append(slotGroups.length == 5 ? (j + 1) + ". " : "?. ");
                            formattedAuditors.append(auditoriums[j]);
                        }
                } else {
                    // With counts that differ, repeated values are blanked so each appears once,
                    // then all are joined after "?. " with " или ". Example: 101 102 101 gives "?.
                    // 101 или 102".
                    for (int j = 0; j < auditoriums.length - 1; j++) {
                        for (int k = j + 1; k < auditoriums.length; k++)
                            if (!auditoriums[k].equals("") && auditoriums[j].equals(auditoriums[k]))
                                auditoriums[k] = "";
                    }

                    formattedAuditors.append("?. ");
                    for (int j = 0; j < auditoriums.length; j++)
                        if (!auditoriums[j].equals("")) {
                            // Nothing goes before the first value, since the text still ends in
                            // "?. " at that point.
                            if (!formattedAuditors.toString().endsWith("?. "))
                                formattedAuditors.append(" или ");
                            formattedAuditors.append(auditoriums[j]);
                        }
                }
            }

            dialogBuilder = new AlertDialog.Builder(themeContext);
            dialogBuilder.setMessage(formattedAuditors.toString());
            // The title is the "Аудитории на" line, or empty if the page had none.
            dialogBuilder.setTitle(getDate);
            dialogBuilder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() { //"Close"
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            dialogBuilder.setNeutralButton("Открыть файл", new DialogInterface.OnClickListener() { //"Open file"
                public void onClick(DialogInterface dialogInterface, int i) {
                    OpenPDF.useGoogleViewer = true;
                    Intent loadPage = new Intent(Schedule.this, OpenPDF.class);
                    startActivity(loadPage);
                }
            });

            dialogBuilder.show();
        } catch (Exception ex) {
            Toast.makeText(Schedule.this, "Это не реально... лучше открою тебе файл", Toast.LENGTH_SHORT).show(); //"This is not real ... it's better to open a file"
            OpenPDF.useGoogleViewer = true;
            Intent loadPage = new Intent(Schedule.this, OpenPDF.class);
            startActivity(loadPage);
        }
    }

    /** Показываем изменения из PDF */
    private void showChanges() {
        // Regex matches do not overlap, so in "x - - y" only the first " - " would match; widening
        // to "-  -" lets each dash keep its own spaces and match separately.
        pdfText = pdfText.replaceAll("- -", "-  -");
        // Each " - " becomes two lines, a "Нет предмета" subject and a "Никто А.А." line that
        // matches the teacher pattern below, so an empty cell counts as one entry like a filled
        // one.
        pdfText = pdfText.replaceAll(" - ", "\nНет предмета\nНикто А.А.");
        // 1-based column of the group in its header line; if it stays -1, no entry is picked,
        // finalText stays empty and the file opens instead.
        int returnIndex = -1;
        String finalText = "", getDate = "";
        boolean findStage = true;
        String[] copyText = pdfText.split("[\n]");
        int lessonCount = 0;

        try {
            // First pass: drops the header part, numbers the lessons and merges wrapped text,
            // marking removed lines "DELETE".
            for (int i = 0; i < copyText.length; i++) {
                if(copyText[i].length() == 0)
                    copyText[i] = "DELETE";
                else {
                    // The date is the text after the first "на" and one more character; the line
                    // itself is removed.
                    if (copyText[i].contains("Изменения")) {
                        getDate = copyText[i].substring(copyText[i].indexOf("на") + 3);
                        copyText[i] = "DELETE";
                    }

                    // Until a line containing selectedGroup appears, every line is dropped; that
                    // header is dropped too once the column of the exact token is noted. Example:
                    // header "1a 1b 2a" with group "1b" gives returnIndex 2.
                    if (findStage) {
                        if (copyText[i].contains(selectedGroup)) {
                            String[] splitGroups = copyText[i].split(" ");

                            for (int groupIndex = 0; groupIndex < splitGroups.length; groupIndex++)
                                if (splitGroups[groupIndex].equals(selectedGroup)) {
                                    returnIndex = groupIndex + 1;
                                    break;
                                }
                            findStage = false;
                        }

                        copyText[i] = "DELETE";
                    } else {
                        // After the header, a line whose first character is the next lesson number
                        // becomes the marker "№n"; only lessonCount + 1 is accepted, so numbers
                        // must appear in order.
                        if (copyText[i].substring(0, 1).equals(Integer.toString(lessonCount + 1))) {
                            lessonCount++;
                            copyText[i] = "№" + lessonCount;
                        } else if (copyText[i].matches(".*[.].[.].*") && i > 0 && copyText[i - 1].matches(".*[.].[.].*")) {
                            copyText[i - 1] += (copyText[i - 1].endsWith(" ") ? "и " : " и ") + copyText[i];
                            copyText[i] = "DELETE";
                        } else if (copyText[i].matches(".*[.].[.].*")) {
                            // A single such line is labelled as a teacher.
                            copyText[i] = "Преподаватель: " + copyText[i];
                        } else if (Character.isLowerCase(copyText[i].charAt(0)) || copyText[i].startsWith("(")) {
                            // A line starting in lower case or "(" continues the nearest earlier
                            // kept line and is appended without a space.
                            int backIndex = i - 1;
                            while (copyText[backIndex].equals("DELETE"))
                                backIndex--;
                            copyText[backIndex] = copyText[backIndex] + copyText[i];
                            copyText[i] = "DELETE";
                        }
                    }
                }
            }

            // Second pass: each teacher line is appended, with one space, to the nearest earlier
            // kept line, so every entry ends up on one line.
            for (int i = 0; i < copyText.length; i++)
                if (copyText[i].startsWith("Преподаватель")) {
                    int backIndex = i - 1;
                    while (copyText[backIndex].equals("DELETE"))
                        backIndex--;
                    copyText[backIndex] += (copyText[backIndex].endsWith(" ") ? "" : " ") + copyText[i];
                    copyText[i] = "DELETE";
                }

            lessonCount = 0;
            int lessonNumber = 0;
            // Third pass: a marker line starts a new lesson and resets the entry count; other
            // lines are counted, and the one at position returnIndex is the group's entry.
            // Example: with returnIndex 2, entries "A ..." and "B ..." after "№1" give "1. B ...".
            for(int i=0; i<copyText.length; i++)
                if(!copyText[i].equals("DELETE")) {
                    // On marker lines, substring(1, 2) is the digit after "№".
                    if(copyText[i].substring(1, 2).equals(Integer.toString(lessonCount + 1))) {
                        lessonCount++;
                        lessonNumber = 0;
                    } else {
                        lessonNumber++;
                        if (lessonNumber == returnIndex)
                            finalText += lessonCount + ". " + (copyText[i].contains("Нет предмета") ? "- - - - -" : copyText[i]) + (lessonCount != 5 ? "\n\n" : "");
                    }
                }

            // Each teacher label is moved onto its own line.
            finalText = finalText.replaceAll("Преподаватель", "\nПреподаватель");
            // An empty result is thrown into the catch below, which opens the file in OpenPDF.
            if (finalText.equals(""))
                throw new Exception("Empty text");

            dialogBuilder = new AlertDialog.Builder(themeContext);
            dialogBuilder.setMessage(finalText);
            dialogBuilder.setTitle("Изменения на " + getDate);
            dialogBuilder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() { //"Close"
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            dialogBuilder.setNeutralButton("Открыть файл", new DialogInterface.OnClickListener() { //"Open file"
                public void onClick(DialogInterface dialogInterface, int i) {
                    OpenPDF.useGoogleViewer = true;
                    Intent loadPage = new Intent(Schedule.this, OpenPDF.class);
                    startActivity(loadPage);
                }
            });

            dialogBuilder.show();
        } catch (Exception ex) {
            Toast.makeText(Schedule.this, "Это не реально... лучше открою тебе файл", Toast.LENGTH_SHORT).show(); //"This is not real ... it's better to open a file"
            OpenPDF.useGoogleViewer = true;
            Intent loadPage = new Intent(Schedule.this, OpenPDF.class);
            startActivity(loadPage);
        }
    }

    /** Включаем обработчик удачи */
    private void showLuck() {
        // nextInt(3) gives 0, 1 or 2; only 2, one time in three, skips opening the store page.
        if (new Random().nextInt(3) != 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lions.damajectim.schedule"));
            startActivity(intent);
            Toast.makeText(Schedule.this, "Не угадал :)", Toast.LENGTH_SHORT).show(); //"Didn't guess :)"
        } else {
            Toast.makeText(Schedule.this, "Удача на твоей стороне!", Toast.LENGTH_SHORT).show(); //"Luck is on your side!"
        }
    }

    /** Обрабатываем команды нижней панели */
    public void clickButBottom(View view) {
        switch (view.getId()) {
            case R.id.but_bot_1:
                // The first character of the group name is taken as the course category; a name
                // starting with "3" opens category 3.
                openCategory(Integer.parseInt(selectedGroup.substring(0, 1)));
                break;
            case R.id.but_bot_2:
                // The task list needs right 2.
                if(checkAccess(2, true))
                    showAllTasks();
                break;
            case R.id.but_bot_3:
                openCategory(auditoriumsCategory);
                break;
            case R.id.but_bot_4:
                openCategory(changesCategory);
                break;
        }
    }

    /**
     * Hold the touch-down position, then the down-minus-up distance once the finger lifts.
     */
    private int touchedItemX, touchedItemY;
    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers where the gesture started.
                touchedItemX = (int)touchevent.getX();
                touchedItemY = (int)touchevent.getY();
                break;
            case MotionEvent.ACTION_UP:
                // After subtracting, a positive Y means the finger moved up and a positive X means
                // it moved left.
                touchedItemX -= (int) touchevent.getX();
                touchedItemY -= (int) touchevent.getY();

                // Vertical moves over 100 pixels win: up selects the upper week (item 0), down the
                // lower (item 1). Otherwise a move right goes to the previous day, wrapping Monday
                // to Friday, and a move left to the next day, wrapping Friday to Monday; item day
                // - 2 is the previous day and item day the next, since item = day - 1.
                if(touchedItemY > 100)
                    weekSelector.selectItemAt(0);
                else if(touchedItemY < -100)
                    weekSelector.selectItemAt(1);
                else
                if(touchedItemX < -100)
                    daySelector.selectItemAt(day == 1 ? fridayItem : day - 2);
                else if(touchedItemX > 100)
                    daySelector.selectItemAt((day>4 ? 0 : day));

                break;
        }
        return super.onTouchEvent(touchevent);
    }

    /** Adds a listener that onDestroy removes, so a closed screen gets no more updates. */
    private void listen(DatabaseReference ref, ValueEventListener listener) {
        // Keyed by listener, so each listener object is stored once together with the reference it
        // was added to.
        listeners.put(listener, ref);
        ref.addValueEventListener(listener);
    }

    @Override
    protected void onDestroy() {
        // Each registered listener is removed from its own reference, so no callback reaches this
        // activity's views after it is destroyed.
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : listeners.entrySet())
            entry.getValue().removeEventListener(entry.getKey());
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to this screen while Profile.userId is the empty string closes it.
        if(Profile.userId.equals(""))
            finish();
    }
}
