/*
 * Shows one labelled card field in a RecyclerView row and lets the row act on it. bind formats the
 * value by the field's main type: it splits emails at the @, upper-cases names, and turns
 * "%%"-separated phone and address parts into lines. It also sets text size, label visibility,
 * padding and color, and installs a click handler that opens mail, dialer, browser or map
 * activities. onClick toggles a hideable value: getHeight measures the value's full height, then
 * showValue or hideValue animates the height and alpha. The last bound item and the measured
 * height are kept on the holder between these calls.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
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

/**
 * Row holder that also acts as a ViewHolderBinder, so an adapter can pass any model object to
 * bind.
 */
public class MyCardFieldAndValueHolder extends RecyclerView.ViewHolder implements ViewHolderBinder, View.OnClickListener {

    private TextView tvFieldName;
    private TextView tvValue;
    private ImageView btnHidden;
    /**
     * Last item bound. onClick reads and flips its hidden state, and it stays null until a
     * CardItem has been bound.
     */
    private CardItem item;
    /**
     * Full value height in pixels, recomputed on each toggle in onClick. It is the end of the grow
     * animation and the start of the shrink animation.
     */
    private int valueHeight;
    private View root;

    public MyCardFieldAndValueHolder(ViewGroup parent) {
        // Inflates without attaching to the parent, because RecyclerView adds the row itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_field_with_value_row, parent, false));
        tvFieldName = itemView.findViewById(R.id.tvFieldName);
        tvValue = itemView.findViewById(R.id.tvFieldValue);
        btnHidden = itemView.findViewById(R.id.btnHidden);
        root = itemView.findViewById(R.id.root);
    }

