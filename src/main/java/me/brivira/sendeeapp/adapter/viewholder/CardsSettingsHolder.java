/*
 * Binds one editable contact-data row of a RecyclerView list to a CardItem and keeps that item in
 * step with what the user types. bind sets the row's input fields, hints, filters and visibility
 * from the item's field type, pre-fills them from the stored values, and only at the very end sets
 * viewBinded so the five EditTextWatcher instances ignore the setText calls made during binding.
 * Each later edit runs beforeTextChanged, onTextChanged and afterTextChanged of one watcher, which
 * share the holder's hint and cursor fields, write the matching value back into the item, post a
 * CardItemModified event and refresh the three card toggles. Social rows keep a fixed link prefix
 * ahead of the user's text, with a gray placeholder when nothing follows it. Clicks on the
 * toggles, the delete button and the type arrow post EventBus events or open dialogs.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.CardsSettingsFocusChangeListener;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.events.CardItemModified;
import me.brivira.sendeeapp.model.events.DeleteCardItemEvent;
import me.brivira.sendeeapp.model.events.SelectCardItemTypeEvent;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;
import me.brivira.sendeeapp.util.CardTypes;
import me.brivira.sendeeapp.widget.FontEditText;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * The holder implements ViewHolderBinder through bind and acts as its own click listener for the
 * three card toggles and the delete button, so onClick tells them apart by view id.
 */
public class CardsSettingsHolder extends RecyclerView.ViewHolder implements ViewHolderBinder, View.OnClickListener {

    /**
     * Stripped from both the stored value and the subtype's prefix in handleSocialPreFill, so a
     * value saved with or without this part still matches the prefix.
     */
    private static final String WWW = "www.";
    private int valueHeight;
    private FontTextView tvAc, tvBc, tvCc;
    /**
     * False while bind rewrites the fields, so afterTextChanged neither posts events nor changes
     * the item for those programmatic edits; bind sets it to true as its last step.
     */
    private boolean viewBinded = false;
    private FontEditText etValue;
    private final FontEditText etValue2;
    private final FontEditText etValue3;
    private final FontEditText etValue4;
    private final FontEditText etValue5;
    private final View vDivider2;
    private final View vDivider3;
    private final View vDivider4;
    private final View vDivider5;
    /**
     * The row currently bound; the watchers and click handlers all read it. bind replaces it only
     * when the item's data type resolves to a CardFieldType.
     */
    private CardItem item;
    private FontTextView tvSubCategory;
    private ImageView btnDelete;
    private ImageView ivDown;
    /**
     * Shared by all five watchers: onTextChanged writes these two and afterTextChanged of the same
     * edit reads them to decide how to rebuild social text and where to put the cursor.
     */
    private boolean backspaceWasPressed = false;
    private int modifiedPosition = 0;

    /**
     * Both are computed in beforeTextChanged from the text as it was before the edit and consumed
     * by the social branch of afterTextChanged.
     */
    private boolean hintModified = false;
    private boolean hintAllowed = false;
    /**
     * Placeholder text shown in gray after a social prefix; much of the code detects it with
     * contains() rather than by position.
     */
    private String socialHint = QPApp.getApp().getContext().getString(R.string.social_hint_value);

    /**
     * Inflates the row without attaching it, since RecyclerView attaches rows itself. Each field
     * gets its own watcher numbered 1 to 5 so afterTextChanged knows which of the item's values to
     * store.
     */
    public CardsSettingsHolder(ViewGroup viewGroup) {
        super(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_cards_settings_data_row, viewGroup, false));

        tvAc = itemView.findViewById(R.id.tvAc);
        tvBc = itemView.findViewById(R.id.tvBc);
        tvCc = itemView.findViewById(R.id.tvCc);

        etValue = itemView.findViewById(R.id.etValue);
        etValue.addTextChangedListener(new EditTextWatcher(1));

        etValue2 = itemView.findViewById(R.id.etValue2);
        etValue2.addTextChangedListener(new EditTextWatcher(2));

        etValue3 = itemView.findViewById(R.id.etValue3);
        etValue3.addTextChangedListener(new EditTextWatcher(3));

        etValue4 = itemView.findViewById(R.id.etValue4);
        etValue4.addTextChangedListener(new EditTextWatcher(4));

        etValue5 = itemView.findViewById(R.id.etValue5);
        etValue5.addTextChangedListener(new EditTextWatcher(5));

