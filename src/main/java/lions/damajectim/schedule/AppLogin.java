/*
 * Handles sign-in and registration against the Firebase "Пользователи" node, where each child is
 * keyed by a login and holds a password, a name and rights. A button press runs login(View), which
 * validates the fields, shows a progress dialog and attaches valueListener. The listener checks or
 * creates the account from one snapshot, then detaches itself. On success, the private login()
 * stores the profile and opens Schedule. onCreate skips all of this and opens Schedule at once
 * when Profile already holds a user id.
 */
package lions.damajectim.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;

public class AppLogin extends AppCompatActivity
{
    /**
     * A nonzero value makes the next onRestart open Schedule once and reset to 0. Otherwise,
     * returning to this activity closes it.
     */
    public static int openScheduleOnRestart = 0;

    private EditText nameInput;
    private EditText loginInput;
    private EditText passwordInput;

    private ProgressDialog progressDialog;
    private DatabaseReference databaseRef;
    private ValueEventListener valueListener;

    private String userName;
    private String userLogin;
    private String userPassword;

    /**
     * Set on every press and read later by the asynchronous listener, so the listener acts on the
     * mode and field values from the most recent press.
     */
    private int mode;
    private final int
            REGISTER_MODE = 0,
            LOGIN_MODE = 1;

    /**
     * Builds a one-key map, the shape each updateChildren call below writes.
     */
    private HashMap entryOf(String key, String value)
    {
        HashMap result = new HashMap();
        result.put(key, value);
        return result;
    }

    /**
     * A true length shows the "too short" message; false shows the "empty" message.
     */
    private void showFieldError(EditText field, Boolean length)
    {
        field.requestFocus();
        if (length) field.setError("Слишком коротко");
        else field.setError("Поле не заполнено");
    }

    /**
     * Runs only after the listener has accepted the credentials; userName is by then either the
     * typed name or the one read from the database.
     */
    private void login()
    {
        Profile.login(userLogin, userPassword, userName);
        startActivity(new Intent(this, Schedule.class));
    }

