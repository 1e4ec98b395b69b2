/*
 * Keeps an app user's data in Realm, keyed by userId: names, session token, VIP splash settings,
 * theme selection, three own cards, sent and received card lists, profile image URLs and a cached
 * QR code. The QR image is stored as a base64 string with the user id and secret number it was
 * made for, so qrIsValid can tell whether the cache still fits the account. Both constructors
 * start from the same defaults: empty strings, empty card lists, the default theme and the dark
 * sub-theme.
 */
package me.brivira.sendeeapp.model;

import android.graphics.Bitmap;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import me.brivira.sendeeapp.util.ImageUtil;

@RealmClass
public class User extends RealmObject {

    /**
     * Realm primary key, so each stored User needs a distinct value.
     */
    @PrimaryKey private long userId;
    private String firstName;
    private String secondName;
    private String sessionToken;
    private boolean hasVipSplash;
    private String vipSplashImageUrl;
    /**
     * qrIsValid compares this with qrSecretNumber, so changing it through setSecretNumber makes
     * any cached QR code invalid.
     */
    private long secretNumber;

    private int themeId;
    private int themeVariation;

    //selected theme and subtheme
    private Theme selectedTheme;
    private String selectedSubThemeName;

    private Card cardA;
    private Card cardB;
    private Card cardC;

    private RealmList<Theme> ownedThemes;

    private long lastQRGeneration;

    private String image500Url;
    private String image200Url;
    private String imageOriginalUrl;

    private boolean showFirstNameOnMainPage;
    private boolean showLastNameOnMainPage;

    private RealmList<Card> receivedCards;
    private RealmList<Card> sentCards;

    private boolean isSplashEnabled;

    private boolean pushActive;

    //stores the qr code as a bitmap encoded in base64
    private String qrBase64;
    /**
     * The user id and secret number the cached QR code was made for; only setQRBitmap writes them.
     */
    private long qrUserId;
    private long qrSecretNumber;


    public User() {
        this.firstName = "";
        this.secondName = "";
        this.sessionToken = "";
        this.receivedCards = new RealmList<>();
        this.sentCards = new RealmList<>();
        // Starts with the default theme from the themes package and the dark sub-theme, until
        // setSelectedTheme or setSelectedSubThemeName changes them.
        this.selectedTheme = me.brivira.sendeeapp.themes.Theme.DEFAULT_THEME;
        this.selectedSubThemeName = "dark";
    }

    //all arguments but profile image
    public User(long userId, String firstName, String secondName, String sessionToken, boolean hasVipSplash,
                String vipSplashImageUrl, long secretNumber, int themeId, int themeVariation, boolean pushActive){
        // Applies the same defaults as the no-argument constructor first, so fields that are not
        // arguments, such as the card lists and the theme selection, still get them. firstName,
        // secondName and sessionToken are then overwritten with the arguments, even when those are
        // null.
        this.firstName = "";
        this.secondName = "";
        this.sessionToken = "";
        this.receivedCards = new RealmList<>();
        this.sentCards = new RealmList<>();
        this.selectedTheme = me.brivira.sendeeapp.themes.Theme.DEFAULT_THEME;
        this.selectedSubThemeName = "dark";

        this.userId = userId;
        this.firstName = firstName;
        this.secondName = secondName;
        this.sessionToken = sessionToken;
        this.hasVipSplash = hasVipSplash;
        this.vipSplashImageUrl = vipSplashImageUrl;
        this.secretNumber = secretNumber;
        this.themeId = themeId;
        this.themeVariation = themeVariation;
        this.pushActive = pushActive;
    }


    /**     <----------------- QR relevant methods -----------------> */

    //save QR informations to user
    public void setQRBitmap(Bitmap qrBitmap, long qrUserId, long qrSecretNumber){
        // Encodes the bitmap to base64 through ImageUtil so it fits a String field, and records
        // the id and secret it belongs to for qrIsValid.
        this.qrBase64 = ImageUtil.encodeTobase64(qrBitmap);
        this.qrUserId = qrUserId;
        this.qrSecretNumber = qrSecretNumber;
    }

    //get decoded QR code from user
    public Bitmap getQRBitmap(){
        // Decodes the stored string back through ImageUtil; qrIsValid tells whether a non-empty,
        // matching string is stored.
        return ImageUtil.decodeBase64(this.qrBase64);
    }

    //check, if qr code was set and belongs to the current user id and secret number
    public boolean qrIsValid(){
        // True only if a non-empty code is stored and both recorded values still match the
        // account; for example, qrUserId 5, userId 5, qrSecretNumber 7 and secretNumber 8 give
        // false.
        return (getQRBase64()!=null && getQRBase64().length()>0 && getQrUserId() == getUserId() && getQrSecretNumber() == getSecretNumber());
    }


    /**     <----------------- normal getter and setter -----------------> */

    public String getQRBase64() {
        return qrBase64;
    }
    public long getQrUserId() {
        return qrUserId;
    }
    public long getQrSecretNumber() {
        return qrSecretNumber;
    }

