/*
 * Base for card list screens hosted by MyCardsPagerActivity. Creating the view sets up a vertical
 * list with a MyCardListAdapter configured by isSentFragment, shows the progress container and
 * calls apiCall at once. The subclass loads the cards and passes them to setCards.
 */
package me.brivira.sendeeapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.MyCardsPagerActivity;
import me.brivira.sendeeapp.adapter.MyCardListAdapter;
import me.brivira.sendeeapp.model.Card;

public abstract class AbsMyCardsFragment extends BaseFragment {
    protected RecyclerView list;
    protected FrameLayout progressbarContainer;
    protected View root;
    protected MyCardListAdapter adapter;
    private Activity pactivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_my_cards, container, false);
        list = root.findViewById(R.id.list);
        progressbarContainer = root.findViewById(R.id.progressbarContainer);

        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

        });
        // The adapter exists before apiCall runs, so a subclass may call setCards from within
        // apiCall.
        adapter = new MyCardListAdapter(isSentFragment());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        progressbarContainer.setVisibility(View.VISIBLE);
        // Runs on every view creation, so a recreated view loads its cards again.
        apiCall();
        return root;
    }

    public abstract void apiCall();

    public abstract boolean isSentFragment();

    /**
     * Replaces the whole list and redraws every row; valid only after onCreateView has built the
     * adapter.
     */
    public void setCards(List<Card> cards) {
        adapter.setData(cards);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pactivity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pactivity = activity;
    }

    /**
     * Casts the stored host, so this throws ClassCastException unless the fragment sits in
     * MyCardsPagerActivity.
     */
    public MyCardsPagerActivity getPactivity() {
        return (MyCardsPagerActivity) pactivity;
    }

}
