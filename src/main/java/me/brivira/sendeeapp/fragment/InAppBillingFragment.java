package me.brivira.sendeeapp.fragment;

/**
 * Abstract subclass that declares no members of its own.
 */
public abstract class InAppBillingFragment extends BaseFragment {

}
