/*
 * Robolectric tests of the sign-in screen. A seeded key typed and submitted is saved and opens its
 * events. An unknown key submitted from the keyboard shows the incorrect-key error. An unreachable
 * site shows the network error while the screen stays open.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.calriria.m.Screens.await;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.calriria.m.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;
    private EditText key;

    /**
     * Each test gets a reloaded site and a fresh sign-in screen, with the key field kept for
     * typing.
     */
    @Before
    public void setUp() {
        Screens.site();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        key = login.findViewById(R.id.password);
    }

    @Test
    public void signInWithSeededKeyOpensItsEvents() {
        key.setText("demo-key");
        login.findViewById(R.id.sign_in).performClick();
        // The screen finishes only after the site accepts the key, so waiting on it also waits out
        // the request.
        await(login::isFinishing);

        assertEquals("demo-key", PrefUtils.getUserId(login));
        EventsActivity events = Screens.next(login, EventsActivity.class);
        ListView list = events.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Концерт \"Весна\"", Screens.text(list.getAdapter().getView(0, null, list), R.id.eventTitle));
    }

    @Test
    public void keyboardDoneWithUnknownKeyShowsIncorrectKey() {
        key.setText("no-such-key");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> key.getError() != null);

        assertEquals(login.getString(R.string.error_incorrect_password), key.getError().toString());
        // The failed sign-in leaves the saved key empty.
        assertEquals("", PrefUtils.getUserId(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void unreachableSiteShowsNetworkError() {
        Screens.offline();
        key.setText("demo-key");
        login.findViewById(R.id.sign_in).performClick();
        await(() -> key.getError() != null);

        assertEquals(login.getString(R.string.error_network_failure), key.getError().toString());
        // The typed key stays in the field, so the user can submit it again.
        assertEquals("demo-key", key.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
