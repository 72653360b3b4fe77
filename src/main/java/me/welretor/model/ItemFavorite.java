package me.welretor.model;

/**
 * An item the user added to the agenda (bookmarked); a full session puts the user on its waitlist.
 */
public class ItemFavorite extends BaseModel {

    private static final long serialVersionUID = 1L;

    private Item item;
    private boolean isWaitlisted;

    public Item getItem() {
        return item;
    }

    public boolean isWaitlisted() {
        return isWaitlisted;
    }
}
