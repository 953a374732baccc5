/*
 * Base class for the app's Robolectric tests: each test starts from the login screen as a user
 * would and follows started intents from one activity to the next. Activity work, dialogs and
 * database callbacks all run on the main looper. Every helper that causes work therefore ends with
 * idle() before the caller asserts. write and read go straight to the database, and next follows
 * an intent into the activity it names. openSchedule, backTo and reopenSchedule combine these into
 * the usual ways of reaching a Schedule.
 */
package lions.damajectim.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;

/** Starts the app as a user would, on a fresh copy of the seed in stubs/database.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshDatabase() throws Exception {
        // Static state outlives a single test, so FirebaseDatabase's static instance field is
        // cleared by reflection, and the AppLogin and Schedule statics the tests depend on are
        // reset.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppLogin.openScheduleOnRestart = 0;
        Schedule.pdfUrl = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(String path, String key, Object value) {
        FirebaseDatabase.getInstance().getReference(path).updateChildren(Collections.singletonMap(key, value));
        idle();
    }

    static Object read(String path) {
        // A one-element array is used because the anonymous listener may only capture effectively
        // final locals; it stays null if no callback ran before idle() returned.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
        idle();
        return value[0];
    }

    /** The activity that from has just started, created from its intent. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> activity) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if no activity, or a different one, was started; getNextStartedActivity
        // also takes the intent off the queue.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // Building from the intent hands its extras to the new activity, and setup() takes it
        // through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /** Fills the login screen and presses the button (R.id.reg or R.id.enter). */
    static AppLogin submit(ActivityController<AppLogin> screen, String name, String login, String password, int button) {
        AppLogin activity = screen.get();
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_login)).setText(login);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(button).performClick();
        idle();
        return activity;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Logs in as the seed's user, picks the group "3-ИС" and returns the schedule it reopens. */
    static Schedule openSchedule() {
        ActivityController<AppLogin> login = Robolectric.buildActivity(AppLogin.class).setup();
        submit(login, "", "student", "secret1", R.id.enter);
        Schedule first = next(login.get(), Schedule.class).get();
        AlertDialog groups = latestDialog();
        // Picks the first group; pressing OK without a pick leaves the schedule open, as
        // ScheduleTest checks.
        groups.getListView().performItemClick(null, 0, 0);
        press(groups, DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, first.isFinishing());
        return backTo(login);
    }

    /** Comes back to the login screen under a closed schedule: it reopens the schedule when asked to. */
    static Schedule backTo(ActivityController<AppLogin> login) {
        // The full stop and restart cycle runs the login screen's onRestart, where it reopens
        // Schedule.
        login.pause().stop().restart().start().resume();
        return next(login.get(), Schedule.class).get();
    }

    /** A new start of the app with the saved login and group. */
    static Schedule reopenSchedule() {
        return next(Robolectric.buildActivity(AppLogin.class).setup().get(), Schedule.class).get();
    }
}
