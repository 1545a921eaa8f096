package pm.minima.android.scrollbar;

import android.content.Context;

/**
 * Shows the year of the row under the handle.
 */
public class IndicatorDate extends TouchScrollBar.Indicator {

    public IndicatorDate(Context context) {
        super(context);
    }

    @Override
    String getTextElement(IndicatorAdapter adapter, int element) {
        return String.valueOf(adapter.getYearForElement(element));
    }
}
