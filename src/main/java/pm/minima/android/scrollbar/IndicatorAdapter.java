package pm.minima.android.scrollbar;

/**
 * Implemented by a list adapter that gives the fast scroll bar's indicator a text for its rows.
 */
public interface IndicatorAdapter {
    Character getCharacterForElement(int element);

    long getYearForElement(int element);
}
