/*
 * Enumerates card field subtypes, each carrying a numeric id, an optional icon file name, a string
 * resource for its label, two limit counts, a social flag, a uniqueness flag and a URL prefix. The
 * constructor only stores these values, and the getters return them unchanged. toString turns a
 * constant into its localized label through the app context and falls back to the constant name
 * when no context is available.
 */
package me.brivira.sendeeapp.model;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;

public enum CardFieldSubType {

    /* Name */
    FIRST_NAME_GROUP_1(5, null, R.string.type_first_name, 1,3, false, false, ""),
    /**
     * In the name ids the group is the last digit: first names are 5, 6 and 7 and second names 10,
     * 11 and 12 for groups 1, 2 and 3, while only group 1 has a nickname entry.
     */
    SECOND_NAME_GROUP_1(10, null,  R.string.type_second_name, 1,3, false, false, ""),
    NICKNAME_GROUP_1(15, null,  R.string.type_nickname, 1,3, false, false, ""),
    FIRST_NAME_GROUP_2(6, null,  R.string.type_first_name, 1,3, false, false, ""),
    SECOND_NAME_GROUP_2(11, null,  R.string.type_second_name, 1,3, false, false, ""),
    FIRST_NAME_GROUP_3(7, null,  R.string.type_first_name, 1,3, false, false, ""),
    SECOND_NAME_GROUP_3(12, null,  R.string.type_second_name, 1,3, false, false, ""),
    /* Job */
    JOB_TITLE(20, null,  R.string.type_job_title, 1,3, false, false, ""),
    /* Company */
    COMPANY(25, null,  R.string.type_company, 1,3, false, false, ""),
    /* Phones */
    MOBILE(35, "ic_phone.png",  R.string.type_mobile, 1,3, false, false, ""),
    WORK_PHONE(40, "ic_phone.png",  R.string.type_work_phone, 1,3, false, false, ""),
    HOME_PHONE(45, "ic_phone.png",  R.string.type_home_phone, 1,3, false, false, ""),
    /**
     * isUnique is true only for the INDIVIDUAL_ entries, which all share the ic_individual.png
     * icon; their limits vary, with 0 and 3 here and 3 and 7 for INDIVIDUAL_URL.
     */
    INDIVIDUAL_PHONE(50, "ic_individual.png", R.string.type_other_phone, 0,3, false, true, ""),
    /* Emails */
    HOME_EMAIL(55, "ic_mail.png",  R.string.type_home_email, 1,3, false, false, ""),
    WORK_EMAIL(60, "ic_mail.png",  R.string.type_work_email, 1,3, false, false, ""),
    INDIVIDUAL_EMAIL(65, "ic_individual.png", R.string.type_other_email, 0,3, false, true, ""),
    /* Websites */
    URL(70, null,  R.string.type_url, 1,3, false, false, ""),
    INDIVIDUAL_URL(75, "ic_individual.png", R.string.type_other_url, 3,7, false, true, ""),
    /* Address */
    HOME_ADDRESS(80, "ic_address.png",  R.string.type_home_address, 1,3, false, false, ""),
    WORK_ADDRESS(85, "ic_address.png",  R.string.type_work_address, 1,3, false, false, ""),
    INDIVIDUAL_ADDRESS(90, "ic_individual.png", R.string.type_other_address, 0,2, false, true, ""),
    /* Social */
    FACEBOOK(95, "ic_face.png", R.string.type_facebook, 9,9, true, false, "www.facebook.com/"),
    TWITTER(100, "ic_twitter.png", R.string.type_twitter, 9,9, true, false, "www.twitter.com/"),
    INSTAGRAM(105, "ic_insta.png", R.string.type_instagram, 9,9, true, false, "www.instagram.com/"),
    PRINTEREST(110, "ic_pinterest.png", R.string.type_pinterest, 9,9, true, false, "www.pinterest.com/"),
    LINKEDIN_COMPANY(115, "ic_linkedin.png", R.string.type_linkedin_company, 9,9, true, false, "www.linkedin.com/company/"),
    LINKEDIN(120, "ic_linkedin.png", R.string.type_linkedin, 9,9, true, false, "www.linkedin.com/in/"),
    BEHANCE(125, "ic_behance.png", R.string.type_behance, 9,9, true, false, "www.behance.net/"),
    FLICKER(130, "ic_flicker.png", R.string.type_flicker, 9,9, true, false, "www.flickr.com/"),
    SNAPCHAT(135, "ic_snapchat.png", R.string.type_snapchat, 9,9, true, false, "www.snapchat.com/"),
    YOUTUBE(140, "ic_youtube.png", R.string.type_youtube, 9,9, true, false, "www.youtube.com/"),
    VIMEO(145, "ic_vimeo.png", R.string.type_vimeo, 9,9, true, false, "www.vimeo.com/"),
    CRUNCHBASE_COMPANY(150, "ic_crunchbase.png", R.string.type_crunchbase_co, 9,9, true, false, "www.crunchbase.com/organization/"),
    CRUNCHBASE_PERSONAL(155, "ic_crunchbase.png", R.string.type_crunchbase_pe, 9,9, true, false, "www.crunchbase.com/person/"),
    TIK_TOK(160, "ic_tictoc.png", R.string.type_tik_tok, 9,9, true, false, "www.tiktok.com/"),
    INDIVIDUAL_SOCIAL(165, "ic_individual.png", R.string.type_other_social, 9,9, true, true, ""),
    /* Name */
    FULL_NAME_1(905, null, R.string.name, 0,0, false, false, ""),
    FULL_NAME_2(910, null, R.string.name, 0,0, false, false, ""),
    FULL_NAME_3(915, null, R.string.name, 0,0, false, false, ""),
    ;

    private int id;
    private String imageName;
    private int typeStringRes;
    private int freeLimit;
    private int paidLimit;
    private boolean isSocial;
    private boolean isUnique;
    private String socialPrefix;

    /**
     * resourceId is stored as typeStringRes, and a null imageName is kept as null, so callers of
     * getImageName must allow for it.
     */
    CardFieldSubType(int id, String imageName, int resourceId, int freeLimit, int paidLimit, boolean isSocial, boolean isUnique, String socialPrefix){
        this.id = id;
        this.imageName = imageName;
        this.typeStringRes = resourceId;
        this.freeLimit = freeLimit;
        this.paidLimit = paidLimit;
        this.isSocial = isSocial;
        this.isUnique = isUnique;
        this.socialPrefix = socialPrefix;
    }

    public int getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public int getTypeStringRes() { return typeStringRes; }

    public int getFreeLimit(){
        return freeLimit;
    }

    public int getPaidLimit(){
        return paidLimit;
    }

    public boolean isSocial(){ return isSocial; }

    public boolean isUnique() {
        return isUnique;
    }

    /**
     * An empty string, not null, for every non-social entry and for INDIVIDUAL_SOCIAL.
     */
    public String getSocialPrefix() {
        return socialPrefix;
    }

    @Override
    public String toString(){
        // Looks up the label through the Android context from QPApp; when that context is null or
        // the resource id is 0, it returns the constant name instead, for example "URL".
        if(QPApp.getApp().getContext() != null && getTypeStringRes() != 0){
            return QPApp.getApp().getContext().getString(getTypeStringRes());
        }
        return super.toString();
    }
}
