/*
 * Fixed catalogue of card field kinds. Each constant carries an id, an icon file name, a string
 * resource and two flags: social and primary. A static map built once at class load lets callers
 * turn a stored id back into its constant with get.
 */
package me.brivira.sendeeapp.model;

import java.util.HashMap;

import me.brivira.sendeeapp.R;

public enum CardFieldType_delete {

    /**
     * The first three constants pass isSocial false and isPrimary true. The rest use the
     * three-argument constructor and keep the defaults of social and not primary.
     */
    EMAIL(1, "ic_mail.png", R.string.type_other_email, false, true),
    PHONE(2, "ic_phone.png", R.string.type_other_phone, false, true),
    ADDRESS(3, "ic_address.png", R.string.type_other_address, false, true),
    BEHANCE(4, "ic_behance.png", R.string.type_behance),
    FACEBOOK(5, "ic_face.png", R.string.type_facebook),
    FLICKER(6, "ic_flicker.png", R.string.type_flicker),
    LINKEDIN_COMPANY(7, "ic_google.png", R.string.type_google),
    INSTAGRAM(8, "ic_insta.png", R.string.type_instagram),
    LINKEDIN(9, "ic_linkedin.png", R.string.type_linkedin),
    PRINTEREST(10, "ic_pinterest.png", R.string.type_pinterest),
    SKYPE(11, "ic_skype.png", R.string.type_skype),
    SNAPCHAT(12, "ic_snapchat.png", R.string.type_snapchat),
    TUMBLR(13, "ic_tumblr.png", R.string.type_tumblr),
    TWITTER(14, "ic_twitter.png", R.string.type_twitter),
    VIMEO(15, "ic_vimeo.png", R.string.type_vimeo),
    YOUTUBE(16, "ic_youtube.png", R.string.type_youtube);

    /**
     * Filled in the static block below rather than in the constructors, because an enum's
     * constants are built before its static fields are initialized. Ids 1 to 16 are all distinct,
     * so no put overwrites another.
     */
    private static HashMap<Integer, CardFieldType_delete> cardFieldTypes = new HashMap<>();
    private boolean isSocial = true;
    private boolean isPrimary = false;

    static {
        for (CardFieldType_delete cardFieldType : values()) {
            cardFieldTypes.put(cardFieldType.getId(), cardFieldType);
        }
    }

    /**
     * Only this constructor runs the field initializers, so isSocial starts true and isPrimary
     * false. The longer constructors delegate here first and then overwrite those defaults, so
     * their flags win.
     */
    CardFieldType_delete(int id, String imageName, int typeStringRes) {
        this.id = id;
        this.imageName = imageName;
        this.typeStringRes = typeStringRes;
    }

    CardFieldType_delete(int id, String imageName, int typeStringRes, boolean isSocial) {
        this(id, imageName, typeStringRes);
        this.isSocial = isSocial;
    }

    CardFieldType_delete(int id, String imageName, int typeStringRes, boolean isSocial, boolean isPrimary) {
        this(id, imageName, typeStringRes, isSocial);
        this.isPrimary = isPrimary;
    }

    /**
     * Returns null for an id with no constant, for example 0 or 17.
     */
    public static CardFieldType_delete get(int id) {
        return cardFieldTypes.get(id);
    }

    private int id;
    private String imageName;
    private int typeStringRes;

    public int getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public int getTypeStringRes() {
        return typeStringRes;
    }

    public boolean isSocial() {
        return isSocial;
    }

    public boolean isPrimary() {
        return isPrimary;
    }
}
