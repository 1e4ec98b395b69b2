package me.brivira.sendeeapp.fragment;

import java.util.ArrayList;
import java.util.List;

import stubs.billing.Billing;

/**
 * Base of the theme screens that ask the store's billing which of the server's items were bought.
 */
public abstract class InAppBillingFragment extends BaseFragment {

    /**
     * The items among these (in-app ids) that the store's billing holds a purchase of.
     */
    protected List<String> getPurchasedItems(List<String> items) {
        List<String> purchased = new ArrayList<>();
        for (String item : items) {
            if (Billing.getInstance().isPurchased(item)) {
                purchased.add(item);
            }
        }
        return purchased;
    }
}
