package pm.minima.android.scrollbar;

import android.content.Context;

/**
 * Shows the index letter of the row under the handle, in upper case.
 */
public class IndicatorAlphabet extends TouchScrollBar.Indicator {

    public IndicatorAlphabet(Context context) {
        super(context);
    }

    @Override
    String getTextElement(IndicatorAdapter adapter, int element) {
        return String.valueOf(adapter.getCharacterForElement(element)).toUpperCase();
    }
}
