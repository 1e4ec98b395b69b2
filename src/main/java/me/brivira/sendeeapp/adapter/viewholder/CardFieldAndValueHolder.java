/*
 * Shows one card field as a label and value row, formats the value by field type and opens a
 * matching app on tap. bind reads a CardItem, rewrites the value text for emails, names, phone
 * numbers and addresses, then sets text size, label visibility, padding, click action and colour.
 * onClick toggles a hideable value: it measures the full height with getHeight, stores it in
 * valueHeight, flips the item's hidden flag and runs showValue or hideValue, which animate between
 * that height and zero. The item and valueHeight fields carry state from bind and onClick into the
 * animations.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;

public class CardFieldAndValueHolder extends RecyclerView.ViewHolder implements ViewHolderBinder, View.OnClickListener {
    private TextView tvFieldName;
    private TextView tvValue;
    private ImageView btnHidden;
    private View root;
    /**
     * Item from the last bind, whose hidden flags onClick reads and updates. It stays null until
     * bind receives a CardItem.
     */
    private CardItem item;
    /**
     * Full value height in pixels, including vertical padding. onClick sets it just before
     * showValue or hideValue animate to or from it.
     */
    private int valueHeight;

    public CardFieldAndValueHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_field_with_value_row, parent, false));
        tvFieldName = itemView.findViewById(R.id.tvFieldName);
        tvValue = itemView.findViewById(R.id.tvFieldValue);
        btnHidden = itemView.findViewById(R.id.btnHidden);
        root = itemView.findViewById(R.id.root);
    }

    @Override
    public void bind(Object item) {
        if (item instanceof CardItem) {
            Log.d("NORMAL CARD", "bind: ");
            final CardItem cardItem = (CardItem) item;
            // The item's data type picks a field type. Its main type drives every branch below,
            // and its sub type decides the label.
            final CardFieldType cardFieldType = CardFieldMainType.get(cardItem.getDataType());
            final CardFieldMainType valueFieldType = cardFieldType.getCardFieldMainType();
            CardFieldSubType valueFieldSubType = cardFieldType.getCardFieldSubType();
            // Only fields that are not visible by default can be hidden and shown again by
            // onClick.
            cardItem.setHiddenable(!cardItem.isVisibleByDefault());
            this.item = cardItem;
            // A recycled row that was hidden gets its value back at full height and alpha.
            tvValue.clearAnimation();
            tvValue.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The raw value goes in first because the phone and address branches read it back from
            // the view, and SOCIAL keeps it unchanged.
            tvValue.setText(cardItem.getValue());
            if (valueFieldType.equals(CardFieldMainType.EMAIL)) {
                // Breaks the line before the @. With the @ at index 4, the row shows the first
                // four characters, a line break, then the @ and the rest. A value with no @ is
                // shown as is.
                final int indexOfAt = cardItem.getValue().indexOf("@");
                if (indexOfAt != -1) {
                    String display = cardItem.getValue().substring(0, indexOfAt) + "\n" + cardItem.getValue().substring(indexOfAt);
                    tvValue.setText(display);
                } else {
                    tvValue.setText(cardItem.getValue());
                }
            } else if (valueFieldType.equals(CardFieldMainType.FULL_NAME_1) || valueFieldType.equals(CardFieldMainType.FULL_NAME_2) || valueFieldType.equals(CardFieldMainType.FULL_NAME_3)) {
                tvValue.setText(cardItem.getValue().toUpperCase(Locale.getDefault()));
            } else if (valueFieldType.equals(CardFieldMainType.PHONE_NUMBERS)) {
                // Stored as parts separated by "%%"
                try {
                    // Each step rewrites the view's current text, so order matters. Traced for
                    // +1%%555%%1234567: the first %% becomes a space (+1 555%%1234567), the second
                    // a line break (+1 555, line break, 1234567), a space goes in four characters
                    // from the end (123 4567), and any leftover %% are dropped. With fewer than
                    // four characters the insert throws, and the catch keeps what the earlier
                    // steps produced.
                    tvValue.setText(tvValue.getText().toString().replaceFirst("%%", " "));
                    tvValue.setText(tvValue.getText().toString().replaceFirst("%%", "\n"));
                    tvValue.setText(new StringBuilder(tvValue.getText().toString()).insert(tvValue.getText().toString().length() - 4, " ").toString());
                    tvValue.setText(tvValue.getText().toString().replace("%%", ""));
                } catch (Throwable t) {
                }
            } else if (valueFieldType.equals(CardFieldMainType.ADDRESS)) {
                // Up to five parts are joined in the order 0, 1, 3, 2, 4. For a%%b%%c%%d%%e the
                // result is a, line break, b d, line break, c, line break, e. An empty part is
                // skipped with its separator, and trim drops the leading line break when part 0 is
                // empty.
                String addr[] = tvValue.getText().toString().split("%%");
                StringBuilder builder = new StringBuilder();
                if (addr.length != 0) {
                    if (!addr[0].equalsIgnoreCase("")) {
                        builder.append(addr[0]);
                    }
                    if (addr.length >= 2 && !addr[1].equalsIgnoreCase("")) {
                        builder.append("\n");
                        builder.append(addr[1]);
                    }
                    if (addr.length >= 4 && !addr[3].equalsIgnoreCase("")) {
                        builder.append(" ");
                        builder.append(addr[3]);
                    }
                    if (addr.length >= 3 && !addr[2].equalsIgnoreCase("")) {
                        builder.append("\n");
                        builder.append(addr[2]);
                    }
                    if (addr.length >= 5 && !addr[4].equalsIgnoreCase("")) {
                        builder.append("\n");
                        builder.append(addr[4]);
                    }
                }
                tvValue.setText(builder.toString().replace("%%", "").trim());
            } else if (valueFieldType.equals(CardFieldMainType.SOCIAL)) {
                Log.d("", "bind: ");
            } else {
                tvValue.setText(cardItem.getValue());
            }
            if (valueFieldType.equals(CardFieldMainType.FULL_NAME_1) || valueFieldType.equals(CardFieldMainType.FULL_NAME_2) || valueFieldType.equals(CardFieldMainType.FULL_NAME_3)) {
                // Only the listed types get a size. Any other type keeps whatever size the view
                // already has, which for a recycled row comes from its previous bind.
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_name_size));
            } else if (valueFieldType.equals(CardFieldMainType.PHONE_NUMBERS) || valueFieldType.equals(CardFieldMainType.EMAIL)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_phone_email));
            } else if (valueFieldType.equals(CardFieldMainType.JOB) || valueFieldType.equals(CardFieldMainType.COMPANY)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_job_company));
            } else if (valueFieldType.equals(CardFieldMainType.ADDRESS) || valueFieldType.equals(CardFieldMainType.URL)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_address_url));
            }

            if (valueFieldType.equals(CardFieldMainType.FULL_NAME_1) || valueFieldType.equals(CardFieldMainType.FULL_NAME_2) || valueFieldType.equals(CardFieldMainType.FULL_NAME_3) || valueFieldType.equals(CardFieldMainType.JOB) || valueFieldType.equals(CardFieldMainType.COMPANY)) {
                // Names, job and company show only the value, without a label.
                tvFieldName.setVisibility(View.GONE);
            } else {
                tvFieldName.setVisibility(View.VISIBLE);
            }
            String title = cardItem.getFieldName();
            // A sub type that is not unique labels the row with its own string resource instead of
            // the item's field name.
            if (!valueFieldSubType.isUnique()) {
                title = tvFieldName.getContext().getString(valueFieldSubType.getTypeStringRes());
            }
            tvFieldName.setText(title.toUpperCase());
            tvFieldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvFieldName.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_size));

            if (valueFieldType.equals(CardFieldMainType.FULL_NAME_1)) {
                // As with text size, types not listed here, such as SOCIAL, keep the padding
                // already on the views. tvFieldName padding is only set for phone, email, URL and
                // address.
                tvValue.setPadding(0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_top_name), 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax2));
            } else if (valueFieldType.equals(CardFieldMainType.FULL_NAME_2) || valueFieldType.equals(CardFieldMainType.FULL_NAME_3)) {
                tvValue.setPadding(0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_top_name), 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax2));
            } else if (valueFieldType.equals(CardFieldMainType.JOB)) {
                tvValue.setPadding(0, 0, 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_a));
            } else if (valueFieldType.equals(CardFieldMainType.COMPANY)) {
                tvValue.setPadding(0, 0, 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax3));
            } else if (valueFieldType.equals(CardFieldMainType.PHONE_NUMBERS) || valueFieldType.equals(CardFieldMainType.EMAIL) || valueFieldType.equals(CardFieldMainType.URL)) {
                tvValue.setPadding(0, 0, 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_a));
                tvFieldName.setPadding(0, 0, 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax3));
            } else if (valueFieldType.equals(CardFieldMainType.ADDRESS)) {
                tvValue.setPadding(0, 0, 0, 0);
                tvFieldName.setPadding(0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_a), 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax3));

            }

            // The action is chosen by type when the row is tapped. A failure to start an activity,
            // such as no app for the intent, is caught and only printed.
            root.setOnClickListener(view -> {
                try {
                    if (valueFieldType.equals(CardFieldMainType.EMAIL)) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", cardItem.getValue(), null));
                        root.getContext().startActivity(Intent.createChooser(intent, root.getContext().getString(R.string.contact_send_email)));
                    } else if (valueFieldType.equals(CardFieldMainType.PHONE_NUMBERS)) {
                        // The stored %% separators become spaces in the dial URI, so +1%%555
                        // becomes tel:+1 555.
                        Uri number = Uri.parse("tel:" + cardItem.getValue().replace("%%", " "));
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        root.getContext().startActivity(callIntent);
                    } else if (valueFieldType.equals(CardFieldMainType.URL)) {
                        String urlString = cardItem.getValue();
                        if (!urlString.startsWith("http://") && !urlString.startsWith("https://"))
                            urlString = "http://" + urlString;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        root.getContext().startActivity(browserIntent);
                    } else if (valueFieldType.equals(CardFieldMainType.ADDRESS)) {
                        String uri = "http://maps.google.co.in/maps?q=" + cardItem.getValue().replace("%%", " ");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        root.getContext().startActivity(browserIntent);
                    } else if (valueFieldType.equals(CardFieldMainType.SOCIAL)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cardItem.getValue()));
                        root.getContext().startActivity(browserIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Job and company get one colour resource and every other type gets another. Both are
            // set on each bind, so a recycled row never keeps the previous colour.
            if (valueFieldType.equals(CardFieldMainType.JOB) || valueFieldType.equals(CardFieldMainType.COMPANY)) {
                tvValue.setTextColor(ContextCompat.getColor(tvValue.getContext(), R.color.text_vari_2));
            } else {
                tvValue.setTextColor(ContextCompat.getColor(tvValue.getContext(), R.color.text_01));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHidden:
            case R.id.tvFieldValue: {
                if (item != null && item.isHiddenable()) {
                    // The value's full height at its width, where showValue and hideValue animate.
                    valueHeight = getHeight(tvValue.getContext(), tvValue.getText(), (int) tvValue.getTextSize(), tvValue.getWidth(), tvValue.getTypeface(), tvValue.getPaddingLeft()) + tvValue.getPaddingTop() + tvValue.getPaddingBottom();
                    if (item.isCurrentlyHidden()) {
                        item.setCurrentlyHidden(false);
                        showValue();
                    } else {
                        item.setCurrentlyHidden(true);
                        hideValue();
                    }
                }
            }
        }
    }

    /**
     * Measures how tall the text is when wrapped at a given width by laying it out in a throwaway
     * TextView with the same typeface, size and horizontal padding. That view has no vertical
     * padding, so the caller adds it.
     */
    private int getHeight(Context context, CharSequence text, int textSize, int deviceWidth, Typeface typeface, int left_padding) {
        TextView tv = new TextView(context);
        tv.setPadding(left_padding, 0, left_padding, 0);
        tv.setTypeface(typeface);
        tv.setText(text, TextView.BufferType.SPANNABLE);
        //noinspection ResourceType
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // AT_MOST lets the text wrap at the given width, and an UNSPECIFIED height lets it take as
        // many lines as it needs.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);
        return tv.getMeasuredHeight();
    }


    /**
     * Reveals the value in two phases. During the first 100 ms, btnHidden fades out over 50 ms
     * while the value's height grows linearly from 0 to valueHeight. From 100 ms to 200 ms the
     * value fades in. fillAfter holds each final alpha, which is why bind clears the value's
     * animation before reuse.
     */
    private void showValue() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(50);
        btnHidden.startAnimation(animation);
        tvValue.setVisibility(View.VISIBLE);
        ValueAnimator va = ValueAnimator.ofInt(0, valueHeight);
        va.setDuration(100);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame installs fresh layout params with the animated height. bind later
                // restores wrap-content height the same way.
                tvValue.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (Integer) animation.getAnimatedValue()));
            }
        });
        va.start();
        tvValue.setVisibility(View.VISIBLE);
        AlphaAnimation animationv = new AlphaAnimation(0.0f, 1.0f);
        animationv.setFillAfter(true);
        animationv.setDuration(100);
        animationv.setStartOffset(100);
        tvValue.startAnimation(animationv);
    }

    /**
     * Reverses showValue with the order flipped. The value fades out in the first 50 ms, its
     * height shrinks from valueHeight to 0 between 100 ms and 200 ms, and btnHidden fades back in
     * from 100 ms to 150 ms. The view stays VISIBLE: hidden means zero height with alpha held at 0
     * by fillAfter.
     */
    private void hideValue() {
        AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
        animation2.setFillAfter(true);
        animation2.setDuration(50);
        animation2.setStartOffset(100);
        btnHidden.startAnimation(animation2);
        tvValue.setVisibility(View.VISIBLE);
        ValueAnimator va = ValueAnimator.ofInt(valueHeight, 0);
        va.setDuration(100);
        va.setStartDelay(100);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                tvValue.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (Integer) animation.getAnimatedValue()));
            }
        });
        va.start();
        tvValue.setVisibility(View.VISIBLE);
        AlphaAnimation animationv2 = new AlphaAnimation(1.0f, 0.0f);
        animationv2.setFillAfter(true);
        animationv2.setDuration(50);
        tvValue.startAnimation(animationv2);
    }
}
