// Stand-in for Realm's io.realm API: an in-memory object store for the JVM/Robolectric; the served
// Realm needs Android-native libraries and a bytecode transformer.
package io.realm;

/** The accessor interface that Realm generates for model.Card, which Card implements by hand. */
public interface me_brivira_sendeeapp_model_CardRealmProxyInterface {
    String realmGet$base64Image();
    long realmGet$cardId();
    String realmGet$cardName();
    String realmGet$comment();
    String realmGet$dateCreated();
    String realmGet$email();
    String realmGet$firstName();
    String realmGet$image200();
    String realmGet$image500();
    String realmGet$imageOriginal();
    RealmList realmGet$items();
    String realmGet$job();
    String realmGet$letter();
    String realmGet$name();
    boolean realmGet$ownCard();
    boolean realmGet$received();
    boolean realmGet$saveChecked();
    boolean realmGet$saved();
    String realmGet$secondName();
    boolean realmGet$sent();
    String realmGet$type();
    long realmGet$userId();
    void realmSet$base64Image(String base64Image);
    void realmSet$cardId(long cardId);
    void realmSet$cardName(String cardName);
    void realmSet$comment(String comment);
    void realmSet$dateCreated(String dateCreated);
    void realmSet$email(String email);
    void realmSet$firstName(String firstName);
    void realmSet$image200(String image200);
    void realmSet$image500(String image500);
    void realmSet$imageOriginal(String imageOriginal);
    void realmSet$items(RealmList items);
    void realmSet$job(String job);
    void realmSet$letter(String letter);
    void realmSet$name(String name);
    void realmSet$ownCard(boolean ownCard);
    void realmSet$received(boolean received);
    void realmSet$saveChecked(boolean saveChecked);
    void realmSet$saved(boolean saved);
    void realmSet$secondName(String secondName);
    void realmSet$sent(boolean sent);
    void realmSet$type(String type);
    void realmSet$userId(long userId);
}
