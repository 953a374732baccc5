/*
 * Drives the login screen through the AppTest helpers against the seeded database and checks the
 * outcome both on screen and in the database. Registration must store the user with seven "Нет"
 * rights under the login with its dot removed. It must also refuse an empty name, a
 * three-character password or a login that already exists, writing nothing. Sign-in must reject a
 * wrong password and copy the stored name and rights into Profile, and a saved login must skip the
 * form on the next start.
 */
package lions.damajectim.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class AppLoginTest extends AppTest {

    @Test
    public void registerWritesUserWithoutRightsAndOpensSchedule() {
        ActivityController<AppLogin> screen = Robolectric.buildActivity(AppLogin.class).setup();
        AppLogin login = submit(screen, "Анна Новикова", "anna.nov", "qwerty12", R.id.reg);

        next(login, Schedule.class);
        Map<String, Object> user = (Map<String, Object>) read("Пользователи/annanov");
        assertEquals("qwerty12", user.get("Пароль"));
        assertEquals("Анна Новикова", user.get("Имя"));
        // The values of the stored rights map, in its key order, must be seven "Нет".
        assertEquals("[Нет, Нет, Нет, Нет, Нет, Нет, Нет]", ((Map<String, Object>) user.get("Права")).values().toString());
        assertEquals("annanov", Profile.userId);
    }

    @Test
    public void registerRefusesEmptyShortAndTakenFields() {
        ActivityController<AppLogin> screen = Robolectric.buildActivity(AppLogin.class).setup();
        AppLogin login = submit(screen, "", "newuser", "qwerty12", R.id.reg);
        assertEquals("Поле не заполнено", ((EditText) login.findViewById(R.id.input_name)).getError().toString());

        submit(screen, "Анна Новикова", "newuser", "qwe", R.id.reg);
        assertEquals("Слишком коротко", ((EditText) login.findViewById(R.id.input_password)).getError().toString());

        // student is the seed's user, so this third attempt fails on the taken login, not on the
        // fields.
        submit(screen, "Анна Новикова", "student", "qwerty12", R.id.reg);
        assertEquals("Пользователь с таким логином уже существует", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(read("Пользователи/newuser"));
    }

    @Test
    public void loginChecksPasswordAndCopiesRights() {
        ActivityController<AppLogin> screen = Robolectric.buildActivity(AppLogin.class).setup();
        AppLogin login = submit(screen, "", "student", "wrong12", R.id.enter);
        assertEquals("Ошибка авторизации", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Switching off "3 Задания" before signing in shows that it lands at index 2 of
        // Profile.rights: key numbers start at 1, indices at 0.
        write("Пользователи/student/Права", "3 Задания", "Нет");
        submit(screen, "", "student", "secret1", R.id.enter);
        next(login, Schedule.class);
        assertEquals("Иван Петров", Profile.userName);
        assertEquals("[Да, Да, Нет, Да, Да, Да, Да]", java.util.Arrays.toString(Profile.rights));
    }

    @Test
    public void savedLoginGoesStraightToSchedule() {
        submit(Robolectric.buildActivity(AppLogin.class).setup(), "", "student", "secret1", R.id.enter);

        AppLogin again = Robolectric.buildActivity(AppLogin.class).setup().get();
        next(again, Schedule.class);
        assertEquals("Иван Петров", Profile.userName);
    }
}
