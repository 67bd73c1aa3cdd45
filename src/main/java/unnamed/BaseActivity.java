package unnamed;

import android.app.Activity;

/**
 * The activity MainActivity extends; it adds nothing to Activity.
 */
public class BaseActivity extends Activity {
}
