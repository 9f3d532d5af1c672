package menu;

/**
 * The main menu view's listener type; the view reaches the activity through its implementation.
 */
public interface MenuListener {
}
