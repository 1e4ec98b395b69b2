/*
 * A FrameLayout that draws a round tile from the view_circle_item layout: a tinted background
 * image, an icon and an uppercase title. It is set up either from XML attributes read in init, or
 * by the card constructor, which stores a CardItem and two colour pairs and then runs init and
 * load. The checked flag chooses which colour pair setColors applies. load picks the icon file
 * name and the title from the card item's data type and hands the name to Theme.load.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.themes.Theme;

public class CircleItem extends FrameLayout {
    private View root;
    private FontTextView tvTitle;
    private ImageView ivBackground;
    private ImageView ivImg;
    /**
     * -1 means no fixed width. Only the card constructor sets a width, and init then applies it to
     * the inflated root.
     */
    private int viewWidth = -1;
    private int disabledBgColor;
    private int enabledBgColor;
    private int enabledColor;
    private int disabledColor;
    private CardItem cardItem;
    /**
     * Starts true, so items built from a card first show the enabled colours.
     */
    private boolean checked = true;
    /**
     * Only the card constructor sets this. So only card-built items get the colour pair applied in
     * init, and XML-built items keep their attribute tints.
     */
    private boolean setColor = false;

    public CircleItem(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Replaces any earlier tint. A later setColors call overwrites it again.
     */
    public void setBackgroundColorInt(int color) {
        ivBackground.setColorFilter(color);
    }

    public void setImageColorInt(int color) {
        ivImg.setColorFilter(color);

    }

    /**
     * res is a string resource id. The text is uppercased with the default locale.
     */
    public void setTitle(int res) {
        tvTitle.setText(getContext().getString(res).toUpperCase());
    }

    public void setTitle(String title) {
        tvTitle.setText(title.toUpperCase());
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The colour pair for the new state is applied right away, not at the next draw.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setColors();
    }

    public void toggleChecked() {
        this.checked = !checked;
        setColors();
    }

    public CircleItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleItem(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CircleItem(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The fields must be set before init runs, because init reads viewWidth and setColor. load
     * must come after init, because it writes into the views that init looks up.
     */
    public CircleItem(@NonNull Context context, CardItem cardItem, int viewWidth,
                      int enabledBgColor, int disabledBgColor, int enabledColor, int disabledColor) {
        super(context);
        this.cardItem = cardItem;
        this.enabledBgColor = enabledBgColor;
        this.disabledBgColor = disabledBgColor;
        this.enabledColor = enabledColor;
        this.disabledColor = disabledColor;
        setColor = true;
        this.viewWidth = viewWidth;
        init(context, null);
        load();
    }

    public CardItem getCardItem() {
        return cardItem;
    }

    public void init(@NonNull Context context, AttributeSet attrs) {
        setClickable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the layout params can be set before the root is added at the
        // end of init.
        root = inflater.inflate(R.layout.view_circle_item, this, false);
        if (viewWidth != -1) {
            root.setLayoutParams(new ConstraintLayout.LayoutParams(viewWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        }

        ivBackground = root.findViewById(R.id.ivBackground);
        ivImg = root.findViewById(R.id.ivImg);
        tvTitle = root.findViewById(R.id.tvTitle);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.CircleItem);

        if (typedArray != null) {
            // Indexes into R.styleable.CircleItem
            int backgroundColor = typedArray.getInt(R.styleable.CircleItem_ciBackgroundColor, Color.TRANSPARENT);
            int imgRes = typedArray.getResourceId(R.styleable.CircleItem_ciImageSrc, 0);
            int imgColor = typedArray.getInt(R.styleable.CircleItem_ciImageColor, Color.TRANSPARENT);
            boolean showText = typedArray.getBoolean(R.styleable.CircleItem_ciTextVisible, true);
            String txt = typedArray.getString(R.styleable.CircleItem_ciText);

            // Transparent and 0 serve as "not set" markers. A colour attribute set to transparent
            // on purpose leaves the view untouched.
            if (backgroundColor != Color.TRANSPARENT) {
                ivBackground.setColorFilter(backgroundColor);
            }

            if (imgRes != 0) {
                ivImg.setImageResource(imgRes);
            }

            if (imgColor != Color.TRANSPARENT) {
                ivImg.setColorFilter(imgColor);
            }

            if (txt != null) {
                txt = txt.toUpperCase();
                tvTitle.setText(txt);
            }
            // Text is shown by default. GONE, unlike INVISIBLE, also frees the space it would
            // take.
            tvTitle.setVisibility(showText ? VISIBLE : GONE);
            typedArray.recycle();
        }
        // Card colours are applied after the attribute tints, so they win.
        if (setColor) {
            setColors();
        }
        addView(root);
    }

    public void load() {
        // These data types get no icon or title here
        if (cardItem.getDataType() == 15) return;
        if (cardItem.getDataType() == 16) return;
        if (cardItem.getDataType() == 17) return;
        CardFieldSubType cardFieldSubType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldSubType();
        CardFieldMainType cardFieldMainType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType();
        String img;
        // If the sub type has no image name, the icon falls back to ic_close.png.
        if (cardFieldSubType.getImageName() != null) {
            img = cardFieldSubType.getImageName();
        } else {
            img = "ic_close.png";
        }
        // Primary email, phone and address types override the icon. Any other primary type keeps
        // the sub-type icon, and every primary type takes its title from the main type's name
        // resource.
        if (cardFieldMainType.isPrimary()) {
            if (cardFieldMainType.equals(CardFieldMainType.EMAIL)) {
                img = "ic_mail.png";
            } else if (cardFieldMainType.equals(CardFieldMainType.PHONE_NUMBERS)) {
                img = "ic_phone.png";
            } else if (cardFieldMainType.equals(CardFieldMainType.ADDRESS)) {
                img = "ic_address.png";
            }
            String txt = tvTitle.getContext().getString(
                    CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType().getNameResId()).toUpperCase();
            tvTitle.setText(txt);
        } else {
            // Unique sub types show the card's own field name. Others show the sub type's generic
            // label.
            if (cardFieldSubType.isUnique()) {
                tvTitle.setText(cardItem.getFieldName().toUpperCase());
            } else {
                tvTitle.setText(getContext().getString(cardFieldSubType.getTypeStringRes()).toUpperCase());
            }

        }
        // For example, a non-primary item whose sub type has no image name loads ic_close.png
        // here.
        Theme.load(img, ivImg);
    }

    /**
     * For example, when unchecked, the background gets disabledBgColor and the icon gets
     * disabledColor.
     */
    private void setColors() {
        if (checked) {
            ivBackground.setColorFilter(enabledBgColor);
            ivImg.setColorFilter(enabledColor);
        } else {
            ivBackground.setColorFilter(disabledBgColor);
            ivImg.setColorFilter(disabledColor);
        }
    }

    public void setTextColor(int color) {
        tvTitle.setTextColor(color);
    }

}
