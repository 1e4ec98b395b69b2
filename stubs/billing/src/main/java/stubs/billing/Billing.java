// Stand-in for the app store's billing service (not rebuilt): it is asked whether the store holds
// a purchase of an item and answers "not purchased" for every item. No purchase can be made here.
package stubs.billing;

public class Billing {

    private static final Billing instance = new Billing();

    public static Billing getInstance() {
        return instance;
    }

    /**
     * Whether the store holds a purchase of this item (the theme's in-app id): never.
     */
    public boolean isPurchased(String item) {
        return false;
    }
}
