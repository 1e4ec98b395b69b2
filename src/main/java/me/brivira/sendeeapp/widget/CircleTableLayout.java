/*
 * Builds a one-column grid of circle icon rows from a contact's card items, either to show the
 * card (CARD) or to pick which fields to share (MODAL). The constructor stores the items and calls
 * fill, which groups email, phone and address items into a main row and social items into rows of
 * three, then has getTableRow turn each group into a centered horizontal row of CircleItem views.
 * In CARD mode a tap opens the field's value in another app. In MODAL mode a tap toggles the item
 * and records its main type in the static disabledMainTypes list, which all instances share and
 * which building a new layout does not reset.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;

public class CircleTableLayout extends GridLayout {

    private Context mContext;
    /**
     * Read once by fill in the constructor, so later changes to this list do not rebuild the rows;
     * MODAL taps do write visibleByDefault back into these items.
     */
    private List<CardItem> cardItems;
    private ShowType showType = ShowType.CARD;
    private OnPrimaryIconClickListener onPrimaryIconClickListener;
    /**
     * Static, so every instance shares one list. A main type enters it when a MODAL circle of that
     * type is unchecked, and stays until a circle of that type is checked again, it is removed, or
     * the list is cleared.
     */
    public static ArrayList<CardFieldMainType> disabledMainTypes = new ArrayList<>();

    public void clearDisabledElements() {
        CircleTableLayout.disabledMainTypes.clear();
    }

    public enum ShowType {
        CARD, //it shows the contact card items
        MODAL //it shows the checkable selector items
    }


    public CircleTableLayout(Context context, List<CardItem> cardItems, ShowType showType) {
        super(context);

        this.mContext = context;
        // One column stacks each row view vertically in the order it is added, main rows before
        // social rows.
        setColumnCount(1);

        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 0, 0, 20);
        setLayoutParams(layoutParams);

        this.cardItems = cardItems;

        this.showType = showType;

        fill();
    }

    public void setOnPrimaryIconClickListener(OnPrimaryIconClickListener onPrimaryIconClickListener) {
        this.onPrimaryIconClickListener = onPrimaryIconClickListener;
    }

    /**
     * Returns the shared list itself, not a copy, so callers see later toggles.
     */
    public ArrayList<CardFieldMainType> getDisabledMainTypes() {
        return disabledMainTypes;
    }

    /**
     * Splits cardItems into main items (email, address, phone) and social items, and skips other
     * main types. A row is closed when a fourth item arrives, and the open row is added after the
     * loop if it is not empty; for example, seven social items give rows of 3, 3 and 1.
     */
    private void fill() {

        ArrayList<ArrayList<CardItem>> mainRows = new ArrayList<>();
        ArrayList<CardItem> mainRow = new ArrayList<>();

        ArrayList<CardItem> socialRow = new ArrayList<>();

        ArrayList<ArrayList<CardItem>> socialRows = new ArrayList<>();

        for (CardItem cItem : cardItems) {

            CardFieldType cardFieldType = CardFieldMainType.get(cItem.getDataType());

            // An item with no known field type ends fill here, before any row view is added, so
            // the layout stays empty.
            if (cardFieldType == null) {
                return;
            }

            CardFieldMainType cardFieldMainType = cardFieldType.getCardFieldMainType();


            if (cardFieldMainType.equals(CardFieldMainType.EMAIL) ||
                    cardFieldMainType.equals(CardFieldMainType.ADDRESS) ||
                    cardFieldMainType.equals(CardFieldMainType.PHONE_NUMBERS)
                    ) {

                if (mainRow.size() == 3) {
                    mainRows.add(mainRow);
                    mainRow = new ArrayList<>();
                }

                // Only the first item of each main type is kept, counting both the closed rows and
                // the open one. At most three items reach the main rows, so they always fit in one
                // row.
                if (!hasMainTypeInLists(cardFieldMainType, mainRows, mainRow)) {
                    mainRow.add(cItem);
                }


            } else if (cardFieldMainType.equals(CardFieldMainType.SOCIAL)) {
                if (socialRow.size() == 3) {
                    socialRows.add(socialRow);
                    socialRow = new ArrayList<>();
                }

                socialRow.add(cItem);
            }

        }

        if (mainRow.size() > 0) {
            mainRows.add(mainRow);
        }

        if (socialRow.size() > 0) {
            socialRows.add(socialRow);
        }


        for (ArrayList<CardItem> cItems : mainRows) {
            // Main items are reordered before the row is built; social rows keep cardItems order.
            LinearLayout row = getTableRow(sortMainItems(cItems), true);
            addView(row);
        }

        for (ArrayList<CardItem> cItems : socialRows) {
            LinearLayout row = getTableRow(cItems, false);
            addView(row);
        }


    }

    /**
     * Three passes pick email subtypes, then phone subtypes (mobile included), then address
     * subtypes, keeping input order within each pass. An item whose data type matches none of the
     * listed subtype ids is left out of the result. Example: [address, email, phone] becomes
     * [email, phone, address].
     */
    private ArrayList<CardItem> sortMainItems(ArrayList<CardItem> items) {
        ArrayList<CardItem> newItems = new ArrayList<>();

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < items.size(); j++) {
                CardItem item = items.get(j);
                if (i == 0 && (item.getDataType() == CardFieldSubType.HOME_EMAIL.getId() || item.getDataType() == CardFieldSubType.INDIVIDUAL_EMAIL.getId() || item.getDataType() == CardFieldSubType.WORK_EMAIL.getId())) {
                    newItems.add(item);
                }
                if (i == 1 && (item.getDataType() == CardFieldSubType.HOME_PHONE.getId() || item.getDataType() == CardFieldSubType.INDIVIDUAL_PHONE.getId() || item.getDataType() == CardFieldSubType.WORK_PHONE.getId()|| item.getDataType() == CardFieldSubType.MOBILE.getId())) {
                    newItems.add(item);
                }
                if (i == 2 && (item.getDataType() == CardFieldSubType.HOME_ADDRESS.getId() || item.getDataType() == CardFieldSubType.INDIVIDUAL_ADDRESS.getId() || item.getDataType() == CardFieldSubType.WORK_ADDRESS.getId())) {
                    newItems.add(item);
                }
            }
        }

        return newItems;
    }


    /**
     * The primary flag only picks the bottom padding, which differs for main rows and social rows.
     * Circle size, colors and click behavior depend on showType and on whether the item's data
     * type is primary.
     */
    private LinearLayout getTableRow(List<CardItem> cItems, boolean primary) {
        LinearLayout tableRow = new LinearLayout(getContext());

        tableRow.setOrientation(LinearLayout.HORIZONTAL);

        TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

        int topPadding = (int) getContext().getResources().getDimension(R.dimen.card_selector_modal_table_margin_top);

        int bottomPadding;

        if (primary) {
            bottomPadding = (int) getContext().getResources().getDimension(R.dimen.card_selector_modal_row_margin_bottom);
        } else {
            bottomPadding = (int) getContext().getResources().getDimension(R.dimen.card_selector_modal_row_margin_bottom_social);
        }

        tableRow.setLayoutParams(rowLayoutParams);

        tableRow.setPadding(0, 0, 0, bottomPadding);
        tableRow.setGravity(Gravity.CENTER);


        for (CardItem cItem : cItems) {
            CircleItem circle;

            CardFieldSubType cardFieldSubType = CardFieldMainType.get(cItem.getDataType()).getCardFieldSubType();

            boolean primary_item = CardFieldMainType.isPrimary(cItem.getDataType());

            int circleWidth;

            if (primary_item) {
                circleWidth = (int) getContext().getResources().getDimension(R.dimen.card_selector_modal_primary_icon_width);
            } else {
                circleWidth = (int) getContext().getResources().getDimension(R.dimen.card_selector_modal_icon_width);
            }

            if (showType.equals(ShowType.CARD)) {
                circleWidth = (int) getContext().getResources().getDimension(R.dimen.card_icon_size);
            }


            // In CARD mode only items visible by default get a circle. Any other item skips this
            // block, and since the MODAL block does not run either, it adds nothing to the row.
            if (showType.equals(ShowType.CARD) && cItem.isVisibleByDefault()) {
                circle = new CircleItem(getContext(), cItem, circleWidth, QPApp.getApp().getThemeDescriber().color_primary_2, QPApp.getApp().getThemeDescriber().color_text_vari_1, Color.BLACK, Color.BLACK);
                circle.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);


                circle.setOnClickListener(v -> {
                    // Any exception, such as no activity that handles the URI, is caught, so the
                    // tap then does nothing.
                    try {
                        String url = cItem.getValue();
                        CardFieldMainType mainType = CardFieldMainType.getMainType(cardFieldSubType);
                        if (mainType.equals(CardFieldMainType.EMAIL)) {
                            url = "mailto:" + url;
                        } else if (mainType.equals(CardFieldMainType.PHONE_NUMBERS)) {
                            url = "tel:" + url.replace("%%", " ");
                        } else if (mainType.equals(CardFieldMainType.ADDRESS)) {
                            url = "http://maps.google.co.in/maps?q=" + url.replace("%%", " ");
                        } else if (!url.contains("http://") && !url.contains("https://")) {
                            url = "http://" + url;
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.getPackageManager();
                        getContext().startActivity(i);
                    } catch (Exception e) {
                    }
                });

                // The left and right margins are set just after adding, through the LinearLayout
                // params the circle then holds.
                tableRow.addView(circle);

                ((LinearLayout.LayoutParams) circle.getLayoutParams()).leftMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.card_image_margin);
                ((LinearLayout.LayoutParams) circle.getLayoutParams()).rightMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.card_image_margin);

                continue;
            }

            // Every item gets a circle here, checked or not. Primary items swap the first and
            // third colors compared with the others.
            if (showType.equals(ShowType.MODAL)) {
                if (primary_item) {
                    circle = new CircleItem(getContext(), cItem, circleWidth, QPApp.getApp().getThemeDescriber().color_text_01, QPApp.getApp().getThemeDescriber().color_complementary_1, QPApp.getApp().getThemeDescriber().color_primary_2, QPApp.getApp().getThemeDescriber().color_complementary_2);
                } else {
                    circle = new CircleItem(getContext(), cItem, circleWidth, QPApp.getApp().getThemeDescriber().color_primary_2, QPApp.getApp().getThemeDescriber().color_complementary_1, QPApp.getApp().getThemeDescriber().color_text_01, QPApp.getApp().getThemeDescriber().color_complementary_2);
                }

                circle.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);

                circle.setChecked(cItem.isVisibleByDefault());


                CircleItem finalCircle = circle;
                circle.setOnClickListener(v -> {
                    finalCircle.toggleChecked();


                    // The list holds main types, not items, so all social circles share one SOCIAL
                    // entry, and the last one toggled decides whether it is present.
                    if (finalCircle.isChecked()) {
                        removeItemToDisabledSubtypes(finalCircle);
                    } else {
                        addItemToDisabledSubtypes(finalCircle);
                    }


                    // Written back into the CardItem itself, so the caller's item list reflects
                    // the choice.
                    cItem.setVisibleByDefault(finalCircle.isChecked());

                    // The listener runs after the item is updated, only for email and phone items,
                    // and on both check and uncheck.
                    if (onPrimaryIconClickListener != null) {
                        if (CardFieldMainType.getMainType(cardFieldSubType).equals(CardFieldMainType.EMAIL)) {
                            onPrimaryIconClickListener.onMailClick(cItem);
                        }

                        if (CardFieldMainType.getMainType(cardFieldSubType).equals(CardFieldMainType.PHONE_NUMBERS)) {
                            onPrimaryIconClickListener.onPhoneClick(cItem);
                        }
                    }

                });

                tableRow.addView(circle);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) circle.getLayoutParams();

                int iconMargin = (int) getContext().getResources().getDimension(R.dimen.card_selector_modal_icon_margin);

                layoutParams.setMargins(iconMargin, 0, iconMargin, 0);
            }

        }

        return tableRow;
    }

    /**
     * Adds the item's main type unless it is already present, so these methods never put
     * duplicates in the list.
     */
    public void addItemToDisabledSubtypes(CircleItem item) {
        if (!disabledMainTypes.contains(CardFieldMainType.get(item.getCardItem().getDataType()).getCardFieldMainType())) {
            disabledMainTypes.add(CardFieldMainType.get(item.getCardItem().getDataType()).getCardFieldMainType());
        }
    }

    public void addItemToDisabledSubtypes(CardFieldMainType type) {
        if (!disabledMainTypes.contains(type)) {
            disabledMainTypes.add(type);
        }
    }

    /**
     * ArrayList.remove(Object) drops the first match, which is the only one because the add
     * methods skip duplicates. A type that is absent leaves the list unchanged.
     */
    public void removeItemToDisabledSubtypes(CircleItem item) {
        disabledMainTypes.remove(CardFieldMainType.get(item.getCardItem().getDataType()).getCardFieldMainType());
    }

    public void removeItemToDisabledSubtypes(CardFieldMainType type) {
        disabledMainTypes.remove(type);
    }


    public String getFacebookAppUrl(String url) {
        String newUrl = "https://www.facebook.com/" + url.substring(url.indexOf("facebook.com/") + new String("facebook.com/").length());

        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);

            if (applicationInfo.enabled) {
                newUrl = "fb://facewebmodal/f?href=" + newUrl;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //FB is not installed, keep the web url
        }

        return newUrl;
    }

    /**
     * Called from MODAL circle taps after the item's visibility is updated; both methods receive
     * the tapped item.
     */
    public interface OnPrimaryIconClickListener {
        void onMailClick(CardItem cardItem);

        void onPhoneClick(CardItem cardItem);
    }

    private boolean hasSubTypeInLists(CardFieldSubType subType, ArrayList<ArrayList<CardItem>> lists, ArrayList<CardItem> list) {
        boolean result = false;

        for (ArrayList<CardItem> cItems : lists) {
            if (hasSubTypeInList(subType, cItems)) {
                result = true;
                break;
            }
        }

        if (!result) {
            result = hasSubTypeInList(subType, list);
        }

        return result;
    }

    /**
     * Checks the closed rows first, then the open row, and returns true at the first item whose
     * main type equals type.
     */
    private boolean hasMainTypeInLists(CardFieldMainType type, ArrayList<ArrayList<CardItem>> lists, ArrayList<CardItem> list) {
        boolean result = false;

        for (ArrayList<CardItem> cItems : lists) {
            if (hasMainTypeInList(type, cItems)) {
                result = true;
                break;
            }
        }

        if (!result) {
            result = hasMainTypeInList(type, list);
        }

        return result;
    }

    private boolean hasSubTypeInList(CardFieldSubType subType, ArrayList<CardItem> list) {
        boolean result = false;

        for (int i = 0; i < list.size() && !result; i++) {
            if (CardFieldMainType.get(list.get(i).getDataType()).getCardFieldSubType().equals(subType)) {
                result = true;
            }
        }

        return result;
    }

    private boolean hasMainTypeInList(CardFieldMainType type, ArrayList<CardItem> list) {
        boolean result = false;

        for (int i = 0; i < list.size() && !result; i++) {
            if (CardFieldMainType.get(list.get(i).getDataType()).getCardFieldMainType().equals(type)) {
                result = true;
            }
        }

        return result;
    }

}
