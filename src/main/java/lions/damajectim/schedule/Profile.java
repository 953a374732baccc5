/*
 * Keeps the signed-in user in static fields that every screen shares, and mirrors them to
 * Schedule.prefs. loadSettings reads userId, userName and the seven rights from the keys "userId",
 * "userName" and "access0" to "access6", and saveSettings writes the same keys back through
 * Schedule.editor. The activity shows the name and opens ViewFiles for files or chat only when the
 * matching right is "Да". Logging out blanks userId and saves.
 */
package lions.damajectim.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Профиль пользователя: логин, имя и права, хранятся в Schedule.prefs
 */
public class Profile extends AppCompatActivity
{
    public static String userId, userName;
    // Rights in the order of "Права": 0 schedule, 1 changes, 2 tasks, 3 files, 4 design, 5 chat, 6 database
    public static String[] rights = new String[7];
    public static boolean isInForeground;

    /** Запоминаем вошедшего пользователя */
    public static void login(String login, String password, String name)
    {
        userId = login;
        userName = name;
        saveSettings();
    }

    public static void loadSettings()
    {
        userId = Schedule.prefs.getString("userId", "");
        userName = Schedule.prefs.getString("userName", "");
        // A right that was never stored reads as "Нет", so a fresh install grants nothing.
        for (int i = 0; i < rights.length; i++)
            rights[i] = Schedule.prefs.getString("access" + i, "Нет");
    }

    public static void saveSettings()
    {
        Schedule.editor.putString("userId", userId);
        Schedule.editor.putString("userName", userName);
        for (int i = 0; i < rights.length; i++)
            Schedule.editor.putString("access" + i, rights[i]);
        // apply() writes in the background, but the static fields already hold the new values, so
        // readers in this process see them at once.
        Schedule.editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        setTitle("Профиль");
        ((TextView) findViewById(R.id.profile_name)).setText(userName);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isInForeground = false;
    }

    /** Открываем файлы или общий чат, если есть право */
    private void openList(int right, boolean chat)
    {
        // Any value other than exactly "Да" refuses access.
        if (rights[right].equals("Да")) {
            // showChat is static and ViewFiles reads it in onCreate, so it has to be set before
            // the activity starts.
            ViewFiles.showChat = chat;
            startActivity(new Intent(this, ViewFiles.class));
        } else
            Toast.makeText(this, "У вас нет доступа к этой функции", Toast.LENGTH_SHORT).show();
    }

    public void clickProfile(View view)
    {
        switch (view.getId()) {
            case R.id.but_files:
                openList(3, false);
                break;
            case R.id.but_chat:
                openList(5, true);
                break;
            case R.id.but_logout:
                // Only userId is cleared; the name and rights stay in prefs until the next login()
                // saves over them.
                userId = "";
                saveSettings();
                finish();
                break;
        }
    }
}