    @Override
    public void bind(Object model) {
        // Models of any other type are ignored, leaving the row showing what it last held.
        if (model instanceof CardItem) {
            Log.d("MY CARD", "bind: ");
            CardItem item = (CardItem) model;
            // The main type drives formatting, size, padding, color and click action; the subtype
            // decides where the label text comes from.
            CardFieldType cardFieldType = CardFieldMainType.get(item.getDataType());

            final CardFieldMainType cardType = cardFieldType.getCardFieldMainType();
            final CardFieldSubType cardSubtype = cardFieldType.getCardFieldSubType();

            // A field that is not visible by default is the one onClick may hide and show again.
            item.setHiddenable(!item.isVisibleByDefault());

            this.item = item;
            // A recycled row that was hidden gets its value back at full height and alpha.
            tvValue.clearAnimation();
            tvValue.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Plain value first. The phone and address branches read this text back from the view
            // and reformat it.
            tvValue.setText(item.getValue());
            if (cardType.equals(CardFieldMainType.EMAIL)) {
                int index = item.getValue().indexOf("@");
                if (index != -1) {
                    String email = item.getValue().substring(0, index) + "\n" + item.getValue().substring(index);
                    tvValue.setText(email);
                } else {
                    tvValue.setText(item.getValue());
                }
            } else if (cardType.equals(CardFieldMainType.FULL_NAME_1) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_2) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_3)) {

                tvValue.setText(item.getValue().toUpperCase(Locale.getDefault()));

            } else if (cardType.equals(CardFieldMainType.PHONE_NUMBERS)) {
                // Trace for "+1%%555%%1234567": the first "%%" becomes a space, giving "+1
                // 555%%1234567". The second becomes a newline, giving "+1 555\n1234567". A space
                // inserted before the last four characters gives "+1 555\n123 4567", then any
                // leftover "%%" is removed.
                tvValue.setText(tvValue.getText().toString().replaceFirst("%%", " "));
                tvValue.setText(tvValue.getText().toString().replaceFirst("%%", "\n"));
                // A text shorter than four characters makes insert throw. The catch then keeps the
                // text with only the two replacements made so far.
                try {
                    tvValue.setText(new StringBuilder(tvValue.getText().toString()).insert
                            (tvValue.getText().toString().length() - 4, " ").toString());

                    tvValue.setText(tvValue.getText().toString().replace("%%", ""));
                } catch (Throwable t) {
                }
            } else if (cardType.equals(CardFieldMainType.ADDRESS)) {

                // address parts are separated by "%%"
                String[] v = tvValue.getText().toString().split("%%");
                // Parts are placed as first, newline second, space fourth, newline third, newline
                // fifth, and an empty part is skipped with its separator. Example: "12 Main
                // St%%Springfield%%USA%%12345" gives "12 Main St\nSpringfield 12345\nUSA". Parts
                // past the fifth are dropped.
                StringBuilder addressStr = new StringBuilder();
                if (v.length != 0) {
                    if (!v[0].equalsIgnoreCase("")) {
                        addressStr.append(v[0]);
                    }
                    if (v.length >= 2 && !v[1].equalsIgnoreCase("")) {
                        addressStr.append("\n");
                        addressStr.append(v[1]);
                    }
                    if (v.length >= 4 && !v[3].equalsIgnoreCase("")) {
                        addressStr.append(" ");
                        addressStr.append(v[3]);
                    }
                    if (v.length >= 3 && !v[2].equalsIgnoreCase("")) {
                        addressStr.append("\n");
                        addressStr.append(v[2]);
                    }
                    if (v.length >= 5 && !v[4].equalsIgnoreCase("")) {
                        addressStr.append("\n");
                        addressStr.append(v[4]);
                    }
                }
                // trim removes the leading newline or space left when the first part is empty.
                tvValue.setText(addressStr.toString().replace("%%", "").trim());
            } else if (cardType.equals(CardFieldMainType.SOCIAL)) {

                // Social values keep the raw text set above.
                Log.d("", "bind: ");
            } else {
                tvValue.setText(item.getValue());
            }
            // Only the listed types set a size; any other type keeps whatever size the view
            // already had.
            if (cardType.equals(CardFieldMainType.FULL_NAME_1) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_2) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_3)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_name_size));
            } else if (cardType.equals(CardFieldMainType.PHONE_NUMBERS) || cardType.equals(CardFieldMainType.EMAIL)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_phone_email));
            } else if (cardType.equals(CardFieldMainType.JOB) || cardType.equals(CardFieldMainType.COMPANY)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_job_company));
            } else if (cardType.equals(CardFieldMainType.ADDRESS) || cardType.equals(CardFieldMainType.URL)) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_address_url));
            }
            // Name, job and company rows show the value alone, with no label.
            if (cardType.equals(CardFieldMainType.FULL_NAME_1) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_2) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_3) ||
                    cardType.equals(CardFieldMainType.JOB) ||
                    cardType.equals(CardFieldMainType.COMPANY)
            ) {
                tvFieldName.setVisibility(View.GONE);
            } else {
                tvFieldName.setVisibility(View.VISIBLE);
            }
            String fieldName = item.getFieldName();
            // For a non-unique subtype the label comes from the subtype's string resource instead
            // of the item's own field name.
            if (cardSubtype.isUnique() == false) {
                fieldName = tvFieldName.getContext().getString(cardSubtype.getTypeStringRes());
            }
            if (item.isQSP()) {
                // Appends " - QSP" in white after the label, followed by two HTML line breaks.
                tvFieldName.setText(Html.fromHtml(fieldName + "<font color=\"#FFFFFF\"> - QSP</font><br><br>"));
            } else {
                tvFieldName.setText(fieldName);
            }
            tvFieldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvFieldName.getContext().getResources().getDimensionPixelSize(R.dimen.card_field_size));

            //paddding
            if (cardType.equals(CardFieldMainType.FULL_NAME_1)) {
                // The three name rows get the same top and bottom padding; job and company get
                // only bottom padding.
                tvValue.setPadding(0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_top_name)
                        , 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax2));
            } else if (cardType.equals(CardFieldMainType.FULL_NAME_2) ||
                    cardType.equals(CardFieldMainType.FULL_NAME_3)) {
                tvValue.setPadding(0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_top_name), 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax2));
            } else if (cardType.equals(CardFieldMainType.JOB)) {
                tvValue.setPadding(0, 0, 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_a));
            } else if (cardType.equals(CardFieldMainType.COMPANY)) {
                tvValue.setPadding(0, 0, 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax3));

            } else if (cardType.equals(CardFieldMainType.PHONE_NUMBERS) ||
                    cardType.equals(CardFieldMainType.EMAIL) || cardType.equals(CardFieldMainType.URL)) {
                tvValue.setPadding(0, 0, 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_a));
                // Label padding is set only here and in the address branch. A visible label of
                // another type keeps the padding it already had.
                tvFieldName.setPadding(0, 0, 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax3));
            } else if (cardType.equals(CardFieldMainType.ADDRESS)) {
                tvValue.setPadding(0, 0, 0,
                        0);
                tvFieldName.setPadding(0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_a), 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_ax3));
            }
            // A new listener is set on every bind and captures this item and type, so a recycled
            // row acts on its current field. Types without a branch below do nothing on click.
            root.setOnClickListener(v -> {
                try {
                    if (cardType.equals(CardFieldMainType.EMAIL)) {
                        // The mailto URI is built from the raw value, and the chooser lets the
                        // user pick the mail app.
                        final Intent sendMailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", item.getValue(), null));

                        root.getContext().startActivity(Intent.createChooser(sendMailIntent,
                                        root.getContext().getString(R.string.contact_send_email)
                                )
                        );
                    } else if (cardType.equals(CardFieldMainType.PHONE_NUMBERS)) {
                        // "%%" separators become spaces in the number. ACTION_DIAL opens the
                        // dialer without placing the call.
                        Uri number = Uri.parse("tel:" + item.getValue().replace("%%", " "));
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        root.getContext().startActivity(callIntent);

                    } else if (cardType.equals(CardFieldMainType.URL)) {
                        String url = item.getValue();
                        String realUrl = url;
                        if (url.startsWith("http://") == false &&
                                url.startsWith("https://") == false) {
                            realUrl = "http://" + url;
                        }
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                        root.getContext().startActivity(i);
                    } else if (cardType.equals(CardFieldMainType.ADDRESS)) {
                        // The address parts, joined by spaces, become the map search query.
                        String address = "http://maps.google.co.in/maps?q=" + item.getValue().replace("%%", " ");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(address));
                        root.getContext().startActivity(intent);
                    } else if (cardType.equals(CardFieldMainType.SOCIAL)) {

                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getValue()));
                        root.getContext().startActivity(i);
                    }
                } catch (Exception e) {
                    // Failures, such as no activity to handle the intent or a value that cannot be
                    // parsed, are printed and the click does nothing more.
                    e.printStackTrace();
                }

            });
            if (cardType.equals(CardFieldMainType.JOB) ||
                    cardType.equals(CardFieldMainType.COMPANY)) {

                // Job and company use a second text color; every other type is reset to the
                // default color, so recycled rows don't keep the wrong one.
                tvValue.setTextColor(ContextCompat.getColor(tvValue.getContext(), R.color.text_vari_2));
            } else {
                tvValue.setTextColor(ContextCompat.getColor(tvValue.getContext(), R.color.text_01));
            }


        }
    }

    @Override
    public void onClick(View v) {
        // The same toggle runs for the hide button and for the value itself. Clicks from any other
        // view have no effect.
        int id = v.getId();
        switch (id) {
            case R.id.btnHidden:
            case R.id.tvFieldValue:
                // Only hideable items toggle. Before the first bind, item is null and clicks are
                // ignored.
                if (item != null && item.isHiddenable()) {
                    // The value's full height at its width, where showValue and hideValue animate.
                    valueHeight = getHeight(tvValue.getContext(), tvValue.getText(), (int) tvValue.getTextSize(), tvValue.getWidth(), tvValue.getTypeface(), tvValue.getPaddingLeft()) + tvValue.getPaddingTop() + tvValue.getPaddingBottom();
                    // The hidden flag is flipped before the animation starts, so it always holds
                    // the state being animated to.
                    if (item.isCurrentlyHidden()) {
                        item.setCurrentlyHidden(false);
                        showValue();
                    } else {
                        item.setCurrentlyHidden(true);
                        hideValue();
                    }
                }
                break;
        }
    }

    private int getHeight(Context context, CharSequence text,
                          int textSize, int deviceWidth, Typeface typeface, int padding) {
        // Measures a detached TextView set up like the value, so the height is known even while
        // the real view is collapsed to zero.
        TextView tv = new TextView(context);
        // The left padding is applied to both sides, so the wrap width matches a view with equal
        // side padding.
        tv.setPadding(padding, 0, padding, 0);
        tv.setTypeface(typeface);
        tv.setText(text, TextView.BufferType.SPANNABLE);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // AT_MOST makes the text wrap at the given width, and the UNSPECIFIED height lets it grow
        // to fit every line.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);
        return tv.getMeasuredHeight();
    }

    private void showValue() {
        // The button fades out over the first 50 ms and, with fillAfter, stays transparent
        // afterwards.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(50);
        btnHidden.startAnimation(alphaAnimation);
        tvValue.setVisibility(View.VISIBLE);

        // The height grows from zero to valueHeight over 100 ms. Each frame replaces the layout
        // params with full width and the current height.
        ValueAnimator va = ValueAnimator.ofInt(0, valueHeight);
        va.setDuration(100);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                tvValue.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (Integer) valueAnimator.getAnimatedValue()));
            }
        });
        va.start();
        tvValue.setVisibility(View.VISIBLE);

        // The value fades in from 100 ms to 200 ms, after the height growth has ended.
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1);
        alphaAnimation2.setFillAfter(true);
        alphaAnimation2.setDuration(100);
        alphaAnimation2.setStartOffset(100);
        tvValue.startAnimation(alphaAnimation2);
    }

    private void hideValue() {
        // Reverse of showValue: the value fades out in the first 50 ms, then the height shrinks
        // from 100 ms to 200 ms. Meanwhile the button fades in from 100 ms to 150 ms and stays
        // visible.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(50);
        alphaAnimation.setStartOffset(100);
        btnHidden.startAnimation(alphaAnimation);
        tvValue.setVisibility(View.VISIBLE);

        // Starts at the measured height so the collapse begins from the full value, and ends at
        // zero height.
        ValueAnimator va = ValueAnimator.ofInt(valueHeight, 0);
        va.setDuration(100);
        va.setStartDelay(100);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                tvValue.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (Integer) valueAnimator.getAnimatedValue()));
            }
        });
        va.start();
        tvValue.setVisibility(View.VISIBLE);
        // With fillAfter, the value stays transparent after the fade ends.
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1f, 0);
        alphaAnimation2.setFillAfter(true);
        alphaAnimation2.setDuration(50);
        tvValue.startAnimation(alphaAnimation2);
    }


}