    public boolean isSplashEnabled() {
        return isSplashEnabled;
    }
    public void setSplashEnabled(boolean isSplashEnabled) {
        this.isSplashEnabled = isSplashEnabled;
    }


    public void setPushActive(boolean pushActive) {
        this.pushActive = pushActive;
    }

    public long getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }
    public String getSecondName() {
        return secondName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean hasVipSplash() {
        // The flag alone is not enough, because a URL must also be present: with the flag true and
        // vipSplashImageUrl null or empty, it returns false.
        return hasVipSplash && vipSplashImageUrl != null && vipSplashImageUrl.length()>0;
    }
    public void setHasVipSplash(boolean hasVipSplash) {
        this.hasVipSplash = hasVipSplash;
    }

    public String getVipSplashImageUrl() {
        return vipSplashImageUrl;
    }
    public void setUserId(long userId) {
        this.userId = userId;
    }
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
    public void setVipSplashImageUrl(String vipSplashImageUrl) {
        this.vipSplashImageUrl = vipSplashImageUrl;
    }

    public Theme getSelectedTheme() {
        return selectedTheme;
    }

    public void setSelectedTheme(Theme selectedTheme) {
        this.selectedTheme = selectedTheme;
    }

    public String getSelectedSubThemeName() {
        return selectedSubThemeName;
    }

    public void setSelectedSubThemeName(String selectedSubThemeName) {
        this.selectedSubThemeName = selectedSubThemeName;
    }

    public Card getCardA() {
        return cardA;
    }

    public void setCardA(Card cardA) {
        this.cardA = cardA;
    }

    public Card getCardB() {
        return cardB;
    }

    public void setCardB(Card cardB) {
        this.cardB = cardB;
    }

    public Card getCardC() {
        return cardC;
    }

    public void setCardC(Card cardC) {
        this.cardC = cardC;
    }

    public long getSecretNumber() {
        return secretNumber;
    }
    public void setSecretNumber(long secretNumber) {
        this.secretNumber = secretNumber;
    }

    public long getLastQRGeneration() {
        return lastQRGeneration;
    }
    public void setLastQRGeneration(long lastQRGeneration) {
        this.lastQRGeneration = lastQRGeneration;
    }

    public String getImage500Url() {
        return image500Url;
    }
    public void setImage500Url(String image500Url) {
        this.image500Url = image500Url;
    }

    public String getImage200Url() {
        return image200Url;
    }
    public void setImage200Url(String image200Url) {
        this.image200Url = image200Url;
    }

    public String getImageOriginalUrl() {
        return imageOriginalUrl;
    }
    public void setImageOriginalUrl(String imageOriginalUrl) {
        this.imageOriginalUrl = imageOriginalUrl;
    }

    public boolean isShowFirstNameOnMainPage() {
        return showFirstNameOnMainPage;
    }

    public void setShowFirstNameOnMainPage(boolean showFirstNameOnMainPage) {
        this.showFirstNameOnMainPage = showFirstNameOnMainPage;
    }

    public boolean isShowLastNameOnMainPage() {
        return showLastNameOnMainPage;
    }

    public void setShowLastNameOnMainPage(boolean showLastNameOnMainPage) {
        this.showLastNameOnMainPage = showLastNameOnMainPage;
    }

    public boolean isPushActive() {
        return pushActive;
    }
    public int getThemeId() {
        return themeId;
    }
    public int getThemeVariation() {
        return themeVariation;
    }

    public RealmList<Theme> getOwnedThemes() {
        return ownedThemes;
    }

    public RealmList<Card> getReceivedCards() {
        return receivedCards;
    }

    public void setReceivedCards(RealmList<Card> receivedCards) {
        this.receivedCards = receivedCards;
    }

    public RealmList<Card> getSentCards() {
        return sentCards;
    }

    public void setSentCards(RealmList<Card> sentCards) {
        this.sentCards = sentCards;
    }

    public boolean hasCard(){
        // Needs all three slots filled; with cardA and cardB set but cardC null, it returns false.
        return (cardA!=null && cardB!=null && cardC!=null);
    }

    public boolean hasCard(long cardId){
        // Checks each filled slot for the id and skips empty ones, so it is true if any one of A,
        // B or C matches.
        return ((cardA!=null && cardA.getId() == cardId) || (cardB!=null && cardB.getId() == cardId) || (cardC!=null && cardC.getId() == cardId));
    }

    public boolean hasName(){
        // True when at least one name is non-null and non-empty; the no-argument constructor's
        // empty strings make it false until a name is set.
        return ( (firstName!=null && firstName.length()>0) || (secondName!=null && secondName.length()>0) );
    }

    public RealmList<Card> getOwnCards(boolean onlyPublicCard){
        // Builds a new unmanaged list on each call, so adding entries to it or removing them
        // leaves the card fields unchanged.
        RealmList<Card> ownCards = new RealmList<>();
        // cardA is always added and counts as the public card; cardB and cardC follow, in that
        // order, only when onlyPublicCard is false.
        ownCards.add(cardA);
        if(!onlyPublicCard) {
            ownCards.add(cardB);
            ownCards.add(cardC);
        }
        return ownCards;
    }

}
