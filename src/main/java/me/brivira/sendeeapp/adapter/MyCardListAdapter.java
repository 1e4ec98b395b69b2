/*
 * Creates swipeable card rows for view type CARD and hands other types to the base adapter. The
 * constructor builds one swipe listener, which every card holder receives along with the
 * isSentFragment flag, and it closes each opened row after a delay.
 */
package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import me.brivira.sendeeapp.adapter.viewholder.MyCardHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

public class MyCardListAdapter extends BaseRecyclerViewAdapter {
    /**
     * Shared by all card holders. It keeps no per-row state itself; each row's pending close task
     * lives in that row's layout tag.
     */
    private SimpleSwipeListener itemSwipeListener;
    private boolean isSentFragment;

    public MyCardListAdapter(boolean isSentFragment) {
        super();
        itemSwipeListener = new SimpleSwipeListener() {

            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);

                // Close the opened item automatically after a delay
                Runnable closeRunnable = (Runnable) layout.getTag();
                // Cancels the close task left from an earlier open, so reopening restarts the
                // delay. The layout's tag is reserved for this task, because any other object
                // stored there would fail the Runnable cast.
                layout.removeCallbacks(closeRunnable);
                closeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        layout.close();
                    }
                };
                layout.setTag(closeRunnable);
                // A delay of 4000 ms, so an opened row closes itself four seconds after its latest
                // open.
                layout.postDelayed(closeRunnable, 4000);
            }
        };
        this.isSentFragment = isSentFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ListItem.CARD: {
                holder = new MyCardHolder(this, parent, itemSwipeListener, isSentFragment);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