        vDivider2 = itemView.findViewById(R.id.vDivider2);
        vDivider3 = itemView.findViewById(R.id.vDivider3);
        vDivider4 = itemView.findViewById(R.id.vDivider4);
        vDivider5 = itemView.findViewById(R.id.vDivider5);

        tvSubCategory = itemView.findViewById(R.id.tvSubCategory);
        btnDelete = itemView.findViewById(R.id.btnDelete);
        ivDown = itemView.findViewById(R.id.ivDown);
    }

    @Override
    public void bind(Object o) {
        if(o instanceof CardItem) {
            // Cleared before the type check, so if the data type does not resolve, the watchers
            // stay inert and the previous item stays in place.
            viewBinded = false;
            CardItem item = (CardItem )o;
            CardFieldType cardFieldType = CardFieldMainType.get(item.getDataType());
            if(cardFieldType != null) {
                this.item = item;

                // Listeners are attached on every bind; the holder itself is the target, so
                // reattaching is harmless.
                tvAc.setOnClickListener(this);
                tvBc.setOnClickListener(this);
                tvCc.setOnClickListener(this);
                btnDelete.setOnClickListener(this);

                // All five fields are emptied so a recycled holder never shows parts of the row it
                // showed before; the watchers skip these edits because viewBinded is false.
                etValue.setText(null);
                etValue2.setText(null);
                etValue3.setText(null);
                etValue4.setText(null);
                etValue5.setText(null);

                // Only the first three fields get length filters (for phone rows), so only those
                // three are reset here before the type-specific setup.
                etValue.setFilters(new InputFilter[] {});
                etValue2.setFilters(new InputFilter[] {});
                etValue3.setFilters(new InputFilter[] {});


                // Phone rows use three fields: a country code of up to 5 characters in a phone
                // keyboard, then a region code of up to 4 and a number of up to 10. For those two,
                // the digits key listener accepts only 0 to 9 even though the input type allows
                // signs and decimals.
                if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.PHONE_NUMBERS)) {
                    etValue.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
                    etValue.setInputType(InputType.TYPE_CLASS_PHONE);

                    etValue2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                    etValue2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    etValue2.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

                    etValue3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
                    etValue3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    etValue3.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

                } else if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.EMAIL)) {
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.URL)) {
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                } else if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                }  else {
                    // Every type not matched above gets plain text with sentence capitalisation on
                    // all five fields.
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    etValue2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    etValue3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    etValue4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    etValue5.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }

                // The subtype's own name, in italics, is the default hint for the first field, and
                // fields 2 to 5 start hidden; the phone, address, URL and social blocks below
                // override this.
                etValue.setHint(Html.fromHtml("<i>" + cardFieldType.getCardFieldSubType().toString() + "</i>"));
                etValue2.setVisibility(View.GONE);
                vDivider2.setVisibility(View.GONE);
                etValue3.setVisibility(View.GONE);
                vDivider3.setVisibility(View.GONE);
                etValue4.setVisibility(View.GONE);
                vDivider4.setVisibility(View.GONE);
                etValue5.setVisibility(View.GONE);
                vDivider5.setVisibility(View.GONE);


                // Phone rows reveal fields 2 and 3 with their dividers and label all three parts.
                if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.PHONE_NUMBERS)) {
                    etValue.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.phone_country_code) + "</i>"));
                    etValue2.setHint(Html.fromHtml("<i>" +  QPApp.getApp().getResources().getString(R.string.phone_region_code) + "</i>"));
                    etValue3.setHint(Html.fromHtml("<i>" +  QPApp.getApp().getResources().getString(R.string.phone_number) + "</i>"));

                    etValue2.setVisibility(View.VISIBLE);
                    vDivider2.setVisibility(View.VISIBLE);
                    etValue3.setVisibility(View.VISIBLE);
                    vDivider3.setVisibility(View.VISIBLE);
                }
                // Address rows reveal all five fields: street, city, zip, state and country, in
                // that order.
                if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.ADDRESS)) {
                    etValue.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.address_street) + "</i>"));
                    etValue2.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.address_city) + "</i>"));
                    etValue3.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.address_zip) + "</i>"));
                    etValue4.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.address_state) + "</i>"));
                    etValue5.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.address_country) + "</i>"));

                    etValue2.setVisibility(View.VISIBLE);
                    vDivider2.setVisibility(View.VISIBLE);
                    etValue3.setVisibility(View.VISIBLE);
                    vDivider3.setVisibility(View.VISIBLE);
                    etValue4.setVisibility(View.VISIBLE);
                    vDivider4.setVisibility(View.VISIBLE);
                    etValue5.setVisibility(View.VISIBLE);
                    vDivider5.setVisibility(View.VISIBLE);
                }
                if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.URL)) {
                    etValue.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.url_hint) + "</i>"));
                }
                if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                    etValue.setHint(Html.fromHtml("<i>" + QPApp.getApp().getResources().getString(R.string.social_hint) + "</i>"));
                }
                // INVISIBLE keeps the button's space in the layout, so rows line up whether or not
                // they can be deleted; the arrow below uses GONE instead.
                if (!cardFieldType.getCardFieldMainType().isName() && item.isDeletable()) {
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    btnDelete.setVisibility(View.INVISIBLE);
                }
                if(cardFieldType.getCardFieldMainType().isName()) {
                    ivDown.setVisibility(View.GONE);
                } else {
                    // The type arrow shows only for rows whose item allows its data type to
                    // change; name rows never show it.
                    ivDown.setVisibility(item.canModifyDataType() ? View.VISIBLE : View.GONE);
                }

                // Unique subtypes are labelled with the item's own field name, the rest with the
                // subtype's string resource.
                if (cardFieldType.getCardFieldSubType().isUnique()) {
                    tvSubCategory.setText(item.getFieldName());
                } else {
                    tvSubCategory.setText(cardFieldType.getCardFieldSubType().getTypeStringRes());
                }

                // Secondary values come from the item first; any parts found in the joined main
                // value below overwrite them.
                if(item.getValue2() != null) {
                    etValue2.setText(item.getValue2().trim());
                }
                if(item.getValue3() != null) {
                    etValue3.setText(item.getValue3().trim());
                }
                if(item.getValue4() != null) {
                    etValue4.setText(item.getValue4().trim());
                }
                if(item.getValue5() != null) {
                    etValue5.setText(item.getValue5().trim());
                }

                final String value = item.getValue();
                if(value != null) {
                    // Multi-part values are stored joined with "%%"
                    final String[] values = value.split("%%");
                    // Example: "Main St%%Town%%1234" splits into three parts, so field 1 shows
                    // "Main St", field 2 "Town" and field 3 "1234", and the item's value becomes
                    // just "Main St" with the rest moved into value2 and value3.
                    if(values != null && values.length >= 1) {
                        if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                            // Social rows pass the whole stored value, not values[0], to
                            // handleSocialPreFill.
                            handleSocialPreFill(item.getValue(), cardFieldType.getCardFieldSubType());
                        } else {
                            etValue.setText(values[0]);
                        }

                        // Writes back what the field now shows, not the raw stored part. For
                        // social rows that includes the prefix, but not the gray placeholder.
                        if (!etValue.getText().toString().contains(socialHint)) {
                            item.setValue(etValue.getText().toString());
                        }

                        // Each extra part is written back into the matching value slot, because
                        // the watchers are inert during bind and would not store it.
                        if(values.length >= 2) {
                            etValue2.setText(values[1]);
                            item.setValue2(etValue2.getText().toString());
                        }
                        if(values.length >= 3) {
                            etValue3.setText(values[2]);
                            item.setValue3(etValue3.getText().toString());
                        }
                        if(values.length >= 4) {
                            etValue4.setText(values[3]);
                            item.setValue4(etValue4.getText().toString());
                        }
                        if(values.length >= 5) {
                            etValue5.setText(values[4]);
                            item.setValue5(etValue5.getText().toString());
                        }

                    } else {
                        // Reached when the value holds only separators, such as "%%": split drops
                        // trailing empty strings and returns an empty array, so the raw value is
                        // shown and saved unchanged.
                        if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                            handleSocialPreFill(item.getValue(), cardFieldType.getCardFieldSubType());
                        } else {
                            etValue.setText(item.getValue());
                        }
                        item.setValue(etValue.getText().toString());
                    }
                } else {
                    // With no stored value, social rows show the prefix plus the gray placeholder,
                    // and other rows show an empty field, which the next check stores as an empty
                    // string.
                    if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                        handleSocialPreFill(item.getValue(), cardFieldType.getCardFieldSubType());
                    } else {
                        etValue.setText(item.getValue());
                    }

                    if (!etValue.getText().toString().contains(socialHint)) {
                        item.setValue(etValue.getText().toString());
                    }
                }


                // The focus handler is chosen on every bind because a recycled holder may still
                // carry the social handler from a previous row.
                if (cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                    // post runs the check after the current focus event has been dispatched. When
                    // focus arrives and the placeholder is showing, the cursor is put at the end
                    // of the prefix; otherwise it goes to the end of the text.
                    etValue.setOnFocusChangeListener(((v, hasFocus) -> v.post(() -> {
                        if(v instanceof FontEditText && hasFocus && ((FontEditText)v).getText() != null) {
                            FontEditText e = (FontEditText) v;

                            // Only when the cursor sits at the very start or at or past the prefix
                            // end is the placeholder also removed, leaving the bare prefix; a
                            // cursor strictly inside the prefix only has its position moved.
                            if(e.getSelectionStart() <= 0
                                || e.getSelectionStart() >= cardFieldType.getCardFieldSubType().getSocialPrefix().length()) {
                                if (e.getText().toString().contains(socialHint)) {
                                   e.setText(cardFieldType.getCardFieldSubType().getSocialPrefix());
                                   e.post(() -> e.setSelection(cardFieldType.getCardFieldSubType().getSocialPrefix().length()));
                                } else {
                                    e.post(() -> e.setSelection(e.getText().length()));
                                }
                            } else {
                                if (e.getText().toString().contains(socialHint)) {
                                    e.post(() -> e.setSelection(cardFieldType.getCardFieldSubType().getSocialPrefix().length()));
                                } else {
                                    e.post(() -> e.setSelection(e.getText().length()));
                                }
                            }
                        }
                    })));

                } else {
                    // Non-social rows share one focus listener instance.
                    etValue.setOnFocusChangeListener(CardsSettingsFocusChangeListener.getInstance());
                }


                // Card A, B and C labels first take the highlight colour if the item is on that
                // card, else the normal colour.
                tvAc.setTextColor(item.existInCardA() ? ContextCompat.getColor(tvAc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_text_color));
                tvBc.setTextColor(item.existInCardB() ? ContextCompat.getColor(tvBc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_text_color));
                tvCc.setTextColor(item.existInCardC() ? ContextCompat.getColor(tvCc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvCc.getContext(), R.color.cards_settings_card_text_color));

                // B and C are then always shown in the disabled colour; their clicks open the
                // upgrade dialog in onClick instead of toggling.
                tvBc.setTextColor(ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_disabled_text_color));
                tvCc.setTextColor(ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_disabled_text_color));
                // An empty main value greys out all three labels and, below, disables them, so no
                // card can be toggled for an empty row.
                if (item.getValue() == null || item.getValue().length() == 0) {
                    tvAc.setTextColor(ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_disabled_text_color));
                    tvBc.setTextColor(ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_disabled_text_color));
                    tvCc.setTextColor(ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_disabled_text_color));
                }

                if (item.getValue() == null || item.getValue().length() == 0) {
                    tvAc.setEnabled(false);
                    tvBc.setEnabled(false);
                    tvCc.setEnabled(false);
                } else {
                    tvAc.setEnabled(true);
                    tvBc.setEnabled(true);
                    tvCc.setEnabled(true);
                }

                // The duplication flag is one-shot: it is cleared right after the dialog is shown,
                // so a later rebind of the same item does not show it again.
                if(item.isNotifyUserAboutDuplication()) {
                    showDuplicateFieldAlert();
                    item.setNotifyUserAboutDuplication(false);
                }

                // The arrow posts the bound item with the holder's current adapter position, which
                // is read at click time rather than at bind time.
                ivDown.setOnClickListener((v) -> {
                    EventBus.getDefault().post(new SelectCardItemTypeEvent(item, getAdapterPosition()));
                });

                // Only from here on do edits count as user input.
                viewBinded = true;

            }
        }
    }

    /**
     * Fills the first field for a social row as the subtype's prefix followed by the user's part
     * in blue; a null subtype falls back to the raw text.
     */
    private void handleSocialPreFill(String s, CardFieldSubType subType) {
        if(subType != null) {
            // A null or empty value shows the prefix followed by the gray placeholder.
            if(s == null || s.equalsIgnoreCase("")) {
                etValue.setText(Html.fromHtml(subType.getSocialPrefix() + "<font color=\"#808080\">" + socialHint + "</font>"));
            } else {
                String stripped = s.replace(WWW, "");
                String prefix = subType.getSocialPrefix().replace(WWW, "");
                if(stripped.length() < prefix.length()) {
                    // A value shorter than the stripped prefix is treated as a bare handle: "abc"
                    // is shown as is, while "a/b" shows only the text after the first slash, "b".
                    String[] socialArray = s.split("/");
                    if(socialArray.length == 1) {
                        etValue.setText(Html.fromHtml(subType.getSocialPrefix() + "<font color=\"#007aff\">" + socialArray[0] + "</font>"));
                    } else {
                        etValue.setText(Html.fromHtml(subType.getSocialPrefix() + "<font color=\"#007aff\">" + socialArray[1] + "</font>"));
                    }
                } else {
                    String resultValue = stripped.replace(prefix, "");
                    etValue.setText(Html.fromHtml(subType.getSocialPrefix() + "<font color=\"#007aff\">" + resultValue+ "</font>"));
                }
            }
        } else {
            // Without a subtype the value is shown as plain text, with no prefix or colouring.
            etValue.setText(s);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvAc:
                updateSelection(item , CardTypes.TypeA);
                break;
            case R.id.tvBc:
                showFreeAlert();
                break;
            case R.id.tvCc:
                showFreeAlert();
                break;
            case R.id.btnDelete:
                // For the three name groups, delete empties the field instead of removing the row.
                // Because viewBinded is true, the watcher then stores an empty value and takes the
                // row off card A.
                CardFieldMainType cardFieldMainType = CardFieldMainType.get(item.getDataType()).getCardFieldMainType();
                if (cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_1) || cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_2) || cardFieldMainType.equals(CardFieldMainType.NAME_GROUP_3)) {
                    etValue.setText("");
                } else {
                    EventBus.getDefault().post(new DeleteCardItemEvent(item));
                }
                break;
        }
    }

    /**
     * Toggles the item's membership in one card. Name, job and company rows hand the change to
     * event subscribers with the item, card and position, while other rows flip the flag here and
     * recolour the label.
     */
    private void updateSelection(CardItem item, CardTypes cardTypes) {
        CardFieldMainType type = null;
        if(CardFieldMainType.get(item.getDataType()) != null) {
            type = CardFieldMainType.get(item.getDataType()).getCardFieldMainType();
        }
        if(type != null) {
            if (type.equals(CardFieldMainType.NAME_GROUP_1) || type.equals(CardFieldMainType.NAME_GROUP_2) || type.equals(CardFieldMainType.NAME_GROUP_3) || type.equals(CardFieldMainType.JOB) || type.equals(CardFieldMainType.COMPANY)) {
                EventBus.getDefault().post(new CardItemModified(item, cardTypes, getAdapterPosition()));
            } else {
                switch (cardTypes) {
                    case TypeA:
                        // A bare CardItemModified event is posted before the local toggle,
                        // carrying no item, card or position.
                        EventBus.getDefault().post(new CardItemModified(null, null, 0));
                        item.setExistInCardA(!item.existInCardA());
                        tvAc.setTextColor(item.existInCardA() ? ContextCompat.getColor(tvAc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_text_color));
                        break;
                    case TypeB:
                        EventBus.getDefault().post(new CardItemModified(null, null, 0));

                        item.setExistInCardB(!item.existInCardB());
                        tvBc.setTextColor(item.existInCardB() ? ContextCompat.getColor(tvBc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvBc.getContext(), R.color.cards_settings_card_text_color));
                        break;
                    case TypeC:
                        EventBus.getDefault().post(new CardItemModified(null, null, 0));

                        item.setExistInCardC(!item.existInCardC());
                        tvCc.setTextColor(item.existInCardC() ? ContextCompat.getColor(tvCc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvCc.getContext(), R.color.cards_settings_card_text_color));
                        break;
                }
            }
        }
    }

    /**
     * Returns true only for name, job and company rows that already appear on a card other than
     * the given one; other types, or an unresolved type, give false.
     */
    private boolean needToAlertUser(CardItem cardItem, CardTypes cardTypes) {
        CardFieldMainType type = null;
        if(CardFieldMainType.get(cardItem.getDataType()) != null) {
            type = CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType();
        }

        if(type != null) {
            if (type.equals(CardFieldMainType.NAME_GROUP_1) || type.equals(CardFieldMainType.NAME_GROUP_2) || type.equals(CardFieldMainType.NAME_GROUP_3) || type.equals(CardFieldMainType.JOB) || type.equals(CardFieldMainType.COMPANY)) {
                return cardItem.existInOneOfTheCardExcept(cardTypes);
            }
        }

        return false;
    }

    /**
     * Delegates the duplicate check for the given card to the item.
     */
    private boolean checkPreFilledItems(CardItem item, CardTypes type) {
        return item.hasDuplicateSelection(type);
    }

    /**
     * A message-only dialog whose OK button has no listener, so pressing it just closes the
     * dialog.
     */
    private void showDuplicateFieldAlert() {
        new AlertDialog.Builder(tvAc.getContext())
                .setMessage("Only one such data can appear on one card:\n- First name\n- Second name\n- Job title\n- Company name\n\nYou see this message because you wanted to double one of these data.\nIf you want to use this data, please switch off the other first.")
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /**
     * Exposes the first field so other code can reach the row's main input.
     */
    public FontEditText getEtValue() {
        return etValue;
    }

    /**
     * Dialog for the B and C cards: one button opens the app's store page, the other just closes.
     */
    private void showFreeAlert() {
        new AlertDialog.Builder(tvAc.getContext()).setTitle(R.string.not_available).setMessage(R.string.available_in_plus)
                .setNegativeButton(R.string.go_to_store, (dialog, which) -> {
                    Intent i;
                    try {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=me.brivira.sendeeapp"));
                        // Restricting the intent to the Play Store app makes startActivity throw
                        // ActivityNotFoundException when that app is missing; the exception is
                        // caught and logged, so the button then does nothing.
                        i.setPackage("com.android.vending");
                        tvAc.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }).setPositiveButton(R.string.close, null).create().show();
    }

    /**
     * Restores the normal text colour and enables the label.
     */
    public void enableTextView(TextView textView){

        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.cards_settings_card_text_color));
        textView.setEnabled(true);
    }

    public void disableTextView(TextView textView){
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.cards_settings_card_text_color));
        textView.setEnabled(true);
    }

    /**
     * One watcher per field; editTextNum decides which item value afterTextChanged stores, and the
     * social handling applies only to field 1.
     */
    public class EditTextWatcher implements TextWatcher {

        private int editTextNum;

        /**
         * The number of characters the last edit replaced; 0 means a pure insertion.
         */
        private int beforeTextLength;

        public EditTextWatcher(int editTextNum) {
            this.editTextNum = editTextNum;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("", "beforeTextChanged: ");
            CardFieldType cardFieldType = CardFieldMainType.get(item.getDataType());
            // hintModified is true when the edit starts strictly inside the span the placeholder
            // would fill after the prefix and the placeholder is present. With a 10-character
            // prefix and a 12-character hint, starts 11 to 21 qualify, but 10 does not.
            if(start > cardFieldType.getCardFieldSubType().getSocialPrefix().length() && start < cardFieldType.getCardFieldSubType().getSocialPrefix().length() + socialHint.length()) {
                hintModified = s.toString().contains(socialHint);
            } else {
                hintModified = false;
            }

            // hintAllowed is true when the placeholder starts after the prefix end, meaning other
            // text sits between them. With a 10-character prefix, prefix+"a"+hint puts the hint at
            // index 11, giving true; prefix+hint puts it at 10, giving false.
            if(s.toString().contains(socialHint)) {
                int hintIndex = s.toString().indexOf(socialHint);
                int prefix = cardFieldType.getCardFieldSubType().getSocialPrefix().length();
                if(hintIndex > prefix) {
                    hintAllowed = true;
                } else {
                    hintAllowed = false;
                }
            } else {
                hintAllowed = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            beforeTextLength = before;
            backspaceWasPressed = (before != 0);

            if(backspaceWasPressed) {
                // This is where the cursor should land after a one-character edit: typing at index
                // 12 gives 13, and deleting the character at 12 gives 12. The inserted count is
                // not used.
                modifiedPosition = start;
            } else {
                modifiedPosition = start + 1;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (viewBinded) {
                EventBus.getDefault().post(new CardItemModified(null, null, getAdapterPosition()));
                switch (editTextNum) {
                    case 1:
                            CardFieldType cardFieldType = CardFieldMainType.get(item.getDataType());
                            // Social fields keep their prefix fixed and show the gray hint when nothing follows it
                            if(cardFieldType.getCardFieldMainType().equals(CardFieldMainType.SOCIAL)) {
                                // This branch handles a cursor at or inside the prefix, which
                                // means the edit touched the prefix itself. The watcher removes
                                // itself before rewriting the text so its own setText does not
                                // re-enter it, and adds itself back afterwards.
                                if(etValue.getSelectionStart() >=0 && etValue.getSelectionStart() <= cardFieldType.getCardFieldSubType().getSocialPrefix().length()) {
                                    etValue.removeTextChangedListener(this);

                                    // The placeholder is still present, or the text is no longer
                                    // than the prefix.
                                    if (s.toString().contains(socialHint) || s.toString().length() <= cardFieldType.getCardFieldSubType().getSocialPrefix().length()) {
                                        if (hintAllowed) {
                                            // When a prefix character was deleted, the remaining
                                            // text starts one position earlier. The prefix is
                                            // rebuilt, the rest shown after it in blue, and the
                                            // cursor put at the end.
                                            if (backspaceWasPressed) {
                                                String val = s.toString().substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length() - 1);
                                                String value = cardFieldType.getCardFieldSubType().getSocialPrefix() + val;
                                                etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                etValue.setSelection(value.length());
                                            } else {
                                                String val = s.toString().substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                                etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                etValue.setSelection(modifiedPosition);
                                            }
                                        } else {
                                            // With no user text before the placeholder, the row is
                                            // reset to the prefix plus the gray placeholder, with
                                            // the cursor after the prefix.
                                            etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#808080\">" + socialHint + "</font>"));
                                            etValue.setSelection(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                        }
                                    } else {
                                        // The cursor is exactly at the prefix end, for example
                                        // after deleting the first character typed after the
                                        // prefix, so the text after the prefix is only recoloured.
                                        if (etValue.getSelectionStart() == cardFieldType.getCardFieldSubType().getSocialPrefix().length()) {
                                            String value = s.toString();
                                            String val = value.substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                            etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                            etValue.setSelection(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                        } else {
                                            // Example: with prefix "ab/" and text "ab/xy",
                                            // deleting "b" leaves "a/xy". Taking the text from
                                            // index 2 gives "xy", so "ab/xy" is rebuilt and the
                                            // cursor goes to the end.
                                            if (backspaceWasPressed) {
                                                String value = s.toString();
                                                String val = value.substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length() - 1);
                                                String finalValue = cardFieldType.getCardFieldSubType().getSocialPrefix() + val;
                                                etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                etValue.setSelection(finalValue.length());
                                            } else {
                                                // Example: with prefix "ab/" and text "ab/xy",
                                                // typing "q" at index 1 gives "aqb/xy". Taking the
                                                // text from index 4 drops the stray character and
                                                // rebuilds "ab/xy".
                                                String value = s.toString();
                                                String val = value.substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length() +  1);
                                                String finalValue = cardFieldType.getCardFieldSubType().getSocialPrefix() + val;
                                                etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));

                                                etValue.setSelection(finalValue.length());
                                            }
                                        }
                                    }

                                    etValue.addTextChangedListener(this);
                                } else {
                                    // Text one character shorter than the prefix is replaced by
                                    // the prefix plus the placeholder as plain text, with the
                                    // cursor at the prefix end.
                                    if(s.length() + 1 == cardFieldType.getCardFieldSubType().getSocialPrefix().length()) {
                                        etValue.removeTextChangedListener(this);
                                        String fullValue = cardFieldType.getCardFieldSubType().getSocialPrefix() + socialHint;
                                        etValue.setText(fullValue);
                                        etValue.setSelection(s.length() + 1);
                                        etValue.addTextChangedListener(this);
                                    } else if(s.length() + 1 == cardFieldType.getCardFieldSubType().getSocialPrefix().length() + 1) {
                                        etValue.removeTextChangedListener(this);
                                        String fullValue = s.toString() + socialHint;
                                        etValue.setText(fullValue);
                                        etValue.setSelection(s.length());
                                        etValue.addTextChangedListener(this);
                                    } else {
                                        // Covers one character typed while the placeholder still
                                        // shows: the length equals the prefix plus the hint plus
                                        // one.
                                        if(s.toString().contains(socialHint) && s.toString().length() == cardFieldType.getCardFieldSubType().getSocialPrefix().length() + socialHint.length() + 1) {
                                            etValue.removeTextChangedListener(this);

                                            if(s.length() == cardFieldType.getCardFieldSubType().getSocialPrefix().length() - 1 + socialHint.length()) {
                                                String fullValue = s.toString().replace(socialHint, "/" + socialHint);
                                                etValue.setText(fullValue);
                                                etValue.setSelection(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                            } else {
                                                // If user text already preceded the placeholder,
                                                // everything after the prefix is kept and
                                                // recoloured, with the cursor at modifiedPosition.
                                                if(hintAllowed) {
                                                    String val = s.toString().substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                                    etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                    etValue.setSelection(modifiedPosition);

                                                } else {
                                                    // Example: with prefix "ab/", typing "q" right after
                                                    // it gives "ab/q"+hint. The hint is removed, "q" is
                                                    // shown in blue, and the cursor ends after it, so
                                                    // the first keystroke replaces the placeholder.
                                                    String fullValue = s.toString().replace(socialHint, "");
                                                    String val = fullValue.substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                                    etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                    etValue.setSelection(fullValue.length());
                                                }
                                            }

                                            etValue.addTextChangedListener(this);

                                        } else {
                                            etValue.removeTextChangedListener(this);
                                            // The edit landed inside the placeholder. It is kept
                                            // only if user text already preceded it; otherwise the
                                            // row is reset to the prefix plus the gray
                                            // placeholder.
                                            if (hintModified) {
                                                if(hintAllowed) {
                                                    String val = s.toString().substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                                    etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                    etValue.setSelection(modifiedPosition);

                                                } else {
                                                    etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#808080\">" + socialHint + "</font>"));
                                                    etValue.setSelection(cardFieldType.getCardFieldSubType().getSocialPrefix().length());

                                                }
                                            } else {
                                                // Ordinary typing after the prefix: the text after
                                                // the prefix is recoloured and the cursor is
                                                // restored to modifiedPosition.
                                                String val = s.toString().substring(cardFieldType.getCardFieldSubType().getSocialPrefix().length());
                                                etValue.setText(Html.fromHtml(cardFieldType.getCardFieldSubType().getSocialPrefix() + "<font color=\"#007aff\">" + val + "</font>"));
                                                etValue.setSelection(modifiedPosition);

                                            }
                                            etValue.addTextChangedListener(this);
                                        }

                                    }
                                }
                            }
                            // The field's current plain text is stored, so for social rows the
                            // value includes the prefix, and the placeholder too if it is still
                            // present.
                            item.setValue(etValue.getText().toString());
                        break;
                    case 2:
                        // Fields 2 to 5 store their text as typed, with no trimming or joining.
                        item.setValue2(s.toString());
                        break;
                    case 3:
                        item.setValue3(s.toString());
                        break;
                    case 4:
                        item.setValue4(s.toString());
                        break;
                    case 5:
                        item.setValue5(s.toString());
                        break;
                }

                // Clearing a secondary field such as the city leaves the row filled while its main value is.
                if (s.length() > 0 || (editTextNum != 1 && etValue.length() > 0)) {
                    // Only an insertion into a filled row turns card A on, so typing "a" into an
                    // empty field selects it, while a deletion keeps the current choice. The label
                    // colours and enablement then follow that state.
                    if(beforeTextLength == 0) {
                      item.setExistInCardA(true);
                    }

                    tvAc.setTextColor(item.existInCardA() ? ContextCompat.getColor(tvAc.getContext(), R.color.primary_2) : ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_text_color));
                    tvAc.setEnabled(true);
                    tvBc.setEnabled(true);
                    tvCc.setEnabled(true);
                    tvBc.setTextColor(ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_disabled_text_color));
                    tvCc.setTextColor(ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_disabled_text_color));
                } else {
                    // An empty row, whether from clearing field 1 or from leaving it empty while
                    // another field is cleared, has card A switched off and every toggle greyed,
                    // with card A disabled.
                    tvAc.setTextColor(ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_text_color));
                    tvAc.setEnabled(false);
                    tvBc.setTextColor(ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_disabled_text_color));
                    tvCc.setTextColor(ContextCompat.getColor(tvAc.getContext(), R.color.cards_settings_card_disabled_text_color));
                    item.setExistInCardA(false);
                }
            }
        }
    }
}
