package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import me.brivira.sendeeapp.R;

/**
 * One full-screen image page of a tutorial. The pages are turned by swiping and by the host's
 * buttons, so the first and last flags change nothing here.
 */
public class TutorialFragment extends Fragment {

    private int drawableRes;

    public static TutorialFragment newInstance(int drawableRes, boolean isFirst, boolean isLast) {
        TutorialFragment fragment = new TutorialFragment();
        fragment.drawableRes = drawableRes;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ImageView ivImg = view.findViewById(R.id.ivImg);
        ivImg.setImageResource(drawableRes);
        return view;
    }
}
