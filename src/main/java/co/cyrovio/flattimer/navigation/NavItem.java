/*
 * Plain holder for one navigation row, pairing a display title with an integer row type that the
 * adapter checks.
 */
package co.cyrovio.flattimer.navigation;

public class NavItem {
    /**
     * Value given to every row built by NavigationAdapter; the adapter maps it to its item view
     * type.
     */
    public static int TYPE_ITEM = 1;
    String title;
    int type;

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
