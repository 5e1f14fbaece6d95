package ly.secret.android.ui.widget;

/**
 * The same do-nothing TextWatcher as BasicTextWatcher, under the name the search box uses.
 */
public class TextWatcherHelper extends BasicTextWatcher {
}
