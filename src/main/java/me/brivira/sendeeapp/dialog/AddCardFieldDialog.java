/*
 * Lets the user pick a card field type from a spinner, type a value and, for some types, a field
 * name, then hands the result on. The type list travels in the fragment arguments. onCreateDialog
 * binds the views, wires the spinner and both buttons, and only then attaches the adapter. Save
 * packs the choice into a CardItem and posts it on the default EventBus, so the field reaches the
 * app only through a CardItem subscriber. Cancel just closes the dialog.
 */
package me.brivira.sendeeapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.widget.FontButton;
import me.brivira.sendeeapp.widget.FontEditText;

import org.greenrobot.eventbus.EventBus;

public class AddCardFieldDialog extends Popup {
    private List<CardFieldSubType> subTypes;
    private FontButton btnCancel;
    private FontButton btnSave;

    private FontEditText etFieldName, etFieldValue;
    private ArrayAdapter<CardFieldSubType> adapter;
    private Spinner spnrType;

    /**
     * subTypes fills the spinner. It is kept in the arguments, which the framework hands to the
     * fragment it recreates, so onCreateDialog reads it from there.
     */
    public static AddCardFieldDialog newInstance(List<CardFieldSubType> subTypes) {
        AddCardFieldDialog frag = new AddCardFieldDialog();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because a Bundle stores it as Serializable; a null
        // list throws here.
        args.putSerializable("sub_types", new ArrayList<>(subTypes));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The unchecked cast holds because newInstance stored an ArrayList under this key. A
        // fragment made with the plain constructor has no arguments and fails here.
        subTypes = (List<CardFieldSubType>) getArguments().getSerializable("sub_types");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customView = inflater.inflate(R.layout.view_add_card_field, null, false);

        spnrType = customView.findViewById(R.id.spnrType);
        btnCancel = customView.findViewById(R.id.btnCancel);
        btnSave = customView.findViewById(R.id.btnSave);
        etFieldValue = customView.findViewById(R.id.etFieldValue);
        etFieldName = customView.findViewById(R.id.etFieldName);

        spnrType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter field, which is assigned before setAdapter below. So the
                // selection the spinner reports once its adapter is set finds the field non-null.
                CardFieldSubType subType = adapter.getItem(position);
                // Only these five individual types take a custom label. For any other type the
                // name box is hidden and emptied, so Save sends an empty field name rather than
                // text typed under an earlier type.
                if (subType.equals(CardFieldSubType.INDIVIDUAL_ADDRESS)
                        || subType.equals(CardFieldSubType.INDIVIDUAL_EMAIL)
                        || subType.equals(CardFieldSubType.INDIVIDUAL_PHONE)
                        || subType.equals(CardFieldSubType.INDIVIDUAL_SOCIAL)
                        || subType.equals(CardFieldSubType.INDIVIDUAL_URL)) {
                    etFieldName.setVisibility(View.VISIBLE);
                } else {
                    etFieldName.setVisibility(View.GONE);
                    etFieldName.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etFieldName.hideKeyboard();
                etFieldValue.hideKeyboard();
                CardItem item = new CardItem();
                // The data type stored is the selected subtype's id, not its position in the list.
                item.setDataType(((CardFieldSubType) spnrType.getSelectedItem()).getId());
                item.setValue(etFieldValue.getText().toString());
                item.setFieldName(etFieldName.getText().toString());

                // The dialog keeps no result of its own; if nothing on the default bus subscribes
                // to CardItem, the new field goes nowhere.
                EventBus.getDefault().post(item);
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etFieldName.hideKeyboard();
                etFieldValue.hideKeyboard();
                dismiss();
            }
        });

        adapter = new ArrayAdapter<>(
                getActivity(), R.layout.view_spinner_simple_item, subTypes);

        adapter.setDropDownViewResource(R.layout.view_spinner_simple_item);

        spnrType.setAdapter(adapter);

        return new AlertDialog.Builder(getActivity())
                .setView(customView)
                .setCancelable(false)
                .create();
    }
}
