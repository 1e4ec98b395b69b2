/*
 * Binds a Card into a swipeable row and turns the row's buttons into EventBus events, so the list
 * fragments delete or save cards rather than the holder. The isSentFragment flag, fixed when the
 * holder is built, decides both which delete event a tap posts and whether save can show.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.ReceivedCardActivity;
import me.brivira.sendeeapp.adapter.MyCardListAdapter;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.events.DeleteGotCardEvent;
import me.brivira.sendeeapp.model.events.DeleteSentCardEvent;
import me.brivira.sendeeapp.model.events.SaveCardEvent;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;
import me.brivira.sendeeapp.widget.CircleImageView;
import me.brivira.sendeeapp.widget.FontButton;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Row of one received or sent card. Swiping it open shows delete (and, for a received card, save
 * to contacts); a tap on the row opens the card. An e-mail send has no card to open or save, so
 * its row shows the address.
 */
public class MyCardHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private SwipeLayout swipeLayout;
    private View llSurface;
    private CircleImageView ivImg;
    private FontTextView tvName;
    private FontTextView tvDate;
    private FontTextView tvLetter;
    private FontButton btnSave;
    private FontButton btnDelete;

    /**
     * Set once in the constructor and read on every bind and delete tap.
     */
    private boolean isSentFragment;

    public MyCardHolder(MyCardListAdapter adapter, ViewGroup parent, SimpleSwipeListener swipeListener, boolean isSentFragment) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_my_card_row, parent, false));
        this.isSentFragment = isSentFragment;

        swipeLayout = itemView.findViewById(R.id.swipeLayout);
        llSurface = itemView.findViewById(R.id.llSurface);
        ivImg = itemView.findViewById(R.id.ivImg);
        tvName = itemView.findViewById(R.id.tvName);
        tvDate = itemView.findViewById(R.id.tvDate);
        tvLetter = itemView.findViewById(R.id.tvLetter);
        btnSave = itemView.findViewById(R.id.btnSave);
        btnDelete = itemView.findViewById(R.id.btnDelete);

        // Added once here, not in bind, so a recycled row does not collect listeners.
        swipeLayout.addSwipeListener(swipeListener);
    }

    @Override
    public void bind(Object object) {
        // Any object that is not a Card leaves the row showing whatever it was last bound to.
        if (object instanceof Card) {

            final Card card = (Card) object;
            // The literal comes first, so a null card type counts as a card with a name and a row
            // that opens.
            final boolean emailCard = "email".equals(card.getCardType());

            tvName.setText(emailCard ? card.getEmail() : card.getName());
            tvDate.setText(card.getFormattedDate());
            tvLetter.setText(card.getLetter());

            Glide.with(ivImg.getContext())
                    .load(card.getImage200())
                    .placeholder(R.drawable.ic_user)
                    .into(ivImg);

            // Set on every bind because rows are recycled; a row that last showed an e-mail card
            // would otherwise keep save hidden. Save shows only for a received card that is not an
            // e-mail send.
            btnSave.setVisibility(isSentFragment || emailCard ? View.GONE : View.VISIBLE);

            // The listeners are replaced on each bind so they capture the card now shown; the
            // final local makes that card reachable inside the anonymous classes.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is closed before the event goes out, so it does not stay swiped open
                    // after the subscriber acts.
                    swipeLayout.close();
                    // Each list fragment subscribes only to its own delete event.
                    if (isSentFragment) {
                        EventBus.getDefault().post(new DeleteSentCardEvent(card));
                    } else {
                        EventBus.getDefault().post(new DeleteGotCardEvent(card));
                    }
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                    // One event type serves both lists, but the button is hidden in the sent list,
                    // so only received cards reach this post.
                    EventBus.getDefault().post(new SaveCardEvent(card));
                }
            });

            llSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is still set for an e-mail row, replacing any earlier one, so a
                    // tap on it cannot open a card bound before.
                    if (!emailCard) {
                        Intent intent = new Intent(v.getContext(), ReceivedCardActivity.class);
                        // Only the card id travels in the intent, not the card itself.
                        intent.putExtra("card_id", card.getId());
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }
    }
}