    /**
     * The view with id R.id.reg selects registration and any other view selects login. Checks run
     * in order and stop at the first failure. The name and the six-character minimum apply only
     * when registering: a login "abc" passes in login mode but is reported too short in register
     * mode.
     */
    public void login(View v)
    {
        userName = nameInput.getText().toString();
        userLogin = loginInput.getText().toString();
        userPassword = passwordInput.getText().toString();
        mode = (v.getId() == R.id.reg ? REGISTER_MODE : LOGIN_MODE);

        if (userName.equals("") && mode == REGISTER_MODE) showFieldError(nameInput, false);
        else
        if (userName.length() < 6 && mode == REGISTER_MODE) showFieldError(nameInput, true);
        else
        if (userLogin.equals("")) showFieldError(loginInput, false);
        else
        if (userLogin.length() < 6 && mode == REGISTER_MODE) showFieldError(loginInput, true);
        else
        if (userPassword.equals("")) showFieldError(passwordInput, false);
        else
        if (userPassword.length() < 6 && mode == REGISTER_MODE) showFieldError(passwordInput, true);
        else
        {
            progressDialog.show();
            // The listener receives the current contents of the node and removes itself after
            // handling them.
            databaseRef.addValueEventListener(valueListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_login);


        setTitle("Вход / регистрация");

        // Forces the Russian locale for the app's resources regardless of the device setting.
        Locale locale = new Locale("ru");
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

        // Assigned before Profile.loadSettings() so the shared preferences are in place when it
        // runs.
        Schedule.prefs = getSharedPreferences("schedule", MODE_PRIVATE);
        Schedule.editor = Schedule.prefs.edit();
        Profile.loadSettings();

        nameInput = findViewById(R.id.input_name);
        loginInput = findViewById(R.id.input_login);
        passwordInput = findViewById(R.id.input_password);
        // Strips every '.' from the login, because Firebase keys cannot contain it. The setText
        // call triggers afterTextChanged again, but that pass finds no dot and stops. setSelection
        // keeps the cursor at the end.
        loginInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.toString().contains("."))
                {
                    loginInput.setText(s.toString().replace(".", ""));
                    loginInput.setSelection(loginInput.length());
                }
            }
        });

        Profile.isInForeground = false;
        // The dialog, reference and listener exist only on this branch, when no user id was
        // loaded.
        if (Profile.userId == null || Profile.userId.equals("")) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Подключение к серверу...");
            progressDialog.setCancelable(false);

            databaseRef = FirebaseDatabase.getInstance().getReference("Пользователи");
            valueListener = new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot snapshot)
                {
                    // Stops at the first child whose key equals the login even when the password
                    // differs, leaving flag false and showing the error toast.
                    if (mode == LOGIN_MODE)
                    {
                        Boolean flag = false;

                        for (DataSnapshot user : snapshot.getChildren())
                        {
                            if (user.getKey().equals(userLogin)) {
                                if (user.child("Пароль").getValue().toString().equals(userPassword)) {
                                    flag = true;
                                    userName = user.child("Имя").getValue().toString();

                                    // Rights fill Profile.rights from index 0 in child order.
                                    // Firebase orders these string keys lexicographically, so the
                                    // "1 " to "7 " prefixes yield that sequence.
                                    int rightIndex = 0;
                                    for (DataSnapshot access : user.child("Права").getChildren()) {
                                        Profile.rights[rightIndex] = access.getValue().toString();
                                        rightIndex++;
                                    }
                                }
                                break;
                            }
                        }

                        if(flag) login();
                        else Toast.makeText(AppLogin.this, "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                    }
                    else
                    if (mode == REGISTER_MODE)
                    {
                        // Registration proceeds only if no existing child key equals the login.
                        Boolean flag = true;

                        for (DataSnapshot user : snapshot.getChildren()) {
                            if (user.getKey().equals(userLogin)) {
                                flag = false;
                                break;
                            }
                        }

                        if(flag)
                        {
                            // New user entry with every right set to "Нет"
                            databaseRef.updateChildren(entryOf(userLogin, ""));
                            // Each field is a separate write under the new login node. Rights are
                            // stored as seven keys, all with the same value.
                            databaseRef.child(userLogin).updateChildren(entryOf("Пароль", userPassword));
                            databaseRef.child(userLogin).updateChildren(entryOf("Имя", userName));
                            databaseRef.child(userLogin).updateChildren(entryOf("Права", ""));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("1 Расписание", "Нет"));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("2 Изменения", "Нет"));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("3 Задания", "Нет"));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("4 Файлы", "Нет"));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("5 Дизайн", "Нет"));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("6 Общий чат", "Нет"));
                            databaseRef.child(userLogin).child("Права").updateChildren(entryOf("7 База данных", "Нет"));
                            // Mirrors the seven values just written, so login() proceeds without
                            // reading them back.
                            for (int rightIndex = 0; rightIndex < 7; rightIndex++) Profile.rights[rightIndex] = "Нет";
                            login();
                        }
                        else Toast.makeText(AppLogin.this, "Пользователь с таким логином уже существует", Toast.LENGTH_SHORT).show();
                    }

                    // Runs after either outcome, so each press handles exactly one snapshot.
                    progressDialog.cancel();
                    databaseRef.removeEventListener(this);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Hides the dialog and reports the connection error.
                    progressDialog.cancel();
                    Toast.makeText(AppLogin.this, "Ошибка подключения к серверу", Toast.LENGTH_SHORT).show();
                }

            };
        } else startActivity(new Intent(this, Schedule.class));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reached when the user comes back from Schedule.
        if(openScheduleOnRestart != 0) {
            openScheduleOnRestart = 0;
            startActivity(new Intent(this, Schedule.class));
        }
        else finish();
    }
}
