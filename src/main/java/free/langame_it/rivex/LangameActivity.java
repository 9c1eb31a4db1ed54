package free.langame_it.rivex;

import android.app.Activity;

/**
 * The game screen that the splash opens. The game itself is not part of this code: this is a
 * plain stand-in that only opens.
 */
public class LangameActivity extends Activity {
}
