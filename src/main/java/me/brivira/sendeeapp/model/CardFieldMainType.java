package me.brivira.sendeeapp.model;

import java.util.HashMap;

import me.brivira.sendeeapp.R;

/**
 * Category of a card field. Each constant gives a name string resource, a primary flag and the
 * sub types it groups. The declaration order is the order of the rows on a card.
 */
public enum CardFieldMainType {

    NAME_GROUP_1(R.string.name, false,
            CardFieldSubType.FIRST_NAME_GROUP_1, CardFieldSubType.SECOND_NAME_GROUP_1, CardFieldSubType.NICKNAME_GROUP_1),
    NAME_GROUP_2(R.string.name, false,
            CardFieldSubType.FIRST_NAME_GROUP_2, CardFieldSubType.SECOND_NAME_GROUP_2),
    NAME_GROUP_3(R.string.name, false,
            CardFieldSubType.FIRST_NAME_GROUP_3, CardFieldSubType.SECOND_NAME_GROUP_3),
    JOB(R.string.type_job_title, false,
            CardFieldSubType.JOB_TITLE),
    COMPANY(R.string.type_company, false,
            CardFieldSubType.COMPANY),
    PHONE_NUMBERS(R.string.main_type_phone_numbers, true,
            CardFieldSubType.MOBILE, CardFieldSubType.WORK_PHONE, CardFieldSubType.HOME_PHONE, CardFieldSubType.INDIVIDUAL_PHONE),
    EMAIL(R.string.main_type_email, true,
            CardFieldSubType.HOME_EMAIL, CardFieldSubType.WORK_EMAIL, CardFieldSubType.INDIVIDUAL_EMAIL),
    URL(R.string.type_url, false,
            CardFieldSubType.URL, CardFieldSubType.INDIVIDUAL_URL),
    ADDRESS(R.string.main_type_address, true,
            CardFieldSubType.HOME_ADDRESS, CardFieldSubType.WORK_ADDRESS, CardFieldSubType.INDIVIDUAL_ADDRESS),
    SOCIAL(R.string.main_type_social, false,
            CardFieldSubType.FACEBOOK, CardFieldSubType.TWITTER, CardFieldSubType.INSTAGRAM, CardFieldSubType.PRINTEREST,
            CardFieldSubType.LINKEDIN_COMPANY, CardFieldSubType.LINKEDIN, CardFieldSubType.BEHANCE, CardFieldSubType.FLICKER,
            CardFieldSubType.SNAPCHAT, CardFieldSubType.YOUTUBE, CardFieldSubType.VIMEO, CardFieldSubType.CRUNCHBASE_COMPANY,
            CardFieldSubType.CRUNCHBASE_PERSONAL, CardFieldSubType.TIK_TOK, CardFieldSubType.INDIVIDUAL_SOCIAL),
    /* A whole name group shown as one row */
    FULL_NAME_1(R.string.name, false,
            CardFieldSubType.FULL_NAME_1),
    FULL_NAME_2(R.string.name, false,
            CardFieldSubType.FULL_NAME_2),
    FULL_NAME_3(R.string.name, false,
            CardFieldSubType.FULL_NAME_3);

    /**
     * Sub type id to its (main type, sub type) pair. Filled once every constant exists.
     */
    private static HashMap<Integer, CardFieldType> cardFieldTypes = new HashMap<>();

    static {
        for (CardFieldMainType cardFieldMainType : values()) {
            for (CardFieldSubType cardFieldSubType : cardFieldMainType.cardFieldSubTypes) {
                cardFieldTypes.put(cardFieldSubType.getId(), new CardFieldType(cardFieldMainType, cardFieldSubType));
            }
        }
    }

    private int nameResId;
    private boolean isPrimary;
    private CardFieldSubType[] cardFieldSubTypes;

    CardFieldMainType(int nameResId, boolean isPrimary, CardFieldSubType... cardFieldSubTypes) {
        this.nameResId = nameResId;
        this.isPrimary = isPrimary;
        this.cardFieldSubTypes = cardFieldSubTypes;
    }

    /**
     * Returns null for a data type that no sub type uses.
     */
    public static CardFieldType get(int dataType) {
        return cardFieldTypes.get(dataType);
    }

    /**
     * False for an unknown data type.
     */
    public static boolean isPrimary(int dataType) {
        return get(dataType) != null && get(dataType).getCardFieldMainType().isPrimary();
    }

    public static CardFieldMainType getMainType(CardFieldSubType cardFieldSubType) {
        return get(cardFieldSubType.getId()).getCardFieldMainType();
    }

    /**
     * Email, phone numbers and address: the quick contact data of a card.
     */
    public boolean isPrimary() {
        return isPrimary;
    }

    public boolean isName() {
        return this == NAME_GROUP_1 || this == NAME_GROUP_2 || this == NAME_GROUP_3;
    }

    public int getNameResId() {
        return nameResId;
    }

    public CardFieldSubType[] getCardFieldSubTypes() {
        return cardFieldSubTypes;
    }

    /**
     * A name group holds a first name, a second name and a nickname. Any other category holds as
     * many items as the free limits of its sub types allow together, e.g. 3 phone numbers.
     */
    public int getMaxItemsInCategory() {
        if (isName()) {
            return 3;
        }
        int maxItems = 0;
        for (CardFieldSubType cardFieldSubType : cardFieldSubTypes) {
            maxItems += cardFieldSubType.getFreeLimit();
        }
        return maxItems;
    }
}
