package pm.minima.android.navigation;

/**
 * One row of the navigation drawer: its title and its icon (a drawable resource id).
 */
public class NavigationDrawerItem {
    private String title;
    private int icon;

    public NavigationDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
